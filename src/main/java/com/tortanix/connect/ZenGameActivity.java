/*
 * Bridges native SDK events into the Cocos JavaScript layer for the game's main activity. onCreate
 * starts ZenApp with a completion listener, and when ZenApp reports completion,
 * onZenAppInitialized registers an Adjust deeplink listener, a tracking provider, and listeners
 * for app-open, interstitial, rewarded and banner ads. Each listener turns a native event into a
 * JavaScript snippet. The snippet calls a global onZen... function if that function is defined,
 * and otherwise logs through cc.log. The snippet is run by Cocos2dxJavascriptJavaBridge.evalString
 * inside a runnable handed to TortaNix.AsyncRunOnGLThread. New intents and activity results are
 * passed to the superclass first and then to ZenApp.
 */
package com.tortanix.connect;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.velsavan.ad.AdBannerListener;
import com.velsavan.ad.AdListener;
import com.velsavan.ad.AdManager;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.social.SocialManager;
import com.velsavan.social.share.ShareListener;
import com.velsavan.tracking.provider.adjust.TKAdjustListener;
import com.velsavan.tracking.provider.adjust.TKProviderAdjust;
import com.tortanix.zentrackingconnect.ZenTrackingCocosWrapper;
import com.brilano.tracking.ITrackingProvider;
import com.brilano.tortanix.ZenCocos2dxActivity;
import com.brilano.tortanix.TortaNix;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * Every setup method is static and the class holds no state besides TAG, so each registered
 * anonymous listener works only from the arguments of its own callback.
 */
public class ZenGameActivity extends ZenCocos2dxActivity {
    /**
     * Single tag for every LogTool and Log call here, so all output from this bridge can be
     * filtered together.
     */
    private static final String TAG = "ZenGameActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass runs first; only then is ZenApp started with this activity's application.
        super.onCreate(savedInstanceState);

        // The SDKInitListener is the only path to onZenAppInitialized, so no ad or tracking
        // listener exists before ZenApp reports completion. The module list passed to onComplete
        // is ignored; the call itself is the trigger.
        ZenApp.INSTANCE.init(getApplication(), TortaNix.isProduction(this), true, false, new ZenApp.SDKInitListener() {
            @Override
            public void onComplete(List<? extends SDKModule> list) {
                onZenAppInitialized();
            }
        });
        // This is called as soon as init returns, not from onComplete, so it does not wait for the
        // init listener to fire.
        ZenApp.INSTANCE.initOnMainActivityCreated(this);

