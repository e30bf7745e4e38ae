package com.zalnedex.android.kickstart.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.zalnedex.android.kickstart.model.Alarm;

import java.util.Calendar;

/**
 * Sets and cancels the system alarms behind the app's alarms. Each alarm owns eight request codes:
 * id * 8 for a one-time alarm, and id * 8 + 1 to id * 8 + 7 for the weekly alarms of Sunday to
 * Saturday.
 */
public class AlarmUtil {

    private static final String[] DAYS = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

    private AlarmUtil() {}

    /**
     * Reads the alarm's row and sets the system alarm for its next hour and minute; with repeat
     * days, one weekly alarm for each of them. When it goes off, AlarmReceiver plays its tone.
     */
    public static void createSystemAlarm(Uri alarmUri, Context context) {
        Cursor cursor = context.getContentResolver().query(alarmUri,
                new String[] { "_id", Alarm.HOUR, Alarm.MINUTE, Alarm.REPEAT_TYPE, Alarm.TONE }, null, null, null);
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(0);
            String repeat = cursor.getString(3);
            Intent intent = new Intent(context, AlarmReceiver.class).putExtra(Alarm.TONE, cursor.getString(4));
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            removeSystemAlarm(id, context);
            for (int day = 0; day <= DAYS.length; day++) {
                boolean oneTime = day == 0 && (repeat == null || repeat.trim().isEmpty());
                if (oneTime || (day > 0 && repeat != null && repeat.contains(DAYS[day - 1]))) {
                    Calendar time = Calendar.getInstance();
                    time.set(Calendar.HOUR_OF_DAY, cursor.getInt(1));
                    time.set(Calendar.MINUTE, cursor.getInt(2));
                    time.set(Calendar.SECOND, 0);
                    time.set(Calendar.MILLISECOND, 0);
                    if (day > 0) {
                        time.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY + day - 1);
                    }
                    while (time.getTimeInMillis() <= System.currentTimeMillis()) {
                        time.add(Calendar.DAY_OF_YEAR, oneTime ? 1 : 7);
                    }
                    PendingIntent operation = PendingIntent.getBroadcast(context, (int) id * 8 + day, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    if (oneTime) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), operation);
                    } else {
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(),
                                AlarmManager.INTERVAL_DAY * 7, operation);
                    }
                }
            }
        }
        cursor.close();
    }

    /**
     * Cancels every system alarm of the alarm with this id. The alarm's row is not read, so it may
     * already be deleted.
     */
    public static void removeSystemAlarm(long id, Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int day = 0; day <= DAYS.length; day++) {
            PendingIntent operation = PendingIntent.getBroadcast(context, (int) id * 8 + day,
                    new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (operation != null) {
                alarmManager.cancel(operation);
                operation.cancel();
            }
        }
    }
}
