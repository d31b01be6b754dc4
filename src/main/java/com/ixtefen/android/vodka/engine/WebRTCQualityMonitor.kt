/*
 * Periodically pulls WebRTC statistics reports, turns them into voice-quality figures and forwards
 * them to the engine's event reporter on the network thread. startMonitoring schedules a repeating
 * task that asks peerConnectionStats for a report; the callback parses it, updates shared fields
 * (packet loss, jitter, byte totals, voice-server endpoint) and calls sendQualityData. When the
 * stats request is skipped, an all-zero report is sent instead. The getters read those fields
 * between passes, and the byte averages depend on startTime being set in startMonitoring.
 */
package com.ixtefen.android.vodka.engine

import com.ixtefen.android.vodka.audio.AudioManager
import com.ixtefen.android.vodka.utils.ThreadUtil
import java.math.BigInteger
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.webrtc.RTCStats
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport
import timber.log.Timber

/**
 * Monitors WebRTC connection quality metrics
 */
internal class WebRTCQualityMonitor(
    private val peerConnectionStats: PeerConnectionStats?,
    private val webRTCEngine: WebRTCEngine?,
    private val audioManager: AudioManager?
) {

    companion object {
        // Verbose stats logging is off.
        private const val LOG_VERBOSE_STATS = false
        private const val LOG_STATS_DETAIL = LOG_VERBOSE_STATS

        // A parse/report pass slower than this is logged as a warning.
        private const val SLOW_STEP_LOG_THRESHOLD_MS = 300L

        // Fallback for audioManager.getAudioRouteFields():
        // [0] = audio route, [1] = audio mode
        private val UNKNOWN_AUDIO_ROUTE_FIELDS = arrayOf("unknown", "unknown")
    }

    /**
     * Handle of the repeating stats task; stays null when startMonitoring returns early.
     */
    private var monitoringFuture: ScheduledFuture<*>? = null

    // Voice server address taken from the remote candidate of the pair in use.
    @Volatile private var voiceServerIP: String = ""
    /**
     * 0 means no port has been learned yet; updateVoiceServerEndpoint only replaces it with a
     * positive value.
     */
    @Volatile private var voiceServerPort: Int = 0

    // Set at startMonitoring(); the bandwidth averages are computed from it.
    private var startTime: Long = 0
    /**
     * Totals taken straight from the stats report, not per-interval deltas;
     * sendZeroStatsQualityData resets both to 0.
     */
    @Volatile private var cumulativeBytesSent: Long = 0
    @Volatile private var cumulativeBytesReceived: Long = 0
    /**
     * Inbound packet loss as a percentage from 0 to 100, recomputed on every parse pass.
     */
    private var packetLossRate = 0f
    private var jitter = 0.0

    /**
     * Handed to getStatsSafely, so parseAndSendQualityData runs on whatever thread delivers the
     * report.
     */
    private val statsCollector = RTCStatsCollectorCallback { report ->
        parseAndSendQualityData(report)
    }

    // region Monitoring Control

    fun startMonitoring() {
        // Cancels any earlier schedule first, so calling startMonitoring twice does not leave two
        // of this class's tasks running.
        stopMonitoring()

        // With no engine there is neither a setting to check nor a reporter, so nothing is
        // scheduled.
        val engine = webRTCEngine ?: return

        if (!engine.shouldCollectVoiceQualityStats()) {
            Timber.d("WebRTC quality monitor skipped because quality stats reporting is disabled")
            return
        }

        // Start of the window used for the bandwidth averages.
        startTime = System.currentTimeMillis()

        // Used as both the initial delay and the period in milliseconds, so the first report comes
        // one interval after start.
        val interval = engine.getAudioQualityUploadInterval()

        // The task only requests stats; parsing happens later in statsCollector, once the report
        // is delivered.
        monitoringFuture = ThreadUtil.scheduleTask({
            // The fallback runs when getStats was skipped.
            peerConnectionStats?.getStatsSafely(statsCollector) {
                Timber.d("Reporting zero-valued stats because getStats was threshold-skipped")
                sendZeroStatsQualityData()
            }
        }, interval, interval, TimeUnit.MILLISECONDS)
    }

    fun stopMonitoring() {
        // cancel(true) allows a run that is in progress to be interrupted.
        monitoringFuture?.cancel(true)
        monitoringFuture = null
    }

    /**
     * Both return values from the latest parse or zero pass; jitter is stored as a Double and
     * narrowed here.
     */
    fun getPacketLossRate(): Float = packetLossRate
    fun getJitter(): Float = jitter.toFloat()

    fun updateVoiceServerEndpoint(ip: String?, port: Int) {
        // A blank IP or a non-positive port is ignored field by field, so a candidate missing
        // either keeps the previously learned value.
        if (!ip.isNullOrBlank()) {
            voiceServerIP = ip
        }
        if (port > 0) {
            voiceServerPort = port
        }
    }

    fun getVoiceServerIp(): String = voiceServerIP

    fun getVoiceServerPort(): Int = voiceServerPort

    // Cumulative byte totals divided by elapsed seconds since startMonitoring().
    fun getAvgSendBytesPerSecond(): Long {
        val elapsedSec = getMonitoringElapsedSeconds()
        // Guards the division during the first second, when whole elapsed seconds is still 0.
        if (elapsedSec <= 0) return 0
        // Example: 120000 bytes after 60 s gives 2000 B/s; integer division truncates, so 250
        // bytes over 3 s gives 83.
        return cumulativeBytesSent / elapsedSec
    }

    fun getAvgReceiveBytesPerSecond(): Long {
        val elapsedSec = getMonitoringElapsedSeconds()
        if (elapsedSec <= 0) return 0
        return cumulativeBytesReceived / elapsedSec
    }

    private fun getMonitoringElapsedSeconds(): Long {
        // startTime stays 0 until startMonitoring gets past its checks, so both averages read 0
        // before then.
        if (startTime <= 0) return 0
        // Whole seconds by integer division: 1999 ms counts as 1 second.
        return (System.currentTimeMillis() - startTime) / 1000
    }

    // endregion

    // region Data Processing

    private fun sendZeroStatsQualityData() {
        // Clears every shared metric, so the getters agree with the all-zero report sent below.
        packetLossRate = 0f
        jitter = 0.0
        cumulativeBytesSent = 0
        cumulativeBytesReceived = 0
        sendQualityData(0, 0, 0f, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
    }

    private fun parseAndSendQualityData(report: RTCStatsReport) {
        // Parse stats
        val timingBaseMillis = System.currentTimeMillis()
        // jitter is a field, so it is reset here; a report without an inbound-rtp entry then
        // yields 0 rather than the previous value.
        jitter = 0.0
        var retransmittedPacketsSent = 0L
        var packetsSent = 0L
        var packetsReceived = 0L
        var packetsLost = 0L
        var bytesReceived = 0L
        var totalPacketSendDelay = 0.0
        var totalPlayoutDelay = 0.0
        var jitterBufferDelay = 0.0
        var currentRoundTripTime = 0.0
        var totalRoundTripTime = 0.0
        var headerBytesSent = 0L
        var headerBytesReceived = 0L

        // The pair in use and the remote candidate it names; other pairs and candidates are skipped.
        val selectedPair = report.getStatsMap().values.firstOrNull {
            // A pair counts only when its state is succeeded and nominated is true; the first such
            // pair in map iteration order wins.
            it.getType() == "candidate-pair" && it.getMembers()["state"] == "succeeded" &&
                it.getMembers()["nominated"] == true
        }
        // Follows the pair's remoteCandidateId to its stats entry; with no selected pair, both RTT
        // values stay 0.0.
        val selectedRemote = report.getStatsMap()[selectedPair?.getMembers()?.get("remoteCandidateId") as? String]

        for (stats in report.getStatsMap().values) {
            // Entries whose type matches no branch, including candidate pairs that are not
            // selected, are skipped.
            when (stats.getType()) {
                "candidate-pair" if stats === selectedPair -> {
                    currentRoundTripTime = stats.getDoubleFromStats("currentRoundTripTime")
                    totalRoundTripTime = stats.getDoubleFromStats("totalRoundTripTime")
                }
                "inbound-rtp" -> {
                    // With several inbound streams, the last one iterated supplies these values,
                    // while bytesReceived below adds up across all of them.
                    packetsReceived = stats.getLongFromStats("packetsReceived")
                    packetsLost = stats.getLongFromStats("packetsLost")
                    jitter = stats.getDoubleFromStats("jitter")
                    totalPlayoutDelay = stats.getDoubleFromStats("totalPlayoutDelay")
                    jitterBufferDelay = stats.getDoubleFromStats("jitterBufferDelay")
                    headerBytesReceived = stats.getLongFromStats("headerBytesReceived")
                    // Summed over all inbound streams.
                    bytesReceived += stats.getLongFromStats("bytesReceived")
                }
                "remote-candidate" if stats === selectedRemote -> {
                    val ip = stats.getMembers()["address"] as? String ?: ""
                    // A port that is not an Int becomes 0 and is then ignored by
                    // updateVoiceServerEndpoint.
                    val port = stats.getMembers()["port"] as? Int ?: 0
                    updateVoiceServerEndpoint(ip, port)
                }
                "remote-inbound-rtp" -> {
                    // Remote-side loss is read but not used.
                    stats.getLongFromStats("packetsLost")
                }
                "outbound-rtp" -> {
                    packetsSent = stats.getLongFromStats("packetsSent")
                    retransmittedPacketsSent = stats.getLongFromStats("retransmittedPacketsSent")
                    totalPacketSendDelay = stats.getDoubleFromStats("totalPacketSendDelay")
                    headerBytesSent = stats.getLongFromStats("headerBytesSent")
                    // Overwritten, not summed: the last outbound stream's bytesSent becomes the
                    // total.
                    cumulativeBytesSent = stats.getLongFromStats("bytesSent")
                }
            }
        }
        cumulativeBytesReceived = bytesReceived

        // Expected packets are those received plus those lost; example: 950 received and 50 lost
        // gives 50 / 1000 * 100 = 5.0 percent.
        val totalPackets = packetsReceived + packetsLost
        packetLossRate = if (totalPackets > 0) {
            (packetsLost.toFloat() / totalPackets) * 100f
        } else {
            0f
        }

        // Single summary of the stats forwarded to the voice-quality event.
        Timber.d("[WebRTCQualityMonitor] Voice Quality - Sent: %d, Resent: %d, Received: %d, Lost: %d, Loss Rate: %s%%",
            packetsSent, retransmittedPacketsSent, packetsReceived, packetsLost, packetLossRate)

        // Average RTP header bytes per packet in each direction.
        Timber.d("[RtpHdrBytes] Out: %dB / %d pkt = %s B/pkt   In: %dB / %d pkt = %s B/pkt",
            headerBytesSent, packetsSent, formatAvgBytesPerPacket(headerBytesSent, packetsSent),
            headerBytesReceived, packetsReceived, formatAvgBytesPerPacket(headerBytesReceived, packetsReceived))

        // Delay and round-trip figures are passed on as read from the report.
        sendQualityData(
            retransmittedPacketsSent,
            packetsSent,
            packetLossRate,
            totalPacketSendDelay,
            jitter,
            totalPlayoutDelay,
            jitterBufferDelay,
            currentRoundTripTime,
            totalRoundTripTime
        )

        // The timing covers parsing, logging and queuing the report, not the network-thread work,
        // which runs later.
        val parseAndReportDuration = System.currentTimeMillis() - timingBaseMillis
        if (parseAndReportDuration > SLOW_STEP_LOG_THRESHOLD_MS) {
            Timber.w("WebRTC quality stats parse/report took %d ms", parseAndReportDuration)
        }
    }

    private fun sendQualityData(
        currentPacketsResent: Long,
        currentPacketsSent: Long,
        packetLossRate: Float,
        totalPacketSendDelay: Double,
        jitter: Double,
        totalPlayoutDelay: Double,
        jitterBufferDelay: Double,
        currentRoundTripTime: Double,
        totalRoundTripTime: Double
    ) {
        val audioRoute: String
        val audioMode: String

        // Route and mode are read on the calling thread, before the report is handed to the
        // network thread.
        val audioRouteFields = getAudioRouteFields()
        audioRoute = audioRouteFields[0]
        audioMode = audioRouteFields[1]

        ThreadUtil.runOnNetworkThread {
            // Without an engine or an event reporter, the report is dropped without logging.
            val engine = webRTCEngine ?: return@runOnNetworkThread
            val reporter = engine.getEventReporter() ?: return@runOnNetworkThread
            // voiceServerIP and voiceServerPort are read when the network task runs, so an
            // endpoint update made in between is included.
            reporter.logEventVoiceQuality(
                engine.getLogChannelId() ?: "",
                voiceServerIP,
                voiceServerPort,
                currentPacketsResent,
                currentPacketsSent,
                packetLossRate,
                totalPacketSendDelay,
                jitter,
                totalPlayoutDelay,
                jitterBufferDelay,
                currentRoundTripTime,
                totalRoundTripTime,
                engine.getBbDelay(),
                engine.getPing(),
                audioRoute,
                audioMode
            )
        }
    }

    private fun getAudioRouteFields(): Array<String> {
        return try {
            val fields = audioManager?.getAudioRouteFields() ?: return UNKNOWN_AUDIO_ROUTE_FIELDS
            // The manager's array is used only if it has at least two non-empty entries;
            // otherwise, on a null manager or on an exception, both fields become unknown.
            if (fields.size >= 2 && !fields[0].isNullOrEmpty() && !fields[1].isNullOrEmpty()) {
                fields
            } else {
                UNKNOWN_AUDIO_ROUTE_FIELDS
            }
        } catch (e: Exception) {
            Timber.w(e, "Failed to query audio route info")
            UNKNOWN_AUDIO_ROUTE_FIELDS
        }
    }

    private fun formatAvgBytesPerPacket(totalBytes: Long, totalPackets: Long): String {
        // Avoids dividing by zero; example: 1200 header bytes over 100 packets gives 12.0.
        if (totalPackets <= 0) return "n/a"
        return "%.1f".format(totalBytes.toDouble() / totalPackets)
    }

    // endregion

    // region Helper Functions

    private fun RTCStats.getLongFromStats(key: String): Long {
        // Members arrive as varied boxed types; numbers convert to Long, while unparsable strings,
        // missing keys and other types give 0.
        return when (val value = getMembers()[key]) {
            is BigInteger -> value.toLong()
            is Long -> value
            is Int -> value.toLong()
            is String -> value.toLongOrNull() ?: 0L
            else -> 0L
        }
    }

    private fun RTCStats.getDoubleFromStats(key: String): Double {
        // Same conversions as getLongFromStats, but to Double; the final step turns any value
        // below 0.001, negatives included, into 0.0, so 0.0004 reports as 0.
        return when (val value = getMembers()[key]) {
            is Double -> value
            is Float -> value.toDouble()
            is BigInteger -> value.toDouble()
            is Long -> value.toDouble()
            is Int -> value.toDouble()
            is String -> value.toDoubleOrNull() ?: 0.0
            else -> 0.0
        }.let { if (it < 0.001) 0.0 else it }
    }

    // endregion
}
