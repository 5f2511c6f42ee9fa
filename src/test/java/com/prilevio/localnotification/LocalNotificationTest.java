/*
 * Schedules local notifications through `LocalNotification`, fires their alarms by hand and checks
 * the notifications that get posted. It then taps one: its intent goes back to `Main`, which
 * passes the notification's text to native code on the GL thread. Last, it checks that
 * unscheduling removes both pending alarms and posted notifications.
 */
package com.prilevio.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.ralrilia.cooking.madness.Main;

import java.nio.charset.StandardCharsets;

import org.cocos2dx.lib.NativeCalls;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    @Test
    public void alarmPostsTheNotificationAndItsTapReachesNative() throws Exception {
        // The controller is kept so the tapped notification's intent can later be delivered to
        // this same activity.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        AlarmManager alarms = main.getSystemService(AlarmManager.class);
        NotificationManager notifications = main.getSystemService(NotificationManager.class);

        long now = System.currentTimeMillis();
        // The arguments are delay in seconds, body bytes, title bytes and id; the assertions below
        // show "Cook" as the title and "Soup is ready" as the text.
        LocalNotification.scheduleNotification(60, "Soup is ready".getBytes(StandardCharsets.UTF_8), "Cook".getBytes(StandardCharsets.UTF_8), 3);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        long delay = alarm.getTriggerAtMs() - now;
        // The alarm uses wall-clock time, so its delay must be at least 60,000 ms and at most
        // 60,000 ms plus the time that passed since `now`.
        assertTrue(delay >= 60_000 && delay <= System.currentTimeMillis() - now + 60_000);

        // the alarm goes off, then a second one; each notification keeps its own text for its tap
        alarm.operation.send();
        // Sending the alarm's pending intent queues its handling, and idling the main looper runs
        // it so the notification is posted.
        shadowOf(Looper.getMainLooper()).idle();
        LocalNotification.scheduleNotification(90, "Cake is baked".getBytes(StandardCharsets.UTF_8), "Bake".getBytes(StandardCharsets.UTF_8), 5);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Notification 3 still holds its own text after notification 5 was posted.
        Notification posted = shadowOf(notifications).getNotification(3);
        assertEquals("Cook", shadowOf(posted).getContentTitle());
        assertEquals("Soup is ready", shadowOf(posted).getContentText());
        assertEquals("Cake is baked", shadowOf(shadowOf(notifications).getNotification(5)).getContentText());

        // the player taps it: Main gets the intent and hands the extras to native
        NativeCalls.clear();
        // The tap is simulated by delivering the content pending intent's saved intent as a new
        // intent to `Main`.
        controller.pause().newIntent(shadowOf(posted.contentIntent).getSavedIntent()).resume();
        NativeCalls.Call call = NativeCalls.await("onGetNotification", 5000);
        assertEquals("GLThread", call.thread);
        JSONObject json = new JSONObject(call.args[0]);
        // The extras arrive as a JSON object with the title, the body and the type "local".
        assertEquals("Cook|Soup is ready|local", json.getString("alertTitle") + "|" + json.getString("alertBody") + "|" + json.getString("alertType"));

        LocalNotification.scheduleNotification(90, "Cake".getBytes(StandardCharsets.UTF_8), "Bake".getBytes(StandardCharsets.UTF_8), 31);
        LocalNotification.unscheduleNotification();
        // Unscheduling removes the new alarm for id 31 and also every notification posted so far.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(0, shadowOf(notifications).size());
    }
}
