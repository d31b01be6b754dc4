/*
 * Checks SdpCompressionUtil's round trip. buildSessionDescription compresses an SDP only when
 * asked and only when the result is shorter, and records that in sdpIsCompressed.
 * decodeSessionDescription restores the text or rejects a compressed field that does not inflate.
 * The compressed form is Base64 over zlib bytes, which the corrupt-input test builds by hand.
 */
package com.ixtefen.android.vodka.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import protocommon.Common;

@RunWith(RobolectricTestRunner.class)
public class SdpCompressionUtilTest {
    /**
     * Two audio sections with the same lines give the compressor repetition to remove, so the
     * encoded form comes out shorter.
     */
    private static final String SDP = "v=0\r\no=- 4611731400430051336 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "a=group:BUNDLE 0 1 2\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendonly\r\n"
            + "a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\na=recvonly\r\n"
            + "a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n"
            + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:2\r\n";

    @Test
    public void compressedSdpDecodesToTheOriginal() {
        Common.RTCSessionDescription encoded = SdpCompressionUtil.buildSessionDescription(
                Common.EVoiceService.SDP.SDP_OFFER, SDP, true);

        assertTrue(encoded.getSdpIsCompressed());
        assertTrue(encoded.getSdp().length() < SDP.length());
        assertEquals(Common.EVoiceService.SDP.SDP_OFFER, encoded.getType());
        // Decoding must give back the exact text, including every CRLF.
        assertEquals(SDP, SdpCompressionUtil.decodeSessionDescription(encoded));
    }

    @Test
    public void sdpStaysPlainWhenCompressionIsOffOrNotShorterOrEmpty() {
        Common.EVoiceService.SDP answer = Common.EVoiceService.SDP.SDP_ANSWER;
        Common.RTCSessionDescription off = SdpCompressionUtil.buildSessionDescription(answer, SDP, false);
        // "v=0" is too short for compression to pay off, so it is kept as plain text despite the
        // flag.
        Common.RTCSessionDescription tiny = SdpCompressionUtil.buildSessionDescription(answer, "v=0", true);
        // A null SDP becomes an empty, uncompressed field.
        Common.RTCSessionDescription none = SdpCompressionUtil.buildSessionDescription(answer, null, true);

        assertFalse(off.getSdpIsCompressed());
        assertEquals(SDP, SdpCompressionUtil.decodeSessionDescription(off));
        assertFalse(tiny.getSdpIsCompressed());
        assertEquals("v=0", SdpCompressionUtil.decodeSessionDescription(tiny));
        assertFalse(none.getSdpIsCompressed());
        assertEquals("", none.getSdp());
        // A null description decodes to an empty string.
        assertEquals("", SdpCompressionUtil.decodeSessionDescription(null));
    }

    @Test
    public void corruptCompressedSdpIsRejected() {
        String good = SdpCompressionUtil.buildSessionDescription(Common.EVoiceService.SDP.SDP_OFFER, SDP, true).getSdp();
        // The field is Base64 without line breaks over zlib data; cutting the bytes in half leaves
        // an unfinished stream.
        byte[] zlib = Base64.decode(good, Base64.NO_WRAP);
        byte[] truncated = Arrays.copyOf(zlib, zlib.length / 2);
        // Plain SDP text in Base64 has no zlib header, so it cannot be inflated either.
        String notZlib = Base64.encodeToString(SDP.getBytes(), Base64.NO_WRAP);

        for (String sdp : new String[] {Base64.encodeToString(truncated, Base64.NO_WRAP), notZlib}) {
            Common.RTCSessionDescription value = Common.RTCSessionDescription.newBuilder()
                    .setSdp(sdp).setSdpIsCompressed(true).build();
            // Both inputs are marked compressed, and decoding each must throw
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> SdpCompressionUtil.decodeSessionDescription(value));
        }
    }
}
