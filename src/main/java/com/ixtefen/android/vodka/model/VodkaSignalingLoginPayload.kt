/*
 * Holds one signaling login record, which Gson reads and writes under the snake_case key in each
 * SerializedName annotation, not the Kotlin property name.
 */
package com.ixtefen.android.vodka.model

import com.google.gson.annotations.SerializedName

/**
 * The key for networkType is network_typ, so JSON must use that exact spelling, and isReconnect is
 * an Int rather than a Boolean.
 */
internal data class VodkaSignalingLoginPayload(
    @SerializedName("account_id") val accountId: String,
    @SerializedName("channel_id") val channelId: String,
    @SerializedName("region") val region: String,
    @SerializedName("app_key") val appKey: String,
    @SerializedName("signaling_server_ip") val signalingServerIp: String,
    @SerializedName("signaling_server_port") val signalingServerPort: Int,
    @SerializedName("network_typ") val networkType: String,
    @SerializedName("is_reconnect") val isReconnect: Int,
    @SerializedName("retry_count") val retryCount: Int,
    @SerializedName("login_time") val loginTime: Long,
    @SerializedName("login_result") val loginResult: String
)
