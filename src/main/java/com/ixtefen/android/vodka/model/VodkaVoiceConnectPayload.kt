/*
 * Holds one voice connection record, which Gson reads and writes under the snake_case key in each
 * SerializedName annotation, not the Kotlin property name.
 */
package com.ixtefen.android.vodka.model

import com.google.gson.annotations.SerializedName

/**
 * Unlike the signaling login payload, both results here are Ints, and networkType again maps to
 * the key network_typ, which JSON must match exactly.
 */
internal data class VodkaVoiceConnectPayload(
    @SerializedName("account_id") val accountId: String,
    @SerializedName("channel_id") val channelId: String,
    @SerializedName("region") val region: String,
    @SerializedName("app_key") val appKey: String,
    @SerializedName("join_result") val joinResult: Int,
    @SerializedName("voice_server_ip") val voiceServerIp: String,
    @SerializedName("voice_server_port") val voiceServerPort: Int,
    @SerializedName("network_typ") val networkType: String,
    @SerializedName("is_reconnect") val isReconnect: Int,
    @SerializedName("retry_count") val retryCount: Int,
    @SerializedName("connect_time") val connectTime: Long,
    @SerializedName("connect_result") val connectResult: Int
)
