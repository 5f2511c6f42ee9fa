/*
 * Schedules and cancels local notifications through AlarmManager. scheduleNotification turns
 * native UTF-8 byte arrays into strings, packs them with a badge number into a broadcast Intent
 * for LocalNotificationReceiver and sets a wake-up alarm. unscheduleNotification clears posted
 * notifications and cancels the alarms. Both link an alarm to its badge number through request
 * code badgeNumber+1000, so the two methods must use the same offset.
 */
package com.prilevio.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.prilevio.BaseMain;
import com.prilevio.log.MyLog;

import java.io.UnsupportedEncodingException;

public class LocalNotification {
    private static final String TAG = "LocalNotification";

    /**
     * Captured once, when the class is initialized, and not refreshed afterwards.
     */
    private static Activity mActivity = BaseMain.getInstance();

    /** Decodes a C string (a byte array in UTF-8 encoding) into a Java string; returns "" if decoding fails. */
    public static String convertCStringToJniSafeString(byte []cBuffer) {
        String str = "";
        try {
            str = new String(cBuffer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            str = "";
        }

        return str;
    }

    public static void scheduleNotification(int timeFromNow, byte []text,
                                            byte []action, int badgeNumber) {
        String alertText   = convertCStringToJniSafeString(text);
        String alertAction = convertCStringToJniSafeString(action);

        MyLog.i(TAG, "scheduleNotification begin, timeFromNow="+timeFromNow+", alertText="+alertText
                +", alertAction="+alertAction+", badgeNumber="+badgeNumber);

        AlarmManager mgr = (AlarmManager)mActivity.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(mActivity, LocalNotificationReceiver.class);
        intent.putExtra("alertText",  alertText);
        intent.putExtra("alertAction", alertAction);
        intent.putExtra("badgeNumber", badgeNumber);

        // Request code badgeNumber+1000 with FLAG_UPDATE_CURRENT means a second call with the same
        // badge reuses this PendingIntent with the new extras, and set() then replaces the earlier
        // alarm rather than adding another.
        PendingIntent pIntent = PendingIntent.getBroadcast(mActivity, badgeNumber+1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Seconds become milliseconds as a long, so a large timeFromNow cannot overflow int; for
        // example 60 fires at now plus 60000 ms.
        mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeFromNow * 1000L, pIntent);
    }

    public static void unscheduleNotification() {
        MyLog.i(TAG, "unScheduleNotification start");

        NotificationManager notificationManager = (NotificationManager)mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        AlarmManager mgr = (AlarmManager)mActivity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mActivity, LocalNotificationReceiver.class);
        for (int i = 0; i < 32; i++) { // AlarmManager has no cancelAll(), so cancel each request code
            // Request codes 1000 to 1031 match badge numbers 0 to 31, so alarms scheduled with any
            // other badge number stay in place.
            PendingIntent pIntent = PendingIntent.getBroadcast(mActivity, i+1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mgr.cancel(pIntent);
        }
    }
}
