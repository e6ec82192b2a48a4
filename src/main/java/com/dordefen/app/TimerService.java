/*
 * Foreground service that shows an ongoing stopwatch notification for the current run and posts a
 * separate high-priority reminder three hours after each start. Every start intent replaces the
 * title and start time, clears any reminder and re-arms the delayed Runnable on the main-thread
 * handler. The stop button sends ACTION_STOP back here, which notifies the web layer through
 * TimerPlugin, clears the reminder and stops the service.
 */
package com.dordefen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

public class TimerService extends Service {
    public static final String CHANNEL_ID = "mytime_timer";
    public static final String CHANNEL_REMINDER_ID = "mytime_reminder";
    public static final int NOTIFICATION_ID = 1001;
    public static final int REMINDER_NOTIFICATION_ID = 1002;
    public static final String ACTION_STOP = "com.dordefen.app.action.STOP_TIMER";
    // 计时超过 3 小时后提醒是否忘记结束
    private static final long REMIND_AFTER_MS = 3L * 60L * 60L * 1000L;

    /**
     * postDelayed counts uptime, which pauses in deep sleep, so the reminder can appear later than
     * three wall-clock hours.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String currentTitle = "计时中";
    /**
     * Epoch milliseconds of the current run, also read by showForgetReminder to compute the
     * elapsed time.
     */
    private long currentStartAt;

    private final Runnable remindTask = new Runnable() {
        @Override
        public void run() {
            showForgetReminder();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating them in onCreate makes them ready before the
        // first startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "打卡计时",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("正在进行的打卡计时");
            nm.createNotificationChannel(channel);

            NotificationChannel reminderChannel = new NotificationChannel(
                    CHANNEL_REMINDER_ID,
                    "打卡提醒",
                    NotificationManager.IMPORTANCE_HIGH
            );
            reminderChannel.setDescription("忘记结束打卡等提醒");
            nm.createNotificationChannel(reminderChannel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            // The service only tells the web layer and stops; it keeps no record of the run
            // itself.
            TimerPlugin.notifyStopRequested();
            cancelReminder();
            stopForegroundCompat();
            stopSelf();
            return START_NOT_STICKY;
        }

        // A restart after the system kills the service redelivers this intent, so the title and
        // startAt stay; only a missing extra falls back to the default title or the current time.
        String title = intent != null ? intent.getStringExtra("title") : null;
        long startAt = intent != null ? intent.getLongExtra("startAt", System.currentTimeMillis()) : System.currentTimeMillis();
        currentTitle = title == null ? "计时中" : title;
        currentStartAt = startAt;

        // The delay counts from this call, not from startAt: a start whose startAt is one hour
        // back fires three hours later and reports about "4 小时 0 分".
        cancelReminder();
        startForeground(NOTIFICATION_ID, buildNotification(currentTitle, currentStartAt));

        handler.removeCallbacks(remindTask);
        handler.postDelayed(remindTask, REMIND_AFTER_MS);

        return START_REDELIVER_INTENT;
    }

    private Notification buildNotification(String title, long startAt) {
        // setWhen(startAt) together with setUsesChronometer lets the system count elapsed time
        // from startAt, so no per-second updates are posted.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_timer)
                .setContentTitle(title)
                .setUsesChronometer(true)
                .setWhen(startAt)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(getOpenPi())
                .addAction(new NotificationCompat.Action.Builder(0, "结束打卡", getStopPi()).build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setCategory(Notification.CATEGORY_STOPWATCH);
        }
        return builder.build();
    }

    private void showForgetReminder() {
        // Worked: 12 300 000 ms gives hours = 3, and the remaining 1 500 000 ms gives minutes =
        // 25.
        long spent = System.currentTimeMillis() - currentStartAt;
        long hours = spent / (60L * 60L * 1000L);
        long minutes = (spent % (60L * 60L * 1000L)) / (60L * 1000L);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_REMINDER_ID)
                .setSmallIcon(R.drawable.ic_stat_timer)
                .setContentTitle("忘记结束打卡了吗？")
                .setContentText("「" + currentTitle + "」已计时 " + hours + " 小时 " + minutes + " 分")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setContentIntent(getOpenPi())
                .addAction(new NotificationCompat.Action.Builder(0, "结束打卡", getStopPi()).build());

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(REMINDER_NOTIFICATION_ID, builder.build());
    }

    private PendingIntent getOpenPi() {
        Intent openIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        return PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Request code 1 and the ACTION_STOP action send the button back into the stop branch of
     * onStartCommand, kept apart from the request code 0 used by the open intent.
     */
    private PendingIntent getStopPi() {
        Intent stopIntent = new Intent(this, TimerService.class);
        stopIntent.setAction(ACTION_STOP);
        return PendingIntent.getService(
                this,
                1,
                stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private void cancelReminder() {
        handler.removeCallbacks(remindTask);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes both the pending callback and any reminder already on screen.
        nm.cancel(REMINDER_NOTIFICATION_ID);
    }

    @Override
    public void onDestroy() {
        // Clearing every callback keeps remindTask from firing after the service is gone, for
        // example after TimerPlugin.stop.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void stopForegroundCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // STOP_FOREGROUND_REMOVE on API 24+ and the older boolean form both remove the ongoing
            // notification.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
    }
}
