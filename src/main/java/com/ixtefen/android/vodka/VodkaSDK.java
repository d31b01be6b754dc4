/*
 * Runs a single process-wide voice channel session. It logs in over HTTP, opens a signaling TCP
 * connection, builds a WebRTC PeerConnection and offer alongside it, and sends the join frame once
 * both the TCP link and the local offer are ready. Signaling events arrive through the
 * signalingCallback field, and engine events through the WebRTCListener and MetricsReporter
 * methods. Both kinds update one shared RoomSession holding channel state, members, login context
 * and the app's ChannelCallback. Callers must run init, then login, then joinRoom; leaveRoom, a
 * kickoff or a rejoin tears the session down. When ICE drops, the code first tries a counted
 * series of timed ICE restarts and then falls back to a full signaling reconnect, posting app
 * callbacks to the main thread.
 */
package com.ixtefen.android.vodka;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixtefen.android.vodka.diagnostics.VodkaNativeDiagnostics;
import com.ixtefen.android.vodka.engine.MetricsReporter;
import com.ixtefen.android.vodka.engine.Uploader;
import com.ixtefen.android.vodka.engine.WebRTCEngine;
import com.ixtefen.android.vodka.engine.WebRTCListener;
import com.ixtefen.android.vodka.model.ChannelState;
import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.LoginResponseData;
import com.ixtefen.android.vodka.model.LoginResponseResult;
import com.ixtefen.android.vodka.model.TrafficStats;
import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.android.vodka.model.VodkaLogLevel;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.unity.BaseResult;
import com.ixtefen.android.vodka.model.unity.ChannelEnvType;
import com.ixtefen.android.vodka.model.unity.ChannelType;
import com.ixtefen.android.vodka.model.unity.MemberEventType;
import com.ixtefen.android.vodka.model.unity.MemberInfo;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;
import com.ixtefen.android.vodka.network.EventReporter;
import com.ixtefen.android.vodka.network.HttpClient;
import com.ixtefen.android.vodka.network.SignalingClient;
import com.ixtefen.android.vodka.utils.FileLogTree;
import com.ixtefen.android.vodka.utils.LogSanitizer;
import com.ixtefen.android.vodka.utils.ThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import prototcp.Signalingservice;

import timber.log.Timber;

/**
 * One object serves as the public API, as the metrics sink and as the WebRTC listener. init hands
 * this same instance to the engine as both listener and metrics reporter, so engine events come
 * back into the methods below.
 */
public class VodkaSDK implements IVodkaApi, MetricsReporter, WebRTCListener {
    /**
     * Created lazily by the synchronized getInstance and never cleared, so every caller in the
     * process shares one session.
     */
    private static VodkaSDK instance;

    /**
     * Null until init runs or getConfig is first called; getConfig fills in a default built config
     * when it is still null.
     */
    @Nullable
    private VodkaConfig vodkaConfig;

    /**
     * A non-null value is what marks init as done; login and joinRoom both refuse to run while it
     * is null. init builds a new one on every call.
     */
    @Nullable
    private HttpClient httpClient;
    /**
     * Built once by the first init that succeeds. It stays null if construction threw, and most
     * API methods then fall back to false, zero, null or a no-op.
     */
    @Nullable
    private WebRTCEngine webRTCEngine;
    /**
     * Planted only when Timber had no trees at init. It is closed at the end of each session but
     * the field is kept, and login later applies the server's log level, name and size to it.
     */
    @Nullable
    private FileLogTree fileLogTree;
    @Nullable
    private FileLogTree.FilteredDebugTree debugLogTree;

    // Signaling Client
    @Nullable
    private SignalingClient signalingClient;
    /**
     * The single holder of channel state, members, login context and the app callback. It is never
     * replaced, so late callbacks from an old signaling client still read and write this same
     * object.
     */
    private final RoomSession roomSession = new RoomSession();
    /**
     * Guards swapping signalingClient together with channel state transitions in joinRoom,
     * leaveRoom, onLeave and onKickoff. The slow shutdown and leave calls run after the lock is
     * released.
     */
    private final Object joinLeaveLock = new Object();
    /**
     * Guards iceDisconnectedRecoveryFuture and iceRestartAttempts, so scheduling, cancelling and
     * counting restarts cannot interleave between threads.
     */
    private final Object iceRecoveryLock = new Object();
    @Nullable
    private ScheduledFuture<?> iceDisconnectedRecoveryFuture;
    /**
     * Microphone state the user asked for. micControl records it while joined or reconnecting, and
     * onConnectSuccess restores it after a reconnect; leave, rejoin and kickoff reset it to false.
     */
    private volatile boolean userMicrophoneEnabled = false;
    /**
     * Set by pauseChannel only when it actually turned the speaker off, so resumeChannel turns
     * back on only what pause turned off.
     */
    private volatile boolean isSpeakerphonePaused = false;
    private volatile boolean isMicrophonePaused = false;
    /**
     * True from the start of an ICE restart cycle until ICE connects or recovery is cancelled.
     * While it is set, a leave reports a pending voice connect failure to the engine.
     */
    private volatile boolean isIceRecoveryInProgress = false;
    /**
     * Holds one callback at a time: a later muteUser overwrites it, and the next onMute or
     * onUnMute acknowledgement completes whichever callback is held and clears the slot.
     */
    @Nullable
    private MuteUserCallback pendingMuteUserCallback;
    // 最近一次通过 joinRoom 生效的 netConfig 透传 K-V（外部诊断用）。
    private volatile Map<String, String> effectiveJoinRoomParams = Collections.emptyMap();
    /**
     * Counts ICE restarts since ICE last reached CONNECTED or COMPLETED. onIceConnected is the
     * only place it goes back to zero, and it is compared against the configured maximum under
     * iceRecoveryLock.
     */
    private int iceRestartAttempts;
    /**
     * The last state seen by onStatusChanged. The recovery watchdog reads it when it fires to
     * decide whether recovery is still needed.
     */
    @Nullable
    private volatile PeerConnection.IceConnectionState latestIceConnectionState;

    /**
     * Inclusive upper bound for play and per-user volume: 10.0 is accepted, 10.01 is rejected.
     */
    private static final float MAX_VOLUME_GAIN = 10.0f;

    // --- Join Stage Parallelization ---
    /** join 并行窗口的专用锁，保护 isTcpReadyForJoin / pendingLocalSdp。*/
    private final Object joinGateLock = new Object();
    /** join 并行窗口：标记 TCP 是否已连通，可以安全发 joinRoom 帧。*/
    private volatile boolean isTcpReadyForJoin = false;
    /** join 并行窗口：TCP 未就绪时暂存的本地 offer SDP。*/
    private volatile SessionDescription pendingLocalSdp = null;

