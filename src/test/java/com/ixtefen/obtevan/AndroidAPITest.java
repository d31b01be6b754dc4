/*
 * Drives the static AndroidAPI bridge under Robolectric. DeviceSide helpers supply the device
 * side: media store items, a picked file, dialog clicks and a launcher activity. Results come back
 * either as return values or as Unity messages to the game object set by
 * setUnitySendMessageGameObjectName, awaited as "Obj.<method>". That name and currentActivity are
 * static, so setUp sets both and tearDown clears both.
 */
package com.ixtefen.obtevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;
import com.velvitix.crgame.example.DeviceSide;
import com.velvitix.crgame.testing.UnityMessages;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidAPITest {
    @Rule
    public UnityMessages messages = new UnityMessages();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        AndroidAPI.setUnitySendMessageGameObjectName("Obj");
    }

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
        AndroidAPI.setUnitySendMessageGameObjectName(null);
    }

    @Test
    public void deviceAndAppFacts() {
        // The app's own package gives 1 and an unknown one gives -1; without an activity the same
        // call gives 0, as the last test shows.
        assertEquals(1, AndroidAPI.isPackageInstalled("com.velvitix.crgame"));
        assertEquals(-1, AndroidAPI.isPackageInstalled("com.example.absent"));
        // With an empty first argument, one meta-data key reads back as an int and as the same
        // digits in a string.
        assertEquals(12451000, AndroidAPI.getAndroidManifestMetaData_Int("", "com.google.android.gms.version"));
        assertEquals("12451000", AndroidAPI.getAndroidManifestMetaData_String("", "com.google.android.gms.version"));
        // The two decoders differ only in the hardware flag. The lookup ignores the case of the
        // mime type. The third argument picks hardware or software, and with the second argument
        // true neither codec is returned.
        addDecoder("hw.aac.decoder", true);
        addDecoder("sw.aac.decoder", false);
        assertArrayEquals(new String[]{"hw.aac.decoder"}, AndroidAPI.getCodecsForMediaFormat_MimeType("AUDIO/MP4A-LATM", false, true));
        assertArrayEquals(new String[]{"sw.aac.decoder"}, AndroidAPI.getCodecsForMediaFormat_MimeType("audio/mp4a-latm", false, false));
        assertEquals(0, AndroidAPI.getCodecsForMediaFormat_MimeType("audio/mp4a-latm", true, true).length);
    }

    /**
     * Registers with the shadow codec list a codec whose capabilities hold a 44100 Hz stereo AAC
     * format.
     */
    private static void addDecoder(String name, boolean hardware) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsHardwareAccelerated(hardware)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)).build()).build());
    }

    @Test
    public void permissions() {
        // These match PackageManager's values: -1 for denied, 0 for granted.
        assertEquals(-1, AndroidAPI.checkPermission(Manifest.permission.CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(0, AndroidAPI.checkPermission(Manifest.permission.CAMERA));
        // The rationale stays false until the shadow package manager is told to show it for that
        // permission.
        assertFalse(AndroidAPI.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertTrue(AndroidAPI.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void saveImageToAlbumReportsTheNewItem() throws Exception {
        File stored = File.createTempFile("saved", ".png");
        // Ties the next media store item to the temp file and returns the item string that the
        // Unity reply is compared with.
        String item = DeviceSide.mediaStore(stored.getPath());
        // The title " a/b " is trimmed and its slash replaced, giving the display name a_b.png,
        // while the three bytes land in the temp file.
        AndroidAPI.saveImageToAlbum(new byte[]{1, 2, 3}, " a/b ", "d");
        assertEquals(item, messages.await("Obj.onSaveImageToAlbumResult", 5000));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(stored.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals("a_b.png", inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // Saving an empty image reports an empty string.
        AndroidAPI.saveImageToAlbum(new byte[0], "x", null);
        assertEquals("", messages.await("Obj.onSaveImageToAlbumResult", 5000));
    }

    @Test
    public void pickerCopiesThePickedItem() throws Exception {
        // With no object name set, no picker activity is started.
        AndroidAPI.setUnitySendMessageGameObjectName(null);
        AndroidAPI.selectVideoFromAlbum();
        assertNull(shadowOf(activity).peekNextStartedActivity());
        AndroidAPI.setUnitySendMessageGameObjectName("Obj");
        AndroidAPI.selectVideoFromAlbum();
        assertTrue(DeviceSide.started().contains("typ=video/*"));
        File picked = File.createTempFile("clip", ".bin");
        Files.write(picked.toPath(), new byte[]{9, 8, 7});
        // Once the file is picked, the plugin sends the path of a copy ending in .mp4, holding the
        // same three bytes.
        DeviceSide.pick(picked.getPath());
        String path = messages.await("Obj.OnSelectedVideoFromAlbum", 5000);
        assertTrue(path, path.endsWith(".mp4"));
        assertArrayEquals(new byte[]{9, 8, 7}, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void filesAndIntents() throws Exception {
        File file = new File(activity.getCacheDir(), "shot.png");
        Files.write(file.toPath(), new byte[]{1});
        String uri = "content://com.velvitix.crgame.obtevan.fileprovider/cache/shot.png";
        // An existing cache file maps to a FileProvider content Uri, while a missing one gives an
        // empty string.
        assertEquals(uri, AndroidAPI.convertFilePathToUri(file.getPath(), null));
        assertEquals("", AndroidAPI.convertFilePathToUri(file.getPath() + ".missing", null));
        // A missing file makes sendIntent return false. With the real file, the send intent is
        // wrapped under EXTRA_INTENT, carries the Uri under EXTRA_STREAM, and turns the JSON
        // number 2 into the string extra "2".
        assertFalse(AndroidAPI.sendIntent("t", null, null, true, file.getPath() + ".missing", null, null, null));
        assertTrue(AndroidAPI.sendIntent("t", "image/png", Intent.EXTRA_STREAM, true, file.getPath(), null, null, "{\"k\":2}"));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Uri.parse(uri), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("2", send.getStringExtra("k"));
        // Broadcast extras from JSON become string extras in the same way; get(0) is the first
        // broadcast the application recorded.
        AndroidAPI.sendBroadcast("com.velvitix.crgame", "com.velvitix.crgame.PING", "{\"n\":1}");
        Intent broadcast = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("1", broadcast.getStringExtra("n"));
    }

    @Test
    public void dialogRelaunchAndSettings() {
        // The positive button is null; idling shows the dialog, and a neutral click sends the id
        // "id7" back as its payload.
        AndroidAPI.showAlertDialog("T", "C", null, "No", "Later", "id7");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Later", DeviceSide.click("neutral"));
        assertEquals("id7", messages.await("Obj.onAlertDialogNeutralButtonClick", 5000));
        // relaunch gives false until DeviceSide.launcher() provides a launch activity; it then
        // gives true and schedules an RTC alarm, not a wakeup one.
        assertFalse(AndroidAPI.relaunch(500));
        DeviceSide.launcher();
        assertTrue(AndroidAPI.relaunch(500));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(AlarmManager.RTC, shadowOf(alarms).getNextScheduledAlarm().getType());
        // Opens the app details screen with a package: Uri of the app's own package.
        AndroidAPI.gotoApplicationDetailsSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.velvitix.crgame", settings.getDataString());
    }

    @Test
    public void googleServicesAnswerAsOnADeviceWithoutThem() {
        // Without Play services, the advertising id reply names the not-available exception, and
        // the in-app review reports a request failure but no launch failure.
        assertFalse(AndroidAPI.isGooglePlayServicesAvailable());
        AndroidAPI.getAdvertisingId();
        assertTrue(messages.await("Obj.onGetAdvertisingId", 5000).contains("GooglePlayServicesNotAvailableException"));
        AndroidAPI.requestInAppReview();
        assertTrue(messages.await("Obj.onInAppReviewCallback", 5000).startsWith("{\"RequestFailure\":true,\"LaunchFailure\":false"));
    }

    @Test
    public void withoutAnActivityCallsRefuse() {
        // Each call has its own answer with no activity: 0 for installed, -1 for permission, ""
        // for the Uri, false for sendIntent, a JSON exception for the id, and an
        // IllegalStateException in the review callback.
        UnityPlayer.currentActivity = null;
        assertEquals(0, AndroidAPI.isPackageInstalled("com.velvitix.crgame"));
        assertEquals(-1, AndroidAPI.checkPermission(Manifest.permission.CAMERA));
        assertEquals("", AndroidAPI.convertFilePathToUri("/tmp", null));
        assertFalse(AndroidAPI.sendIntent("t", null, null, false, "m", null, null, null));
        assertEquals("{\"Exception\":\"currentActivity is null\"}", AndroidAPI.getAdvertisingIdSync());
        AndroidAPI.requestInAppReview();
        assertEquals("{\"RequestFailure\":true,\"LaunchFailure\":false,\"ExceptionType\":\"IllegalStateException\","
                + "\"ExceptionMessage\":\"currentActivity is null\"}", messages.await("Obj.onInAppReviewCallback", 1000));
    }
}
