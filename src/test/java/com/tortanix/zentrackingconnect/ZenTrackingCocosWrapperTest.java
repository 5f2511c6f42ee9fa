/*
 * Sends game events through TortaNix and checks that they reach tracking, both in the dispatcher's
 * log under the tag "ztk" and in the Adjust events recorded by TKTestApp. log joins that tag's
 * messages one per line, and adjustEvents keeps the recorded trackEvent arguments carrying a given
 * event token. Main is started and the SDK worker drained first, and ZenApp.isProduction is
 * switched off only for the duration of the calls.
 */
package com.tortanix.zentrackingconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.adjust.sdk.AdjustEvent;
import com.brilano.tortanix.TortaNix;
import com.ralrilia.cooking.madness.Main;
import com.velsavan.core.CoreTestSupport;
import com.velsavan.core.ZenApp;
import com.velsavan.tracking.TKTestApp;
import com.velsavan.tracking.ui.TKDebugActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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

    /** The Adjust events with that token that reached Adjust's activity handler. */
    private static List<AdjustEvent> adjustEvents(String token) {
        List<AdjustEvent> events = new ArrayList<>();
        for (Object e : TKTestApp.adjustArgs("trackEvent")) {
            // adjustArgs yields plain objects, so each is cast to AdjustEvent to compare its
            // eventToken.
            if (token.equals(((AdjustEvent) e).eventToken)) events.add((AdjustEvent) e);
        }
        return events;
    }

    @Test
    public void gameEventsReachTrackingThroughTortaNixProviders() throws Exception {
        // a device has an ANDROID_ID, which the tracking requests carry
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        CoreTestSupport.resetZenApp();
        Main main = Robolectric.setupActivity(Main.class);
        CoreTestSupport.drainSdkWorker();
        // Recording starts here and earlier calls are cleared, so only this test's events are
        // counted.
        TKTestApp.recordAdjust();
        TKTestApp.adjustCalls.clear();
        // outside production the tracking dispatcher logs each event it handles
        Field production = ZenApp.class.getDeclaredField("isProduction");
        production.setAccessible(true);
        // isProduction is static, so the target object is null.
        production.setBoolean(null, false);
        try {
            HashMap<String, String> values = new HashMap<>();
            values.put("dish", "soup");
            TortaNix.onEventCommon("cook_soup", values);
            TortaNix.onEventPurchase("gems_10", "order-7", 0.99f, "USD", "s1", "u1");
            TortaNix.logLevelAchieveEvent("12", "s1", "u1");
            TortaNix.logCompleteTutorialEvent("kitchen", "tutorial-1", true);
            TortaNix.logUnlockAchievementEvent("chef");
            // The non-numeric level fails in the calling thread with NumberFormatException.
            assertThrows(NumberFormatException.class, () -> TortaNix.logLevelAchieveEvent("twelve", "s1", "u1"));
            // the dispatcher thread handles them in order: wait for the last one
            TKTestApp.waitFor(() -> !adjustEvents("u3achv").isEmpty());
        } finally {
            // Restored in finally, so later tests see production mode even if waiting fails.
            production.setBoolean(null, true);
        }
        String log = log();
        // Each handled event must appear in the log; the message prints the whole log on failure.
        for (String handled : new String[] {"cook_soup param: {\"dish\":\"soup\"}", "level: 12"}) {
            assertTrue(handled + " in\n" + log, log.contains(handled));
        }
        // The purchase's order id is carried into its Adjust event.
        assertEquals("order-7", adjustEvents("x1pur9").get(0).orderId);
        assertFalse(adjustEvents("t2tuto").isEmpty());

        ZenTrackingCocosWrapper.showDebugView();
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper idles, showDebugView has started TKDebugActivity from Main.
        assertEquals(TKDebugActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
