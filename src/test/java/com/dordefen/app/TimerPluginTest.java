/*
 * Exercises the TimerNative plugin end to end. Calls go in through WebSide and the plugin starts
 * TimerService, which the tests then run by hand because Robolectric only records service starts.
 * They cover the foreground timer notification 1001, the reminder 1002 posted after three hours on
 * the main looper's clock, and stopping from the web and from the notification action. Restart
 * after a kill and the plugin's smaller calls for safe area, notification settings, app settings
 * and permission are covered too.
 */
package com.dordefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.HandlerActionQueue;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimerPluginTest {
    private final WebSide web = new WebSide();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /** Runs the service that the plugin started, as the system would. */
    private ServiceController<TimerService> runStartedService() {
        // The plugin's start is only recorded in the application shadow; building the service with
        // that intent and calling startCommand stands in for the system delivering it.
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(TimerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void startShowsTheOngoingTimer() throws Exception {
        assertTrue(web.call("TimerNative", "start", "{\"title\":\"写作\",\"startAt\":1700000000000}")
                .contains("\"success\":true"));
        TimerService service = runStartedService().get();
        // The service must go to the foreground under id 1001, and the manager must hold the same
        // notification under that id.
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(nm).getNotification(1001);
        assertEquals("mytime_timer", n.getChannelId());
        assertEquals("写作", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // when carries startAt unchanged and the chronometer flag is set, so the notification
        // counts from the given start rather than from the moment it was shown.
        assertEquals(1700000000000L, n.when);
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertEquals("结束打卡", n.actions[0].title.toString());
    }

    @Test
    public void startDefaultsToTheDefaultTitleAndNow() {
        // Bounds taken around the call: with no startAt, the notification's when must fall between
        // them.
        long before = System.currentTimeMillis();
        web.call("TimerNative", "start", "{}");
        Notification n = shadowOf(runStartedService().get()).getLastForegroundNotification();
        assertEquals("计时中", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(n.when >= before && n.when <= System.currentTimeMillis());
    }

    @Test
    public void restartAfterAKillKeepsTitleAndStart() {
        web.call("TimerNative", "start", "{\"title\":\"写作\",\"startAt\":1700000000000}");
        Intent intent = shadowOf(app).getNextStartedService();
        // The return mode of a first instance decides below which kind of restart is simulated.
        int mode = Robolectric.buildService(TimerService.class).create().get().onStartCommand(intent, 0, 1);
        // The system recreates a killed service: a redelivery hands the intent back, a sticky restart null.
        TimerService restarted = Robolectric.buildService(TimerService.class).create().get();
        // With a null intent the restarted service still has to show the same title and start, so
        // those values must come from somewhere other than the intent.
        restarted.onStartCommand(mode == Service.START_REDELIVER_INTENT ? intent : null, Service.START_FLAG_REDELIVERY, 1);
        Notification n = shadowOf(restarted).getLastForegroundNotification();
        assertEquals("写作", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(1700000000000L, n.when);
    }

    @Test
    public void stopEndsTheService() {
        web.call("TimerNative", "start", "{}");
        ServiceController<TimerService> controller = runStartedService();
        assertTrue(web.call("TimerNative", "stop", "{}").contains("\"success\":true"));
        // Stop is only requested of the system and recorded; destroy is run by hand, and only
        // after it must notification 1001 be gone.
        assertEquals(TimerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertNull(shadowOf(nm).getNotification(1001));
    }

    @Test
    public void notificationStopTellsTheWebAndEndsTheService() throws Exception {
        // Registering the listener first gives it callbackId 1, the id the stop event must later
        // carry.
        web.call("TimerNative", "addListener", "{\"eventName\":\"timerStopRequested\"}");
        web.call("TimerNative", "start", "{}");
        ServiceController<TimerService> controller = runStartedService();
        // Three hours on the main looper also post reminder 1002, so the stop action is checked to
        // clear both notifications.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        shadowOf(nm).getNotification(1001).actions[0].actionIntent.send();
        // The action's PendingIntent only records a service start, so that intent is fed to the
        // running service as start id 2 to deliver the stop.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        WebSide.idle();
        // The event must come back under the listener's callback id, 1.
        assertTrue(web.lastJs().contains("\"callbackId\":\"1\""));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(shadowOf(nm).getNotification(1001));
        assertNull(shadowOf(nm).getNotification(1002));
    }

    @Test
    public void forgottenTimerRemindsAfterThreeHours() {
        // The looper's clock moves the three hours, the wall clock stays: startAt goes back by them.
        long startAt = System.currentTimeMillis() - (3 * 60 + 5) * 60000;
        // The wall clock sees startAt as 185 minutes ago, which the reminder text must show as 3
        // hours and 5 minutes.
        web.call("TimerNative", "start", "{\"title\":\"写作\",\"startAt\":" + startAt + "}");
        runStartedService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        Notification n = shadowOf(nm).getNotification(1002);
        assertEquals("mytime_reminder", n.getChannelId());
        assertEquals("忘记结束打卡了吗？", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("「写作」已计时 3 小时 5 分", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void stoppedTimerDoesNotRemind() {
        web.call("TimerNative", "start", "{}");
        // Destroying the service straight after the start must drop the pending reminder, so four
        // hours of idling post nothing.
        runStartedService().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4));
        assertNull(shadowOf(nm).getNotification(1002));
    }

    @Test
    public void noEventOnceThePluginIsDestroyed() throws Exception {
        web.call("TimerNative", "addListener", "{\"eventName\":\"timerStopRequested\"}");
        // The activity, and with it the bridge and plugin, is destroyed before any stop arrives.
        web.controller.destroy();
        // A fresh service gets ACTION_STOP directly, the action the notification's stop button
        // carries.
        Robolectric.buildService(TimerService.class).create()
                .withIntent(new Intent(app, TimerService.class).setAction(TimerService.ACTION_STOP)).startCommand(0, 1);
        WebSide.idle();
        // A destroyed bridge's web view is detached: what the bridge hands it waits in its run queue.
        Method runQueue = View.class.getDeclaredMethod("getRunQueue");
        runQueue.setAccessible(true);
        // An empty queue means nothing was sent toward the web once the plugin was gone.
        assertEquals(0, ((HandlerActionQueue) runQueue.invoke(web.activity.getBridge().getWebView())).size());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void safeAreaIsTheSystemBarsInCssPixels() throws Exception {
        // Robolectric shows no system bars unless told to (its SystemUi is not public): a phone's
        // 24 dp status bar and 48 dp navigation bar, 72 and 144 px at density 3.
        Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
        Field status = systemUi.getField("STANDARD_STATUS_BAR");
        Field navigation = systemUi.getField("THREE_BUTTON_NAVIGATION");
        Method forDisplay = systemUi.getMethod("systemUiForDefaultDisplay");
        Method setBehavior = systemUi.getMethod("setBehavior", status.getType(), navigation.getType());
        for (AccessibleObject member : new AccessibleObject[] {status, navigation, forDisplay, setBehavior}) {
            member.setAccessible(true);
        }
        // Applies the standard status bar and three-button navigation to the default display, so
        // the insets are nonzero.
        setBehavior.invoke(forDisplay.invoke(null), status.get(null), navigation.get(null));
        // The answer must be in CSS pixels: 72 px / 3 = 24 at the top and 144 px / 3 = 48 at the
        // bottom.
        assertTrue(new WebSide().call("TimerNative", "getSafeArea", "{}").contains("\"data\":{\"top\":24,\"bottom\":48}"));
    }

    @Test
    public void notificationsEnabledAsTheSystemSays() {
        // With notifications off in the shadow, the call must report enabled false.
        shadowOf(nm).setNotificationsEnabled(false);
        assertTrue(web.call("TimerNative", "notificationsEnabled", "{}").contains("\"data\":{\"enabled\":false}"));
    }

    @Test
    public void openAppSettingsStartsTheAppDetails() {
        web.call("TimerNative", "openAppSettings", "{}");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The package: scheme data points the settings screen at this app.
        assertEquals("package:com.dordefen.app", started.getDataString());
    }

    @Test
    public void notificationPermissionIsAskedOnlyWhenNotGranted() {
        // Without the permission, the call still succeeds and asks for POST_NOTIFICATIONS with
        // request code 9001.
        assertTrue(web.call("TimerNative", "ensureNotificationPermission", "{}").contains("\"success\":true"));
        assertEquals(9001, shadowOf(web.activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(web.activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A fresh WebSide gives a new activity with no request record, so a null last request
        // after granting means none was made.
        WebSide again = new WebSide();
        again.call("TimerNative", "ensureNotificationPermission", "{}");
        assertNull(shadowOf(again.activity).getLastRequestedPermission());
    }
}
