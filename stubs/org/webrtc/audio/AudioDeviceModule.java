// Stand-in for WebRTC's native engine (plain Java, no media).
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();

    void setSpeakerMute(boolean mute);
}
