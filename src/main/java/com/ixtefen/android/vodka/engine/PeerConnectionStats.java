/*
 * Wraps PeerConnection.getStats with guards that skip collection in large rooms and in closed,
 * disconnected or failed ICE states. While a request is already in flight, it replays the last
 * report instead of starting another request. The member count is pushed in through setMemberCount
 * and compared with the threshold on each call. The in-flight flag and the cached report are
 * volatile because the caller thread and the stats callback thread both use them.
 */
package com.ixtefen.android.vodka.engine;

import org.webrtc.PeerConnection;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

import timber.log.Timber;

public class PeerConnectionStats {
    private static final long SLOW_STATS_LOG_THRESHOLD_MS = 300;

    private final org.webrtc.PeerConnection peerConnection;
    /**
     * A threshold of 0 turns collection off entirely. Otherwise collection runs only while
     * memberCount is at most this value.
     */
    private final int memberThreshold;
    private volatile boolean isGettingStats = false;
    private volatile org.webrtc.RTCStatsReport lastReport = null;
    private volatile int memberCount = 0;

    public PeerConnectionStats(org.webrtc.PeerConnection peerConnection, int memberThreshold) {
        this.peerConnection = peerConnection;
        this.memberThreshold = memberThreshold;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public boolean shouldSkipStatsCollection() {
        // Example: threshold 8 with 8 members collects, 9 members skips, and threshold 0 always
        // skips.
        return memberThreshold == 0 || memberCount > memberThreshold;
    }

    public void getStatsSafely(org.webrtc.RTCStatsCollectorCallback callback) {
        getStatsSafely(callback, null);
    }

    /**
     * skippedCallback runs only for the member-count skip. The null-connection and bad-ICE returns
     * call neither callback.
     */
    public void getStatsSafely(org.webrtc.RTCStatsCollectorCallback callback, Runnable skippedCallback) {
        if (peerConnection == null) {
            Timber.w("PeerConnection is null in getStatsSafely");
            return;
        }

        if (shouldSkipStatsCollection()) {
            Timber.d("Skipping getStats: memberCount %d, threshold %d", memberCount, memberThreshold);
            if (skippedCallback != null) {
                skippedCallback.run();
            }
            return;
        }

        org.webrtc.PeerConnection.IceConnectionState iceConnectionState = peerConnection.iceConnectionState();
        if (iceConnectionState == org.webrtc.PeerConnection.IceConnectionState.CLOSED
                || iceConnectionState == org.webrtc.PeerConnection.IceConnectionState.DISCONNECTED
                || iceConnectionState == org.webrtc.PeerConnection.IceConnectionState.FAILED) {
            Timber.w("PeerConnection in bad state: %s, skipping getStats", iceConnectionState);
            return;
        }

        // While a request is outstanding, the previous report is delivered again at once. Before
        // any report has arrived there is none, so the caller gets no callback.
        if (isGettingStats) {
            org.webrtc.RTCStatsReport cached = lastReport;
            if (cached != null) {
                callback.onStatsDelivered(cached);
            } else {
                Timber.w("Stats collection in progress and no cached report available, skipping callback.");
            }
            return;
        }

        // The flag is set before getStats, so a second call that arrives before the result takes
        // the cached path.
        isGettingStats = true;
        long startTime = System.currentTimeMillis();
        try {
            peerConnection.getStats(report -> {
                // The flag is cleared and the cache updated before the caller's callback runs, so
                // that callback may request stats again.
                isGettingStats = false;
                lastReport = report;
                long elapsedTime = System.currentTimeMillis() - startTime;
                if (elapsedTime > SLOW_STATS_LOG_THRESHOLD_MS) {
                    Timber.w("PeerConnection.getStats took %d ms", elapsedTime);
                }
                callback.onStatsDelivered(report);
            });
        } catch (RuntimeException e) {
            // Without this reset, a synchronous failure would leave the flag set and every later
            // call stuck on the cached path.
            isGettingStats = false;
            Timber.w(e, "PeerConnection getStats failed");
        }
    }
}
