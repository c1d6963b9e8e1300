/*
 * Stand-in for the push client SDK's alarm receiver (com.netease.pushclient), which no package
 * registry serves: when a local alarm goes off it shows the notification, whose tap opens the
 * app's launcher activity with the message in the intent.
 */
package com.netease.pushclient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.netease.push.utils.NotifyMessage;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "native_push";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotifyMessage message = NotifyMessage.getFrom(intent);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        message.putTo(launch);
        PendingIntent tap = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(message.getTitle())
                .setContentText(message.getMsg())
                .setContentIntent(tap)
                .setAutoCancel(true);
        manager.notify(CHANNEL_ID.hashCode(), builder.build());
    }
}
