/*
 * Interface for the voice SDK's operations: init takes a Context and VodkaConfig, login a user id
 * with an InitCallback, and joinRoom a channel with a ChannelCallback. The rest control the room,
 * microphone, speaker, volumes, muting, receivers, PCM dump files and diagnostics.
 */
package com.ixtefen.android.vodka;

import android.content.Context;

import com.ixtefen.android.vodka.model.TrafficStats;
import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.android.vodka.model.unity.ChannelEnvType;
import com.ixtefen.android.vodka.model.unity.ChannelType;

import java.util.List;
import java.util.Map;

/**
 * The voice SDK's public surface, implemented by VodkaSDK.
 */
public interface IVodkaApi {
    void init(Context context, VodkaConfig config);

    void login(String uid, InitCallback callback);

    void joinRoom(String channelId, ChannelType channelType, ChannelEnvType channelEnvType, ChannelCallback callback);

    Map<String, String> getEffectiveJoinRoomParams();

    void leaveRoom();

    void micControl(boolean enable);

    /**
     * pauseChannel and resumeChannel return an int, while ChannelCallback separately declares
     * OnPauseResult and OnResumeResult.
     */
    int pauseChannel();

    int resumeChannel();

    void setSpeakerphoneOn(boolean enable);

    boolean isMicrophoneEnabled();

    boolean isSpeakerphoneOn();

    String getSdkVersion();

    boolean isPcmDumpEnable();

    boolean isMicTouchDetectorSupported();

    boolean isPcmDumpFilesExist();

    boolean deletePcmDumpFiles();

    /**
     * Returns a boolean at once and also takes a PcmDumpUploadCallback.
     */
    boolean uploadPcmDumpFiles(PcmDumpUploadCallback callback);

    boolean cancelPcmDumpUploadFiles();

    void setPlayVolume(float volume);

    void setUserVolume(String accountId, float volume);

    void muteUser(List<String> targetAccountIds, boolean mute, MuteUserCallback callback);

    void reportUser(List<String> reportedAccountIds);

    void setVoiceReceivers(List<String> receivers, boolean includedAll);

    void setReleaseMicWhenMute(boolean releaseMicWhenMute);

    /**
     * The server address comes as two values: the IP as a String here and the port as an int
     * below.
     */
    String getVoiceServerIp();

    int getVoiceServerPort();

    TrafficStats getAverageTrafficStats();

    boolean dumpThreadStates(String reason);
}
