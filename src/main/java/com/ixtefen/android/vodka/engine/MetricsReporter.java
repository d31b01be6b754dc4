/*
 * Supplies the bound account id and receives delay, loss, jitter and round-trip metrics.
 */
package com.ixtefen.android.vodka.engine;

public interface MetricsReporter {

    // 是否启用 Report
    boolean isReportEnabled();

    // 是否启用 Event
    boolean isEventReportEnabled();

    String getBindAccountId();

    // 上报指标
    void reportMetrics(float delay, float packetLossRate, float jitter, float rtt);
}
