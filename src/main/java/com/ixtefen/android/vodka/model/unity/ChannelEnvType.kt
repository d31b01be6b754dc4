/*
 * Maps integer codes to channel environment types, with an SIMPLE fallback.
 */
package com.ixtefen.android.vodka.model.unity

enum class ChannelEnvType(val value: Int) {
    SIMPLE(0),
    COMPLEX(1),
    ;

    companion object {
        private val map = ChannelEnvType.entries.associateBy { it.value }

        fun fromInt(type: Int): ChannelEnvType {
            // Unknown codes, such as 5, fall back to SIMPLE instead of null.
            return map[type] ?: SIMPLE
        }
    }
}
