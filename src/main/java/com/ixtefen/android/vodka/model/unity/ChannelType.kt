/*
 * Lists two channel types, SFU and MCU, each carrying an integer value.
 */
package com.ixtefen.android.vodka.model.unity

enum class ChannelType(val value: Int) {
    SFU(0),
    MCU(1),
}
