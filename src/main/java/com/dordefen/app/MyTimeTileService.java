package com.dordefen.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 下拉通知栏快捷开关（TileService）。
 * 状态读取桌面小组件同步的 SharedPreferences；点击时若正在计时则打开停止链接，否则启动 App。
 */
public class MyTimeTileService extends TileService {

    @Override
    public void onStartListening() {
        updateTile();
    }

    @Override
    public void onClick() {
        boolean running = isRunning();
        Intent i;
        if (running) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("mytime://widget/stop"));
            i.setPackage(getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            i = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // Without a launch intent there is nothing to open, so the click is ignored.
            if (i == null) return;
        }
        // PendingIntent 版本的 startActivityAndCollapse 从 API 34 起才有
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(PendingIntent.getActivity(
                    this, 5001, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            startActivityAndCollapse(i);
        }
    }

    private boolean isRunning() {
        SharedPreferences sp = getSharedPreferences("mytime", MODE_PRIVATE);
        // Uses the same yyyy-MM-dd key as the widget renderer, so the check against widgetDate is
        // a plain string match; Locale.US keeps the digits ASCII.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
        String title = sp.getString("widgetRunningTitle", "");
        return !title.isEmpty() && today.equals(sp.getString("widgetDate", ""));
    }

    private void updateTile() {
        Tile tile = getQsTile();
        if (tile == null) return;
        if (isRunning()) {
            String title = getSharedPreferences("mytime", MODE_PRIVATE).getString("widgetRunningTitle", "");
            tile.setState(Tile.STATE_ACTIVE);
            tile.setSubtitle("计时中 · " + title);
        } else {
            tile.setState(Tile.STATE_INACTIVE);
            tile.setSubtitle("点击去打卡");
        }
        tile.updateTile();
    }
}
