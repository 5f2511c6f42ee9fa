/*
 * Calls the static `WTCJNIBridge` methods that native code uses, with device values, memory,
 * clipboard, store links and screens set up through Robolectric shadows. The second test follows
 * the gallery flow: it asks for the permission, is told the result through a native call, then
 * copies a cached image into the public Pictures folder. Results that go through the GL thread are
 * awaited before they are checked.
 */
package com.prilevio.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;

import com.brilano.tortanix.GameActivity;
import com.prilevio.platform.PlatformController;
import com.ralrilia.cooking.madness.Main;
import com.velsavan.core.ui.ZenCoreNotchActivity;

import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.lib.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WTCJNIBridgeTest {
    /** The first call of that name: its arguments and thread. */
    private static String call(String name) throws InterruptedException {
        NativeCalls.Call call = NativeCalls.await(name, 5000);
        return call.args[0] + " on " + call.thread;
    }

    @Test
    public void deviceValuesClipboardAndScreensForTheGame() throws Exception {
        Main main = Robolectric.setupActivity(Main.class);
        // The device id is read from `ANDROID_ID`.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // That is 3 GiB of total memory and 1 GiB free, set in bytes.
        memory.totalMem = 3L << 30;
        memory.availMem = 1L << 30;
        shadowOf(main.getSystemService(ActivityManager.class)).setMemoryInfo(memory);

        assertEquals("a1b2", WTCJNIBridge.getDeviceId());
        assertEquals("1.0 1", WTCJNIBridge.getVersionName() + " " + WTCJNIBridge.getVersionCode());
        assertEquals(main.getResources().getDisplayMetrics().densityDpi, WTCJNIBridge.getDPI());
        // Total memory is reported in MiB: 3 × 2^30 bytes / 2^20 = 3072. Free memory below stays
        // in bytes.
        assertEquals(3072, WTCJNIBridge.getTotalMemory());
        assertEquals(1L << 30, WTCJNIBridge.getFreeMemory());
        assertTrue(WTCJNIBridge.getFileSystemFreeSize() > 0);
        // The existence checks return 1 or 0 rather than a boolean.
        assertEquals(1, WTCJNIBridge.IsFileExist("channel.json"));
        assertEquals(0, WTCJNIBridge.IsFileExist("missing.json"));
        assertEquals(1, WTCJNIBridge.isAppInstalled(main.getPackageName()));
        // The app's own package counts as installed, and the QQ package does not.
        assertEquals(0, WTCJNIBridge.isAppInstalled("com.tencent.mobileqq"));
        WTCJNIBridge.copyToClipboard("rk-42");
        assertEquals("rk-42", WTCJNIBridge.copyFromClipboard());
        assertEquals(0, WTCJNIBridge.isPreview());
        // With no platform set, the name reported is "Xiaomi".
        assertEquals("Xiaomi", WTCJNIBridge.getPlatformName());

        // the store links PlatformController holds
        PlatformController.initPlatformController(main, PlatformController.PLATFORM_GOOGLE);
        // Switching to Google gives the Play Store web link for the app's package.
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(), WTCJNIBridge.getAppHttplink());
        WTCJNIBridge.openAppLink();
        // The store intent is started from work queued on the GL thread, so the test waits for
        // that thread before reading the intent.
        GameActivity.awaitGLThread();
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        WTCJNIBridge.openURL("https://example.com/recipes");
        assertEquals("https://example.com/recipes", shadowOf(main).getNextStartedActivity().getDataString());
        WTCJNIBridge.openAppSetting();
        Intent settings = shadowOf(main).getNextStartedActivity();
        // The app settings screen is opened through a `package:` URI for this app.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:" + main.getPackageName(), settings.getAction() + " " + settings.getDataString());
        // the notch helpers of the core module
        assertFalse(WTCJNIBridge.hasNotchScreen());
        // The default Robolectric screen has no notch, so its height is 0.
        assertEquals(0, WTCJNIBridge.getNotchHeight());
        WTCJNIBridge.showNotchActivity();
        assertEquals(ZenCoreNotchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void galleryAsksForPermissionThenCopiesTheImage() throws Exception {
        Main main = Robolectric.setupActivity(Main.class);
        NativeCalls.clear();
        // The permission is not granted yet, so this asks for `READ_MEDIA_IMAGES`.
        WTCJNIBridge.requestGalleryPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_IMAGES}, request.requestedPermissions);
        // Feeding the grant back with the request's own code leads to "1" on the GL thread.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("1 on GLThread", call("onGalleryPermissionRequested"));

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        NativeCalls.clear();
        WTCJNIBridge.requestGalleryPermission();
        // already granted: told at once, on the calling thread
        assertEquals("1", NativeCalls.await("onGalleryPermissionRequested", 0).args[0]);

        File shot = new File(main.getCacheDir(), "shot.png");
        // A three-byte file stands in as the image in the cache directory.
        Files.write(shot.toPath(), new byte[] {1, 2, 3});
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The public Pictures folder is created so the copy has somewhere to go.
        pictures.mkdirs();
        NativeCalls.clear();
        WTCJNIBridge.saveImageToGallery(shot.getPath());
        assertEquals("1 on GLThread", call("onGalleryImageSaved"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(pictures, "shot.png").toPath()));
        // The image is copied under the same file name, and the cached source is deleted.
        assertFalse(shot.exists());

        NativeCalls.clear();
        // The source is gone now, so a second save reports "0".
        WTCJNIBridge.saveImageToGallery(shot.getPath());
        assertEquals("0 on GLThread", call("onGalleryImageSaved"));
    }
}
