/*
 * Tests the SDK's AudioManager against Robolectric's shadow of the platform audio manager. Each
 * test joins with null, sets the microphone flag and applies the microphone route, then changes
 * the devices. Plugging or unplugging a wired headset must move the communication route between
 * the loudspeaker and the headset, and must tell the listener which route was left. A Bluetooth
 * disconnect from some other device must leave an SCO headset as the communication device.
 */
package com.ixtefen.android.vodka.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The platform audio manager, whose shadow adds and removes devices and whose speakerphone and
     * communication device are checked after route changes.
     */
    private final android.media.AudioManager platform =
            (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Changes the shadow's output devices first and only then broadcasts ACTION_HEADSET_PLUG with
     * state 1 or 0. This way the device list already matches when the broadcast is handled.
     * Running 400 ms of main-looper time lets the plug handling settle.
     */
    private void plugWiredHeadset(AudioDeviceInfo device, boolean plugged) {
        if (plugged) {
            shadowOf(platform).addOutputDevice(device, false);
        } else {
            shadowOf(platform).removeOutputDevice(device, false);
        }
        context.sendBroadcast(new Intent(android.media.AudioManager.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
        idle(400);
    }

    @Test
    public void wiredHeadsetPlugSwitchesTheCommunicationRoute() throws Exception {
        AudioManager audioManager = new AudioManager(context);
        BlockingQueue<String> previousRoutes = new LinkedBlockingQueue<>();
        audioManager.setHeadsetRouteChangedListener(previousRoutes::add);
        audioManager.onChannelJoined(null);
        audioManager.setMicrophoneEnabledFlag(true);
        // With the microphone flag set and no headset present, applying the route and running due
        // looper tasks settles on the loudspeaker route.
        audioManager.applyMicrophoneAudioRouteStateAsync(true, "test", () -> { }, () -> { });
        idle(0);
        assertEquals("speaker_communication", audioManager.getAudioRouteKey());

        // A wired headset takes over from the loudspeaker once its plug broadcast settles.
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        plugWiredHeadset(headset, true);
        assertEquals("wired_communication", audioManager.getAudioRouteKey());
        assertTrue(audioManager.isHeadsetAudioRouteActiveOrExpected());
        assertFalse(platform.isSpeakerphoneOn());
        // The listener gets the key of the route that was left: the speaker route on plug, and the
        // wired route on unplug.
        assertEquals("speaker_communication", previousRoutes.poll(5, TimeUnit.SECONDS));

        plugWiredHeadset(headset, false);
        assertEquals("speaker_communication", audioManager.getAudioRouteKey());
        assertFalse(audioManager.isHeadsetAudioRouteActiveOrExpected());
        assertEquals("wired_communication", previousRoutes.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void anotherBluetoothDeviceLeavingKeepsTheHeadsetRoute() {
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        // The SCO headset is available before the AudioManager is created, so the first route
        // applied is Bluetooth.
        shadowOf(platform).setAvailableCommunicationDevices(Collections.singletonList(headset));
        AudioManager audioManager = new AudioManager(context);
        audioManager.onChannelJoined(null);
        audioManager.setMicrophoneEnabledFlag(true);
        audioManager.applyMicrophoneAudioRouteStateAsync(true, "test", () -> { }, () -> { });
        idle(0);
        assertEquals("bluetooth_communication", audioManager.getAudioRouteKey());
        assertEquals(headset, platform.getCommunicationDevice());

        // A watch, not the headset, drops its link during the call.
        BluetoothDevice watch = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The ACL disconnect names a device other than the headset, so the communication device
        // must stay the headset.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, watch));
        idle(0);
        assertEquals(headset, platform.getCommunicationDevice());
    }
}
