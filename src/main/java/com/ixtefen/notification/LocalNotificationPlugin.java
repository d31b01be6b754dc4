/*
 * Schedules a single login reward notification with AlarmManager, stores it in SharedPreferences,
 * and shows it from a broadcast receiver when the alarm fires. The task record is written before
 * the alarm is set, so that after a reboot, when pending alarms are gone, BootReceiver can re-arm
 * the alarm, or show the notification at once if its time has passed. Every path that ends the
 * task, whether shown, failed, disabled or cancelled, clears the record. There is only one slot: a
 * fixed notification id and request code mean a new schedule replaces the old alarm and record.
 */
package com.ixtefen.notification;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Schedules and displays local notifications for the Unity Android build.
 */
public final class LocalNotificationPlugin {

    /**
     * clearLoginRewardTask wipes this whole preference file, so the file must hold nothing but the
     * one task record.
     */
    private static final String PREFS_NAME = "pelvavia_local_notification";
    private static final String TAG = "LocalNotification";
    /**
     * Used both for the channel and, on Android 8+, for the builder. Android keeps the importance
     * of a channel that already exists, so changing CHANNEL_IMPORTANCE does not affect installs
     * that have already created it.
     */
    private static final String CHANNEL_ID = "pelvavia_local_notification_high";
    private static final String CHANNEL_NAME = "Notifications";
    private static final String CHANNEL_DESCRIPTION = "PelvaVia local notifications";
    private static final int CHANNEL_IMPORTANCE = NotificationManager.IMPORTANCE_HIGH;
    /**
     * LocalNotificationReceiver drops any broadcast whose action differs from this one.
     */
    private static final String ACTION_SHOW_LOCAL_NOTIFICATION = "com.ixtefen.notification.SHOW_LOCAL_NOTIFICATION";
    private static final String KEY_HAS_TASK = "has_task";
    private static final String KEY_NOTIFICATION_ID = "notification_id";
    private static final String KEY_TRIGGER_AT_MILLIS = "trigger_at_millis";
    private static final String KEY_TITLE = "title";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_SCHEDULED_AT_MILLIS = "scheduled_at_millis";
    private static final String RESTORE_REASON_BOOT_COMPLETED = "boot_completed";
    private static final String RESTORE_REASON_LOCKED_BOOT_COMPLETED = "locked_boot_completed";
    /**
     * Both fixed values make every alarm PendingIntent resolve to the same one, because extras are
     * ignored when matching. That is how a new schedule replaces the old alarm, and how cancel
     * finds it using empty title and content.
     */
    private static final int LOGIN_REWARD_NOTIFICATION_ID = 1001;
    private static final int LOGIN_REWARD_REQUEST_CODE = 1001;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 1002;
    /**
     * Extra keys shared between createAlarmPendingIntent and the receiver that reads them back.
     */
    private static final String EXTRA_NOTIFICATION_ID = "notification_id";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_CONTENT = "content";

    private LocalNotificationPlugin() {
    }

    /** Requests POST_NOTIFICATIONS on Android 13+ when it has not been granted. */
    public static void requestNotificationPermissionIfNeeded() {
        // Null until Unity has an activity; in that case nothing is asked.
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.w(TAG, "Skip notification permission request because current activity is null.");
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Log.d(TAG, "Skip notification permission request because Android version is below 13.");
            return;
        }

        if (hasPostNotificationPermission(activity)) {
            Log.d(TAG, "Skip notification permission request because POST_NOTIFICATIONS is already granted.");
            return;
        }

