/*
 * Keeps channel and login state that several threads share. Single-value fields are volatile and
 * are read or written one at a time. The member, receiver and muted-by collections change only
 * under this object's lock, and their getters return copies so callers can iterate without holding
 * it. setChannelState is the only place that resets per-join state, so anything a caller stores
 * before moving from IDLE to JOINING is wiped by that move. Speaking-status targets are worked out
 * again on every call from the members, the chosen receivers, the bound account and the muted-by
 * set. Report settings are read from the net configs of the current login data.
 */
package com.ixtefen.android.vodka;

import android.text.TextUtils;

import com.ixtefen.android.vodka.model.ChannelState;
import com.ixtefen.android.vodka.model.LoginResponseData;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.VoiceAccountInfo;
import com.ixtefen.android.vodka.model.unity.ChannelEnvType;
import com.ixtefen.android.vodka.model.unity.ChannelType;
import com.ixtefen.android.vodka.model.unity.MemberInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import prototcp.Signalingservice;

/**
 * State of VodkaSDK's one channel session and of the login it rests on. A new join (IDLE to
 * JOINING) starts with no members, speaking status going to all members and no one muting this
 * client; back at IDLE the member list is emptied. Member and speaking-status sets are guarded by
 * this object's lock, since signaling threads write them while the main thread reads.
 */
class RoomSession {
    private volatile ChannelState channelState = ChannelState.CHANNEL_STATE_IDLE;
    /**
     * Elapsed-clock milliseconds stored by markJoinStarted.
     */
    private volatile long joinStartedElapsedMs;
    private volatile ChannelCallback callback;
    private volatile String channelId;
    private volatile ChannelType channelType = ChannelType.SFU;
    private volatile ChannelEnvType channelEnvType = ChannelEnvType.SIMPLE;
    private volatile boolean joinedTcpFlag;
    /**
     * joinResp and joinedTcpFlag are reset only when a new join starts, so after a return to IDLE
     * they still hold the last join's values.
     */
    private volatile Signalingservice.JoinChannelResp joinResp;

    /**
     * Insertion order is kept, so getMemberList lists members in the order they were added, and
     * adding an id twice leaves one entry.
     */
    private final Set<String> memberIds = new LinkedHashSet<>();
    /**
     * May hold duplicates and ids that are not in the channel; getSpeakingStatusTargetMemberIds
     * filters them out.
     */
    private final List<String> speakingStatusReceiverIds = new ArrayList<>();
    /**
     * Not volatile, so it is read and written only inside synchronized methods.
     */
    private boolean speakingStatusReceiverAll = true;
    private final Set<String> mutedByMemberIds = new LinkedHashSet<>();

    /**
     * This client's own account, which is never a speaking-status target.
     */
    private volatile String bindAccountId;
    private volatile LoginResponseData loginData;

    ChannelState getChannelState() {
        return channelState;
    }

    void setChannelState(ChannelState state) {
        // The resets and the state write happen under the same lock as the member methods, so no
        // member update can land between them; getChannelState reads the volatile field without
        // the lock.
        synchronized (this) {
            // Going back to IDLE empties only the members; receivers, the muted-by set, joinResp
            // and the TCP flag stay until the next join starts.
            if (state == ChannelState.CHANNEL_STATE_IDLE) {
                memberIds.clear();
            } else if (state == ChannelState.CHANNEL_STATE_JOINING && channelState == ChannelState.CHANNEL_STATE_IDLE) {
                memberIds.clear();
                speakingStatusReceiverIds.clear();
                speakingStatusReceiverAll = true;
                mutedByMemberIds.clear();
                joinResp = null;
                joinedTcpFlag = false;
            }
            channelState = state;
        }
    }

    void markJoinStarted(long elapsedMs) {
        joinStartedElapsedMs = elapsedMs;
    }

    /**
     * Time from markJoinStarted to now, once per join; 0 when no join is being timed.
     */
    long consumeJoinReadyTimeMs(long nowElapsedMs) {
        long started = joinStartedElapsedMs;
        // Cleared before returning, so for example a start of 1000 and a now of 1750 gives 750,
        // and a second call gives 0.
        joinStartedElapsedMs = 0;
        // A start of 0 or less means unmarked; Math.max keeps the result from going negative if
        // now is earlier than the start.
        return started > 0 ? Math.max(0, nowElapsedMs - started) : 0;
    }

    ChannelCallback getCallback() {
        return callback;
    }

    void setCallback(ChannelCallback callback) {
        this.callback = callback;
    }

    void clearCallback() {
        callback = null;
    }

    String getChannelId() {
        return channelId;
    }

    void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    ChannelType getChannelType() {
        return channelType;
    }

    void setChannelType(ChannelType channelType) {
        this.channelType = channelType;
    }

    ChannelEnvType getChannelEnvType() {
        return channelEnvType;
    }

    void setChannelEnvType(ChannelEnvType channelEnvType) {
        this.channelEnvType = channelEnvType;
    }

    boolean isJoinedTcpFlag() {
        return joinedTcpFlag;
    }

    void setJoinedTcpFlag(boolean joinedTcpFlag) {
        this.joinedTcpFlag = joinedTcpFlag;
    }

    Signalingservice.JoinChannelResp getJoinResp() {
        return joinResp;
    }

    void setJoinResp(Signalingservice.JoinChannelResp joinResp) {
        this.joinResp = joinResp;
    }

    // ---- members ----

