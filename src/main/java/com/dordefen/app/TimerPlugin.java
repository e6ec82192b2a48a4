/*
 * Bridges the web timer to Android. start and stop drive TimerService. syncWidgetState writes the
 * preferences read by the widget and the tile, then redraws the widgets. The other methods report
 * insets and notification state or open settings and the permission prompt. load keeps the live
 * instance in a static field so that notifyStopRequested can send the "timerStopRequested" event
 * from TimerService; handleOnDestroy clears it.
 */
package com.dordefen.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TimerNative")
public class TimerPlugin extends Plugin {

    private static TimerPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    @Override
    protected void handleOnDestroy() {
        instance = null;
    }

    @PluginMethod
    public void start(PluginCall call) {
        String title = call.getString("title", "计时中");
        Double startAtDouble = getNumber(call, "startAt");
        // The epoch milliseconds are truncated to long. A missing startAt means now.
        long startAt = startAtDouble == null ? System.currentTimeMillis() : startAtDouble.longValue();

        Intent intent = new Intent(getContext(), TimerService.class);
        intent.putExtra("title", title);
        intent.putExtra("startAt", startAt);
        // startForegroundService requires the service to call startForeground soon after, and
        // TimerService.onStartCommand does so on every start that is not a stop.
        ContextCompat.startForegroundService(getContext(), intent);
        call.resolve();
    }

    // 读取顶部/底部系统栏高度（CSS 像素），供前端用内联 padding。
    @PluginMethod
    public void getSafeArea(PluginCall call) {
        // Views and insets are read on the UI thread, and the call resolves from inside the
        // Runnable, so the JavaScript side waits for it.
        getBridge().getActivity().runOnUiThread(() -> {
            try {
                View decor = getBridge().getWebView().getRootView();
                WindowInsets insets = decor.getRootWindowInsets();
                int top = 0;
                int bottom = 0;
                if (insets != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                        top = bars.top;
                        bottom = bars.bottom;
                    } else {
                        // Before API 30, the top comes from the stable insets and the bottom from
                        // the system-window insets.
                        top = insets.getStableInsetTop();
                        bottom = insets.getSystemWindowInsetBottom();
                    }
                }
                float density = getContext().getResources().getDisplayMetrics().density;
                JSObject r = new JSObject();
                // Physical pixels are divided by density to get CSS pixels, for example 63 px at
                // density 2.625 gives 24, and anything below zero is clamped to 0.
                r.put("top", Math.max(0, Math.round(top / density)));
                r.put("bottom", Math.max(0, Math.round(bottom / density)));
                call.resolve(r);
            } catch (Exception e) {
                // On any failure the call resolves with an empty object instead of rejecting, so
                // the caller gets no top or bottom keys.
                call.resolve(new JSObject());
            }
        });
    }

    // 检测通知是否已开启；未开启时由前端引导用户去系统设置页手动打开。
    @PluginMethod
    public void notificationsEnabled(PluginCall call) {
        NotificationManager nm =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Below API 24, or without a manager, the result is reported as enabled.
        boolean enabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && nm != null) {
            enabled = nm.areNotificationsEnabled();
        }
        JSObject r = new JSObject();
        r.put("enabled", enabled);
        call.resolve(r);
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", getContext().getPackageName(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    // 前端把「今日已累计 / 当前计时状态」同步给桌面小组件读取的 SharedPreferences。
    // widgetRunningTitle 留空=没在计时。
    @PluginMethod
    public void syncWidgetState(PluginCall call) {
        Double todayMsD = getNumber(call, "todayMs");
        Double runningStartAtD = getNumber(call, "runningStartAt");
        SharedPreferences sp = getContext().getSharedPreferences("mytime", Context.MODE_PRIVATE);
        // Missing numbers become 0 and missing strings become empty, so a call without arguments
        // clears both the running state and today's total.
        sp.edit()
                .putLong("widgetTodayMs", todayMsD == null ? 0 : todayMsD.longValue())
                .putString("widgetDate", call.getString("date", ""))
                .putString("widgetRunningTitle", call.getString("runningTitle", ""))
                .putLong("widgetRunningStartAt", runningStartAtD == null ? 0 : runningStartAtD.longValue())
                .apply();
        // Widgets redraw at once; the tile reads the same keys the next time it starts listening.
        MyTimeWidgetProvider.requestUpdate(getContext());
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Intent intent = new Intent(getContext(), TimerService.class);
        // stopService ends the service without going through ACTION_STOP, so no timerStopRequested
        // event comes back.
        getContext().stopService(intent);
        call.resolve();
    }

    @PluginMethod
    public void ensureNotificationPermission(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean granted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                // The request is not awaited, so the resolve below says nothing about whether the
                // permission was granted.
                ActivityCompat.requestPermissions(
                        getActivity(),
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        9001
                );
            }
        }
        call.resolve();
    }

    /**
     * JS numbers arrive as Integer, Long or Double by their size and form; getDouble takes no Long,
     * which every epoch millisecond is.
     */
    private static Double getNumber(PluginCall call, String name) {
        Object value = call.getData().opt(name);
        // Absent or non-numeric values give null; epoch milliseconds stay exact as doubles because
        // they are far below 2^53.
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    static void notifyStopRequested() {
        if (instance != null) {
            // If no plugin instance is loaded, the event is dropped.
            instance.notifyListeners("timerStopRequested", new JSObject());
        }
    }
}
