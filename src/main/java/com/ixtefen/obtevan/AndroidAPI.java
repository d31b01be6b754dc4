/*
 * Provides static helpers that a Unity game calls through its Java bridge. Some read device or app
 * facts: permissions, memory, display, codecs, storage, signing and manifest metadata. Others
 * start platform actions: sharing, broadcasts, dialogs, album pickers, relaunch and in-app review.
 * Most entry points read the foreground activity from UnityPlayer.currentActivity and return an
 * empty string, zero, false, -1 or nothing when it is null. Results that arrive later (saved
 * images, dialog clicks, advertising id, review outcome) go back through sendUnityMessage, which
 * drops them until setUnitySendMessageGameObjectName has stored a receiver. The image-saving and
 * sharing paths share filePathToUri, and sharing and broadcasting share putExtras.
 */
package com.ixtefen.obtevan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidAPI {
    /**
     * Equal to Build.VERSION_CODES.S. Below this level BLUETOOTH_CONNECT does not exist as a
     * runtime permission, so the permission helpers treat it as granted there.
     */
    private static final int ANDROID_API_LEVEL_S = 31;
    private static final String PERMISSION_BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT";
    /**
     * Unity method that receives the saved image's URI string, or an empty string when saving
     * failed.
     */
    private static final String SAVE_IMAGE_CALLBACK = "onSaveImageToAlbumResult";
    /**
     * GameObject that receives every UnitySendMessage from this class. It is static and shared by
     * all callbacks, so the last value set wins. Null or empty silences callbacks and makes
     * launchAlbumPicker refuse to start.
     */
    private static String unitySendMessageGameObjectName;

    public static int getBuild_VERSION_SDK_INT() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns 1 when the package manager finds the package and -1 when it throws
     * NameNotFoundException. Returns 0 when no answer is possible: null name, no activity or
     * package manager, or any other runtime failure. Callers should read 0 as unknown, not as not
     * installed.
     */
    public static int isPackageInstalled(String packageName) {
        if(packageName == null)
            return 0;
        Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity == null)
            return 0;
        PackageManager packageManager = currentActivity.getPackageManager();
        if (packageManager == null)
            return 0;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return 1;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        } catch (RuntimeException ignored) {

        }
        // Reached only after a RuntimeException other than NameNotFoundException.
        return 0;
    }

    /**
     * Must run before any method that reports back to Unity, because sendUnityMessage and
     * launchAlbumPicker read the field at send or launch time.
     */
    public static void setUnitySendMessageGameObjectName(String name) {
        unitySendMessageGameObjectName = name;
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1). A missing activity
     * or an empty permission name counts as denied.
     */
    public static int checkPermission(String permission) {
        if (Build.VERSION.SDK_INT < ANDROID_API_LEVEL_S && PERMISSION_BLUETOOTH_CONNECT.equals(permission))
            return PackageManager.PERMISSION_GRANTED;
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null || TextUtils.isEmpty(permission))
            return PackageManager.PERMISSION_DENIED;
        return ContextCompat.checkSelfPermission(activity, permission);
    }

    /**
     * Follows checkPermission's special case: BLUETOOTH_CONNECT below API 31 counts as granted, so
     * there is no rationale to show.
     */
    public static boolean shouldShowRequestPermissionRationale(String permission) {
        if (Build.VERSION.SDK_INT < ANDROID_API_LEVEL_S && PERMISSION_BLUETOOTH_CONNECT.equals(permission))
            return false;
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null || TextUtils.isEmpty(permission))
            return false;
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * The save runs on a new background thread, so the caller does not wait for disk or MediaStore
     * I/O. The result arrives later through SAVE_IMAGE_CALLBACK.
     */
    public static void saveImageToAlbum(final byte[] imageData, final String title, final String description) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri uri = null;
                try {
                    // A RuntimeException here, for example from the content resolver, leaves uri
                    // null, and the callback then carries an empty string.
                    uri = saveImageToAlbumInternal(imageData, title, description);
                } catch (RuntimeException ignored) {
                }
                //不论成功失败都需要回调
                sendUnityMessage(SAVE_IMAGE_CALLBACK, "" + (uri == null ? "" : uri.toString()));
            }
        }).start();
    }

    /**
     * Returns a content URI string for an existing local file via FileProvider. Input that is
     * already a content URI comes back unchanged. Returns an empty string when the file is missing
     * or FileProvider rejects the authority or path. An empty authority falls back to the
     * package's ".obtevan.fileprovider" authority.
     */
    public static String convertFilePathToUri(String filePath, String authority) {
        Uri uri = filePathToUri(filePath, authority);
        return uri == null ? "" : uri.toString();
    }

    /**
     * Builds an ACTION_SEND intent and opens it through a chooser. The message goes under
     * extraKey, which defaults to EXTRA_TEXT. With isFileUri the message is a file path that
     * filePathToUri converts. Returns false when there is no activity, a file message cannot be
     * converted, or starting the chooser throws. True only means the chooser was started.
     */
    public static boolean sendIntent(String chooserTitle, String mimeType, String extraKey, boolean isFileUri, String message,
                                     String packageName, String className, String extrasJson) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return false;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(TextUtils.isEmpty(mimeType) ? "*/*" : mimeType);
        if(!TextUtils.isEmpty(message)) {
            if(TextUtils.isEmpty(extraKey))
                extraKey = Intent.EXTRA_TEXT;
            if (isFileUri) {
                Uri uri = filePathToUri(message, null);
                if (uri == null)
                    return false;
                intent.putExtra(extraKey, uri);
                // The URI also goes into the clip data so that the FLAG_GRANT_READ_URI_PERMISSION
                // grant covers it for the app the user picks.
                intent.setClipData(ClipData.newRawUri("", uri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.putExtra(extraKey, message);
            }
        }
        // JSON extras are added after the message, so a JSON key equal to extraKey replaces the
        // message extra with the JSON string.
        putExtras(intent, extrasJson);
        // With both package and class set, the intent targets that exact component. With only a
        // package, it is limited to that package. A class name without a package is ignored.
        if(TextUtils.isEmpty(packageName) || TextUtils.isEmpty(className)) {
            if(!TextUtils.isEmpty(packageName))
                intent.setPackage(packageName);
        } else {
            intent.setClassName(packageName, className);
        }
        try {
            activity.startActivity(Intent.createChooser(intent, chooserTitle));
            return true;
        } catch (RuntimeException ignored) {
        }
        return false;
    }

    /**
     * Returns null for null or empty data or when there is no activity. From Android Q (API 29)
     * the image goes through MediaStore under scoped storage. Older versions write straight into
     * the public Pictures directory.
     */
    private static Uri saveImageToAlbumInternal(byte[] imageData, String title, String description) {
        if (imageData == null || imageData.length == 0)
            return null;
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return null;
        // Turns the title into a file name ending in .png; for example "my:shot" becomes
        // "my_shot.png".
        String displayName = normalizeImageName(title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return saveImageWithMediaStore(activity, imageData, displayName, description);
        return saveImageToPictures(activity, imageData, displayName);
    }

    /**
     * Inserts a MediaStore row with IS_PENDING=1, writes the bytes, then clears the flag, so other
     * apps never see a half-written image. The MIME type is always recorded as image/png, whatever
     * format the bytes hold. Returns the content URI or null.
     */
    private static Uri saveImageWithMediaStore(Activity activity, byte[] imageData, String displayName, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // RELATIVE_PATH puts the entry in the shared Pictures folder rather than the collection
        // root.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        if (!TextUtils.isEmpty(description))
            values.put(MediaStore.Images.Media.DESCRIPTION, description);
        ContentResolver resolver = activity.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null)
            return null;
        boolean success = false;
        // openOutputStream may return null; success then stays false and the row is removed below.
        try (OutputStream output = resolver.openOutputStream(uri)) {
            if (output != null) {
                output.write(imageData);
                output.flush();
                success = true;
            }
        } catch (IOException ignored) {
        }
        // On a failed write the pending row is deleted, so no empty entry is left in the gallery.
        if (!success) {
            resolver.delete(uri, null, null);
            return null;
        }
        // Setting IS_PENDING back to 0 publishes the finished image to other apps.
        ContentValues completed = new ContentValues();
        completed.put(MediaStore.Images.Media.IS_PENDING, 0);
        resolver.update(uri, completed, null, null);
        return uri;
    }

    private static Uri saveImageToPictures(Activity activity, byte[] imageData, String displayName) {
        File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (picturesDirectory == null)
            return null;
        // Fails only when the directory is absent and mkdirs cannot create it.
        if (!picturesDirectory.exists() && !picturesDirectory.mkdirs())
            return null;
        // Picks a name that does not exist yet, so an earlier image with the same title is never
        // overwritten.
        File imageFile = uniqueFile(picturesDirectory, displayName);
        try (FileOutputStream output = new FileOutputStream(imageFile)) {
            output.write(imageData);
            output.flush();
        } catch (IOException e) {
            return null;
        }
        //需要刷新一下, 否则在相册不会被扫描到
        MediaScannerConnection.scanFile(activity, new String[]{imageFile.getAbsolutePath()}, new String[]{"image/png"}, null);
        return Uri.fromFile(imageFile);
    }

    /**
     * Passes content URIs through unchanged and treats any other input as a filesystem path. That
     * path must exist and is mapped through FileProvider. Returns null for a missing activity, an
     * empty path, a nonexistent file, or an authority/path that FileProvider rejects with
     * IllegalArgumentException.
     */
    private static Uri filePathToUri(String filePath, String authority) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null || TextUtils.isEmpty(filePath))
            return null;
        Uri uri;
        uri = Uri.parse(filePath);
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            return uri;
        File file = new File(filePath);
        if (!file.exists())
            return null;
        try {
            if(TextUtils.isEmpty(authority)) {
                authority = activity.getPackageName() + ".obtevan.fileprovider";
            }
            uri = FileProvider.getUriForFile(activity, authority, file);
            return uri;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Adds each top-level key of the JSON object as a String extra through optString, so
     * non-strings arrive as text; {"n":3} gives extra "n" = "3". Malformed JSON is ignored and
     * adds no extras.
     */
    private static void putExtras(Intent intent, String extrasJson) {
        if(intent == null || TextUtils.isEmpty(extrasJson))
            return;
        try {
            JSONObject extras = new JSONObject(extrasJson);
            Iterator<String> keys = extras.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                intent.putExtra(key, extras.optString(key));
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Does nothing when no receiver name is set. With an activity, the message is posted to its UI
     * thread, so calls from background threads such as the image save or advertising-id lookup are
     * handed over. Without one it is sent directly from the calling thread.
     */
    private static void sendUnityMessage(final String method, final String message) {
        if (TextUtils.isEmpty(unitySendMessageGameObjectName)) {
            return;
        }

        Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity == null) {
            UnityPlayer.UnitySendMessage(unitySendMessageGameObjectName, method, message);
            return;
        }

        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(unitySendMessageGameObjectName, method, message);
            }
        });
    }

    /**
     * A null, empty or whitespace-only title becomes "Screenshot". The characters \ / : * ? " < >
     * | become underscores. ".png" is added unless the name already ends with it in any letter
     * case. For example " a/b " becomes "a_b.png", while "Pic.PNG" stays as it is.
     */
    private static String normalizeImageName(String title) {
        String name = TextUtils.isEmpty(title) ? "Screenshot" : title.trim();
        if (TextUtils.isEmpty(name))
            name = "Screenshot";
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (!name.toLowerCase(Locale.US).endsWith(".png"))
            name += ".png";
        return name;
    }

    /**
     * Returns the plain name if it is free, otherwise tries name_1.ext up to name_9999.ext, then
     * falls back to a millisecond-timestamp suffix. For example, with "shot.png" and "shot_1.png"
     * taken, it returns "shot_2.png". A dot at index 0 is not treated as an extension, so ".png"
     * becomes ".png_1".
     */
    private static File uniqueFile(File directory, String fileName) {
        File file = new File(directory, fileName);
        if (!file.exists())
            return file;
        int extensionIndex = fileName.lastIndexOf('.');
        String name = extensionIndex > 0 ? fileName.substring(0, extensionIndex) : fileName;
        String extension = extensionIndex > 0 ? fileName.substring(extensionIndex) : "";
        for (int i = 1; i < 10000; i++) {
            File candidate = new File(directory, name + "_" + i + extension);
            if (!candidate.exists())
                return candidate;
        }
        return new File(directory, name + "_" + System.currentTimeMillis() + extension);
    }

    /**
     * Returns JSON with system-wide memory from ActivityManager.MemoryInfo: availMem, totalMem and
     * threshold in bytes, plus the lowMemory flag. Returns an empty string when the activity or
     * service is missing.
     */
    public static String getMemoryInfo() {
        Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity == null) {
            return "";
        }
        ActivityManager manager = (ActivityManager) currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return "";
        }
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memInfo);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("availMem", memInfo.availMem);
            jsonObject.put("totalMem", memInfo.totalMem);
            jsonObject.put("threshold", memInfo.threshold);
            jsonObject.put("lowMemory", memInfo.lowMemory);
            return jsonObject.toString();
        } catch (JSONException ignored) {
        }
        return "";
    }

    /**
     * Reports this process's total PSS. getTotalPss is in kilobytes, so dividing by 1024 gives
     * megabytes; 262144 kB gives 256.0. Returns -1 when the activity, service or memory info is
     * missing.
     */
    public static float getAppMemory() {
        //返回单位M
        Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity == null) {
            return -1f;
        }
        ActivityManager manager = (ActivityManager) currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return -1f;
        }

        android.os.Debug.MemoryInfo[] memInfo = manager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        if (memInfo != null && memInfo.length != 0 && memInfo[0] != null) {
            return ((float)memInfo[0].getTotalPss()/1024);
        }
        return -1;
    }

    /**
     * Returns the carrier name from TelephonyManager, or an empty string when there is no
     * activity, no telephony service or a null name.
     */
    public static String getNetworkOperatorName() {
        Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity == null) {
            return "";
        }
        TelephonyManager manager = (TelephonyManager) currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if(manager == null) {
            return "";
        }
        String networkOperatorName = manager.getNetworkOperatorName();
        return networkOperatorName != null ? networkOperatorName : "";
    }

    /**
     * Opens the album picker for images; the reply is addressed to the Unity method
     * OnSelectedImageFromAlbum.
     */
    public static void selectImageFromAlbum() {
        launchAlbumPicker("image", "OnSelectedImageFromAlbum");
    }

    /**
     * Opens the album picker for videos; the reply is addressed to the Unity method
     * OnSelectedVideoFromAlbum.
     */
    public static void selectVideoFromAlbum() {
        launchAlbumPicker("video", "OnSelectedVideoFromAlbum");
    }

    private static void launchAlbumPicker(String pickType, String callbackName) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return;
        // Without a known sender the picker's result callbacks can never be delivered,
        // so refuse up front instead of launching the picker uselessly.
        if (TextUtils.isEmpty(unitySendMessageGameObjectName)) {
            Log.w("ObteVan", "launchAlbumPicker: unitySendMessageGameObjectName not set (call PlatformUtility.Init first); aborting to avoid a lost callback");
            return;
        }
        Intent intent = new Intent(activity, AlbumPickerActivity.class);
        intent.putExtra("pick_type", pickType);
        // The receiver name is copied into the intent now, so a later
        // setUnitySendMessageGameObjectName does not redirect this pick.
        intent.putExtra("game_object", unitySendMessageGameObjectName);
        intent.putExtra("callback", callbackName);
        activity.startActivity(intent);
    }

    /**
     * Reads a manifest meta-data value from packageName, or from this app when the name is empty.
     * Any stored type becomes its String form, so integer 42 gives "42". Returns an empty string
     * when the bundle or key is missing.
     */
    public static String getAndroidManifestMetaData_String(String packageName, String metaDataName) {
        Bundle metaData = getApplicationMetaData(packageName);
        if(metaData == null || TextUtils.isEmpty(metaDataName))
            return "";
        Object value = metaData.get(metaDataName);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Bundle.getInt returns 0 both for a missing key and for a value not stored as an int, such as
     * the string "42", so a result of 0 cannot tell these cases apart.
     */
    public static int getAndroidManifestMetaData_Int(String packageName, String metaDataName) {
        Bundle metaData = getApplicationMetaData(packageName);
        if(metaData == null || TextUtils.isEmpty(metaDataName))
            return 0;
        return metaData.getInt(metaDataName, 0);
    }

    /**
     * Returns the package's meta-data bundle or null. Any exception, including
     * NameNotFoundException for an unknown package, gives null. info.metaData is itself null when
     * the manifest declares none.
     */
    private static Bundle getApplicationMetaData(String packageName) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return null;
        try {
            if(TextUtils.isEmpty(packageName))
                packageName = activity.getPackageName();
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return info == null ? null : info.metaData;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Returns false without an activity, with an empty feature name, or when the package manager
     * is null.
     */
    public static boolean hasSystemFeature(String feature) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null || TextUtils.isEmpty(feature))
            return false;
        PackageManager packageManager = activity.getPackageManager();
        return packageManager != null && packageManager.hasSystemFeature(feature);
    }

    /**
     * Tests FLAG_DEBUGGABLE in this app's own ApplicationInfo, which reflects android:debuggable
     * in the installed build.
     */
    public static boolean isDebuggable() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return false;
        ApplicationInfo applicationInfo = activity.getApplicationInfo();
        return applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Calls android.os.SystemProperties.get(String) through reflection because the class is not
     * part of the public SDK. Any reflection or invocation failure gives an empty string.
     */
    public static String getSystemProperty(String key) {
        if(TextUtils.isEmpty(key))
            return "";
        String result = null;
        try {
            @SuppressLint("PrivateApi") Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            @SuppressWarnings("JavaReflectionMemberAccess") Object value = systemProperties.getMethod("get", String.class)
                    .invoke(null, key);
            result = value == null ? "" : (String)value;
        } catch (Exception ignored) {

        }
        return result == null ? "" : result;
    }

    /**
     * Returns JSON with this process's memory broken down into Dalvik, native and other areas from
     * Debug.MemoryInfo; all values are in kilobytes. Returns an empty string when any lookup step
     * yields nothing.
     */
    public static String getProcessMemoryInfo() {
        Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity == null) {
            return "";
        }
        ActivityManager manager = (ActivityManager) currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return "";
        }

        Debug.MemoryInfo[] memInfo = manager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        if (memInfo == null || memInfo.length == 0 || memInfo[0] == null) {
            return "";
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("dalvikPss", memInfo[0].dalvikPss);
            jsonObject.put("dalvikPrivateDirty", memInfo[0].dalvikPrivateDirty);
            jsonObject.put("dalvikSharedDirty", memInfo[0].dalvikSharedDirty);
            jsonObject.put("nativePss", memInfo[0].nativePss);
            jsonObject.put("nativePrivateDirty", memInfo[0].nativePrivateDirty);
            jsonObject.put("nativeSharedDirty", memInfo[0].nativeSharedDirty);
            jsonObject.put("otherPss", memInfo[0].otherPss);
            jsonObject.put("otherPrivateDirty", memInfo[0].otherPrivateDirty);
            jsonObject.put("otherSharedDirty", memInfo[0].otherSharedDirty);
            jsonObject.put("totalPss", memInfo[0].getTotalPss());
            jsonObject.put("totalPrivateDirty", memInfo[0].getTotalPrivateDirty());
            jsonObject.put("totalSharedDirty", memInfo[0].getTotalSharedDirty());
            jsonObject.put("totalPrivateClean", memInfo[0].getTotalPrivateClean());
            jsonObject.put("totalSharedClean", memInfo[0].getTotalSharedClean());
            jsonObject.put("totalSwappablePss", memInfo[0].getTotalSwappablePss());
            return jsonObject.toString();
        } catch (JSONException ignored) {
        }
        return "";
    }

    /**
     * Returns the directory that holds the installed app's native libraries, or an empty string.
     */
    public static String getNativeLibraryDir() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return "";
        android.content.pm.ApplicationInfo applicationInfo = activity.getApplicationInfo();
        return applicationInfo == null || applicationInfo.nativeLibraryDir == null ? "" : applicationInfo.nativeLibraryDir;
    }

    /**
     * Returns ApplicationInfo.dataDir, the app's private data directory, not the native library
     * directory.
     */
    public static String getNativeDir() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return "";
        android.content.pm.ApplicationInfo applicationInfo = activity.getApplicationInfo();
        return applicationInfo == null || applicationInfo.dataDir == null ? "" : applicationInfo.dataDir;
    }

    /**
     * Returns the Linux thread id of whichever thread calls in, so the value differs per calling
     * thread.
     */
    public static int getNativeThreadId() {
        return android.os.Process.myTid();
    }

    /**
     * The first entry of SUPPORTED_ABIS is the device's preferred ABI, for example "arm64-v8a"; an
     * empty array gives an empty string.
     */
    public static String getCpuArchitecture() {
        String[] supportedAbis = Build.SUPPORTED_ABIS;
        return supportedAbis != null && supportedAbis.length > 0 && supportedAbis[0] != null
                ? supportedAbis[0]
                : "";
    }

    /**
     * Sends a broadcast with the given action and string extras; a non-empty packageName limits
     * delivery to that package. Does nothing without an activity or action. Send failures are
     * swallowed, and nothing reports success.
     */
    public static void sendBroadcast(String packageName, String action, String extrasJson) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null || TextUtils.isEmpty(action))
            return;
        Intent intent = new Intent(action);
        if (!TextUtils.isEmpty(packageName))
            intent.setPackage(packageName);
        putExtras(intent, extrasJson);
        try {
            activity.sendBroadcast(intent);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Lists the names of codecs whose encoder/decoder role matches isEncoder and that support
     * mimeType, compared ignoring case. The hardware-acceleration filter applies only from Q;
     * below it the flag is ignored. An exception returns whatever was collected before it.
     */
    public static String[] getCodecsForMediaFormat_MimeType(String mimeType, boolean isEncoder, boolean isHardwareAccelerated) {
        if (TextUtils.isEmpty(mimeType))
            return new String[0];
        List<String> codecNames = new ArrayList<>();
        try {
            MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
            for (MediaCodecInfo codecInfo : codecInfos) {
                if (codecInfo == null || codecInfo.isEncoder() != isEncoder)
                    continue;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && codecInfo.isHardwareAccelerated() != isHardwareAccelerated)
                    continue;
                String[] supportedTypes = codecInfo.getSupportedTypes();
                if (supportedTypes == null)
                    continue;
                for (String supportedType : supportedTypes) {
                    if (mimeType.equalsIgnoreCase(supportedType)) {
                        codecNames.add(codecInfo.getName());
                        // Stops at the first matching type, so each codec name appears at most
                        // once.
                        break;
                    }
                }
            }
        } catch (Exception ignored) {

        }
        return codecNames.toArray(new String[0]);
    }

    /**
     * Returns the raw bytes of the first Signature found for this app, or an empty array. From P
     * it reads SigningInfo: APK content signers when there are several signers, otherwise the
     * signing certificate history. Older versions use the GET_SIGNATURES list. Any exception gives
     * an empty array.
     */
    public static byte[] getSignature() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return new byte[0];
        try {
            PackageManager packageManager = activity.getPackageManager();
            String packageName = activity.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = packageInfo.signingInfo;
                if (signingInfo == null)
                    return new byte[0];
                Signature[] signatures;
                if (signingInfo.hasMultipleSigners()) {
                    signatures = signingInfo.getApkContentsSigners();
                } else {
                    signatures = signingInfo.getSigningCertificateHistory();
                }
                if (signatures != null && signatures.length > 0)
                    return signatures[0].toByteArray();
            } else {
                @SuppressLint("PackageManagerGetSignatures")
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (packageInfo.signatures != null && packageInfo.signatures.length > 0)
                    return packageInfo.signatures[0].toByteArray();
            }
        } catch (Exception ignored) {

        }
        return new byte[0];
    }

    /**
     * Returns the size in bytes of the partition holding path. File.getTotalSpace gives 0 when the
     * path does not name an existing location, the same as an empty path.
     */
    public static long getStorageTotalBytes(String path) {
        if (TextUtils.isEmpty(path))
            return 0;
        try {
            return new File(path).getTotalSpace();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * getUsableSpace counts bytes this app can write, which can be less than the partition's raw
     * free space; it is 0 for a nonexistent path.
     */
    public static long getStorageAvailBytes(String path) {
        if (TextUtils.isEmpty(path))
            return 0;
        try {
            return new File(path).getUsableSpace();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Returns the absolute path of the system data directory, or an empty string.
     */
    public static String getDataDirectory() {
        File directory = Environment.getDataDirectory();
        return directory == null ? "" : directory.getAbsolutePath();
    }

    /**
     * Returns the absolute path of the primary shared external storage root, or an empty string.
     */
    public static String getExternalStorageDirectoryPath() {
        File directory = Environment.getExternalStorageDirectory();
        return directory == null ? "" : directory.getAbsolutePath();
    }

    /**
     * Real metrics cover the whole physical display, including areas behind system bars, not just
     * the app window. The JSON holds pixel sizes, density values and dpi values. Any exception
     * gives an empty string.
     */
    public static String getDefaultDisplayRealMetrics() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return "";
        try {
            WindowManager windowManager = activity.getWindowManager();
            if (windowManager == null || windowManager.getDefaultDisplay() == null)
                return "";
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(dm);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("widthPixels", dm.widthPixels);
            jsonObject.put("heightPixels", dm.heightPixels);
            jsonObject.put("density", dm.density);
            jsonObject.put("densityDpi", dm.densityDpi);
            jsonObject.put("scaledDensity", dm.scaledDensity);
            jsonObject.put("xdpi", dm.xdpi);
            jsonObject.put("ydpi", dm.ydpi);
            return jsonObject.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Catches Throwable so that a failure inside the Play services library, including a missing
     * class, yields false instead of reaching the caller.
     */
    public static boolean isGooglePlayServicesAvailable() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return false;
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Asks AlarmManager to start the launcher activity after delayMs, with negative delays treated
     * as 0. Returns true once the alarm is set. The current process keeps running; this method
     * only schedules the launch. RTC alarms do not wake a sleeping device, so the launch may come
     * later than requested.
     */
    public static boolean relaunch(long delayMs) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return false;
        try {
            Context context = activity.getApplicationContext();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent == null)
                return false;
            // NEW_TASK together with CLEAR_TASK makes the launch replace any existing task with a
            // fresh one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The fixed request code with FLAG_CANCEL_CURRENT makes a repeated call replace the
            // previous pending launch. FLAG_IMMUTABLE is required for PendingIntents on apps
            // targeting API 31 and above.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 7982, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null)
                return false;
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + Math.max(0, delayMs), pendingIntent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Shows the dialog on the UI thread. The positive button is always present and defaults to the
     * system OK text; negative and neutral buttons appear only when given text. Each click sends
     * identifier to the matching onAlertDialog...ButtonClick method so Unity can match the reply
     * to its request.
     */
    public static void showAlertDialog(final String title, final String content, final String positiveText,
                                       final String negativeText, final String neutralText,
                                       final String identifier) {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    if (!TextUtils.isEmpty(title))
                        builder.setTitle(title);
                    if (!TextUtils.isEmpty(content))
                        builder.setMessage(content);
                    builder.setPositiveButton(TextUtils.isEmpty(positiveText) ? activity.getString(android.R.string.ok)
                                    : positiveText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendUnityMessage("onAlertDialogPositiveButtonClick", identifier);
                                }
                            });
                    if (!TextUtils.isEmpty(negativeText)) {
                        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendUnityMessage("onAlertDialogNegativeButtonClick", identifier);
                            }
                        });
                    }
                    if (!TextUtils.isEmpty(neutralText)) {
                        builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendUnityMessage("onAlertDialogNeutralButtonClick", identifier);
                            }
                        });
                    }
                    // Back presses and outside touches cannot dismiss the dialog, so it closes
                    // only through a button, and every button reports to Unity.
                    builder.setCancelable(false);
                    builder.show();
                } catch (RuntimeException ignored) {
                }
            }
        });
    }

    public static void gotoApplicationDetailsSettings() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return;
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package:<name>" URI selects this app's settings page.
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * AdvertisingIdClient.getAdvertisingIdInfo blocks and throws on the main thread, so the lookup
     * runs on a new thread and the JSON is delivered through onGetAdvertisingId.
     */
    public static void getAdvertisingId() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendUnityMessage("onGetAdvertisingId", buildAdvertisingIdJson());
            }
        }).start();
    }

    /**
     * Runs the blocking lookup on the calling thread. From the main thread the client throws, and
     * that shows up as the "Exception" key in the returned JSON.
     */
    public static String getAdvertisingIdSync() {
        return buildAdvertisingIdJson();
    }

    /**
     * Uses the same check as isGooglePlayServicesAvailable, since the identifier comes from Play
     * services.
     */
    public static boolean isAdvertisingIdProviderAvailable() {
        return isGooglePlayServicesAvailable();
    }

    /**
     * Always returns JSON. On success it holds AdvertisingId (empty when null),
     * IsLimitAdTrackingEnabled and ProviderPackageName. On failure it holds only "Exception" with
     * the throwable's class name and message. Catching Throwable also covers a missing Play
     * services library.
     */
    private static String buildAdvertisingIdJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null) {
                jsonObject.put("Exception", "currentActivity is null");
                return jsonObject.toString();
            }
            AdvertisingIdClient.Info advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
            String advertisingId = advertisingInfo == null ? null : advertisingInfo.getId();
            jsonObject.put("AdvertisingId", advertisingId == null ? "" : advertisingId);
            jsonObject.put("IsLimitAdTrackingEnabled", advertisingInfo != null && advertisingInfo.isLimitAdTrackingEnabled());
            jsonObject.put("ProviderPackageName", "com.google.android.gms.ads.identifier");
        } catch (Throwable t) {
            try {
                jsonObject.put("Exception", t.getClass().getName() + ": " + t.getMessage());
            } catch (JSONException ignored) {
            }
        }
        return jsonObject.toString();
    }

    /**
     * Requests a ReviewInfo, then launches the review flow with it, and reports through
     * onInAppReviewCallback. RequestFailure is true when there is no activity, setup throws, or
     * requestReviewFlow fails. LaunchFailure is true when launchReviewFlow fails. Both false means
     * the flow finished without error.
     */
    public static void requestInAppReview() {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            sendInAppReviewResult(true, false, "IllegalStateException", "currentActivity is null");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ReviewManager reviewManager = ReviewManagerFactory.create(activity);
                    reviewManager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                        @Override
                        public void onComplete(Task<ReviewInfo> request) {
                            if (!request.isSuccessful()) {
                                sendInAppReviewResult(true, false, exceptionType(request), exceptionMessage(request));
                                return;
                            }
                            // getResult is read only after isSuccessful was checked, so the
                            // ReviewInfo is present here.
                            reviewManager.launchReviewFlow(activity, request.getResult())
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(Task<Void> launch) {
                                            if (launch.isSuccessful())
                                                sendInAppReviewResult(false, false, "", "");
                                            else
                                                sendInAppReviewResult(false, true, exceptionType(launch), exceptionMessage(launch));
                                        }
                                    });
                        }
                    });
                } catch (Throwable t) {
                    sendInAppReviewResult(true, false, t.getClass().getName(), t.getMessage());
                }
            }
        });
    }

    /**
     * Returns the fully qualified class name of the task's exception, or an empty string when
     * there is none.
     */
    private static String exceptionType(Task<?> task) {
        Exception exception = task.getException();
        return exception == null ? "" : exception.getClass().getName();
    }

    /**
     * String.valueOf turns a null exception message into the text "null"; the exception itself
     * being absent gives an empty string.
     */
    private static String exceptionMessage(Task<?> task) {
        Exception exception = task.getException();
        return exception == null ? "" : String.valueOf(exception.getMessage());
    }

    /**
     * Builds the four-key review result JSON, with null strings written as empty. The
     * JSONException catch keeps any keys already written. sendUnityMessage drops the result when
     * no receiver name is set.
     */
    private static void sendInAppReviewResult(boolean requestFailure, boolean launchFailure,
                                              String exceptionType, String exceptionMessage) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("RequestFailure", requestFailure);
            jsonObject.put("LaunchFailure", launchFailure);
            jsonObject.put("ExceptionType", exceptionType == null ? "" : exceptionType);
            jsonObject.put("ExceptionMessage", exceptionMessage == null ? "" : exceptionMessage);
        } catch (JSONException ignored) {
        }
        sendUnityMessage("onInAppReviewCallback", jsonObject.toString());
    }
}
