/*
 * Holds one voice-quality report for a channel. It combines account and voice-server identity with
 * packet counters and delay and jitter measurements. Gson writes each value under the key named in
 * its SerializedName annotation, not under the Kotlin property name.
 */
package com.ixtefen.android.vodka.model

import com.google.gson.annotations.SerializedName

data class VodkaVoiceQualityPayload @JvmOverloads constructor(
    @SerializedName("account_id") val accountId: String,
    @SerializedName("channel_id") val channelId: String,
    @SerializedName("region") val region: String,
    @SerializedName("app_key") val appKey: String,
    @SerializedName("rtp_packet_resent") val rtpPacketResent: Long,
    @SerializedName("rtp_packet_sent") val rtpPacketSent: Long,
    @SerializedName("packet_loss_rate") val packetLossRate: Float,
    @SerializedName("voice_server_ip") val voiceServerIp: String,
    @SerializedName("voice_server_port") val voiceServerPort: Int,

    @SerializedName("total_packet_send_delay") val totalPacketSendDelay: Double,
    @SerializedName("jitter") val jitter: Double,
    @SerializedName("total_playout_delay") val totalPlayoutDelay: Double,
    @SerializedName("jitter_buffer_delay") val jitterBufferDelay: Double,
    @SerializedName("current_round_trip_time") val currentRoundTripTime: Double,
    @SerializedName("total_round_trip_time") val totalRoundTripTime: Double,
    @SerializedName("bb_delay") val bbDelay: Double,
    @SerializedName("ping") val ping: Double,

    @SerializedName("audio_route") val audioRoute: String = "unknown",
    @SerializedName("audio_route_detail") val audioRouteDetail: String = "unknown",
    @SerializedName("network_typ") val networkType: String = "OTHER",
)
