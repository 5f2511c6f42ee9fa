package com.tortanix.zentrackingconnect;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.brilano.tortanix.TortaNix;
import com.ralrilia.cooking.madness.Main;
import com.velsavan.core.CoreTestSupport;
import com.velsavan.core.ZenApp;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZenTrackingCocosWrapperTest {
    private static String log() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ztk")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    @Test
    public void gameEventsReachTrackingThroughTortaNixProviders() throws Exception {
        // a device has an ANDROID_ID, which the tracking requests carry
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        CoreTestSupport.resetZenApp();
        Robolectric.setupActivity(Main.class);
        CoreTestSupport.drainSdkWorker();
        // outside production the tracking dispatcher logs each event it handles
        Field production = ZenApp.class.getDeclaredField("isProduction");
        production.setAccessible(true);
        production.setBoolean(null, false);
        try {
            HashMap<String, String> values = new HashMap<>();
            values.put("dish", "soup");
            TortaNix.onEventCommon("cook_soup", values);
            TortaNix.onEventPurchase("gems_10", "order-7", 0.99f, "USD", "s1", "u1");
            TortaNix.logLevelAchieveEvent("12", "s1", "u1");
            TortaNix.logCompleteTutorialEvent("kitchen", "tutorial-1", true);
            TortaNix.logUnlockAchievementEvent("chef");
            assertThrows(NumberFormatException.class, () -> TortaNix.logLevelAchieveEvent("twelve", "s1", "u1"));
            // the dispatcher thread handles them in order: wait (10 s at most) for the last one
            long end = System.currentTimeMillis() + 10_000;
            while (!log().contains("trackStandardUnlockAchievement") && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        } finally {
            production.setBoolean(null, true);
        }
        String log = log();
        for (String handled : new String[] {"cook_soup param: {\"dish\":\"soup\"}", "\"transactionId\":\"order-7\"",
                "level: 12", "trackStandardTutorialComplete", "trackStandardUnlockAchievement"}) {
            assertTrue(handled + " in\n" + log, log.contains(handled));
        }
    }
}
