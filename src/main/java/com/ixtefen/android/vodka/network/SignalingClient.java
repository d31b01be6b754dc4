/*
 * Maintains one TCP connection to a signaling server for a voice channel. It connects, sends an
 * encrypted token, then listens for framed, encrypted protobuf messages and turns them into
 * SignalingCallback calls. Outgoing requests (join, SDP updates, ICE trickle, mute, speaking
 * status, metrics) are wrapped in a ProtoReq, encrypted, and written as protocol-byte, length,
 * payload frames under one write lock. A per-connection scheduler runs the outgoing heartbeat, a
 * watchdog that fires when the server goes silent, and jittered reconnect attempts. A daemon
 * listen thread moves the state to READY on the first server heartbeat and to JOINED on a
 * successful join response. The terminalDisconnect latch, set by leave, shutdown or any account
 * message and never cleared here, stops every later path, so one instance serves a single session.
 */
package com.ixtefen.android.vodka.network;

import android.os.SystemClock;

import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.VodkaLogLevel;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.unity.BaseResult;
import com.ixtefen.android.vodka.model.unity.ChannelType;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;
import com.ixtefen.android.vodka.utils.EncryptionUtil;
import com.ixtefen.android.vodka.utils.LogSanitizer;
import com.ixtefen.android.vodka.utils.SDPModifyUtil;
import com.ixtefen.android.vodka.utils.SdpCompressionUtil;
import com.ixtefen.android.vodka.utils.ThreadUtil;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import protocommon.Common;

import prototcp.Account;
import prototcp.Signalingservice;

import timber.log.Timber;

public class SignalingClient {

    /**
     * Prefix on the join timing log lines (socket connected, tcp ready, join request sent, join
     * response received, first remote candidate) so these milestones can be filtered and compared
     * by their elapsedRealtime timestamps.
     */
    private static final String JOIN_TIMING_PREFIX = "[JoinTiming]";

    private final String TAG = "SignalingClient";

    // TCP Config
    private String token;
    private String serverIP;
    private int serverPort;
    /**
     * handleTcpParams always overwrites this with UNLIMITED_RETRY_COUNT, so reconnect attempts
     * never stop on a count. The value is only passed into ReconnectResult.
     */
    private int maxRetryCount = UNLIMITED_RETRY_COUNT;
    /**
     * Base of the jittered reconnect delay. onReconnectAgain adds 1000 ms per failed attempt up to
     * maxRetryDelayMs, and onReconnectSuccess reloads it from netConfigs. The constructor replaces
     * these initial values.
     */
    private int retryDelayMs = 1000;  // initial retry delay 1s
    private int maxRetryDelayMs = 10000;  // retry delay upper limit 10s
    /**
     * Serves three purposes: the connect timeout, the socket read timeout that wakes the listen
     * loop, and the silence window after the last received frame before checkListenConnectStatus
     * treats the link as dead.
     */
    private int connectTimeoutMs = 5000;
    private int heartbeatIntervalMs = 3000;

    /**
     * Wall-clock time of the last frame received from the server, heartbeat or data, or at first of
     * the token being sent. It is written on the connecting and listen threads and read by the
     * watchdog on a scheduler thread.
     */
    private long lastHeartbeatTime = 0;

    private static final int UNLIMITED_RETRY_COUNT = -1;

    /**
     * Attempt number within the current reconnect run. triggerReconnect resets it to 0, and the
     * scheduled task increments it just before each reconnectToServer call.
     */
    private int currentRetryCount;
    /**
     * Login attempts that failed since tracking started. It is volatile because the listen thread,
     * scheduler threads and callers all update or read it.
     */
    private volatile int signalingLoginRetryCount;
    /**
     * Start of the current login measurement, in epoch milliseconds. Zero means no measurement is
     * running, and ensureSignalingLoginTrackingStarted then starts one.
     */
    private volatile long startSignalingLoginTime;

    /**
     * True from triggerReconnect until onReconnectSuccess, a failed scheduling or a terminal
     * disconnect. While it is set, triggerReconnect does nothing and failures are routed through
     * onReconnectAgain.
     */
    private final AtomicBoolean isReconnecting = new AtomicBoolean(false);
    /**
     * One-way latch: set only in beginTerminalDisconnect and never reset in this class. Once set,
     * connects, sends, heartbeats, watchdog checks and reconnects all return early.
     */
    private final AtomicBoolean terminalDisconnect = new AtomicBoolean(false);
    /**
     * Holds the thread currently reading the socket. A new listener can then interrupt the old
     * one, and an exiting listener can clear only its own entry.
     */
    private final AtomicReference<Thread> listenThread = new AtomicReference<>();
    /**
     * Serializes whole frames across threads: heartbeats come from a scheduler thread, queued
     * messages from the network thread, and INIT and JOIN from the caller's thread. Without it,
     * the byte, length and payload of two frames could interleave.
     */
    private final Object tcpWriteLock = new Object();

    private EventReporter eventReporter;

    /**
     * Volatile so the listen loop and the send checks see changes made on other threads. Most
     * writes go through synchronized transitionTo, but closeConnection assigns DISCONNECTED
     * directly.
     */
    private volatile SignalingState signalingState = SignalingState.DISCONNECTED;
    /**
     * Replaced on each connect attempt and nulled by closeConnection. The listen thread compares
     * the instances it captured against these fields to learn that it has become stale.
     */
    private Socket socket;
    private DataOutputStream outputStream;
    private DataInputStream inputStream;

    /**
     * JVM shutdown hook that runs closeConnection. It is null if registration failed or once
     * closeConnection has unregistered it.
     */
    private Thread shutdownHook;
    /**
     * Set when a remote candidate is seen, either inside the join answer SDP or from any trickle
     * message. The 10-second join deadline in the listen loop is satisfied by this flag.
     */
    private volatile boolean hasReceivedIceCandidate = false;

    // Callback
    private final SignalingCallback signalingCallback;
    private String channelId;


    // Thread Pool
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> heartbeatFuture;
    /**
     * Watchdog future, armed when the token is sent and rescheduled on every received frame. If it
     * runs without being cancelled by a newer frame, the link is treated as dead.
     */
    private ScheduledFuture<?> checkHeartbeatListenFuture;
    /**
     * Guards pendingReconnectFuture so that several concurrent failure signals queue at most one
     * reconnect attempt.
     */
    private final Object reconnectScheduleLock = new Object();
    private ScheduledFuture<?> pendingReconnectFuture;
    /**
     * With a 1000 ms base delay this gives a spread of ±200 ms; see jitterDelayMs.
     */
    private static final float RETRY_JITTER_RATIO = 0.2f;
    private static final int MAX_CACHED_ICE_CANDIDATES = 128;
    /**
     * Local candidates produced before the join succeeds wait here. The list is capped at
     * MAX_CACHED_ICE_CANDIDATES with the oldest dropped first, and it is emptied on every connect.
     */
    private final List<IceCandidate> iceCandidatesCache = new ArrayList<>();
    private final Object cacheLock = new Object();

    private boolean hasReceivedJoinResponse = false;
    private boolean hasLoggedFirstRemoteIceCandidate = false;
    /**
     * SystemClock.elapsedRealtime when the join request was built; the join deadline in the listen
     * loop is measured from it. The neighbouring booleans only feed log lines.
     */
    private long joinRequestTime;
    /**
     * Token encrypted once here and reused by every tcpInit, including after reconnects. It is
     * null when the token is empty or encryption failed.
     */
    private final byte[] encryptedTokenBytes;
    private VodkaNetConfigs netConfigs;
    private boolean joinResponseHasRemoteIceCandidate = false;


