/*
 * Enumerates the event kinds that a VodkaPayload can carry in its event_type field.
 */
package com.ixtefen.android.vodka.model

enum class EventType {
    VodkaSignalingLogin,
    VodkaVoiceConnect,
    VodkaVoiceQuality,
    VodkaAuth,
    VodkaJoin,
}
