/*
 * Tests how TKEventDispatcher routes events to providers, using two recording providers: one that
 * auto-records and one reached only through recorders named in the event models. Each test builds
 * a dispatcher from two event models and waits for its asynchronous initialisation. Events are
 * sent, and then a barrier event is tracked and waited for, so assertions run only after delivery.
 * Only-once records outlive a dispatcher, which the restart test shows by building a second
 * dispatcher over the same provider manager.
 */
package com.velsavan.tracking.manager;

import static com.velsavan.tracking.TKTestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.velsavan.tracking.TKTestApp;
import com.velsavan.tracking.manager.protocol.TKSDKEvent;
import com.velsavan.tracking.manager.protocol.TKSDKEventMessage;
import com.velsavan.tracking.model.bo.TKProvider;
import com.velsavan.tracking.model.po.TKEventModel;
import com.velsavan.tracking.model.po.TKEventRecorderModel;
import com.velsavan.tracking.model.po.TKProviderModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TKEventDispatcherTest {
    /** Records what reaches it; "name" for plain events, "purchase:<revenue>" for the standard one. */
    static class RecordingProvider extends TKProvider {
        final String name;
        final boolean autoRecord;
        /**
         * A thread-safe list, because the dispatcher delivers on its own thread while the test
         * thread reads and polls the list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        RecordingProvider(String name, boolean autoRecord) {
            this.name = name;
            this.autoRecord = autoRecord;
            initWithModel(RuntimeEnvironment.getApplication(), new TKProviderModel());
        }

        @Override
        public String getProviderName() {
            return name;
        }

        @Override
        public boolean isAutoRecord() {
            return autoRecord;
        }

        @Override
        public boolean trackEvent(TKEventRecorderModel recorderModel, String eventName, JsonObject originPams) {
            // Returns the result of add, which is always true, so every tracked call reports
            // success.
            return events.add(eventName);
        }

        @Override
        public boolean trackStandardPurchase(TKEventRecorderModel recorderModel, float price, String currency, JsonObject originPams) {
            return events.add("purchase:" + price);
        }
    }

    /**
     * auto receives events no event model names, while configured is reached only through the
     * purchase and level_up recorders.
     */
    private final RecordingProvider auto = new RecordingProvider("auto", true);
    private final RecordingProvider configured = new RecordingProvider("configured", false);
    private TKProviderManager providerManager;
    private TKEventDispatcher dispatcher;
    /**
     * An 8-character random suffix keeps event names unique per test, since only-once records
     * persist in the shared sandbox storage.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    @Before
    public void setUp() throws InterruptedException {
        TKTestApp.start();
        // A fresh provider manager per test, holding only the two recording providers.
        providerManager = new TKProviderManager();
        providerManager.registerProvider(auto);
        providerManager.registerProvider(configured);
        dispatcher = newDispatcher();
    }

    private TKEventDispatcher newDispatcher() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        TKEventDispatcher d = new TKEventDispatcher(context, providerManager);
        TKEventModel purchase = new TKEventModel("purchase");
        purchase.addRecorder(new TKEventRecorderModel("configured"));
        TKEventModel levelUp = new TKEventModel("level_up");
        // a recorder of a provider that isn't registered skips only itself
        levelUp.addRecorder(new TKEventRecorderModel("missing"));
        levelUp.addRecorder(new TKEventRecorderModel("configured"));
        d.initWithEventModels(Arrays.asList(purchase, levelUp));
        // initWithEventModels completes asynchronously, so tracking starts only once level_up is
        // registered.
        waitFor(() -> d.getRegisteredEvents().contains("level_up"));
        return d;
    }

    /** Sent last through the deepest path used here, so everything sent before it has arrived. */
    private void barrier(TKEventDispatcher d) throws InterruptedException {
        // A new name for each barrier, so the only-once check never suppresses it.
        String end = "end_" + UUID.randomUUID();
        d.trackOnlyOnceEvent(end, new JsonObject());
        // The barrier name is in no event model, so it reaches the auto-record provider.
        waitFor(() -> auto.events.contains(end));
    }

    @Test
    public void routesByRecordersAndFallsBackToThePlainPath() throws Exception {
        JsonObject purchase = new JsonObject();
        // With revenue 2.5f present, purchase takes the standard handler, and the provider records
        // "purchase:2.5".
        purchase.addProperty("revenue", 2.5f);
        purchase.addProperty("currency", "EUR");
        dispatcher.trackEvent("purchase", purchase);
        // Without revenue and currency, the same name goes down the plain path and is recorded as
        // "purchase".
        dispatcher.trackEvent("purchase", new JsonObject());
        dispatcher.trackEvent("level_up", null);
        dispatcher.trackEvent("unknown_" + run, null);
        barrier(dispatcher);

        // The standard handler for purchase, the plain path for purchase without fields; config
        // events only reach their recorders, other events only auto-record providers.
        assertEquals(new HashSet<>(Arrays.asList("purchase:2.5", "purchase", "level_up")), new HashSet<>(configured.events));
        // The size check rules out a duplicate that the set comparison would hide.
        assertEquals(3, configured.events.size());
        // The first auto event must be the unknown one; the barrier event follows it.
        assertEquals(Collections.singletonList("unknown_" + run), auto.events.subList(0, 1));
    }

    @Test
    public void aliasRenamesButNotAStandardEvent() throws Exception {
        dispatcher.registerEventAliasName("lvl", "level_up");
        // Mapping purchase to buy is expected to have no effect, since purchase stays under its
        // own name.
        dispatcher.registerEventAliasName("purchase", "buy");
        dispatcher.trackEvent("lvl", null);
        dispatcher.trackEvent("purchase", null);
        barrier(dispatcher);
        assertEquals(Arrays.asList("level_up", "purchase"), configured.events);
    }

    @Test
    public void onlyOnceKeysSurviveARestartUntilCleared() throws Exception {
        String name = "once_" + run;
        dispatcher.trackOnlyOnceEvent(name, null);
        dispatcher.trackOnlyOnceEvent(name, null);
        TKSDKEvent login = new TKSDKEvent();
        login.name = "login_" + run;
        // The only-once key of an SDK event is its name plus "@" plus its version, for example
        // login_xxxxxxxx@2.
        login.version = "2";
        login.in_house = new TKSDKEventMessage();
        login.in_house.provider = "auto";
        login.in_house.event_name = "login_" + run;
        dispatcher.trackSDKEvent(login, true);
        dispatcher.trackSDKEvent(login, true);
        barrier(dispatcher);

        // A second dispatcher reads the stored records, so repeats of both events are dropped
        // after the restart.
        TKEventDispatcher restarted = newDispatcher();
        restarted.trackOnlyOnceEvent(name, null);
        restarted.trackSDKEvent(login, true);
        barrier(restarted);
        assertEquals(1, Collections.frequency(auto.events, name));
        assertEquals(1, Collections.frequency(auto.events, login.name));
        assertTrue(restarted.getOnlyOnceRecords().containsKey(login.name + "@2"));

        restarted.clearOnlyOnceRecordForKey(name);
        restarted.trackOnlyOnceEvent(name, null);
        // Changing the version to 3 gives the new key login_xxxxxxxx@3, so the event is sent
        // again, bringing its count to 2.
        login.version = "3";
        restarted.trackSDKEvent(login, true);
        barrier(restarted);
        assertEquals(2, Collections.frequency(auto.events, name));
        assertEquals(2, Collections.frequency(auto.events, login.name));
    }
}