    /** Replaces the member list with the members of a join response. */
    synchronized void updateMemberList(Signalingservice.ChannelInfo channelInfo) {
        // Cleared first, so a null channelInfo leaves the list empty; empty ids are skipped and
        // duplicates collapse.
        memberIds.clear();
        if (channelInfo != null) {
            for (String id : channelInfo.getAccountIdsList()) {
                if (!TextUtils.isEmpty(id)) {
                    memberIds.add(id);
                }
            }
        }
    }

    /** The response's members with their platforms (null where the response names none). */
    List<VoiceAccountInfo> buildJoinSuccessDetails(Signalingservice.ChannelInfo channelInfo) {
        // Reads only the response, not session state, which is why it takes no lock; unlike
        // updateMemberList it keeps empty ids and duplicates.
        List<VoiceAccountInfo> details = new ArrayList<>();
        if (channelInfo != null) {
            for (String id : channelInfo.getAccountIdsList()) {
                details.add(new VoiceAccountInfo(id, channelInfo.getPlatformsOrDefault(id, null)));
            }
        }
        return details;
    }

    synchronized void addMemberIfAbsent(String memberId) {
        if (!TextUtils.isEmpty(memberId)) {
            // An id that is already present keeps its original position.
            memberIds.add(memberId);
        }
    }

    synchronized void removeMember(String memberId) {
        memberIds.remove(memberId);
        // Also dropped from the muted-by set, so a member who returns is not treated as muting
        // this client until onMutedByMember runs again.
        mutedByMemberIds.remove(memberId);
    }

    synchronized List<MemberInfo> getMemberList() {
        List<MemberInfo> members = new ArrayList<>(memberIds.size());
        for (String id : memberIds) {
            members.add(new MemberInfo(id));
        }
        return members;
    }

    synchronized List<String> getMemberIds() {
        return new ArrayList<>(memberIds);
    }

    // ---- speaking-status targets ----

    synchronized List<String> getSpeakingStatusReceiverIds() {
        return new ArrayList<>(speakingStatusReceiverIds);
    }

    synchronized boolean isSpeakingStatusReceiverAll() {
        return speakingStatusReceiverAll;
    }

    /**
     * Members that hear this client's speaking status: every member (receivers set to all) or the
     * chosen receivers that are in the channel, leaving out this client and members who muted it.
     */
    synchronized List<String> getSpeakingStatusTargetMemberIds() {
        List<String> targets = new ArrayList<>();
        // Example: members {a,b,c}, self b, muted-by {c}. With receivers set to all the result is
        // [a]; with receivers [c,a,a,x] it is also [a], since c muted this client, x is not a
        // member and the second a is a duplicate.
        for (String id : speakingStatusReceiverAll ? memberIds : speakingStatusReceiverIds) {
            // A null bindAccountId excludes no one, because equals(null) is false.
            if (memberIds.contains(id) && !id.equals(bindAccountId) && !mutedByMemberIds.contains(id)
                    && !targets.contains(id)) {
                targets.add(id);
            }
        }
        return targets;
    }

    synchronized void updateSpeakingStatusReceivers(List<String> receivers, boolean includedAll) {
        speakingStatusReceiverIds.clear();
        // A null list leaves no receivers; with includedAll false, no one then gets the status.
        if (receivers != null) {
            speakingStatusReceiverIds.addAll(receivers);
        }
        speakingStatusReceiverAll = includedAll;
    }

    synchronized void onMutedByMember(String memberId) {
        if (!TextUtils.isEmpty(memberId)) {
            mutedByMemberIds.add(memberId);
        }
    }

    synchronized void onUnmutedByMember(String memberId) {
        mutedByMemberIds.remove(memberId);
    }

    // ---- report config ----

    boolean isReportEnabled() {
        VodkaNetConfigs configs = getLoginNetConfigs();
        // Needs login configs, the enable flag and at least one address.
        return configs != null && configs.isReportEnable() && !configs.getReportAddresses().isEmpty();
    }

    boolean isEventReportEnabled() {
        VodkaNetConfigs configs = getLoginNetConfigs();
        return configs != null && configs.isEventReportEnable() && !configs.getEventReportAddresses().isEmpty();
    }

    /** First REPORT_ADDRESS entry, or null. */
    String getPrimaryReportUrl() {
        VodkaNetConfigs configs = getLoginNetConfigs();
        List<String> urls = configs == null ? null : configs.getReportAddresses();
        // Null when there is no login data or the list is null or empty; the report flag is not
        // checked here.
        return urls == null || urls.isEmpty() ? null : urls.get(0);
    }

    // ---- login context ----

    void updateLoginContext(String uid, LoginResponseData data) {
        bindAccountId = uid;
        // Passing null data makes hasLoginCredentials false and the login getters return null or
        // 0.
        loginData = data;
    }

    boolean hasLoginCredentials() {
        // The volatile field is read once into a local, so every check tests the same object even
        // if updateLoginContext replaces it meanwhile.
        LoginResponseData data = loginData;
        // The port is not part of this check.
        return data != null && !TextUtils.isEmpty(data.token) && !TextUtils.isEmpty(data.signalingIP)
                && data.netConfigs != null;
    }

    String getLoginToken() {
        LoginResponseData data = loginData;
        return data == null ? null : data.token;
    }

    String getBindAccountId() {
        return bindAccountId;
    }

    String getSignalingIp() {
        LoginResponseData data = loginData;
        return data == null ? null : data.signalingIP;
    }

    int getSignalingPort() {
        LoginResponseData data = loginData;
        return data == null ? 0 : data.signalingPort;
    }

    VodkaNetConfigs getLoginNetConfigs() {
        LoginResponseData data = loginData;
        return data == null ? null : data.netConfigs;
    }
}
