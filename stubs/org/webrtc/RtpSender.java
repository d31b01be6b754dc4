// Stand-in for WebRTC's native engine (plain Java, no media).
package org.webrtc;

public class RtpSender {
    private MediaStreamTrack track;

    RtpSender() {
    }

    public synchronized boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        if (track != null && track.isDisposed()) {
            return false;
        }
        this.track = track;
        return true;
    }

    synchronized MediaStreamTrack track() {
        return track;
    }
}
