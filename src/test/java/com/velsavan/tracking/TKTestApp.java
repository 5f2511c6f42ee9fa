package com.velsavan.tracking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.AdjustTestOptions;
import com.adjust.sdk.IActivityHandler;
import com.velsavan.core.ZenApp;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.serializable.TKPackage;
import com.velsavan.tracking.serializable.TKPackageQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts ZenApp once in the tracking tests' sandbox, outside production and without the server
 * config, with Adjust's activity handler (Adjust's own test hook) replaced by one that records
 * the calls, and keeps the packages the sdkHTTP queue reports.
 */
public class TKTestApp {
    /** Adjust calls: method name, then its arguments. */
    public static final List<Object[]> adjustCalls = new CopyOnWriteArrayList<>();

    private static final Set<TKPackage> sdkHttpPackages = Collections.synchronizedSet(new LinkedHashSet<>());

    public static synchronized void start() {
        // Robolectric's device has no ANDROID_ID; a real one always has.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-test");
        if (!TKManager.isIsInitialized()) {
            EventBus.getDefault().register(new QueueRecorder());
            // Granted at install on a device; Adjust refuses to start without it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
            AdjustFactory.setActivityHandler(recorder());
            ZenApp.INSTANCE.init(RuntimeEnvironment.getApplication(), false, false, true, modules -> { });
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static IActivityHandler recorder() {
        return (IActivityHandler) Proxy.newProxyInstance(IActivityHandler.class.getClassLoader(),
                new Class<?>[]{IActivityHandler.class}, (proxy, method, args) -> {
                    adjustCalls.add(new Object[]{method.getName(), args == null ? null : args[0]});
                    if (method.getName().equals("getAdid")) return "adid-test";
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    /**
     * For a sandbox where the app started Adjust already: Adjust's teardown test option ends it, and
     * it starts again with the recording activity handler.
     */
    public static void recordAdjust() {
        AdjustTestOptions teardown = new AdjustTestOptions();
        teardown.teardown = true;
        teardown.context = RuntimeEnvironment.getApplication();
        Adjust.setTestOptions(teardown);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        AdjustFactory.setActivityHandler(recorder());
        Adjust.onCreate(new AdjustConfig(RuntimeEnvironment.getApplication(), "2fm9gkqubvpc", AdjustConfig.ENVIRONMENT_SANDBOX));
    }

    /** The first arguments of the recorded Adjust calls of that name. */
    public static List<Object> adjustArgs(String method) {
        List<Object> result = new ArrayList<>();
        for (Object[] call : adjustCalls) {
            if (call[0].equals(method)) result.add(call[1]);
        }
        return result;
    }

    /** Polls the condition (idling the main looper) for at most 10 seconds; a throw counts as not yet. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 10);
    }

    public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!holds(condition)) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The last sdkHTTP package of that event whose parameters contain the text, or null. */
    public static TKPackage sdkHttpPackage(String eventName, String paramText) {
        TKPackage found = null;
        synchronized (sdkHttpPackages) {
            for (TKPackage p : sdkHttpPackages) {
                if (p.getEventName().equals(eventName) && p.getParam().toString().contains(paramText)) found = p;
            }
        }
        return found;
    }

    /** Keeps every package the sdkHTTP queue reports (outside production), sent or not. */
    public static class QueueRecorder {
        @Subscribe
        public void onQueueChanged(TKPackageQueue.TKPackageQueueChangedEvent event) {
            if (TKManager.ZENTRACKING_PROVIDER_SDK_SHTTP.equals(event.getProviderName())) {
                sdkHttpPackages.addAll(event.getPackageList());
            }
        }
    }
}
