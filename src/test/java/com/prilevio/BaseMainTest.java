/*
 * Exercises `Main` and its `BaseMain` behaviour through whole activity lifecycles. The tests cover
 * deep links handed to native code, a second launch that must not disturb the running game,
 * notification and camera permission checks that lead to a JS callback, the `ZNativeUtil` helpers
 * that open system screens, and channel params that switch ads and social features. Results are
 * read from `NativeCalls`, where each recorded call carries the name of the thread it was made on.
 */
package com.prilevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import com.brilano.paymentsmall.ZenPaymentChannelManager;
import com.ralrilia.cooking.madness.Main;
import com.ralrilia.cooking.madness.R;
import com.tortanix.channel.framework.ChannelWrapper;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class BaseMainTest {
    /** The first call of that name: its arguments and thread. */
    private static String call(String name) throws InterruptedException {
        // This waits up to 5 s for the call, because these calls are made on the GL thread.
        NativeCalls.Call call = NativeCalls.await(name, 5000);
        return call.args[0] + " on " + call.thread;
    }

    @Test
    public void deepLinkHandsTheRewardKeyAndTheParametersToNative() throws Exception {
        // The link is built from the app's own scheme and host resources, so it matches whatever
        // the app declares.
        String app = RuntimeEnvironment.getApplication().getString(R.string.app_scheme) + "://"
                + RuntimeEnvironment.getApplication().getString(R.string.app_host);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app + "?rk=abc&x=1"));
        NativeCalls.clear();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, link).setup();
        // The `rk` value goes to native code as the reward key, on the GL thread.
        assertEquals("abc on GLThread", call("openAppByRewardKey"));
        // Every query parameter is passed as a JSON object with string values; `x=1` becomes "1".
        assertEquals("{\"rk\":\"abc\",\"x\":\"1\"} on GLThread", call("setUrlParameters"));

        // a pause and resume with no new link hands nothing again; a new intent is handed over
        NativeCalls.clear();
        controller.pause().resume();
        CountDownLatch gl = new CountDownLatch(1);
        // A task is queued behind whatever the resume queued, so once it runs any hand-off the
        // resume caused would already be recorded.
        controller.get().runOnGLThread(gl::countDown);
        assertTrue(gl.await(5, TimeUnit.SECONDS));
        for (NativeCalls.Call each : NativeCalls.all()) {
            assertFalse(each.toString(), each.name.equals("openAppByRewardKey") || each.name.equals("setUrlParameters"));
        }
        // A new intent with `rk=def` is handed over again after the resume.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(app + "?rk=def"))).resume();
        assertEquals("def on GLThread", call("openAppByRewardKey"));
    }

    @Test
    public void aLaunchOnTopOfTheGameClosesAndLeavesTheGameRunning() {
        ActivityController<Main> game = Robolectric.buildActivity(Main.class).setup();
        ZenPaymentChannelManager payments = ZenPaymentChannelManager.getInstance();
        ActivityController<Main> duplicate = Robolectric.buildActivity(Main.class);
        // Not being the task root is what makes the second `Main` finish itself during `create`.
        shadowOf(duplicate.get()).setIsTaskRoot(false);
        duplicate.create();
        assertTrue(duplicate.get().isFinishing());
        duplicate.destroy();
        // Destroying the duplicate leaves the process alive, the payment manager singleton
        // unchanged and the first game still registered as the `BaseMain` instance.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertSame(payments, ZenPaymentChannelManager.getInstance());
        assertSame(game.get(), BaseMain.getInstance());

        game.pause().stop().destroy();
        // Only destroying the real game kills the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void notificationPermissionReachesJsAndTheNativeUtilHelpersOpenTheirScreens() throws Exception {
        Main main = Robolectric.setupActivity(Main.class);
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        // With notification importance set to none, the notification check reports false; the
        // default importance makes it true.
        shadowOf(notifications).setImportance(NotificationManager.IMPORTANCE_NONE);
        assertFalse(ZNativeUtil.checkPermissionStatus("notification"));
        shadowOf(notifications).setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        assertTrue(ZNativeUtil.checkPermissionStatus("notification"));
        // The camera check follows the granted permission: false first, then true once it is
        // granted.
        assertFalse(ZNativeUtil.checkPermissionStatus("camera"));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(ZNativeUtil.checkPermissionStatus("camera"));

        ZNativeUtil.requestAndroidPermission("notification");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The request code is 0, which is the code fed back below.
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        for (int granted : new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            NativeCalls.clear();
            main.onRequestPermissionsResult(0, request.requestedPermissions, new int[] {granted});
            String answer = granted == PackageManager.PERMISSION_GRANTED ? "true" : "false";
            // Both results reach JS as a quoted string, "true" or "false".
            assertTrue(call("evalString").contains("onAndroidNotificationAuthorization(\"" + answer + "\")"));
        }

        ZNativeUtil.sendEmail("help@example.com", "Help", "Hi");
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals("mailto:help@example.com", mail.getDataString());
        // The subject passed in gets "(Android 1)" appended.
        assertEquals("Help(Android 1)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The helper returns 1 and opens the app's notification settings screen.
        assertEquals(1, ZNativeUtil.openNotificationSetting());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // without QQ (no app takes the intent)
        shadowOf(main.getApplication()).checkActivities(true);
        assertFalse(ZNativeUtil.joinQQGroup("key"));
    }

    @Test
    public void adsAndSocialAreOnUnlessTheirChannelParamSaysOtherwise() {
        Main main = Robolectric.setupActivity(Main.class);
        // The test edits the live params map, and each check below reads the value current at that
        // moment.
        Map<String, String> params = ChannelWrapper.getChannelInfo().getParams();
        assertTrue(main.isChannelInitAd() && main.isChannelInitSocial());
        // An "isAd" value of "yes" turns ads off, and "FALSE" turns social off.
        params.put("isAd", "yes");
        params.put("socialEnabled", "FALSE");
        assertFalse(main.isChannelInitAd() || main.isChannelInitSocial());
        params.remove("isAd");
        // Removing "isAd" turns ads back on; "True" turns social on, so the two social values
        // shown are read without regard to case.
        params.put("socialEnabled", "True");
        assertTrue(main.isChannelInitAd() && main.isChannelInitSocial());
    }
}
