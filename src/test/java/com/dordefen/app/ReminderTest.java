/*
 * Drives the ReminderNative plugin through WebSide and checks what it leaves behind. That means
 * the hour, minute and enabled flag in the shared preferences, the single daily alarm held by
 * Robolectric's alarm shadow, the notification an alarm delivery posts, and re-arming after a boot
 * broadcast. Each test instance builds its own WebSide, so every call goes through a freshly
 * set-up activity and bridge.
 */
package com.dordefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The alarm manager's shadow, from which scheduled alarms are read and popped.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    /**
     * The same preferences file the plugin writes, read directly to check the stored values.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("mytime", 0);
    private final WebSide web = new WebSide();

    /**
     * Posts setDaily with raw JSON options and returns the last JavaScript the bridge evaluated,
     * which carries the success flag and any message.
     */
    private String setDaily(String options) {
        return web.call("ReminderNative", "setDaily", options);
    }

    @Test
    public void setDailyStoresTheTimeAndSetsTheNextAlarm() {
        // Exact alarms are allowed here, so the alarm must come back with an exact window; the
        // second test turns this off to reach the inexact path.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Calendar now = Calendar.getInstance();
        // One hour ahead, wrapping at midnight (23 gives 0), keeps the hour in 0..23 and puts the
        // target in the future but within the next 24 hours.
        int hour = (now.get(Calendar.HOUR_OF_DAY) + 1) % 24;
        assertTrue(setDaily("{\"hour\":" + hour + ",\"minute\":30,\"enabled\":true}").contains("\"success\":true"));
        assertEquals(hour, prefs.getInt("remindHour", -1));
        assertEquals(30, prefs.getInt("remindMin", -1));
        assertTrue(prefs.getBoolean("dailyReminder", false));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        // The trigger must come after now, at most a day ahead, and on exactly the requested hour
        // with minute 30.
        long in = alarm.getTriggerAtMs() - now.getTimeInMillis();
        assertTrue(in > 0 && in <= 24 * 3600000L);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        // Disabling with the same time must cancel the alarm rather than leave it scheduled.
        setDaily("{\"hour\":" + hour + ",\"minute\":30,\"enabled\":false}");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aPassedTimeIsTomorrowAndInexactWithoutExactAlarms() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Calendar now = Calendar.getInstance();
        // The current hour and minute at second zero lie at or before now, so today's slot has
        // passed and the next trigger is about a day away.
        setDaily("{\"hour\":" + now.get(Calendar.HOUR_OF_DAY) + ",\"minute\":" + now.get(Calendar.MINUTE) + ",\"enabled\":true}");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() - now.getTimeInMillis() > 23 * 3600000L);
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.getWindowLengthMs());
    }

    @Test
    public void badOrMissingValuesAreRejected() {
        // Hour 24 is outside 0..23, minute -1 is below zero, and the third has no enabled flag;
        // each must answer success false with an invalid time message.
        for (String options : new String[] {"{\"hour\":24,\"minute\":0,\"enabled\":true}",
                "{\"hour\":9,\"minute\":-1,\"enabled\":true}", "{\"hour\":9,\"minute\":0}"}) {
            String js = setDaily(options);
            assertTrue(js, js.contains("\"success\":false") && js.contains("invalid time"));
        }
        // None of the rejected calls may leave an alarm behind.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmPostsTheReminderAndSetsTheNextOne() throws Exception {
        setDaily("{\"hour\":9,\"minute\":0,\"enabled\":true}");
        // getNextScheduledAlarm removes the alarm from the shadow, so the later peek finds one
        // only if the delivery scheduled the next day's alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        alarm.operation.send();
        // Sending the PendingIntent only queues the broadcast; idling the loopers lets the
        // receiver run and post notification 3001.
        WebSide.idle();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3001);
        assertEquals("打卡时间到", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("mytime_daily", n.getChannelId());
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis());
    }

    @Test
    public void bootSetsTheAlarmAgainOnlyWhenEnabled() {
        // Storing a disabled reminder first leaves no alarm, and the first boot must not add one.
        setDaily("{\"hour\":9,\"minute\":0,\"enabled\":false}");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        WebSide.idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The flag is then set straight in preferences, so only the second boot broadcast can have
        // scheduled the one alarm.
        prefs.edit().putBoolean("dailyReminder", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        WebSide.idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
