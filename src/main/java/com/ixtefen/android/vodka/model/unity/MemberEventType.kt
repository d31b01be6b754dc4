/*
 * Maps integer codes to member join, leave and speaking events.
 */
package com.ixtefen.android.vodka.model.unity

enum class MemberEventType(val value: Int) {
    JOIN(0),
    LEAVE(1),
    START_SPEAKING(2),
    STOP_SPEAKING(3),
    ;

    companion object {
        private val map = entries.associateBy { it.value }

        fun fromInt(type: Int): MemberEventType? {
            // Codes outside 0 to 3 give null, unlike the SIMPLE fallback in ChannelEnvType.
            return map[type]
        }
    }
}
