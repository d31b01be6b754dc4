/*
 * Encodes 16-bit PCM frames to Opus through a native encoder handle and keeps an RTP timestamp
 * that advances by one frame's worth after each call. The constructor validates the config and
 * creates the handle. Both encode overloads copy their input into a direct buffer, hand it to
 * nativeEncodeSafely with the current timestamp, then advance the timestamp. A zero handle marks
 * disposal, after which encode throws, while dispose may be repeated.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BuiltinAudioOpusEncoder {
    private static final String TAG = "BuiltinAudioOpusEncoder";
    /**
     * Only MODE_AUDIO and MODE_VOIP pass the constructor's mode check.
     */
    public static final int MODE_AUDIO = 1;
    public static final int MODE_VOIP = 0;
    private final int channels;
    private final int frameSizeMs;
    private long nativeEncoder;
    /**
     * Passed to every native encode call; starts at 0 and, being an int, wraps on overflow after
     * enough frames.
     */
    private int rtpTimestamp;
    private final int sampleRate;

    private static native long nativeCreateAudioOpusEncoder(int frameSizeMs, int payloadType, int sampleRate, int channels, int mode, int complexity, int bitrate);

    private static native void nativeDisposeAudioOpusEncoder(long handle);

    private static native byte[] nativeEncode(long handle, int rtpTimestamp, ByteBuffer data, int length);

    public BuiltinAudioOpusEncoder(int frameSizeMs, int payloadType, int sampleRate, int channels, int mode, int complexity, int bitrate) {
        // Accepts frame sizes 10, 20, 40 or 60 ms, sample rates 8, 16, 32 or 48 kHz, mono or
        // stereo, complexity 0 to 10 and a positive bitrate; payloadType goes through unchecked.
        if (!isValidFrameSizeMs(frameSizeMs) || !isValidSampleRate(sampleRate) || ((channels != 1 && channels != 2) || ((mode != MODE_VOIP && mode != MODE_AUDIO) || complexity < 0 || complexity > 10 || bitrate <= 0))) {
            throw new IllegalArgumentException("Invalid Opus encoder config: frameSizeMs=" + frameSizeMs + ", sampleRate=" + sampleRate + ", channels=" + channels + ", mode=" + mode + ", complexity=" + complexity + ", bitrate=" + bitrate);
        }
        this.frameSizeMs = frameSizeMs;
        this.sampleRate = sampleRate;
        this.channels = channels;
        try {
            this.nativeEncoder = nativeCreateAudioOpusEncoder(frameSizeMs, payloadType, sampleRate, channels, mode, complexity, bitrate);
            // A zero handle would read as already disposed, so it is rejected here rather than
            // surfacing later in encode.
            if (this.nativeEncoder == 0) {
                throw new IllegalStateException("AudioOpusEncoder native create returned null handle.");
            }
            this.rtpTimestamp = 0;
        } catch (UnsatisfiedLinkError err) {
            throw new IllegalStateException("AudioOpusEncoder native library is unavailable.", err);
        }
    }

    public byte[] encode(short[] bytes) throws IllegalArgumentException {
        checkAudioOpusEncoderExists();
        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException("bytes is null or empty");
        }
        // Each short takes two bytes, so a 960-sample frame needs a 1920-byte buffer; the short
        // view writes the samples in native order without moving the byte buffer's own position.
        ByteBuffer nativeData = ByteBuffer.allocateDirect(bytes.length * 2).order(ByteOrder.nativeOrder());
        nativeData.clear();
        nativeData.asShortBuffer().put(bytes);
        byte[] encoded = nativeEncodeSafely(nativeData);
        // Example: 20 ms at 48000 Hz stereo adds 20*48000*2/1000 = 1920. The increment comes after
        // encoding, so the native call sees the timestamp of the frame being encoded.
        this.rtpTimestamp += ((this.frameSizeMs * this.sampleRate) * this.channels) / 1000;
        return encoded;
    }

    public byte[] encode(byte[] bytes) throws IllegalArgumentException {
        checkAudioOpusEncoderExists();
        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException("bytes is null or empty");
        } else if (bytes.length % 2 != 0) {
            throw new IllegalArgumentException("len(bytes) %2 !=0");
        } else {
            ByteBuffer nativeData = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.nativeOrder());
            nativeData.put(bytes);
            byte[] encoded = nativeEncodeSafely(nativeData);
            this.rtpTimestamp += ((this.frameSizeMs * this.sampleRate) * this.channels) / 1000;
            return encoded;
        }
    }

    public boolean isDisposed() {
        return this.nativeEncoder == 0;
    }

    public void dispose() {
        // Repeated calls return early on the zero handle; the handle is zeroed even when native
        // disposal fails, and that failure is only logged.
        long handle = this.nativeEncoder;
        if (handle == 0) {
            return;
        }
        try {
            nativeDisposeAudioOpusEncoder(handle);
        } catch (RuntimeException | UnsatisfiedLinkError err) {
            Logging.w(TAG, "AudioOpusEncoder native dispose failed.", err);
        }
        this.nativeEncoder = 0;
    }

    private void checkAudioOpusEncoderExists() {
        if (this.nativeEncoder == 0) {
            throw new IllegalStateException("BuiltinAudioOpusEncoder has been disposed.");
        }
    }

    private byte[] nativeEncodeSafely(ByteBuffer nativeData) {
        try {
            // The length passed is the buffer capacity, which equals the input size in bytes for
            // both encode overloads; a null result becomes an empty array, so callers never
            // receive null.
            byte[] encoded = nativeEncode(this.nativeEncoder, this.rtpTimestamp, nativeData, nativeData.capacity());
            return encoded == null ? new byte[0] : encoded;
        } catch (UnsatisfiedLinkError err) {
            throw new IllegalStateException("AudioOpusEncoder native encode is unavailable.", err);
        }
    }

    private static boolean isValidFrameSizeMs(int frameSizeMs) {
        return frameSizeMs == 10 || frameSizeMs == 20 || frameSizeMs == 40 || frameSizeMs == 60;
    }

    private static boolean isValidSampleRate(int sampleRate) {
        return sampleRate == 8000 || sampleRate == 16000 || sampleRate == 32000 || sampleRate == 48000;
    }
}
