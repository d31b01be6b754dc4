package com.ixtefen.android.vodka.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final android.media.AudioManager platform =
            (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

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
    public void routeFollowsHeadsetBroadcastsAndMicrophoneMode() throws Exception {
        AudioManager audioManager = new AudioManager(context);
        BlockingQueue<String> previousRoutes = new LinkedBlockingQueue<>();
        audioManager.setHeadsetRouteChangedListener(previousRoutes::add);
        audioManager.onChannelJoined(null);
        idle(0);
        assertEquals("speaker_normal", audioManager.getAudioRouteKey());

        audioManager.setMicrophoneEnabledFlag(true);
        AtomicInteger applied = new AtomicInteger();
        AtomicInteger completed = new AtomicInteger();
        audioManager.applyMicrophoneAudioRouteStateAsync(true, "test", applied::incrementAndGet, completed::incrementAndGet);
        idle(0);
        assertEquals("speaker_communication", audioManager.getAudioRouteKey());
        assertEquals(android.media.AudioManager.MODE_IN_COMMUNICATION, platform.getMode());
        assertTrue(platform.isSpeakerphoneOn());
        assertEquals(1, applied.get());

        // A wired headset takes over from the loudspeaker once its plug broadcast settles.
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        plugWiredHeadset(headset, true);
        assertEquals("wired_communication", audioManager.getAudioRouteKey());
        assertTrue(audioManager.isHeadsetAudioRouteActiveOrExpected());
        assertFalse(platform.isSpeakerphoneOn());
        assertEquals("speaker_communication", previousRoutes.poll(5, TimeUnit.SECONDS));

        plugWiredHeadset(headset, false);
        assertEquals("speaker_communication", audioManager.getAudioRouteKey());
        assertFalse(audioManager.isHeadsetAudioRouteActiveOrExpected());
        assertEquals("wired_communication", previousRoutes.poll(5, TimeUnit.SECONDS));

        // A cancelled update changes nothing but still completes.
        audioManager.applyMicrophoneAudioRouteStateAsync(false, "test", applied::incrementAndGet, completed::incrementAndGet);
        audioManager.cancelPendingAudioRouteUpdates();
        idle(0);
        assertEquals(1, applied.get());
        assertEquals(2, completed.get());
        assertEquals("speaker_communication", audioManager.getAudioRouteKey());

        // After leaving, plug broadcasts no longer reach the route and the platform is back to normal.
        audioManager.onChannelLeft();
        idle(0);
        assertEquals(android.media.AudioManager.MODE_NORMAL, platform.getMode());
        assertFalse(audioManager.isMicrophoneEnabled());
        plugWiredHeadset(headset, true);
        assertEquals("speaker_normal", audioManager.getAudioRouteKey());
    }
}
