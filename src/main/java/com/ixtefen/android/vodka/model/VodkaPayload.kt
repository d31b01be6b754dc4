/*
 * Pairs an EventType tag with its payload, which is carried as a plain string.
 */
package com.ixtefen.android.vodka.model

import com.google.gson.annotations.SerializedName

data class VodkaPayload(
    @SerializedName("event_type")    val eventType: EventType,
    @SerializedName("event_payload") val payload: String,
)
