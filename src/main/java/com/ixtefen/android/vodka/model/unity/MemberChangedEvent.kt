/*
 * Ties a member and a raw integer event type, which MemberEventType.fromInt decodes, to a channel.
 */
package com.ixtefen.android.vodka.model.unity

class MemberChangedEvent(var channelID: String = "", var member: MemberInfo, var eventType: Int)
