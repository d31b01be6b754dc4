/*
 * Runs voice activity detection on 16-bit PCM frames through a native handle. Calls go in order:
 * constructor, then init, which sizes a reusable direct buffer for one frame and initialises the
 * native state, optionally setMode, then process once per frame. process throws until init has
 * run. After dispose zeroes the handle, init, setMode and process throw, while dispose and
 * isDisposed do not.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BuiltinWebrtcVad {
    private static final String TAG = "BuiltinWebrtcVad";
    /**
     * Reused by every process call; init sizes it to one frame of 16-bit samples.
     */
    private ByteBuffer directBuffer;
    /**
     * Counts samples per frame, not bytes.
     */
    private int frameSize;
    private long nativeVad;

    private static native long nativeCreateVad();

    private static native void nativeDisposeVad(long handle);

    private static native int nativeInitVad(long handle);

    private static native int nativeProcess(long handle, int sampleRate, ByteBuffer audioFrame, int frameLength);

    private static native int nativeSetMode(long handle, int mode);

    public BuiltinWebrtcVad() {
        try {
            this.nativeVad = nativeCreateVad();
            if (this.nativeVad == 0) {
                throw new IllegalStateException("WebrtcVad native create returned null handle.");
            }
        } catch (UnsatisfiedLinkError err) {
            throw new IllegalStateException("WebrtcVad native library is unavailable.", err);
        }
    }

    public void init(int sampleRate, int frameSizeMs) {
        checkVadExists();
        if (!isValidSampleRate(sampleRate) || !(frameSizeMs == 10 || frameSizeMs == 20 || frameSizeMs == 30)) {
            throw new IllegalArgumentException("Invalid VAD config: sampleRate=" + sampleRate + ", frameMs=" + frameSizeMs);
        }
        // Example: 16000 Hz and 20 ms give 320 samples and a 640-byte buffer; calling init again
        // replaces the buffer with one of the new size.
        this.frameSize = (sampleRate * frameSizeMs) / 1000;
        this.directBuffer = ByteBuffer.allocateDirect(this.frameSize * 2).order(ByteOrder.nativeOrder());
        int ret = 0;
        try {
            ret = nativeInitVad(this.nativeVad);
            // A nonzero native result raises IllegalStateException, which the catch below lets
            // through because it only catches UnsatisfiedLinkError.
            if (ret != 0) {
                throw new IllegalStateException("WebrtcVad init failed: " + ret);
            }
        } catch (UnsatisfiedLinkError err) {
            throw new IllegalStateException("WebrtcVad native init is unavailable.", err);
        }
    }

    public void setMode(int mode) {
        checkVadExists();
        // Modes 0 to 3 are accepted; a nonzero native result is reported as
        // IllegalArgumentException.
        if (mode < 0 || mode > 3) {
            throw new IllegalArgumentException("Invalid VAD mode: " + mode);
        }
        int ret = 0;
        try {
            ret = nativeSetMode(this.nativeVad, mode);
            if (ret != 0) {
                throw new IllegalArgumentException("WebrtcVad setMode failed: " + ret);
            }
        } catch (UnsatisfiedLinkError err) {
            throw new IllegalStateException("WebrtcVad native setMode is unavailable.", err);
        }
    }

    public int process(int sampleRate, byte[] audioFrame, int frameLength) {
        checkVadExists();
        if (this.directBuffer == null || this.frameSize <= 0) {
            throw new IllegalStateException("BuiltinWebrtcVad has not been initialized.");
        } else if (!isValidSampleRate(sampleRate) || frameLength <= 0 || audioFrame == null || audioFrame.length != frameLength * 2 || frameLength * 2 > this.directBuffer.capacity()) {
            throw new IllegalArgumentException("Audio frame size mismatch. Expected " + (frameLength * 2) + " bytes");
        } else {
            // clear resets the position so each frame is written from the start, overwriting the
            // previous frame.
            this.directBuffer.clear();
            this.directBuffer.put(audioFrame);
            try {
                // The native result is returned unchanged.
                return nativeProcess(this.nativeVad, sampleRate, this.directBuffer, frameLength);
            } catch (UnsatisfiedLinkError err) {
                throw new IllegalStateException("WebrtcVad native process is unavailable.", err);
            }
        }
    }

    public void dispose() {
        long handle = this.nativeVad;
        // Repeated calls do nothing; the handle is zeroed even when native disposal fails, and
        // that failure is only logged.
        if (handle != 0) {
            try {
                nativeDisposeVad(handle);
            } catch (RuntimeException | UnsatisfiedLinkError err) {
                Logging.w(TAG, "WebrtcVad native dispose failed.", err);
            }
            this.nativeVad = 0;
        }
    }

    public boolean isDisposed() {
        return this.nativeVad == 0;
    }

    private void checkVadExists() {
        if (this.nativeVad == 0) {
            throw new IllegalStateException("BuiltinWebrtcVad has been disposed.");
        }
    }

    private static boolean isValidSampleRate(int sampleRate) {
        return sampleRate == 8000 || sampleRate == 16000 || sampleRate == 32000 || sampleRate == 48000;
    }
}
