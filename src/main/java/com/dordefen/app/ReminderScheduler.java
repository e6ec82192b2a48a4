/*
 * Keeps the reminder time and enabled flag in the "mytime" preferences and at most one pending
 * alarm, request code 2001, aimed at ReminderReceiver. setDaily saves the settings, then schedules
 * or cancels. The receiver calls scheduleNext after each firing and after boot. cancel rebuilds an
 * identical PendingIntent so that AlarmManager matches it and removes the alarm.
 */
package com.dordefen.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

/** 每日提醒的系统调度入口：始终只排「最近的下一个」同一每日时刻，不用 setRepeating。 */
public final class ReminderScheduler {
    private static final String PREFS = "mytime";
    private static final int REQUEST_CODE = 2001;

    private ReminderScheduler() {}

    public static boolean isEnabled(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("dailyReminder", false);
    }

    public static void setDaily(Context c, int hour, int minute, boolean enabled) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putInt("remindHour", hour).putInt("remindMin", minute)
                .putBoolean("dailyReminder", enabled).apply();
        // apply() writes to disk later but updates the in-memory values at once, so scheduleNext
        // already reads the new time and flag.
        if (enabled) scheduleNext(c);
        else cancel(c);
    }

    /** 按设备当前时区算出下一次该时刻（今天已过则排到次日同一时刻）。 */
    public static void scheduleNext(Context c) {
        if (!isEnabled(c)) return;
        // The 9:00 default applies only when no time was ever saved.
        int hour = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("remindHour", 9);
        int minute = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("remindMin", 0);

        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Worked: at 10:30 with a 09:00 reminder, today's 09:00 is not after now, so the alarm
        // moves to 09:00 tomorrow; a time equal to now also rolls forward.
        if (!next.after(Calendar.getInstance())) next.add(Calendar.DAY_OF_YEAR, 1);

        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(c, REQUEST_CODE,
                new Intent(c, ReminderReceiver.class).setAction(ReminderReceiver.ACTION_FIRE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // S+（API 31）精确闹钟需 SCHEDULE_EXACT_ALARM 权限，否则回退到非精确
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            // The non-exact path may fire noticeably late, but it is still allowed to run while
            // the device idles.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pi);
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pi);
        }
    }

    public static void cancel(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(c, REQUEST_CODE,
                new Intent(c, ReminderReceiver.class).setAction(ReminderReceiver.ACTION_FIRE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
    }
}
