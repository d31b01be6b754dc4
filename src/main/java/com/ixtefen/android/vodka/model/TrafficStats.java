/*
 * Immutable pair of average send and receive rates in bytes per second; toString labels them
 * avgSendBps and avgRecvBps.
 */
package com.ixtefen.android.vodka.model;

/**
 * 带宽统计数据
 */
public class TrafficStats {

    // 平均发送速率（bytes/秒）
    private final long avgSendBytesPerSecond;

    // 平均接收速率（bytes/秒）
    private final long avgReceiveBytesPerSecond;

    /**
     * Values are stored as given, with no range check, so negative rates pass through unchanged.
     */
    public TrafficStats(long avgSendBps, long avgRecvBps) {
        this.avgSendBytesPerSecond = avgSendBps;
        this.avgReceiveBytesPerSecond = avgRecvBps;
    }

    public long getAvgSendBytesPerSecond() {
        return avgSendBytesPerSecond;
    }

    public long getAvgReceiveBytesPerSecond() {
        return avgReceiveBytesPerSecond;
    }

    @Override
    public String toString() {
        return "TrafficStats{" +
                "avgSendBps=" + avgSendBytesPerSecond +
                ", avgRecvBps=" + avgReceiveBytesPerSecond +
                '}';
    }
}
