/*
 * Checks event upload and user-act events against StandInServer, which each test starts and stops.
 * Helpers count the packages the server received per event name and search the captured logs. A
 * third helper reads the raw sdkHTTP queue file to see whether a package is still waiting. The
 * tests wait with long timeouts because uploads are asynchronous and may queue behind earlier
 * packages.
 */
package com.velsavan.tracking.manager;

import static com.velsavan.tracking.TKTestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.velsavan.tracking.TKTestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import server.StandInServer;

/** Event upload and user-act events against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TKManagerServerTest {

    @Before
    public void setUp() throws Exception {
        TKTestApp.start();
        StandInServer.start();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /** Packages of that event the stand-in received. */
    public static long received(String eventName) {
        // Counts every received package whose eventName matches, so the waits on == 1 also fail if
        // a package arrives twice.
        return StandInServer.packages().stream().filter(p -> p.get("eventName").getAsString().equals(eventName)).count();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    /** Whether the sdkHTTP queue file holds a package of that event. */
    private static boolean queued(String eventName) {
        try {
            // ISO-8859-1 maps each byte to one char, so the serialized binary file can be searched
            // for an ASCII event name without decoding errors.
            return new String(Files.readAllBytes(TKManager.getInstance().getContext()
                    .getFileStreamPath("io.zentk.serializable.queue.sdkHTTP").toPath()), StandardCharsets.ISO_8859_1).contains(eventName);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void uploadLeavesTheQueueAndWaitsThereWhileTheServerIsDown() throws Exception {
        String name = "upload_" + UUID.randomUUID();
        TKManager.getInstance().trackEvent(name, new JsonObject());
        // packages queued by earlier tests go first
        waitFor(() -> received(name) == 1, 120);
        // Once the server has the package, it must also be removed from the queue file.
        waitFor(() -> !queued(name));

        // With the server down, the next upload fails, and its package must stay in the queue
        // file.
        StandInServer.stop();
        String offline = "offline_" + UUID.randomUUID();
        TKManager.getInstance().trackEvent(offline, new JsonObject());
        waitFor(() -> logged("Failed to sendHTTPPackage"));
        assertTrue(queued(offline));

        // After a restart the queued package is sent and removed, without being tracked again.
        StandInServer.start();
        waitFor(() -> received(offline) == 1, 120);
        waitFor(() -> !queued(offline));
    }

    @Test
    public void userActEventsAreSentOncePerNameAndVersion() throws Exception {
        TKManager.getInstance().sendUserActEventsByUserId("u1");
        waitFor(() -> received("act_login_days") == 1 && received("act_level_up") == 1, 120);
        assertEquals("u1", TKRuntimeProperties.getUserId());

        TKManager.getInstance().sendUserActEventsByUserId("u1");
        // The second call is skipped per name and version, logged as act_login_days@1 and
        // act_level_up@2.
        waitFor(() -> logged("act_login_days@1 skipped") && logged("act_level_up@2 skipped"));
        assertEquals(1, received("act_login_days"));
    }
}
