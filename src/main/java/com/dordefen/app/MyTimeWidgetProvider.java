/*
 * Home-screen widget. onUpdate and requestUpdate both draw every placed instance through render,
 * and each render re-arms the midnight alarm. That alarm returns through onReceive as
 * ACTION_MIDNIGHT and calls requestUpdate, which redraws with the new date key so the stale total
 * reads as zero.
 */
package com.dordefen.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 桌面小组件：展示「今日已累计」+ 当前是否在计时。
 * 数据由前端在前台把状态同步到 SharedPreferences（见 TimerPlugin.syncWidgetState），
 * 小组件自身只读不算；运行中的计时用 widgetRunningStartAt
 * 换算 SystemClock.elapsedRealtime 基准驱动系统 Chronometer 自走，
 * 无需每秒去改 RemoteViews。日期翻篇（≈每日零点）交给
 * 一条闹钟触发整体刷新，用于归零“今日”。
 */
public class MyTimeWidgetProvider extends AppWidgetProvider {
    public static final String ACTION_MIDNIGHT = "com.dordefen.app.action.WIDGET_MIDNIGHT";
    private static final String PREFS = "mytime";

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) mgr.updateAppWidget(id, render(context));
        scheduleMidnight(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive still routes the standard widget broadcasts to onUpdate; only the custom
        // midnight action is handled here.
        super.onReceive(context, intent);
        if (ACTION_MIDNIGHT.equals(intent.getAction())) requestUpdate(context);
    }

    /** 前台数据变化时调用（见 TimerPlugin.syncWidgetState），立即刷新所有实例 */
    public static void requestUpdate(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(c, MyTimeWidgetProvider.class));
        // With no placed widgets nothing is drawn, which also skips the alarm re-arm that happens
        // inside render.
        if (ids.length == 0) return;
        for (int id : ids) mgr.updateAppWidget(id, render(c));
    }

    private static RemoteViews render(Context c) {
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String widgetDate = sp.getString("widgetDate", "");
        String todayKey = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
        // A stored total counts only while its date matches today; after midnight it reads as 0
        // until the web layer syncs again.
        long todayMs = todayKey.equals(widgetDate) ? sp.getLong("widgetTodayMs", 0) : 0;
        String runningTitle = sp.getString("widgetRunningTitle", "");
        long runningStartAt = sp.getLong("widgetRunningStartAt", 0);
        boolean running = !runningTitle.isEmpty();

        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_today);
        // substring(5) drops the "yyyy-" prefix and the remaining dash becomes a slash, leaving an
        // "MM/dd" label.
        v.setTextViewText(R.id.w_date, "今日 · " + todayKey.substring(5).replace('-', '/'));
        v.setTextViewText(R.id.w_today, fmtH(todayMs));
        // 空白处点击：打开 App 当前页
        v.setOnClickPendingIntent(R.id.w_root, openApp(c, "mytime://widget/open"));

        if (running) {
            v.setViewVisibility(R.id.w_running_box, android.view.View.VISIBLE);
            v.setViewVisibility(R.id.w_idle_hint, android.view.View.GONE);
            v.setTextViewText(R.id.w_running_title, runningTitle);
            // Chronometer 基准 = elapsedRealtime - 已计时毫秒，免每秒主动 setText
            long baseElapsed = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - runningStartAt);
            // Worked: if the timer started 90 000 ms ago, the base is elapsedRealtime minus 90
            // 000, so the Chronometer opens at 1:30 and counts up on its own.
            v.setChronometer(R.id.w_chrono, baseElapsed, null, true);
            // 停止按钮：打开 mytime://widget/stop
            v.setOnClickPendingIntent(R.id.w_stop, openApp(c, "mytime://widget/stop"));
        } else {
            v.setViewVisibility(R.id.w_running_box, android.view.View.GONE);
            v.setViewVisibility(R.id.w_idle_hint, android.view.View.VISIBLE);
        }
        // 每次刷新顺手重排一遍零点闹钟（同一 requestCode 覆盖式登记）
        scheduleMidnight(c);
        return v;
    }

    private static String fmtH(long ms) {
        // Integer division floors to whole minutes: 59 999 ms gives "0 分钟", and 3 720 000 ms gives
        // 62 minutes, shown as "1 小时 2 分"; negative input also falls into the first branch.
        long m = ms / 60000;
        if (m <= 0) return "0 分钟";
        if (m < 60) return m + " 分钟";
        return (m / 60) + " 小时 " + (m % 60) + " 分";
    }

    private static PendingIntent openApp(Context c, String uri) {
        // 以 VIEW 方式打开 App 内的 mytime:// 链接
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        i.setPackage(c.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // uri.hashCode() as the request code gives the open link and the stop link separate
        // PendingIntent slots.
        return PendingIntent.getActivity(c, uri.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 排一条「次日 00:00:05」非精确闹钟（不需精确闹钟权限，刷新有几分钟抖动正常） */
    private static void scheduleMidnight(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Calendar next = Calendar.getInstance();
        // Adding a day before setting hour, minute and second targets 00:00:05 tomorrow;
        // milliseconds keep their current value.
        next.add(Calendar.DAY_OF_YEAR, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 5);
        PendingIntent pi = PendingIntent.getBroadcast(c, 4001,
                new Intent(c, MyTimeWidgetProvider.class).setAction(ACTION_MIDNIGHT),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC does not wake the device, so on a sleeping device the refresh arrives when it next
        // wakes.
        am.set(AlarmManager.RTC, next.getTimeInMillis(), pi);
    }
}
