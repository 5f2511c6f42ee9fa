/*
 * Hosts the game as the BaseMain activity and wires the channel SDK into it. onCreate sets up the
 * channel wrapper, the channel manager and PlatformController before super.onCreate. After that it
 * starts orientation tracking and registers ChannelCallBack as the SDK listener. The payment setup
 * supplies a single selected channel config. Each lifecycle and result callback runs the BaseMain
 * version first and then forwards the same arguments to ChannelWrapper.
 */
package com.ralrilia.cooking.madness;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.prilevio.BaseMain;
import com.prilevio.gallery.NativeGallery;
import com.prilevio.platform.PlatformController;
import com.tortanix.channel.framework.ChannelManager;
import com.tortanix.channel.framework.ChannelWrapper;
import com.brilano.paymentsmall.ZenPaymentChannelConfig;
import com.brilano.paymentsmall.ZenPaymentChannelManagerConfig;
import com.brilano.tortanix.TortaNix;

public class Main extends BaseMain {
    private static String TAG = "CookingMadness_cn Activity";
    private static OrientationHelper mOrientationHelper;

    @Override
    protected void onCreate(Bundle icicle) {
        // Fullscreen for notch screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // SHORT_EDGES lets the window draw into the display cutout on the short edges; the
            // field exists only from Android P, hence the version check.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // Init channel
        ChannelWrapper.init(this);

        //Init channel SDK and register listen.
        ChannelManager.getInstance().init(this);
        // Needs ChannelManager already initialized, since the channel name it returns selects the
        // store URLs.
        PlatformController.initPlatformController(this, ChannelManager.getInstance().ChannelName());

        Log.d(TAG, "onCreate");
        super.onCreate(icicle);

        //Add orientation listener
        mOrientationHelper = new OrientationHelper(this);

        ChannelCallBack callback = new ChannelCallBack();
        ChannelManager.getInstance().setChannelListener(callback);
    }

    @Override
    protected ZenPaymentChannelManagerConfig CreateZenPaymentChannelManagerConfig() {
        ZenPaymentChannelManagerConfig paysdk_config = new ZenPaymentChannelManagerConfig();
        paysdk_config.enable = true;
        paysdk_config.context = this;
        ZenPaymentChannelConfig channel_config;
        channel_config = new ZenPaymentChannelConfig();
        // The channel class is given by name as a string, so renaming that class also requires
        // changing this value.
        channel_config.channel_class_name = "com.ralrilia.cooking.madness.ZenPaymentChannelCn";
        channel_config.selected = true;
        channel_config.device_id = TortaNix.getAndroidId();
        // Only this one config is added, and it is marked selected.
        paysdk_config.AddChannelConfig(channel_config);

        return paysdk_config;
    }

    @Override
    public void onPause() {
        super.onPause();
        //Remove orientation listener
        mOrientationHelper.onPause();

        ChannelWrapper.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Add orientation listener
        mOrientationHelper.onResume();

        ChannelWrapper.onResume();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ChannelWrapper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ChannelWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each permission result goes to both ChannelWrapper and NativeGallery, so each of them
        // sees every request code.
        NativeGallery.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A tapped local notification arrives here when Main is already on top, because its intent
        // uses CLEAR_TOP and SINGLE_TOP.
        super.onNewIntent(intent);
        ChannelWrapper.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        ChannelWrapper.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        ChannelWrapper.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ChannelWrapper.onDestroy();
    }

    @Override
    protected boolean supportPayment() {
        return true;
    }
}
