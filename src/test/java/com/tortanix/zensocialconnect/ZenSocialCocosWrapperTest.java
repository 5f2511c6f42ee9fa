/*
 * Checks ZenSocialCocosWrapper after Main has started. Platform 0 counts as installed once the
 * package it looks for is installed; platform 1 is supported but not installed, and platform 9 is
 * neither. A share to platform 0 with an image sends an ACTION_SEND intent to that package and
 * reports success to JS; a share to platform 1 reports failure.
 */
package com.tortanix.zensocialconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.ralrilia.cooking.madness.Main;
import com.velsavan.core.CoreTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.lib.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZenSocialCocosWrapperTest {
    @Test
    public void shareSendsTextAndImageToThePlatformAppAndTellsJs() throws Exception {
        CoreTestSupport.resetZenApp();
        Main main = Robolectric.setupActivity(Main.class);
        CoreTestSupport.drainSdkWorker();
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Installing this package is what makes isInstall(0) true below.
        shadowOf(main.getPackageManager()).installPackage(wechat);
        assertTrue(ZenSocialCocosWrapper.isSupport(0) && ZenSocialCocosWrapper.isInstall(0));
        assertTrue(ZenSocialCocosWrapper.isSupport(1) && !ZenSocialCocosWrapper.isInstall(1));
        assertFalse(ZenSocialCocosWrapper.isSupport(9) || ZenSocialCocosWrapper.isInstall(9));

        File dish = new File(main.getFilesDir(), "dish.png");
        // The file must exist; one byte is enough for the share.
        Files.write(dish.toPath(), new byte[] {1});
        NativeCalls.clear();
        ZenSocialCocosWrapper.shareToPlatform(0, "Dinner", "Look what I cooked", dish.getPath());
        assertTrue(NativeCalls.await("evalString", 5000).args[0].contains("onZenSocialSharedSuccess()"));
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " com.tencent.mm", send.getAction() + " " + send.getPackage());
        assertEquals("Dinner: Look what I cooked", send.getStringExtra(Intent.EXTRA_SUBJECT) + ": " + send.getStringExtra(Intent.EXTRA_TEXT));
        // A file under getFilesDir is shared as a content URI whose authority is the package name
        // and whose path starts with /files/.
        assertEquals("content://" + main.getPackageName() + "/files/dish.png", send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString());

        NativeCalls.clear();
        ZenSocialCocosWrapper.shareToPlatform(1, "Look", "");
        // This platform 1 share has an empty image path and no app installed, and JS hears
        // onZenSocialSharedFailed.
        assertTrue(NativeCalls.await("evalString", 5000).args[0].contains("onZenSocialSharedFailed()"));
    }
}
