package com.velvitix.crgame.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import com.ixtefen.obtevan.AndroidAPI;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's and the user's part for a script, under Robolectric: what Android started, the user
 * picking a file or clicking a dialog button, alarms going off, a reboot, the notifications shown, and
 * network and data connection changes.
 */
public class DeviceSide {
    private static Activity top;

    /** Activities and broadcasts sent since the last call; this app's own activities are started. */
    public static String started() throws ClassNotFoundException {
        Activity activity = UnityPlayer.currentActivity;
        List<String> lines = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            lines.add(describe(intent) + (target == null ? "" : " of " + describe(target)));
            ComponentName component = intent.resolveActivity(activity.getPackageManager());
            if (component != null && component.getPackageName().equals(activity.getPackageName())) {
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                top = Robolectric.buildActivity(type, intent).setup().get();
            }
        }
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            lines.add("broadcast " + describe(broadcast));
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        return String.join("; ", lines);
    }

    /** The user picks the file at path in the picker that the last started activity opened. */
    public static String pick(String path) throws FileNotFoundException {
        ShadowActivity.IntentForResult request = shadowOf(top).getNextStartedActivityForResult();
        Uri uri = Uri.parse("content://picked/" + new File(path).getName());
        shadowOf(top.getContentResolver()).registerInputStream(uri, new FileInputStream(path));
        shadowOf(top).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return describe(request.intent);
    }

    /** The user clicks "positive", "negative" or "neutral" on the latest dialog. */
    public static String click(String which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int button = which.equals("negative") ? DialogInterface.BUTTON_NEGATIVE
                : which.equals("neutral") ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE;
        dialog.getButton(button).performClick();
        return String.valueOf(dialog.getButton(button).getText());
    }

    /** The device's MediaStore keeps the next image it is given in the file at path; gives its URI. */
    public static String mediaStore(String path) throws FileNotFoundException {
        ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();
        Uri probe = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(probe) + 1);
        shadowOf(resolver).registerOutputStream(uri, new FileOutputStream(path));
        return uri.toString();
    }

    /** The game's manifest makes the Unity activity the launcher (the plugins' own manifest has none). */
    public static String launcher() {
        Activity activity = UnityPlayer.currentActivity;
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addActivityIfNotPresent(activity.getComponentName());
        packageManager.addIntentFilterForActivity(activity.getComponentName(), filter);
        return activity.getComponentName().flattenToShortString();
    }

    /**
     * The game writes source into its own files (Unity's persistentDataPath, a path known only at run
     * time) and calls AndroidAPI.convertFilePathToUri (isFileUri false) or sendIntent with it as a file.
     */
    public static String gameFile(String name, String source, boolean share) throws IOException {
        File file = new File(UnityPlayer.currentActivity.getExternalFilesDir(null), name);
        Files.copy(Paths.get(source), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return share ? String.valueOf(AndroidAPI.sendIntent("Share", "image/png", Intent.EXTRA_STREAM, true,
                file.getAbsolutePath(), null, null, null)) : AndroidAPI.convertFilePathToUri(file.getAbsolutePath(), null);
    }

    /** The next alarm set: its type, delay from now and what it starts. */
    public static String alarms() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(service(AlarmManager.class)).peekNextScheduledAlarm();
        return alarm == null ? "none" : "type " + alarm.getType() + " in " + (alarm.getTriggerAtMs() - now(alarm))
                + " ms: " + describe(shadowOf(alarm.operation).getSavedIntent());
    }

    /** The alarms whose time has come go off, as the device's alarm service fires them (UnityHost calls this). */
    static void fireDueAlarms() {
        ShadowAlarmManager alarmManager = shadowOf(service(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= now(alarm)) {
                System.out.println("DeviceSide: alarm goes off: " + describe(shadowOf(alarm.operation).getSavedIntent()));
                alarmManager.fireAlarm(alarm);
            }
        }
    }

    /** The clock an alarm is set by: the wall clock for RTC alarms, else the time since boot. */
    private static long now(ShadowAlarmManager.ScheduledAlarm alarm) {
        return alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP
                ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
    }

    /** The device restarts: its alarms and notifications are gone, and Android sends the app the boot broadcasts. */
    public static String boot() {
        Context app = RuntimeEnvironment.getApplication();
        service(AlarmManager.class).cancelAll();
        service(NotificationManager.class).cancelAll();
        for (String action : new String[]{Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_BOOT_COMPLETED}) {
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        }
        return "alarms and notifications cleared, boot broadcasts sent";
    }

    /** The notifications shown: id, channel, title and text of each. */
    public static String notifications() {
        List<String> lines = new ArrayList<>();
        for (StatusBarNotification shown : service(NotificationManager.class).getActiveNotifications()) {
            Notification notification = shown.getNotification();
            lines.add(shown.getId() + " on " + notification.getChannelId() + ": \""
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
        }
        return lines.isEmpty() ? "none" : String.join("; ", lines);
    }

    /** Network netId of transport "wifi", "cellular" or "vpn" comes up (validated) or goes away. */
    public static String network(String transport, int netId, boolean up) {
        ConnectivityManager manager = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(manager);
        shadow.setNetworkCallbacksEnabled(true);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (up) {
            int type = transport.equals("vpn") ? NetworkCapabilities.TRANSPORT_VPN : transport.equals("cellular")
                    ? NetworkCapabilities.TRANSPORT_CELLULAR : NetworkCapabilities.TRANSPORT_WIFI;
            shadowOf(capabilities).addTransportType(type);
            for (int capability : new int[]{NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                    NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                    NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED}) {
                shadowOf(capabilities).addCapability(capability);
            }
            if (type == NetworkCapabilities.TRANSPORT_VPN) {
                shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            }
        }
        Network network = ShadowNetwork.newInstance(netId);
        shadow.setNetworkCapabilities(network, capabilities);
        return transport + " " + netId + (up ? " up" : " down") + ", callbacks " + shadow.getNetworkCallbacks().size();
    }

    /** The data connection changes to state (TelephonyManager.DATA_*) on networkType (NETWORK_TYPE_*). */
    public static String dataConnection(int state, int networkType) {
        TelephonyManager manager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        List<Object> callbacks = ReflectionHelpers.getField(shadowOf(manager), "telephonyCallbackRegistrations");
        int count = 0;
        for (Object callback : new ArrayList<>(callbacks)) {
            if (callback instanceof TelephonyCallback.DataConnectionStateListener) {
                ((TelephonyCallback.DataConnectionStateListener) callback).onDataConnectionStateChanged(state, networkType);
                count++;
            }
        }
        return "delivered to " + count;
    }

    private static <T> T service(Class<T> type) {
        return RuntimeEnvironment.getApplication().getSystemService(type);
    }

    private static String describe(Intent intent) {
        return intent == null ? "null" : intent + (intent.getExtras() == null ? "" : " " + intent.getExtras());
    }
}
