/*
 * Checks that SpeakerDetectorBuiltin keeps its scaled silence threshold when null configs follow a
 * real one, and that SpeakingStatusOptimizer forwards every status change when its delayed stop
 * runs at once.
 */
package com.ixtefen.android.vodka.engine;

import static org.junit.Assert.assertEquals;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.audio.JavaAudioDeviceModule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeakerDetectorBuiltinTest {
    @Test
    public void nullConfigsKeepTheScaledThresholds() throws Exception {
        SpeakerDetectorBuiltin detector = new SpeakerDetectorBuiltin(
                JavaAudioDeviceModule.builder(RuntimeEnvironment.getApplication()).createAudioDeviceModule(),
                16000, 30, 10, null);
        // The default builtin silence threshold 35 is scaled by 10 / 30 to 12.
        detector.applyConfig(new VodkaNetConfigs());
        // Two null configs in a row must leave the threshold as the real config set it, neither
        // resetting it nor scaling it again.
        detector.applyConfig(null);
        detector.applyConfig(null);
        // silenceThresholdMs is private, so reflection reads it; 35 × 10 / 30 is about 11.67, so
        // the expected 12 shows the scaled value is not truncated.
        Field silence = SpeakerDetectorBuiltin.class.getDeclaredField("silenceThresholdMs");
        silence.setAccessible(true);
        assertEquals(12, silence.getInt(detector));
        detector.dispose();
    }

    @Test
    public void signalingStopRunningAtOnceIsStillSent() {
        // A zero hangover whose stop runs as soon as it is scheduled.
        List<Boolean> sent = new ArrayList<>();
        // The scheduler runs each task inline and returns no future, so a stop scheduled with zero
        // hangover takes effect before updateStatus returns.
        SpeakingStatusOptimizer optimizer = new SpeakingStatusOptimizer(sent::add, (task, delay, unit) -> {
            task.run();
            return null;
        });
        optimizer.setHangoverDelayMs(0);
        optimizer.updateStatus(true);
        optimizer.updateStatus(false);
        optimizer.updateStatus(true);
        assertEquals(Arrays.asList(true, false, true), sent);
    }
}
