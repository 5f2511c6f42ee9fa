/*
 * Fetches the server config through StandInServer the way ZenApp's config manager does: a manager
 * is started, waits for a channel, then queues the fetch on the executor. setUp starts ZenApp,
 * waits for its executor and takes ZenApp's own manager off the bus, so only managers built here
 * react to setChannel. Results are read from the sticky SdkConfigLoadedEvent, the zencore_pref
 * preferences and Robolectric's captured logs.
 */
package com.velsavan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.velsavan.core.message.SdkConfigLoadedEvent;
import com.velsavan.core.modules.SDKModule;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.ThreadPoolExecutor;

import server.StandInServer;

/** The server config fetch against the stand-in server, as ZenApp starts a config manager. */
@RunWith(RobolectricTestRunner.class)
public class ZenConfigManagerServerTest {
    /**
     * The package key that the server data holds the app's entries under.
     */
    private static final String APP = "com.ralrilia.cooking.madness";

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.initZenApp(false);
        waitForExecutor();
        // The manager ZenApp built would otherwise also answer the channel set in each test and
        // start a fetch of its own.
        if (EventBus.getDefault().isRegistered(ZenApp.INSTANCE.getConfigManager())) {
            EventBus.getDefault().unregister(ZenApp.INSTANCE.getConfigManager());
        }
        StandInServer.start();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /** A manager started as ZenApp starts it (waiting for the channel), then the channel set. */
    private ZenConfigManager startAndSetChannel() throws Exception {
        // Removes a sticky event left by an earlier fetch; the disabled case asserts that no event
        // is present.
        EventBus.getDefault().removeStickyEvent(SdkConfigLoadedEvent.class);
        ZenConfigManager manager = new ZenConfigManager(ZenApp.INSTANCE.getSDKHandler());
        manager.init(true);
        CoreTestSupport.drainSdkWorker();
        ZenApp.INSTANCE.setChannel("xiaomi");
        // the manager unregisters once it has queued the fetch
        for (int i = 0; i < 1000 && EventBus.getDefault().isRegistered(manager); i++) {
            // Polls up to 1000 times at 10 ms, then goes on even if the manager is still
            // registered and lets the assertions report it.
            Thread.sleep(10);
        }
        CoreTestSupport.drainSdkWorker();
        // The fetch runs on ZenApp's executor, so the test waits for it before returning the
        // manager.
        waitForExecutor();
        return manager;
    }

    private static void waitForExecutor() throws InterruptedException {
        // The cast relies on ZenApp's executor being a ThreadPoolExecutor; the wait ends when
        // nothing is active and the queue is empty, or after about 10 s.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) ZenApp.INSTANCE.getExecutorService();
        for (int i = 0; i < 1000 && (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()); i++) {
            Thread.sleep(10);
        }
    }

    private static String storedConfig() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("zencore_pref", Context.MODE_PRIVATE)
                .getString(ZenConfigManager.K_LOCAL_STORED_CONFIG, null);
    }

    private static boolean logged(String text) {
        // Searches every message Robolectric has captured from android.util.Log.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void channelFetchStoresConfigForNextInitAndDisableFlagSkipsIt() throws Exception {
        startAndSetChannel();
        JsonObject config = EventBus.getDefault().getStickyEvent(SdkConfigLoadedEvent.class).getConfig();
        // The xiaomi channel's ad section lists xiaomi as its first partner.
        assertEquals("xiaomi", config.getAsJsonObject("ad").getAsJsonArray("partners").get(0).getAsString());

        ZenConfigManager next = new ZenConfigManager(ZenApp.INSTANCE.getSDKHandler());
        next.init(true);
        next.setDisableLoadConfigFromServer(true);
        CoreTestSupport.drainSdkWorker();
        // The new manager finds the fetched config in storage, so its ZENAd section equals the
        // fetched ad section; setting the flag here stores it for the next start.
        assertEquals(config.getAsJsonObject("ad"), next.getConfig(SDKModule.ModuleType.ZENAd));

        // the stored flag wins at the next start: the channel no longer fetches
        ZenConfigManager disabled = startAndSetChannel();
        assertTrue(disabled.getDisableLoadConfigFromServer());
        assertNull(EventBus.getDefault().getStickyEvent(SdkConfigLoadedEvent.class));
        assertTrue(logged("Skip checkAndGetConfigFromServer"));
    }

    @Test
    public void serverErrorAndInvalidAdSectionAreLoggedAndNotStored() throws Exception {
        // The app's entry is taken out and kept, so the server answers with an error for an
        // unknown app.
        JsonObject app = StandInServer.data("sdk_config").remove(APP).getAsJsonObject();
        startAndSetChannel();
        // The error answer still reaches the sticky event, as a config with an error field.
        assertEquals("unknown app: " + APP, EventBus.getDefault().getStickyEvent(SdkConfigLoadedEvent.class).getConfig().get("error").getAsString());
        assertTrue(logged("Request sdk config fatal error : unknown app: " + APP));

        // The entry is put back without the xiaomi ad partners, which the manager rejects as
        // invalid.
        app.getAsJsonObject("channels").getAsJsonObject("xiaomi").getAsJsonObject("ad").remove("partners");
        StandInServer.data("sdk_config").add(APP, app);
        startAndSetChannel();
        assertTrue(logged("Request sdk config fatal error : no partners or no [adtype] settings"));
        // Neither the error answer nor the rejected config was written to storage.
        assertNull(storedConfig());
    }
}
