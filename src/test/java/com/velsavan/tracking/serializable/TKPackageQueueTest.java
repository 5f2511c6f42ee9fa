/*
 * Checks that TKPackageQueue keeps only its newest packages once more than its maximum have been
 * added. Packages whose sendOnQueue returns false are never removed by sending, so only trimming
 * can shorten this queue.
 */
package com.velsavan.tracking.serializable;

import static com.velsavan.tracking.TKTestApp.waitFor;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.velsavan.tracking.TKTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class TKPackageQueueTest {
    /** A package that never gets sent, so it stays queued. */
    static class UnsentPackage extends TKPackage {
        UnsentPackage(String eventName) {
            super("http://unsent", eventName, new JsonObject(), new JsonObject());
        }

        @Override
        public boolean sendOnQueue(TKPackageQueue packageQueue) {
            return false;
        }
    }

    @Test
    public void queueDropsTheOldestPackagesPastItsMaximum() throws Exception {
        TKTestApp.start();
        TKPackageQueue queue = new TKPackageQueue();
        // A random queue name keeps packages stored under a name used elsewhere out of this count,
        // and the maximum is 3.
        queue.initWithQueue("trim_" + UUID.randomUUID(), 3);
        for (int i = 0; i < 5; i++) {
            queue.addPackage(new UnsentPackage("e" + i));
        }
        // The test polls instead of asserting at once, so it does not depend on addPackage
        // finishing its work before it returns; with five added and room for three, e0 and e1 are
        // dropped.
        waitFor(() -> queue.getQueueMaxSize() == 3 && queue.getQueueCopy().size() == 3
                && queue.getQueueCopy().get(2).getEventName().equals("e4"));
        List<String> names = new ArrayList<>();
        for (TKPackage p : queue.getQueueCopy()) {
            names.add(p.getEventName());
        }
        assertEquals(List.of("e2", "e3", "e4"), names);
    }
}
