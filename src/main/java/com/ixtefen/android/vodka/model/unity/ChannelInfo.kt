/*
 * Data holder for a channel ID, which defaults to empty.
 */
package com.ixtefen.android.vodka.model.unity

data class ChannelInfo(var channelID: String = "")
