/*
 * Drives the game's Main activity under Robolectric and checks what its lifecycle and its
 * accelerometer reach. The first test records each lifecycle step through a proxy installed as
 * ChannelWrapper's activity callback. After Main is destroyed, it expects ZenPaymentChannelManager
 * to hand out a new instance and the process to be killed. The second test feeds accelerometer
 * events at two display rotations and waits, through NativeCalls, for the orientation callback to
 * arrive on the GL thread.
 */
package com.ralrilia.cooking.madness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Process;
import android.view.Surface;

import com.brilano.paymentsmall.ZenPaymentChannelManager;
import com.prilevio.jni.WTCJNIBridge;
import com.tortanix.channel.framework.ChannelWrapper;
import com.tortanix.channel.framework.IActivityCallback;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void lifecycleReachesTheChannelCallbacksAndThePayments() {
        // setup() runs create, start and resume before the callback below is installed, so the
        // recorded list starts with the steps driven afterwards.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        List<String> calls = new CopyOnWriteArrayList<>();
        // The dynamic proxy answers every IActivityCallback method by appending the method's name
        // and returning null, so the list holds the callbacks in the order they ran.
        ChannelWrapper.setActivityCallback((IActivityCallback) Proxy.newProxyInstance(IActivityCallback.class.getClassLoader(),
                new Class<?>[] {IActivityCallback.class}, (proxy, method, args) -> calls.add(method.getName()) ? null : null));
        // The instance is taken before destroy so the last assertion can compare it with what
        // getInstance returns afterwards.
        ZenPaymentChannelManager payments = ZenPaymentChannelManager.getInstance();

        // newIntent is driven after resume, so the expected list has onNewIntent after onResume.
        controller.pause().stop().restart().resume().newIntent(new Intent());
        // The request code and empty arrays carry no meaning here; only the fact that each
        // callback ran is recorded.
        shadowOf(main).callOnActivityResult(7, 0, null);
        main.onRequestPermissionsResult(7, new String[0], new int[0]);
        controller.pause().stop().destroy();
        // onPause and onStop appear twice, once for each pause-stop pass driven above.
        assertEquals(List.of("onPause", "onStop", "onRestart", "onResume", "onNewIntent", "onActivityResult",
                "onRequestPermissionsResult", "onPause", "onStop", "onDestroy"), calls);
        // the payment manager let its channels go; the game's process ends
        assertNotSame(payments, ZenPaymentChannelManager.getInstance());
        // ShadowProcess records the kill of this pid without ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void rotationToEitherLandscapeReachesNativeOnTheGLThread() throws Exception {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        SensorManager sensors = controller.get().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added after setup, so the pause and resume that follow give Main another
        // resume with an accelerometer present.
        shadowOf(sensors).addSensor(accelerometer);
        controller.pause().resume();

        // Each pair is a display rotation and the value getDeviceOrientation must report after it:
        // ROTATION_90 expects 3 and ROTATION_270 expects 4.
        int[][] cases = {{Surface.ROTATION_90, 3}, {Surface.ROTATION_270, 4}};
        for (int[] rotation : cases) {
            // Cleared each round so the await below sees only the call from this rotation.
            NativeCalls.clear();
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation[0]);
            // Gravity along the y axis, the same reading for both rotations, so only the display
            // rotation differs between rounds.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.8f, 0}).build());
            // await blocks for up to 5000 ms until the named native call happens and reports the
            // thread it ran on.
            assertEquals("GLThread", NativeCalls.await("onScreenOrientationChanged", 5000).thread);
            assertEquals(rotation[1], WTCJNIBridge.getDeviceOrientation());
        }
    }
}
