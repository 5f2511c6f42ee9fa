/*
 * Turns a fired alarm broadcast into a visible notification. It reads the text, action and
 * badge-number extras set by the scheduler and builds a notification titled with the action and
 * showing the alert text. It also attaches a tap intent that reopens Main with those values in a
 * "notification" bundle. The badge number serves as both the tap intent's request code and the
 * notification ID.
 */
package com.prilevio.localnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.prilevio.log.MyLog;
import com.ralrilia.cooking.madness.Main;
import com.ralrilia.cooking.madness.R;

import java.util.Calendar;

public class LocalNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "LocalNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String alertText = intent.getStringExtra("alertText");
        String alertAction = intent.getStringExtra("alertAction");
        // Defaults to -1 when the extra is absent; a negative value later stops the notification
        // from being posted.
        int badgeNumber = intent.getIntExtra("badgeNumber", -1);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, context.getString(R.string.local_channel_id))
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(alertAction)
                .setContentText(alertText)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, Main.class);
        Bundle data = new Bundle();
        data.putString("alertTitle", alertAction);
        data.putString("alertBody", alertText);
        data.putString("alertType", "local");
        resultIntent.putExtra("notification", data);
        // CLEAR_TOP with SINGLE_TOP reuses a Main already at the top of its task, so the bundle
        // then arrives through onNewIntent rather than a fresh onCreate.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, badgeNumber, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        Notification notification = mBuilder.build();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (badgeNumber >= 0) {
            // Using the badge number as the ID means a later alert with the same badge replaces
            // this one in the shade.
            notificationManager.notify(badgeNumber, notification);
        }

        MyLog.i(TAG, "LocalNotificationReceiver::onReceive End.");
    }
}
