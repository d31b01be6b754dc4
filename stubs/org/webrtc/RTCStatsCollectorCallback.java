// Stand-in for WebRTC's native engine (plain Java, no media).
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
