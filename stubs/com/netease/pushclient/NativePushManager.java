/*
 * Stand-in for the push client SDK's local notifications (com.netease.pushclient), which no package
 * registry serves. An alarm goes off through AlarmManager at the next time of day that it is set
 * to, and AlarmReceiver shows its notification.
 */
package com.netease.pushclient;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.netease.push.utils.NotifyMessage;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class NativePushManager {

    private static final Map<String, Intent> sAlarms = new HashMap<String, Intent>();
    private static final Map<String, Calendar> sTimes = new HashMap<String, Calendar>();

    public static boolean newAlarm(String id, String title, String msg, String ext) {
        Intent intent = new Intent(PushManager.sContext, AlarmReceiver.class);
        new NotifyMessage(title, msg, ext).putTo(intent);
        sAlarms.put(id, intent);
        return true;
    }

    /** The alarm goes off at the next hour:min:sec of the day in that zone. */
    public static boolean setAlarmTime(String id, int hour, int min, int sec, String zone) {
        if (!sAlarms.containsKey(id)) {
            return false;
        }
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone(zone));
        long now = time.getTimeInMillis();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, min);
        time.set(Calendar.SECOND, sec);
        time.set(Calendar.MILLISECOND, 0);
        if (time.getTimeInMillis() <= now) {
            time.add(Calendar.DAY_OF_MONTH, 1);
        }
        sTimes.put(id, time);
        return true;
    }

    public static boolean startAlarm(String id) {
        if (!sTimes.containsKey(id)) {
            return false;
        }
        alarmManager().set(AlarmManager.RTC_WAKEUP, sTimes.get(id).getTimeInMillis(), pendingIntent(id));
        return true;
    }

    public static boolean removeAlarm(String id) {
        if (!sAlarms.containsKey(id)) {
            return false;
        }
        alarmManager().cancel(pendingIntent(id));
        sAlarms.remove(id);
        sTimes.remove(id);
        return true;
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) PushManager.sContext.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent pendingIntent(String id) {
        return PendingIntent.getBroadcast(PushManager.sContext, id.hashCode(), sAlarms.get(id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