    /**
     * SignalingClient Constructor with configurable TCP parameters
     *
     * @param serverIP         Signaling server address
     * @param serverPort       Signaling server port
     * @param token            Authentication token
     * @param netConfigs       Network configuration
     * @param callback         Callback for TCP events
     * @param channelId        Channel id used in event reports
     * @param eventReporter    Reporter for signaling events
     */
    public SignalingClient(String serverIP, int serverPort, String token, VodkaNetConfigs netConfigs,
                           SignalingCallback callback, String channelId, EventReporter eventReporter) {
        this.token = token;
        this.serverIP = serverIP;
        this.serverPort = serverPort;
        this.netConfigs = netConfigs;
        this.channelId = channelId;
        this.eventReporter = eventReporter;

        // An encryption failure does not abort construction. tcpInit tries again and reports
        // SIGNALING_STREAM_INIT_FAILED if that also fails.
        byte[] encryptedTokenBytes = null;
        try {
            if (!isEmpty(token)) {
                encryptedTokenBytes = EncryptionUtil.encrypt(token.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            Timber.tag(TAG).w(e, "Failed to pre-encrypt token; will encrypt at tcpInit");
        }
        this.encryptedTokenBytes = encryptedTokenBytes;

        // Apply provided TCP parameters
        handleTcpParams(netConfigs);

        // Save callback
        this.signalingCallback = callback;
        try {
            // The hook closes the socket if the process exits without leaveRoom or shutdown.
            // closeConnection unregisters it on the first close, including the close before a
            // reconnect, and it is not registered again.
            shutdownHook = new Thread(this::closeConnection);
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "Failed to add shutdown hook");
            shutdownHook = null;
        }
    }

    /**
     * Copies the timing settings from netConfigs. The configured retry count is only logged; the
     * effective limit is pinned to unlimited.
     */
    private void handleTcpParams(VodkaNetConfigs netConfigs) {
        retryDelayMs = netConfigs.getTcpRetryDelayMs();
        maxRetryDelayMs = netConfigs.getTcpMaxRetryDelayMs();
        connectTimeoutMs = netConfigs.getTcpTimeout();
        heartbeatIntervalMs = netConfigs.getTcpHeartbeatInternal();
        int configuredRetries = netConfigs.getTcpRetries();
        maxRetryCount = UNLIMITED_RETRY_COUNT;
        Timber.tag(TAG).d(
                "SignalingClient: configuredRetries=%d, retryLimit=unlimited, retryDelayMs=%d, maxRetryDelayMs=%d, connectTimeoutMs=%d, heartbeatIntervalMs=%d",
                configuredRetries, retryDelayMs, maxRetryDelayMs, connectTimeoutMs, heartbeatIntervalMs
        );
    }

    /**
     * SignalingState.transitionTo decides the resulting state from the current and requested ones.
     * The method is synchronized so two threads cannot both read the old state and overwrite each
     * other's result.
     */
    private synchronized void transitionTo(SignalingState next) {
        signalingState = SignalingState.transitionTo(signalingState, next);
    }

    /**
     * Connect to the signaling server
     */
    public void connectToSignalingServer() {
        Timber.tag(TAG).d("connectToSignalingServer called, state=%s", signalingState);
        // The steps run in order: terminal latch, already-ready check, parameter validation,
        // teardown of the previous connection's tasks, then a blocking connect. The connect can
        // hold the calling thread for up to connectTimeoutMs.
        if (terminalDisconnect.get()) {
            Timber.tag(TAG).w("connectToSignalingServer ignored after terminal disconnect.");
            return;
        }
        // A second connect while ready is answered through onJoinResponse with
        // JOIN_CHANNEL_ALREADY_CONNECTED and a null response, not through onInitFailed.
        if (signalingState.isReady()) {
            Timber.tag(TAG).w("TCP is already connected and ready.");
            BaseResult baseResult = new BaseResult(ErrorCode.JOIN_CHANNEL_ALREADY_CONNECTED.getCode(), "Signaling service is already connected and ready.");
            signalingCallback.onJoinResponse(baseResult, null);
            return;
        }
        // The port must be positive and the IP and token non-empty. Rejection reports
        // INVALID_PARAMETER without counting a login failure or touching the scheduler.
        if (isEmpty(serverIP) || serverPort <= 0 || isEmpty(token)) {
            Timber.tag(TAG).e("Invalid signaling params, ip=%s, port=%d, tokenEmpty=%s",
                    LogSanitizer.redactSensitiveLog(serverIP), serverPort, isEmpty(token));
            signalingCallback.onInitFailed(ErrorCode.INVALID_PARAMETER, "Invalid signaling parameters");
            return;
        }
        // Starts the timer only when none is running, so successive reconnect attempts accumulate
        // into one measured login duration and failure count.
        ensureSignalingLoginTrackingStarted();
        // The old heartbeat, watchdog and queued reconnect belong to the previous socket. A new
        // scheduler is created so that tcpInit and the listener schedule onto a live executor.
        stopSchedulerTasks();
        scheduler = createScheduler();
        resetJoinTiming();
        // Cleared so that a candidate from an earlier connection cannot satisfy this connection's
        // join deadline.
        hasReceivedIceCandidate = false;
        synchronized (cacheLock) {
            iceCandidatesCache.clear();
        }
        transitionTo(SignalingState.CONNECTING);

        try {
            // A new Socket per attempt. The stream fields are assigned only after connect
            // succeeds, so a failed attempt leaves them as closeConnection left them.
            socket = new Socket();
            socket.connect(new InetSocketAddress(serverIP, serverPort), connectTimeoutMs);
            // 用于检测读侧（recv）死连接：超时不会关闭 TCP，而是抛 SocketTimeoutException
            socket.setSoTimeout(connectTimeoutMs);
            Timber.tag(TAG).i("%s event=tcp_socket_connected ts_ms=%d", JOIN_TIMING_PREFIX, SystemClock.elapsedRealtime());
            // leaveRoom or shutdown may run while connect is blocked. Closing here ensures a
            // socket that finishes opening after the latch does not stay open.
            if (terminalDisconnect.get()) {
                Timber.tag(TAG).d("TCP connect completed after terminal disconnect, closing socket.");
                closeConnection();
                return;
            }

            outputStream = new DataOutputStream(socket.getOutputStream());
            // Buffered so the single-byte reads of each frame's protocol head do not each go to
            // the socket.
            inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

            // tcpInit sends INIT on this same thread, then starts the listener and heartbeat.
            // READY is reached later, when the listener sees the first server heartbeat.
            tcpInit(token);
        } catch (IOException e) {
            if (terminalDisconnect.get()) {
                Timber.tag(TAG).d("connectToSignalingServer stopped after terminal disconnect: %s", redactedExceptionMessage(e));
                transitionTo(SignalingState.DISCONNECTED);
                return;
            }
            Timber.tag(TAG).e("connectToSignalingServer failed: %s", redactedExceptionMessage(e));
            // A failed connect counts as a login failure and is reported through onInitFailed. No
            // reconnect is scheduled from here.
            transitionTo(SignalingState.DISCONNECTED);
            recordSignalingLoginFailure();
            signalingCallback.onInitFailed(ErrorCode.TCP_CONNECT_FAILED, "Failed to connect to signaling server");
        }
    }

    public boolean isConnected() {
        // Requires both a ready state and an open socket.
        return signalingState.isReady() && socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * Ensure signaling login timer starts on first login attempt in this channel session.
     */
    private void ensureSignalingLoginTrackingStarted() {
        // Zero or negative means no measurement is running.
        if (startSignalingLoginTime <= 0) {
            startSignalingLoginTime = System.currentTimeMillis();
            signalingLoginRetryCount = 0;
        }
    }

    /**
     * Restart signaling login timer only when a reconnection begins.
     */
    private void restartSignalingLoginTracking() {
        // Used only when a connection that had been READY drops, so the reported duration and
        // failure count cover the reconnect alone and not the original login.
        startSignalingLoginTime = System.currentTimeMillis();
        signalingLoginRetryCount = 0;
    }

    /**
     * Get current signaling login duration (login start -> first TCP stable).
     */
    private long getSignalingLoginDurationTime() {
        // If no measurement was running, this starts one, and the returned duration is about 0.
        ensureSignalingLoginTrackingStarted();
        return System.currentTimeMillis() - startSignalingLoginTime;
    }

    /**
     * Count one failed signaling login attempt.
     */
    private void recordSignalingLoginFailure() {
        signalingLoginRetryCount++;
    }

    /**
     * Report signaling login success and clear timer state for next channel.
     */
    private void reportSignalingLoginSuccess() {
        if (eventReporter != null) {
            // The current reconnect flag is reported alongside success=true, so the same event
            // tells an initial login from a reconnect.
            eventReporter.logEventSignalingLogin(
                    channelId,
                    serverIP,
                    serverPort,
                    getSignalingLoginDurationTime(),
                    signalingLoginRetryCount,
                    isReconnecting.get(),
                    true
            );
        }
        // The counters reset even when no reporter exists, so the next login starts from zero.
        startSignalingLoginTime = 0;
        signalingLoginRetryCount = 0;
    }

    /**
     * Record a pending signaling login failure that ended before TCP became stable, such as leaving the channel.
     */
    public boolean reportPendingSignalingLoginFailureOnLeave() {
        // Returns false without resetting the counters when nothing can be reported, leaving them
        // for a later call.
        if (eventReporter == null || !eventReporter.isInitialized()) {
            return false;
        }

        // Example: tracking started 4200 ms ago with 3 recorded failures gives duration 4200 and
        // retry count 3, reported with success=false. With no measurement running, the duration is
        // 0.
        long duration = startSignalingLoginTime > 0
                ? System.currentTimeMillis() - startSignalingLoginTime
                : 0L;
        eventReporter.logEventSignalingLogin(
                channelId,
                serverIP,
                serverPort,
                duration,
                signalingLoginRetryCount,
                isReconnecting.get(),
                false
        );
        startSignalingLoginTime = 0;
        signalingLoginRetryCount = 0;
        return true;
    }

    /**
     * Initialize TCP connection by sending the token (without retry)
     *
     * @param token Authentication token
     */
    public void tcpInit(String token) {
        // Also starts login tracking when tcpInit is called directly rather than through
        // connectToSignalingServer.
        ensureSignalingLoginTrackingStarted();
        if (terminalDisconnect.get()) {
            Timber.tag(TAG).d("tcpInit ignored after terminal disconnect.");
            closeConnection();
            return;
        }
        try {
            // Depends on connectToSignalingServer having set outputStream. Otherwise the
            // IOException thrown below sends the call through the failure path.
            if (outputStream != null && !isEmpty(token)) {
                byte[] encryptedToken = encryptedTokenBytes != null
                        ? encryptedTokenBytes
                        : EncryptionUtil.encrypt(token.getBytes("UTF-8"));
                // The INIT frame carries the encrypted token bytes directly, without the ProtoReq
                // wrapping that sendMessage adds.
                sendTcpFrame(Common.EProtocol.Proto.INIT_VALUE, encryptedToken);
                // The state advances before the listener starts, so the loop's first state check
                // already sees the post-INIT state. The heartbeat starts with zero delay, and the
                // server's heartbeat reply is what marks the connection READY.
                transitionTo(SignalingState.AUTHENTICATING);
                // Arms the watchdog, so a server that never sends a frame is treated as dead too.
                checkServerHeartbeatDelay();

                // Start the listen thread after successfully sending the token
                startListenThread();

                // Start heartbeat mechanism after connection is established
                startHeartbeatTask();
            } else {
                throw new IOException("Output stream or token is empty");
            }
        } catch (Exception e) {
            if (terminalDisconnect.get()) {
                Timber.tag(TAG).d("tcpInit stopped after terminal disconnect: %s", redactedExceptionMessage(e));
                closeConnection();
                return;
            }
            String errorMessage = "tcpInit Failed:" + e.getMessage();
            Timber.tag(TAG).e("%s", LogSanitizer.redactSensitiveLog(errorMessage));
            recordSignalingLoginFailure();
            signalingCallback.onInitFailed(ErrorCode.SIGNALING_STREAM_INIT_FAILED, errorMessage);
            closeConnection();
        }
    }

    /**
     * Builds and sends JoinChannelReq synchronously on the caller's thread, without the
     * ready-state check that sendMessageSafely applies to other requests. Bad input and send
     * exceptions come back through onJoinResponse; the server's answer arrives later through the
     * listen thread.
     */
    public void sendJoinRoomMessage(String channelId, SessionDescription sdp, boolean microphoneIsClose, ChannelType channelType) {
        if (terminalDisconnect.get()) {
            Timber.tag(TAG).w("sendJoinRoomMessage ignored after terminal disconnect.");
            return;
        }
        String localSdp = sdp == null ? null : sdp.description;
        if (isDebugLogEnabled()) {
            String fmtpLine = SDPModifyUtil.serializeFmtpValues(SDPModifyUtil.buildOpusFmtpValues(netConfigs));
            Timber.tag(TAG).d(
                    "sendJoinRoomMessage() called with: channelId = [%s], sdp = [%s], isMicrophoneClosed = [%s], channelType = [%s], sdpFmtpLine = [%s]",
                    channelId, LogSanitizer.redactSensitiveLog(localSdp), microphoneIsClose, channelType, fmtpLine);
        }

        if (isEmpty(channelId) || isEmpty(localSdp)) {
            BaseResult baseResult = new BaseResult(ErrorCode.INVALID_PARAMETER.getCode(), "Channel ID or local SDP is empty");
            signalingCallback.onJoinResponse(baseResult, null);
            return;
        }

        // Stamping joinRequestTime and then entering JOINING start the 10-second join deadline in
        // the listen loop, before any bytes are written.
        joinRequestTime = SystemClock.elapsedRealtime();
        transitionTo(SignalingState.JOINING);
        // Any value other than SFU, null included, maps to the MCU channel type.
        Common.EVoiceService.ChannelType proChannelType = channelType == ChannelType.SFU
                ? Common.EVoiceService.ChannelType.ChannelType_SFU
                : Common.EVoiceService.ChannelType.ChannelType_MCU;
        Common.RTCSessionDescription proSdp = encodeSessionDescription(
                Common.EVoiceService.SDP.SDP_OFFER,
                localSdp,
                netConfigs.isAudioSdpCompressEnable());
        // clientTimestamp is Unix time in whole seconds, narrowed to int. The speaking-count
        // limits come straight from netConfigs.
        Signalingservice.JoinChannelReq joinRoomReq = Signalingservice.JoinChannelReq.newBuilder()
                .setChannelId(channelId)
                .setOffer(proSdp)
                .setMicrophoneIsClose(microphoneIsClose)
                .setChannelType(proChannelType)
                .setClientTimestamp((int) (System.currentTimeMillis() / 1000L))
                .setInitRemoteSpeakingCount(netConfigs.getAudioInitialRemoteSpeakingCount())
                .setMaxRemoteSpeakingCount(netConfigs.getAudioMaxRemoteSpeakingCount())
                .build();
        try {
            sendMessage(
                    Signalingservice.ESignaling.Proto.Proto_JOIN_Channel,
                    joinRoomReq.toByteString()
            );
            Timber.tag(TAG).i("%s event=join_request_sent ts_ms=%d", JOIN_TIMING_PREFIX, joinRequestTime);
        } catch (Exception e) {
            Timber.tag(TAG).e("Failed to send join room request: %s", redactedExceptionMessage(e));
            BaseResult baseResult = new BaseResult(
                    ErrorCode.TCP_MESSAGE_SEND_FAILED.getCode(),
                    "Failed to send join room request, " + e.getMessage()
            );
            signalingCallback.onJoinResponse(baseResult, null);
        }
    }

    /**
     * Send ICE Restart SDP to the signaling server
     *
     * @param sdpOffer ICE restart offer
     */
    public void updateIceRestartSdp(SessionDescription sdpOffer) {
        // ICE restart offers use the same UPDATE_SDP request as any other local offer.
        sendUpdateSdp(sdpOffer, Common.EVoiceService.SDP.SDP_OFFER);
    }

    /**
     * A null or empty SDP is dropped with only a warning and no callback. Otherwise the SDP is
     * encoded with the configured compression and queued on the network thread.
     */
    private void sendUpdateSdp(SessionDescription sdpOffer, Common.EVoiceService.SDP sdpType) {
        String sdp = sdpOffer == null ? null : sdpOffer.description;
        if (isDebugLogEnabled()) {
            Timber.tag(TAG).d("sendUpdateSdp() called with: type = [%s], sdp = [%s]", sdpType, LogSanitizer.redactSensitiveLog(sdp));
        }

        if (isEmpty(sdp)) {
            Timber.tag(TAG).w("sendUpdateSdp skipped: SDP is empty");
            return;
        }
        Common.RTCSessionDescription proSdpOffer = encodeSessionDescription(
                sdpType,
                sdp,
                netConfigs.isAudioSdpCompressEnable());
        Signalingservice.UpdateSDPReq updateSDPReq = Signalingservice.UpdateSDPReq.newBuilder()
                .setOffer(proSdpOffer)
                .build();

        sendMessageSafely(
                Signalingservice.ESignaling.Proto.Proto_UPDATE_SDP,
                updateSDPReq.toByteString()
                );
    }

    /**
     * Upload local sdp and wait for server response
     *
     * @param sdpAnswer Local SDP
     */
    public void updateServerSdp(String sdpAnswer) {
        if (isDebugLogEnabled()) {
            Timber.tag(TAG).d("updateServerSdp() called with: sdp = [%s]", LogSanitizer.redactSensitiveLog(sdpAnswer));
        }
        // Sends the local answer with the SERVER_UPDATE_SDP command. The answer travels in the
        // offer field of UpdateSDPReq, with its type set to SDP_ANSWER.
        if (isEmpty(sdpAnswer)) {
            Timber.tag(TAG).w("updateServerSdp skipped: SDP is empty");
            return;
        }
        Common.RTCSessionDescription proSdpOffer = encodeSessionDescription(
                Common.EVoiceService.SDP.SDP_ANSWER,
                sdpAnswer,
                netConfigs.isAudioSdpCompressEnable());
        Signalingservice.UpdateSDPReq sdpReq = Signalingservice.UpdateSDPReq.newBuilder()
                .setOffer(proSdpOffer)
                .build();
        sendMessageSafely(
                Signalingservice.ESignaling.Proto.Proto_SERVER_UPDATE_SDP,
                sdpReq.toByteString()
                );
    }

    /**
     * Leave the room: stop all tasks and close the connection
     */
    public void leaveRoom() {
        // The latch is set first so any in-flight listener, heartbeat or reconnect task stops at
        // its next check. Closing and onLeave then run on the main thread, so leaveRoom returns
        // before the socket is closed.
        beginTerminalDisconnect("leaveRoom");
        stopSchedulerTasks();
        cleanUpAfterLeave();
    }

    public static Common.RTCSessionDescription encodeSessionDescription(
            Common.EVoiceService.SDP sdpType,
            String sdp,
            boolean enableCompression) {
        return SdpCompressionUtil.buildSessionDescription(sdpType, sdp, enableCompression);
    }

    public static Common.RTCSessionDescription decodeSessionDescription(Common.RTCSessionDescription rtcSdp) {
        // Always yields an uncompressed copy. Null input gives type SDP_OFFER, and a null decoded
        // SDP becomes an empty string because protobuf string setters reject null.
        String sdp = SdpCompressionUtil.decodeSessionDescription(rtcSdp);
        Common.EVoiceService.SDP sdpType = rtcSdp == null
                ? Common.EVoiceService.SDP.SDP_OFFER
                : rtcSdp.getType();
        return Common.RTCSessionDescription.newBuilder()
                .setType(sdpType)
                .setSdp(sdp == null ? "" : sdp)
                .setSdpIsCompressed(false)
                .build();
    }

    /**
     * Clean up resources after leaving the room
     */
    private void cleanUpAfterLeave() {
        // Execute cleanup and callback on the main thread
        ThreadUtil.runOnMainThread(() -> {
            // Close network connections
            closeConnection();
            // Notify callback of the leave event
            signalingCallback.onLeave(this);
        });
    }

    /**
     * Send local IceCandidate to the signaling server
     */
    public void sendIceCandidate(IceCandidate iceCandidate) {
        // Candidates lacking an sdpMid, a non-negative line index or sdp text are dropped before
        // they reach the cache. Until the state is joined, valid ones are cached instead of sent.
        if (!isValidIceCandidate(iceCandidate)) {
            Timber.tag(TAG).w("Invalid ICE candidate, skip send");
            return;
        }
        synchronized (cacheLock) {
            if (!signalingState.isJoined()) {
                // When the cache is full the oldest entry is evicted: the 129th candidate removes
                // the first one.
                if (iceCandidatesCache.size() >= MAX_CACHED_ICE_CANDIDATES) {
                    iceCandidatesCache.remove(0);
                }
                iceCandidatesCache.add(iceCandidate);
                Timber.tag(TAG).d("Caching ICE candidate (Join response not ready). Cache size: %d", iceCandidatesCache.size());
                return;
            }
        }
        sendIceCandidateInternal(iceCandidate);
    }

    /**
     * Called right after the state becomes JOINED. The cache is copied and cleared under the lock
     * and sent outside it, so the network enqueues do not hold cacheLock.
     */
    private void flushIceCandidatesCache() {
        Timber.tag(TAG).d("Flushing ICE candidate cache (TCP is now ready).");
        List<IceCandidate> cacheCopy;
        synchronized (cacheLock) {
            if (iceCandidatesCache.isEmpty()) return;
            cacheCopy = new ArrayList<>(iceCandidatesCache);
            iceCandidatesCache.clear();
        }
        for (IceCandidate candidate : cacheCopy) {
            sendIceCandidateInternal(candidate);
        }
    }

    private void sendIceCandidateInternal(IceCandidate iceCandidate) {
        // The check is repeated here because flushed candidates also pass through this method.
        if (!isValidIceCandidate(iceCandidate)) {
            return;
        }
        if (isDebugLogEnabled()) {
            String candidateInfo = "Sending ICE candidate: %s, sdpMid: %s, sdpMLineIndex: %d, serverUrl: %s";
            Timber.tag(TAG).d(candidateInfo,
                    LogSanitizer.redactSensitiveLog(iceCandidate.sdp), iceCandidate.sdpMid,
                    iceCandidate.sdpMLineIndex, LogSanitizer.redactSensitiveLog(iceCandidate.serverUrl));
        }
        // serverUrl is carried in the usernameFragment field, as an empty string when null. Each
        // candidate is queued as its own TRICKLE request.
        Common.ICECandidateInit icecandidateInit = Common.ICECandidateInit.newBuilder()
                .setCandidate(iceCandidate.sdp)
                .setSdpMid(iceCandidate.sdpMid)
                .setSdpMLineIndex(iceCandidate.sdpMLineIndex)
                .setUsernameFragment(iceCandidate.serverUrl == null ? "" : iceCandidate.serverUrl)
                .build();

        Signalingservice.TrickleReq trickleReq = Signalingservice.TrickleReq.newBuilder()
                .setIceCandidateInit(icecandidateInit)
                .build();

        sendMessageSafely(
                Signalingservice.ESignaling.Proto.Proto_TRICKLE,
                trickleReq.toByteString()
        );
    }


    public void sendMicrophoneState(boolean isMicrophoneOn) {
        Timber.tag(TAG).d(
                "sendMicrophoneState() called with: isMicrophoneOn = [%s]",
                isMicrophoneOn);
        Signalingservice.ChangeMicrophoneStatusReq req = Signalingservice.ChangeMicrophoneStatusReq.newBuilder()
                .setIsOpen(isMicrophoneOn)
                .build();
        // Fire-and-forget: the queueing result is ignored, and send failures surface only through
        // onTcpError.
        sendMessageSafely(
                Signalingservice.ESignaling.Proto.Proto_CHANGE_MICROPHONE_STATUS,
                req.toByteString()
        );
    }

    public void sendSpeakerMuteState(boolean isMute) {
        Timber.tag(TAG).d("sendSpeakerMuteState() called with: isMute = [%s]", isMute);
        Signalingservice.ChangeSpeakerMuteStatusReq req = Signalingservice.ChangeSpeakerMuteStatusReq.newBuilder()
                .setIsMute(isMute)
                .build();
        sendMessageSafely(
                Signalingservice.ESignaling.Proto.Proto_CHANGE_SPEAKER_MUTE_STATUS,
                req.toByteString()
        );
    }

    /**
     * 禁言/取消禁言发言者
     * @param userIds 目标列表
     * @return true 消息成功排队发送（服务端最终结果仍以 TCP 回包为准）；
     *         false 连接未就绪或调用状态错误，未发送。
     */
    public boolean muteMember(List<String> userIds) {
        // null and empty ids are removed before the request is built. An empty or null list still
        // sends a request with no accounts.
        List<String> safeIds = sanitizeUserIds(userIds);
        Signalingservice.ChannelMuteReq req = Signalingservice.ChannelMuteReq.newBuilder()
                .addAllAccountIds(safeIds)
                .build();
        if (!sendMessageSafely(Signalingservice.ESignaling.Proto.Proto_MUTE, req.toByteString())) {
            return false;
        }
        // onMute is called as soon as the request is queued, before any server confirmation. A
        // false return means the request was not queued and no callback was made.
        signalingCallback.onMute(safeIds);
        return true;
    }

    public boolean unMuteMember(List<String> userIds) {
        List<String> safeIds = sanitizeUserIds(userIds);
        Signalingservice.ChannelUnMuteReq req = Signalingservice.ChannelUnMuteReq.newBuilder()
                .addAllAccountIds(safeIds)
                .build();
        if (!sendMessageSafely(Signalingservice.ESignaling.Proto.Proto_UNMUTE, req.toByteString())) {
            return false;
        }
        // Same rule as muteMember: the callback reflects only that the request was queued.
        signalingCallback.onUnMute(safeIds);
        return true;
    }

    public void reportUser(List<String> userIds) {
        List<String> safeIds = sanitizeUserIds(userIds);
        Signalingservice.ChannelReportReq req = Signalingservice.ChannelReportReq.newBuilder()
                .addAllAccountIds(safeIds)
                .build();
        // No local callback follows; the reported user learns of it through the server's
        // notification.
        sendMessageSafely(Signalingservice.ESignaling.Proto.Proto_REPORT, req.toByteString());
    }

    public void setVoiceReceivers(List<String> userIds, boolean all) {
        List<String> safeIds = sanitizeUserIds(userIds);
        Signalingservice.SetReceiverReq req = Signalingservice.SetReceiverReq.newBuilder()
                .addAllAccountIds(safeIds)
                .setIsAll(all)
                .build();
        // isAll is sent together with the filtered list, so the server receives both values.
        sendMessageSafely(Signalingservice.ESignaling.Proto.Proto_SET_RECEIVER, req.toByteString());
    }

    /**
     * Drops null or empty ids; returns the original list when nothing has to be dropped.
     */
    private static List<String> sanitizeUserIds(List<String> userIds) {
        // Copies lazily: a new list is built only when a bad id is found, so a clean list is
        // returned as the same instance the caller passed.
        if (userIds == null || userIds.isEmpty()) {
            return Collections.emptyList();
        }
        if (userIds.size() == 1) {
            String only = userIds.get(0);
            if (only == null || only.isEmpty()) {
                return Collections.emptyList();
            }
            return Collections.singletonList(only);
        }
        // Example: ["a", "", "b"] creates the copy at index 1 holding "a", skips the empty id,
        // then appends "b" to give ["a", "b"]. For ["a", "b"], no copy is made and the input is
        // returned.
        List<String> filtered = null;
        for (int i = 0; i < userIds.size(); i++) {
            String id = userIds.get(i);
            if (id == null || id.isEmpty()) {
                if (filtered == null) {
                    filtered = new ArrayList<>(userIds.size());
                    for (int j = 0; j < i; j++) {
                        filtered.add(userIds.get(j));
                    }
                }
                continue;
            }
            if (filtered != null) {
                filtered.add(id);
            }
        }
        return filtered != null ? filtered : userIds;
    }

    /**
     * Send the current speaking state to the signaling server
     *
     * @param isSpeaking   Whether the local user is speaking
     * @param channelMates Target channel mates
     */
    public void syncSpeakingStatus(boolean isSpeaking, List<String> channelMates) {
        Signalingservice.SyncSpeakingStatusReq.Builder builder = Signalingservice.SyncSpeakingStatusReq.newBuilder()
                .setIsSpeaking(isSpeaking);
        // A null mate list becomes empty, so the request then carries only the speaking flag.
        List<String> targets = channelMates != null ? channelMates : Collections.emptyList();
        Signalingservice.SyncSpeakingStatusReq req = builder
                .addAllChannelMates(targets)
                .build();
        Timber.tag(TAG).d("[SpeakingStatusTargets] sending isSpeaking=%s, channelMates=%s", isSpeaking, req.getChannelMatesList());
        sendMessageSafely(
                Signalingservice.ESignaling.Proto.Proto_SYNC_SPEAKING_STATUS,
                req.toByteString()
        );
    }

    /**
     * Report network metrics to the server
     *
     * @param delay    RTT delay
     * @param dropRate Packet loss rate
     * @param jitter   Network jitter
     * @param ping     Ping value
     */
    public void reportMetrics(float delay, float dropRate, float jitter, float ping) {
        Timber.tag(TAG).d("reportMetrics() called with: delay = [%s], dropRate = [%s], jitter = [%s], ping = [%s]", delay, dropRate, jitter, ping);
        Signalingservice.ReportMetricsReq req = Signalingservice.ReportMetricsReq.newBuilder()
                .setDelay(delay)
                .setDropRate(dropRate)
                .setJitter(jitter)
                .setPing(ping)
                .build();
        // The four floats are forwarded unchanged; units and scaling are whatever the caller
        // supplies.
        sendMessageSafely(Signalingservice.ESignaling.Proto.Proto_REPORT_METRICS, req.toByteString());
    }

    /**
     * Send a protobuf message over the TCP connection
     *
     * @param type  Message type
     * @param bytes Protobuf message content
     * @throws Exception if message sending fails
     */
    private void sendMessage(Signalingservice.ESignaling.Proto type, ByteString bytes) throws Exception {
        // A null payload becomes an empty ByteString. A disconnected socket makes the call return
        // quietly, so callers cannot tell a skipped send from a sent one.
        if (type == null) {
            throw new IllegalArgumentException("proto is null");
        }
        if (bytes == null) {
            bytes = ByteString.EMPTY;
        }
        Timber.tag(TAG).d("sendMessage() called with: proto = [%s], payloadBytes = [%d]", type.name(), bytes.size());
        if (!isSocketConnected()) {
            Timber.tag(TAG).w("Socket is not connected, cannot send message: %s", type.name());
            return;
        }

        // Encrypt message
        byte[] msgBytes = EncryptionUtil.encrypt(
                Common.ProtoReq.newBuilder()
                        .setCmd(type.getNumber())
                        .setData(bytes)
                        .build()
                        .toByteArray());

        // Sending message: protocol + length + content
        sendTcpFrame(Common.EProtocol.Proto.SIGNALING_VALUE, msgBytes);
    }

    /**
     * Frame layout: one protocol byte, then a 4-byte big-endian length and the payload. Example: a
     * 300-byte payload produces 1 + 4 + 300 = 305 bytes.
     */
    private void sendTcpFrame(int protocolValue, byte[] payload) throws IOException {
        synchronized (tcpWriteLock) {
            DataOutputStream stream = outputStream;
            // The stream is null after closeConnection. The frame is then skipped with a log line,
            // and the caller sees no exception.
            if (stream == null) {
                Timber.tag(TAG).e(
                        "Output stream is null, skip tcp frame: protocol=%d, payloadBytes=%d",
                        protocolValue,
                        payload == null ? 0 : payload.length);
                return;
            }
            stream.writeByte(protocolValue);
            // A null or empty payload writes only the protocol byte. This single byte is the
            // heartbeat frame the listener recognises without reading a length.
            if (payload != null && payload.length > 0) {
                stream.writeInt(payload.length);
                stream.write(payload);
            }
            stream.flush();
        }
    }

    /**
     * Safe message sending with asynchronous handling.
     *
     * @param type  Message type
     * @param bytes Protobuf message content
     * @return true if message was queued for sending; false if terminal cleanup or
     *         precondition failure prevented enqueue. Async transport failure is
     *         reported through {@link SignalingCallback#onTcpError}.
     */
    private boolean sendMessageSafely(Signalingservice.ESignaling.Proto type, ByteString bytes) {
        // The checks run on the caller's thread, and the write runs later on the network thread. A
        // not-ready state is reported through onTcpError with reconnect=false.
        if (type == null) {
            Timber.tag(TAG).e("Cannot send null proto");
            return false;
        }
        if (terminalDisconnect.get()) {
            Timber.tag(TAG).w("Cannot send message after terminal disconnect: %s", type.name());
            return false;
        }
        if (!signalingState.isReady()) {
            String errorMessage = "TCP connection is not established. Cannot send message:" + type.name();
            Timber.tag(TAG).e(errorMessage);
            signalingCallback.onTcpError(ErrorCode.TCP_MESSAGE_SEND_FAILED, errorMessage, false);
            return false;
        }
        ThreadUtil.runOnNetworkThread(() -> {
            // The latch is checked again because leaveRoom or shutdown can run between queueing
            // and execution. Errors after teardown are expected and suppressed.
            if (terminalDisconnect.get()) {
                return;
            }
            try {
                sendMessage(type, bytes);
            } catch (Exception e) {
                if (terminalDisconnect.get()) {
                    return;
                }
                String errorMsg = e.getMessage() != null ? e.getMessage() : "Unknown error";
                Timber.tag(TAG).e("Failed to send tcp message, proto = %s, error: %s", type.name(),
                        LogSanitizer.redactSensitiveLog(errorMsg));
                // Asynchronous write failures are reported with reconnect=true. This method does
                // not start a reconnect itself.
                signalingCallback.onTcpError(
                        ErrorCode.TCP_MESSAGE_SEND_FAILED,
                        "Failed to send tcp message, proto = " + type.name() + ", error: " + errorMsg,
                        true);
            }
        });
        return true;
    }

    private void startListenThread() {
        // Thread.interrupt does not unblock a read on a java.net.Socket stream. The old loop
        // actually ends because its captured socket and stream no longer match the fields.
        Thread existingListenThread = listenThread.get();
        if (existingListenThread != null && existingListenThread.isAlive()) {
            Timber.tag(TAG).w("Replacing active TCP listen thread");
            existingListenThread.interrupt();
        }

        // Throwable is caught so that Errors escaping listenForTcpMessages' own handlers are still
        // reported. The finally block clears the reference only if it still names this thread.
        Thread newListenThread = new Thread(() -> {
            try {
                listenForTcpMessages();
            } catch (Throwable throwable) {
                Timber.tag(TAG).e(throwable, "listenTcp- Unrecoverable failure on TCP listen thread");
                if (!terminalDisconnect.get()) {
                    signalingCallback.onTcpError(
                            ErrorCode.TCP_MESSAGE_RECEIVE_FAILED,
                            "Unrecoverable failure on TCP listen thread, " + redactedExceptionMessage(throwable),
                            true);
                }
            } finally {
                clearListenThreadIfCurrent();
            }
        }, "VodkaTcpListen");
        // Daemon so an idle listener does not keep the JVM running.
        newListenThread.setDaemon(true);
        // Stored before start so the new thread can match itself in clearListenThreadIfCurrent.
        listenThread.set(newListenThread);
        newListenThread.start();
    }

    private void stopListenThread() {
        Thread existingListenThread = listenThread.getAndSet(null);
        // When closeConnection runs on the listen thread (after a join timeout or an account
        // message), that thread is not interrupted; it ends when it sees the cleared stream.
        if (existingListenThread != null && existingListenThread != Thread.currentThread()) {
            existingListenThread.interrupt();
        }
    }

    private void clearListenThreadIfCurrent() {
        // compareAndSet so a finishing old listener cannot erase the reference to a newer one.
        listenThread.compareAndSet(Thread.currentThread(), null);
    }

    /**
     * Listen for TCP messages continuously and handle them accordingly.
     */
    private void listenForTcpMessages() {
        // The socket and stream are captured once. Every later check compares them with the
        // fields, so after a reconnect this loop stops rather than acting on a replaced
        // connection.
        Socket connectedSocket = socket;
        DataInputStream connectedInputStream = inputStream;
        if (connectedSocket == null || connectedInputStream == null) {
            Timber.tag(TAG).w("listenForTcpMessages skipped: socket or inputStream is null");
            return;
        }
        Timber.d("listenForTcpMessages, Socket connected: %s", connectedSocket.isConnected());
        try {
            while (!terminalDisconnect.get()
                    && isCurrentConnection(connectedSocket, connectedInputStream)
                    && signalingState.isListening()) {
                SignalingState currentState = signalingState;
                // The join deadline is evaluated on every iteration. Because reads time out after
                // connectTimeoutMs, the check also runs when no traffic arrives: with 5000 ms, a
                // 10000 ms deadline is noticed between about 10000 and 15000 ms after the request.
                if (currentState.isInJoinFlow()) {
                    long elapsed = SystemClock.elapsedRealtime() - joinRequestTime;
                    if (elapsed > 10000 && !hasReceivedIceCandidate) {
                        Timber.tag(TAG).d("Waiting for ICE Candidate timeout: %d ms", elapsed);
                        Timber.tag(TAG).i(
                                "%s event=join_flow_timeout ts_ms=%d state=%s joinRespReceived=%s answerHasCandidate=%s firstRemoteIceReceived=%s",
                                JOIN_TIMING_PREFIX,
                                SystemClock.elapsedRealtime(),
                                currentState,
                                hasReceivedJoinResponse,
                                joinResponseHasRemoteIceCandidate,
                                hasReceivedIceCandidate);
                        // If the join answer already arrived (joined), the missing piece is a
                        // remote trickle candidate; otherwise the join response itself never came.
                        if (currentState.isJoined()) {
                            handleJoinFlowFailure(
                                    ErrorCode.JOIN_CHANNEL_REMOTE_TRICKLE_NOT_RECEIVED,
                                    "Did not receive remote ICE Candidate in time.");
                        } else {
                            handleJoinFlowFailure(
                                    ErrorCode.JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED,
                                    "Did not receive Join response in time.");
                        }
                        // closeConnection cancels only the heartbeat and watchdog futures, not the
                        // scheduler. The reconnect queued by handleJoinFlowFailure therefore still
                        // runs after its delay.
                        closeConnection();
                        return;
                    }
                }
                int head;
                try {
                    head = connectedInputStream.read();
                } catch (SocketTimeoutException ste) {
                    // Read timeout: keep waiting; dead peers are detected by heartbeat send
                    // failures and the heartbeat listener check.
                    continue;
                }
                // -1 means the server closed its side in an orderly way. It is treated like a lost
                // connection only when this listener is still current.
                if (head == -1) {
                    Timber.tag(TAG).w("End of stream reached, server closed connection.");
                    if (shouldHandleReadSideDisconnect(connectedSocket, connectedInputStream)) {
                        handleReadSideDisconnect();
                    }
                    return;
                }
                // head 作为正整数协议号参与比较，避免把合法协议号错判为 EOF。
                if (head == Common.EProtocol.Proto.HEARTBEAT_VALUE) {
                    Timber.tag(TAG).v("Received heartbeat response.");
                    // Any received frame, heartbeat or data, pushes the watchdog deadline forward.
                    checkServerHeartbeatDelay();

                    // The first heartbeat after INIT is the readiness signal. The state becomes
                    // READY, onTcpConnected fires and login success is reported once; later
                    // heartbeats only refresh the watchdog.
                    if (!signalingState.isReady()) {
                        if (terminalDisconnect.get() || !isCurrentConnection(connectedSocket, connectedInputStream)) {
                            Timber.tag(TAG).d("Ignoring heartbeat from inactive TCP connection.");
                            return;
                        }
                        transitionTo(SignalingState.READY);
                        Timber.tag(TAG).i("%s event=tcp_ready ts_ms=%d", JOIN_TIMING_PREFIX, SystemClock.elapsedRealtime());
                        Timber.tag(TAG).d("TCP connection established, notifying callback.");
                        signalingCallback.onTcpConnected();
                        // 首次“TCP 稳定”判定在首个服务端心跳（Proto_HEARTBEAT）到达后完成
                        // - 重试阶段按“登录失败次数”处理
                        // - 稳定后按“重连上报”处理
                        reportSignalingLoginSuccess();
                    }
                    continue;
                }

                // Every frame that is not a heartbeat carries a 4-byte big-endian length.
                int length = connectedInputStream.readInt();
                Timber.tag(TAG).d("Received message: protocol=%d, length=%d", head, length);

                // Accepts 1 byte up to 10 MiB (10,485,760 bytes). Zero, negative and larger
                // lengths are logged and the loop carries on.
                if (length > 0 && length <= 10 * 1024 * 1024) { // Ensuring valid message length
                    byte[] data = new byte[length];
                    // readFully blocks until every byte arrives. End of stream partway raises
                    // EOFException, and a read timeout partway raises SocketTimeoutException,
                    // which reaches the IOException handler below.
                    connectedInputStream.readFully(data); // Try to read exactly len bytes
                    // The connection may have been replaced while the payload was being read, so
                    // the check is repeated before acting.
                    if (terminalDisconnect.get() || !isCurrentConnection(connectedSocket, connectedInputStream)) {
                        Timber.tag(TAG).d("Ignoring TCP message from inactive connection.");
                        return;
                    }
                    checkServerHeartbeatDelay();

                    // InvalidProtocolBufferException is an IOException, so a parse failure here
                    // takes the connection-lost path below and leads to a reconnect.
                    Common.MessageNotify tcpMessage = Common.MessageNotify.parseFrom(EncryptionUtil.decrypt(data));

                    // Only the signaling and account protocols are handled. Any other head is
                    // logged and skipped.
                    switch (head) {
                        case Common.EProtocol.Proto.SIGNALING_VALUE:  // signaling protocol
                            handleSignalingMessage(tcpMessage);
                            break;
                        case Common.EProtocol.Proto.ACCOUNT_VALUE:  // account protocol
                            handleAccountMessage(tcpMessage);
                            break;
                        default:
                            Timber.e("Received unexpected protocol byte: %d", head);
                            Timber.e("Received unexpected bytes: %s", Arrays.toString(data));
                            break;
                    }
                } else {
                    Timber.tag(TAG).e("Invalid message length: %d, skipping.", length);
                }
            }
            Timber.d("listenTcp- Exiting listen loop, state=%s", signalingState);
        } catch (EOFException e) {
            // Raised by readInt or readFully hitting end of stream partway through a frame.
            if (shouldHandleReadSideDisconnect(connectedSocket, connectedInputStream)) {
                Timber.e("listenTcp- Unexpected end of stream (readFully): %s", redactedExceptionMessage(e));
                handleReadSideDisconnect();
            } else {
                Timber.tag(TAG).d("listenTcp- Stream closed due to active disconnect (EOFException).");
            }
        } catch (IOException e) {
            // Covers socket errors, read timeouts inside a frame and protobuf parse errors. Each
            // becomes a reconnect or retry when this listener is still current.
            if (shouldHandleReadSideDisconnect(connectedSocket, connectedInputStream)) {
                Timber.e("listenTcp- Connection lost: %s", redactedExceptionMessage(e));
                handleReadSideDisconnect();
            } else {
                Timber.tag(TAG).d("listenTcp- Stream closed due to active disconnect.");
            }
        } catch (Exception e) {
            // Other failures, such as decryption or callback exceptions, are reported with
            // reconnect=true. The loop has already exited, so the watchdog scheduled by the last
            // frame fires after connectTimeoutMs unless something else reconnects first.
            if (shouldHandleReadSideDisconnect(connectedSocket, connectedInputStream)) {
                Timber.e("listenTcp- Failed to process message: %s", redactedExceptionMessage(e));
                signalingCallback.onTcpError(ErrorCode.TCP_MESSAGE_RECEIVE_FAILED, "Failed to process message, " + e.getMessage(), true);
            } else {
                Timber.tag(TAG).d("listenTcp- Exception after active disconnect: %s", redactedExceptionMessage(e));
            }
        }
    }

    private boolean isCurrentConnection(Socket connectedSocket, DataInputStream connectedInputStream) {
        // Reference comparison: after closeConnection or a reconnect, at least one field differs
        // from the captured pair.
        return connectedSocket == socket && connectedInputStream == inputStream;
    }

    private boolean shouldHandleReadSideDisconnect(Socket connectedSocket, DataInputStream connectedInputStream) {
        // Returns false when the disconnect was caused by our own teardown or by a replaced
        // connection. Only a current, listening connection reacts.
        if (terminalDisconnect.get()) {
            return false;
        }
        if (!isCurrentConnection(connectedSocket, connectedInputStream)) {
            Timber.tag(TAG).d("Ignoring stale TCP listener disconnect.");
            return false;
        }
        return signalingState.isListening();
    }

    private void handleReadSideDisconnect() {
        if (terminalDisconnect.get()) {
            Timber.tag(TAG).d("Ignoring read-side disconnect after terminal disconnect.");
            return;
        }
        // A drop before READY counts as another failed login attempt.
        if (!signalingState.isReady()) {
            recordSignalingLoginFailure();
        }
        // During a reconnect run, a drop escalates the retry delay through onReconnectAgain;
        // otherwise it starts a new run.
        if (isReconnecting.get()) {
            onReconnectAgain();
        } else {
            triggerReconnect();
        }
    }

    /**
     * The connection is not closed here. After a join timeout the listen loop closes it; after a
     * trickle error it stays open until reconnectToServer closes it.
     */
    private void handleJoinFlowFailure(ErrorCode errorCode, String errorMessage) {
        if (terminalDisconnect.get()) {
            Timber.tag(TAG).d("Ignoring join flow failure after terminal disconnect.");
            return;
        }
        // During a reconnect run, the owner is told through onBeforeReconnectRetry and the next
        // attempt is queued with a longer delay.
        if (isReconnecting.get()) {
            Timber.tag(TAG).w("Reconnect flow failed during join stage: %s", LogSanitizer.redactSensitiveLog(errorMessage));
            signalingCallback.onBeforeReconnectRetry();
            onReconnectAgain();
            return;
        }

        Timber.tag(TAG).w("Initial join flow failed, triggering reconnect. code=%s, message=%s",
                errorCode, LogSanitizer.redactSensitiveLog(errorMessage));
        signalingCallback.onBeforeReconnectRetry();
        // The state is set to DISCONNECTED before triggerReconnect, whose wasReady check then
        // keeps the original login timer running.
        transitionTo(SignalingState.DISCONNECTED);
        triggerReconnect();
    }

    /**
     * Handle ACCOUNT protocol messages.
     *
     * @param tcpMessage The received message.
     */
    private void handleAccountMessage(Common.MessageNotify tcpMessage) {
        // Any account message ends the session for good: latch, scheduler shutdown and socket
        // close all happen before the kick-off callback.
        if (tcpMessage == null) {
            return;
        }
        Timber.d("Received ACCOUNT protocol message: %s", tcpMessage.getProtocol());
        // Stop heartbeat, listen check, reconnect, and close socket
        beginTerminalDisconnect("account protocol");
        stopSchedulerTasks();
        closeConnection();
        // 解析 Protobuf 消息里的命令类型
        Account.EAccount.Proto accountProto = Account.EAccount.Proto.forNumber(tcpMessage.getCmd());
        String reason = accountProto != null ? accountProto.name() : "Unknown command";
        int code = tcpMessage.getCmd();
        // Commands 1 to 5 are replaced with ErrorCode values and fixed reasons. Any other cmd is
        // passed through as the raw code: cmd 7 gives code 7 with the default reason.
        switch (tcpMessage.getCmd()) {
            case Account.EAccount.Proto.Proto_MULTI_LOGIN_VALUE:
                code = ErrorCode.ACCOUNT_MULTI_LOGIN.getCode();
                reason = "Account multi login";
                break;
            case Account.EAccount.Proto.Proto_INVALID_CLIENT_VALUE:
                code = ErrorCode.ACCOUNT_INVALID_CLIENT.getCode();
                reason = "Invalid client version";
                break;
            case Account.EAccount.Proto.Proto_IN_BLACKLIST_VALUE:
                code = ErrorCode.ACCOUNT_IN_BLACKLIST.getCode();
                reason = "Account is in blacklist";
                break;
            case Account.EAccount.Proto.Proto_LEVEL_UP_VALUE:
                code = ErrorCode.ACCOUNT_LEVEL_UP.getCode();
                reason = "Account level up";
                break;
            case Account.EAccount.Proto.Proto_ROLE_CHANGED_VALUE:
                code = ErrorCode.ACCOUNT_ROLE_CHANGED.getCode();
                reason = "Account role changed";
                break;
        }
        // Runs on the listen thread after closeConnection. The loop then exits because its
        // captured stream no longer matches the field.
        signalingCallback.onKickoff(this, code, reason);
    }

    /**
     * 处理 SIGNALING 协议消息.
     */
    private void handleSignalingMessage(Common.MessageNotify tcpMessage) {
        // Dispatches on cmd. Protobuf parse failures are reported as TCP_MESSAGE_PARSE_FAILED with
        // reconnect=true, and exceptions thrown by callbacks propagate to the listen loop's
        // handlers.
        if (tcpMessage == null) {
            return;
        }
        long userId = tcpMessage.getAccountId();
        int protocol = tcpMessage.getProtocol();
        int ret = tcpMessage.getRet();
        int cmd = tcpMessage.getCmd();
        ByteString tcpContent = tcpMessage.getContent();
        String commandName = Signalingservice.ESignaling.Proto.forNumber(cmd) != null ? Signalingservice.ESignaling.Proto.forNumber(cmd).name() : "Unknown Command";
        // Log all message parameters
        Timber.tag(TAG).d("Received tcp message:commandName=%s, accountId=%d, protocol=%d, ret=%d, cmd=%d, contentBytes=%d",
                commandName, userId, protocol, ret, cmd, tcpContent.size());

        try {
            // 根据 cmd 分发不同的处理逻辑
            switch (cmd) {
                // Join, update-SDP and trickle responses go to helpers that check ret. The
                // notification cases below ignore ret.
                case Signalingservice.ESignaling.Proto.Proto_JOIN_Channel_VALUE: // join channel response
                    onJoinChannelResponse(tcpMessage, ret);
                    break;
                case Signalingservice.ESignaling.Proto.Proto_UPDATE_SDP_VALUE: // update SDP response
                    onUpdateSdpResponse(tcpMessage, ret);
                    break;
                case Signalingservice.ESignaling.Proto.Proto_TRICKLE_VALUE: // trickle
                    onTrickleMessage(tcpMessage, ret);
                    break;
                // The joining account and its platform are forwarded as the server sent them.
                case Signalingservice.ESignaling.Proto.Proto_OTHER_JOIN_Channel_VALUE: { // other member joined
                    Signalingservice.OtherJoinChannelNty otherJoinChannelNty = Signalingservice.OtherJoinChannelNty.parseFrom(tcpMessage.getContent());
                    signalingCallback.onMemberJoin(otherJoinChannelNty.getAccountId(), otherJoinChannelNty.getPlatform());
                    break;
                }

                case Signalingservice.ESignaling.Proto.Proto_OTHER_LEAVE_Channel_VALUE: { // other member left
                    Signalingservice.OtherLeaveChannelNty otherLeaveChannelNty = Signalingservice.OtherLeaveChannelNty.parseFrom(tcpMessage.getContent());
                    // The leave reason is passed as the enum's number, so values unknown to this
                    // build still reach the callback.
                    int reasonValue = otherLeaveChannelNty.getReason().getNumber();
                    Timber.d("User %s left the channel, reason code: %d", otherLeaveChannelNty.getAccountId(), reasonValue);
                    // 调用回调，通知上层业务
                    signalingCallback.onMemberLeave(otherLeaveChannelNty.getAccountId(), reasonValue);
                    break;
                }

                case Signalingservice.ESignaling.Proto.Proto_OTHER_MUTE_VALUE: { // member muted
                    Signalingservice.OtherMuteNfy otherMuteNfy = Signalingservice.OtherMuteNfy.parseFrom(tcpMessage.getContent());
                    signalingCallback.onMuted(otherMuteNfy.getAccountId());
                    break;
                }
                case Signalingservice.ESignaling.Proto.Proto_OTHER_UNMUTE_VALUE: { // member unmuted
                    Signalingservice.OtherUnMuteNfy otherUnMuteNfy = Signalingservice.OtherUnMuteNfy.parseFrom(tcpMessage.getContent());
                    signalingCallback.onUnMuted(otherUnMuteNfy.getAccountId());
                    break;
                }
                case Signalingservice.ESignaling.Proto.Proto_REPORTED_VALUE: {
                    // 处理频道内被举报通知，回调 onReported
                    onReportedNty(tcpMessage);
                    break;
                }

                case Signalingservice.ESignaling.Proto.Proto_OTHER_SYNC_SPEAKING_STATUS_VALUE: { // member speaking status
                    Signalingservice.OtherSyncSpeakingStatusNty otherSyncSpeakingStatusNty = Signalingservice.OtherSyncSpeakingStatusNty.parseFrom(tcpMessage.getContent());
                    Timber.d("Member %s speaking status changed: isSpeaking=%s", otherSyncSpeakingStatusNty.getAccountId(), otherSyncSpeakingStatusNty.getIsSpeaking());
                    signalingCallback.onMemberSpeakingStatusChanged(otherSyncSpeakingStatusNty.getAccountId(), otherSyncSpeakingStatusNty.getIsSpeaking());
                    break;
                }
                // The server's offer is decompressed before reaching the callback, so receivers
                // always get plain SDP text.
                case Signalingservice.ESignaling.Proto.Proto_SERVER_UPDATE_SDP_VALUE: // server-initiated SDP update
                {
                    Signalingservice.UpdateSDPReq updateSDPReq = normalizeUpdateSdpReq(Signalingservice.UpdateSDPReq.parseFrom(tcpMessage.getContent()));
                    signalingCallback.onServerUpdatedSdpReq(updateSDPReq);
                }
                    break;
                default:
                    Timber.w("Unhandled command: %d", cmd);
                    break;
            }
        } catch (InvalidProtocolBufferException e) {
            Timber.e("Failed to parse message content: %s", redactedExceptionMessage(e));
            signalingCallback.onTcpError(
                    ErrorCode.TCP_MESSAGE_PARSE_FAILED,
                    "Failed to parse message content, " + e.getMessage(),
                    true
            );
        }
    }

    /**
     * 解析 ReportEDNty 并回调 onReported.
     */
    private void onReportedNty(Common.MessageNotify tcpMessage) {
        // Parse errors here are only logged, unlike the other notifications, which report
        // onTcpError.
        try {
            Signalingservice.ReportedNty reportedNty = Signalingservice.ReportedNty.parseFrom(tcpMessage.getContent());
            String reporter = reportedNty.getReporter();
            Timber.tag(TAG).d("Report ED Nty received: reporter=%s", reporter);
            signalingCallback.onReported(reporter);
        } catch (InvalidProtocolBufferException e) {
            Timber.tag(TAG).e("Failed to parse ReportEDNty: %s", redactedExceptionMessage(e));
        }
    }


    /**
     * Process join room response
     */
    private void onJoinChannelResponse(Common.MessageNotify tcpMessage, int ret) throws InvalidProtocolBufferException {
        Signalingservice.JoinChannelResp joinChannelResp = Signalingservice.JoinChannelResp.parseFrom(tcpMessage.getContent());
        // The answer is decompressed only on success. On failure the response is passed on as
        // parsed.
        if (ret == 0) {
            joinChannelResp = normalizeJoinChannelResp(joinChannelResp);
        }
        // 报错join channel异常情况
        if (eventReporter != null && ret != 0) {
            // Failed joins are logged with the server ret and a duration of 0.
            eventReporter.logEventJoinChannel(joinChannelResp.getChannelId(), ret, 0L);
        }
        BaseResult joinRoomResult = new BaseResult();
        if (ret == 0) {
            long answerReceivedAtMs = elapsedRealtime();
            hasReceivedJoinResponse = true;
            // A candidate embedded in the answer satisfies the join deadline by itself, so trickle
            // messages are no longer needed for it.
            joinResponseHasRemoteIceCandidate = joinResponseContainsRemoteIceCandidate(joinChannelResp);
            hasReceivedIceCandidate = joinResponseHasRemoteIceCandidate;
            Timber.tag(TAG).i(
                    "%s event=join_response_received ts_ms=%d answerHasCandidate=%s sdpLength=%d",
                    JOIN_TIMING_PREFIX,
                    answerReceivedAtMs,
                    joinResponseHasRemoteIceCandidate,
                    joinChannelResp.hasAnswer() ? joinChannelResp.getAnswer().getSdp().length() : 0);
            if (joinResponseHasRemoteIceCandidate && !hasLoggedFirstRemoteIceCandidate) {
                hasLoggedFirstRemoteIceCandidate = true;
                Timber.tag(TAG).i("%s event=first_remote_ice_candidate_in_answer ts_ms=%d",
                        JOIN_TIMING_PREFIX, answerReceivedAtMs);
            }
            // JOINED is set before the flush, because the cached candidates are sent through
            // sendMessageSafely, which requires a ready state.
            transitionTo(SignalingState.JOINED);
            flushIceCandidatesCache();
            Timber.tag(TAG).d("Joined channel successfully: %s", joinChannelResp.getChannelId());
        } else {
            // ret 2 maps to JOIN_CHANNEL_FULL. Every other non-zero ret becomes
            // JOIN_CHANNEL_FAILED with the ret in the message.
            if (ret == 2) {
                joinRoomResult = new BaseResult(ErrorCode.JOIN_CHANNEL_FULL.getCode(), "Channel is full.");
            } else {
                joinRoomResult = new BaseResult(ErrorCode.JOIN_CHANNEL_FAILED.getCode(), "Failed to join channel, server ret= " + ret);
            }
        }
        // onJoinResponse is called for success and failure alike, always with the parsed response.
        signalingCallback.onJoinResponse(joinRoomResult, joinChannelResp);
    }

    /**
     * A non-zero ret goes only to onUpdateSdpServerError. No reconnect is started here; the
     * callback's receiver decides.
     */
    private void onUpdateSdpResponse(Common.MessageNotify tcpMessage, int ret) throws InvalidProtocolBufferException {
        Signalingservice.UpdateSDPResp updateSdpResp = Signalingservice.UpdateSDPResp.parseFrom(tcpMessage.getContent());
        if (ret == 0) {
            Signalingservice.UpdateSDPResp normalizedUpdateSdpResp = normalizeUpdateSdpResp(updateSdpResp);
            Timber.tag(TAG).d("SDP updated successfully.");
            signalingCallback.onUpdateSdpResponse(normalizedUpdateSdpResp);
            return;
        }

        String errorMessage = "UpdateSdp response server error, ret=" + ret
                + ", escalating to full reconnect";
        Timber.tag(TAG).w("%s", errorMessage);

        signalingCallback.onUpdateSdpServerError(ret, errorMessage);
    }

    private boolean joinResponseContainsRemoteIceCandidate(Signalingservice.JoinChannelResp joinChannelResp) {
        // A plain text search for "a=candidate:" in the answer, which has already been
        // decompressed on the success path.
        if (joinChannelResp == null || !joinChannelResp.hasAnswer()) {
            return false;
        }
        String remoteSdp = joinChannelResp.getAnswer().getSdp();
        return remoteSdp != null && remoteSdp.contains("a=candidate:");
    }

    private Signalingservice.JoinChannelResp normalizeJoinChannelResp(Signalingservice.JoinChannelResp joinChannelResp) {
        // Each normalize helper returns its input unchanged when the SDP field is absent, and
        // otherwise rebuilds the message with the decoded SDP.
        if (joinChannelResp == null || !joinChannelResp.hasAnswer()) {
            return joinChannelResp;
        }
        Common.RTCSessionDescription normalizedAnswer = decodeSessionDescription(joinChannelResp.getAnswer());
        return joinChannelResp.toBuilder().setAnswer(normalizedAnswer).build();
    }

    private Signalingservice.UpdateSDPResp normalizeUpdateSdpResp(Signalingservice.UpdateSDPResp updateSdpResp) {
        if (updateSdpResp == null || !updateSdpResp.hasAnswer()) {
            return updateSdpResp;
        }
        Common.RTCSessionDescription normalizedAnswer = decodeSessionDescription(updateSdpResp.getAnswer());
        return updateSdpResp.toBuilder().setAnswer(normalizedAnswer).build();
    }

    private Signalingservice.UpdateSDPReq normalizeUpdateSdpReq(Signalingservice.UpdateSDPReq updateSdpReq) {
        if (updateSdpReq == null || !updateSdpReq.hasOffer()) {
            return updateSdpReq;
        }
        Common.RTCSessionDescription normalizedOffer = decodeSessionDescription(updateSdpReq.getOffer());
        return updateSdpReq.toBuilder().setOffer(normalizedOffer).build();
    }

    /**
     * Process trickle message
     */
    private void onTrickleMessage(Common.MessageNotify tcpMessage, int ret) throws InvalidProtocolBufferException {
        // Set before ret is checked, so even an error trickle counts as a received candidate for
        // the join deadline.
        hasReceivedIceCandidate = true;
        if (ret == 0) {
            if (!hasLoggedFirstRemoteIceCandidate) {
                hasLoggedFirstRemoteIceCandidate = true;
                Timber.tag(TAG).i("%s event=first_remote_trickle_ice_candidate ts_ms=%d",
                        JOIN_TIMING_PREFIX, SystemClock.elapsedRealtime());
            }
            Signalingservice.TrickleReq trickleReq = Signalingservice.TrickleReq.parseFrom(tcpMessage.getContent());
            // Only sdpMid, line index and candidate text are read. The usernameFragment field of
            // the message is not used.
            IceCandidate remoteCandidate = new IceCandidate(
                    trickleReq.getIceCandidateInit().getSdpMid(),
                    trickleReq.getIceCandidateInit().getSdpMLineIndex(),
                    trickleReq.getIceCandidateInit().getCandidate()
            );
            if (isDebugLogEnabled()) {
                Timber.tag(TAG).d("Received ICE candidate: %s, sdpMid: %s, sdpMLineIndex: %d",
                        LogSanitizer.redactSensitiveLog(remoteCandidate.sdp), remoteCandidate.sdpMid,
                        remoteCandidate.sdpMLineIndex);
            }
            signalingCallback.onNewIceCandidate(remoteCandidate);
        } else {
            Timber.tag(TAG).e("Received TRICKLE error: %d", ret);
            // An error trickle triggers join-failure handling, even after the join completed.
            handleJoinFlowFailure(ErrorCode.JOIN_CHANNEL_RECEIVED_TRICKLE_ERROR, "Received TRICKLE error: ret= " + ret);
        }
    }

    /**
     * Close TCP connection and cleanup resources
     */
    private void closeConnection() {
        // Every step checks for null, so repeated calls only log and reset state. The scheduler is
        // not shut down and isReconnecting is left unchanged.
        Timber.tag(TAG).d("Tcp Closing connection...");
        // Assigned directly, bypassing transitionTo, so the listen loop and senders stop whatever
        // the current state.
        signalingState = SignalingState.DISCONNECTED;

        if (heartbeatFuture != null) {
            heartbeatFuture.cancel(true);
            heartbeatFuture = null;
        }

        if (checkHeartbeatListenFuture != null) {
            checkHeartbeatListenFuture.cancel(true);
            checkHeartbeatListenFuture = null;
        }

        // Stopped before the streams close. A listener on another thread is interrupted; on the
        // listen thread itself it is left to exit.
        stopListenThread();

        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (IOException e) {
            Timber.tag(TAG).w("Error closing inputStream: %s", redactedExceptionMessage(e));
        }

        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            Timber.tag(TAG).w("Error closing outputStream: %s", redactedExceptionMessage(e));
        }

        try {
            if (socket != null && !socket.isClosed()) {
                socket.close();
                Timber.tag(TAG).d("Socket connection closed");
            }
            // Nulled even when the socket was already closed. If close throws, the field keeps its
            // reference.
            socket = null;
        } catch (IOException e) {
            String errorDesc = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Unknown error";
            Timber.tag(TAG).e("closeConnection failed: %s", redactedExceptionMessage(e));
            // A close failure is reported with reconnect=false, using the unredacted localized
            // message.
            signalingCallback.onTcpError(ErrorCode.TCP_ClOSE_FAILED, errorDesc, false);
        }
        try {
            if (shutdownHook != null) {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
                shutdownHook = null;
            }
        } catch (IllegalStateException ignored) {
            // Cannot remove shutdown hooks while shutdown is in progress.
        }
    }

    /**
     * Called on every connect so join timing and candidate flags from the previous attempt do not
     * leak into the next.
     */
    private void resetJoinTiming() {
        hasReceivedJoinResponse = false;
        hasLoggedFirstRemoteIceCandidate = false;
        joinResponseHasRemoteIceCandidate = false;
        joinRequestTime = 0;
    }

    private static long elapsedRealtime() {
        try {
            return SystemClock.elapsedRealtime();
        } catch (RuntimeException ignored) {
            // Fall back to the JVM clock when SystemClock is unavailable.
            return System.nanoTime() / 1_000_000L;
        }
    }

    /**
     * Create a ScheduledExecutorService that removes cancelled tasks from its
     * work queue right away.
     */
    private ScheduledExecutorService createScheduler() {
        // Two threads are shared by heartbeats, watchdog checks and reconnect attempts. The
        // remove-on-cancel policy keeps the frequently cancelled watchdog tasks from piling up in
        // the queue until their delay expires.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    /**
     * Stop all scheduled tasks
     */
    public void stopSchedulerTasks() {
        // Cancel pending scheduled tasks
        if (scheduler != null && !scheduler.isShutdown()) {
            // shutdownNow interrupts running tasks and returns the ones that never started. The
            // future fields are then simply dropped.
            List<Runnable> runnables = scheduler.shutdownNow();
            Timber.tag(TAG).w("Cancelled %d pending tasks.", runnables.size());
        }

        scheduler = null;
        heartbeatFuture = null;
        checkHeartbeatListenFuture = null;
        // A queued reconnect attempt is cancelled as well, so stopping tasks also abandons a
        // pending reconnect.
        clearPendingReconnect();
    }

    /**
     * Send a heartbeat message over the TCP connection
     */
    private void sendHeartbeat() {
        // Sends the one-byte heartbeat frame. A write failure starts a reconnect, which is ignored
        // if a run is already active.
        if (terminalDisconnect.get()) {
            Timber.tag(TAG).d("Heartbeat skipped after terminal disconnect.");
            return;
        }
        try {
            if (Thread.currentThread().isInterrupted()) {
                Timber.tag(TAG).w("Heartbeat task interrupted before sending. Exiting...");
                return;
            }
            if (Thread.currentThread().isInterrupted()) {
                Timber.tag(TAG).w("Heartbeat task interrupted during preparation. Exiting...");
                return;
            }
            sendTcpFrame(Common.EProtocol.Proto.HEARTBEAT_VALUE, null);
            Timber.tag(TAG).v("Heartbeat sent");
        } catch (IOException | RuntimeException e) {
            Timber.tag(TAG).e("Failed to send heartbeat: %s", redactedExceptionMessage(e));
            if (terminalDisconnect.get()) {
                return;
            }
            triggerReconnect();
        }
    }

    private boolean isSocketConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }


    /**
     * Start a heartbeat task over the same TCP connection
     */
    private void startHeartbeatTask() {
        // Scheduled with a fixed delay and no initial delay. Example: with 3000 ms, heartbeats go
        // out at about 0, 3000, 6000 ms, each measured from the end of the previous send.
        if (terminalDisconnect.get()) {
            Timber.tag(TAG).d("Heartbeat task skipped after terminal disconnect.");
            return;
        }
        if (scheduler == null || scheduler.isShutdown()) {
            Timber.tag(TAG).w("Cannot start heartbeat task because scheduler is unavailable");
            return;
        }
        try {
            // Schedule heartbeat task 从0开始，定时发送
            heartbeatFuture = scheduler.scheduleWithFixedDelay(() -> {
                // Check if the task has been interrupted
                if (Thread.currentThread().isInterrupted()) {
                    Timber.tag(TAG).w("Heartbeat task interrupted. Exiting...");
                    return;
                }
                sendHeartbeat();
            }, 0, heartbeatIntervalMs, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            Timber.tag(TAG).e("Failed to schedule heartbeat task: %s", redactedExceptionMessage(e));
            if (terminalDisconnect.get()) {
                return;
            }
            // A rejected schedule means no heartbeat will be sent, so the connection is abandoned
            // through a reconnect.
            triggerReconnect();
        }

    }

    /**
     * Check server heartbeat response delay (heartbeat validation)
     */
    private void checkServerHeartbeatDelay() {
        // Called once the token is sent and for every received frame. Example with
        // connectTimeoutMs 5000: a frame at t=0 schedules a check at 5000; a frame at 3000 cancels
        // it and schedules one at 8000, so only 5000 ms of silence lets a check run.
        if (terminalDisconnect.get()) {
            return;
        }
        // Cancel the previous task every time a heartbeat is received to prevent accumulation
        if (checkHeartbeatListenFuture != null && !checkHeartbeatListenFuture.isCancelled()) {
            checkHeartbeatListenFuture.cancel(true);  // If the task has not started yet, cancel it
        }
        // Record the last heartbeat time
        lastHeartbeatTime = System.currentTimeMillis();
        // Schedule a new heartbeat listener task
        if (scheduler == null || scheduler.isShutdown()) {
            Timber.tag(TAG).w("Cannot schedule heartbeat listener check because scheduler is unavailable");
            return;
        }
        try {
            checkHeartbeatListenFuture = scheduler.schedule(this::checkListenConnectStatus,
                    connectTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            Timber.tag(TAG).e("Failed to schedule heartbeat listener check: %s", redactedExceptionMessage(e));
            if (terminalDisconnect.get()) {
                return;
            }
            triggerReconnect();
        }
    }

    /**
     * Check the heartbeat listener status
     */
    private void checkListenConnectStatus() {
        if (terminalDisconnect.get()) {
            return;
        }
        // Compared against the time of the last recorded frame. A check scheduled from the latest
        // frame runs connectTimeoutMs after it, often to the millisecond, so it fires unless a
        // newer frame cancelled it.
        if (System.currentTimeMillis() - lastHeartbeatTime >= connectTimeoutMs) {
            Timber.tag(TAG).w("Listen heartbeat timeout detected. %s", lastHeartbeatTime);
            // 中途(未重连成功前)再次断连，也算做失败
            if (!signalingState.isReady()) {
                recordSignalingLoginFailure();
            }
            // As with a read-side drop, a silent attempt within a reconnect run queues the next one.
            if (isReconnecting.get()) {
                onReconnectAgain();
            } else {
                triggerReconnect();
            }
        }
    }

    /**
     * Trigger reconnection when a disconnection is detected
     */
    public void triggerReconnect() {
        // Public so the owner can force a reconnect. Only one run can be active, enforced through
        // isReconnecting.
        if (terminalDisconnect.get()) {
            Timber.tag(TAG).d("Reconnect ignored after terminal disconnect.");
            return;
        }
        // Read before the reconnect starts, so that only a drop from a ready connection restarts
        // login tracking.
        boolean wasReady = signalingState.isReady();

        // compareAndSet ensures concurrent failure signals start at most one reconnect run.
        if (!isReconnecting.compareAndSet(false, true)) {
            Timber.tag(TAG).w("Reconnection is already in progress. Skipping...");
            return;
        }
        if (wasReady) {
            // 首次“TCP 降级”后才开始重连计时，用于后续上报“重连耗时/成功与否”
            restartSignalingLoginTracking();
        }

        // Each run counts its attempts from zero, while retryDelayMs keeps any growth from earlier
        // failures.
        currentRetryCount = 0;  // Reset retry counter

        Timber.tag(TAG).d("Triggering reconnection...");

        // Notify callback that reconnection has started
        signalingCallback.onStartReconnect();

        reconnectWithDynamicDelay();
    }

    /**
     * Schedule a reconnect attempt with a jittered delay
     */
    private void reconnectWithDynamicDelay() {
        // Clearing isReconnecting when no attempt can be scheduled lets a later triggerReconnect
        // start a fresh run.
        if (terminalDisconnect.get()) {
            isReconnecting.set(false);
            Timber.tag(TAG).d("Reconnect scheduling skipped after terminal disconnect.");
            return;
        }
        if (scheduler == null || scheduler.isShutdown()) {
            Timber.tag(TAG).w("Scheduler is not available or has been shut down. Cannot schedule reconnection.");
            isReconnecting.set(false);
            return;
        }
        // The jittered delay is computed outside the lock and captured for the task's log line.
        int jitteredRetryDelayMs = jitterDelayMs(retryDelayMs);
        int baseRetryDelayMs = retryDelayMs;
        synchronized (reconnectScheduleLock) {
            // A still-queued attempt absorbs duplicate failure signals instead of stacking extra
            // attempts.
            if (pendingReconnectFuture != null && !pendingReconnectFuture.isDone()) {
                Timber.tag(TAG).d(
                        "Reconnect attempt already queued (delay=%d ms), coalescing duplicate signal.",
                        jitteredRetryDelayMs);
                return;
            }
            try {
                // The task clears its own pending entry before connecting, so failures during this
                // attempt can queue the next one.
                pendingReconnectFuture = scheduler.schedule(() -> {
                    synchronized (reconnectScheduleLock) {
                        pendingReconnectFuture = null;
                    }
                    if (terminalDisconnect.get()) {
                        isReconnecting.set(false);
                        Timber.tag(TAG).d("Reconnect attempt skipped after terminal disconnect.");
                        return;
                    }
                    currentRetryCount++;
                    Timber.tag(TAG).w(
                            "Attempting to reconnect, attempt %d, delay: %d ms, baseDelay: %d ms, retryLimit: unlimited",
                            currentRetryCount, jitteredRetryDelayMs, baseRetryDelayMs);
                    // Runs on a scheduler thread, and reconnectToServer shuts that same scheduler
                    // down before creating a new one in connectToSignalingServer.
                    reconnectToServer();
                }, jitteredRetryDelayMs, TimeUnit.MILLISECONDS);
            } catch (RuntimeException e) {
                // A rejected schedule ends the run: isReconnecting is cleared and
                // TCP_RECONNECT_FAIL_AGAIN is reported with reconnect=true.
                Timber.tag(TAG).e("Failed to schedule reconnect: %s", redactedExceptionMessage(e));
                isReconnecting.set(false);
                pendingReconnectFuture = null;
                signalingCallback.onTcpError(
                        ErrorCode.TCP_RECONNECT_FAIL_AGAIN,
                        "Failed to schedule reconnect: " + e.getClass().getSimpleName(),
                        true
                );
            }
        }
    }

    private boolean hasPendingReconnect() {
        synchronized (reconnectScheduleLock) {
            return pendingReconnectFuture != null && !pendingReconnectFuture.isDone();
        }
    }

    /**
     * cancel(false) does not interrupt an attempt that is already running; only a still-queued one
     * is dropped.
     */
    private void clearPendingReconnect() {
        synchronized (reconnectScheduleLock) {
            ScheduledFuture<?> future = pendingReconnectFuture;
            pendingReconnectFuture = null;
            if (future != null && !future.isDone()) {
                future.cancel(false);
            }
        }
    }

    /**
     * Example with base 1000 and max 10000: jitter 200, min 800, max 1200, giving a random delay
     * in [800, 1200]. With base 10000: min 8000, and max is capped at 10000. If the cap is at or
     * below min, min is returned.
     */
    private int jitterDelayMs(int baseDelayMs) {
        int jitter = Math.max(1, Math.round(baseDelayMs * RETRY_JITTER_RATIO));
        int min = Math.max(0, baseDelayMs - jitter);
        int max = Math.min(maxRetryDelayMs, baseDelayMs + jitter);
        if (min >= max) {
            return min;
        }
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    public boolean isReconnecting() {
        return isReconnecting.get();
    }

    /**
     * Called by the owner once a reconnect completes. It reports the attempt count, ends the run,
     * cancels any queued attempt and restores the base delay.
     */
    public void onReconnectSuccess() {
        if (terminalDisconnect.get()) {
            Timber.tag(TAG).d("Reconnect success ignored after terminal disconnect.");
            return;
        }
        Timber.tag(TAG).i("Reconnect successful!");
        ReconnectResult reconnectResult = new ReconnectResult(currentRetryCount, maxRetryCount);
        signalingCallback.onReconnectResult(reconnectResult);

        // Reset reconnection flag
        isReconnecting.set(false);
        clearPendingReconnect();
        retryDelayMs = netConfigs.getTcpRetryDelayMs();  // Reset retry delay
    }

    /**
     * Keeps isReconnecting set and queues the next attempt with a longer delay. Example: 1000
     * grows to 2000, 3000 and so on, until it stays at maxRetryDelayMs.
     */
    public void onReconnectAgain() {
        if (terminalDisconnect.get()) {
            isReconnecting.set(false);
            Timber.tag(TAG).d("Reconnect retry ignored after terminal disconnect.");
            return;
        }
        if (hasPendingReconnect()) {
            Timber.tag(TAG).d("Reconnect again: retry already queued, coalescing duplicate failure signal.");
            return;
        }
        Timber.tag(TAG).w("Reconnect again, currentRetryCount=%d , will retry...", currentRetryCount);
        ReconnectResult reconnectResult = new ReconnectResult(currentRetryCount, maxRetryCount);
        reconnectResult.setErrorCode(ErrorCode.TCP_RECONNECT_FAIL_AGAIN);
        signalingCallback.onReconnectResult(reconnectResult);
        retryDelayMs = Math.min(retryDelayMs + 1000, maxRetryDelayMs);
        reconnectWithDynamicDelay();
    }

    /**
     * Reconnect to the server
     */
    private void reconnectToServer() {
        // Tears down the scheduler and socket, then reconnects through the same path as the first
        // connect.
        if (terminalDisconnect.get()) {
            isReconnecting.set(false);
            Timber.tag(TAG).d("reconnectToServer ignored after terminal disconnect.");
            return;
        }
        // Clean up existing connection before reconnecting
        stopSchedulerTasks();
        closeConnection();

        connectToSignalingServer();
    }

    /**
     * Shutdown the client and clean up resources
     */
    public void shutdown(String reason) {
        // Like leaveRoom but synchronous on the caller's thread, and no onLeave callback is made.
        beginTerminalDisconnect(reason);
        stopSchedulerTasks();
        closeConnection();
    }

    private void beginTerminalDisconnect(String reason) {
        // compareAndSet makes only the first terminal call log. isReconnecting is cleared on every
        // call.
        if (terminalDisconnect.compareAndSet(false, true) && isDebugLogEnabled()) {
            Timber.tag(TAG).d("Terminal disconnect: %s", LogSanitizer.redactSensitiveLog(reason));
        }
        isReconnecting.set(false);
    }

    private boolean isDebugLogEnabled() {
        // Enabled when the configured level's numeric value is at or below Debug's value. With no
        // netConfigs, debug logging is off.
        return netConfigs != null && netConfigs.getLogLevel() <= VodkaLogLevel.Debug.getValue();
    }

    private static String redactedExceptionMessage(Throwable throwable) {
        // Example result: "SocketTimeoutException: " followed by the redacted message, or only the
        // class name when the message is null.
        String message = throwable.getMessage();
        if (message == null) {
            return throwable.getClass().getSimpleName();
        }
        return throwable.getClass().getSimpleName()
                + ": "
                + LogSanitizer.redactSensitiveLog(message);
    }

    private static boolean isValidIceCandidate(IceCandidate candidate) {
        return candidate != null
                && !isEmpty(candidate.sdpMid)
                && candidate.sdpMLineIndex >= 0
                && !isEmpty(candidate.sdp);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Implemented by the owner of the client. Calls arrive on whichever thread triggers them: the
     * listen thread for server messages, scheduler threads for reconnects, the network thread for
     * send errors, the caller's thread for validation errors, and the main thread for onLeave.
     */
    public interface SignalingCallback {

        void onInitFailed(ErrorCode errorCode, String error);

        void onTcpConnected();

        /**
         * The flag is false for precondition and close failures, and true when an attempted send,
         * receive or reconnect scheduling failed. This class does not act on the flag itself.
         */
        void onTcpError(ErrorCode errorCode, String error, boolean reconnect);

        void onReconnectResult(ReconnectResult reconnectResult);

        void onBeforeReconnectRetry();

        void onNewIceCandidate(IceCandidate remoteIceCandidate);

        /**
         * joinChannelResp is null when the request was rejected locally or the client was already
         * connected.
         */
        void onJoinResponse(BaseResult baseResult, Signalingservice.JoinChannelResp joinChannelResp);

        void onLeave(SignalingClient signalingClient);

        void onStartReconnect();

        void onKickoff(SignalingClient client, int code, String reason);

        // 其他用户加入频道通知
        void onMemberJoin(String userId, String platform);

        void onUpdateSdpResponse(Signalingservice.UpdateSDPResp updateSdpResp);

        // 收到 UpdateSdp server_error 时触发（ret 非 0），外部需要升级为全量重连
        void onUpdateSdpServerError(int ret, String errorMessage);

        void onUpdateSdpFailure(ErrorCode errorCode, String errorMessage);

        void onServerUpdatedSdpReq(Signalingservice.UpdateSDPReq updateSdpReq);

        // 其他用户离开频道通知
        void onMemberLeave(String userId, int reason);

        void onMuted(String userId);

        void onUnMuted(String userId);

        void onMute(List<String> userIds);

        void onUnMute(List<String> userIds);

        void onReported(String userId);

        void onMemberSpeakingStatusChanged(String accountId, boolean isSpeaking);
    }
}
