package org.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** No native library is loaded on the JVM, so each class takes its own fallback path. */
public class NativeFallbackTest {
    @Test
    public void netEqConfigFallsBackToTheDefaultLevel() {
        NetEqConfig.setPostponeDecodingLevel(150);
        assertEquals(10, NetEqConfig.getPostponeDecodingLevel());
    }

    @Test
    public void vadAndEncoderReportTheMissingLibraryAsIllegalState() {
        IllegalStateException vad = assertThrows(IllegalStateException.class, BuiltinWebrtcVad::new);
        assertTrue(vad.getCause() instanceof UnsatisfiedLinkError);

        // The config is checked first, so a bad one never reaches the native side.
        assertThrows(IllegalArgumentException.class, () -> new BuiltinAudioOpusEncoder(20, 111, 44100, 1, 0, 5, 32000));
        IllegalStateException encoder = assertThrows(IllegalStateException.class,
                () -> new BuiltinAudioOpusEncoder(20, 111, 48000, 1, 0, 5, 32000));
        assertTrue(encoder.getCause() instanceof UnsatisfiedLinkError);
    }
}