        LogTool.d(TAG, "ZenGameActivity.onCreate, ZenApp.INSTANCE.initOnMainActivityCreated." + this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // ZenApp receives the new intent together with this activity, after the superclass has
        // handled it.
        ZenApp.INSTANCE.onNewIntent(this, intent);
        LogTool.d(TAG, "ZenGameActivity.onNewIntent, ZenApp.INSTANCE.onNewIntent." + this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded unchanged, whatever the request code, so ZenApp sees results for
        // requests this class did not start as well.
        ZenApp.INSTANCE.onActivityResult(requestCode, resultCode, data);
        LogTool.d(TAG, "ZenGameActivity.onActivityResult, ZenApp.INSTANCE.onActivityResult." + this);
    }

    /**
     * Called from the ZenApp init listener. Tracking is wired before ads, and all steps share one
     * try block, so an exception in any setup call skips every later one. For example, a failure
     * in setupTKAdjustListener leaves no ad listener registered, and only the exception message is
     * logged.
     */
    protected void onZenAppInitialized() {
        try {
            setupTKAdjustListener();
            setupTrackingListener();

            // The timer covers only the four ad listener registrations, not the tracking setup
            // above. The elapsed milliseconds are logged at info level.
            long startMs = System.currentTimeMillis();
            setupAdAppOpenListener();
            setupAdInterListener();
            setupAdRewardListener();
            setupAdBannerListener();
            LogTool.i(TAG, "init ad used: %d ms", System.currentTimeMillis() - startMs);
        } catch (Exception e) {
            LogTool.e(TAG, "CocosWrapper init AdManager failed with error: " + e.getMessage());
        }
    }

    protected static void setupTKAdjustListener() {
        LogTool.d(TAG, "setTKAdjustListener");
        // Registers one deeplink listener with TKProviderAdjust. Each response is logged and then
        // forwarded to JavaScript as a string argument.
        TKProviderAdjust.setTkAdjustListener(new TKAdjustListener() {
            @Override
            public void onDeeplinkResponse(final String deeplink) {
                LogTool.d(TAG, "onDeeplinkResponse : " + deeplink);

                // A new thread is started for each response, and its only work is to queue the
                // runnable, so the listener callback returns as soon as start is called.
                new Thread(new Runnable() {
                    public void run() {
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // Exceptions from escaping, formatting or evaluation are caught
                                // and logged here, so they do not propagate out of the queued
                                // runnable.
                                try {
                                    // Escape for use inside a JS string literal
                                    String escapedDeeplink = deeplink != null
                                            ? deeplink.replace("\\", "\\\\").replace("\"", "\\\"") : null;
                                    // Backslashes are doubled before quotes are escaped. Reversing
                                    // the order would double the backslash just added before each
                                    // quote. Example: the deeplink a"b\c becomes a\"b\\c, which
                                    // the JavaScript string literal reads back as a"b\c. A null
                                    // deeplink stays null, and String.format writes it as the text
                                    // null.
                                    Cocos2dxJavascriptJavaBridge.evalString(String.format(
                                            "if (onZenTrackingAdjustDeeplinkResponse) onZenTrackingAdjustDeeplinkResponse(\"%s\"); else cc.log(\"JS callback failed because onZenTrackingAdjustDeeplinkResponse does not exist\");",
                                            escapedDeeplink));
                                } catch (Exception e) {
                                    LogTool.e(TAG, "Exception in CocosWrapper onDeeplinkResponse: " + e.toString());
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * ZenTrackingCocosWrapper is registered as the only provider in this list passed to TortaNix.
     */
    protected static void setupTrackingListener() {
        // Each call builds a new list and a new wrapper instance, so repeated calls hand TortaNix
        // a fresh wrapper each time.
        List<ITrackingProvider> trackingProviders = new ArrayList<>();
        trackingProviders.add(new ZenTrackingCocosWrapper());

        // Add tracking providers
        TortaNix.AddTrackingProviders(trackingProviders);
    }

    /**
     * Registers the same four ad listeners that onZenAppInitialized registers, but times them
     * through android.util.Log instead of LogTool. It then logs the Adjust id from AdManager
     * immediately and again 5000 ms later.
     */
    protected static void setupAdListener() {
        long startMs = System.currentTimeMillis();
        setupAdAppOpenListener();
        setupAdInterListener();
        setupAdRewardListener();
        setupAdBannerListener();
        Log.i(TAG, "init ad used ms: " + (System.currentTimeMillis() - startMs));

        Log.d(TAG, "adjust id = " + AdManager.getInstance().getAdjustId());
        // A Handler built with no argument binds to the calling thread's Looper, so this method
        // must run on a thread that has one, such as the main thread; otherwise the constructor
        // throws. The delayed log runs on that same thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "delay adjust id = " + AdManager.getInstance().getAdjustId());
            }
        }, 5000);
    }

    protected static void setupAdBannerListener() {
        // Only height changes are forwarded for banners. Each change goes through a new thread
        // that queues a call to onZenAd3BannerAdHeightChanged.
        AdManager.getInstance().addBannerListener(new AdBannerListener() {
            public void onAdHeightChanged(int heightDp) {
                new Thread(new Runnable() {
                    public void run() {
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The %d sits inside quotes, so JavaScript receives the height
                                    // as a string. A height of 50 produces
                                    // onZenAd3BannerAdHeightChanged("50").
                                    Cocos2dxJavascriptJavaBridge.evalString(String.format(
                                            "if (onZenAd3BannerAdHeightChanged) onZenAd3BannerAdHeightChanged(\"%d\"); else cc.log(\"JS callback failed because onZenAd3BannerAdHeightChanged does not exist\");",
                                            heightDp));
                                } catch (Exception e) {
                                    LogTool.e(TAG,
                                            "Exception in CocosWrapper Banner onAdHeightChanged: " + e.toString());
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    protected static void setupAdRewardListener() {
        // All three rewarded-video callbacks share one pattern: escape the unit id, build a call
        // to a global onZenAd3RewardedVideo... function, and evaluate it through
        // TortaNix.AsyncRunOnGLThread. Open and open-failed events pass through a new thread,
        // while the close event goes through a delayed UI-thread runnable.
        AdManager.getInstance().addRewardedVideoListener(new AdListener() {
            public void onAdOpened(final String adType, final String unitId) {
                new Thread(new Runnable() {
                    public void run() {
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A null unit id becomes the empty string, so the second
                                    // JavaScript argument is "" rather than the text null. This
                                    // differs from the deeplink path above.
                                    String escapedUnitId = unitId != null ? unitId.replace("\\", "\\\\").replace("\"", "\\\"") : "";
                                    Cocos2dxJavascriptJavaBridge.evalString(String.format(
                                            "if (onZenAd3RewardedVideoAdOpened) onZenAd3RewardedVideoAdOpened(\"%s\", \"%s\"); else cc.log(\"JS callback failed because onZenAd3RewardedVideoAdOpened does not exist\");",
                                            adType, escapedUnitId));
                                } catch (Exception e) {
                                    LogTool.e(TAG, "Exception in CocosWrapper RewardedVideo onAdOpened: " + e.toString());
                                }
                            }
                        });
                    }
                }).start();
            }

            public void onAdOpenFailed(final String adType, final String unitId) {
                // Open failures are logged at error level before being forwarded, so they appear
                // in the native log even if the JavaScript handler is missing.
                LogTool.e(TAG, "onAdOpenFailed from ad:" + adType);
                new Thread(new Runnable() {
                    public void run() {
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String escapedUnitId = unitId != null ? unitId.replace("\\", "\\\\").replace("\"", "\\\"") : "";
                                    Cocos2dxJavascriptJavaBridge.evalString(String.format(
                                            "if (onZenAd3RewardedVideoAdOpenFailed) onZenAd3RewardedVideoAdOpenFailed(\"%s\", \"%s\"); else cc.log(\"JS callback failed because onZenAd3RewardedVideoAdOpenFailed does not exist\");",
                                            adType, escapedUnitId));
                                } catch (Exception e) {
                                    LogTool.e(TAG, "Exception in CocosWrapper RewardedVideo onAdOpenFailed: " + e.toString());
                                }
                            }
                        });
                    }
                }).start();
            }

            public void onAdClosed(final String adType, final String unitId, final boolean rewarded) {
                // Closes are also logged at error level, the same level used for failures.
                LogTool.e(TAG, "onAdClosed from ad:" + adType);
                // Notify JS after a short delay
                TortaNix.AsyncRunOnUiThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String escapedUnitId = unitId != null ? unitId.replace("\\", "\\\\").replace("\"", "\\\"") : "";
                                    // rewarded is inserted unquoted as true or false, so
                                    // JavaScript receives a boolean rather than a string. A
                                    // rewarded close of unit u1 yields
                                    // onZenAd3RewardedVideoAdClosed("<adType>", "u1", true).
                                    Cocos2dxJavascriptJavaBridge.evalString(String.format(
                                            "if (onZenAd3RewardedVideoAdClosed) onZenAd3RewardedVideoAdClosed(\"%s\", \"%s\", %s); else cc.log(\"JS callback failed because onZenAd3RewardedVideoAdClosed does not exist\");",
                                            adType, escapedUnitId, rewarded ? "true" : "false"));
                                } catch (Exception e) {
                                    LogTool.e(TAG, "Exception in CocosWrapper RewardedVideo onAdClosed: " + e.toString());
                                }
                            }
                        });
                    }
                }, 300);
            }
        });
    }

    protected static void setupAdAppOpenListener() {
        // Same three-callback structure as the rewarded listener, registered through
        // addAppOpenListener and targeting the onZenAd3AppOpenAd... functions. The rewarded flag
        // from the close callback is forwarded here too.
        AdManager.getInstance().addAppOpenListener(new AdListener() {
            public void onAdOpened(final String adType, final String unitId) {
                new Thread(new Runnable() {
                    public void run() {
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Escaping follows the deeplink rule. The unit id a\b"c is
                                    // sent as a\\b\"c, and JavaScript decodes it back to a\b"c.
                                    String escapedUnitId = unitId != null ? unitId.replace("\\", "\\\\").replace("\"", "\\\"") : "";
                                    Cocos2dxJavascriptJavaBridge.evalString(String.format(
                                            "if (onZenAd3AppOpenAdOpened) onZenAd3AppOpenAdOpened(\"%s\", \"%s\"); else cc.log(\"JS callback failed because onZenAd3AppOpenAdOpened does not exist\");",
                                            adType, escapedUnitId));
                                } catch (Exception e) {
                                    LogTool.e(TAG, "Exception in CocosWrapper onAdOpened: " + e.toString());
                                }
                            }
                        });
                    }
                }).start();
            }

            public void onAdOpenFailed(final String adType, final String unitId) {
                // The failure is logged immediately on the callback's thread, before any thread
                // hop.
                LogTool.e(TAG, "onAdOpenFailed from ad:" + adType);
                new Thread(new Runnable() {
                    public void run() {
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String escapedUnitId = unitId != null ? unitId.replace("\\", "\\\\").replace("\"", "\\\"") : "";
                                    Cocos2dxJavascriptJavaBridge.evalString(String.format(
                                            "if (onZenAd3AppOpenAdOpenFailed) onZenAd3AppOpenAdOpenFailed(\"%s\", \"%s\"); else cc.log(\"JS callback failed because onZenAd3AppOpenAdOpenFailed does not exist\");",
                                            adType, escapedUnitId));
                                } catch (Exception e) {
                                    LogTool.e(TAG, "Exception in CocosWrapper onAdOpenFailed: " + e.toString());
                                }
                            }
                        });
                    }
                }).start();
            }

            public void onAdClosed(final String adType, final String unitId, final boolean rewarded) {
                LogTool.e(TAG, "onAdClosed from ad:" + adType);
                // Notify JS after a short delay
                TortaNix.AsyncRunOnUiThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String escapedUnitId = unitId != null ? unitId.replace("\\", "\\\\").replace("\"", "\\\"") : "";
                                    // The third argument is a bare JavaScript boolean built from
                                    // rewarded, and the first two are quoted strings.
                                    Cocos2dxJavascriptJavaBridge.evalString(String.format(
                                            "if (onZenAd3AppOpenAdClosed) onZenAd3AppOpenAdClosed(\"%s\", \"%s\", %s); else cc.log(\"JS callback failed because onZenAd3AppOpenAdClosed does not exist\");",
                                            adType, escapedUnitId, rewarded ? "true" : "false"));
                                } catch (Exception e) {
                                    LogTool.e(TAG, "Exception in CocosWrapper onAdClosed: " + e.toString());
                                }
                            }
                        });
                    }
                }, 300);
            }
        });
    }

    protected static void setupAdInterListener() {
        // Interstitial events use the same structure and call the onZenAd3InterstitialAd...
        // JavaScript functions with the ad type and escaped unit id.
        AdManager.getInstance().addInterstitialListener(new AdListener() {
            public void onAdOpened(final String adType, final String unitId) {
                new Thread(new Runnable() {
                    public void run() {
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A null unit id is sent as an empty string here as well.
                                    String escapedUnitId = unitId != null ? unitId.replace("\\", "\\\\").replace("\"", "\\\"") : "";
                                    Cocos2dxJavascriptJavaBridge.evalString(String.format(
                                            "if (onZenAd3InterstitialAdOpened) onZenAd3InterstitialAdOpened(\"%s\", \"%s\"); else cc.log(\"JS callback failed because onZenAd3InterstitialAdOpened does not exist\");",
                                            adType, escapedUnitId));
                                } catch (Exception e) {
                                    LogTool.e(TAG, "Exception in CocosWrapper onAdOpened: " + e.toString());
                                }
                            }
                        });
                    }
                }).start();
            }

            public void onAdOpenFailed(final String adType, final String unitId) {
                LogTool.e(TAG, "onAdOpenFailed from ad:" + adType);
                new Thread(new Runnable() {
                    public void run() {
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String escapedUnitId = unitId != null ? unitId.replace("\\", "\\\\").replace("\"", "\\\"") : "";
                                    Cocos2dxJavascriptJavaBridge.evalString(String.format(
                                            "if (onZenAd3InterstitialAdOpenFailed) onZenAd3InterstitialAdOpenFailed(\"%s\", \"%s\"); else cc.log(\"JS callback failed because onZenAd3InterstitialAdOpenFailed does not exist\");",
                                            adType, escapedUnitId));
                                } catch (Exception e) {
                                    LogTool.e(TAG, "Exception in CocosWrapper onAdOpenFailed: " + e.toString());
                                }
                            }
                        });
                    }
                }).start();
            }

            public void onAdClosed(final String adType, final String unitId, final boolean rewarded) {
                LogTool.e(TAG, "onAdClosed from ad:" + adType);
                // Notify JS after a short delay
                TortaNix.AsyncRunOnUiThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String escapedUnitId = unitId != null ? unitId.replace("\\", "\\\\").replace("\"", "\\\"") : "";
                                    // The close call is the only interstitial callback that passes
                                    // three arguments, the last being the unquoted rewarded
                                    // boolean.
                                    Cocos2dxJavascriptJavaBridge.evalString(String.format(
                                            "if (onZenAd3InterstitialAdClosed) onZenAd3InterstitialAdClosed(\"%s\", \"%s\", %s); else cc.log(\"JS callback failed because onZenAd3InterstitialAdClosed does not exist\");",
                                            adType, escapedUnitId, rewarded ? "true" : "false"));
                                } catch (Exception e) {
                                    LogTool.e(TAG, "Exception in CocosWrapper onAdClosed: " + e.toString());
                                }
                            }
                        });
                    }
                }, 300);
            }
        });
    }

    /**
     * Wires share success and failure to onZenSocialSharedSuccess and onZenSocialSharedFailed in
     * JavaScript, with no arguments. onZenAppInitialized does not call this method, so share
     * callbacks are wired only when it is invoked.
     */
    protected static void setupSocialListener() {
        // The outer try covers both the SocialManager lookup and the listener registration. If
        // either throws, only the message is logged and no share listener is set.
        try {
            SocialManager.getInstance().getShareManager().setShareListener(new ShareListener() {
                public void shareSuccessCallback() {
                    // Like the ad callbacks, each share result starts its own thread just to queue
                    // the JavaScript evaluation.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            TortaNix.AsyncRunOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The snippet is a fixed string with no arguments, so it
                                        // needs no formatting or escaping.
                                        Cocos2dxJavascriptJavaBridge.evalString(
                                                "if (onZenSocialSharedSuccess) onZenSocialSharedSuccess(); else cc.log(\"JS callback failed because onZenSocialSharedSuccess does not exist\");");
                                    } catch (Exception e) {
                                        LogTool.e(TAG,
                                                "Exception in ZenSocialCocosWrapper Share to platform: " + e.toString());
                                    }
                                }
                            });
                        }
                    }).start();
                }

                public void shareFailedCallback() {
                    // The failure path mirrors the success path and differs only in which
                    // JavaScript function it calls.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            TortaNix.AsyncRunOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Cocos2dxJavascriptJavaBridge.evalString(
                                                "if (onZenSocialSharedFailed) onZenSocialSharedFailed(); else cc.log(\"JS callback failed because onZenSocialSharedFailed does not exist\");");
                                    } catch (Exception e) {
                                        // Both share callbacks log the same message on exception,
                                        // so the log alone does not tell success from failure.
                                        LogTool.e(TAG,
                                                "Exception in ZenSocialCocosWrapper Share to platform: " + e.toString());
                                    }
                                }
                            });
                        }
                    }).start();
                }
            });
        } catch (Exception e) {
            LogTool.e(TAG, "CocosWrapper init SocialManager failed with error: " + e.getMessage());
        }
    }
}
