/*
 * Tests TKManager as started by TKTestApp: provider setup, what the sdkHTTP queue and the
 * recording Adjust handler receive, only-once events, ad revenue totals, core-event forwarding,
 * deeplinks and disabling. The app and the recorded Adjust calls and queued packages carry over
 * between tests. So each test uses random identifiers to find its own packages, and compares
 * Adjust counts with a baseline taken before its calls. Where calls are asynchronous, the test
 * polls with waitFor or ends with a barrier event.
 */
package com.velsavan.tracking.manager;

import static com.velsavan.tracking.TKTestApp.adjustArgs;
import static com.velsavan.tracking.TKTestApp.sdkHttpPackage;
import static com.velsavan.tracking.TKTestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.AdjustEvent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenConfigManager;
import com.velsavan.core.ZenEvents;
import com.velsavan.core.util.FileUtil;
import com.velsavan.tracking.TKTestApp;
import com.velsavan.tracking.manager.userltv.TKUAC25Recorder;
import com.velsavan.tracking.message.AdRevenuePaidDetailMessage;
import com.velsavan.tracking.message.AdRevenuePaidMessage;
import com.velsavan.tracking.provider.adjust.deeplink.AdjustDeepLinkResponseEvent;
import com.velsavan.tracking.provider.adjust.wrapper.TKAdjustWrapper;
import com.velsavan.tracking.serializable.TKPackage;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TKManagerTest {
    private TKManager tk;

    @Before
    public void setUp() {
        TKTestApp.start();
        tk = TKManager.getInstance();
    }

    /**
     * Stores the value as a string, so params("n", 1) gives "n":"1", which sdkHttpPackage finds by
     * text in the parameters.
     */
    private static JsonObject params(String key, Object value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, String.valueOf(value));
        return o;
    }

    private static String id() {
        return UUID.randomUUID().toString();
    }

    /** Waits until every track call posted before it has reached the providers (it takes the deepest path). */
    private void barrier() throws InterruptedException {
        // Only-once events take the deepest path, so once this package is queued, earlier track
        // calls have been delivered too.
        String name = "tk_barrier_" + id();
        tk.trackOnlyOnceEvent(name, new JsonObject());
        waitFor(() -> sdkHttpPackage(name, "") != null);
    }

    /**
     * Counts the recorded Adjust trackEvent calls carrying that token; the list spans all tests,
     * so callers compare against a baseline.
     */
    private static int adjustEvents(String token) {
        int n = 0;
        for (Object e : adjustArgs("trackEvent")) {
            if (token.equals(((AdjustEvent) e).eventToken)) n++;
        }
        return n;
    }

    @Test
    public void initRegistersConfiguredProvidersAndSdkHttp() {
        assertTrue(TKManager.isIsInitialized());
        assertTrue(tk.isReady());
        assertNotNull(tk.getProvider("adjust"));
        assertNotNull(tk.getProvider(TKManager.ZENTRACKING_PROVIDER_SDK_SHTTP));
        assertNull(tk.getProvider("firebase"));
        assertTrue(tk.validateModule().isValid());
        // each caller gets its own copy of the common params
        tk.getProvider("adjust").getCommonParams().addProperty("dish", "pie");
        assertFalse(tk.getProvider("adjust").getCommonParams().has("dish"));
    }

    /** Stores an SDK config and has the app's config manager load it again. */
    private static void reloadConfig(String stored) throws InterruptedException {
        // commit writes synchronously, so the stored config is in place before init reads it.
        ZenApp.INSTANCE.getApplication().getSharedPreferences("zencore_pref", Context.MODE_PRIVATE).edit()
                .putString(ZenConfigManager.K_LOCAL_STORED_CONFIG, stored).commit();
        ZenConfigManager config = ZenConfigManager.getInstance();
        // Any earlier EventBus registration is removed first, since EventBus rejects a subscriber
        // registered twice, and init may register it again.
        if (EventBus.getDefault().isRegistered(config)) {
            EventBus.getDefault().unregister(config);
        }
        config.init(true);
        CountDownLatch loaded = new CountDownLatch(1);
        // The runnable is queued on the SDK handler behind work already posted there, so once it
        // counts down, that work has run; the wait fails after 10 seconds.
        ZenApp.INSTANCE.getSDKHandler().post(loaded::countDown);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        // Unregisters again so later posted events do not reach this config manager.
        EventBus.getDefault().unregister(config);
    }

    @Test
    public void trackingConfigWithUnreadableProvidersLoadsNone() throws Exception {
        // providers and events hold numbers instead of objects, so no provider or event model can
        // be read.
        reloadConfig("{\"tracking\":{\"tag\":\"t\",\"providers\":[1],\"events\":[1]}}");
        TKConfigLoader loader = new TKConfigLoader();
        // loadConfig still reports success even though nothing usable was loaded.
        assertTrue(loader.loadConfig());
        assertNull(loader.getProviderModelByName("adjust"));
        assertTrue(loader.getEventModels().isEmpty());
        // Stores an empty tracking section, so later tests do not meet the unreadable lists.
        reloadConfig("{\"tracking\":{}}");
    }

    @Test
    public void trackEventQueuesAPackageForSdkHttpOnly() throws Exception {
        String dish = id();
        int adjustBefore = adjustArgs("trackEvent").size();
        tk.trackEvent("order_served", params("dish", dish));
        waitFor(() -> sdkHttpPackage("order_served", dish) != null);

        JsonObject json = JsonParser.parseString(sdkHttpPackage("order_served", dish).getJson()).getAsJsonObject();
        assertEquals("order_served", json.get("eventName").getAsString());
        assertEquals(dish, json.getAsJsonObject("parameters").get("dish").getAsString());
        // Fields the package adds around the event's own parameters.
        for (String key : new String[]{"logId", "timestamp", "packageName", "platform", "adjustId"}) {
            assertTrue(key, json.has(key));
        }
        // Not a config event: Adjust (no isAutoRecord) never sees it.
        assertEquals(adjustBefore, adjustArgs("trackEvent").size());
        // The package is also written to the serialized queue file, which is polled until it
        // appears.
        waitFor(() -> queueFileContains(dish));
    }

    private static boolean queueFileContains(String text) {
        String file = "io.zentk.serializable.queue.sdkHTTP";
        try {
            // Any failure to read or deserialize the file counts as not found, so waitFor keeps
            // polling.
            return FileUtil.readObjectFromFile(ZenApp.INSTANCE.getApplication(), file, file, Queue.class).toString().contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void standardEventsGoToTheirRecorders() throws Exception {
        String order = id();
        JsonObject purchase = params("orderId", order);
        purchase.addProperty("revenue", 1.99);
        purchase.addProperty("currency", "USD");
        tk.trackEvent("purchase", purchase);
        // Baselines are taken just before the calls they cover, so earlier Adjust events do not
        // affect the checks.
        int level10 = adjustEvents("k7lv10");
        tk.trackStandardLevelAchieved(3, new JsonObject());
        // Only level 10 produces an Adjust event (level10 + 1 below), while level 3 still produces
        // an sdkHTTP package with "3" in its parameters.
        tk.trackStandardLevelAchieved(10, new JsonObject());
        int tutorial = adjustEvents("t2tuto");
        int unlock = adjustEvents("u3achv");
        // Adjust records the two standard calls, and a standard name without its field falls back to
        // the config recorders.
        tk.trackStandardTutorialComplete("intro", new JsonObject());
        tk.trackStandardUnlockAchievement("chef", new JsonObject());
        tk.trackEvent("tutorial_complete", params("step", 1));
        tk.trackEvent("unlock_achievement", params("step", 1));
        barrier();

        AdjustEvent adjustPurchase = null;
        // Picks the Adjust event carrying this test's orderId, so purchases from other tests are
        // ignored.
        for (Object e : adjustArgs("trackEvent")) {
            if (order.equals(((AdjustEvent) e).orderId)) adjustPurchase = (AdjustEvent) e;
        }
        assertEquals("x1pur9", adjustPurchase.eventToken);
        assertEquals(1.99, adjustPurchase.revenue, 1e-6);
        assertEquals("USD", adjustPurchase.currency);
        TKPackage httpPurchase = sdkHttpPackage("purchase", order);
        // The sdkHTTP package keeps the revenue inside its parameters.
        assertEquals(1.99, httpPurchase.getParam().get("revenue").getAsDouble(), 1e-6);
        assertEquals(level10 + 1, adjustEvents("k7lv10"));
        assertNotNull(sdkHttpPackage("level_achieved", "3"));
        // +2 counts the standard call plus the plain trackEvent that falls back to the config
        // recorders.
        assertEquals(tutorial + 2, adjustEvents("t2tuto"));
        assertEquals(unlock + 2, adjustEvents("u3achv"));
    }

    @Test
    public void onlyOnceEventIsSentOnceUntilCleared() throws Exception {
        String name = "first_open_" + id().substring(0, 8);
        tk.trackOnlyOnceEvent(name, params("n", 1));
        tk.trackOnlyOnceEvent(name, params("n", 2));
        barrier();
        assertNotNull(sdkHttpPackage(name, "1"));
        // The second call, with n = 2, is dropped by the only-once record.
        assertNull(sdkHttpPackage(name, "2"));

        // Clearing the key lets the next call through, so the n = 3 package appears.
        tk.getEventDispatcher().clearOnlyOnceRecordForKey(name);
        tk.trackOnlyOnceEvent(name, params("n", 3));
        waitFor(() -> sdkHttpPackage(name, "3") != null);
    }

    @Test
    public void adRevenuePaidAddsToTodaysRevenue() throws Exception {
        TKUAC25Recorder recorder = tk.getUAC25Recorder();
        double before = recorder.getTodayAdRevenue();
        EventBus.getDefault().post(new AdRevenuePaidMessage(0.25));
        EventBus.getDefault().post(new AdRevenuePaidDetailMessage(0.5, "max", null, null, null));
        // 0.25 + 0.5 = 0.75 is added to today's total; the small tolerance absorbs floating-point
        // rounding in the sum.
        waitFor(() -> recorder.getTodayAdRevenue() >= before + 0.75 - 1e-9);

        // A new recorder rebuilt from storage must report the same total as the live one.
        TKUAC25Recorder afterRestart = new TKUAC25Recorder(ZenApp.INSTANCE.getApplication());
        afterRestart.initRecorder();
        assertEquals(recorder.getTodayAdRevenue(), afterRestart.getTodayAdRevenue(), 1e-9);
    }

    @Test
    public void coreEventsBecomeTrackingEvents() throws Exception {
        String u = id();
        EventBus bus = EventBus.getDefault();
        bus.post(new ZenEvents.UserConsentPrompted(u, "GDPR", false));
        bus.post(new ZenEvents.UserConsentAccepted(u, "GDPR"));
        bus.post(new ZenEvents.UserConsentLinkViewed(u, "GDPR", true));
        bus.post(new ZenEvents.OnHTMLDialogShow(u));
        bus.post(new ZenEvents.OnHTMLDialogClose(u));
        bus.post(new ZenEvents.OnHTMLDialogAction(u, "accept"));
        bus.post(new ZenEvents.OnHTMLDialogLinkViewed(u, "https://policy.example"));
        // Each posted core event must appear as an sdkHTTP package under these names, found by the
        // id u in its parameters.
        for (String name : new String[]{"user_consent_prompted", "user_consent_accepted", "user_consent_link_viewed",
                "html_dialog_show", "html_dialog_close", "html_dialog_action", "html_dialog_linkviewed"}) {
            waitFor(() -> sdkHttpPackage(name, u) != null);
        }
    }

    @Test
    public void adjustDeeplinksAreForwarded() throws Exception {
        String u = id();
        Uri launch = Uri.parse("cookinggame://open?id=" + u);
        // Only create is run, so initOnActivityCreated reads the launch intent by itself.
        Activity activity = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, launch)).create().get();
        tk.initOnActivityCreated(activity);
        waitFor(() -> adjustArgs("readOpenUrl").contains(launch));
        // The deeplink package carries both the source, onActivityCreate, and the URI with this
        // test's id.
        waitFor(() -> sdkHttpPackage("adjust_deeplink_launch", "onActivityCreate") != null
                && sdkHttpPackage("adjust_deeplink_launch", "onActivityCreate").getParam().toString().contains(u));

        Uri next = Uri.parse("cookinggame://open?id=" + u + "-2");
        tk.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, next));
        // Checked without waiting, so onNewIntent passes the URI to Adjust before it returns.
        assertTrue(adjustArgs("readOpenUrl").contains(next));
        waitFor(() -> sdkHttpPackage("adjust_deeplink_launch", u + "-2") != null);

        List<String> received = new CopyOnWriteArrayList<>();
        TKAdjustWrapper.setTKAdjustListener(received::add);
        // Posted sticky, so a subscriber that registers later still receives the response.
        EventBus.getDefault().postSticky(new AdjustDeepLinkResponseEvent("cookinggame://resp/" + u));
        waitFor(() -> received.contains("cookinggame://resp/" + u));
    }

    @Test
    public void disabledTrackingDropsTrackCalls() throws Exception {
        String dish = id();
        tk.setEnabled(false);
        tk.trackEvent("order_served", params("dish", dish));
        // Queued on the tracking handler after the dropped call, so tracking is enabled again only
        // after that call is handled, letting the barrier through.
        tk.getHandler().post(() -> tk.setEnabled(true));
        barrier();
        assertNull(sdkHttpPackage("order_served", dish));
    }
}
