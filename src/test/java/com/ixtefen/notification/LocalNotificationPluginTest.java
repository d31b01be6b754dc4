/*
 * Checks the login-reward notification plugin against Robolectric's alarm and notification
 * services. The plugin asks UnityPlayer.currentActivity for the notification permission. It keeps
 * a has_task flag in device-protected shared preferences alongside its alarm. The tests drive it
 * by sending the alarm's PendingIntent directly or by broadcasting boot actions. Tests grant
 * POST_NOTIFICATIONS themselves where they need it, and tearDown clears currentActivity so no test
 * inherits another's activity.
 */
package com.ixtefen.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationPluginTest {
    private Application app;
    private Activity activity;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        alarms = app.getSystemService(AlarmManager.class);
        notifications = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Opens the preference file the plugin writes, in device-protected storage, which Android
     * keeps readable after a locked boot before the user unlocks.
     */
    private SharedPreferences task() {
        return app.createDeviceProtectedStorageContext()
                .getSharedPreferences("pelvavia_local_notification", Context.MODE_PRIVATE);
    }

    /** What a reboot does to alarms: they are gone. */
    private ScheduledAlarm dropAlarm() {
        // Cancelling through the alarm's own PendingIntent removes the alarm but leaves has_task
        // in the preferences, which is the state a boot receiver finds; the alarm is returned so
        // the caller can read its trigger time.
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        alarms.cancel(alarm.operation);
        return alarm;
    }

    /**
     * Robolectric delivers broadcasts on the main looper, so idling it runs the receiver before
     * the assertions that follow.
     */
    private void boot(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permissionIsRequestedUntilGrantedAndGatesEnabled() {
        // Without the grant, enabled is false and the request reaches the activity with request
        // code 1002.
        assertFalse(LocalNotificationPlugin.areNotificationsEnabled());
        LocalNotificationPlugin.requestNotificationPermissionIfNeeded();
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);

        grant();
        // A fresh activity has no recorded request, so the null below shows that a granted
        // permission is not asked for again.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        LocalNotificationPlugin.requestNotificationPermissionIfNeeded();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(LocalNotificationPlugin.areNotificationsEnabled());
        // Enabled also needs the notification manager's own switch; turning it off gives false
        // even with the permission held.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(LocalNotificationPlugin.areNotificationsEnabled());
    }

    @Test
    public void firedAlarmPostsNotificationAndClearsTask() throws Exception {
        grant();
        // A zero delay and an empty title are each rejected with false, and no alarm is scheduled.
        assertFalse(LocalNotificationPlugin.scheduleLoginRewardNotification(0, "t", "c"));
        assertFalse(LocalNotificationPlugin.scheduleLoginRewardNotification(1000, "", "c"));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // Taken before scheduling, so before plus 60000 ms is a lower bound for any trigger time
        // the plugin computes.
        long before = System.currentTimeMillis();
        assertTrue(LocalNotificationPlugin.scheduleLoginRewardNotification(60_000, "Reward", "Log in"));
        assertTrue(task().getBoolean("has_task", false));
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 60_000);

        // Sending the PendingIntent and idling the looper acts as the alarm firing: notification
        // 1001 is posted on the high channel and the has_task key is removed, not merely set to
        // false.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(notifications).getNotification(1001);
        assertEquals("pelvavia_local_notification_high", posted.getChannelId());
        assertEquals("Reward", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Log in", posted.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(task().contains("has_task"));
    }

    @Test
    public void cancelRemovesAlarmNotificationAndTask() throws Exception {
        grant();
        // Firing the first schedule leaves notification 1001 showing, and the second schedule
        // leaves a pending alarm, so cancel has both to remove.
        LocalNotificationPlugin.scheduleLoginRewardNotification(60_000, "Reward", "Log in");
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        LocalNotificationPlugin.scheduleLoginRewardNotification(60_000, "Again", "Log in");

        LocalNotificationPlugin.cancelLoginRewardNotification();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertNull(shadowOf(notifications).getNotification(1001));
        assertFalse(task().contains("has_task"));
    }

    @Test
    public void bootReArmsFutureShowsOverdueAndClearsInvalid() throws Exception {
        grant();
        // One hour ahead, so after the alarm is dropped, a locked boot re-arms it at the same
        // trigger time and keeps has_task.
        LocalNotificationPlugin.scheduleLoginRewardNotification(3_600_000, "Future", "c");
        long triggerAt = dropAlarm().getTriggerAtMs();
        boot(Intent.ACTION_LOCKED_BOOT_COMPLETED);
        assertEquals(triggerAt, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
        assertTrue(task().getBoolean("has_task", false));

        // A 1 ms delay plus the 5 ms sleep puts the saved trigger time in the past at boot, so the
        // plugin posts the notification at once and sets no alarm.
        LocalNotificationPlugin.scheduleLoginRewardNotification(1, "Overdue", "c");
        dropAlarm();
        Thread.sleep(5);
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals("Overdue", shadowOf(notifications).getNotification(1001)
                .extras.getString(Notification.EXTRA_TITLE));
        assertFalse(task().contains("has_task"));

        // Only the flag is written, so on boot the plugin clears it and schedules nothing.
        task().edit().putBoolean("has_task", true).commit();
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertFalse(task().contains("has_task"));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
