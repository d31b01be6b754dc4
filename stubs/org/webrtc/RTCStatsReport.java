// Stand-in for WebRTC's native engine (plain Java, no media).
package org.webrtc;

import java.util.Map;

/**
 * Lacks the library's getTimestampUs getter.
 */
public class RTCStatsReport {
    private final long timestampUs;
    private final Map<String, RTCStats> stats;

    public RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
        this.timestampUs = timestampUs;
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }

    @Override
    public String toString() {
        return "{ timestampUs: " + timestampUs + ", stats: " + stats.values() + " }";
    }
}
