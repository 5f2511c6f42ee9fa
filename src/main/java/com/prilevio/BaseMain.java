/*
 * Hosts the Cocos game view and wires the game SDK, the native bridge and the Android lifecycle
 * together. The first root instance registers itself as the static instance, initializes the SDK
 * once per process, and hands link and notification data from each new intent to the native layer
 * on the GL thread during onResume. The screen stays on only between onResume and onPause.
 * Destroying the registered instance ends the whole process. ZNativeUtil reaches the activity
 * through getInstance, and permission results are forwarded to it.
 */
package com.prilevio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.prilevio.jni.WTCJNIBridge;
import com.prilevio.log.MyLog;
import com.ralrilia.cooking.madness.R;
import com.zenjoy.libzensdkjs.JSZenSystemService;
import com.tortanix.channel.framework.ChannelWrapper;
import com.tortanix.connect.ZenGameActivity;
import com.brilano.paymentsmall.ZenPaymentChannelManagerConfig;
import com.brilano.tortanix.ZenGameListener;
import com.brilano.tortanix.TortaNix;

import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMain extends ZenGameActivity implements ZenGameListener {
    private static String TAG = "CookingMadness_cn Activity";
    /**
     * Created with no looper argument, so it is bound to the looper of the thread that first loads
     * this class; runOnJavaThread posts onto that thread.
     */
    static Handler mHandler = new Handler();
    /**
     * Assigned only by a root instance in onCreate; getInstance returns null before that, and a
     * finished duplicate never replaces it.
     */
    private static BaseMain mActivity = null;
    /**
     * Static, so it outlives a recreated activity in the same process; a restore with saved state
     * then skips SDK setup.
     */
    private static boolean isInitialized = false;
    /**
     * Compared by reference, so the same Intent object is never dispatched twice, while one passed
     * through setIntent counts as new.
     */
    private Intent mHandedIntent;

    public static BaseMain getInstance() {
        return mActivity;
    }

    protected abstract ZenPaymentChannelManagerConfig CreateZenPaymentChannelManagerConfig();
    protected abstract boolean supportPayment();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A second launch into an existing task finishes here before mActivity is touched, so the
        // running instance stays the registered one.
        if (!isTaskRoot()) {
            finish();
            Log.w(TAG, "[Workaround] Ignore the activity started from icon!");
            return;
        }
        mActivity = this;
        // Debug logging follows the manifest debuggable flag of the installed build.
        MyLog.setDebuggable(0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        MyLog.i(TAG, "=====onCreate()");

        // Runs on a fresh start, and also on a restore when the flag is false, for example after
        // the process was recreated or an earlier attempt threw before the flag was set.
        if (savedInstanceState == null || !isInitialized) {
            try {
                // The flag is set only after every call from here through JSZenSystemService.init
                // succeeds; a later exception in createNotificationChannel is caught but leaves it
                // true.
                TortaNix.Initialize(this, this, new TortaNix.Config(""));
                if (supportPayment()) {
                    TortaNix.AddPaymentChannelsFromConfig(CreateZenPaymentChannelManagerConfig());
                }
                TortaNix.setFileProviderAuthority(getPackageName());
                TortaNix.onCreate(savedInstanceState);
                JSZenSystemService.init(this);
                isInitialized = true;
                createNotificationChannel();
            }
            catch (final Exception e) {
                e.printStackTrace();
            }
        }
        // Runs on every root onCreate, even when SDK setup was skipped.
        WTCJNIBridge.initialize(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Each intent's link and notification data are handed over once, not again on later resumes.
        if (getIntent() != mHandedIntent) {
            mHandedIntent = getIntent();
            onDeepLinkReceived(getIntent());
            onNotificationReceived(getIntent());
        }

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the flag added in onResume.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the running instance ends the process; a duplicate closed in onCreate leaves it be.
        if (mActivity == this) {
            // Without this check, finishing a duplicate launch would kill the running game.
            Cocos2dxHelper.terminateProcess();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        try {
            Log.e(TAG, "onNewIntent");
            super.onNewIntent(intent);
            // Replacing the stored intent lets the following onResume see a new reference and
            // dispatch its link and notification data.
            setIntent(intent);

            TortaNix.onNewIntent(intent);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results whose data is an ACTION_VIEW intent are treated as links; all other results
        // are ignored here.
        handleOpenURL(data);
    }

    @Override
    public FrameLayout getFrameLayout() {
        return mFrameLayout;
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        final Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        glSurfaceView.setMultipleTouchEnabled(true);
        // RGB565 with 16-bit depth and 8-bit stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    /**
     * NotificationChannel needs API 26. Creating a channel whose id already exists updates its
     * name and description rather than adding a second channel.
     */
    private void createNotificationChannel()
    {
        NotificationManager manager = getSystemService(NotificationManager.class);
        String id=getString(R.string.local_channel_id);
        String title=getString(R.string.local_channel_name);
        String desc=getString(R.string.local_channel_description);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(id,title, importance);
        channel.setDescription(desc);
        manager.createNotificationChannel(channel);

    }

    @Override
    public void runOnJavaThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * The listeners are set up in order, so an exception in one skips all later ones and is only
     * logged.
     */
    @Override
    protected void onZenAppInitialized() {
        try {
            setupTKAdjustListener();
            setupTrackingListener();
            if (isChannelInitAd()) {
                setupAdListener();
            }

            if (isChannelInitSocial()) {
                setupSocialListener();
            }
        } catch (final Exception e) {
            Log.e(TAG, "CocosWrapper init AdManager failed with error: " + e.getMessage());
        }
    }

    /**
     * Returns true when params is null or has no "isAd" key. A present value goes through
     * Boolean.parseBoolean, so "TRUE" gives true while "yes" or "1" gives false.
     */
    public boolean isChannelInitAd() {
        final Map<String, String> params = ChannelWrapper.getChannelInfo().getParams();
        if (params != null && params.containsKey("isAd")) {
            return Boolean.parseBoolean(params.get("isAd"));
        }
        return true;
    }

    public boolean isChannelInitSocial() {
        final Map<String, String> params = ChannelWrapper.getChannelInfo().getParams();
        if (params != null && params.containsKey("socialEnabled")) {
            return Boolean.parseBoolean(params.get("socialEnabled"));
        }
        return true;
    }

    /**
     * Its result equals handleOpenURL's; onResume ignores it.
     */
    private boolean onDeepLinkReceived(Intent intent) {
        if (handleOpenURL(intent)) {
            return true;
        }
        return false;
    }

    /**
     * Get URL parameters from the source application
     */
    public boolean handleOpenURL(Intent intent) {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            return handleOpenURLUri(intent.getData());
        }
        return false;
    }

    /**
     * Turns every query parameter into one JSON object, for example ?rk=abc&src=mail gives
     * {"rk":"abc","src":"mail"}. The rk value is also sent on its own. For a repeated key,
     * getQueryParameter keeps the first value. Returns true as soon as the work is posted, before
     * it runs.
     */
    private boolean handleOpenURLUri(final Uri data) {
        if (data != null) {
            final Set<String> queryParameterNames = data.getQueryParameterNames();
            final JSONObject jsonObject = new JSONObject();

            for (String key : queryParameterNames) {
                try {
                    jsonObject.put(key, data.getQueryParameter(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String valueRK = data.getQueryParameter("rk");
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("BaseMain", "runOnGLThread");
                    if (valueRK != null && valueRK.length() > 0) {
                        WTCJNIBridge.openAppByRewardKey(valueRK);
                    }
                    if (jsonObject.toString().length() > 0) {
                        WTCJNIBridge.setUrlParameters(jsonObject.toString());
                    }
                }
            });
            return true;
        }
        return false;
    }

    private void onNotificationReceived(Intent intent){
        // Only entries stored under the "notification" bundle extra are read; getString yields
        // null for non-string values, and putting null drops that key from the JSON.
        final Bundle extra = intent.getBundleExtra("notification");
        MyLog.d(TAG ,extra == null ? "extra null" : "extra not null");
        if(extra != null) {
            final JSONObject json = new JSONObject();
            for (String key : extra.keySet()) {
                try {
                    json.put(key, extra.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    WTCJNIBridge.onGetNotification(json.toString());
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Permission results go to ZNativeUtil, which acts only on request code 0.
            ZNativeUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
