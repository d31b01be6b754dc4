package com.ixtefen.android.vodka.model.unity

/**
 * Unity callbacks of VodkaUnity; each constant's name is the C# method on the VodkaHandler object.
 */
enum class MsgType {
    OnConfigResult,
    OnJoinResult,
    OnMemberChange,
    OnKickoff,
    OnStartReconnect,
    OnReconnectResult,
    OnChannelError,
    OnSpeakingStart,
    OnSpeakingStop,
    OnLeaveChannel,
    OnChannelPauseResult,
    OnChannelResumeResult,
    OnMuteUserResult,
}
