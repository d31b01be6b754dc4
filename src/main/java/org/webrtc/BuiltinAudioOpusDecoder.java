/*
 * Wraps a native Opus decoder handle: the constructor creates it, decode copies each encoded
 * payload into a direct buffer and returns the PCM samples produced by the native side, and
 * dispose releases it. A zero handle marks the decoder as disposed, after which decode and dispose
 * throw IllegalStateException.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BuiltinAudioOpusDecoder {
    private long nativeDecoder;

    private static native long nativeCreateAudioOpusDecoder(int sampleRate, int channelCount);

    private static native short[] nativeDecoder(long handle, ByteBuffer data, int length, int sampleRate, int durationMs);

    private static native void nativeDisposeAudioOpusDecoder(long handle);

    public BuiltinAudioOpusDecoder(int sampleRate, int channelCount)
    {
        this.nativeDecoder = nativeCreateAudioOpusDecoder(sampleRate, channelCount);
    }

    public short[] decode(byte[] data, int sampleRate, int durationMs)
    {
        // Empty input returns null before the disposed check, so this path does not throw even on
        // a disposed decoder.
        if(data.length == 0) {
            return null;
        }

        // allocate native heap memory
        checkAudioOpusDecoderExists();
        ByteBuffer nativeData = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());

        // prepare data
        nativeData.put(data);
        short[] pcm = nativeDecoder(this.nativeDecoder, nativeData, data.length, sampleRate, durationMs);

        return pcm;
    }

    public boolean isDisposed() {
        return this.nativeDecoder == 0;
    }

    public void dispose() {
        checkAudioOpusDecoderExists();
        nativeDisposeAudioOpusDecoder(this.nativeDecoder);
        // Zeroing the handle makes later decode and dispose calls fail the disposed check instead
        // of passing the released handle to native code.
        this.nativeDecoder = 0;
    }

    private void checkAudioOpusDecoderExists() {
        if(this.nativeDecoder == 0) {
            throw new IllegalStateException("BuiltinAudioOpusDecoder has been disposed.");
        }
    }

}
