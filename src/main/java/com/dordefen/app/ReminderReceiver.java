/*
 * Receives the daily reminder alarm and the boot broadcast. On boot it only re-arms the next
 * alarm, and only if the reminder is enabled, because alarms do not survive a reboot. Any other
 * broadcast, normally ACTION_FIRE from ReminderScheduler, posts the reminder notification and then
 * arms the next day's alarm, which keeps the chain of one-shot alarms going.
 */
package com.dordefen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class ReminderReceiver extends BroadcastReceiver {
    public static final String ACTION_FIRE = "com.dordefen.app.action.DAILY_REMIND_FIRE";
    public static final String CHANNEL_ID = "mytime_daily";
    public static final int NOTIFICATION_ID = 3001;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // 重启后重排下一次最近的固定时刻闹钟。
            if (ReminderScheduler.isEnabled(context)) ReminderScheduler.scheduleNext(context);
            return;
        }
        // 触发一次提醒通知，再立即排好下一次闹钟。
        showNotification(context);
        // scheduleNext does nothing when the reminder has been turned off, so a firing that
        // arrives after disabling ends the chain.
        ReminderScheduler.scheduleNext(context);
    }

    private void showNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "每日提醒", NotificationManager.IMPORTANCE_HIGH);
            // Creating a channel that already exists is harmless, so this step simply runs on
            // every firing.
            nm.createNotificationChannel(ch);
        }
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pi = PendingIntent.getActivity(
                context, NOTIFICATION_ID, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_timer)
                .setContentTitle("打卡时间到")
                .setContentText("记录一下现在在做什么吧")
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();
        // The fixed ID 3001 makes a new reminder replace an unread earlier one instead of
        // stacking.
        nm.notify(NOTIFICATION_ID, n);
    }
}