        Log.i(TAG, "Request POST_NOTIFICATIONS permission.");
        // Asynchronous: this returns at once, and the user's answer is not awaited here.
        activity.requestPermissions(
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                NOTIFICATION_PERMISSION_REQUEST_CODE);
    }

    /**
     * False when no Unity activity is available to supply a context.
     */
    public static boolean areNotificationsEnabled() {
        Context context = getApplicationContext();
        return context != null && areNotificationsEnabled(context);
    }

    /** Schedules the login reward notification and returns whether it was accepted. */
    public static boolean scheduleLoginRewardNotification(
            long delayMs,
            String title,
            String content) {
        // Empty title or content is refused here because the display and restore paths would
        // reject it anyway.
        Context context = getApplicationContext();
        if (context == null
                || delayMs <= 0
                || isNullOrEmpty(title)
                || isNullOrEmpty(content)) {
            Log.w(TAG, "Skip scheduling login reward notification. "
                    + "hasContext=" + (context != null)
                    + ", delayMs=" + delayMs
                    + ", hasTitle=" + !isNullOrEmpty(title)
                    + ", hasContent=" + !isNullOrEmpty(content));
            return false;
        }

        // Wall-clock trigger time: delayMs 600000 at a current time of 1,000,000 gives
        // triggerAtMillis 1,600,000, which RTC_WAKEUP later reads on the same clock.
        long triggerAtMillis = System.currentTimeMillis() + delayMs;
        Log.i(TAG, "Schedule login reward notification alarm. delayMs=" + delayMs
                + ", triggerAtMillis=" + triggerAtMillis
                + ", notificationsEnabled=" + areNotificationsEnabled(context));

        // Persisting first means a reboot between this call and the alarm can still restore the
        // task, and if the synchronous write fails no alarm is set. The current time is read again
        // for scheduledAtMillis, so it may differ by a few milliseconds from the base of
        // triggerAtMillis.
        if (!persistLoginRewardTask(
                context,
                LOGIN_REWARD_NOTIFICATION_ID,
                triggerAtMillis,
                title,
                content,
                System.currentTimeMillis())) {
            return false;
        }

        boolean scheduled = scheduleLoginRewardNotificationAt(
                context,
                triggerAtMillis,
                title,
                content);
        // Drop the record when no alarm was set, so a boot cannot revive a task the caller was
        // told had failed.
        if (!scheduled) {
            clearLoginRewardTask(context, "schedule_failed_after_persist");
        }
        return scheduled;
    }

    public static void cancelLoginRewardNotification() {
        Context context = getApplicationContext();
        if (context == null) {
            Log.w(TAG, "Skip canceling login reward notification because context is null.");
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With FLAG_NO_CREATE, null comes back instead of a new PendingIntent when no matching
        // alarm intent exists; the empty extras still match because extras are not compared.
        PendingIntent pendingIntent = createAlarmPendingIntent(
                context,
                "",
                "",
                PendingIntent.FLAG_NO_CREATE);
        if (alarmManager != null && pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent as well makes later NO_CREATE lookups return null.
            pendingIntent.cancel();
            Log.i(TAG, "Canceled login reward notification alarm.");
        } else {
            Log.d(TAG, "No login reward notification alarm to cancel.");
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Also removes the notification if it has already been shown.
            notificationManager.cancel(LOGIN_REWARD_NOTIFICATION_ID);
            Log.i(TAG, "Canceled login reward notification display.");
        }
        // Cleared in every case, so a later boot does not restore the cancelled task.
        clearLoginRewardTask(context, "cancel");
    }

    /**
     * Every public entry point depends on this, so they do nothing useful before Unity has an
     * activity; the receivers use the context the system passes instead.
     */
    private static Context getApplicationContext() {
        Activity activity = UnityPlayer.currentActivity;
        return activity == null ? null : activity.getApplicationContext();
    }

    /**
     * No record returns false, and an invalid record is cleared. A due record is shown now and
     * cleared. A future record gets its alarm set again, and the record stays for the receiver to
     * clear. For example, with a trigger at 5,000, a boot at 4,000 re-arms the alarm for 5,000,
     * while a boot at 6,000 shows the notification immediately.
     */
    private static boolean restoreLoginRewardNotification(Context context, String reason) {
        ScheduledNotificationTask task = loadLoginRewardTask(context);
        if (task == null) {
            Log.d(TAG, "No persisted login reward notification to restore. reason=" + reason);
            return false;
        }

        if (!task.isValid()) {
            Log.w(TAG, "Clear invalid persisted login reward notification. reason=" + reason);
            clearLoginRewardTask(context, "invalid_restore_task");
            return false;
        }

        long now = System.currentTimeMillis();
        Log.i(TAG, "Restore login reward notification. reason=" + reason
                + ", notificationId=" + task.notificationId
                + ", triggerAtMillis=" + task.triggerAtMillis
                + ", scheduledAtMillis=" + task.scheduledAtMillis
                + ", now=" + now);

        // Inclusive: a boot exactly at the trigger time shows the notification rather than setting
        // an alarm for the present moment.
        if (now >= task.triggerAtMillis) {
            if (!areNotificationsEnabled(context)) {
                Log.w(TAG, "Clear overdue login reward notification because notifications are disabled. "
                        + "reason=" + reason);
                // When notifications are off, an overdue task is dropped, not kept for later.
                clearLoginRewardTask(context, "overdue_notifications_disabled");
                return false;
            }

            boolean displayed = displayLoginRewardNotification(
                    context,
                    task.notificationId,
                    task.title,
                    task.content,
                    "restore_overdue_" + reason);
            // Cleared whether or not it was shown, so an overdue task is tried only once.
            clearLoginRewardTask(
                    context,
                    displayed ? "restore_overdue_displayed" : "restore_overdue_display_failed");
            return displayed;
        }

        // If no AlarmManager is available, the record is left in place and false is returned.
        boolean scheduled = scheduleLoginRewardNotificationAt(
                context,
                task.triggerAtMillis,
                task.title,
                task.content);
        Log.i(TAG, "Restore login reward notification result. reason=" + reason
                + ", scheduled=" + scheduled);
        return scheduled;
    }

    /**
     * Three gates in order: the Android 13 permission, then a NotificationManager, then the user's
     * app-level switch on Android 7+. Older versions, which have no such switch, count as enabled.
     */
    private static boolean areNotificationsEnabled(Context context) {
        if (!hasPostNotificationPermission(context)) {
            return false;
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return notificationManager.areNotificationsEnabled();
        }

        return true;
    }

    /**
     * Below Android 13 the permission is not a runtime one and counts as granted.
     */
    private static boolean hasPostNotificationPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false only when AlarmManager is missing; otherwise the alarm is reported as
     * accepted, though its exact firing time is left to the system.
     */
    private static boolean scheduleLoginRewardNotificationAt(
            Context context,
            long triggerAtMillis,
            String title,
            String content) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.w(TAG, "Skip scheduling login reward notification because AlarmManager is null.");
            return false;
        }

        // FLAG_UPDATE_CURRENT rewrites the extras of an existing matching PendingIntent, so the
        // receiver reads the latest title and content.
        PendingIntent pendingIntent = createAlarmPendingIntent(
                context,
                title,
                content,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Replace any pending alarm with an inexact one that may also fire while idle
        alarmManager.cancel(pendingIntent);
        alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                pendingIntent);
        Log.i(TAG, "Login reward notification alarm accepted by AlarmManager. "
                + "triggerAtMillis=" + triggerAtMillis);
        return true;
    }

    /**
     * The notification id extra is always the login reward id. The intent is explicit to the
     * receiver class and limited to this package.
     */
    private static PendingIntent createAlarmPendingIntent(
            Context context,
            String title,
            String content,
            int pendingIntentFlag) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.setAction(ACTION_SHOW_LOCAL_NOTIFICATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_NOTIFICATION_ID, LOGIN_REWARD_NOTIFICATION_ID);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_CONTENT, content);
        return PendingIntent.getBroadcast(
                context,
                LOGIN_REWARD_REQUEST_CODE,
                intent,
                pendingIntentFlag | PendingIntent.FLAG_IMMUTABLE);
    }

    private static boolean displayLoginRewardNotification(
            Context context,
            int notificationId,
            String title,
            String content,
            String source) {
        // 0 is also what the receiver gets when the id extra is missing, so such broadcasts show
        // nothing.
        if (notificationId == 0) {
            Log.w(TAG, "Skip displaying login reward notification because notification id is 0. "
                    + "source=" + source);
            return false;
        }

        if (isNullOrEmpty(title) || isNullOrEmpty(content)) {
            Log.w(TAG, "Skip displaying login reward notification because title or content is empty. "
                    + "source=" + source);
            return false;
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Log.w(TAG, "Skip displaying login reward notification because NotificationManager is null. "
                    + "source=" + source);
            return false;
        }

        // On Android 8+ a notification posted to a channel that does not exist is not shown, so
        // the channel is ensured before each post; repeating the call for an existing channel is
        // harmless.
        createNotificationChannel(notificationManager);
        notificationManager.notify(notificationId, buildNotification(context, title, content));
        Log.i(TAG, "Login reward local notification displayed. notificationId=" + notificationId
                + ", source=" + source);
        return true;
    }

    private static void createNotificationChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                CHANNEL_IMPORTANCE);
        channel.setDescription(CHANNEL_DESCRIPTION);
        notificationManager.createNotificationChannel(channel);
        Log.i(TAG, "Ensure notification channel. channelId=" + CHANNEL_ID
                + ", importance=" + CHANNEL_IMPORTANCE);
    }

    private static Notification buildNotification(
            Context context,
            String title,
            String content) {
        // The channel-id constructor exists only from Android 8.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);

        return builder
                .setSmallIcon(getSmallIcon(context))
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(createLaunchIntent(context))
                .setAutoCancel(true)
                .setShowWhen(true)
                .build();
    }

    private static int getSmallIcon(Context context) {
        int appIcon = context.getApplicationInfo().icon;
        // A small icon is required, so apps without an icon fall back to the system default app
        // icon.
        return appIcon == 0 ? android.R.drawable.sym_def_app_icon : appIcon;
    }

    private static PendingIntent createLaunchIntent(Context context) {
        Intent launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // With no launcher activity, an empty intent restricted to the package is used instead.
        if (launchIntent == null) {
            launchIntent = new Intent();
        }

        launchIntent.setPackage(context.getPackageName());
        // setFlags replaces whatever flags the launch intent already carried; CLEAR_TOP with
        // SINGLE_TOP reuses a running activity rather than stacking a new one.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(
                context,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static boolean persistLoginRewardTask(
            Context context,
            int notificationId,
            long triggerAtMillis,
            String title,
            String content,
            long scheduledAtMillis) {
        // commit writes synchronously and reports success, which the caller needs before it arms
        // the alarm.
        boolean committed = getNotificationPreferences(context).edit()
                .putBoolean(KEY_HAS_TASK, true)
                .putInt(KEY_NOTIFICATION_ID, notificationId)
                .putLong(KEY_TRIGGER_AT_MILLIS, triggerAtMillis)
                .putString(KEY_TITLE, title)
                .putString(KEY_CONTENT, content)
                .putLong(KEY_SCHEDULED_AT_MILLIS, scheduledAtMillis)
                .commit();
        Log.i(TAG, "Persist login reward notification task. committed=" + committed
                + ", notificationId=" + notificationId
                + ", triggerAtMillis=" + triggerAtMillis
                + ", scheduledAtMillis=" + scheduledAtMillis);
        return committed;
    }

    private static ScheduledNotificationTask loadLoginRewardTask(Context context) {
        SharedPreferences preferences = getNotificationPreferences(context);
        // The flag marks a stored task. Missing fields default to 0 or empty strings, which
        // isValid rejects.
        if (!preferences.getBoolean(KEY_HAS_TASK, false)) {
            return null;
        }

        return new ScheduledNotificationTask(
                preferences.getInt(KEY_NOTIFICATION_ID, 0),
                preferences.getLong(KEY_TRIGGER_AT_MILLIS, 0),
                preferences.getString(KEY_TITLE, ""),
                preferences.getString(KEY_CONTENT, ""),
                preferences.getLong(KEY_SCHEDULED_AT_MILLIS, 0));
    }

    private static boolean clearLoginRewardTask(Context context, String reason) {
        // clear removes every key in the file, not just the task keys.
        boolean committed = getNotificationPreferences(context)
                .edit()
                .clear()
                .commit();
        Log.i(TAG, "Clear persisted login reward notification task. committed=" + committed
                + ", reason=" + reason);
        return committed;
    }

    private static SharedPreferences getNotificationPreferences(Context context) {
        Context applicationContext = context.getApplicationContext();
        // On Android 7+, device-protected storage keeps the record readable during
        // LOCKED_BOOT_COMPLETED, before the user unlocks. The writer and every reader go through
        // here, so they all use the same store, and changing it would orphan records already
        // written.
        Context storageContext = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? applicationContext.createDeviceProtectedStorageContext()
                : applicationContext;
        return storageContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Runs when the alarm fires. The task is one-shot, so the record is cleared whether the
     * notification was shown, failed or was blocked.
     */
    public static class LocalNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null) {
                Log.w(TAG, "Local notification receiver ignored alarm because context is null.");
                return;
            }

            if (intent == null) {
                Log.w(TAG, "Local notification receiver ignored alarm because intent is null.");
                return;
            }

            String action = intent.getAction();
            if (!ACTION_SHOW_LOCAL_NOTIFICATION.equals(action)) {
                Log.w(TAG, "Local notification receiver ignored alarm because action is unexpected: "
                        + action);
                return;
            }

            Log.i(TAG, "Local notification receiver fired. notificationsEnabled="
                    + areNotificationsEnabled(context));
            // With notifications off, the task is dropped, not deferred.
            if (!areNotificationsEnabled(context)) {
                Log.w(TAG, "Local notification receiver skipped display because notifications are disabled.");
                clearLoginRewardTask(context, "receiver_notifications_disabled");
                return;
            }

            String title = intent.getStringExtra(EXTRA_TITLE);
            String content = intent.getStringExtra(EXTRA_CONTENT);
            int notificationId = intent.getIntExtra(
                    EXTRA_NOTIFICATION_ID,
                    0);
            boolean displayed = displayLoginRewardNotification(
                    context,
                    notificationId,
                    title,
                    content,
                    "alarm_receiver");
            clearLoginRewardTask(
                    context,
                    displayed ? "receiver_displayed" : "receiver_display_failed");
        }
    }

    /**
     * Both boot broadcasts may arrive. A second run either re-arms the same alarm, replacing the
     * first, or finds no record because an overdue task was already shown and cleared.
     */
    public static class BootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null) {
                Log.w(TAG, "Boot receiver ignored broadcast because context is null.");
                return;
            }

            if (intent == null) {
                Log.w(TAG, "Boot receiver ignored broadcast because intent is null.");
                return;
            }

            String action = intent.getAction();
            String reason;
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                reason = RESTORE_REASON_BOOT_COMPLETED;
            } else if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) {
                reason = RESTORE_REASON_LOCKED_BOOT_COMPLETED;
            } else {
                Log.w(TAG, "Boot receiver ignored unexpected action: " + action);
                return;
            }

            Log.i(TAG, "Boot receiver received local notification restore broadcast. reason=" + reason);
            restoreLoginRewardNotification(context, reason);
        }
    }

    /**
     * Snapshot of the stored record as read back for a restore.
     */
    private static final class ScheduledNotificationTask {
        final int notificationId;
        final long triggerAtMillis;
        final String title;
        final String content;
        final long scheduledAtMillis;

        ScheduledNotificationTask(
                int notificationId,
                long triggerAtMillis,
                String title,
                String content,
                long scheduledAtMillis) {
            this.notificationId = notificationId;
            this.triggerAtMillis = triggerAtMillis;
            this.title = title;
            this.content = content;
            this.scheduledAtMillis = scheduledAtMillis;
        }

        /**
         * scheduledAtMillis is not checked; it is only logged.
         */
        boolean isValid() {
            return notificationId != 0
                    && triggerAtMillis > 0
                    && !isNullOrEmpty(title)
                    && !isNullOrEmpty(content);
        }
    }
}
