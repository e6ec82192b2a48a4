/*
 * Checks the quick-settings tile against the preferences that the widget sync writes. A running
 * title stored under today's date makes the tile active with a running subtitle, and any other
 * date makes it inactive. A fake system binder catches the PendingIntent the tile passes on click,
 * so each test can see where a tap leads.
 */
package com.dordefen.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TileTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("mytime", 0);
    /**
     * Formatted like the stored widgetDate, with a fixed locale so the string does not depend on
     * the device's default locale.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    /**
     * Filled by the fake quick-settings service when the tile asks it to start an activity; it
     * stays null until a click.
     */
    private PendingIntent tapped;

    /** Binds the tile as the system's quick-settings service does, then shows it in the panel. */
    private MyTimeTileService showTile() {
        Binder system = new Binder();
        // The tile talks to the system through the IQSService found under EXTRA_SERVICE, so
        // attaching a local implementation routes its calls into this test.
        system.attachInterface(new IQSService.Default() {
            @Override
            public void startActivity(IBinder token, PendingIntent intent) {
                tapped = intent;
            }
        }, IQSService.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder(TileService.EXTRA_SERVICE, system);
        extras.putBinder(TileService.EXTRA_TOKEN, new Binder());
        // The bind intent carries both binders in its extras, the way the system hands them to a
        // tile service.
        MyTimeTileService tile = Robolectric.buildService(MyTimeTileService.class, new Intent().putExtras(extras))
                .create().bind().get();
        // The panel calls this when it shows the tile; state and subtitle are asserted only after
        // it.
        tile.onStartListening();
        return tile;
    }

    @Test
    public void runningTimerShowsActiveAndTapOpensTheStopLink() {
        prefs.edit().putString("widgetDate", today).putString("widgetRunningTitle", "写作").commit();
        MyTimeTileService tile = showTile();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("计时中 · 写作", tile.getQsTile().getSubtitle());
        tile.onClick();
        // The tap hands over a PendingIntent whose saved intent is the stop link, limited to the
        // app's own package.
        Intent opened = shadowOf(tapped).getSavedIntent();
        assertEquals("mytime://widget/stop", opened.getDataString());
        assertEquals("com.dordefen.app", opened.getPackage());
    }

    @Test
    public void idleOrEarlierDayShowsInactiveAndTapLaunchesTheApp() {
        // A running title under an old date counts as idle, so a state synced on an earlier day
        // never shows as a running timer.
        prefs.edit().putString("widgetDate", "2000-01-01").putString("widgetRunningTitle", "写作").commit();
        MyTimeTileService tile = showTile();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals("点击去打卡", tile.getQsTile().getSubtitle());
        tile.onClick();
        // When idle, the tap targets MainActivity directly instead of a link.
        assertEquals(MainActivity.class.getName(), shadowOf(tapped).getSavedIntent().getComponent().getClassName());
    }
}
