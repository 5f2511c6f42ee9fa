/*
 * Checks the store links `PlatformController` gives for the current channel: the default Google
 * Play links under the Xiaomi channel, and the Amazon web link once the Amazon platform is chosen.
 */
package com.prilevio.platform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.brilano.tortanix.GameActivity;
import com.ralrilia.cooking.madness.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformControllerTest {
    @Test
    public void storeLinksOfTheChannel() throws Exception {
        Main main = Robolectric.setupActivity(Main.class);
        // the Xiaomi channel keeps the default store links
        assertEquals("Xiaomi", PlatformController.getCurrentPlatform());
        // The web link points to Google Play for the app's package.
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(), PlatformController.getAppHttplink());
        PlatformController.openAppLink();
        GameActivity.awaitGLThread();
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());

        PlatformController.initPlatformController(main, PlatformController.PLATFORM_AMAZON);
        // Switching the platform changes the web link to Amazon's download page for the same
        // package.
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + main.getPackageName(), PlatformController.getAppHttplink());
    }
}