    /**
     * Passed into every new SignalingClient. Its methods may run off the main thread, so every
     * call into the app's ChannelCallback is posted with ThreadUtil.runOnMainThread.
     */
    private final SignalingClient.SignalingCallback signalingCallback = new SignalingClient.SignalingCallback() {
        @Override
        public void onTcpConnected() {
            // A missing engine is routed through onInitFailed, so a first join either retries or
            // ends in onJoinFailed instead of hanging in JOINING.
            if (webRTCEngine == null) {
                Timber.e("WebRTCEngine is null when TCP connected, cannot create PeerConnection");
                onInitFailed(ErrorCode.ERROR_NOT_INIT, "VodkaSDK not initialized");
                return;
            }

            // Each TCP reconnect builds a fresh PeerConnection. The gate is opened with no
            // buffered SDP first, so the new offer's onLocalSdpSetSuccess sends its join frame at
            // once. The old connection is closed before the new one is created.
            if (signalingClient != null && signalingClient.isReconnecting()) {
                synchronized (joinGateLock) {
                    isTcpReadyForJoin = true;
                    pendingLocalSdp = null;
                }
                closePeerConnection();
                startParallelPeerConnectionInit(signalingClient);
                return;
            }

            SessionDescription bufferedSdp;
            // Reading and clearing the buffered offer under the same lock that set
            // isTcpReadyForJoin means exactly one of this method and onLocalSdpSetSuccess sends a
            // given offer.
            synchronized (joinGateLock) {
                isTcpReadyForJoin = true;
                bufferedSdp = pendingLocalSdp;
                pendingLocalSdp = null;
            }
            if (bufferedSdp != null) {
                Timber.i("[JoinTiming] parallel-join: TCP ready, offer was already set — sending immediately");
                dispatchJoinRoomMessage(bufferedSdp);
            } else {
                Timber.i("[JoinTiming] parallel-join: TCP ready, waiting for offer");
            }
        }

        @Override
        public void onJoinResponse(BaseResult baseResult, Signalingservice.JoinChannelResp resp) {
            // A null result is turned into JOIN_CHANNEL_FAILED so it takes the ordinary failure
            // branch below.
            if (baseResult == null) {
                baseResult = new BaseResult(ErrorCode.JOIN_CHANNEL_FAILED.getCode(), "Join response is null");
            }
            int resultCode = baseResult.getResultCode();
            Timber.i("Received join room response: %s", resultCode);

            if (resultCode == ErrorCode.SUCCESS.getCode()) {
                if (resp == null || TextUtils.isEmpty(resp.getAnswer().getSdp())) {
                    signalingCallback.onUpdateSdpFailure(
                            ErrorCode.JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED,
                            "Join response does not contain remote SDP"
                    );
                    return;
                }
                if (webRTCEngine == null) {
                    signalingCallback.onUpdateSdpFailure(
                            ErrorCode.ERROR_NOT_INIT,
                            "WebRTCEngine is null when handling join response"
                    );
                    return;
                }
                String answerSdp = resp.getAnswer().getSdp();
                if (TextUtils.isEmpty(answerSdp)) {
                    signalingCallback.onUpdateSdpFailure(
                            ErrorCode.JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED,
                            "Join response remote SDP is empty"
                    );
                    return;
                }
                // The join completes in two steps: here the answer is applied and the join
                // response is stored, and onConnectSuccess finishes the join later, when ICE
                // reports CONNECTED.
                webRTCEngine.handleRemoteAnswer(answerSdp, new WebRTCEngine.RemoteSdpCallback() {
                    @Override
                    public void onSuccess(String sdp) {
                        // joinedTcpFlag and joinResp are what onConnectSuccess checks when ICE
                        // reaches CONNECTED. The flag also lets shouldRecoverDisconnectedIce start
                        // recovery before the state is JOINED. The member list is seeded from the
                        // server's channel info.
                        roomSession.setJoinedTcpFlag(true);
                        roomSession.setJoinResp(resp);
                        roomSession.updateMemberList(resp.getChannelInfo());
                        syncStatsMemberCount();
                    }

                    @Override
                    public void onFailure(String error) {
                        signalingCallback.onUpdateSdpFailure(
                                ErrorCode.JOIN_CHANNEL_REMOTE_SDP_SET_FAILED,
                                "Failed to set remote SDP: " + error
                        );
                    }
                });
            } else {
                // A rejected join during a reconnect is not shown to the app: the PeerConnection
                // is closed and the client is asked to run another reconnect attempt.
                if (signalingClient != null && signalingClient.isReconnecting()) {
                    closePeerConnection();
                    signalingClient.onReconnectAgain();
                    return;
                }
                // On a first join, any code not on the non-retryable list turns into a reconnect
                // through the signaling client instead of a failure.
                if (retryInitialJoinFailureIfNeeded(resultCode, baseResult.getMessage())) {
                    return;
                }
                // JOIN_CHANNEL_ALREADY_CONNECTED leaves the channel state as it is; every other
                // final failure drops it to IDLE before onJoinFailed is posted.
                if (resultCode != ErrorCode.JOIN_CHANNEL_ALREADY_CONNECTED.getCode()) {
                    roomSession.setChannelState(ChannelState.CHANNEL_STATE_IDLE);
                }
                onConnectFailed(resultCode, baseResult.getMessage());
            }
        }

        @Override
        public void onUpdateSdpResponse(Signalingservice.UpdateSDPResp response) {
            if (webRTCEngine == null) {
                Timber.w("WebRTCEngine is null, ignore update SDP response");
                return;
            }
            // This answers the offer made by an ICE restart. An empty answer goes to
            // onUpdateSdpFailure, which on an established session re-arms the restart watchdog.
            if (response == null || TextUtils.isEmpty(response.getAnswer().getSdp())) {
                Timber.w("Update SDP response is empty, ignore");
                this.onUpdateSdpFailure(ErrorCode.JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED, "empty update SDP response");
                return;
            }
            // 拿到 ICE restart 的 answer 后只更新远端 SDP 并继续等待 ICE 收敛，这里不重置 iceRestartAttempts。
            String remoteAnswerSdp = response.getAnswer().getSdp();
            if (TextUtils.isEmpty(remoteAnswerSdp)) {
                signalingCallback.onUpdateSdpFailure(
                        ErrorCode.JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED,
                        "Update SDP response is empty"
                );
                return;
            }
            // Success only logs. Recovery is confirmed later, when onStatusChanged sees CONNECTED
            // or COMPLETED, or the pending watchdog fires again.
            webRTCEngine.handleRemoteAnswer(remoteAnswerSdp, new WebRTCEngine.RemoteSdpCallback() {
                @Override
                public void onSuccess(String sdp) {
                    Timber.d("onUpdateSdpResponse: Handled remote SDP successfully");
                    Timber.d("ICE restart SDP exchange completed, waiting for ICE recovery");
                }

                @Override
                public void onFailure(String error) {
                    signalingCallback.onUpdateSdpFailure(
                            ErrorCode.JOIN_CHANNEL_REMOTE_SDP_SET_FAILED,
                            "Failed to set ICE restart remote SDP: " + error
                    );
                }
            });
        }

        // Join-time local SDP failures, empty or unusable answers, and ICE restart SDP failures
        // all end up here. A null code is replaced so the log always carries one. Before a join's
        // answer is applied there is no ICE session to restart: a reconnect retries, and a first
        // join ends in onJoinFailed.
        @Override
        public void onUpdateSdpFailure(ErrorCode errorCode, String message) {
            if (errorCode == null) {
                errorCode = ErrorCode.INTERNAL_ERROR;
            }
            if (isReconnectInProgress() || (roomSession.getChannelState() == ChannelState.CHANNEL_STATE_JOINING
                    && !roomSession.isJoinedTcpFlag())) {
                // During a reconnect the state is left alone, because onConnectFailed hands the
                // failure back to the reconnect loop; only a first join drops to IDLE.
                if (!isReconnectInProgress()) {
                    roomSession.setChannelState(ChannelState.CHANNEL_STATE_IDLE);
                }
                onConnectFailed(errorCode.getCode(), message);
                return;
            }
            // Anything else happens on an established session, so it counts as a failed ICE
            // restart step and is retried through the watchdog.
            handleIceRestartFailure("ICE restart update SDP failed: code=" + errorCode + ", message=" + message);
        }

        /**
         * 服务端明确拒绝 UPDATE_SDP（ret!=0）时，不走 handleIceRestartFailure 的重试，直接走完整重连。
         */
        @Override
        public void onUpdateSdpServerError(int ret, String msg) {
            Timber.w("ICE restart UPDATE_SDP rejected by server (ret=%d): %s", ret, LogSanitizer.redactSensitiveLog(msg));
            // The pending watchdog is cancelled first so it cannot start another ICE restart while
            // the full reconnect is running.
            cancelIceDisconnectedRecovery();
            triggerReconnectAfterIceRestartFailure("server error during ice restart, ret=" + ret);
        }

        @Override
        public void onServerUpdatedSdpReq(Signalingservice.UpdateSDPReq request) {
            if (webRTCEngine == null) {
                Timber.w("WebRTCEngine is null, ignore server update SDP request");
                return;
            }
            if (request == null || TextUtils.isEmpty(request.getOffer().getSdp())) {
                Timber.w("Server update SDP request is empty, ignore");
                return;
            }

            String offerSdp = request.getOffer().getSdp();
            if (TextUtils.isEmpty(offerSdp)) {
                Timber.w("Server update SDP request is empty, ignore");
                return;
            }
            // The server can send its own offer. The engine applies it and produces an answer,
            // which is sent back on the network thread. A failure here is only logged and starts
            // no recovery.
            webRTCEngine.handleServerOffer(offerSdp, new WebRTCEngine.RemoteSdpCallback() {
                @Override
                public void onSuccess(String answerSdp) {
                    Timber.d("onServerUpdatedSdpReq: Handled remote SDP successfully");
                    ThreadUtil.runOnNetworkThread(() -> {
                        if (signalingClient != null) {
                            signalingClient.updateServerSdp(answerSdp);
                        }
                    });
                }

                @Override
                public void onFailure(String error) {
                    Timber.e("onServerUpdatedSdpReq: Failed to handle remote SDP: %s",
                            LogSanitizer.redactSensitiveLog(error));
                }
            });
        }

        @Override
        public void onInitFailed(ErrorCode code, String message) {
            if (code == null) {
                code = ErrorCode.INTERNAL_ERROR;
            }
            // First-join retries take priority. Otherwise the state goes to IDLE unless a
            // reconnect owns the channel, and onConnectFailed either re-runs the reconnect or
            // reports onJoinFailed.
            if (retryInitialJoinFailureIfNeeded(code.getCode(), message)) {
                return;
            }
            if (signalingClient == null || !signalingClient.isReconnecting()) {
                roomSession.setChannelState(ChannelState.CHANNEL_STATE_IDLE);
            }
            onConnectFailed(code.getCode(), message);
        }

        @Override
        public void onLeave(SignalingClient leavingClient) {
            Timber.i("Left the room");
            final ChannelCallback savedCallback;
            final String savedChannelId;
            synchronized (joinLeaveLock) {
                // A leave notification from a client that has already been replaced belongs to an
                // old session and must not reset the new one. A null leavingClient, used by
                // leaveRoom when no client exists, skips this check.
                if (signalingClient != null && leavingClient != null && leavingClient != signalingClient) {
                    Timber.w("onLeave ignored: signaling client already replaced by a new session");
                    return;
                }
                roomSession.setChannelState(ChannelState.CHANNEL_STATE_IDLE);
                userMicrophoneEnabled = false;
                savedCallback = roomSession.getCallback();
                savedChannelId = roomSession.getChannelId();
            }

            // In the finally block the log is closed and the callback is cleared only if it is
            // still the installed one, so a callback installed by a newer join survives this
            // leave.
            if (savedCallback != null) {
                ThreadUtil.runOnMainThread(() -> {
                    try {
                        Timber.i("[LeaveJoinTiming] leave complete");
                        savedCallback.onLeaveChannel(savedChannelId);
                    } finally {
                        closeFileLogTree();
                        clearChannelCallback(savedCallback);
                    }
                });
            } else {
                closeFileLogTree();
            }
        }

        @Override
        public void onKickoff(SignalingClient kickoffClient, int errorCode, String message) {
            Timber.i("Kicked off from room, errorCode: %d, message: %s", errorCode, LogSanitizer.redactSensitiveLog(message));
            SignalingClient clientToShutdown;
            ChannelCallback savedCallback;
            synchronized (joinLeaveLock) {
                // The client is compared by reference. A kickoff is honoured only from the current
                // client, which is detached under the lock and shut down after the lock is
                // released.
                if (kickoffClient != signalingClient) {
                    Timber.w("onKickoff ignored: kickoff from a non-current signaling client");
                    return;
                }
                cancelIceDisconnectedRecovery();
                roomSession.setChannelState(ChannelState.CHANNEL_STATE_IDLE);
                userMicrophoneEnabled = false;
                clientToShutdown = signalingClient;
                signalingClient = null;
                savedCallback = roomSession.getCallback();
            }
            if (clientToShutdown != null) {
                clientToShutdown.shutdown("kickoff");
            }
            // Only the PeerConnection is closed here. leaveRoom also calls the engine's
            // onChannelLeft.
            closePeerConnection();

            if (savedCallback != null) {
                ThreadUtil.runOnMainThread(() -> {
                    try {
                        savedCallback.onKickoff(errorCode, message);
                    } finally {
                        closeFileLogTree();
                        clearChannelCallback(savedCallback);
                    }
                });
            } else {
                closeFileLogTree();
            }
        }

        @Override
        public void onMemberJoin(String memberId, String platform) {
            if (TextUtils.isEmpty(memberId)) {
                Timber.w("Ignore member join with empty memberId");
                return;
            }
            // Adding only when absent makes a repeated join event for the same member harmless to
            // the member list and count.
            roomSession.addMemberIfAbsent(memberId);
            // 仅当接收全部成员或该成员在指定接收者列表中时，才重新下发语音接收者。
            if (signalingClient != null
                    && (roomSession.isSpeakingStatusReceiverAll()
                    || roomSession.getSpeakingStatusReceiverIds().contains(memberId))) {
                signalingClient.setVoiceReceivers(
                        roomSession.getSpeakingStatusReceiverIds(),
                        roomSession.isSpeakingStatusReceiverAll()
                );
            }
            // A member who joins late and is one of our speaking targets is sent our current
            // speaking state directly, so their view is correct without waiting for the next
            // change.
            if (webRTCEngine != null && signalingClient != null
                    && roomSession.getSpeakingStatusTargetMemberIds().contains(memberId)) {
                signalingClient.syncSpeakingStatus(
                        webRTCEngine.isSignalingSpeaking(),
                        Collections.singletonList(memberId)
                );
            }
            syncStatsMemberCount();
            final ChannelCallback callback = roomSession.getCallback();
            if (callback != null) {
                ThreadUtil.runOnMainThread(() -> {
                    callback.onMemberJoin(memberId, platform);
                    callback.onMemberEvent(memberId, MemberEventType.JOIN);
                });
            }
        }

        @Override
        public void onMemberLeave(String memberId, int leaveAction) {
            if (TextUtils.isEmpty(memberId)) {
                Timber.w("Ignore member leave with empty memberId");
                return;
            }
            // The member is removed and the stats count updated first. Their remote audio track
            // state is then cleared so no stale volume or track data stays keyed to that id.
            roomSession.removeMember(memberId);
            syncStatsMemberCount();
            if (webRTCEngine != null) {
                webRTCEngine.clearRemoteAudioTrackState(memberId);
            }
            // The callback is read inside the posted task, so the event goes to whichever callback
            // is installed when the task runs on the main thread.
            ThreadUtil.runOnMainThread(() -> {
                final ChannelCallback callback = roomSession.getCallback();
                if (callback != null) {
                    callback.onMemberEvent(memberId, MemberEventType.LEAVE);
                }
            });
        }

        @Override
        public void onMemberSpeakingStatusChanged(String memberId, boolean speaking) {
            if (TextUtils.isEmpty(memberId)) {
                Timber.w("Ignore speaking status change with empty accountId");
                return;
            }
            final MemberEventType eventType = speaking
                    ? MemberEventType.START_SPEAKING
                    : MemberEventType.STOP_SPEAKING;

            ThreadUtil.runOnMainThread(() -> {
                final ChannelCallback callback = roomSession.getCallback();
                if (callback != null) {
                    callback.onMemberEvent(memberId, eventType);
                }
            });
        }

        @Override
        public void onTcpError(ErrorCode error, String message, boolean reconnect) {
            // handleTcpSignalingError returns false only when a reconnect was asked for but no
            // signaling client exists, so that is the one case that reaches the app's onError.
            if (handleTcpSignalingError(error, message, reconnect)) {
                return;
            }
            notifyChannelError(error, message);
        }

        @Override
        public void onMute(List<String> memberIds) {
            // The member list is not checked: any acknowledgement completes the pending muteUser
            // callback as a success.
            notifyPendingMuteUserCallback(true, "Mute request sent");
        }

        @Override
        public void onUnMute(List<String> memberIds) {
            notifyPendingMuteUserCallback(true, "Unmute request sent");
        }

        @Override
        public void onMuted(String accountId) {
            // The mute is recorded first. If our microphone is on, that member is sent
            // speaking=false so their view does not stay on speaking.
            roomSession.onMutedByMember(accountId);
            // 被该成员禁麦后，若本端麦克风开启，向其补发 speaking=false。
            if (!TextUtils.isEmpty(accountId)
                    && signalingClient != null
                    && isMicrophoneEnabled()) {
                signalingClient.syncSpeakingStatus(false, Collections.singletonList(accountId));
            }
        }

        @Override
        public void onUnMuted(String accountId) {
            roomSession.onUnmutedByMember(accountId);
        }

        @Override
        public void onStartReconnect() {
            // 进入重连：重置 join gate。
            resetJoinGate();
            final ChannelCallback callback = roomSession.getCallback();
            if (callback != null) {
                ThreadUtil.runOnMainThread(callback::onStartReconnect);
            }
        }

        @Override
        public void onReconnectResult(ReconnectResult reconnectResult) {
            final ChannelCallback callback = roomSession.getCallback();
            if (callback != null) {
                ThreadUtil.runOnMainThread(() -> callback.onReconnectResult(reconnectResult));
            }
        }

        @Override
        public void onBeforeReconnectRetry() {
            // 重连重试前关闭旧 PeerConnection。
            closePeerConnection();
        }

        @Override
        public void onReported(String tag) {
            // Checked in this order: the report switch, the engine, a non-empty recorded file, and
            // then the report URL. Any failing check stops the upload, with only a log line.
            if (!roomSession.isReportEnabled()) {
                Timber.i("Ignore reported message because REPORT_ENABLE is disabled.");
                return;
            }

            if (webRTCEngine == null) {
                Timber.w("WebRTCEngine is null, cannot export reported PCM file");
                return;
            }
            webRTCEngine.onReported((success, file) -> {
                if (!success || file == null || !file.exists()) {
                    Timber.e("No recorded PCM file found to upload for reporting.");
                    return;
                }
                if (file.length() <= 0) {
                    Timber.i("Ignore reported upload because recorded file is empty.");
                    return;
                }

                final String reportUrl = roomSession.getPrimaryReportUrl();
                if (TextUtils.isEmpty(reportUrl)) {
                    Timber.e("No report URLs configured.");
                    return;
                }
                // The upload name joins the channel id and the tag with an underscore; for channel
                // "c1" and tag "t" it is "c1_t".
                String bizName = roomSession.getChannelId() + "_" + tag;
                Uploader.uploadReported(roomSession.getLoginToken(), reportUrl, bizName, file, new Uploader.UploadCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Timber.d("Report File Upload response: %s", LogSanitizer.redactSensitiveLog(result));
                    }

                    @Override
                    public void onFailure(String error) {
                        Timber.e("Report File Upload failed: %s", LogSanitizer.redactSensitiveLog(error));
                    }
                });
            });
        }

        @Override
        public void onNewIceCandidate(IceCandidate iceCandidate) {
            if (iceCandidate == null) {
                Timber.w("Ignore null ICE candidate from signaling");
                return;
            }
            // A candidate needs a media id, a non-negative m-line index and candidate text. A
            // candidate missing any of them is logged and dropped before it reaches the engine.
            if (TextUtils.isEmpty(iceCandidate.sdpMid)
                    || iceCandidate.sdpMLineIndex < 0
                    || TextUtils.isEmpty(iceCandidate.sdp)) {
                Timber.e(
                        "Invalid ICE candidate received: sdpMid=%s, sdpMLineIndex=%d, sdp=%s",
                        iceCandidate.sdpMid,
                        iceCandidate.sdpMLineIndex,
                        LogSanitizer.redactSensitiveLog(iceCandidate.sdp)
                );
                return;
            }
            if (webRTCEngine == null) {
                Timber.w("WebRTCEngine is null, ignore remote ICE candidate");
                return;
            }
            webRTCEngine.addIceCandidate(iceCandidate);
        }

    };

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private VodkaSDK() {}

    /**
     * Not synchronized. Before init it builds and keeps a default config, which a later init
     * replaces.
     */
    public VodkaConfig getConfig() {
        if (vodkaConfig == null) {
            vodkaConfig = new VodkaConfig.Builder().build();
        }
        return vodkaConfig;
    }

    public static synchronized VodkaSDK getInstance() {
        if (instance == null) {
            instance = new VodkaSDK();
        }
        return instance;
    }

    @Override
    public void init(Context context, VodkaConfig config) {
        // A null context leaves the SDK uninitialized, and later calls report ERROR_NOT_INIT. A
        // null config is replaced by a default one.
        if (context == null) {
            Timber.e("init failed: context is null");
            return;
        }
        if (config == null) {
            config = new VodkaConfig.Builder().build();
        }
        vodkaConfig = config;
        httpClient = new HttpClient(vodkaConfig, getSdkVersion());
        // The application context is preferred, so the engine and the file logger keep a
        // long-lived Context rather than the caller's.
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;
        // File and debug logging are planted only when no Timber tree exists yet. A second init
        // therefore never plants them twice, and a host app that planted its own tree first gets
        // no SDK file log.
        if (Timber.treeCount() == 0) {
            int androidLogLevel = VodkaLogLevel.Companion.mapVodkaLogLevelToAndroid(config.getLogLevel());
            try {
                fileLogTree = new FileLogTree(appContext, androidLogLevel);
                Timber.plant(fileLogTree);
                if (config.isDebug()) {
                    debugLogTree = new FileLogTree.FilteredDebugTree(androidLogLevel);
                    Timber.plant(debugLogTree);
                }
            } catch (RuntimeException e) {
                Timber.w(e, "Failed to initialize file logger");
            }
        }
        Timber.i("Init vodka(%s) with log level: %s", getSdkVersion(), config.getLogLevel());

        // The engine is built only once. Repeated init calls reuse it, and only the suppliers
        // below are set again.
        if (webRTCEngine == null) {
            try {
                webRTCEngine = new WebRTCEngine(appContext);
                webRTCEngine.setRtcListener(this);
                webRTCEngine.setMetricsReporter(this);
            } catch (RuntimeException e) {
                Timber.e(e, "Failed to initialize WebRTCEngine");
                webRTCEngine = null;
            }
        }
        if (webRTCEngine != null) {
            // The suppliers read the channel id and account id from roomSession each time they are
            // called, so the engine always sees the current session's values.
            webRTCEngine.setChannelIdSupplier(this::getCurrentChannelId);
            webRTCEngine.setAccountIdSupplier(this::getBindAccountId);
        }
    }


    @Override
    public void login(String uid, InitCallback callback) {
        if (httpClient == null) {
            Timber.w("login failed: SDK not initialized");
            notifyInitCallback(callback, ErrorCode.ERROR_NOT_INIT.getCode(), "VodkaSDK not initialized");
            return;
        }
        if (TextUtils.isEmpty(uid)) {
            Timber.w("login failed: accountId is empty");
            notifyInitCallback(callback, ErrorCode.INVALID_PARAMETER.getCode(), "accountId is empty");
            return;
        }
        // The HTTP login runs on the network thread, and its result is handled on the main thread.
        // A runtime exception is turned into a MAJOR_LOGIN_FAILED result instead of escaping the
        // worker.
        ThreadUtil.runOnNetworkThread(() -> {
            LoginResponseResult result;
            try {
                result = httpClient.majorLogin(uid);
            } catch (RuntimeException e) {
                Timber.e(e, "Major login crashed");
                result = new LoginResponseResult(ErrorCode.MAJOR_LOGIN_FAILED, e.getMessage());
            }
            final LoginResponseResult loginResult = result;
            ThreadUtil.runOnMainThread(() -> {
                // Success needs a success flag, data, a token and a signaling IP. If any is
                // missing, the error code comes from the result, or is MAJOR_LOGIN_FAILED when
                // there is none.
                if (loginResult == null || !loginResult.isSuccess() || loginResult.data == null || TextUtils.isEmpty(loginResult.data.token) || TextUtils.isEmpty(loginResult.data.signalingIP)) {
                    ErrorCode errorCode = (loginResult == null || loginResult.code == null)
                            ? ErrorCode.MAJOR_LOGIN_FAILED
                            : loginResult.code;
                    String errorMsg = loginResult == null ? "Login response is null" : loginResult.msg;
                    Timber.e("Init failed: %s", LogSanitizer.redactSensitiveLog(errorMsg));
                    notifyInitCallback(callback, errorCode.getCode(), "Init failed: " + errorMsg);
                } else {
                    final LoginResponseData loginData = loginResult.data;
                    // This stores the credentials, signaling address and net configs that joinRoom
                    // later checks with hasLoginCredentials and passes to SignalingClient.
                    roomSession.updateLoginContext(uid, loginData);
                    if (webRTCEngine != null) {
                        // vodkaConfig is used without a null check. httpClient being non-null,
                        // checked at the top of login, means init has already set it.
                        webRTCEngine.onLogin(loginData.netConfigs, loginData.token, uid, vodkaConfig.getRegion(), vodkaConfig.getAppKey(), getSdkVersion(), vodkaConfig.getServerUrl());
                        EventReporter eventReporter = webRTCEngine.getEventReporter();
                        if (eventReporter != null) {
                            eventReporter.logEventVodkaAuth(loginResult.responseCode, loginResult.durationTime);
                        }
                    }

                    // The server's net configs replace the log level chosen at init and also set
                    // the log file name and size cap.
                    updateFileLogConfig(loginData.netConfigs);
                    notifyInitCallback(callback, ErrorCode.SUCCESS.getCode(), "Init successful");
                }
            });
        });
    }

    @Override
    public void joinRoom(String channelId, ChannelType channelType, @Nullable ChannelEnvType channelEnvType, ChannelCallback callback) {
        if (channelEnvType == null) {
            channelEnvType = ChannelEnvType.SIMPLE;
        }
        Timber.i("[LeaveJoinTiming] join begin, channelId=%s", channelId);
        Timber.i("Joining room: %s, channelType: %s, channelEnvType: %s", channelId, channelType, channelEnvType);
        // Precondition failures go to this call's callback as onJoinFailed and leave any session
        // in progress as it is.
        if (roomSession.getChannelState() == ChannelState.CHANNEL_STATE_IDLE) {
            roomSession.setCallback(callback);
        }
        // The audio route must be ready as well as the engine and HTTP client existing; all three
        // cases report the same ERROR_NOT_INIT failure.
        if (httpClient == null || webRTCEngine == null || !webRTCEngine.isAudioRouteReady()) {
            Timber.e("VodkaSDK is not fully initialized, cannot join room.");
            BaseResult result = new BaseResult(ErrorCode.ERROR_NOT_INIT.getCode(), "VodkaSDK not initialized.");
            notifyJoinFailed(callback, result);
            return;
        }
        if (TextUtils.isEmpty(channelId)) {
            Timber.e("Room ID is empty, cannot join room.");
            BaseResult result = new BaseResult(ErrorCode.INVALID_PARAMETER.getCode(), "Room ID is empty.");
            notifyJoinFailed(callback, result);
            return;
        }
        // NOTE: 用户已登录的时候才能进行操作
        if (!roomSession.hasLoginCredentials()) {
            Timber.e("Signaling parameters are not set. Please login first before joining a room.");
            BaseResult result = new BaseResult(ErrorCode.ERROR_NOT_INIT.getCode(), "Signaling parameters are not set. Please login first.");
            notifyJoinFailed(callback, result);
            return;
        }

        final SignalingClient clientToStart;
        // The join decision and the new client are set up under joinLeaveLock, so a leave running
        // at the same time sees either the old session or the whole new one.
        synchronized (joinLeaveLock) {
            ChannelState currentState = roomSession.getChannelState();
            // Joining the same channel again while JOINING or JOINED is silently ignored, and the
            // new callback is not installed.
            if ((currentState == ChannelState.CHANNEL_STATE_JOINING
                    || currentState == ChannelState.CHANNEL_STATE_JOINED)
                    && TextUtils.equals(channelId, roomSession.getChannelId())) {
                Timber.i("[LeaveJoinTiming] duplicate join ignored, channelId=%s", channelId);
                return;
            }
            // A different channel, or a client left over from a failed session, is torn down first
            // by leaveRoomForRejoin, which sends no onLeaveChannel.
            if (currentState == ChannelState.CHANNEL_STATE_JOINED
                    || currentState == ChannelState.CHANNEL_STATE_JOINING
                    || signalingClient != null) {
                Timber.i("[LeaveJoinTiming] auto-leave before join, oldChannelId=%s", roomSession.getChannelId());
                leaveRoomForRejoin();
            }
            roomSession.setChannelState(ChannelState.CHANNEL_STATE_JOINING);
            roomSession.markJoinStarted(SystemClock.elapsedRealtime());
            roomSession.setCallback(callback);
            // This also initializes the PeerConnectionFactory with the environment-adjusted
            // configs, which must happen before startParallelPeerConnectionInit creates the
            // PeerConnection.
            VodkaNetConfigs channelNetConfigs = prepareNetConfigsForChannelEnv(channelEnvType);
            // 保存本次 join 生效的参数快照，供外部诊断读取。
            effectiveJoinRoomParams = channelNetConfigs.toConfigValueMap();
            signalingClient = new SignalingClient(
                    roomSession.getSignalingIp(),
                    roomSession.getSignalingPort(),
                    roomSession.getLoginToken(),
                    channelNetConfigs,
                    signalingCallback,
                    channelId,
                    webRTCEngine.getEventReporter()
            );
            roomSession.setChannelId(channelId);
            roomSession.setChannelType(channelType);
            roomSession.setChannelEnvType(channelEnvType);
            // The gate is reset after the new client exists, so neither a TCP-ready flag nor an
            // offer from the previous session can trigger this session's join frame.
            resetJoinGate();
            clientToStart = signalingClient;
        }
        // Connecting and building the offer are posted one after the other; the join gate in
        // onTcpConnected and onLocalSdpSetSuccess pairs their results whichever finishes first.
        ThreadUtil.runOnNetworkThread(clientToStart::connectToSignalingServer);

        // 在 TCP 建链的同时并行初始化 PeerConnection 并生成 offer。
        ThreadUtil.runOnNetworkThread(() -> startParallelPeerConnectionInit(clientToStart));
    }

    /**
     * 返回最近一次通过 {@link #joinRoom} 生效的 netConfig 透传 K-V；尚未 join 时为空 Map。
     *
     * @return 参数快照，不返回 null
     */
    @NonNull
    @Override
    public Map<String, String> getEffectiveJoinRoomParams() {
        // Returns the snapshot taken at the last join. It is still the empty map if no join has
        // run yet.
        return effectiveJoinRoomParams;
    }

    /** join 前自动离开旧频道：释放旧连接与音频状态，清除回调但不触发离开回调。 */
    private void leaveRoomForRejoin() {
        // The field is cleared before cleanup, so callbacks arriving from the old client no longer
        // match signalingClient and are ignored as stale.
        SignalingClient currentSignalingClient = signalingClient;
        signalingClient = null;
        // Runs inside joinRoom's lock. The old client gets shutdown instead of leaveRoom, and the
        // callback is cleared without onLeaveChannel, so the app sees only the new join's events.
        reportPendingConnectFailureOnLeave(currentSignalingClient);
        cancelIceDisconnectedRecovery();
        if (webRTCEngine != null) {
            try {
                webRTCEngine.onChannelLeft();
            } catch (RuntimeException e) {
                Timber.w(e, "leaveRoomForRejoin WebRTC/audio cleanup failed");
            }
        }
        if (currentSignalingClient != null) {
            try {
                currentSignalingClient.shutdown("leaveRoomForRejoin");
            } catch (RuntimeException e) {
                Timber.w(e, "leaveRoomForRejoin signaling shutdown failed");
            }
        }
        userMicrophoneEnabled = false;
        isMicrophonePaused = false;
        isSpeakerphonePaused = false;
        roomSession.clearCallback();
        roomSession.setChannelState(ChannelState.CHANNEL_STATE_IDLE);
        closeFileLogTree();
    }

    /**
     * Resets both halves of the join handshake together under joinGateLock, so they cannot be seen
     * half reset.
     */
    private void resetJoinGate() {
        synchronized (joinGateLock) {
            isTcpReadyForJoin = false;
            pendingLocalSdp = null;
        }
    }

    /**
     * Moving JOINED back to JOINING makes the APIs that need JOINED refuse during the reconnect.
     * onConnectSuccess sets JOINED again once the reconnect's ICE connects.
     */
    private void markChannelReconnecting(String reason) {
        if (roomSession.getChannelState() == ChannelState.CHANNEL_STATE_JOINED) {
            Timber.w("[JoinTiming] %s while channel state is JOINED, forcing JOINING", reason);
            roomSession.setChannelState(ChannelState.CHANNEL_STATE_JOINING);
        }
    }

    /** 在 TCP 建链期间并行创建 PeerConnection/DataChannel 并生成 offer；
     *  join 帧由 {@link #dispatchJoinRoomMessage} 在 TCP 就绪后发送。 */
    private void startParallelPeerConnectionInit(SignalingClient client) {
        // Each check stops the task without error: a different current client means a newer
        // session has started, and any state other than JOINING, or JOINED during a reconnect,
        // means a leave has intervened.
        if (signalingClient != client) {
            Timber.w("[JoinTiming] parallel-join: session changed before PC init ran, aborting");
            return;
        }
        ChannelState currentState = roomSession.getChannelState();
        if (currentState != ChannelState.CHANNEL_STATE_JOINING
                && !(client.isReconnecting() && currentState == ChannelState.CHANNEL_STATE_JOINED)) {
            Timber.w("[JoinTiming] parallel-join: channel no longer JOINING (state=%s), aborting", currentState);
            return;
        }
        if (webRTCEngine == null) {
            Timber.w("[JoinTiming] parallel-join: webRTCEngine is null, skip parallel PC init");
            return;
        }
        Timber.i("[JoinTiming] parallel-join: starting PC init in parallel with TCP");
        // The engine is told first whether this offer is for a reconnect. The PeerConnection and
        // data channel must exist before createOffer, whose result returns through
        // onLocalSdpSetSuccess.
        webRTCEngine.setVoiceConnectReconnect(client.isReconnecting());
        webRTCEngine.createPeerConnection();
        webRTCEngine.createDataChannel();
        webRTCEngine.createOffer();
    }

    private VodkaNetConfigs prepareNetConfigsForChannelEnv(@NonNull ChannelEnvType channelEnvType) {
        VodkaNetConfigs channelNetConfigs = resolveNetConfigsForChannelEnv(channelEnvType);
        if (webRTCEngine != null) {
            webRTCEngine.initializePeerConnectionFactory(channelNetConfigs);
        }
        return channelNetConfigs;
    }

    private VodkaNetConfigs resolveNetConfigsForCurrentChannel() {
        return resolveNetConfigsForChannelEnv(roomSession.getChannelEnvType());
    }

    /**
     * The per-channel configs are the login configs with the channel environment applied. The ICE
     * timings and the join path both read them through this method, so they use the same
     * environment.
     */
    private VodkaNetConfigs resolveNetConfigsForChannelEnv(@NonNull ChannelEnvType channelEnvType) {
        VodkaNetConfigs channelNetConfigs = roomSession.getLoginNetConfigs().copy();
        channelNetConfigs.applyChannelEnvType(channelEnvType);
        return channelNetConfigs;
    }

    /**
     * The fallback order is the login configs resolved for the current environment, then the
     * engine's configs, then defaults. This gives the ICE timing reads a value even before login.
     */
    private VodkaNetConfigs getCurrentIceNetConfigs() {
        if (roomSession.getLoginNetConfigs() != null) {
            return resolveNetConfigsForCurrentChannel();
        }
        if (webRTCEngine != null && webRTCEngine.getNetConfigs() != null) {
            return webRTCEngine.getNetConfigs();
        }
        return new VodkaNetConfigs();
    }

    /**
     * A second leave during LEAVING is ignored. A leave while IDLE, with no client left from a
     * failed join, only repeats onLeaveChannel for the callback still held. Otherwise the state
     * goes to LEAVING, and the client is detached under the lock and shut down outside it.
     */
    @Override
    public void leaveRoom() {
        final SignalingClient clientToShutdown;
        final boolean shouldRunLeave;
        final ChannelCallback callbackToInvoke;
        final String leftChannelId;
        synchronized (joinLeaveLock) {
            ChannelState currentState = roomSession.getChannelState();
            if (currentState == ChannelState.CHANNEL_STATE_LEAVING) {
                Timber.d("leaveRoom called while leave is already in progress");
                return;
            }
            // A leave runs when the state is not IDLE, or when a client from a failed join still
            // exists.
            shouldRunLeave = currentState != ChannelState.CHANNEL_STATE_IDLE || signalingClient != null;
            if (shouldRunLeave) {
                Timber.i("[LeaveJoinTiming] leave begin, channelId=%s", roomSession.getChannelId());
                // The client is detached and LEAVING set under the lock, so a second leaveRoom
                // returns early and a concurrent join sees no client to reuse.
                clientToShutdown = signalingClient;
                signalingClient = null;
                leftChannelId = null;
                callbackToInvoke = null;
                roomSession.setChannelState(ChannelState.CHANNEL_STATE_LEAVING);
            } else {
                Timber.d("leaveRoom called but channelState is IDLE, just callback onLeaveChannel");
                clientToShutdown = null;
                callbackToInvoke = roomSession.getCallback();
                leftChannelId = roomSession.getChannelId();
            }
        }

        if (shouldRunLeave) {
            // The pending failure is reported before anything is torn down, because
            // reportPendingConnectFailureOnLeave reads the reconnect and recovery flags that the
            // next steps clear.
            reportPendingConnectFailureOnLeave(clientToShutdown);
            cancelIceDisconnectedRecovery();
            if (webRTCEngine != null) {
                try {
                    webRTCEngine.onChannelLeft();
                } catch (RuntimeException e) {
                    Timber.w(e, "leaveRoom WebRTC/audio cleanup failed");
                }
            }
            if (clientToShutdown != null) {
                try {
                    // Normally the client sends a leave and the session ends later in onLeave. If
                    // sending throws, the client is shut down and onLeave is called directly, so
                    // the app still gets onLeaveChannel.
                    clientToShutdown.leaveRoom();
                } catch (RuntimeException e) {
                    Timber.w(e, "leaveRoom signaling failed");
                    clientToShutdown.shutdown("leaveRoom signaling failed");
                    signalingCallback.onLeave(clientToShutdown);
                }
            } else {
                // With no client there is nothing to wait for, so onLeave runs at once. Its null
                // argument skips the stale-client check.
                signalingCallback.onLeave(null);
            }
            isMicrophonePaused = false;
            isSpeakerphonePaused = false;
        } else if (callbackToInvoke != null) {
            ThreadUtil.runOnMainThread(() -> {
                try {
                    callbackToInvoke.onLeaveChannel(leftChannelId);
                } finally {
                    closeFileLogTree();
                    clearChannelCallback(callbackToInvoke);
                }
            });
        } else {
            closeFileLogTree();
        }
    }

    @Override
    public void micControl(boolean enable) {
        Timber.d("VodkaSdk MicControl: microphone enable=%s", enable);
        // The wish is recorded while JOINED or reconnecting but applied only when JOINED. During a
        // reconnect, onConnectSuccess applies it once the channel is back.
        if (roomSession.getChannelState() == ChannelState.CHANNEL_STATE_JOINED || isReconnectInProgress()) {
            userMicrophoneEnabled = enable;
        }
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Timber.w("Channel is not connected, cannot micControl to %s", enable);
            return;
        }
        Timber.d("Set microphone enabled: %b", enable);
        applyMicrophoneStateToPeerConnection(enable, null);
    }

    @Override
    public int pauseChannel() {
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Timber.w("Channel is not connected, cannot pauseChannel");
            BaseResult result = new BaseResult(
                    ErrorCode.INVALID_STATE.getCode(),
                    "Channel is not connected, cannot pauseChannel"
            );
            notifyPauseResumeResult(PauseResumeOperation.PAUSE, result);
            return result.getResultCode();
        }

        // With the microphone and speaker both on, the microphone is turned off asynchronously and
        // reports through OnPauseResult, and the speaker is turned off at once. The method returns
        // 0 before the microphone result arrives.
        boolean shouldPauseMicrophone = isMicrophoneEnabled();
        if (shouldPauseMicrophone) {
            isMicrophonePaused = true;
            applyMicrophoneStateToPeerConnection(false, result ->
                    notifyPauseResumeResult(PauseResumeOperation.PAUSE, result));
        }

        if (isSpeakerphoneOn()) {
            setSpeakerphoneOn(false);
            isSpeakerphonePaused = true;
        }

        // When the microphone was already off, no asynchronous result will come, so success is
        // posted here directly.
        if (!shouldPauseMicrophone) {
            notifyPauseResumeResult(PauseResumeOperation.PAUSE, new BaseResult());
        }
        return 0;
    }

    @Override
    public int resumeChannel() {
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Timber.w("Channel is not connected, cannot resumeChannel");
            BaseResult result = new BaseResult(
                    ErrorCode.INVALID_STATE.getCode(),
                    "Channel is not connected, cannot resumeChannel"
            );
            notifyPauseResumeResult(PauseResumeOperation.RESUME, result);
            return result.getResultCode();
        }

        // When both were paused, the speaker is restored only after the microphone result, so
        // OnResumeResult follows both steps.
        boolean shouldResumeMicrophone = isMicrophonePaused;
        if (shouldResumeMicrophone) {
            isMicrophonePaused = false;
            applyMicrophoneStateToPeerConnection(true, result -> {
                if (isSpeakerphonePaused) {
                    setSpeakerphoneOn(true);
                    isSpeakerphonePaused = false;
                }
                notifyPauseResumeResult(PauseResumeOperation.RESUME, result);
            });
        }

        if (!shouldResumeMicrophone && isSpeakerphonePaused) {
            setSpeakerphoneOn(true);
            isSpeakerphonePaused = false;
        }

        if (!shouldResumeMicrophone) {
            notifyPauseResumeResult(PauseResumeOperation.RESUME, new BaseResult());
        }
        return 0;
    }

    /**
     * A result without a callback is dropped; otherwise it goes to OnPauseResult or OnResumeResult
     * on the main thread.
     */
    private void notifyPauseResumeResult(PauseResumeOperation operation, BaseResult result) {
        ChannelCallback callback = roomSession.getCallback();
        if (callback == null) {
            return;
        }
        ThreadUtil.runOnMainThread(() -> {
            if (operation == PauseResumeOperation.PAUSE) {
                callback.OnPauseResult(result);
            } else {
                callback.OnResumeResult(result);
            }
        });
    }

    @Override
    public void setSpeakerphoneOn(boolean enable) {
        Timber.d("Set speakerphone on: %b", enable);
        if (webRTCEngine != null) {
            // The engine tracks the opposite flag, speaker muted, so enable=true sends muted=false
            // to both the engine and signaling.
            webRTCEngine.setSpeakerMuteOn(!enable);
        }
        if (signalingClient != null) {
            try {
                signalingClient.sendSpeakerMuteState(!enable);
            } catch (RuntimeException e) {
                Timber.w(e, "Failed to send speaker mute state");
            }
        }
    }

    @Override
    public boolean isMicrophoneEnabled() {
        return webRTCEngine != null && webRTCEngine.isMicrophoneEnabled();
    }

    @Override
    public boolean isSpeakerphoneOn() {
        // Derived from the engine's muted flag; before init this reports false.
        return webRTCEngine != null && !webRTCEngine.isSpeakerMuteOn();
    }

    @Override
    public String getSdkVersion() {
        return "0.5.4";
    }

    @Override
    public boolean isPcmDumpEnable() {
        return webRTCEngine != null && webRTCEngine.isPcmDumpEnable();
    }

    @Override
    public boolean isMicTouchDetectorSupported() {
        try {
            // A native library that is not loaded raises UnsatisfiedLinkError, which is caught
            // here together with runtime errors and reported as not supported.
            return PeerConnectionFactory.isMicTouchDetectorSupported();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Timber.w(e, "Failed to query Mic Touch Detector support");
            return false;
        }
    }

    @Override
    public boolean isPcmDumpFilesExist() {
        return webRTCEngine != null && webRTCEngine.isPcmDumpFilesExist();
    }

    @Override
    public boolean deletePcmDumpFiles() {
        if (webRTCEngine == null) {
            Timber.w("WebRTCEngine is null, cannot delete PCM dump files");
            return false;
        }
        return webRTCEngine.deletePcmDumpFiles();
    }

    @Override
    public boolean uploadPcmDumpFiles(@Nullable PcmDumpUploadCallback callback) {
        // The report URL is checked before the engine. Both failures are sent to the optional
        // callback on the main thread and return false.
        String reportUrl = roomSession.getPrimaryReportUrl();
        if (TextUtils.isEmpty(reportUrl)) {
            Timber.w("getReportUrls empty");
            notifyPcmDumpUploadStatus(callback, PcmDumpUploadCallback.Status.FAILED,
                    "Report URL is empty");
            return false;
        }
        if (webRTCEngine == null) {
            Timber.w("WebRTCEngine is null, cannot upload PCM dump files");
            notifyPcmDumpUploadStatus(callback, PcmDumpUploadCallback.Status.FAILED,
                    "VodkaSDK not initialized");
            return false;
        }
        return webRTCEngine.uploadPcmDumpFiles(
                roomSession.getLoginToken(),
                reportUrl,
                roomSession.getBindAccountId(),
                callback
        );
    }

    @Override
    public boolean cancelPcmDumpUploadFiles() {
        if (webRTCEngine == null) {
            Timber.w("WebRTCEngine is null, cannot cancel PCM dump upload");
            return false;
        }
        return webRTCEngine.cancelPcmDumpUploadFiles();
    }

    private void notifyPcmDumpUploadStatus(@Nullable PcmDumpUploadCallback callback,
                                           @NonNull PcmDumpUploadCallback.Status status,
                                           @Nullable String message) {
        if (callback == null) {
            return;
        }
        ThreadUtil.runOnMainThread(() -> callback.onStatus(status, message));
    }

    @Override
    public void setPlayVolume(float volume) {
        if (isInvalidVolumeGain(volume)) {
            Timber.w("Invalid play volume: %s", volume);
            return;
        }
        if (webRTCEngine != null) {
            webRTCEngine.setVolume(volume);
        }
    }

    @Override
    public void setUserVolume(String accountId, float volume) {
        if (TextUtils.isEmpty(accountId)) {
            Timber.w("Invalid user volume target: userId is empty");
            return;
        }
        if (isInvalidVolumeGain(volume)) {
            Timber.w("Invalid user volume for %s: %s", accountId, volume);
            return;
        }
        if (webRTCEngine != null) {
            webRTCEngine.setUserVolume(accountId, volume);
        }
    }

    private static boolean isInvalidVolumeGain(float volume) {
        // Accepts gains from 0.0 to 10.0 inclusive: NaN, infinities, -0.1 and 10.5 are all
        // rejected, and the volume is then left unchanged.
        return Float.isNaN(volume)
                || Float.isInfinite(volume)
                || volume < 0.0f
                || volume > MAX_VOLUME_GAIN;
    }

    @Override
    public void onStatusChanged(PeerConnection.IceConnectionState newState) {
        Timber.i("WebRTC status changed: %s", newState);
        latestIceConnectionState = newState;
        // Only CONNECTED completes a pending join or reconnect. Both CONNECTED and COMPLETED reset
        // the restart counter and watchdog. CHECKING and NEW are only recorded.
        if (newState == PeerConnection.IceConnectionState.CONNECTED) {
            onIceConnected();
            onConnectSuccess();
        } else if (newState == PeerConnection.IceConnectionState.COMPLETED) {
            onIceConnected();
        } else if (newState == PeerConnection.IceConnectionState.FAILED) {
            // FAILED skips the grace period and restarts at once. When recovery is not applicable,
            // it is handled as terminal, the same as CLOSED.
            if (!startIceRecoveryImmediately()) {
                cancelIceDisconnectedRecovery();
                handleIceTerminalState(newState);
            }
        } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
            Timber.d("ICE DISCONNECTED is transient, schedule recovery watchdog.");
            // The grace delay comes from the current configs. A watchdog that is already pending
            // is kept, so repeated DISCONNECTED events do not push it later.
            scheduleIceDisconnectedRecovery(getCurrentIceNetConfigs().getAudioIceDisconnectedGracePeriodMs());
        } else if (newState == PeerConnection.IceConnectionState.CLOSED) {
            cancelIceDisconnectedRecovery();
            handleIceTerminalState(newState);
        }
    }

    @Override
    public void onLocalSdpSetSuccess(SessionDescription sessionDescription) {
        // An empty local SDP is treated like a failed set and goes to onUpdateSdpFailure.
        if (sessionDescription == null || TextUtils.isEmpty(sessionDescription.description)) {
            signalingCallback.onUpdateSdpFailure(
                    ErrorCode.JOIN_CHANNEL_LOCAL_SDP_SET_FAILED,
                    "Local SDP is empty after set success"
            );
            return;
        }
        // TCP 已 ready 直接发送；否则暂存 offerSdp，等 TCP 连通后再发。
        // 两者谁后到就由谁触发发送（见 onTcpConnected）。
        boolean tcpReady;
        synchronized (joinGateLock) {
            tcpReady = isTcpReadyForJoin;
            // An offer that arrives before TCP is ready is held here; a newer offer overwrites an
            // older unsent one.
            if (!tcpReady) {
                pendingLocalSdp = sessionDescription;
            }
        }
        if (tcpReady) {
            Timber.i("[JoinTiming] parallel-join: offer set, TCP was already ready — sending immediately");
            dispatchJoinRoomMessage(sessionDescription);
        } else {
            Timber.i("[JoinTiming] parallel-join: offer set, waiting for TCP");
        }
    }

    private void dispatchJoinRoomMessage(@NonNull SessionDescription sdp) {
        // The client is read when the task runs, not when it was posted, so an offer never goes to
        // a client that has already been replaced and cleared. The true argument marks this frame
        // as a join.
        ThreadUtil.runOnNetworkThread(() -> {
            if (signalingClient == null) {
                Timber.w("Signaling client is null, cannot send local SDP");
                return;
            }
            signalingClient.sendJoinRoomMessage(
                    roomSession.getChannelId(),
                    sdp,
                    true,
                    roomSession.getChannelType()
            );
        });
    }

    @Override
    public void onIceRestartSdpSetSuccess(SessionDescription sessionDescription) {
        // The restart offer goes out as an UPDATE_SDP request. Its answer returns through
        // onUpdateSdpResponse, and a rejection through onUpdateSdpServerError.
        if (sessionDescription == null || TextUtils.isEmpty(sessionDescription.description)) {
            handleIceRestartFailure("ICE restart SDP is empty after set success");
            return;
        }
        ThreadUtil.runOnNetworkThread(() -> {
            if (signalingClient == null) {
                handleIceRestartFailure("Signaling client is null when sending ICE restart SDP");
                return;
            }
            signalingClient.updateIceRestartSdp(sessionDescription);
        });
    }

    private void updateFileLogConfig(VodkaNetConfigs netConfigs) {
        // Does nothing when the file logger was never planted, for example when the host app
        // already had a Timber tree at init.
        if (fileLogTree == null) {
            return;
        }
        int androidLogLevel = VodkaLogLevel.Companion.mapVodkaLogLevelToAndroid(netConfigs.getLogLevel());
        fileLogTree.setLogLevel(androidLogLevel);
        fileLogTree.setLogName(netConfigs.getLogName());
        fileLogTree.setMaxFileMb(netConfigs.getLogMaxFileMb());
        Timber.d(
                "File log config: name=%s, max MB=%d, logLevel=%d",
                netConfigs.getLogName(),
                netConfigs.getLogMaxFileMb(),
                netConfigs.getLogLevel()
        );
    }

    private void closeFileLogTree() {
        if (fileLogTree != null) {
            // The tree is closed but stays planted, and the field keeps it, so login can configure
            // it again for a later session.
            fileLogTree.close();
        }
    }

    private void clearChannelCallback(@Nullable ChannelCallback callback) {
        // Compares by reference, so only the callback that finished is removed; a newer session's
        // callback stays.
        if (callback != null && roomSession.getCallback() == callback) {
            roomSession.clearCallback();
        }
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        if (candidate == null) {
            Timber.w("Ignore null local ICE candidate");
            return;
        }
        // Local candidates found before a client exists, or after leave, are dropped with a
        // warning.
        if (signalingClient == null) {
            Timber.w("Signaling client is null, cannot send ICE candidate");
            return;
        }
        signalingClient.sendIceCandidate(candidate);
    }

    @Override
    public void onAddRemoteStream(MediaStream mediaStream) {
    }

    @Override
    public void onRemoveRemoteStream() {
    }

    @Override
    public void onLocalSdpCreateFailure(String error) {
        signalingCallback.onUpdateSdpFailure(
                ErrorCode.JOIN_CHANNEL_LOCAL_SDP_CREATE_FAILED,
                "Failed to create local SDP: " + error
        );
    }

    @Override
    public void onLocalSdpSetFailure(String error) {
        signalingCallback.onUpdateSdpFailure(
                ErrorCode.JOIN_CHANNEL_LOCAL_SDP_SET_FAILED,
                "Failed to set local SDP: " + error
        );
    }

    private void onIceConnected() {
        // The watchdog is cancelled before the counter is reset, so a timer that fires between the
        // two cannot count against the fresh budget.
        cancelIceDisconnectedRecovery();
        synchronized (iceRecoveryLock) {
            iceRestartAttempts = 0;
            isIceRecoveryInProgress = false;
        }
    }

    private void scheduleIceDisconnectedRecovery(long delayMs) {
        synchronized (iceRecoveryLock) {
            // At most one watchdog is pending. A request made while one is running or queued is
            // ignored rather than rescheduled.
            if (iceDisconnectedRecoveryFuture != null && !iceDisconnectedRecoveryFuture.isDone()) {
                return;
            }
            iceDisconnectedRecoveryFuture = ThreadUtil.scheduleOnce(
                    this::onIceDisconnectedRecoveryTimeout,
                    delayMs,
                    TimeUnit.MILLISECONDS
            );
        }
    }

    /**
     * Returns false when recovery does not apply, such as during a reconnect or before the join
     * answer is applied, so the FAILED handler falls through to terminal handling.
     */
    private boolean startIceRecoveryImmediately() {
        cancelIceDisconnectedRecovery();
        if (!shouldRecoverDisconnectedIce()) {
            return false;
        }
        onIceDisconnectedRecoveryTimeout();
        return true;
    }

    private void onIceDisconnectedRecoveryTimeout() {
        synchronized (iceRecoveryLock) {
            // The finished future is cleared first, so the scheduleIceDisconnectedRecovery call at
            // the end of this method can arm a new one.
            iceDisconnectedRecoveryFuture = null;
        }
        if (!shouldRecoverDisconnectedIce()) {
            return;
        }
        // The engine is only reached here after shouldRecoverDisconnectedIce has confirmed it
        // exists.
        isIceRecoveryInProgress = true;
        webRTCEngine.onIceDisconnectedRecoveryStarted();

        final VodkaNetConfigs currentNetConfigs = getCurrentIceNetConfigs();
        final int maxAttempts = currentNetConfigs.getAudioIceMaxRestartAttempts();
        final int attempt;
        final boolean shouldFallbackToReconnect;
        synchronized (iceRecoveryLock) {
            // With a maximum of 3, the first three timeouts start restarts 1/3, 2/3 and 3/3, and
            // the fourth falls back to a full reconnect. A maximum of 0 reconnects at once. The
            // counter is not reset on fallback, only when ICE connects.
            if (iceRestartAttempts >= maxAttempts) {
                shouldFallbackToReconnect = true;
                attempt = 0;
            } else {
                shouldFallbackToReconnect = false;
                attempt = ++iceRestartAttempts;
            }
        }

        if (shouldFallbackToReconnect) {
            triggerReconnectAfterIceRestartFailure("ICE restart attempts exhausted");
            return;
        }

        Timber.w(
                "ICE still not connected after grace period, state=%s, starting ICE restart attempt %d/%d",
                latestIceConnectionState,
                attempt,
                maxAttempts
        );
        // Every restart re-arms the watchdog with the recovery timeout. If ICE connects,
        // onIceConnected cancels it; if not, the next timeout counts another attempt.
        webRTCEngine.restartIce();
        scheduleIceDisconnectedRecovery(currentNetConfigs.getAudioIceRestartRecoveryTimeoutMs());
    }

    private boolean shouldRecoverDisconnectedIce() {
        PeerConnection.IceConnectionState currentState = latestIceConnectionState;
        // Only DISCONNECTED, CHECKING and FAILED call for recovery. A state that is already back
        // to connected when the timer fires is skipped.
        if (currentState != PeerConnection.IceConnectionState.DISCONNECTED
                && currentState != PeerConnection.IceConnectionState.CHECKING
                && currentState != PeerConnection.IceConnectionState.FAILED) {
            Timber.d("Skip ICE disconnected recovery, current ICE state is %s", currentState);
            return false;
        }
        ChannelState channelState = roomSession.getChannelState();
        // Recovery needs an established ICE session: the channel is JOINED, or the join answer was
        // applied and joinedTcpFlag is still set.
        if (channelState != ChannelState.CHANNEL_STATE_JOINED && !roomSession.isJoinedTcpFlag()) {
            Timber.d(
                    "Skip ICE disconnected recovery, channel state is %s, joinedTcpFlag=%s",
                    channelState,
                    roomSession.isJoinedTcpFlag()
            );
            return false;
        }
        if (signalingClient == null) {
            Timber.w("Skip ICE disconnected recovery, signaling client is null");
            return false;
        }
        // While the signaling client is reconnecting, the reconnect owns the PeerConnection, so no
        // ICE restart is started alongside it.
        if (signalingClient.isReconnecting()) {
            Timber.d("Skip ICE disconnected recovery, reconnect is already running");
            return false;
        }
        if (webRTCEngine == null) {
            Timber.w("Skip ICE disconnected recovery, WebRTCEngine is null");
            return false;
        }
        return true;
    }

    private void notifyChannelError(@Nullable ErrorCode error, String message) {
        // A null code is reported as INTERNAL_ERROR. The error goes to the current callback on the
        // main thread, or is dropped when there is none.
        ErrorCode safeError = error == null ? ErrorCode.INTERNAL_ERROR : error;
        notifyChannelError(safeError.getCode(), message);
    }

    private void notifyChannelError(int errorCode, String message) {
        final ChannelCallback callback = roomSession.getCallback();
        if (callback != null) {
            ThreadUtil.runOnMainThread(() -> callback.onError(errorCode, message));
        }
    }

    private boolean handleTcpSignalingError(@Nullable ErrorCode error, String message, boolean reconnect) {
        ErrorCode safeError = error == null ? ErrorCode.INTERNAL_ERROR : error;
        String safeMessage = LogSanitizer.redactSensitiveLog(message);

        // Without a reconnect request the error is only logged and counted as handled, so the app
        // is not told.
        if (!reconnect) {
            Timber.w("TCP signaling failed without reconnect request: code=%s, message=%s", safeError, safeMessage);
            return true;
        }

        // A pending ICE restart would race the reconnect, so the watchdog is cancelled before any
        // branch below.
        cancelIceDisconnectedRecovery();
        SignalingClient currentClient = signalingClient;
        if (currentClient == null) {
            Timber.w("TCP signaling failed but signaling client is null: code=%s, message=%s", safeError, safeMessage);
            return false;
        }
        if (currentClient.isReconnecting()) {
            // A reconnect is already in flight and owns the PeerConnection; leave it untouched.
            Timber.w("TCP signaling failed while reconnecting (reconnect already in flight, letting it own the peer connection): code=%s, message=%s", safeError, safeMessage);
            markChannelReconnecting("TCP signaling failed during reconnect");
            return true;
        }

        Timber.w("TCP signaling failed, triggering reconnect: code=%s, message=%s", safeError, safeMessage);
        markChannelReconnecting("TCP signaling failed");
        // The channel moves from JOINED to JOINING and the PeerConnection is closed before the
        // client reconnects; onTcpConnected later builds a new one.
        closePeerConnection();
        currentClient.triggerReconnect();
        return true;
    }

    /**
     * Any failed step of an established session's SDP exchange lands here. It does not reconnect
     * directly: it re-arms the watchdog with the failure retry delay. The retry goes through
     * onIceDisconnectedRecoveryTimeout and spends one of the same counted attempts, so repeated
     * failures still end in a full reconnect.
     */
    private void handleIceRestartFailure(String reason) {
        Timber.w("ICE restart failed: %s", LogSanitizer.redactSensitiveLog(reason));
        cancelIceDisconnectedRecovery();
        // The flag is set again because cancelIceDisconnectedRecovery cleared it, and a leave
        // during the retry delay must still report the pending failure.
        isIceRecoveryInProgress = true;
        scheduleIceDisconnectedRecovery(getCurrentIceNetConfigs().getAudioIceRestartFailureRetryDelayMs());
    }

    private void triggerReconnectAfterIceRestartFailure(String reason) {
        // With no client there is nothing to reconnect, and the ICE recovery state is left as it
        // is.
        SignalingClient currentClient = signalingClient;
        if (currentClient == null) {
            Timber.w("Cannot fallback to full reconnect because signaling client is null, reason=%s", reason);
            return;
        }
        Timber.w("Triggering full reconnect, reason=%s", reason);
        // Recovery ends here, because the reconnect owns the connection from this point; the
        // channel is marked JOINING and the old PeerConnection is closed first.
        isIceRecoveryInProgress = false;
        markChannelReconnecting(reason);
        closePeerConnection();
        currentClient.triggerReconnect();
    }

    private void cancelIceDisconnectedRecovery() {
        synchronized (iceRecoveryLock) {
            if (iceDisconnectedRecoveryFuture != null) {
                // Passing false does not interrupt a timeout that is already running; that timeout
                // clears the field itself when it starts.
                iceDisconnectedRecoveryFuture.cancel(false);
                iceDisconnectedRecoveryFuture = null;
            }
            isIceRecoveryInProgress = false;
        }
    }

    private void onConnectSuccess() {
        Signalingservice.JoinChannelResp resp = roomSession.getJoinResp();
        // Runs on every CONNECTED but acts only while joinedTcpFlag is set. The flag is set when
        // the join answer is applied and cleared below, so the app gets one join success per join
        // or reconnect.
        if (roomSession.isJoinedTcpFlag()) {
            if (resp == null) {
                Timber.e("Join TCP flag is set but join response is null");
                // The flag is cleared before the failure call so onUpdateSdpFailure sees a join
                // without an applied answer and ends a first join with onJoinFailed.
                roomSession.setJoinedTcpFlag(false);
                signalingCallback.onUpdateSdpFailure(
                        ErrorCode.JOIN_CHANNEL_FAILED,
                        "Join response is null"
                );
                return;
            }
            Timber.i(
                    "Joined room successfully, channelId: %s, members: %s",
                    resp.getChannelId(),
                    resp.getChannelInfo().getAccountIdsList()
            );
            roomSession.setChannelState(ChannelState.CHANNEL_STATE_JOINED);
            EventReporter eventReporter = null;
            if (webRTCEngine != null) {
                eventReporter = webRTCEngine.getEventReporter();
            }
            if (eventReporter != null) {
                eventReporter.logEventJoinChannel(
                        resp.getChannelId(),
                        0,
                        roomSession.consumeJoinReadyTimeMs(SystemClock.elapsedRealtime())
                );
            }
            if (webRTCEngine != null) {
                // On a reconnect the engine restores the user's microphone wish; the engine and
                // client are captured so a late result can be recognised as stale.
                boolean reconnectFlow = signalingClient != null && signalingClient.isReconnecting();
                boolean expectedMicrophoneEnabled = userMicrophoneEnabled;
                if (reconnectFlow) {
                    WebRTCEngine expectedEngine = webRTCEngine;
                    SignalingClient expectedClient = signalingClient;
                    webRTCEngine.onChannelReconnected(
                            resolveNetConfigsForCurrentChannel(),
                            expectedMicrophoneEnabled,
                            expectedMicrophoneEnabled
                                    ? result -> onReconnectMicrophoneRestoreResult(
                                            expectedEngine,
                                            expectedClient,
                                            result
                                    )
                                    : null
                    );
                } else {
                    webRTCEngine.onChannelJoined(resolveNetConfigsForCurrentChannel());
                }

                // A new signaling connection has no state yet, so after a reconnect the speaker
                // mute state and voice receivers, including any set while reconnecting, are sent
                // again.
                if (reconnectFlow) {
                    // 重连后向新的信令连接重新同步扬声器静音状态与语音接收者集合。
                    notifySpeakerMuteStateToSignaling();
                    signalingClient.setVoiceReceivers(roomSession.getSpeakingStatusReceiverIds(),
                            roomSession.isSpeakingStatusReceiverAll());
                }
            }
            roomSession.setJoinedTcpFlag(false);
            // onReconnectSuccess is called only after the engine and signaling state have been
            // restored, so the reconnect is not marked finished before the channel is usable.
            if (signalingClient != null && signalingClient.isReconnecting()) {
                signalingClient.onReconnectSuccess();
            }
            ChannelCallback callback = roomSession.getCallback();
            ThreadUtil.runOnMainThread(() -> {
                if (callback != null) {
                    Timber.i("[LeaveJoinTiming] join complete");
                    callback.onJoinSuccessDetail(resp.getChannelId(), roomSession.buildJoinSuccessDetails(resp.getChannelInfo()));
                }
            });
        }
    }

    private void onReconnectMicrophoneRestoreResult(
            WebRTCEngine expectedEngine,
            SignalingClient expectedClient,
            WebRTCEngine.MicControlResult result
    ) {
        // The result is dropped if the engine or client was replaced, or the channel left JOINED,
        // while the microphone was being restored.
        if (webRTCEngine != expectedEngine
                || signalingClient != expectedClient
                || roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Timber.d("Ignore stale microphone restore result after reconnect");
            return;
        }
        // On success the paused flag is cleared and signaling is told the microphone is on. On
        // failure signaling is told it is off and the app gets onError, with INTERNAL_ERROR when
        // there is no result.
        if (result != null && result.isSuccess()) {
            isMicrophonePaused = false;
            notifyMicrophoneStateToSignaling(true);
            return;
        }

        notifyMicrophoneStateToSignaling(false);
        int code = result == null ? ErrorCode.INTERNAL_ERROR.getCode() : result.getCode();
        String message = result == null ? "Unknown microphone restore failure" : result.getMessage();
        notifyChannelError(code, "Failed to restore microphone after reconnect: " + message);
    }

    private void onConnectFailed(int code, String message) {
        // During a reconnect a failure closes the PeerConnection and starts another reconnect
        // attempt. Outside a reconnect the current callback receives onJoinFailed on the main
        // thread.
        if (signalingClient != null && signalingClient.isReconnecting()) {
            closePeerConnection();
            signalingClient.onReconnectAgain();
            return;
        }

        ThreadUtil.runOnMainThread(() -> {
            final ChannelCallback callback = roomSession.getCallback();
            if (callback != null) {
                callback.onJoinFailed(code, message);
            }
        });
    }

    private boolean retryInitialJoinFailureIfNeeded(int resultCode, String message) {
        SignalingClient currentClient = signalingClient;
        // Retries only a first join that is still JOINING, with a client that is not already
        // reconnecting and a code not on the non-retryable list; the retry reuses the reconnect
        // path.
        if (currentClient == null
                || currentClient.isReconnecting()
                || roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINING
                || !isRetryableInitialJoinFailure(resultCode)) {
            return false;
        }
        Timber.w(
                "Initial join failed, triggering reconnect. resultCode=%d, message=%s",
                resultCode,
                LogSanitizer.redactSensitiveLog(message)
        );
        closePeerConnection();
        currentClient.triggerReconnect();
        return true;
    }

    private boolean isRetryableInitialJoinFailure(int resultCode) {
        // Four codes are final: an invalid parameter, not initialized, channel full and already
        // connected. Retrying cannot change the result for these.
        return resultCode != ErrorCode.INVALID_PARAMETER.getCode()
                && resultCode != ErrorCode.ERROR_NOT_INIT.getCode()
                && resultCode != ErrorCode.JOIN_CHANNEL_FULL.getCode()
                && resultCode != ErrorCode.JOIN_CHANNEL_ALREADY_CONNECTED.getCode();
    }

    private boolean isReconnectInProgress() {
        // True only while a signaling client exists and reports an active reconnect.
        return signalingClient != null && signalingClient.isReconnecting();
    }

    private void handleIceTerminalState(PeerConnection.IceConnectionState state) {
        cancelIceDisconnectedRecovery();
        SignalingClient currentClient = signalingClient;
        if (currentClient == null) {
            Timber.w("ICE %s unexpectedly but signalingClient is null, skip reconnect.", state);
            return;
        }

        // A terminal ICE state during a reconnect closes the PeerConnection and retries the
        // reconnect. Outside JOINED, for example during a first join or a leave, it is ignored.
        if (currentClient.isReconnecting()) {
            Timber.w("ICE %s while reconnecting, retrying reconnect.", state);
            closePeerConnection();
            currentClient.onReconnectAgain();
            return;
        }

        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Timber.d(
                    "ICE %s while channel state is %s, skip reconnect.",
                    state,
                    roomSession.getChannelState()
            );
            return;
        }

        Timber.w("ICE %s unexpectedly while joined, triggering reconnect.", state);
        markChannelReconnecting("ICE " + state + " while joined");
        currentClient.triggerReconnect();
    }

    private void syncStatsMemberCount() {
        // The engine's stats use the member count, so every member change and every join answer
        // calls this.
        if (webRTCEngine != null) {
            webRTCEngine.updateStatsMemberCount(roomSession.getMemberList().size());
        }
    }

    private void closePeerConnection() {
        // The watchdog is cancelled first so no ICE restart can target the PeerConnection that is
        // being closed.
        cancelIceDisconnectedRecovery();
        if (webRTCEngine == null) {
            return;
        }
        webRTCEngine.closePeerConnectionOnly();
    }

    private void reportPendingConnectFailureOnLeave(SignalingClient clientToReport) {
        if (clientToReport == null) {
            return;
        }
        // A leave during a reconnect reports a pending signaling login failure. A leave during ICE
        // recovery reports a pending voice connect failure. Otherwise nothing is reported.
        if (clientToReport.isReconnecting()) {
            clientToReport.reportPendingSignalingLoginFailureOnLeave();
            return;
        }
        if (webRTCEngine == null) {
            return;
        }
        if (isIceRecoveryInProgress) {
            webRTCEngine.reportPendingVoiceConnectFailureOnLeave();
        }
    }

    /**
     * Precondition failures go only to the callback passed in, not the installed one, and are
     * posted on the main thread.
     */
    private void notifyJoinFailed(@Nullable ChannelCallback callback, BaseResult result) {
        if (callback == null) {
            return;
        }
        ThreadUtil.runOnMainThread(() -> callback.onJoinFailed(result.getResultCode(), result.getMessage()));
    }

    private void notifyInitCallback(InitCallback callback, int code, String message) {
        if (callback == null) {
            return;
        }
        ThreadUtil.runOnMainThread(() -> callback.onResult(code, message));
    }

    @Override
    public void onSpeakingStart() {
        final ChannelCallback callback = roomSession.getCallback();
        if (callback != null) {
            ThreadUtil.runOnMainThread(callback::onSpeakingStart);
        }
    }

    @Override
    public void onSpeakingStop() {
        final ChannelCallback callback = roomSession.getCallback();
        if (callback != null) {
            ThreadUtil.runOnMainThread(callback::onSpeakingStop);
        }
    }

    @Override
    public void onSignalingSpeakingStart() {
        if (signalingClient != null) {
            signalingClient.syncSpeakingStatus(true, roomSession.getSpeakingStatusTargetMemberIds());
        }
    }

    @Override
    public void onSignalingSpeakingStop() {
        if (signalingClient != null) {
            signalingClient.syncSpeakingStatus(false, roomSession.getSpeakingStatusTargetMemberIds());
        }
    }

    // ==================== 禁麦/举报 ====================

    /**
     * 按 mute 标志发送禁麦/解禁请求；请求发出后的结果由 onMute/onUnMute 回调通知，
     * 发送失败时立即以失败回调。
     */
    @Override
    public void muteUser(List<String> targetAccountIds, boolean mute, MuteUserCallback callback) {
        // Both preconditions fail at once through the callback. When the request is accepted, the
        // result comes later through onMute or onUnMute.
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Timber.w("Channel is not connected, cannot mute/unmute users");
            notifyMuteUserCallback(callback, false, "Channel is not connected");
            return;
        }
        if (signalingClient == null) {
            Timber.w("Signaling client is null, cannot mute/unmute users");
            notifyMuteUserCallback(callback, false, "Signaling client is unavailable");
            return;
        }
        try {
            // The callback is stored before sending so an acknowledgement that arrives quickly
            // still finds it. It is cleared again if the send is refused or throws.
            pendingMuteUserCallback = callback;
            boolean accepted = mute
                    ? signalingClient.muteMember(targetAccountIds)
                    : signalingClient.unMuteMember(targetAccountIds);
            if (!accepted) {
                pendingMuteUserCallback = null;
                notifyMuteUserCallback(callback, false, "Failed to send mute request");
            }
        } catch (RuntimeException e) {
            pendingMuteUserCallback = null;
            Timber.w(e, "Failed to send mute/unmute request");
            notifyMuteUserCallback(callback, false, "Failed to send mute request");
        }
    }

    private void notifyPendingMuteUserCallback(boolean success, String message) {
        MuteUserCallback callback = pendingMuteUserCallback;
        pendingMuteUserCallback = null;
        notifyMuteUserCallback(callback, success, message);
    }

    private void notifyMuteUserCallback(@Nullable MuteUserCallback callback, boolean success, String message) {
        if (callback == null) {
            return;
        }
        ThreadUtil.runOnMainThread(() -> callback.onResult(success, message));
    }

    /** 举报指定成员。 */
    @Override
    public void reportUser(List<String> reportedAccountIds) {
        // Reports need a joined channel and a client. Failures, including exceptions from the
        // client, are only logged.
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Timber.w("Channel is not connected, cannot reportUser");
            return;
        }
        if (signalingClient == null) {
            Timber.w("Signaling client is null, cannot reportUser");
            return;
        }
        try {
            signalingClient.reportUser(reportedAccountIds);
        } catch (RuntimeException e) {
            Timber.w(e, "Failed to report user");
        }
    }

    /** 设置语音接收者：一次性下发完整 receiver 集合。 */
    @Override
    public void setVoiceReceivers(List<String> receivers, boolean includedAll) {
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            // During a reconnect the receivers are only stored; onConnectSuccess sends them on the
            // new connection.
            if (isReconnectInProgress()) {
                roomSession.updateSpeakingStatusReceivers(receivers, includedAll);
                Timber.i("Channel is reconnecting, defer setVoiceReceivers until rejoining completes");
                return;
            }
            Timber.w("Channel is not connected, cannot setVoiceReceivers");
            return;
        }
        Timber.d("setVoiceReceivers() called with: userIds = [" + receivers + "], isAll = [" + includedAll + "]");

        if (signalingClient == null) {
            Timber.w("Signaling client is null, cannot setVoiceReceivers");
            return;
        }
        // With old targets [a, b] and new targets [b, c] while speaking, a is sent speaking=false,
        // and b and c follow the new receiver set.
        List<String> oldTargetIds = roomSession.getSpeakingStatusTargetMemberIds();
        roomSession.updateSpeakingStatusReceivers(receivers, includedAll);
        if (webRTCEngine != null && webRTCEngine.isSignalingSpeaking()) {
            List<String> removedTargetIds = new ArrayList<>(oldTargetIds);
            removedTargetIds.removeAll(roomSession.getSpeakingStatusTargetMemberIds());
            if (!removedTargetIds.isEmpty()) {
                // Receiver scope changed; send speaking=false to targets that were removed.
                signalingClient.syncSpeakingStatus(false, removedTargetIds);
            }
        }
        signalingClient.setVoiceReceivers(receivers, includedAll);
    }

    // ==================== 上报配置（指标/事件） ====================

    @Override
    public boolean isReportEnabled() {
        return roomSession.isReportEnabled();
    }

    @Override
    public boolean isEventReportEnabled() {
        return roomSession.isEventReportEnabled();
    }

    @Override
    public String getBindAccountId() {
        return roomSession.getBindAccountId();
    }

    /**
     * 通过信令连接上报指标。
     */
    @Override
    public void reportMetrics(float intervalReceiveBytes, float intervalSendBytes, float intervalPacketLoss, float totalPacketLoss) {
        // Metrics are dropped when there is no signaling client, and send errors are only logged,
        // so reporting never throws into the engine.
        if (signalingClient != null) {
            try {
                signalingClient.reportMetrics(intervalReceiveBytes, intervalSendBytes, intervalPacketLoss, totalPacketLoss);
            } catch (RuntimeException e) {
                Timber.w(e, "Failed to report metrics");
            }
        }
    }

    /**
     * 返回 SDK 运行信息，并附上引擎提供的算法信息。
     */
    public String getAlgorithmInfo() {
        // Returns a fixed text before init. Otherwise it returns the runtime summary, followed by
        // the engine's algorithm text after a newline when that text is not empty.
        if (webRTCEngine != null) {
            String sdkInfo = buildSdkRuntimeInfo();
            String algorithmInfo = webRTCEngine.getAlgorithmInfo();
            if (TextUtils.isEmpty(algorithmInfo)) {
                return sdkInfo;
            }
            return sdkInfo + "\n" + algorithmInfo;
        }
        return "VodkaSDK not initialized.";
    }

    private String buildSdkRuntimeInfo() {
        // Login configs come first, then the engine's. With neither, only the log level from the
        // init config is shown.
        VodkaNetConfigs netConfigs = roomSession.getLoginNetConfigs();
        if (netConfigs == null && webRTCEngine != null) {
            netConfigs = webRTCEngine.getNetConfigs();
        }

        StringBuilder info = new StringBuilder();
        info.append("=== Vodka SDK Info ===\n");
        info.append("Mic Enabled: ").append(isMicrophoneEnabled()).append('\n');
        info.append("Speaker On: ").append(isSpeakerphoneOn()).append('\n');
        info.append("Channel ID: ").append(valueOrEmpty(roomSession.getChannelId())).append('\n');
        info.append("SDK Version: ").append(getSdkVersion()).append('\n');
        info.append("PCM Dump Enabled: ").append(isPcmDumpEnable()).append('\n');
        info.append("PCM Dump Exist: ").append(isPcmDumpFilesExist()).append('\n');
        // The voice server address passes through LogSanitizer like other sensitive values before
        // it is added to the text.
        info.append("Voice Server IP: ")
                .append(LogSanitizer.redactSensitiveLog(valueOrEmpty(getVoiceServerIp())))
                .append('\n');
        info.append("Voice Server Port: ").append(getVoiceServerPort()).append('\n');
        info.append("Report Enabled: ").append(roomSession.isReportEnabled()).append('\n');
        if (netConfigs != null) {
            info.append("Report Config Enabled: ").append(netConfigs.isReportEnable()).append('\n');
            info.append("Report Address Configured: ")
                    .append(!netConfigs.getReportAddresses().isEmpty())
                    .append('\n');
            info.append("Event Report Enabled: ").append(netConfigs.isEventReportEnable()).append('\n');
            info.append("Event Report Address Configured: ")
                    .append(!netConfigs.getEventReportAddresses().isEmpty())
                    .append('\n');
            info.append("Event Report Interval: ").append(netConfigs.getEventReportInternal()).append(" ms\n");
            info.append("Log Level: ")
                    .append(formatVodkaLogLevel(netConfigs.getLogLevel()))
                    .append(" (")
                    .append(netConfigs.getLogLevel())
                    .append(")\n");
            info.append("Log File: ").append(netConfigs.getLogName()).append(".log\n");
            info.append("Log Max File MB: ").append(netConfigs.getLogMaxFileMb()).append('\n');
        } else {
            int fallbackLogLevel = getConfig().getLogLevel();
            info.append("Log Level: ")
                    .append(formatVodkaLogLevel(fallbackLogLevel))
                    .append(" (")
                    .append(VodkaLogLevel.Companion.normalize(fallbackLogLevel))
                    .append(")\n");
        }
        info.append('\n');
        return info.toString();
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String formatVodkaLogLevel(int logLevel) {
        // The level is normalized first. A value matching none of the six names shows as
        // "Warning".
        int normalizedLogLevel = VodkaLogLevel.Companion.normalize(logLevel);
        if (normalizedLogLevel == VodkaLogLevel.Fatal.getValue()) {
            return "Fatal";
        }
        if (normalizedLogLevel == VodkaLogLevel.Error.getValue()) {
            return "Error";
        }
        if (normalizedLogLevel == VodkaLogLevel.Warning.getValue()) {
            return "Warning";
        }
        if (normalizedLogLevel == VodkaLogLevel.Info.getValue()) {
            return "Info";
        }
        if (normalizedLogLevel == VodkaLogLevel.Debug.getValue()) {
            return "Debug";
        }
        if (normalizedLogLevel == VodkaLogLevel.Verbose.getValue()) {
            return "Verbose";
        }
        return "Warning";
    }

    /**
     * 兼容接口：仅记录日志。
     */
    @Override
    public void setReleaseMicWhenMute(boolean releaseMicWhenMute) {
        Timber.d("setReleaseMicWhenMute: %s", releaseMicWhenMute);
    }

    private void applyMicrophoneStateToPeerConnection(boolean enable, ResultCompletion completion) {
        // Outside JOINED nothing changes and the completion receives INVALID_STATE. Signaling is
        // told before the engine acts, and the engine's result is converted into a BaseResult for
        // the completion.
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Timber.w("Channel is not connected, skip micControl to %s", enable);
            runCompletion(completion, new BaseResult(
                    ErrorCode.INVALID_STATE.getCode(),
                    "Channel is not connected, skip micControl"
            ));
            return;
        }
        notifyMicrophoneStateToSignaling(enable);
        if (webRTCEngine != null) {
            if (completion == null) {
                webRTCEngine.micControl(enable, null);
            } else {
                webRTCEngine.micControl(enable, result -> runCompletion(
                        completion,
                        new BaseResult(result.getCode(), result.getMessage())
                ));
            }
        } else {
            Timber.w("WebRTCEngine is null, cannot change microphone state");
            if (completion != null) {
                runCompletion(completion, new BaseResult(
                        ErrorCode.INTERNAL_ERROR.getCode(),
                        "WebRTCEngine is null, cannot change microphone state"
                ));
            }
        }
    }

    private void runCompletion(@Nullable ResultCompletion completion, BaseResult result) {
        if (completion != null) {
            completion.onComplete(result);
        }
    }

    private void notifyMicrophoneStateToSignaling(boolean enable) {
        if (signalingClient != null) {
            try {
                signalingClient.sendMicrophoneState(enable);
            } catch (RuntimeException e) {
                Timber.w(e, "Failed to send microphone state");
            }
            // Turning the microphone off also ends speaking, both locally and for the remote
            // speaking targets. These notices are sent only when a signaling client exists.
            if (!enable) {
                onSpeakingStop();
                onSignalingSpeakingStop();
            }
        }
    }

    private void notifySpeakerMuteStateToSignaling() {
        // Sends the engine's current muted flag, not a caller's value, so the server matches the
        // real state after a reconnect.
        if (signalingClient != null && webRTCEngine != null) {
            try {
                signalingClient.sendSpeakerMuteState(webRTCEngine.isSpeakerMuteOn());
            } catch (RuntimeException e) {
                Timber.w(e, "Failed to send speaker mute state");
            }
        }
    }

    // ==================== 成员与频道信息 ====================

    public List<MemberInfo> getCurrentMemberList() {
        // The list, ids and channel id below come from roomSession. They may read the last
        // session's values after a leave.
        return roomSession.getMemberList();
    }

    public List<String> getCurrentMemberIds() {
        return roomSession.getMemberIds();
    }

    public String getCurrentChannelId() {
        return roomSession.getChannelId();
    }

    @Nullable
    @Override
    public String getVoiceServerIp() {
        return webRTCEngine != null ? webRTCEngine.getVoiceServerIp() : null;
    }

    @Override
    public int getVoiceServerPort() {
        return webRTCEngine != null ? webRTCEngine.getVoiceServerPort() : 0;
    }

    @Override
    public TrafficStats getAverageTrafficStats() {
        // Before init both averages are zero; after init the send average comes first, then the
        // receive average.
        if (webRTCEngine == null) {
            return new TrafficStats(0L, 0L);
        }
        return new TrafficStats(
                webRTCEngine.getAvgSendBytesPerSecond(),
                webRTCEngine.getAvgReceiveBytesPerSecond()
        );
    }

    @Override
    public boolean dumpThreadStates(@NonNull String reason) {
        // Delegates to the native diagnostics helper, which returns whether the dump succeeded.
        return VodkaNativeDiagnostics.dumpThreadStates(reason);
    }

    // ==================== 内部辅助函数 ====================

    private interface ResultCompletion {
        void onComplete(BaseResult result);
    }

    /**
     * Chooses whether notifyPauseResumeResult calls OnPauseResult or OnResumeResult.
     */
    private enum PauseResumeOperation {
        PAUSE,
        RESUME
    }

}
