/*
 * Checks how the ad listeners Main registers turn AdManager events into JavaScript for the game,
 * and what the ad debug panel lists. The helper js waits for the next evalString call, requires it
 * to run on the GL thread, clears NativeCalls and returns the script up to its first semicolon. In
 * each expected script, the handler call is guarded by an if and string arguments are quoted with
 * escaping. The banner height is passed as a string.
 */
package com.tortanix.connect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrilia.cooking.madness.Main;
import com.velsavan.ad.AdListener;
import com.velsavan.ad.AdManager;
import com.velsavan.core.CoreTestSupport;
import com.velsavan.core.R;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.core.ui.ZenCommonListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZenGameActivityTest {
    /** The script the next JS call hands the game, on the GL thread. */
    private static String js() throws InterruptedException {
        NativeCalls.Call call = NativeCalls.await("evalString", 5000);
        assertEquals("GLThread", call.thread);
        // Clearing after each read lets the next await see only calls made after it.
        NativeCalls.clear();
        // Only the statement before the first ';' is compared, so whatever follows it in the
        // script does not affect the assertions.
        return call.args[0].substring(0, call.args[0].indexOf(';'));
    }

    @Test
    public void adEventsAndBannerHeightReachJs() throws Exception {
        CoreTestSupport.resetZenApp();
        Robolectric.setupActivity(Main.class);
        CoreTestSupport.drainSdkWorker();
        AdManager ads = AdManager.getInstance();
        NativeCalls.clear();

        // The first listener registered for each ad type is the one exercised.
        AdListener rewarded = ads.getListeners(AdManager.AD_TYPE_REWARDED_VIDEO).get(0);
        // A quote inside the unit id comes back escaped as \" inside the JS string argument.
        rewarded.onAdOpened("rewardedVideo", "unit\"1");
        assertEquals("if (onZenAd3RewardedVideoAdOpened) onZenAd3RewardedVideoAdOpened(\"rewardedVideo\", \"unit\\\"1\")", js());
        // A null unit id is passed to JS as an empty string.
        rewarded.onAdOpenFailed("rewardedVideo", null);
        assertEquals("if (onZenAd3RewardedVideoAdOpenFailed) onZenAd3RewardedVideoAdOpenFailed(\"rewardedVideo\", \"\")", js());
        // a close reaches JS 300 ms later
        ads.getListeners(AdManager.AD_TYPE_INTERSTITIAL).get(0).onAdClosed("interstitial", "u2", false);
        // At 299 ms no call has happened; one more millisecond brings the close to JS.
        shadowOf(Looper.getMainLooper()).idleFor(299, TimeUnit.MILLISECONDS);
        assertEquals(0, NativeCalls.all().size());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
        assertEquals("if (onZenAd3InterstitialAdClosed) onZenAd3InterstitialAdClosed(\"interstitial\", \"u2\", false)", js());
        ads.getListeners(AdManager.AD_TYPE_APP_OPEN).get(0).onAdOpened("appOpen", "u3");
        assertEquals("if (onZenAd3AppOpenAdOpened) onZenAd3AppOpenAdOpened(\"appOpen\", \"u3\")", js());
        ads.getBannerListeners().get(0).onAdHeightChanged(50);
        // The height 50 is passed to JS as the string "50".
        assertEquals("if (onZenAd3BannerAdHeightChanged) onZenAd3BannerAdHeightChanged(\"50\")", js());
    }

    @Test
    public void adDebugViewListsTheAdjustIdAndTheListeners() throws Exception {
        CoreTestSupport.resetZenApp();
        Main main = Robolectric.setupActivity(Main.class);
        CoreTestSupport.drainSdkWorker();
        // The Adjust id is set before the panel opens, so the first row shows it.
        ZenRuntimeProperties.setAdjustId("adj-1");
        AdManager.getInstance().showDebugView(main);
        // showDebugView starts ZenCommonListActivity; the panel is built from that started intent.
        ZenCommonListActivity panel = Robolectric.buildActivity(ZenCommonListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Idling lets the panel run whatever it posted to fill its list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ZenAd", ((TextView) panel.findViewById(R.id.title)).getText().toString());
        ListView list = panel.findViewById(R.id.content_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds each row, which is read as title and value
            // joined with ": ".
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + ": " + ((TextView) row.findViewById(R.id.value)).getText());
        }
        AdManager ads = AdManager.getInstance();
        // The counts come from the same AdManager, so the rows must match whatever listeners Main
        // registered.
        assertEquals(List.of("Adjust id: adj-1", "appOpen listeners: " + ads.getListeners(AdManager.AD_TYPE_APP_OPEN).size(),
                "interstitial listeners: " + ads.getListeners(AdManager.AD_TYPE_INTERSTITIAL).size(),
                "rewardedVideo listeners: " + ads.getListeners(AdManager.AD_TYPE_REWARDED_VIDEO).size(),
                "banner listeners: " + ads.getBannerListeners().size()), rows);
    }
}
