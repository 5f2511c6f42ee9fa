/*
 * Drives the ZenApp singleton through init, config loading, the mainland China check, mail, review
 * requests and log formatting. Each test starts from a reset ZenApp, and this class registers on
 * the default EventBus to record channel events. Work that init and the checks queue on the
 * sdkWorker thread is drained with CoreTestSupport before any assertion reads results. tearDown
 * puts back the time zone and logger that tests replace.
 */
package com.velsavan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.velsavan.core.config.ServerInfo;
import com.velsavan.core.logger.AndroidLogger;
import com.velsavan.core.logger.Logger;
import com.velsavan.core.message.SdkChannelUpdatedEvent;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.core.util.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ZenAppTest {
    private final List<String> channels = new ArrayList<>();
    /**
     * Captured when the test instance is built, so tearDown can restore it after a test changes
     * the default zone.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    @Subscribe
    public void onChannel(SdkChannelUpdatedEvent event) {
        channels.add(event.getChannel());
    }

    @Before
    public void setUp() throws Exception {
        // The reset must come before registering, so this test's channel list only records events
        // from its own init.
        CoreTestSupport.resetZenApp();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        TimeZone.setDefault(timeZone);
        // Tests install a recording logger; resetting here keeps it from catching log lines in
        // later tests.
        LogTool.setLogger(new AndroidLogger());
    }

    @Test
    public void initLoadsConfigStartsModulesOnWorkerAndPostsChannelOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CountDownLatch done = new CountDownLatch(1);
        List<SDKModule> started = new ArrayList<>();
        String[] thread = new String[1];
        // The callback records which modules were started and on which thread, and it releases the
        // latch so the test can wait for init to finish.
        ZenApp.INSTANCE.init(app, false, true, false, modules -> {
            started.addAll(modules);
            thread[0] = Thread.currentThread().getName();
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        CoreTestSupport.drainSdkWorker();

        // Module startup runs on the worker thread named sdkWorker, not on the test thread.
        assertEquals("sdkWorker", thread[0]);
        // Modules start in the dependency order the module manager reports.
        assertEquals(ZenApp.INSTANCE.getModuleManager().getSortedRegisteredModules(), started);
        // The bundled config has gzip switched on; ZenHTTPTest depends on this.
        assertTrue(ZenApp.INSTANCE.getConfigManager().getConfig(SDKModule.ModuleType.ZENCore).get("isGZipEnabled").getAsBoolean());
        assertTrue(ServerInfo.Servers.getAllServers().contains(ZenApp.INSTANCE.getServerInfo()));

        boolean[] secondCalled = {false};
        // A second init with different arguments is ignored: its callback never runs and the
        // production flag stays false from the first call.
        ZenApp.INSTANCE.init(app, true, false, false, modules -> secondCalled[0] = true);
        CoreTestSupport.drainSdkWorker();
        assertFalse(secondCalled[0]);
        assertFalse(ZenApp.INSTANCE.isProduction());
        // Across both init calls the channel event arrived exactly once, carrying xiaomi.
        assertEquals(List.of("xiaomi"), channels);
    }

    @Test
    public void configManagerCopiesStoredConfigWinsAndDisableFlagPersists() throws Exception {
        CoreTestSupport.initZenApp(false);
        ZenConfigManager manager = ZenApp.INSTANCE.getConfigManager();
        manager.getConfig(SDKModule.ModuleType.ZENCore).addProperty("changed", true);
        // getConfig hands out a copy, so the property added above is not in the next copy.
        assertFalse(manager.getConfig(SDKModule.ModuleType.ZENCore).has("changed"));
        // decryptConfig also accepts plain JSON text and parses it as it is.
        JsonObject plain = ZenConfigManager.decryptConfig("{\"core\":{\"a\":1}}");
        assertEquals(1, plain.getAsJsonObject("core").get("a").getAsInt());

        Application app = RuntimeEnvironment.getApplication();
        // The stored config sets isGZipEnabled to false, and the manifest meta-data turns the
        // server-load-disabled flag on before the second init.
        app.getSharedPreferences("zencore_pref", Context.MODE_PRIVATE).edit()
                .putString(ZenConfigManager.K_LOCAL_STORED_CONFIG, "{\"core\":{\"isGZipEnabled\":false}}").commit();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("com.velsavan.get.config.disabled", true);
        manager.setDisableLoadConfigFromServer(false);
        CoreTestSupport.initZenApp(false);

        // The stored config wins over the bundled one, so gzip now reads false.
        assertFalse(manager.getConfig(SDKModule.ModuleType.ZENCore).get("isGZipEnabled").getAsBoolean());
        // The disable flag set to false just before the re-init is the value read back, but the
        // preferences still hold a key with the meta-data name.
        assertFalse(manager.getDisableLoadConfigFromServer());
        assertTrue(app.getSharedPreferences("zencore_pref", Context.MODE_PRIVATE).contains("com.velsavan.get.config.disabled"));

        // a stored config that can't be read gives way to the bundled one
        app.getSharedPreferences("zencore_pref", Context.MODE_PRIVATE).edit()
                .putString(ZenConfigManager.K_LOCAL_STORED_CONFIG, "{\"core\":").commit();
        ZenConfigManager next = new ZenConfigManager(ZenApp.INSTANCE.getSDKHandler());
        next.init(true);
        CoreTestSupport.drainSdkWorker();
        // init registers the manager on the default bus; unregistering it keeps it from taking
        // events in later tests.
        EventBus.getDefault().unregister(next);
        // The malformed stored config is dropped, and the bundled value true is used.
        assertTrue(next.getConfig(SDKModule.ModuleType.ZENCore).get("isGZipEnabled").getAsBoolean());
    }

    @Test
    public void chinaCheckByTimeZoneThenCountryCode() throws Exception {
        CoreTestSupport.initZenApp(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

        // The Shanghai time zone alone is enough, whatever the SIM country is.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        assertTrue(checkInChina(activity));
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        // With a time zone outside China, the SIM country decides: cn gives true and fr gives
        // false.
        shadowOf(tm).setSimCountryIso("cn");
        assertTrue(checkInChina(activity));
        shadowOf(tm).setSimCountryIso("fr");
        assertFalse(checkInChina(activity));
    }

    private static boolean checkInChina(Activity activity) throws Exception {
        // A boxed array is used so that a callback that never ran leaves null; unboxing it on
        // return then throws NullPointerException and fails the test.
        Boolean[] result = new Boolean[1];
        ZenApp.INSTANCE.checkUserInChinaMainland(activity, isInChina -> result[0] = isInChina);
        CoreTestSupport.drainSdkWorker();
        return result[0];
    }

    @Test
    public void mailReviewAndVersion() throws Exception {
        CoreTestSupport.initZenApp(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ZenApp.INSTANCE.sendMail(activity, "support@example.com", "X", "body");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The subject gets the platform and version text appended in brackets after the caller's
        // subject.
        assertEquals("X(Android 1)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("1.0", ZenApp.INSTANCE.getAppVersion());

        // Both review requests, with a null activity and with a real one, must call back, so the
        // count starts at 2.
        CountDownLatch reviewed = new CountDownLatch(2);
        ZenApp.INSTANCE.requestReview(null, reviewed::countDown);
        ZenApp.INSTANCE.requestReview(activity, reviewed::countDown);
        // Up to 50 rounds of draining the worker, idling the main looper and waiting 100 ms,
        // because the callbacks may be posted to either thread.
        for (int i = 0; i < 50 && reviewed.getCount() > 0; i++) {
            CoreTestSupport.drainSdkWorker();
            shadowOf(activity.getMainLooper()).idle();
            reviewed.await(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, reviewed.getCount());
    }

    @Test
    public void logToolSilentInProductionAndFormatsOtherwise() throws Exception {
        List<String> lines = new ArrayList<>();
        Logger recorder = new Logger() {
            // Keeps only messages with tag T, so log lines from ZenApp's own init are not
            // recorded.
            public void v(String tag, String msg) { if ("T".equals(tag)) lines.add(msg); }
            public void d(String tag, String msg) { if ("T".equals(tag)) lines.add(msg); }
            public void i(String tag, String msg) { if ("T".equals(tag)) lines.add(msg); }
            public void w(String tag, String msg) { if ("T".equals(tag)) lines.add(msg); }
            public void e(String tag, String msg) { if ("T".equals(tag)) lines.add(msg); }
        };
        CoreTestSupport.initZenApp(true);
        LogTool.setLogger(recorder);
        // In production even error-level calls print nothing.
        LogTool.e("T", "silent %d", 1);
        assertTrue(lines.isEmpty());

        CoreTestSupport.initZenApp(false);
        lines.clear();
        LogTool.w("T", "value %d of %s", 2, "x");
        // A message whose arguments are missing is passed through unchanged rather than throwing.
        LogTool.e("T", "100% %d");
        assertEquals(List.of("value 2 of x", "100% %d"), lines);
        // formatString returns an invalid format string as it is and returns null for null.
        assertEquals("bad %q", Utils.formatString("bad %q", 1));
        assertNull(Utils.formatString(null));
    }
}
