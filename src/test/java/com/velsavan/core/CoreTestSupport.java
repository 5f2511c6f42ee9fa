package com.velsavan.core;

import static org.junit.Assert.assertTrue;

import com.velsavan.core.modules.SDKModule;
import com.velsavan.core.modules.SDKModuleManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * ZenApp is a process-wide object; tests that start it put it back to "not initialized" first, so
 * each starts from a fresh init with the current test's Application.
 */
public class CoreTestSupport {

    public static void resetZenApp() throws Exception {
        drainSdkWorker();
        for (String name : new String[]{"isInited", "hasInitOnActivityCreated"}) {
            Field field = ZenApp.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        ZenUserConsent.LocationReader.instance = null;
    }

    public static void initZenApp(boolean production) throws Exception {
        resetZenApp();
        ZenApp.INSTANCE.init(RuntimeEnvironment.getApplication(), production, true, false, modules -> { });
        drainSdkWorker();
    }

    /**
     * Waits (bounded) until tasks queued on the sdkWorker thread, and the tasks they queue, ran.
     */
    public static void drainSdkWorker() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            ZenApp.INSTANCE.getSDKHandler().post(latch::countDown);
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        }
    }

    @SuppressWarnings("unchecked")
    public static void unregisterModule(SDKModule.ModuleType type) throws Exception {
        Field field = SDKModuleManager.class.getDeclaredField("moduleMap");
        field.setAccessible(true);
        ((Map<SDKModule.ModuleType, SDKModule>) field.get(ZenApp.INSTANCE.getModuleManager())).remove(type);
    }
}
