// Stand-in for WebRTC's native engine (plain Java, no media).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private double volume = 1.0;

    AudioTrack(String id) {
        super(id);
    }

    /** Playout gain of a remote track; kept, since nothing is played. */
    public synchronized void setVolume(double volume) {
        checkNotDisposed();
        this.volume = volume;
    }
}
