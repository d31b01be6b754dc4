// Stand-in for WebRTC's native engine (plain Java, no media).
package org.webrtc;

/** Identity equals on purpose: callers key tracks by identity. */
public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private final String id;
    private boolean enabled = true;
    private boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public synchronized String id() {
        checkNotDisposed();
        return id;
    }

    public synchronized boolean setEnabled(boolean enable) {
        checkNotDisposed();
        enabled = enable;
        return true;
    }

    public synchronized void dispose() {
        checkNotDisposed();
        disposed = true;
    }

    public synchronized boolean isDisposed() {
        return disposed;
    }

    void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("MediaStreamTrack has been disposed.");
        }
    }
}
