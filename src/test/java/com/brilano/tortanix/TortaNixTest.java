/*
 * Checks the two schedulers of `TortaNix`. Tasks queued for the GL thread run there in the order
 * they were queued, and a delayed UI task runs only once the main looper's clock reaches its
 * delay. The GL tasks are awaited with a latch; the delayed task is driven by idling the main
 * looper by hand.
 */
package com.brilano.tortanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TortaNixTest {
    @Test
    public void runsTasksInOrderOnTheGLThreadAndOnTheUiThreadAfterTheDelay() throws Exception {
        // Setting up `GameActivity` initialises `TortaNix`, which creates the GL thread.
        Robolectric.setupActivity(GameActivity.class);
        final List<String> ran = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            final int n = i;
            TortaNix.AsyncRunOnGLThread(() -> {
                // Each task records its index and the name of the thread it ran on.
                ran.add(n + " " + Thread.currentThread().getName());
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // All three tasks ran in the order they were queued, each on the thread named "GLThread".
        assertEquals(List.of("0 GLThread", "1 GLThread", "2 GLThread"), ran);

        TortaNix.AsyncRunOnUiThreadDelayed(() -> ran.add("ui"), 300);
        // At 299 of the 300 ms the task has not run yet, so the list still holds only the three GL
        // entries.
        shadowOf(Looper.getMainLooper()).idleFor(299, TimeUnit.MILLISECONDS);
        assertEquals(3, ran.size());
        // The one remaining millisecond reaches the delay, so the task runs as the fourth entry.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
        assertEquals("ui", ran.get(3));
    }
}
