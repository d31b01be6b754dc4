/*
 * Holds one authentication report; Gson serializes each property under the snake_case name given
 * in its SerializedName annotation.
 */
package com.ixtefen.android.vodka.model

import com.google.gson.annotations.SerializedName

/**
 * All twelve properties lack defaults and are declared non-null, so every one must be supplied,
 * and data-class equality and copy cover them all.
 */
data class VodkaAuthPayload(
    @SerializedName("account_id")   val accountId: String,
    @SerializedName("region")       val region: String,
    @SerializedName("app_key")      val appKey: String,
    @SerializedName("sdk_version")  val sdkVersion: String,
    @SerializedName("os_type")      val osType: String,
    @SerializedName("os_version")   val osVersion: String,
    @SerializedName("device_model") val deviceModel: String,
    @SerializedName("auth_url")     val authUrl: String,
    @SerializedName("auth_time")    val authTime: Long,
    @SerializedName("auth_result")  val authResult: String,
    @SerializedName("cpu_chip")     val cpuChip: String,
    @SerializedName("cpu_core_count") val cpuCoreCount: Int,
)
