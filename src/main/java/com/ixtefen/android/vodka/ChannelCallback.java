/*
 * Callback interface passed as the last argument of IVodkaApi.joinRoom; its methods report join
 * outcomes, member joins and events, reconnection, errors, speaking start and stop, and leaving
 * the channel.
 */
package com.ixtefen.android.vodka;

import com.ixtefen.android.vodka.model.VoiceAccountInfo;
import com.ixtefen.android.vodka.model.unity.BaseResult;
import com.ixtefen.android.vodka.model.unity.MemberEventType;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;

import java.util.List;

/**
 * Channel events of one joinRoom call, delivered on the main thread.
 */
public interface ChannelCallback {
    /**
     * memberIds are plain strings; onJoinSuccessDetail is a separate callback that gives the
     * members as VoiceAccountInfo objects instead.
     */
    void onJoinSuccess(String channelId, List<String> memberIds);

    void onJoinSuccessDetail(String channelId, List<VoiceAccountInfo> voiceAccountInfos);

    void onJoinFailed(int errorCode, String message);

    void onKickoff(int reason, String message);

    void onMemberJoin(String memberId, String platform);

    void onMemberEvent(String memberId, MemberEventType status);

    void onStartReconnect();

    void onReconnectResult(ReconnectResult result);

    void onError(int errorCode, String errorMsg);

    void onSpeakingStart();

    void onSpeakingStop();

    void onLeaveChannel(String channelId);

    /**
     * These two names start with a capital O, unlike every other method here, so implementations
     * must use this exact spelling.
     */
    void OnPauseResult(BaseResult result);

    void OnResumeResult(BaseResult result);
}
