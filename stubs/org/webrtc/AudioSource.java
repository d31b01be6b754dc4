// Stand-in for WebRTC's native engine (plain Java, no media).
package org.webrtc;

/** Holds the audio-processing constraints the local track is captured with; no audio flows. */
public class AudioSource {
    private MediaConstraints constraints;
    private boolean disposed;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public synchronized void updateConstraints(MediaConstraints constraints) {
        checkNotDisposed();
        this.constraints = constraints;
    }

    public synchronized boolean isDisposed() {
        return disposed;
    }

    public synchronized void dispose() {
        checkNotDisposed();
        disposed = true;
        constraints = null;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("MediaSource has been disposed.");
        }
    }
}
