/*
 * Checks that WebRTCEngine builds a new audio device module when, between factory setup and
 * connection creation, the audio manager starts reporting a headset route. The test reads the
 * engine's private fields by reflection to compare the module by identity and to see the AEC
 * choice.
 */
package com.ixtefen.android.vodka.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.ixtefen.android.vodka.audio.AudioManager;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WebRTCEngineTest {
    @Test
    public void headsetRouteCallingForAnotherAecRebuildsTheDeviceModule() throws Exception {
        // A one-element array lets the anonymous AudioManager read a flag that the test changes
        // later.
        boolean[] headset = {false};
        WebRTCEngine engine = new WebRTCEngine(RuntimeEnvironment.getApplication());
        engine.setAudioManager(new AudioManager(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean isHeadsetAudioRouteActiveOrExpected() {
                return headset[0];
            }
        });
        engine.initializePeerConnectionFactory(new VodkaNetConfigs());
        Object module = field(engine, "audioDeviceModule");

        // A headset now calls for AEC NONE, so the next connection gets a new device module.
        headset[0] = true;
        engine.createPeerConnection();
        assertNotSame(module, field(engine, "audioDeviceModule"));
        assertEquals(VodkaNetConfigs.AudioAecAlg.NONE, ((WebRTCAlgs) field(engine, "algs")).getConfiguredAecAlg());
        engine.closeConnection();
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so the named field must be declared
     * there and not in a superclass.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
