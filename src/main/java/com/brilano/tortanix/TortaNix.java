package com.brilano.tortanix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.brilano.paymentsmall.ZenPaymentChannelManager;
import com.brilano.paymentsmall.ZenPaymentChannelManagerConfig;
import com.brilano.tracking.ITrackingProvider;
import com.tortanix.channel.framework.EnvType;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static facade of the SDK for the game activity: payment channels, tracking providers and the
 * hops between the GL thread and the UI thread.
 */
public class TortaNix {
    /**
     * Passed to Initialize; the game passes an empty string.
     */
    public static class Config {
        private final String m_config;

        public Config(String config) {
            m_config = config;
        }
    }

    private static Activity s_activity = null;
    private static ZenGameListener s_listener = null;
    private static Config s_config = null;
    private static String s_fileProviderAuthority = null;
    /**
     * Providers may be added from a worker thread, before or after Initialize.
     */
    private static final List<ITrackingProvider> s_trackingProviders = new CopyOnWriteArrayList<>();
    private static final Handler s_uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Only stores its arguments, so calling it again after a failed setup is harmless.
     */
    public static void Initialize(Activity activity, ZenGameListener listener, Config config) {
        s_activity = activity;
        s_listener = listener;
        s_config = config;
    }

    public static void AddPaymentChannelsFromConfig(ZenPaymentChannelManagerConfig config) {
        ZenPaymentChannelManager.getInstance().createChannelsFromConfig(config);
    }

    /**
     * The authority of the app's FileProvider, used for content:// URIs of shared files.
     */
    public static void setFileProviderAuthority(String authority) {
        s_fileProviderAuthority = authority;
    }

    public static void onCreate(Bundle savedInstanceState) {
        ZenPaymentChannelManager.getInstance().onCreate(savedInstanceState);
        for (ITrackingProvider provider : s_trackingProviders) {
            provider.onCreate(savedInstanceState);
        }
    }

    public static void onNewIntent(Intent intent) {
        ZenPaymentChannelManager.getInstance().onNewIntent(intent);
    }

    /**
     * The other lifecycle calls of the game activity, forwarded by ZenCocos2dxActivity to the
     * payment channels and the tracking providers.
     */
    public static void onStart() {
        ZenPaymentChannelManager.getInstance().onStart();
        for (ITrackingProvider provider : s_trackingProviders) {
            provider.onStart();
        }
    }

    public static void onResume() {
        ZenPaymentChannelManager.getInstance().onResume();
        for (ITrackingProvider provider : s_trackingProviders) {
            provider.onResume();
        }
    }

    public static void onPause() {
        ZenPaymentChannelManager.getInstance().onPause();
        for (ITrackingProvider provider : s_trackingProviders) {
            provider.onPause();
        }
    }

    public static void onStop() {
        ZenPaymentChannelManager.getInstance().onStop();
        for (ITrackingProvider provider : s_trackingProviders) {
            provider.onStop();
        }
    }

    public static void onDestroy() {
        ZenPaymentChannelManager.getInstance().onDestory();
        for (ITrackingProvider provider : s_trackingProviders) {
            provider.onDestroy();
        }
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return ZenPaymentChannelManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Queues the task on the game's GL thread and returns at once; tasks run in the order queued.
     */
    public static void AsyncRunOnGLThread(Runnable runnable) {
        s_listener.runOnGLThread(runnable);
    }

    public static void AsyncRunOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        s_uiHandler.postDelayed(runnable, delayMillis);
    }

    public static void AddTrackingProviders(List<ITrackingProvider> providers) {
        s_trackingProviders.addAll(providers);
    }

    /**
     * The game's tracking calls, handed to every registered provider.
     */
    public static void onEventCommon(String eventName, HashMap<String, String> values) {
        for (ITrackingProvider provider : s_trackingProviders) {
            provider.onEventCommon(eventName, values);
        }
    }

    public static void onEventPurchase(String productId, String orderId, float price, String currencyType, String socialUserId, String userId) {
        for (ITrackingProvider provider : s_trackingProviders) {
            provider.onEventPurchase(productId, orderId, price, currencyType, socialUserId, userId);
        }
    }

    public static void logLevelAchieveEvent(String level, String socialUserId, String userId) {
        for (ITrackingProvider provider : s_trackingProviders) {
            provider.logLevelAchieveEvent(level, socialUserId, userId);
        }
    }

    public static void logCompleteTutorialEvent(String contentData, String contentId, boolean isSuccess) {
        for (ITrackingProvider provider : s_trackingProviders) {
            provider.logCompleteTutorialEvent(contentData, contentId, isSuccess);
        }
    }

    public static void logUnlockAchievementEvent(String contentId) {
        for (ITrackingProvider provider : s_trackingProviders) {
            provider.logUnlockAchievementEvent(contentId);
        }
    }

    /**
     * Read from the manifest's com.tortanix.channel.env, so it works before Initialize. A missing
     * or unknown name counts as Production, as in ChannelWrapper.
     */
    public static boolean isProduction(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            EnvType env = info.metaData == null ? null : EnvType.forName(info.metaData.getString("com.tortanix.channel.env"));
            return env == null || env == EnvType.Production;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    /**
     * The game activity given to Initialize.
     */
    static Activity getActivity() {
        return s_activity;
    }

    /**
     * The device's Settings.Secure.ANDROID_ID; needs Initialize first.
     */
    public static String getAndroidId() {
        return Settings.Secure.getString(s_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
