/*
 * Pairs channel info with its members; data-class equality ignores the inherited code and message.
 */
package com.ixtefen.android.vodka.model.unity

data class JoinChannelResult(var channelInfo: ChannelInfo, var members: List<MemberInfo>) :
    BaseResult()
