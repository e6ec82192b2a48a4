/*
 * Checks the home-screen widget and the state behind it. syncWidgetState stores today's total, the
 * date and the running timer in shared preferences and redraws every placed widget. The provider
 * draws from those values, links its taps into the app, and keeps an alarm just after midnight to
 * redraw. Widgets are placed through Robolectric's app-widget shadow, and getViewFor returns what
 * the provider last drew for an id.
 */
package com.dordefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final SharedPreferences prefs = app.getSharedPreferences("mytime", 0);
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    /**
     * Reads the shown text of a TextView inside a drawn widget.
     */
    private String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void syncStoresTheStateAndRedrawsEveryWidget() {
        // Two widgets of the same provider, so one sync must redraw both and not just one.
        int first = widgets.createWidget(MyTimeWidgetProvider.class, R.layout.widget_today);
        int second = widgets.createWidget(MyTimeWidgetProvider.class, R.layout.widget_today);
        long startAt = System.currentTimeMillis() - 5 * 60000;
        // 7,500,000 ms is 125 minutes, which the widget must show as 2 hours 5 minutes.
        String js = new WebSide().call("TimerNative", "syncWidgetState", "{\"todayMs\":7500000,\"date\":\"" + today
                + "\",\"runningTitle\":\"写作\",\"runningStartAt\":" + startAt + "}");
        assertTrue(js.contains("\"success\":true"));
        assertEquals(7500000L, prefs.getLong("widgetTodayMs", -1));
        assertEquals(today, prefs.getString("widgetDate", null));
        assertEquals("写作", prefs.getString("widgetRunningTitle", null));
        assertEquals(startAt, prefs.getLong("widgetRunningStartAt", -1));
        for (int id : new int[] {first, second}) {
            assertEquals("2 小时 5 分", text(widgets.getViewFor(id), R.id.w_today));
            assertEquals("写作", text(widgets.getViewFor(id), R.id.w_running_title));
        }
    }

    @Test
    public void syncStoresZeroOrEmptyForMissingValues() {
        // Nonzero values are stored first, so zeros and empty strings can only come from the empty
        // sync overwriting them.
        prefs.edit().putLong("widgetTodayMs", 5).putString("widgetDate", today).putString("widgetRunningTitle", "x")
                .putLong("widgetRunningStartAt", 5).commit();
        new WebSide().call("TimerNative", "syncWidgetState", "{}");
        assertEquals(0L, prefs.getLong("widgetTodayMs", -1));
        assertEquals("", prefs.getString("widgetDate", null));
        assertEquals("", prefs.getString("widgetRunningTitle", null));
        assertEquals(0L, prefs.getLong("widgetRunningStartAt", -1));
    }

    @Test
    public void placedWidgetShowsTheRunningTimerAndLinksIntoTheApp() throws Exception {
        prefs.edit().putLong("widgetTodayMs", 600000).putString("widgetDate", today).putString("widgetRunningTitle", "写作")
                .putLong("widgetRunningStartAt", System.currentTimeMillis() - 5 * 60000).commit();
        // The launcher finds the provider info in the manifest, and its layout there.
        PackageManager pm = app.getPackageManager();
        // The layout is taken from the provider metadata in the manifest, the place a launcher
        // reads it, instead of from R.layout.
        XmlResourceParser info = pm.getReceiverInfo(new ComponentName(app, MyTimeWidgetProvider.class),
                PackageManager.GET_META_DATA).loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Skips to the first start tag, the provider element, whose initialLayout attribute names
        // the layout.
        while (info.next() != XmlResourceParser.START_TAG) { }
        int layout = info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        View widget = widgets.getViewFor(widgets.createWidget(MyTimeWidgetProvider.class, layout));
        // The date line takes the MM-dd part of today's yyyy-MM-dd and swaps the dash for a slash.
        assertEquals("今日 · " + today.substring(5).replace('-', '/'), text(widget, R.id.w_date));
        // 600,000 ms is 10 minutes.
        assertEquals("10 分钟", text(widget, R.id.w_today));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.w_running_box).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.w_idle_hint).getVisibility());
        long base = ((Chronometer) widget.findViewById(R.id.w_chrono)).getBase();
        // The chronometer base uses the elapsed-realtime clock: five minutes before now, with a
        // second allowed for the time between storing and drawing.
        assertEquals(SystemClock.elapsedRealtime() - 5 * 60000, base, 1000);

        // Clicks fire the widget's PendingIntents, which the shadow records as started activities.
        widget.findViewById(R.id.w_stop).performClick();
        Intent stop = shadowOf(app).getNextStartedActivity();
        assertEquals("mytime://widget/stop", stop.getDataString());
        assertEquals("com.dordefen.app", stop.getPackage());
        widget.findViewById(R.id.w_root).performClick();
        assertEquals("mytime://widget/open", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void midnightAlarmRedrawsAndSetsTheNextOne() throws Exception {
        int id = widgets.createWidget(MyTimeWidgetProvider.class, R.layout.widget_today);
        // With nothing stored the idle hint shows, and placing the widget alone has already
        // scheduled the midnight alarm.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.w_idle_hint).getVisibility());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // RTC rather than RTC_WAKEUP, so the redraw does not wake the device.
        assertEquals(AlarmManager.RTC, alarm.getType());
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_YEAR, 1);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Tomorrow's day of year and 00:00:05 fix the trigger at five seconds past the coming
        // midnight.
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals("00:00:05", new SimpleDateFormat("HH:mm:ss", Locale.US).format(at.getTime()));

        // The stored state changes only after scheduling, so a running box after delivery proves
        // the alarm redrew the widget.
        prefs.edit().putString("widgetDate", today).putString("widgetRunningTitle", "写作").commit();
        alarm.operation.send();
        WebSide.idle();
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.w_running_box).getVisibility());
        // getNextScheduledAlarm removed the first alarm, so one left means the delivery scheduled
        // the next one.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void todaysTotalIsFormattedByRangeAndZeroForAnOlderDate() {
        int id = widgets.createWidget(MyTimeWidgetProvider.class, R.layout.widget_today);
        // Range edges: 59,999 ms floors to 0 minutes, 60,000 is 1 minute, 59 minutes stays in
        // minutes, and 60 minutes switches to hours with 0 minutes.
        long[] totals = {59999, 60000, 59 * 60000, 60 * 60000};
        String[] shown = {"0 分钟", "1 分钟", "59 分钟", "1 小时 0 分"};
        for (int i = 0; i < totals.length; i++) {
            prefs.edit().putLong("widgetTodayMs", totals[i]).putString("widgetDate", today).commit();
            MyTimeWidgetProvider.requestUpdate(app);
            assertEquals(shown[i], text(widgets.getViewFor(id), R.id.w_today));
        }
        // An older widgetDate makes the stored total count as zero.
        prefs.edit().putString("widgetDate", "2000-01-01").commit();
        MyTimeWidgetProvider.requestUpdate(app);
        assertEquals("0 分钟", text(widgets.getViewFor(id), R.id.w_today));
    }
}
