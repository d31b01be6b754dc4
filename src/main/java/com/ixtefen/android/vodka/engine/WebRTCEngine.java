/*
 * Runs one audio-only WebRTC voice session: it builds an audio device module and
 * PeerConnectionFactory from net configs, opens a peer connection with one send-only uplink
 * transceiver and several receive-only downlink transceivers, and carries the offer/answer and ICE
 * exchange for the signaling layer through WebRTCListener and RemoteSdpCallback. The microphone is
 * turned on and off by attaching or detaching a local track and starting or stopping capture, and
 * those requests are merged on the network thread. Remote tracks are grouped by user so that a
 * global gain and a per-user gain can be multiplied onto them. A version counter that goes up on
 * every create and every cleanup makes callbacks from an older connection drop themselves.
 * Teardown either keeps the factory (leaving a channel) or releases it fully (closeConnection).
 */
package com.ixtefen.android.vodka.engine;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.SystemClock;

import com.ixtefen.android.vodka.PcmDumpUploadCallback;
import com.ixtefen.android.vodka.audio.AudioManager;
import com.ixtefen.android.vodka.diagnostics.AudioHeapTrimmer;
import com.ixtefen.android.vodka.diagnostics.VodkaNativeDiagnostics;
import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.VodkaConnectState;
import com.ixtefen.android.vodka.model.VodkaLogLevel;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.network.EventReporter;
import com.ixtefen.android.vodka.opus.ExportCallback;
import com.ixtefen.android.vodka.utils.LogSanitizer;
import com.ixtefen.android.vodka.utils.SDPModifyUtil;
import com.ixtefen.android.vodka.utils.ThreadUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.Loggable;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.NetEqConfig;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RtcError;
import org.webrtc.RtpCapabilities;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

import timber.log.Timber;

/**
 * Three locks are in use: the instance monitor guards the factory, connection and track lifecycle
 * (the synchronized methods); micControlLock guards the desired microphone state and the single
 * drain task; the WebRTCEngine.class monitor guards the process-wide factory initialisation state
 * held in the static fields.
 */
public class WebRTCEngine {
    private static final String TAG = "WebRTCEngine";
    private static final String JOIN_TIMING_PREFIX = "[JoinTiming]";
    /**
     * Prefixes that resolveRemoteUserId strips from a remote stream id to get the user id, so a
     * stream id of "server-sfu-sid-42" or "mcu-sid-42" maps to user "42".
     */
    private static final String SFU_STREAM_ID_PREFIX = "server-sfu-sid-";
    private static final String MCU_STREAM_ID_PREFIX = "mcu-sid-";
    /**
     * Key prefix for remote tracks whose stream gives no user id, so they cannot collide with a
     * real user id. Such entries are dropped as soon as their last track goes, even if a user
     * volume was set.
     */
    private static final String UNMAPPED_REMOTE_TRACK_KEY_PREFIX = "track:";
    /**
     * Upper bound that setVolume and setUserVolume accept for a gain. Because the effective volume
     * is global gain times user gain, a track can receive up to 10 × 10 = 100.
     */
    private static final float MAX_VOLUME_GAIN = 10.0F;
    /**
     * These statics record what PeerConnectionFactory.initialize was called with in this process.
     * After the first call they never change, so later configs with other field trials or log
     * severity only produce warnings.
     */
    private static String initializedFieldTrials = "";
    private static boolean peerConnectionFactoryInitialized;
    private static Logging.Severity initializedWebRtcLogSeverity = Logging.Severity.LS_WARNING;
    private final Context appContext;
    private final PcmDumpWrapper pcmDumpWrapper;
    /**
     * Bumped by createPeerConnection and by cleanupEngineResources. SDP observers and the Peer
     * observer remember the value from when they were created and ignore themselves once it has
     * moved on.
     */
    private final AtomicInteger peerConnectionVersion = new AtomicInteger(0);
    /**
     * Reset to 1.0 by onChannelJoined but kept across onChannelReconnected; it is multiplied with
     * each user's gain in getEffectiveVolume.
     */
    private volatile float globalVolumeGain = 1.0F; // 全局音量，默认为 1.0 (100%)
    /**
     * Kept here so that onChannelAudioReady can apply it again to the audio device module, which
     * may have been recreated since the last setSpeakerMuteOn.
     */
    private volatile boolean speakerMuteOn = false;
    /**
     * Keyed by resolved user id, or by the "track:" key for unmapped tracks. An entry with an
     * explicitly set user volume survives the loss of all its tracks, so the gain is applied again
     * when the user's stream returns.
     */
    private final ConcurrentMap<String, RemoteAudioTrackState> remoteAudioTracksByUserId = new ConcurrentHashMap<>(4);
    //webrtc
    private PeerConnectionFactory peerConnectionFactory;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    /**
     * The uplink sender transceiver. It is created send-only in createPeerConnection, cleared on
     * cleanup, and recreated by addLocalAudioTrack if it is missing.
     */
    private RtpTransceiver rtpTransceiver;
    private VodkaNetConfigs netConfigs;
    private WebRTCAlgs algs;
    private PeerConnectionStats peerConnectionStats;
    // 网络状态监控器
    private WebRTCQualityMonitor webRTCQualityMonitor;
    //listener
    private WebRTCListener mListener;
    //reporter
    private volatile EventReporter eventReporter;
    private MetricsReporter metricsReporter;
    private AudioManager audioManager;
    //state
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Set by closeConnection and cleared only by createPeerConnection. While it is set, remote SDP
     * and ICE candidates are rejected and addLocalAudioTrack refuses to build capture resources.
     */
    private volatile boolean closing = false;
    /**
     * Checked on every pass of ensureRemoteAudioDownlinkTracks so that a close requested from
     * another thread stops the transceiver setup partway.
     */
    private volatile boolean teardownRequested = false;
    //datachannel
    private final ConcurrentMap<String, DataChannelWrapper> dataChannels = new ConcurrentHashMap<>();
    private final AudioHeapTrimmer audioHeapTrimmer = new AudioHeapTrimmer();
    private SpeakerDetectorBuiltin speakerDetectorBuiltin;
    //audio io
    private JavaAudioDeviceModule audioDeviceModule;
    private AudioStreamProcessor audioStreamProcessor;
    private volatile PeerConnection peerConnection;
    private final Object micControlLock = new Object();
    /**
     * The latest microphone state asked for. Writes go through micControlLock;
     * drainMicControlUpdates compares it after each apply to see whether another round is needed.
     */
    private volatile boolean desiredMicrophoneEnabled = false;
    /**
     * True while a drain task is queued or running on the network thread, so that at most one
     * drains at a time.
     */
    private boolean micControlTaskRunning = false;
    /**
     * Increased by every micControl call that brings a completion; a wrapped completion runs only
     * if its generation is still the newest.
     */
    private final AtomicLong micControlRequestGeneration = new AtomicLong(0);
    private volatile MicControlCompletion pendingMicControlCompletion;
    //voice connection tracking for failure reporting
    private volatile boolean hasVoiceConnected = false;
    private volatile boolean isVoiceConnectReconnect = false;
    /**
     * Wall-clock start of the current connect attempt in milliseconds; 0 means no attempt is being
     * timed.
     */
    private volatile long startVoiceConnectTime = 0;
    private volatile int voiceConnectRetryCount = 0;
    private volatile LocalSdpPurpose currentTimingPurpose = LocalSdpPurpose.DEFAULT;

    /**
     * If AudioManager construction throws, the engine runs without one: isAudioRouteReady reports
     * false, the microphone state always reads as off, and headset AEC switching is disabled.
     */
    public WebRTCEngine(Context appContext) {
        this.appContext = appContext;
        this.pcmDumpWrapper = new PcmDumpWrapper();
        initializeAudioManager();
    }

    public void setRtcListener(WebRTCListener listener) {
        this.mListener = listener;
    }

    /**
     * Installs the route listener on each manager passed in; passing null stores null and adds no
     * listener.
     */
    void setAudioManager(AudioManager audioManager) {
        this.audioManager = audioManager;
        setupAudioManagerListener(audioManager);
    }

    private void initializeAudioManager() {
        try {
            setAudioManager(new AudioManager(appContext));
        } catch (RuntimeException e) {
            Timber.tag(TAG).e(e, "Failed to initialize AudioManager");
            setAudioManager(null);
        }
    }

    private void setupAudioManagerListener(AudioManager audioManager) {
        if (audioManager == null) {
            return;
        }

        // The order matters. The AEC3 delay is first saved under the route that has just been
        // left, the AEC algorithm is then re-chosen for the new route, the cached delay for that
        // route is loaded, and finally playout usage is switched to match the microphone state.
        audioManager.setHeadsetRouteChangedListener(previousRoute -> {
            boolean micEnabled = isMicrophoneStateEnabled();
            Timber.tag(TAG).i("[Route] headset route callback: mic=%s previousRoute=%s", micEnabled, previousRoute);
            trySaveAec3StableDelayFromAdm(previousRoute);
            refreshAudioProcessingForCurrentRoute();
            refreshAec3LocalDelayCacheForCurrentRoute();
            switchPlayoutForMicrophoneState(micEnabled);
        });
    }

    public boolean isAudioRouteReady() {
        return audioManager != null;
    }

    /**
     * Set channel ID supplier for event reporting
     */
    public void setChannelIdSupplier(ChannelIdSupplier supplier) {
        this.channelIdSupplier = supplier;
    }

    private ChannelIdSupplier channelIdSupplier;

    /**
     * Set account ID supplier for remote audio stream ownership checks.
     */
    public void setAccountIdSupplier(AccountIdSupplier supplier) {
        this.accountIdSupplier = supplier;
    }

    private AccountIdSupplier accountIdSupplier;

    /**
     * Set metrics reporter instance.
     */
    public void setMetricsReporter(MetricsReporter metricsReporter) {
        this.metricsReporter = metricsReporter;
    }

    public void onLogin(VodkaNetConfigs netConfigs, String channelId, String accountUid, String clientRole, String clientType, String appId, String deviceId) {
        initEventReporter(netConfigs, channelId, accountUid, clientRole, clientType, appId, deviceId);
    }

    private void initEventReporter(VodkaNetConfigs netConfigs, String channelId, String accountUid, String clientRole, String clientType, String appId, String deviceId) {
        this.eventReporter = new EventReporter(appContext, netConfigs, channelId, accountUid, clientRole, clientType, appId, deviceId);
    }

    /**
     * A fresh join resets the global remote volume to 100%, whereas a reconnect keeps whatever
     * setVolume last set.
     */
    public void onChannelJoined(VodkaNetConfigs netConfigs) {
        globalVolumeGain = 1.0F;
        onChannelAudioReady(netConfigs);
    }

    /**
     * onChannelAudioReady forces the desired microphone state to off, so the microphone is turned
     * back on only when it was on before the reconnect.
     */
    public void onChannelReconnected(VodkaNetConfigs netConfigs, boolean wasMicEnabled, MicControlCompletion completion) {
        onChannelAudioReady(netConfigs);
        if (wasMicEnabled) {
            micControl(true, completion);
        }
    }

    /**
     * A null config keeps the stored one, but AudioManager.onChannelJoined still receives the
     * argument as given. Speaker mute is applied again because the device module may have been
     * rebuilt.
     */
    private void onChannelAudioReady(VodkaNetConfigs netConfigs) {
        if (netConfigs != null) {
            this.netConfigs = netConfigs;
        }
        setDesiredMicrophoneState(false);
        if (audioManager != null) {
            try {
                audioManager.onChannelJoined(netConfigs);
            } catch (RuntimeException e) {
                Timber.tag(TAG).w(e, "Failed to update channel audio mode state");
            }
        }
        applyAudioDeviceSpeakerMute(speakerMuteOn);
    }

    /**
     * Voice-connect counters are cleared before anything else, so a pending failure report must be
     * sent through reportPendingVoiceConnectFailureOnLeave before this runs. The peer connection
     * is closed but the factory is kept, and unlike cleanupEngineResources this clears the whole
     * remote registry, including user volumes.
     */
    public void onChannelLeft() {
        long leaveStart = SystemClock.elapsedRealtime();
        // Reset voice connection tracking
        hasVoiceConnected = false;
        isVoiceConnectReconnect = false;
        startVoiceConnectTime = 0;
        voiceConnectRetryCount = 0;
        if (audioManager != null) {
            try {
                audioManager.onChannelLeft();
            } catch (RuntimeException e) {
                Timber.tag(TAG).w(e, "Failed to cleanup channel audio route");
            }
        }
        long t1 = SystemClock.elapsedRealtime();
        Timber.tag(TAG).i("[CleanupTiming] audioManager.onChannelLeft took %d ms", t1 - leaveStart);
        closePeerConnectionOnly();
        long t2 = SystemClock.elapsedRealtime();
        Timber.tag(TAG).i("[CleanupTiming] closePeerConnectionOnly(incl lock wait) took %d ms", t2 - t1);
        remoteAudioTracksByUserId.clear();
        long leaveEnd = SystemClock.elapsedRealtime();
        Timber.tag(TAG).i("[CleanupTiming] onChannelLeft total took %d ms", leaveEnd - leaveStart);
    }

    /**
     * On the reuse path a factory already exists and every setting baked into the device module
     * matches; only the settings that can change live are applied, and algs is rebuilt for
     * diagnostics. Otherwise all resources, including any live connection, are torn down and the
     * global init, device module, factory and stream processor are built again. Any failure
     * returns with peerConnectionFactory still null, which createPeerConnection checks.
     */
    public synchronized void initializePeerConnectionFactory(VodkaNetConfigs netConfigs) {
        if (isDebugLogEnabled(netConfigs)) {
            Timber.d("initializePeerConnectionFactory %s", LogSanitizer.redactSensitiveLog(netConfigs.toString()));
        }

        if (peerConnectionFactory != null
                && isFactoryReuseCompatible(this.netConfigs, netConfigs)) {
            Timber.tag(TAG).i("initializePeerConnectionFactory: factory reused (audio configs unchanged)");
            this.netConfigs = netConfigs;
            applyNonFactoryConfigs(netConfigs);
            rebuildAlgsForDiagnostics();
            warnIfFieldTrialsLocked(netConfigs);
            logAlgorithmInfo("initializePeerConnectionFactory[reuse]");
            return;
        }

        // Releases everything, including any current peer connection and the old factory and
        // device module, before the new configs are stored.
        cleanupBeforeReinitialize();
        this.netConfigs = netConfigs;

        try {
            ensurePeerConnectionFactoryInitialized(netConfigs);
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Timber.tag(TAG).e(e, "Failed to initialize PeerConnectionFactory globals");
            return;
        }
        applyNonFactoryConfigs(netConfigs);

        JavaAudioDeviceModule.Builder intAdmBuilder = JavaAudioDeviceModule.builder(appContext);
        // The playout attributes depend on whether the microphone is currently on: media usage
        // when it is off, voice-communication usage when it is on.
        AudioAttributes audioAttributes = createPlayoutAudioAttributes();
        intAdmBuilder.setAudioAttributes(audioAttributes);

        boolean audioTrackAttributeCacheEnabled = netConfigs.isAudioTrackAttributeCacheEnable();
        intAdmBuilder.setAudioTrackAttributeCacheEnabled(audioTrackAttributeCacheEnabled);
        Timber.tag(TAG).d("Dual WebRtcAudioTrack output enable=%s", audioTrackAttributeCacheEnabled);
        Timber.tag(TAG).w("AudioTrack usage=%s(%d)",
                audioUsageName(audioAttributes.getUsage()), audioAttributes.getUsage());
        intAdmBuilder.setAudioRecordStateCallback(new JavaAudioDeviceModule.AudioRecordStateCallback() {
            @Override
            public void onWebRtcAudioRecordStart() {
                Timber.tag(TAG).d("Audio record started");
            }

            @Override
            public void onWebRtcAudioRecordStop() {
                Timber.tag(TAG).d("Audio record stopped");
                // A capture stop is a point where the AEC3 delay estimate has settled for the
                // current route, so it is saved to the local cache here.
                trySaveAec3StableDelayFromAdm();
            }
        });

        // Implement required interface methods
        intAdmBuilder.setAudioRecordErrorCallback(new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                Timber.tag(TAG).e("Audio record initialization error: %s", errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                Timber.tag(TAG).e("Audio record start error: %s, code: %s", errorMessage, errorCode);
            }

            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                Timber.tag(TAG).e("Audio record error: %s", errorMessage);
            }
        });

        // Capture and playout are both mono, at the Opus sample rate from the config.
        intAdmBuilder.setSampleRate(netConfigs.getAudioOpusSampleRate())
                .setUseStereoOutput(false)
                .setUseStereoInput(false);

        int openSLESMode = netConfigs.getAudioOpenSLESMode();
        // A mode of 0 or less leaves the device module's default audio path in place and ignores
        // the performance mode.
        if (openSLESMode > 0) {
            int openSLESPerformanceMode = netConfigs.getAudioOpenSLESPerformanceMode();
            intAdmBuilder.setOpenSLESMode(openSLESMode)
                    .setOpenSLESPerformanceMode(openSLESPerformanceMode);
            Timber.tag(TAG).d("OpenSL ES mode=%d, performanceMode=%s",
                    openSLESMode, VodkaNetConfigs.formatAudioOpenSLESPerformanceMode(openSLESPerformanceMode));
        }

        // While a headset route is active or expected, this resolves to AEC NONE; the configured
        // value is logged beside it.
        VodkaNetConfigs.AudioAecAlg effectiveAecAlg = resolveAecAlgForCurrentRoute();
        Timber.tag(TAG).w("Initialize audio processing, configuredAecAlg=%s, resolvedAecAlg=%s",
                netConfigs.getAudioAecAlg(), effectiveAecAlg);
        algs = new WebRTCAlgs(netConfigs, effectiveAecAlg);
        // If the algorithms or device setup fail, algs is cleared and the method returns before
        // any factory is created, so the factory stays null after the cleanup above.
        try {
            algs.configureAudioDevice(intAdmBuilder);
            applyAec3LocalDelayCacheToAlgs(algs);
            configureAudioSource(intAdmBuilder, algs);
            int initialCaptureMuteMs = netConfigs.getAudioInitialCaptureMuteMs();
            intAdmBuilder.setInitialCaptureMuteMs(initialCaptureMuteMs);
            if (initialCaptureMuteMs > 0) {
                Timber.tag(TAG).w("Initial capture mute enabled: silence first %d ms to mask mic-on pop",
                        initialCaptureMuteMs);
            }
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Timber.tag(TAG).e(e, "Failed to configure audio processing");
            algs = null;
            return;
        }
        // If the module or the factory cannot be created, both are cleared together so that no
        // half-built pair is left behind.
        try {
            audioDeviceModule = intAdmBuilder.createAudioDeviceModule();
            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setAudioDeviceModule(audioDeviceModule)
                    .createPeerConnectionFactory();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Timber.tag(TAG).e(e, "Failed to create PeerConnectionFactory");
            audioDeviceModule = null;
            peerConnectionFactory = null;
            return;
        }

        // Initialize AudioStreamProcessor with the new AudioDeviceModule
        audioStreamProcessor = new AudioStreamProcessor(appContext, audioDeviceModule, netConfigs);
        logAlgorithmInfo("initializePeerConnectionFactory");
    }

    /**
     * Before anything else the factory is recreated if the headset route now calls for a different
     * AEC algorithm, or rebuilt from the cached configs if closeConnection released it. Both paths
     * go through initializePeerConnectionFactory, which takes this same monitor again (it is
     * re-entrant) and tears down any earlier connection.
     */
    public synchronized void createPeerConnection() {
        resetJoinTiming(LocalSdpPurpose.DEFAULT);
        refreshPeerConnectionFactoryForCurrentAudioRoute();
        ensurePeerConnectionFactory();
        if (peerConnectionFactory == null) {
            Timber.tag(TAG).e("PeerConnectionFactory is null, cannot create PeerConnection");
            return;
        }

        // Initialize audio stream processor if reporting is enabled
        if (audioStreamProcessor != null) {
            if (metricsReporter != null && metricsReporter.isReportEnabled()) {
                Timber.tag(TAG).d("Audio reporting is enabled. Initializing AudioStreamProcessor.");
                audioStreamProcessor.init();
            } else {
                Timber.tag(TAG).d("Audio reporting is disabled.");
            }
        } else {
            Timber.tag(TAG).w("AudioStreamProcessor is null, cannot initialize.");
        }

        // No ICE servers are configured; remote candidates arrive only through addIceCandidate.
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        rtcConfig.bundlePolicy = resolveBundlePolicy(netConfigs);
        // A config value of 0 gathers candidates once; any other value gathers continually. For
        // the network policy below, 1 restricts to low-cost networks and every other value allows
        // all networks.
        rtcConfig.continualGatheringPolicy = netConfigs.getAudioIceContinualGatheringPolicy() == 0
                ? PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
                : PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.audioJitterBufferFastAccelerate = netConfigs.isAudioJitterBufferFastAccelerate();
        rtcConfig.enableDscp = true;
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        //jitter配置
        rtcConfig.audioJitterBufferMaxPackets = netConfigs.getAudioJitterBufferMaxPackets();
        rtcConfig.audioJitterBufferMinDelayMs = netConfigs.getAudioJitterBufferMinDelayMs();
        rtcConfig.audioJitterBufferMaxDelayMs = netConfigs.getAudioJitterBufferMaxDelayMs();
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.candidateNetworkPolicy = netConfigs.getAudioIceCandidateNetworkPolicy() == 1
                ? PeerConnection.CandidateNetworkPolicy.LOW_COST
                : PeerConnection.CandidateNetworkPolicy.ALL;
        applyIceConnectivityCheckConfig(rtcConfig, netConfigs);

        // A static NetEq setting, so it affects every connection created after this call, not only
        // this one.
        NetEqConfig.setPostponeDecodingLevel(netConfigs.getAudioJitterBufferPostponeDecodeLevel());
        // Both flags are cleared before the new connection exists, so that SDP handlers and
        // addLocalAudioTrack accept work for it.
        closing = false;
        teardownRequested = false;
        // The new version is taken before creation and handed to Peer, so any callback still
        // pending from an earlier connection is already stale.
        int activePeerConnectionVersion = peerConnectionVersion.incrementAndGet();
        try {
            peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, new Peer(activePeerConnectionVersion));
        } catch (RuntimeException e) {
            Timber.tag(TAG).e(e, "PeerConnection create crashed");
            peerConnection = null;
        }
        if (peerConnection != null) {
            Timber.tag(TAG).d("PeerConnection created: %s", peerConnection);
            Timber.tag(TAG).i("%s stage=%s event=peer_connection_created ts_ms=%d",
                    JOIN_TIMING_PREFIX, currentTimingPurpose, elapsedRealtime());

            RtpTransceiver transceiver;
            try {
                // The uplink transceiver starts send-only with no track; addLocalAudioTrack later
                // attaches the microphone track to its sender. It is limited to Opus using the
                // sender codec capabilities.
                transceiver = peerConnection.addTransceiver(
                        MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                        new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY));
                restrictAudioTransceiverToOpus(transceiver, true);
                rtpTransceiver = transceiver;
            } catch (RuntimeException e) {
                Timber.tag(TAG).w(e, "Failed to add initial audio transceiver");
                rtpTransceiver = null;
            }
            ensureRemoteAudioDownlinkTracks(peerConnection);

            // Stats and the quality monitor are created per connection, but the monitor only
            // starts when ICE reports CONNECTED. A null config gives a threshold of 0.
            int skipMemberThreshold = netConfigs != null ? netConfigs.getStatsSkipMemberThreshold() : 0;
            peerConnectionStats = new PeerConnectionStats(peerConnection, skipMemberThreshold);
            webRTCQualityMonitor = new WebRTCQualityMonitor(peerConnectionStats, WebRTCEngine.this, audioManager);
            configureSpeakerDetector();
        } else {
            Timber.tag(TAG).e("Failed to create PeerConnection");
            if (mListener != null) {
                mListener.onLocalSdpCreateFailure("PeerConnection create failed");
            }
        }
    }

    /**
     * Ensure voice connect tracking is started.
     * Called when ICE connection starts checking.
     */
    private void ensureVoiceConnectTrackingStarted() {
        // Only starts the clock when none is running, so repeated CHECKING states keep the first
        // start time.
        if (startVoiceConnectTime <= 0) {
            startVoiceConnectTime = System.currentTimeMillis();
            voiceConnectRetryCount = 0;
        }
    }

    /**
     * Get current voice connect duration.
     */
    private long getVoiceConnectDurationTime() {
        // If no timing has started, this starts it now and the result is roughly 0 ms.
        ensureVoiceConnectTrackingStarted();
        return System.currentTimeMillis() - startVoiceConnectTime;
    }

    /**
     * Records an ICE recovery attempt (retry count + duration) for voice connect reporting.
     */
    public void onIceDisconnectedRecoveryStarted() {
        if (startVoiceConnectTime <= 0) {
            startVoiceConnectTime = System.currentTimeMillis();
        }
        isVoiceConnectReconnect = true;
        voiceConnectRetryCount++;
    }

    /**
     * Report voice connect success when ICE connection is established.
     * Called from Peer.onIceConnectionChange when state is CONNECTED.
     */
    private void reportVoiceConnectSuccess() {
        // The event is sent only when a reporter exists, but the state below is reset in every
        // case, so the next attempt starts from zero.
        if (eventReporter != null) {
            eventReporter.logEventVoiceConnect(
                    getLogChannelId(),
                    getVoiceServerIp(),
                    getVoiceServerPort(),
                    voiceConnectRetryCount,
                    getVoiceConnectDurationTime(),
                    isVoiceConnectReconnect,
                    VodkaConnectState.CONNECTED
            );
        }
        // Reset state
        hasVoiceConnected = true;
        startVoiceConnectTime = 0;
        voiceConnectRetryCount = 0;
    }

    public void setVoiceConnectReconnect(boolean isReconnect) {
        this.isVoiceConnectReconnect = isReconnect;
    }

    /**
     * Returns false without reporting when the event reporter is missing or not initialised. The
     * duration is 0 if no attempt was ever timed, and the tracking state is left as it is.
     */
    public boolean reportPendingVoiceConnectFailureOnLeave() {
        if (eventReporter == null || !eventReporter.isInitialized()) {
            return false;
        }
        long durationMs = startVoiceConnectTime > 0
                ? System.currentTimeMillis() - startVoiceConnectTime
                : 0L;
        eventReporter.logEventVoiceConnect(
                getLogChannelId(),
                getVoiceServerIp(),
                getVoiceServerPort(),
                voiceConnectRetryCount,
                durationMs,
                isVoiceConnectReconnect,
                VodkaConnectState.FAILED
        );
        return true;
    }

    private void applyIceConnectivityCheckConfig(PeerConnection.RTCConfiguration rtcConfig, VodkaNetConfigs netConfigs) {
        // A receiving timeout of 0 or less, and any option that is null, leave the library default
        // in place.
        int receivingTimeoutMs = netConfigs.getAudioIceConnectionReceivingTimeoutMs();
        if (receivingTimeoutMs > 0) {
            rtcConfig.iceConnectionReceivingTimeout = receivingTimeoutMs;
        }
        Integer unwritableTimeoutMs = netConfigs.getAudioIceUnwritableTimeoutMs();
        if (unwritableTimeoutMs != null) {
            rtcConfig.iceUnwritableTimeMs = unwritableTimeoutMs;
        }
        Integer unwritableMinChecks = netConfigs.getAudioIceUnwritableMinChecks();
        if (unwritableMinChecks != null) {
            rtcConfig.iceUnwritableMinChecks = unwritableMinChecks;
        }
        Integer checkMinIntervalMs = netConfigs.getAudioIceCheckMinIntervalMs();
        if (checkMinIntervalMs != null) {
            rtcConfig.iceCheckMinInterval = checkMinIntervalMs;
        }
        Integer stunKeepaliveIntervalMs = netConfigs.getAudioIceStunCandidateKeepaliveIntervalMs();
        if (stunKeepaliveIntervalMs != null) {
            rtcConfig.stunCandidateKeepaliveIntervalMs = stunKeepaliveIntervalMs;
        }
        Integer stableWritablePingIntervalMs = netConfigs.getAudioIceStableWritableConnectionPingIntervalMs();
        if (stableWritablePingIntervalMs != null) {
            rtcConfig.stableWritableConnectionPingIntervalMs = stableWritablePingIntervalMs;
        }
        Timber.tag(TAG).d(
                "ICE connectivity config: receivingTimeoutMs=%d, unwritableTimeoutMs=%s, unwritableMinChecks=%s, checkMinIntervalMs=%s, stunKeepaliveIntervalMs=%s, stableWritablePingIntervalMs=%s, candidateNetworkPolicy=%s(%d), continualGatheringPolicy=%s(%d)",
                receivingTimeoutMs, unwritableTimeoutMs, unwritableMinChecks, checkMinIntervalMs,
                stunKeepaliveIntervalMs, stableWritablePingIntervalMs,
                netConfigs.getAudioIceCandidateNetworkPolicyName(), netConfigs.getAudioIceCandidateNetworkPolicy(),
                netConfigs.getAudioIceContinualGatheringPolicyName(), netConfigs.getAudioIceContinualGatheringPolicy());
    }

    private PeerConnection.BundlePolicy resolveBundlePolicy(VodkaNetConfigs netConfigs) {
        // 0 selects BALANCED and 2 selects MAXCOMPAT; 1, any other value, and a missing config all
        // select MAXBUNDLE.
        int bundlePolicy = netConfigs != null ? netConfigs.getAudioIceBundlePolicy() : 1;
        switch (bundlePolicy) {
            case 0:
                return PeerConnection.BundlePolicy.BALANCED;
            case 2:
                return PeerConnection.BundlePolicy.MAXCOMPAT;
            case 1:
            default:
                return PeerConnection.BundlePolicy.MAXBUNDLE;
        }
    }

    private void configureSpeakerDetector() {
        // Any previous detector is disposed first, so only one detector is ever attached to the
        // device module. The listener reads mListener at callback time, so a listener set later
        // still receives the events.
        disposeSpeakerDetector();

        if (audioDeviceModule == null) {
            Timber.tag(TAG).w("configureSpeakerDetector skipped: audioDeviceModule is null");
            return;
        }

        int frameMs = netConfigs.getAudioFrameSizeMs();
        int vadFrameMs = netConfigs.getAudioVadFrameMs();

        try {
            speakerDetectorBuiltin = new SpeakerDetectorBuiltin(
                    audioDeviceModule,
                    netConfigs.getAudioOpusSampleRate(),
                    vadFrameMs,
                    frameMs,
                    new SpeakerDetectorBuiltin.Listener() {
                        @Override
                        public void onSpeakingStart() {
                            if (mListener != null) {
                                mListener.onSpeakingStart();
                            }
                        }

                        @Override
                        public void onSpeakingStop() {
                            if (mListener != null) {
                                mListener.onSpeakingStop();
                            }
                        }

                        @Override
                        public void onSignalingSpeakingStart() {
                            if (mListener != null) {
                                mListener.onSignalingSpeakingStart();
                            }
                        }

                        @Override
                        public void onSignalingSpeakingStop() {
                            if (mListener != null) {
                                mListener.onSignalingSpeakingStop();
                            }
                        }
                    });
            speakerDetectorBuiltin.applyConfig(netConfigs);
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Timber.tag(TAG).w(e, "Failed to configure speaker detector");
            if (speakerDetectorBuiltin != null) {
                speakerDetectorBuiltin.dispose();
            }
            speakerDetectorBuiltin = null;
        }
    }

    private void resetSpeakerDetector() {
        if (speakerDetectorBuiltin != null) {
            speakerDetectorBuiltin.reset();
        }
    }

    private void disposeSpeakerDetector() {
        if (speakerDetectorBuiltin != null && !speakerDetectorBuiltin.isDisposed()) {
            speakerDetectorBuiltin.dispose();
        }
        speakerDetectorBuiltin = null;
    }

    /**
     * Changes the AEC algorithm at runtime without recreating the factory, and returns early when
     * the route's algorithm already matches. If the microphone is on, the live AudioSource
     * receives the new constraints; otherwise only algs is swapped, so the next addLocalAudioTrack
     * uses them. A failure while building the new algorithms keeps the old ones.
     */
    public synchronized void refreshAudioProcessingForCurrentRoute() {
        if (peerConnectionFactory == null || algs == null) {
            return;
        }

        VodkaNetConfigs.AudioAecAlg effectiveAecAlg = resolveAecAlgForCurrentRoute();
        if (algs.getConfiguredAecAlg() == effectiveAecAlg) {
            return;
        }

        WebRTCAlgs newAlgs;
        try {
            newAlgs = createResolvedAlgsForCurrentRoute(effectiveAecAlg);
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Timber.tag(TAG).w(e, "Failed to refresh audio processing for current route");
            return;
        }

        boolean micEnabled = isMicrophoneStateEnabled();
        MediaConstraints newConstraints = newAlgs.buildAudioConstraints(pcmDumpWrapper);
        Timber.tag(TAG).d("Headset route AEC policy changed at runtime. old=%s, new=%s, micEnabled=%s, connected=%s",
                algs.getConfiguredAecAlg(),
                effectiveAecAlg,
                micEnabled,
                isPeerConnectionConnected());

        if (micEnabled && audioSource != null) {
            try {
                audioSource.updateConstraints(newConstraints);
                Timber.tag(TAG).d("AudioSource constraints updated for current route");
            } catch (RuntimeException e) {
                Timber.tag(TAG).w(e, "Failed to update AudioSource constraints");
            }
        } else if (micEnabled && audioSource == null) {
            Timber.tag(TAG).w("AudioSource is null while microphone is enabled; skip route-based AEC refresh");
        }

        algs = newAlgs;
        logAlgorithmInfo("refreshAudioProcessingForCurrentRoute");
        // The detector is rebuilt and reset so that detection state from the previous route is not
        // carried over.
        configureSpeakerDetector();
        resetSpeakerDetector();
    }

    /**
     * The cache is applied to the live algs, and the echo-cancellation parameter is compared
     * before and after, so the AudioSource constraints are updated only when the cached delay
     * actually changed that parameter.
     */
    public synchronized void refreshAec3LocalDelayCacheForCurrentRoute() {
        if (netConfigs == null || !netConfigs.isAudioAec3LocalDelayCacheEnable()) {
            return;
        }
        if (algs == null || peerConnectionFactory == null) {
            return;
        }
        if (!algs.isSoftwareAecEnabled()) {
            return;
        }

        String oldAec = algs.getEffectiveEchoCancellationParam();
        applyAec3LocalDelayCacheToAlgs(algs);
        String newAec = algs.getEffectiveEchoCancellationParam();
        if (Objects.equals(oldAec, newAec)) {
            return;
        }

        if (isMicrophoneStateEnabled() && audioSource != null) {
            try {
                audioSource.updateConstraints(algs.buildAudioConstraints(pcmDumpWrapper));
                Timber.tag(TAG).d("AudioSource constraints updated for AEC3 local delay cache");
            } catch (RuntimeException e) {
                Timber.tag(TAG).w(e, "Failed to update AudioSource constraints for AEC3 delay cache");
            }
        } else {
            Timber.tag(TAG).d("AEC3 delay.default_delay updated for route; AudioSource not active yet");
        }
    }

    /**
     * A cache miss passes null to setAec3CachedDefaultDelayBlocks, so a delay from the previous
     * route is not kept.
     */
    private void applyAec3LocalDelayCacheToAlgs(WebRTCAlgs targetAlgs) {
        if (targetAlgs == null || !netConfigs.isAudioAec3LocalDelayCacheEnable()) {
            return;
        }
        String route = Aec3LocalDelayCache.routeKey(audioManager);
        Integer cachedBlocks = Aec3LocalDelayCache.get(appContext, route);
        targetAlgs.setAec3CachedDefaultDelayBlocks(cachedBlocks);
        if (cachedBlocks != null) {
            Timber.tag(TAG).d("AEC3 delay.default_delay=%d from cache route=%s", cachedBlocks, route);
        } else {
            Timber.tag(TAG).d("AEC3 local delay cache miss for route=%s", route);
        }
    }

    private void trySaveAec3StableDelayFromAdm() {
        trySaveAec3StableDelayFromAdm(Aec3LocalDelayCache.routeKey(audioManager));
    }

    /**
     * Saves only when the cache is enabled, software AEC is running, the route key is non-empty
     * and a device module exists. A negative block count from the device module is not stored.
     */
    private void trySaveAec3StableDelayFromAdm(String routeKey) {
        if (netConfigs == null || !netConfigs.isAudioAec3LocalDelayCacheEnable()) {
            return;
        }
        if (algs == null || !algs.isSoftwareAecEnabled()) {
            return;
        }
        if (routeKey == null || routeKey.isEmpty()) {
            return;
        }
        // The field is read once so that the null check and the call act on the same module.
        JavaAudioDeviceModule adm = audioDeviceModule;
        if (adm == null) {
            return;
        }
        int stableBlocks;
        try {
            stableBlocks = adm.getAec3StableDelayBlocks();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Timber.tag(TAG).w(e, "getAec3StableDelayBlocks failed");
            return;
        }
        if (stableBlocks < 0) {
            return;
        }
        Aec3LocalDelayCache.save(appContext, routeKey, stableBlocks);
        Timber.tag(TAG).d("AEC3 stable delay %d blocks cached for route=%s", stableBlocks, routeKey);
    }

    public void createDataChannel() {
        if (peerConnection == null) {
            Timber.tag(TAG).e("PeerConnection is null, cannot create offer");
            return;
        }

        // Unordered with zero retransmits, so a lost message is never resent. The wrapper is
        // started and stored under the same label that createDataChannel uses.
        DataChannel.Init dataChannelInit = new DataChannel.Init();
        dataChannelInit.ordered = false;
        dataChannelInit.maxRetransmits = 0;
        DataChannel dataChannel;
        try {
            dataChannel = peerConnection.createDataChannel("dataChannel", dataChannelInit);
        } catch (RuntimeException e) {
            Timber.tag(TAG).e(e, "Failed to create data channel");
            return;
        }
        if (dataChannel != null) {
            DataChannelWrapper wrapper = new DataChannelWrapper(dataChannel, this, metricsReporter,
                    netConfigs.getAudioDataChannelPingIntervalMs());
            wrapper.start();
            dataChannels.put("dataChannel", wrapper);
        } else {
            Timber.tag(TAG).e("Failed to create data channel");
        }
    }

    /**
     * createOffer and setLocal.
     */
    public void createOffer() {
        createOffer(LocalSdpPurpose.DEFAULT);
    }

    public void restartIce() {
        createOffer(LocalSdpPurpose.ICE_RESTART);
    }

    /**
     * The connection and its version are captured up front, so results that arrive after a
     * teardown or a new connection are ignored. Playout is turned on and recording off before the
     * offer; the IceRestart constraint is set for both purposes, and the purpose only decides
     * which listener callback receives the result.
     */
    private void createOffer(LocalSdpPurpose purpose) {
        resetJoinTiming(purpose);
        PeerConnection currentPeerConnection = peerConnection;
        int currentPeerConnectionVersion = peerConnectionVersion.get();
        if (currentPeerConnection == null) {
            Timber.tag(TAG).e("PeerConnection is null, cannot create offer");
            return;
        }
        Timber.tag(TAG).d("Creating offer, purpose: %s", purpose);
        try {
            currentPeerConnection.setAudioPlayout(true);
            currentPeerConnection.setAudioRecording(false);
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "Failed to set audio playout/recording before offer");
        }
        MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));

        try {
            currentPeerConnection.createOffer(new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    if (!isCurrentPeerConnection(currentPeerConnection, currentPeerConnectionVersion, "createOffer.onCreateSuccess")) {
                        return;
                    }
                    Timber.tag(TAG).i("%s stage=%s event=offer_created ts_ms=%d",
                            JOIN_TIMING_PREFIX, currentTimingPurpose, elapsedRealtime());
                    // The created offer goes through the FMTP rewrite in setLocalSdp before it
                    // becomes the local description.
                    setLocalSdp(sessionDescription, currentPeerConnection, currentPeerConnectionVersion, purpose);
                }

                @Override
                public void onSetSuccess() {
                    // This is for setLocalSdp's inner observer, not needed here
                }

                @Override
                public void onCreateFailure(String error) {
                    if (!isCurrentPeerConnection(currentPeerConnection, currentPeerConnectionVersion, "createOffer.onCreateFailure")) {
                        return;
                    }
                    Timber.tag(TAG).e("Create offer failed: %s", LogSanitizer.redactSensitiveLog(error));
                    if (mListener != null) {
                        mListener.onLocalSdpCreateFailure(error);
                    }
                }

                @Override
                public void onSetFailure(String error) {
                    // Not applicable
                }
            }, mediaConstraints);
        } catch (RuntimeException e) {
            Timber.tag(TAG).e(e, "createOffer crashed");
            if (mListener != null) {
                mListener.onLocalSdpCreateFailure(e.getMessage());
            }
        }
    }

    /**
     * 设置远端Answer
     *
     * @param answer 远端返回的Answer SDP字符串
     */
    public void handleRemoteAnswer(String answer, RemoteSdpCallback callback) {
        // Checked first, so a leave in progress fails the callback straight away and never touches
        // the connection being closed.
        if (closing) {
            Timber.tag(TAG).w("Channel is leaving, drop remote answer to avoid teardown deadlock");
            if (callback != null) {
                callback.onFailure("Channel is leaving");
            }
            return;
        }
        PeerConnection currentPeerConnection = peerConnection;
        int currentPeerConnectionVersion = peerConnectionVersion.get();
        if (currentPeerConnection == null) {
            Timber.tag(TAG).e("PeerConnection is null, cannot handle remote answer");
            if (callback != null) {
                callback.onFailure("PeerConnection is null");
            }
            return;
        }

        if (answer == null || answer.isEmpty()) {
            Timber.tag(TAG).e("Remote answer SDP is empty");
            if (callback != null) {
                callback.onFailure("Remote answer SDP is empty");
            }
            return;
        }

        if (isDebugLogEnabled()) {
            Timber.tag(TAG).d("[SdpExtmap Remote ANSWER] %s", SDPModifyUtil.summarizeAudioExtmap(answer));
        }

        SessionDescription remoteAnswer = new SessionDescription(SessionDescription.Type.ANSWER, answer);
        try {
            currentPeerConnection.setRemoteDescription(new SdpObserverAdapter() {
                @Override
                public void onSetSuccess() {
                    if (!isCurrentPeerConnection(currentPeerConnection, currentPeerConnectionVersion, "handleRemoteAnswer.onSetSuccess")) {
                        return;
                    }
                    Timber.tag(TAG).d("Remote answer set successfully");
                    Timber.tag(TAG).i("%s stage=%s event=remote_answer_applied ts_ms=%d",
                            JOIN_TIMING_PREFIX, currentTimingPurpose, elapsedRealtime());
                    if (callback != null) {
                        // An answer carries no SDP of its own to return, so success is reported
                        // with an empty string.
                        callback.onSuccess("");
                    }
                }

                @Override
                public void onSetFailure(String error) {
                    if (!isCurrentPeerConnection(currentPeerConnection, currentPeerConnectionVersion, "handleRemoteAnswer.onSetFailure")) {
                        return;
                    }
                    Timber.tag(TAG).e("Set remote answer failed: %s", LogSanitizer.redactSensitiveLog(error));
                    if (callback != null) {
                        callback.onFailure(error);
                    }
                }
            }, remoteAnswer);
        } catch (RuntimeException e) {
            Timber.tag(TAG).e(e, "setRemoteDescription(answer) crashed");
            if (callback != null) {
                callback.onFailure(e.getMessage());
            }
        }
    }

    /**
     * Runs as a chain: set the remote offer, then createServerAnswer creates and rewrites the
     * answer, sets it locally, and passes the final answer SDP to the callback. Each step stops if
     * the connection version has changed.
     */
    public void handleServerOffer(String offer, RemoteSdpCallback callback) {
        if (closing) {
            Timber.tag(TAG).w("Channel is leaving, drop server offer to avoid teardown deadlock");
            if (callback != null) {
                callback.onFailure("Channel is leaving");
            }
            return;
        }
        PeerConnection currentPeerConnection = peerConnection;
        int currentPeerConnectionVersion = peerConnectionVersion.get();
        if (currentPeerConnection == null) {
            Timber.tag(TAG).e("PeerConnection is null, cannot handle server offer");
            if (callback != null) {
                callback.onFailure("PeerConnection is null");
            }
            return;
        }

        if (offer == null || offer.isEmpty()) {
            Timber.tag(TAG).e("Server offer SDP is empty");
            if (callback != null) {
                callback.onFailure("Server offer SDP is empty");
            }
            return;
        }

        if (isDebugLogEnabled()) {
            Timber.tag(TAG).d("[SdpExtmap Remote OFFER] %s", SDPModifyUtil.summarizeAudioExtmap(offer));
        }

        SessionDescription offerSdp = new SessionDescription(SessionDescription.Type.OFFER, offer);
        try {
            currentPeerConnection.setRemoteDescription(new SdpObserverAdapter() {
                @Override
                public void onSetSuccess() {
                    if (!isCurrentPeerConnection(currentPeerConnection, currentPeerConnectionVersion, "handleServerOffer.onSetSuccess")) {
                        return;
                    }
                    Timber.tag(TAG).d("Remote offer set successfully");
                    createServerAnswer(currentPeerConnection, currentPeerConnectionVersion, callback);
                }

                @Override
                public void onSetFailure(String error) {
                    if (!isCurrentPeerConnection(currentPeerConnection, currentPeerConnectionVersion, "handleServerOffer.onSetFailure")) {
                        return;
                    }
                    // The callback gets the raw error text, while the log line gets the redacted
                    // one.
                    String failure = String.format("Set remote offer failed: %s", error);
                    Timber.tag(TAG).e("Set remote offer failed: %s", LogSanitizer.redactSensitiveLog(error));
                    if (callback != null) {
                        callback.onFailure(failure);
                    }
                }
            }, offerSdp);
        } catch (RuntimeException e) {
            Timber.tag(TAG).e(e, "setRemoteDescription(offer) crashed");
            if (callback != null) {
                callback.onFailure(e.getMessage());
            }
        }
    }

    /**
     * The candidate is handed to the connection first; after that the regex only updates the voice
     * server endpoint. It matches candidates with four dotted numeric groups followed by a port
     * and "typ"; other address forms still get added but leave the endpoint unchanged.
     */
    public void addIceCandidate(IceCandidate iceCandidate) {
        if (closing) {
            Timber.tag(TAG).w("Channel is leaving, drop ICE candidate to avoid teardown deadlock");
            return;
        }
        if (iceCandidate == null || iceCandidate.sdp == null || iceCandidate.sdp.isEmpty()) {
            Timber.tag(TAG).w("Invalid ICE candidate, skip add");
            return;
        }
        if (peerConnection != null) {
            try {
                peerConnection.addIceCandidate(iceCandidate);
            } catch (RuntimeException e) {
                Timber.tag(TAG).w(e, "Failed to add ICE candidate");
                return;
            }

            // 1. 定义正则表达式，匹配 IP、Port 和 协议 (Type)。
            // SDP 格式示例: a=candidate:... typ relay raddr ...
            // 这里的 (\w+) 捕获 "relay", "srflx", "host" 等候选短语。
            Pattern pattern = Pattern.compile("candidate:\\d+ \\d+ \\w+ \\d+ (\\d+\\.\\d+\\.\\d+\\.\\d+) (\\d+) typ (\\w+)");
            Matcher matcher = pattern.matcher(iceCandidate.sdp);

            if (matcher.find()) {
                // 捕获组 1: IP 地址
                String ip = matcher.group(1);
                // 捕获组 2: 端口号
                String port = matcher.group(2);
                // 捕获组 3: 协议 (Type)
                String type = matcher.group(3);

                // 打印或使用获取到的信息
                Timber.tag(TAG).d("Parsed ICE Candidate - IP: %s, Port: %s, Type: %s", LogSanitizer.redactSensitiveLog(ip), port, type);

                // If the port cannot be parsed it stays 0, and the endpoint is still updated with
                // the parsed IP.
                int portInt = 0;
                if (port != null) {
                    try {
                        portInt = Integer.parseInt(port);
                    } catch (NumberFormatException e) {
                        Timber.tag(TAG).e(e, "Failed to parse port number: %s", port);
                    }
                }
                if (webRTCQualityMonitor != null) {
                    webRTCQualityMonitor.updateVoiceServerEndpoint(ip, portInt);
                }
            }
        } else {
            Timber.tag(TAG).e("PeerConnection is null, cannot add ICE candidate");
        }
    }

    /**
     * An invalid gain is rejected before it is stored. Every tracked remote track then gets global
     * × user gain; for example, a global 2.0 with a user gain of 1.5 gives 3.0.
     */
    public void setVolume(float gain) {
        if (isInvalidVolumeGain(gain)) {
            Timber.tag(TAG).w("Invalid remote audio volume: %s", gain);
            return;
        }
        Timber.tag(TAG).d("Setting remote audio volume to: %f", gain);
        this.globalVolumeGain = gain;

        for (RemoteAudioTrackState state : remoteAudioTracksByUserId.values()) {
            for (AudioTrack track : state.tracks) {
                setRemoteTrackVolume(track, getEffectiveVolume(state), "remote audio volume");
            }
        }
    }

    /**
     * A state is created even when the user has no tracks yet, so addRemoteAudioTrack applies the
     * gain when their stream arrives. userVolumeSet keeps the state alive after the user's tracks
     * are removed.
     */
    public void setUserVolume(String userId, float gain) {
        if (isNullOrEmpty(userId)) {
            Timber.tag(TAG).w("Cannot set user volume because userId is empty");
            return;
        }
        if (isInvalidVolumeGain(gain)) {
            Timber.tag(TAG).w("Invalid user volume for %s: %s", userId, gain);
            return;
        }

        RemoteAudioTrackState state = getOrCreateRemoteAudioTrackState(userId);
        state.userVolumeGain = gain;
        state.userVolumeSet = true;

        if (state.tracks.isEmpty()) {
            Timber.tag(TAG).d("No remote audio track found for userId: %s", userId);
            return;
        }

        for (AudioTrack track : state.tracks) {
            setRemoteTrackVolume(track, getEffectiveVolume(state), "user audio volume");
        }
    }

    /**
     * Clear per-user state for a streamId.
     * Active remote tracks for that stream are removed from the registry.
     */
    public void clearRemoteAudioTrackState(String streamId) {
        // The argument is used directly as the map key, with no prefix stripping, and the entry is
        // removed whether or not a user volume was set.
        if (isNullOrEmpty(streamId)) {
            return;
        }
        RemoteAudioTrackState state = remoteAudioTracksByUserId.remove(streamId);
        if (state != null) {
            state.tracks.clear();
        }
    }

    private void addRemoteAudioTrack(String userId, AudioTrack audioTrack) {
        if (audioTrack == null) {
            return;
        }
        String key = getRemoteAudioTrackKey(userId, audioTrack);
        RemoteAudioTrackState state = getOrCreateRemoteAudioTrackState(key);
        // addIfAbsent ignores a second add of the same track, and the current effective volume is
        // applied straight away, so a new track starts at the right level.
        state.tracks.addIfAbsent(audioTrack);
        setRemoteTrackVolume(audioTrack, getEffectiveVolume(state), "remote audio volume on add");
    }

    private void removeRemoteAudioTrack(String userId, AudioTrack audioTrack) {
        if (audioTrack == null) {
            return;
        }

        String key = getRemoteAudioTrackKey(userId, audioTrack);
        RemoteAudioTrackState state = remoteAudioTracksByUserId.get(key);
        if (state == null) {
            return;
        }

        state.tracks.remove(audioTrack);
        // The two-argument remove only drops the entry if it still maps to this state object, so a
        // state that another thread replaced in the meantime stays.
        if (state.tracks.isEmpty() && shouldRemoveRemoteAudioTrackState(key, state)) {
            remoteAudioTracksByUserId.remove(key, state);
        }
    }

    private float getEffectiveVolume(RemoteAudioTrackState state) {
        return globalVolumeGain * state.userVolumeGain;
    }

    /**
     * putIfAbsent settles a race between two creators: both callers end up holding whichever state
     * went into the map first.
     */
    private RemoteAudioTrackState getOrCreateRemoteAudioTrackState(String key) {
        RemoteAudioTrackState state = remoteAudioTracksByUserId.get(key);
        if (state != null) {
            return state;
        }

        RemoteAudioTrackState newState = new RemoteAudioTrackState();
        RemoteAudioTrackState previous = remoteAudioTracksByUserId.putIfAbsent(key, newState);
        return previous != null ? previous : newState;
    }

    private String getRemoteAudioTrackKey(String userId, AudioTrack audioTrack) {
        if (!isNullOrEmpty(userId)) {
            return userId;
        }
        // identityHashCode gives the same key for the same track object on add and on remove, so
        // an unmapped track can be found again.
        return UNMAPPED_REMOTE_TRACK_KEY_PREFIX + System.identityHashCode(audioTrack);
    }

    private boolean shouldRemoveRemoteAudioTrackState(String key, RemoteAudioTrackState state) {
        // An unmapped key is always removable; a user key is kept only if someone set a user
        // volume for it.
        return !state.userVolumeSet || key.startsWith(UNMAPPED_REMOTE_TRACK_KEY_PREFIX);
    }

    private static boolean isInvalidVolumeGain(float gain) {
        // Accepts gains from 0 to 10 inclusive; NaN and infinities are rejected.
        return Float.isNaN(gain) || Float.isInfinite(gain) || gain < 0.0F || gain > MAX_VOLUME_GAIN;
    }

    private String resolveRemoteUserId(String streamId) {
        if (isNullOrEmpty(streamId)) {
            // A null or empty id is returned as it is; an id with neither prefix is taken to be
            // the user id already.
            return streamId;
        }
        if (streamId.startsWith(SFU_STREAM_ID_PREFIX)) {
            return streamId.substring(SFU_STREAM_ID_PREFIX.length());
        }
        if (streamId.startsWith(MCU_STREAM_ID_PREFIX)) {
            return streamId.substring(MCU_STREAM_ID_PREFIX.length());
        }
        return streamId;
    }

    private boolean isSelfRemoteUserId(String userId) {
        String accountId = getLocalAccountId();
        // An empty local account id never matches, so without an account supplier no stream is
        // treated as the local user's own.
        return !isNullOrEmpty(accountId) && accountId.equals(userId);
    }

    private String getLocalAccountId() {
        String accountId = accountIdSupplier != null ? accountIdSupplier.get() : "";
        return accountId != null ? accountId : "";
    }

    private void setRemoteTrackVolume(AudioTrack track, float gain, String logContext) {
        // Disposed or null tracks are skipped, and errors from setVolume are logged, so one bad
        // track does not stop a loop over the others.
        if (track == null || track.isDisposed()) {
            return;
        }
        try {
            track.setVolume(gain);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Error setting %s", logContext);
        }
    }

    private static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public void setSpeakerMuteOn(boolean mute) {
        this.speakerMuteOn = mute;
        applyAudioDeviceSpeakerMute(mute);
    }

    public boolean isSpeakerMuteOn() {
        return speakerMuteOn;
    }

    private void applyAudioDeviceSpeakerMute(boolean mute) {
        if (audioDeviceModule != null) {
            try {
                audioDeviceModule.setSpeakerMute(mute);
            } catch (RuntimeException e) {
                Timber.tag(TAG).w(e, "Failed to set speaker mute");
            }
        }
    }


    /**
     * Keeps the factory and device module, so the next createPeerConnection can reuse them.
     */
    public void closePeerConnectionOnly() {
        teardownRequested = true;
        closeConnection(false);
    }

    /**
     * Releases the factory and device module as well; createPeerConnection later rebuilds them
     * from the cached net configs.
     */
    public void closeConnection() {
        teardownRequested = true;
        closeConnection(true);
    }

    private synchronized void closeConnection(boolean releaseGlobalFactory) {
        // closing is raised before anything else so that SDP handlers on other threads stop
        // feeding the connection being closed. Cleanup is skipped only when the engine was not
        // running and no resources of the requested level remain.
        closing = true;
        //quick close in lock.
        setDesiredMicrophoneState(false);
        if (!isRunning.compareAndSet(true, false) && !hasActiveConnectionResources(releaseGlobalFactory)) {
            return;
        }
        cleanupEngineResources(releaseGlobalFactory);
    }

    /**
     * The desired state is recorded first, pending route updates are cancelled, and the
     * AudioManager flag is changed at once, so isMicrophoneStateEnabled reports the target before
     * capture actually changes. Only the caller that finds no drain running queues one on the
     * network thread; later callers just update the target it will pick up.
     */
    public void micControl(boolean enabled, MicControlCompletion completion) {
        boolean shouldDrainQueue = updateDesiredMicrophoneState(enabled, completion);

        cancelPendingMicAudioRouteUpdates();
        if (audioManager != null) {
            try {
                audioManager.setMicrophoneEnabledFlag(enabled);
            } catch (RuntimeException e) {
                Timber.tag(TAG).w(e, "Failed to update microphone flag");
            }
        }

        if (shouldDrainQueue) {
            ThreadUtil.runOnNetworkThread(this::drainMicControlUpdates);
        } else {
            Timber.tag(TAG).d("micControl(%s) coalesced while previous update is running", enabled);
        }
    }

    private boolean updateDesiredMicrophoneState(boolean enabled, MicControlCompletion completion) {
        synchronized (micControlLock) {
            desiredMicrophoneEnabled = enabled;
            if (completion != null) {
                long generation = micControlRequestGeneration.incrementAndGet();
                // The completion is wrapped with its generation. If a newer request arrives before
                // this one finishes, the wrapper does nothing and the older caller is never called
                // back.
                pendingMicControlCompletion = result -> {
                    if (micControlRequestGeneration.get() == generation) {
                        runMicControlCompletion(completion, result);
                    }
                };
            } else {
                pendingMicControlCompletion = null;
            }
            if (micControlTaskRunning) {
                return false;
            }
            micControlTaskRunning = true;
            return true;
        }
    }

    /**
     * Each pass applies the target it read and then compares it with the current one; a change
     * made during the apply causes another pass. For example, on → off → on quickly gives one "on"
     * apply, and the loop stops because the target is still on.
     */
    private void drainMicControlUpdates() {
        while (true) {
            boolean targetEnabled;
            synchronized (micControlLock) {
                targetEnabled = desiredMicrophoneEnabled;
            }

            // The completion given is runLatestMicControlCompletionIfCurrent, so whichever request
            // is pending at the time receives this pass's result.
            applyMicControlTarget(targetEnabled, this::runLatestMicControlCompletionIfCurrent);

            synchronized (micControlLock) {
                if (desiredMicrophoneEnabled == targetEnabled) {
                    micControlTaskRunning = false;
                    return;
                }
                Timber.tag(TAG).d("Drain coalesced micControl target: %s -> %s",
                        targetEnabled, desiredMicrophoneEnabled);
            }
        }
    }

    /**
     * A request is refused with INVALID_STATE unless ICE is CONNECTED or COMPLETED. If capture
     * resources already match the target, only the route update is scheduled. If turning the
     * microphone on fails while on is still wanted, the desired state is forced off and the route
     * is rolled back.
     */
    private void applyMicControlTarget(boolean targetEnabled, MicControlCompletion completion) {
        boolean beforeLocalResources = hasLocalAudioCaptureResources();
        PeerConnection.IceConnectionState iceState = getIceConnectionStateSafely();
        if (!isPeerConnectionConnected(iceState)) {
            Timber.tag(TAG).w("Cannot change microphone state to %s, iceState=%s.",
                    targetEnabled ? "enabled" : "disabled", iceState);
            Timber.tag(TAG).d("micControl(%s) rejected:%s: capture=%s->%s",
                    targetEnabled, iceState, beforeLocalResources, hasLocalAudioCaptureResources());
            runMicControlCompletion(completion, MicControlResult.failure(
                    ErrorCode.INVALID_STATE,
                    "PeerConnection is not connected, iceState=" + iceState));
            return;
        }

        if (targetEnabled == hasLocalAudioCaptureResources()) {
            Runnable completionTask = completion != null
                    ? () -> runMicControlCompletion(completion, MicControlResult.success())
                    : null;
            scheduleMicAudioRouteUpdateIfDesired(targetEnabled, "already-state", completionTask);
            Timber.tag(TAG).d("micControl(%s) already-state: capture=%s->%s",
                    targetEnabled, beforeLocalResources, hasLocalAudioCaptureResources());
            return;
        }

        resetSpeakerDetector();
        boolean ok = micControlSetEnabled(targetEnabled, completion);
        if (!ok) {
            if (targetEnabled && isDesiredMicrophoneState(true)) {
                setDesiredMicrophoneState(false);
                scheduleMicAudioRouteUpdate(false, "micControl-rollback", null);
            }
            Timber.tag(TAG).d("micControl(%s) failed: capture=%s->%s",
                    targetEnabled, beforeLocalResources, hasLocalAudioCaptureResources());
        } else {
            Timber.tag(TAG).d("micControl(%s) success: capture=%s->%s",
                    targetEnabled, beforeLocalResources, hasLocalAudioCaptureResources());
        }
    }

    /**
     * Both helpers swallow runtime errors thrown by callers' callbacks, so one bad callback cannot
     * end the drain loop or a cleanup.
     */
    private void runMicControlCompletion(Runnable completion) {
        if (completion == null) {
            return;
        }
        try {
            completion.run();
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "Failed to run microphone control completion");
        }
    }

    private void runMicControlCompletion(MicControlCompletion completion, MicControlResult result) {
        if (completion == null) {
            return;
        }
        try {
            completion.onComplete(result);
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "Failed to run microphone control completion");
        }
    }

    /**
     * Takes and clears the pending completion under the lock, so a result is delivered at most
     * once; later calls find null and return.
     */
    private void runLatestMicControlCompletionIfCurrent(MicControlResult result) {
        MicControlCompletion completion;
        synchronized (micControlLock) {
            completion = pendingMicControlCompletion;
            if (pendingMicControlCompletion == null) {
                return;
            }
            completion = pendingMicControlCompletion;
            pendingMicControlCompletion = null;
        }
        runMicControlCompletion(completion, result);
    }

    /**
     * When no stream processor exists, the export callback is never called.
     */
    public void onReported(ExportCallback exportCallback) {
        if (audioStreamProcessor != null) {
            audioStreamProcessor.getLastRecordedFile(exportCallback);
        }
    }

    public void updateStatsMemberCount(int memberCount) {
        if (peerConnectionStats != null) {
            peerConnectionStats.setMemberCount(memberCount);
        }
    }

    /**
     * Stats are fetched asynchronously and only logged: candidate pairs in state "succeeded" with
     * their RTT and check counts (the "packets" variables hold the requestsSent and
     * responsesReceived members), and each remote candidate with its IP redacted.
     */
    public void checkConnectionStatus() {
        PeerConnectionStats stats = peerConnectionStats;
        if (stats == null) {
            return;
        }
        stats.getStatsSafely(report -> {
            if (report == null) {
                return;
            }

            Timber.tag(TAG).v("RTCStatsReport: %s", LogSanitizer.redactSensitiveLog(report.toString()));


            // 遍历所有统计项
            for (RTCStats rtcStats : report.getStatsMap().values()) {
                // 筛选出 "candidate-pair" 类型的统计项
                if ("candidate-pair".equals(rtcStats.getType())) {
                    Map<String, Object> members = rtcStats.getMembers();
                    // state为succeeded的候选对
                    Object state = members.get("state");
                    if ("succeeded".equals(state)) {
                        Object currentRoundTripTime = members.get("currentRoundTripTime");
                        Object totalRoundTripTime = members.get("totalRoundTripTime");
                        Object packetsSent = members.get("requestsSent");
                        Object packetsReceived = members.get("responsesReceived");
                        Timber.tag(TAG).d("Connected ICE Candidate Pair Stats - Current RTT: %s, Total RTT: %s, Requests Sent: %s, Responses Received: %s",
                                currentRoundTripTime, totalRoundTripTime, packetsSent, packetsReceived);
                    }
                }
                // 打印remote-candidate信息
                if ("remote-candidate".equals(rtcStats.getType())) {
                    Map<String, Object> members = rtcStats.getMembers();
                    Object ip = members.get("ip");
                    Object port = members.get("port");
                    Object protocol = members.get("protocol");
                    Object candidateType = members.get("candidateType");
                    Timber.tag(TAG).d("Remote ICE Candidate - IP: %s, Port: %s, Protocol: %s, Type: %s",
                            LogSanitizer.redactSensitiveLog(String.valueOf(ip)), port, protocol, candidateType);
                }
            }
        });
    }

    public boolean uploadPcmDumpFiles(String uploadToken, String baseUrl, String fileName) {
        return pcmDumpWrapper.uploadPcmDumpFiles(uploadToken, baseUrl, fileName);
    }

    public boolean uploadPcmDumpFiles(String uploadToken, String baseUrl, String fileName,
                                      PcmDumpUploadCallback callback) {
        // The caller's callback is re-posted to the main thread; a null callback is passed on as
        // null.
        PcmDumpUploadCallback wrapperCallback = callback == null ? null :
                (status, message) -> ThreadUtil.runOnMainThread(() -> callback.onStatus(status, message));
        return pcmDumpWrapper.uploadPcmDumpFiles(uploadToken, baseUrl, fileName, wrapperCallback);
    }

    public boolean cancelPcmDumpUploadFiles() {
        return pcmDumpWrapper.cancelPcmDumpUploadFiles();
    }

    public void cleanPcmDumpFiles() {
        pcmDumpWrapper.cleanPcmDumpFiles();
    }

    public boolean deletePcmDumpFiles() {
        return pcmDumpWrapper.deletePcmDumpFiles();
    }

    public double getBbDelay() {
        // The mean over all data channels, or 0 when there are none; for example, delays of 40 and
        // 60 give 50. getPing below averages the same way.
        if (dataChannels.isEmpty()) {
            return 0.0;
        }
        double total = 0.0;
        for (DataChannelWrapper wrapper : dataChannels.values()) {
            total += wrapper.getDelay();
        }
        return total / dataChannels.size();
    }

    public double getPing() {
        if (dataChannels.isEmpty()) {
            return 0.0;
        }
        double total = 0.0;
        for (DataChannelWrapper wrapper : dataChannels.values()) {
            total += wrapper.getPing();
        }
        return total / dataChannels.size();
    }

    public float getPacketLossRate() {
        WebRTCQualityMonitor monitor = webRTCQualityMonitor;
        return monitor == null ? 0F : monitor.getPacketLossRate();
    }

    public float getJitter() {
        WebRTCQualityMonitor monitor = webRTCQualityMonitor;
        return monitor == null ? 0F : monitor.getJitter();
    }

    public boolean isPeerConnectionConnected() {
        return isPeerConnectionConnected(getIceConnectionStateSafely());
    }

    /**
     * Only CONNECTED and COMPLETED count; a null state, from a missing connection or a failed
     * query, counts as not connected.
     */
    private static boolean isPeerConnectionConnected(PeerConnection.IceConnectionState iceState) {
        return iceState == PeerConnection.IceConnectionState.CONNECTED
                || iceState == PeerConnection.IceConnectionState.COMPLETED;
    }

    /**
     * The volatile field is read once, and any runtime error from the native query is turned into
     * null.
     */
    private PeerConnection.IceConnectionState getIceConnectionStateSafely() {
        try {
            PeerConnection currentPeerConnection = peerConnection;
            return currentPeerConnection == null ? null : currentPeerConnection.iceConnectionState();
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "Failed to query PeerConnection state");
            return null;
        }
    }

    /**
     * The AudioManager flag is set by micControl before capture has started, so this can be true
     * while the microphone is still being turned on.
     */
    public boolean isMicrophoneEnabled() {
        return isPeerConnectionConnected() && isMicrophoneStateEnabled();
    }

    public boolean isSignalingSpeaking() {
        return speakerDetectorBuiltin != null && speakerDetectorBuiltin.isSignalingSpeaking();
    }

    private boolean isMicrophoneStateEnabled() {
        return audioManager != null && audioManager.isMicrophoneEnabled();
    }

    public boolean isPcmDumpEnable() {
        return pcmDumpWrapper.isPcmDumpEnable();
    }

    public boolean isPcmDumpFilesExist() {
        return pcmDumpWrapper.isPcmDumpFilesExist();
    }

    public String getVoiceServerIp() {
        return webRTCQualityMonitor != null ? webRTCQualityMonitor.getVoiceServerIp() : "";
    }

    public int getVoiceServerPort() {
        return webRTCQualityMonitor != null ? webRTCQualityMonitor.getVoiceServerPort() : 0;
    }

    public long getAvgSendBytesPerSecond() {
        return webRTCQualityMonitor != null ? webRTCQualityMonitor.getAvgSendBytesPerSecond() : 0L;
    }

    public long getAvgReceiveBytesPerSecond() {
        return webRTCQualityMonitor != null ? webRTCQualityMonitor.getAvgReceiveBytesPerSecond() : 0L;
    }

    public VodkaNetConfigs getNetConfigs() {
        return netConfigs;
    }

    public String getAlgorithmInfo() {
        if (algs == null) {
            Timber.tag(TAG).w("Algorithm info (getAlgorithmInfo): <not initialized>");
            return "Algorithm info is not initialized.";
        }
        String info = algs.getAlgorithmInfo();
        logAlgorithmInfo("getAlgorithmInfo", info);
        return info;
    }

    public MetricsReporter getMetricsReporter() {
        return metricsReporter;
    }

    public EventReporter getEventReporter() {
        return eventReporter;
    }

    public boolean shouldReportVoiceQuality() {
        return eventReporter != null && eventReporter.isInitialized();
    }

    public boolean shouldCollectVoiceQualityStats() {
        // An explicit off switch in the config wins; otherwise either reporter being able to use
        // the stats is enough.
        if (netConfigs != null && !netConfigs.isEventReportEnable()) {
            return false;
        }
        return shouldReportVoiceQuality() || (metricsReporter != null && metricsReporter.isEventReportEnabled());
    }

    public long getAudioQualityUploadInterval() {
        // Falls back to 8000 ms when there is no config or the configured value is 0 or negative.
        int interval = netConfigs != null && netConfigs.getEventReportInternal() > 0
                ? netConfigs.getEventReportInternal()
                : 8000;
        Timber.tag(TAG).d("Audio quality upload interval: %d ms", interval);

        return interval;
    }

    /**
     * Get log channel ID from supplier or return empty string.
     */
    public String getLogChannelId() {
        String channelId = channelIdSupplier != null ? channelIdSupplier.get() : "";
        return channelId != null ? channelId : "";
    }

    /**
     * The field-trial string is built before the lock is taken. Under the class lock, only the
     * first caller in the process runs PeerConnectionFactory.initialize and records its trials and
     * severity; later callers just compare and log when their requested values differ.
     */
    private void ensurePeerConnectionFactoryInitialized(VodkaNetConfigs netConfigs) {
        String fieldTrials = buildInitializationFieldTrials(netConfigs);
        synchronized (WebRTCEngine.class) {
            if (!peerConnectionFactoryInitialized) {
                // WebRTC's own log lines are redacted and routed to Timber: errors and warnings
                // keep their level, and everything else is logged at debug.
                Loggable injectableLogger = (message, severity, tag) -> {
                    String msg = "Call webRtcLog: " + severity + " " + tag + " " + LogSanitizer.redactSensitiveLog(message);
                    if (severity == Logging.Severity.LS_ERROR) {
                        Timber.tag(TAG).e(msg);
                    } else if (severity == Logging.Severity.LS_WARNING) {
                        Timber.tag(TAG).w(msg);
                    } else {
                        Timber.tag(TAG).d(msg);
                    }
                };
                Logging.Severity webRtcLogSeverity = resolveWebRtcLogSeverity(netConfigs);
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                        .builder(appContext)
                        .setEnableInternalTracer(false)
                        .setFieldTrials(fieldTrials)
                        .setInjectableLogger(injectableLogger, webRtcLogSeverity)
                        .createInitializationOptions());
                peerConnectionFactoryInitialized = true;
                initializedFieldTrials = fieldTrials;
                initializedWebRtcLogSeverity = webRtcLogSeverity;
                Timber.tag(TAG).d("PeerConnectionFactory initialized, fieldTrials=%s, webRtcLogSeverity=%s",
                        fieldTrials, webRtcLogSeverity);
                return;
            }
            Logging.Severity requestedSeverity = resolveWebRtcLogSeverity(netConfigs);
            if (requestedSeverity != initializedWebRtcLogSeverity) {
                Timber.tag(TAG).w("PeerConnectionFactory already initialized. Requested AUDIO_WEBRTC_LOG_SEVERITY ignored until process restart. requested=%s, active=%s",
                        requestedSeverity, initializedWebRtcLogSeverity);
            }
            if (!initializedFieldTrials.equals(fieldTrials)) {
                Timber.tag(TAG).w("PeerConnectionFactory already initialized. Requested fieldTrials ignored. requested=%s, active=%s",
                        fieldTrials, initializedFieldTrials);
            }
        }
    }

    private static Logging.Severity resolveWebRtcLogSeverity(VodkaNetConfigs netConfigs) {
        // The config value is used as an index into Logging.Severity.values(); a missing config
        // uses index 2, and an out-of-range value gives LS_WARNING.
        int configuredSeverity = netConfigs == null
                ? 2
                : netConfigs.getAudioWebRtcLogSeverity();
        Logging.Severity[] severities = Logging.Severity.values();
        if (configuredSeverity >= 0 && configuredSeverity < severities.length) {
            return severities[configuredSeverity];
        }
        return Logging.Severity.LS_WARNING;
    }

    /**
     * Builds "/"-separated name/value pairs. The factor is trimmed through BigDecimal, so 1.50
     * becomes "1.5" and 10.0 becomes "10" rather than "1E+1". The optional parts end with their
     * own "/" and are empty when disabled.
     */
    private String buildInitializationFieldTrials(VodkaNetConfigs netConfigs) {
        VodkaNetConfigs effectiveConfigs = netConfigs != null ? netConfigs : new VodkaNetConfigs();
        float playoutBufferSizeFactor = effectiveConfigs.getAudioPlayoutBufferSizeFactor();
        return "WebRTC-AudioDevicePlayoutBufferSizeFactor/"
                + new BigDecimal(Float.toString(playoutBufferSizeFactor)).stripTrailingZeros().toPlainString()
                + "/WebRTC-AudioDevicePeriodicStats/"
                + (effectiveConfigs.isAudioDevicePeriodicStatsEnable() ? "Enabled" : "Disabled")
                + "/WebRTC-VodkaDtlsConfig/" + effectiveConfigs.getAudioDtlsParams()
                + "/" + buildDynamicFecFieldTrial(effectiveConfigs)
                + buildUplinkLossSimFieldTrial(effectiveConfigs);
    }

    private static String buildUplinkLossSimFieldTrial(VodkaNetConfigs configs) {
        if (!configs.isAudioUplinkLossSimEnabled()) {
            return "";
        }
        return "WebRTC-Vodka-UplinkLossSim/Enabled,loss:"
                + percentToFraction(configs.getAudioUplinkLossSimLossPercent())
                + ",burst:" + configs.getAudioUplinkLossSimBurstLength() + "/";
    }

    private static String buildDynamicFecFieldTrial(VodkaNetConfigs configs) {
        if (!configs.isAudioDynamicFecEnabled()) {
            return "";
        }
        return "WebRTC-Audio-DynamicFec/Enabled,loss_on:"
                + percentToFraction(configs.getAudioDynamicFecLossOnPercent())
                + ",loss_off:"
                + percentToFraction(configs.getAudioDynamicFecLossOffPercent())
                + ",rtt_ms:"
                + configs.getAudioDynamicFecRttThresholdMs() + "/";
    }

    /**
     * Dividing by 100 always ends, so BigDecimal needs no rounding mode; for example, 5 becomes
     * "0.05" and 25 becomes "0.25".
     */
    private static String percentToFraction(int percent) {
        return new BigDecimal(percent)
                .divide(new BigDecimal(100))
                .toPlainString();
    }

    private AudioAttributes createPlayoutAudioAttributes() {
        return createPlayoutAudioAttributes(isMicrophoneStateEnabled());
    }

    private AudioAttributes createPlayoutAudioAttributes(boolean micEnabled) {
        return shouldUseMusicPlayout(micEnabled)
                ? createMediaPlayoutAudioAttributes()
                : createVoiceCommunicationPlayoutAudioAttributes();
    }

    private AudioAttributes createMediaPlayoutAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    private AudioAttributes createVoiceCommunicationPlayoutAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
    }

    /**
     * Switches the live device module's playout between media and voice-communication usage; does
     * nothing when no module exists.
     */
    private void switchPlayoutForMicrophoneState(boolean micEnabled) {
        JavaAudioDeviceModule adm = audioDeviceModule;
        if (adm == null) {
            return;
        }
        boolean useMusic = shouldUseMusicPlayout(micEnabled);
        int usage = useMusic ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_VOICE_COMMUNICATION;
        try {
            boolean switched = adm.switchPlayout(useMusic);
            Timber.tag(TAG).i("[Playout] switchPlayout: mic=%s, isMusic=%s, usage=%s(%d), result=%s",
                    micEnabled, useMusic, audioUsageName(usage), usage, switched);
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "Failed to switch playout");
        }
    }

    /**
     * The resolved source goes to the device module builder, and the configured source, resolved
     * source and reason are recorded in algs for the algorithm info output.
     */
    private void configureAudioSource(JavaAudioDeviceModule.Builder builder, WebRTCAlgs algs) {
        AudioSourceResolution resolution = resolveAudioSource();
        builder.setAudioSource(resolution.resolvedSource);
        algs.setAudioRecordSourceInfo(resolution.configuredSource, resolution.resolvedSource, resolution.reason);
        Timber.tag(TAG).w("AudioRecord source=%s, configured=%s, reason=%s, hardwareAEC=%s, hardwareNS=%s, AGC=%s",
                VodkaNetConfigs.formatAudioRecordSource(resolution.resolvedSource),
                VodkaNetConfigs.formatAudioRecordSource(resolution.configuredSource),
                resolution.reason,
                algs.isAudioDeviceAECOpen(),
                algs.isAudioDeviceNSOpen(),
                algs.getAgcAlg());
    }

    private AudioSourceResolution resolveAudioSource() {
        return resolveExplicitAudioSource(netConfigs.getAudioRecordSource());
    }

    private int defaultSoftwareAudioSource() {
        // UNPROCESSED
        return 9;
    }

    /**
     * There are three outcomes: an invalid value falls back to the software default,
     * VOICE_PERFORMANCE on an older SDK falls back to VOICE_RECOGNITION, and any other valid value
     * is used as configured.
     */
    private AudioSourceResolution resolveExplicitAudioSource(int configuredSource) {
        if (!VodkaNetConfigs.isValidAudioRecordSource(configuredSource)) {
            int source = defaultSoftwareAudioSource();
            return new AudioSourceResolution(
                    configuredSource,
                    source,
                    "invalid AUDIO_RECORD_SOURCE, fallback to software default");
        }
        // 10 = VOICE_PERFORMANCE, 6 = VOICE_RECOGNITION
        if (configuredSource == 10
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return new AudioSourceResolution(
                    configuredSource,
                    6,
                    "VOICE_PERFORMANCE requires Android 10+, fallback to VOICE_RECOGNITION");
        }
        return new AudioSourceResolution(configuredSource, configuredSource, "explicit net config");
    }

    private String audioUsageName(int usage) {
        if (usage == AudioAttributes.USAGE_VOICE_COMMUNICATION) {
            return "VOICE_COMMUNICATION";
        }
        if (usage == AudioAttributes.USAGE_MEDIA) {
            return "MEDIA";
        }
        return String.valueOf(usage);
    }

    private static class AudioSourceResolution {
        final int configuredSource;
        final int resolvedSource;
        final String reason;

        AudioSourceResolution(int configuredSource, int resolvedSource, String reason) {
            this.configuredSource = configuredSource;
            this.resolvedSource = resolvedSource;
            this.reason = reason;
        }
    }

    /**
     * Prefers the cache directory and falls back to the files directory; returns an empty string
     * when neither is available.
     */
    private String getPcmDumpRootDir() {
        File cacheDir = appContext.getCacheDir();
        if (cacheDir == null) {
            cacheDir = appContext.getFilesDir();
        }
        if (cacheDir == null) {
            Timber.tag(TAG).w("No cache/files dir available for PCM dump");
            return "";
        }
        return new File(cacheDir, "vodka_pcm_dump").getAbsolutePath();
    }

    /**
     * Settings that can change without rebuilding the factory, applied on both the reuse and the
     * rebuild path. Watchdog parameters are set before the enable flag, so the watchdog starts
     * with the new timings.
     */
    private void applyNonFactoryConfigs(VodkaNetConfigs netConfigs) {
        boolean rtpPacketLogEnabled = netConfigs.isRtpPacketLogEnable();
        setRtpPacketLoggingEnabled(rtpPacketLogEnabled);
        Timber.tag(TAG).i("RTP packet diagnostic logging enabled=%s, interval=1000ms per direction", rtpPacketLogEnabled);
        {
            boolean watchdogEnabled = netConfigs.isThreadWatchdogEnable();
            int heartbeatMs = netConfigs.getThreadWatchdogHeartbeatMs();
            int stallThresholdMs = netConfigs.getThreadWatchdogStallThresholdMs();
            int reDumpIntervalMs = netConfigs.getThreadWatchdogReDumpIntervalMs();
            VodkaNativeDiagnostics.setThreadWatchdogParams(heartbeatMs, stallThresholdMs, reDumpIntervalMs);
            VodkaNativeDiagnostics.setThreadWatchdogEnabled(watchdogEnabled);
            Timber.tag(TAG).i("Thread-stall watchdog enabled=%s, heartbeat=%dms, stall=%dms, reDump=%dms",
                    watchdogEnabled, heartbeatMs, stallThresholdMs, reDumpIntervalMs);
        }
        boolean trimEnabled = netConfigs.isAudioHeapTrimEnable();
        int trimIntervalMs = netConfigs.getAudioHeapTrimIntervalMs();
        audioHeapTrimmer.configure(trimEnabled, trimIntervalMs, isDebugLogEnabled(netConfigs));
        Timber.tag(TAG).i("Audio heap trim enabled=%s intervalMs=%d", trimEnabled, trimIntervalMs);
        pcmDumpWrapper.enable(netConfigs, getPcmDumpRootDir());
    }

    /**
     * A native library without this symbol only produces a warning, so older native builds still
     * work.
     */
    private static void setRtpPacketLoggingEnabled(boolean enabled) {
        try {
            nativeSetRtpPacketLoggingEnabled(enabled);
        } catch (UnsatisfiedLinkError e) {
            Timber.tag(TAG).w("RTP packet diagnostic logging is unsupported by the native library");
        }
    }

    private static native void nativeSetRtpPacketLoggingEnabled(boolean enabled);

    /**
     * Builds new algs against a throwaway builder, so the algorithm info and constraints reflect
     * the new config without touching the live device module. A runtime failure keeps the previous
     * algs.
     */
    private void rebuildAlgsForDiagnostics() {
        try {
            WebRTCAlgs newAlgs = new WebRTCAlgs(netConfigs, resolveAecAlgForCurrentRoute());
            JavaAudioDeviceModule.Builder builder = JavaAudioDeviceModule.builder(appContext);
            newAlgs.configureAudioDevice(builder);
            applyAec3LocalDelayCacheToAlgs(newAlgs);
            configureAudioSource(builder, newAlgs);
            algs = newAlgs;
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "Failed to rebuild algs for reuse diagnostics; keeping previous algs");
        }
    }

    /**
     * Only warns: on the reuse path, field trials requested by a new config cannot take effect in
     * this process.
     */
    private void warnIfFieldTrialsLocked(VodkaNetConfigs netConfigs) {
        String requestedFieldTrials = buildInitializationFieldTrials(netConfigs);
        synchronized (WebRTCEngine.class) {
            if (peerConnectionFactoryInitialized
                    && initializedFieldTrials != null
                    && !initializedFieldTrials.equals(requestedFieldTrials)) {
                Timber.tag(TAG).w("Field trials changed in config but are LOCKED at process init; "
                                + "they will NOT take effect until the app restarts. requested=%s, active=%s",
                        requestedFieldTrials, initializedFieldTrials);
            }
        }
    }

    /**
     * static synchronized uses the same class monitor as the synchronized (WebRTCEngine.class)
     * blocks, so it sees a consistent flag and string.
     */
    private static synchronized boolean isDynamicFecFieldTrialActive() {
        return peerConnectionFactoryInitialized
                && initializedFieldTrials != null
                && initializedFieldTrials.contains("WebRTC-Audio-DynamicFec/Enabled");
    }

    /**
     * These settings are built into the device module or factory, so any difference forces a full
     * rebuild. A null old config, as on the first initialisation, also forces a rebuild, and so
     * does a route that now calls for another AEC than the one algs was built with.
     */
    private boolean isFactoryReuseCompatible(VodkaNetConfigs oldConfigs, VodkaNetConfigs newConfigs) {
        return oldConfigs != null
                && newConfigs != null
                && oldConfigs.getAudioAecAlg() == newConfigs.getAudioAecAlg()
                && (algs == null || algs.getConfiguredAecAlg() == resolveAecAlgForCurrentRoute())
                && oldConfigs.getAudioOpusSampleRate() == newConfigs.getAudioOpusSampleRate()
                && oldConfigs.getAudioOpenSLESMode() == newConfigs.getAudioOpenSLESMode()
                && oldConfigs.getAudioOpenSLESPerformanceMode() == newConfigs.getAudioOpenSLESPerformanceMode()
                && oldConfigs.isAudioTrackAttributeCacheEnable() == newConfigs.isAudioTrackAttributeCacheEnable()
                && oldConfigs.getAudioInitialCaptureMuteMs() == newConfigs.getAudioInitialCaptureMuteMs()
                && oldConfigs.getAudioRecordSource() == newConfigs.getAudioRecordSource();
    }

    private void cleanupBeforeReinitialize() {
        cleanupEngineResources(true);
    }

    private void ensurePeerConnectionFactory() {
        // closeConnection releases the factory; this rebuilds it from the net configs cached at
        // the last initialisation.
        if (peerConnectionFactory != null) {
            return;
        }
        Timber.tag(TAG).d("PeerConnectionFactory was released, recreating it from cached net configs.");
        initializePeerConnectionFactory(netConfigs);
    }

    /**
     * Recreates the factory when the AEC algorithm the current route calls for differs from the
     * one algs was built with. This is a full reinitialisation, including cleanup of any existing
     * connection.
     */
    private void refreshPeerConnectionFactoryForCurrentAudioRoute() {
        if (peerConnectionFactory == null || algs == null) {
            return;
        }

        VodkaNetConfigs.AudioAecAlg effectiveAecAlg = resolveAecAlgForCurrentRoute();
        if (algs.getConfiguredAecAlg() == effectiveAecAlg) {
            return;
        }

        Timber.tag(TAG).d("Headset route AEC policy changed, recreating PeerConnectionFactory. old=%s, new=%s",
                algs.getConfiguredAecAlg(),
                effectiveAecAlg);
        initializePeerConnectionFactory(netConfigs);
    }

    /**
     * A headset route turns AEC off; otherwise the configured algorithm is used.
     */
    private VodkaNetConfigs.AudioAecAlg resolveAecAlgForCurrentRoute() {
        if (isHeadsetRouteActive()) {
            return VodkaNetConfigs.AudioAecAlg.NONE;
        }
        return netConfigs.getAudioAecAlg();
    }

    private boolean isHeadsetRouteActive() {
        if (audioManager == null) {
            return false;
        }
        try {
            return audioManager.isHeadsetAudioRouteActiveOrExpected();
        } catch (Exception e) {
            // On a query failure the route is treated as not headset, so the configured AEC stays
            // on.
            Timber.tag(TAG).w(e, "Failed to query headset route state, keep AEC enabled");
            return false;
        }
    }

    /**
     * Configured against a throwaway builder because the live device module already exists; only
     * the constraints from these algs are applied at runtime.
     */
    private WebRTCAlgs createResolvedAlgsForCurrentRoute(VodkaNetConfigs.AudioAecAlg effectiveAecAlg) {
        WebRTCAlgs newAlgs = new WebRTCAlgs(netConfigs, effectiveAecAlg);
        newAlgs.configureAudioDevice(JavaAudioDeviceModule.builder(appContext));
        applyAec3LocalDelayCacheToAlgs(newAlgs);
        return newAlgs;
    }

    /**
     * Both the identity and the version must match. Cleanup bumps the version even though it also
     * clears the field, so a callback from a connection that was closed and replaced by a new
     * object still fails this check.
     */
    private boolean isCurrentPeerConnection(PeerConnection peerConnection, int peerConnectionVersion, String action) {
        int currentPeerConnectionVersion = this.peerConnectionVersion.get();
        if (peerConnection == this.peerConnection && peerConnectionVersion == currentPeerConnectionVersion) {
            return true;
        }
        Timber.tag(TAG).d("Ignore %s from stale PeerConnection version=%d, activeVersion=%d",
                action, peerConnectionVersion, currentPeerConnectionVersion);
        return false;
    }

    private void setLocalSdp(SessionDescription sessionDescription, PeerConnection currentPeerConnection,
                             int currentPeerConnectionVersion, LocalSdpPurpose purpose) {
        if (currentPeerConnection == null) {
            Timber.tag(TAG).e("PeerConnection is null, cannot set local SDP");
            if (mListener != null) {
                mListener.onLocalSdpSetFailure("PeerConnection is null");
            }
            return;
        }

        // Checked again here because the offer callback may run after the connection was replaced.
        if (!isCurrentPeerConnection(currentPeerConnection, currentPeerConnectionVersion, "setLocalSdp")) {
            return;
        }

        // Apply FMTP modifications
        SessionDescription modifiedSdp = applyFmtpConfig(sessionDescription);

        // An empty result after the rewrite is reported as a set failure rather than passed to
        // setLocalDescription.
        if (modifiedSdp == null || modifiedSdp.description == null || modifiedSdp.description.isEmpty()) {
            Timber.tag(TAG).e("Local SDP is empty, cannot set local description");
            if (mListener != null) {
                mListener.onLocalSdpSetFailure("Local SDP is empty");
            }
            return;
        }
        if (isDebugLogEnabled()) {
            Timber.tag(TAG).d("setLocalSdp after modifyFMTP = : %s", LogSanitizer.redactSensitiveLog(modifiedSdp.description));
        }

        // The listener receives the rewritten SDP, the same one set locally, not the one the
        // library created.
        try {
            currentPeerConnection.setLocalDescription(new SdpObserverAdapter() {
                @Override
                public void onSetSuccess() {
                    if (!isCurrentPeerConnection(currentPeerConnection, currentPeerConnectionVersion, "setLocalSdp.onSetSuccess")) {
                        return;
                    }
                    Timber.tag(TAG).d("Local description set successfully");
                    Timber.tag(TAG).i("%s stage=%s event=local_sdp_set ts_ms=%d",
                            JOIN_TIMING_PREFIX, purpose, elapsedRealtime());
                    if (mListener != null) {
                        // An ICE restart reports through its own listener method, so the signaling
                        // side can send it as a restart instead of a fresh join.
                        if (purpose == LocalSdpPurpose.ICE_RESTART) {
                            mListener.onIceRestartSdpSetSuccess(modifiedSdp);
                        } else {
                            mListener.onLocalSdpSetSuccess(modifiedSdp);
                        }
                    }
                }

                @Override
                public void onSetFailure(String error) {
                    if (!isCurrentPeerConnection(currentPeerConnection, currentPeerConnectionVersion, "setLocalSdp.onSetFailure")) {
                        return;
                    }
                    Timber.tag(TAG).e("Set local description failed: %s", LogSanitizer.redactSensitiveLog(error));
                    if (mListener != null) {
                        mListener.onLocalSdpSetFailure(error);
                    }
                }
            }, modifiedSdp);
        } catch (RuntimeException e) {
            Timber.tag(TAG).e(e, "setLocalDescription crashed");
            if (mListener != null) {
                mListener.onLocalSdpSetFailure(e.getMessage());
            }
        }
    }

    /**
     * The answer goes through the same FMTP rewrite as local offers; the callback gets the
     * rewritten answer text only after setLocalDescription succeeds.
     */
    private void createServerAnswer(PeerConnection currentPeerConnection,
                                    int currentPeerConnectionVersion,
                                    RemoteSdpCallback callback) {
        if (currentPeerConnection == null) {
            Timber.tag(TAG).e("PeerConnection is null, cannot create server answer");
            if (callback != null) {
                callback.onFailure("PeerConnection is null");
            }
            return;
        }

        if (!isCurrentPeerConnection(currentPeerConnection, currentPeerConnectionVersion, "createServerAnswer")) {
            return;
        }

        MediaConstraints constraints = new MediaConstraints();
        try {
            currentPeerConnection.createAnswer(new SdpObserverAdapter() {
                @Override
                public void onCreateSuccess(SessionDescription answer) {
                    if (!isCurrentPeerConnection(currentPeerConnection, currentPeerConnectionVersion, "createServerAnswer.onCreateSuccess")) {
                        return;
                    }
                    if (answer == null || answer.description == null || answer.description.isEmpty()) {
                        Timber.tag(TAG).e("Created answer SDP is empty");
                        if (callback != null) {
                            callback.onFailure("Created answer SDP is empty");
                        }
                        return;
                    }

                    Timber.tag(TAG).v("Local answer created successfully: %s", LogSanitizer.redactSensitiveLog(answer.description));

                    // Apply FMTP config to the answer
                    SessionDescription fixedAnswer = applyFmtpConfig(answer);

                    if (fixedAnswer != null && fixedAnswer.description != null && !fixedAnswer.description.isEmpty()) {
                        try {
                            currentPeerConnection.setLocalDescription(new SdpObserverAdapter() {
                                @Override
                                public void onSetSuccess() {
                                    if (!isCurrentPeerConnection(currentPeerConnection, currentPeerConnectionVersion, "createServerAnswer.setLocalDescription.onSetSuccess")) {
                                        return;
                                    }
                                    if (isDebugLogEnabled()) {
                                        Timber.tag(TAG).d("Local description (answer) set successfully: %s", LogSanitizer.redactSensitiveLog(fixedAnswer.description));
                                    }
                                    if (callback != null) {
                                        callback.onSuccess(fixedAnswer.description);
                                    }
                                }

                                @Override
                                public void onSetFailure(String error) {
                                    if (!isCurrentPeerConnection(currentPeerConnection, currentPeerConnectionVersion, "createServerAnswer.setLocalDescription.onSetFailure")) {
                                        return;
                                    }
                                    Timber.tag(TAG).e("Set local description (answer) failed: %s", LogSanitizer.redactSensitiveLog(error));
                                    if (callback != null) {
                                        callback.onFailure(error);
                                    }
                                }
                            }, fixedAnswer);
                        } catch (RuntimeException e) {
                            Timber.tag(TAG).e(e, "setLocalDescription(answer) crashed");
                            if (callback != null) {
                                callback.onFailure(e.getMessage());
                            }
                        }
                    } else {
                        Timber.tag(TAG).e("Fixed answer SDP is empty");
                        if (callback != null) {
                            callback.onFailure("Fixed answer SDP is empty");
                        }
                    }
                }

                @Override
                public void onCreateFailure(String error) {
                    if (!isCurrentPeerConnection(currentPeerConnection, currentPeerConnectionVersion, "createServerAnswer.onCreateFailure")) {
                        return;
                    }
                    Timber.tag(TAG).e("Create answer failed: %s", LogSanitizer.redactSensitiveLog(error));
                    if (callback != null) {
                        callback.onFailure(error);
                    }
                }
            }, constraints);
        } catch (RuntimeException e) {
            Timber.tag(TAG).e(e, "createAnswer crashed");
            if (callback != null) {
                callback.onFailure(e.getMessage());
            }
        }
    }

    /**
     * Rewrites the Opus fmtp line for the configured payload type and strips disabled RTP header
     * extensions. Empty input, and any runtime error from the rewrite, return the original
     * description unchanged.
     */
    private SessionDescription applyFmtpConfig(SessionDescription sessionDescription) {
        if (sessionDescription == null || sessionDescription.description == null || sessionDescription.description.isEmpty()) {
            return sessionDescription;
        }

        Map<String, String> fmtpValues = SDPModifyUtil.buildOpusFmtpValues(netConfigs);
        try {
            String modifiedSdpString = SDPModifyUtil.modifyFMTP(
                    sessionDescription.description,
                    netConfigs.getAudioPayloadType(),
                    fmtpValues
            );
            modifiedSdpString = SDPModifyUtil.stripDisabledRtpHeaderExtensions(modifiedSdpString, netConfigs);
            if (isDebugLogEnabled()) {
                Timber.tag(TAG).d("[SdpExtmap Local %s] %s",
                        sessionDescription.type, SDPModifyUtil.summarizeAudioExtmap(modifiedSdpString));
            }
            return new SessionDescription(sessionDescription.type, modifiedSdpString);
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "Failed to apply FMTP config, keep original SDP");
            return sessionDescription;
        }
    }

    private void closeWebRTCQualityMonitor() {
        if (webRTCQualityMonitor != null) {
            webRTCQualityMonitor.stopMonitoring();
            webRTCQualityMonitor = null;
        }
    }

    /**
     * Connection-level resources always count. Factory-level resources count only for a full
     * shutdown, because a channel leave keeps them by design.
     */
    private boolean hasActiveConnectionResources(boolean fullShutdown) {
        boolean active = peerConnection != null
                || hasRemoteAudioTracks()
                || !dataChannels.isEmpty()
                || localAudioTrack != null
                || audioSource != null
                || rtpTransceiver != null
                || webRTCQualityMonitor != null;
        return active || (fullShutdown && (peerConnectionFactory != null
                || audioDeviceModule != null
                || audioStreamProcessor != null
                || peerConnectionStats != null
                || algs != null));
    }

    private boolean hasLocalAudioCaptureResources() {
        return localAudioTrack != null || audioSource != null;
    }

    private boolean hasRemoteAudioTracks() {
        for (RemoteAudioTrackState state : remoteAudioTracksByUserId.values()) {
            if (!state.tracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * When turning the microphone on, the local track is created and attached first, and the
     * desired state is checked again just before recording, so a turn-off that arrives during
     * setup wins. Turning it off only releases local capture resources.
     */
    private boolean micControlSetEnabled(boolean enabled, MicControlCompletion completion) {
        if (enabled) {
            if (!addLocalAudioTrack()) {
                Timber.tag(TAG).d("micControl(true) capture start failed");
                runMicControlCompletion(completion, MicControlResult.failure(
                        ErrorCode.INTERNAL_ERROR,
                        "Failed to create or attach local audio track"));
                return false;
            }

            if (audioDeviceModule == null) {
                Timber.tag(TAG).e("AudioDeviceModule is null, cannot start recording");
                clearLocalMicrophoneResources();
                runMicControlCompletion(completion, MicControlResult.failure(
                        ErrorCode.INTERNAL_ERROR,
                        "AudioDeviceModule is null, cannot start recording"));
                return false;
            }

            if (!isDesiredMicrophoneState(true)) {
                Timber.tag(TAG).d("micControl(true) cancelled before startRecording: desired flipped to false");
                clearLocalMicrophoneResources();
                runMicControlCompletion(completion, MicControlResult.failure(
                        ErrorCode.INVALID_STATE,
                        "Microphone start was superseded before recording began"));
                return false;
            }
        }

        // Success is reported once both the route update and the capture change have finished.
        AtomicInteger pending = completion != null ? new AtomicInteger(2) : null;
        Runnable routeCompletion = completion != null
                ? () -> {
                    if (pending.decrementAndGet() == 0) {
                        runMicControlCompletion(completion, MicControlResult.success());
                    }
                }
                : null;
        scheduleMicAudioRouteUpdate(enabled, "micControl-parallel", routeCompletion);

        if (enabled) {
            try {
                int sampleRate = netConfigs.getAudioOpusSampleRate();
                int channels = netConfigs.getAudioChannelCount();
                audioDeviceModule.selfStartRecording(sampleRate, channels);
                Timber.tag(TAG).d("micControl(true) capture start");
                runMicControlCompletion(routeCompletion);
            } catch (RuntimeException e) {
                Timber.tag(TAG).e(e, "Failed to start audio recording");
                clearLocalMicrophoneResources();
                runMicControlCompletion(completion, MicControlResult.failure(
                        ErrorCode.INTERNAL_ERROR,
                        "AudioDeviceModule failed to start recording: " + e.getMessage()));
                return false;
            }
        } else {
            clearLocalMicrophoneResources();
            runMicControlCompletion(routeCompletion);
        }

        return true;
    }

    private void scheduleMicAudioRouteUpdate(boolean micEnabled, String reason, Runnable completion) {
        // Without an AudioManager only the playout switch is done, on the network thread, before
        // the completion runs.
        AudioManager route = audioManager;
        if (route == null) {
            ThreadUtil.runOnNetworkThread(() -> {
                switchPlayoutForMicrophoneState(micEnabled);
                runMicControlCompletion(completion);
            });
            return;
        }
        route.applyMicrophoneAudioRouteStateAsync(
                micEnabled,
                reason,
                () -> switchPlayoutForMicrophoneState(micEnabled),
                completion == null ? null : () -> runMicControlCompletion(completion)
        );
    }

    private void scheduleMicAudioRouteUpdateIfDesired(boolean micEnabled, String reason, Runnable completionTask) {
        // A stale update is skipped, but its completion still runs, so the waiting caller is not
        // left hanging.
        if (!isDesiredMicrophoneState(micEnabled)) {
            Timber.tag(TAG).d("Skip stale mic route update: enabled=%s, reason=%s", micEnabled, reason);
            runMicControlCompletion(completionTask);
            return;
        }
        scheduleMicAudioRouteUpdate(micEnabled, reason, completionTask);
    }

    private boolean isDesiredMicrophoneState(boolean enabled) {
        synchronized (micControlLock) {
            return desiredMicrophoneEnabled == enabled;
        }
    }

    private void setDesiredMicrophoneState(boolean enabled) {
        synchronized (micControlLock) {
            desiredMicrophoneEnabled = enabled;
        }
    }

    private void cancelPendingMicAudioRouteUpdates() {
        AudioManager route = audioManager;
        if (route != null) {
            route.cancelPendingAudioRouteUpdates();
        }
    }

    /**
     * Recording is stopped first, then the sender is detached, then the track is disposed before
     * the source it was created from. Each step logs its own failure and goes on.
     */
    private void clearLocalMicrophoneResources() {
        if (audioDeviceModule != null) {
            try {
                audioDeviceModule.selfStopRecording();
            } catch (RuntimeException e) {
                Timber.tag(TAG).w(e, "Failed to stop audio recording");
            }
        }
        if (rtpTransceiver != null && rtpTransceiver.getSender() != null) {
            try {
                rtpTransceiver.getSender().setTrack(null, false);
            } catch (RuntimeException e) {
                Timber.tag(TAG).w(e, "Failed to clear sender track");
            }
        }
        disposeLocalAudioTrack();
        disposeAudioSource();
        Timber.tag(TAG).d("micControl(false) capture stop");
    }

    /**
     * The version is bumped before any teardown so that callbacks from the connection being closed
     * are ignored. The microphone, detector, stream processor, local and remote tracks, data
     * channels and connection are released in that order; for a full release, the AEC3 delay is
     * saved before the device module is released, and then the factory is disposed.
     */
    private void cleanupEngineResources(boolean releaseGlobalFactory) {
        long cleanupStart = SystemClock.elapsedRealtime();
        long ts;
        setDesiredMicrophoneState(false);
        if (audioManager != null) {
            audioManager.cancelPendingAudioRouteUpdates();
        }
        peerConnectionVersion.incrementAndGet();
        closeWebRTCQualityMonitor();
        Timber.tag(TAG).i("[CleanupTiming] qualityMonitor+audioRoute took %d ms", SystemClock.elapsedRealtime() - cleanupStart);

        ts = SystemClock.elapsedRealtime();
        try {
            if (hasLocalAudioCaptureResources()) {
                // Passing null as the completion means no counter is created and no caller is
                // notified.
                micControlSetEnabled(false, null);
            }
        } catch (Exception e) {
            Timber.tag(TAG).w(e, "Failed to disable microphone while cleaning up");
        } finally {
            // In a finally block, so the transceiver reference and the running flag are cleared
            // even when turning the microphone off throws.
            rtpTransceiver = null;
            isRunning.set(false);
        }
        Timber.tag(TAG).i("[CleanupTiming] micControlSetEnabled took %d ms", SystemClock.elapsedRealtime() - ts);

        ts = SystemClock.elapsedRealtime();
        disposeSpeakerDetector();
        if (audioStreamProcessor != null) {
            if (releaseGlobalFactory) {
                audioStreamProcessor.shutdown();
                audioStreamProcessor = null;
            } else {
                audioStreamProcessor.release();
            }
        }
        Timber.tag(TAG).i("[CleanupTiming] speakerDetector+audioStreamProcessor took %d ms", SystemClock.elapsedRealtime() - ts);

        ts = SystemClock.elapsedRealtime();
        disposeLocalAudioTrack();
        disposeAudioSource();
        Timber.tag(TAG).i("[CleanupTiming] disposeLocalTrack+source took %d ms", SystemClock.elapsedRealtime() - ts);

        ts = SystemClock.elapsedRealtime();
        // Remote states with an explicit user volume keep their key and gain for the next
        // connection; the rest are removed.
        for (Map.Entry<String, RemoteAudioTrackState> entry : remoteAudioTracksByUserId.entrySet()) {
            entry.getValue().tracks.clear();
            if (shouldRemoveRemoteAudioTrackState(entry.getKey(), entry.getValue())) {
                remoteAudioTracksByUserId.remove(entry.getKey(), entry.getValue());
            }
        }
        for (DataChannelWrapper wrapper : dataChannels.values()) {
            try {
                wrapper.stop();
            } catch (Exception e) {
                Timber.tag(TAG).w(e, "Failed to stop data channel");
            }
        }
        dataChannels.clear();
        Timber.tag(TAG).i("[CleanupTiming] remoteTracks+dataChannels took %d ms", SystemClock.elapsedRealtime() - ts);

        if (peerConnection != null) {
            try {
                long ts2 = SystemClock.elapsedRealtime();
                peerConnection.close();
                Timber.tag(TAG).i("[CleanupTiming] peerConnection.close took %d ms", SystemClock.elapsedRealtime() - ts2);
                ts2 = SystemClock.elapsedRealtime();
                peerConnection.dispose();
                Timber.tag(TAG).i("[CleanupTiming] peerConnection.dispose took %d ms", SystemClock.elapsedRealtime() - ts2);
            } catch (Exception e) {
                Timber.tag(TAG).w(e, "Failed to dispose peerConnection");
            } finally {
                peerConnection = null;
            }
        }
        peerConnectionStats = null;

        if (releaseGlobalFactory) {
            ts = SystemClock.elapsedRealtime();
            // Has to run before audioDeviceModule.release(), because the stable delay is read from
            // the module.
            trySaveAec3StableDelayFromAdm();
            if (audioDeviceModule != null) {
                try {
                    audioDeviceModule.release();
                } catch (Exception e) {
                    Timber.tag(TAG).w(e, "Failed to release audioDeviceModule");
                }
                audioDeviceModule = null;
            }
            Timber.tag(TAG).i("[CleanupTiming] audioDeviceModule.release took %d ms", SystemClock.elapsedRealtime() - ts);

            ts = SystemClock.elapsedRealtime();
            if (peerConnectionFactory != null) {
                try {
                    peerConnectionFactory.dispose();
                } catch (Exception e) {
                    Timber.tag(TAG).w(e, "Failed to dispose peerConnectionFactory");
                }
                peerConnectionFactory = null;
            }
            Timber.tag(TAG).i("[CleanupTiming] peerConnectionFactory.dispose took %d ms", SystemClock.elapsedRealtime() - ts);

            algs = null;
        } else if (pcmDumpWrapper.isPcmDumpEnable() && peerConnectionFactory != null) {
            try {
                peerConnectionFactory.stopAecDump();
            } catch (Exception e) {
                Timber.tag(TAG).w(e, "Failed to stop AEC dump");
            }
        }

        audioHeapTrimmer.trimOnceIfEnabled(releaseGlobalFactory ? "cleanup:teardown" : "cleanup:leaveChannel");
        if (releaseGlobalFactory) {
            audioHeapTrimmer.shutdown();
        }

        Timber.tag(TAG).i("[CleanupTiming] cleanupEngineResources total took %d ms (releaseFactory=%b)",
                SystemClock.elapsedRealtime() - cleanupStart, releaseGlobalFactory);
    }

    /**
     * The field is cleared before disposing, so a second call, even after an exception, finds null
     * and returns. The track is disabled before it is disposed.
     */
    private synchronized void disposeLocalAudioTrack() {
        AudioTrack track = localAudioTrack;
        localAudioTrack = null;
        if (track == null) {
            return;
        }
        try {
            if (!track.isDisposed()) {
                track.setEnabled(false);
                track.dispose();
            }
        } catch (Exception e) {
            Timber.tag(TAG).w(e, "Failed to dispose localAudioTrack");
        }
    }

    /**
     * Same pattern as disposeLocalAudioTrack: clear the field first, then dispose only if the
     * source is not already disposed.
     */
    private synchronized void disposeAudioSource() {
        AudioSource source = audioSource;
        audioSource = null;
        if (source == null) {
            return;
        }
        try {
            if (!source.isDisposed()) {
                source.dispose();
            }
        } catch (Exception e) {
            Timber.tag(TAG).w(e, "Failed to dispose audioSource");
        }
    }

    /**
     * Refuses while closing or when the factory, connection or algs is missing. It builds the
     * source from the current algs constraints, then the track, then attaches the track to the
     * uplink sender without handing it ownership. Every failure disposes both track and source, so
     * hasLocalAudioCaptureResources reads false afterwards.
     */
    private synchronized boolean addLocalAudioTrack() {
        if (closing || peerConnectionFactory == null || peerConnection == null || algs == null) {
            Timber.tag(TAG).e("Cannot add local audio track, closing=%s, factory=%s, peerConnection=%s, algs=%s",
                    closing, peerConnectionFactory, peerConnection, algs);
            return false;
        }

        MediaConstraints audioConstraints = algs.buildAudioConstraints(pcmDumpWrapper);
        AudioSource source;
        AudioTrack track;
        try {
            source = peerConnectionFactory.createAudioSource(audioConstraints);
            audioSource = source;
            if (source == null) {
                Timber.tag(TAG).e("Failed to create local audio source");
                return false;
            }
            track = peerConnectionFactory.createAudioTrack("local_audio_track", source);
            localAudioTrack = track;
        } catch (RuntimeException e) {
            Timber.tag(TAG).e(e, "Failed to create local audio source or track");
            disposeLocalAudioTrack();
            disposeAudioSource();
            return false;
        }

        if (audioSource == null || localAudioTrack == null) {
            Timber.tag(TAG).e("Failed to create local audio source or track");
            disposeLocalAudioTrack();
            disposeAudioSource();
            return false;
        }

        if (rtpTransceiver == null) {
            RtpTransceiver transceiver;
            try {
                // This fallback transceiver is not limited to Opus and starts with the default
                // direction; a failure to set it send-only is only logged.
                transceiver = peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
                rtpTransceiver = transceiver;
            } catch (RuntimeException e) {
                Timber.tag(TAG).e(e, "Failed to add audio transceiver");
                disposeLocalAudioTrack();
                disposeAudioSource();
                return false;
            }
            if (rtpTransceiver == null) {
                Timber.tag(TAG).e("Failed to create audio transceiver");
                disposeLocalAudioTrack();
                disposeAudioSource();
                return false;
            }
            try {
                transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
            } catch (RuntimeException e) {
                Timber.tag(TAG).w(e, "Failed to set transceiver direction");
            }
        }

        if (rtpTransceiver.getSender() == null) {
            Timber.tag(TAG).e("Audio transceiver sender is null");
            disposeLocalAudioTrack();
            disposeAudioSource();
            return false;
        }

        try {
            boolean setTrackResult = rtpTransceiver.getSender().setTrack(localAudioTrack, false);
            if (!setTrackResult) {
                Timber.tag(TAG).e("Failed to attach local audio track to sender");
                disposeLocalAudioTrack();
                disposeAudioSource();
                return false;
            }
        } catch (RuntimeException e) {
            Timber.tag(TAG).e(e, "Failed to attach local audio track to sender");
            disposeLocalAudioTrack();
            disposeAudioSource();
            return false;
        }

        Timber.tag(TAG).d("Local audio track added: %s", localAudioTrack.id());
        return true;
    }

    /**
     * Adds getAudioInitialRemoteSpeakingCount receive-only Opus transceivers, so remote streams
     * can arrive without renegotiating; a count of 0 or less adds none. The loop stops when a
     * close is requested, the connection is replaced, or an add fails. The final log shows the
     * configured count, not how many were added.
     */
    private void ensureRemoteAudioDownlinkTracks(PeerConnection currentPeerConnection) {
        if (currentPeerConnection == null || netConfigs == null) {
            return;
        }
        int count = netConfigs.getAudioInitialRemoteSpeakingCount();
        for (int i = 0; i < count; i++) {
            if (teardownRequested || closing || peerConnection != currentPeerConnection) {
                Timber.tag(TAG).w("Abort downlink track setup at %d/%d: connection no longer current", i + 1, count);
                return;
            }
            RtpTransceiver remoteTransceiver;
            try {
                remoteTransceiver = currentPeerConnection.addTransceiver(
                        MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                        new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
            } catch (RuntimeException e) {
                Timber.tag(TAG).w(e, "Failed to add downlink audio track %d/%d", i + 1, count);
                break;
            }
            if (remoteTransceiver != null) {
                restrictAudioTransceiverToOpus(remoteTransceiver, false);
            } else {
                Timber.tag(TAG).w("Failed to create downlink audio track %d/%d", i + 1, count);
                break;
            }
        }
        Timber.tag(TAG).d("Configured %d downlink audio track(s)", count);
    }

    /**
     * Uses sender or receiver capabilities depending on the direction, and keeps the default codec
     * list whenever capabilities or Opus are missing. A null RtcError result is logged as a
     * failure, the same as an error.
     */
    private void restrictAudioTransceiverToOpus(RtpTransceiver transceiver, boolean sender) {
        if (transceiver == null || peerConnectionFactory == null) {
            return;
        }
        try {
            RtpCapabilities capabilities = sender
                    ? peerConnectionFactory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO)
                    : peerConnectionFactory.getRtpReceiverCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
            if (capabilities == null || capabilities.codecs == null) {
                Timber.tag(TAG).w("Audio codec capabilities unavailable; keep default codec list");
                return;
            }
            RtpCapabilities.CodecCapability opus = findOpusCodec(capabilities.codecs);
            if (opus == null) {
                Timber.tag(TAG).w("Opus capability unavailable; keep default codec list");
                return;
            }
            RtcError error = transceiver.setCodecPreferences(Collections.singletonList(opus));
            if (error == null || error.isError()) {
                Timber.tag(TAG).w(error == null ? null : error.error(), "Failed to restrict audio codec preferences to Opus");
            }
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "Failed to restrict audio codec preferences to Opus");
        }
    }

    /**
     * Returns the first entry whose name is "opus" in any letter case; null lists and null entries
     * give null or are skipped.
     */
    static RtpCapabilities.CodecCapability findOpusCodec(List<RtpCapabilities.CodecCapability> codecs) {
        if (codecs == null) {
            return null;
        }
        for (RtpCapabilities.CodecCapability codec : codecs) {
            if (codec != null && "opus".equalsIgnoreCase(codec.name)) {
                return codec;
            }
        }
        return null;
    }

    private void logAlgorithmInfo(String reason) {
        if (!isDebugLogEnabled()) {
            return;
        }
        if (algs == null) {
            Timber.tag(TAG).w("Algorithm info (%s): <not initialized>", reason);
            return;
        }
        try {
            // The dynamic FEC flag is taken from the field trials active in this process, not from
            // the config, so the info shows what actually took effect.
            algs.setDynamicFecFieldTrialActive(isDynamicFecFieldTrialActive());
            String info = algs.getAlgorithmInfo();
            logAlgorithmInfo(reason, info);
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "Failed to build algorithm info for log, reason=%s", reason);
        }
    }

    private void logAlgorithmInfo(String reason, String info) {
        if (info == null || info.isEmpty()) {
            Timber.tag(TAG).w("Algorithm info (%s): <empty>", reason);
            return;
        }
        Timber.tag(TAG).d("Algorithm info (%s) begin", reason);
        // Handles both "\n" and "\r\n" line endings, so each line of the info becomes its own log
        // entry.
        String[] lines = info.split("\\r?\\n");
        for (String line : lines) {
            Timber.tag(TAG).d("Algorithm info | %s", line);
        }
        Timber.tag(TAG).d("Algorithm info (%s) end", reason);
    }

    private boolean isDebugLogEnabled() {
        return isDebugLogEnabled(netConfigs);
    }

    private static boolean isDebugLogEnabled(VodkaNetConfigs netConfigs) {
        // Debug output is on when the configured log level value is at or below the Debug level
        // value; a null config turns it off.
        return netConfigs != null
                && netConfigs.getLogLevel() <= VodkaLogLevel.Debug.getValue();
    }

    private void resetJoinTiming(LocalSdpPurpose purpose) {
        currentTimingPurpose = purpose;
    }

    private static long elapsedRealtime() {
        try {
            return SystemClock.elapsedRealtime();
        } catch (RuntimeException e) {
            // Falls back to a millisecond value from System.nanoTime when SystemClock throws, so
            // timing logs never break the caller.
            return System.nanoTime() / 1000000L;
        }
    }

    private static boolean shouldUseMusicPlayout(boolean micEnabled) {
        // Media playout while the microphone is off, voice communication while it is on.
        return !micEnabled;
    }

    public interface RemoteSdpCallback {
        void onSuccess(String sdp);

        void onFailure(String error);
    }

    /**
     * A null message becomes "", and success is decided only by the code matching
     * ErrorCode.SUCCESS.
     */
    public static final class MicControlResult {
        private final int code;
        private final String message;

        private MicControlResult(int code, String message) {
            this.code = code;
            this.message = message == null ? "" : message;
        }

        public static MicControlResult success() {
            return new MicControlResult(ErrorCode.SUCCESS.getCode(), "");
        }

        public static MicControlResult failure(ErrorCode errorCode, String message) {
            return new MicControlResult(errorCode.getCode(), message);
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public boolean isSuccess() {
            return code == ErrorCode.SUCCESS.getCode();
        }
    }

    public interface MicControlCompletion {
        void onComplete(MicControlResult result);
    }

    /**
     * Interface to supply channel ID for event reporting
     */
    public interface ChannelIdSupplier {
        String get();
    }

    /**
     * Interface to supply account ID for remote stream ownership checks.
     */
    public interface AccountIdSupplier {
        String get();
    }

    /**
     * One observer per connection, carrying the version it was created with. Its check compares
     * only the version, since the library calls it before the peerConnection field is assigned.
     */
    private class Peer implements PeerConnection.Observer {

        private final int peerConnectionVersion;

        Peer(int peerConnectionVersion) {
            this.peerConnectionVersion = peerConnectionVersion;
        }

        private boolean isCurrentPeerConnection(String action) {
            int activeVersion = WebRTCEngine.this.peerConnectionVersion.get();
            if (peerConnectionVersion == activeVersion) {
                return true;
            }
            Timber.tag(TAG).d("Ignore %s from stale PeerConnection version=%d, activeVersion=%d",
                    action, peerConnectionVersion, activeVersion);
            return false;
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {

        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            if (!isCurrentPeerConnection("onIceConnectionChange")) {
                return;
            }
            if (iceConnectionState == null) {
                Timber.tag(TAG).w("Ignore null IceConnectionState");
                return;
            }
            Timber.tag(TAG).i("Ice State, version=%d, %s => %s", peerConnectionVersion, peerConnection, iceConnectionState);
            // The listener is notified on the network thread and the version is checked again
            // there; the cases below run on the calling thread.
            notifyStatusChangedAsync(iceConnectionState);
            switch (iceConnectionState) {
                case CHECKING:
                    // Entering CHECKING marks the engine as running, so closeConnection will clean
                    // up. On the first connect the timer starts here, while after a successful
                    // connect it is left alone.
                    isRunning.set(true);
                    // ensure voice connect tracking started (for first successful establish)
                    if (!hasVoiceConnected) {
                        ensureVoiceConnectTrackingStarted();
                    }
                    Timber.tag(TAG).i("%s stage=%s event=ice_checking ts_ms=%d",
                            JOIN_TIMING_PREFIX, currentTimingPurpose, elapsedRealtime());
                    break;
                case CONNECTED:
                    // Success is reported, which also resets the retry count and timer; the
                    // quality monitor starts, and a one-off stats dump is logged.
                    Timber.tag(TAG).i("%s stage=%s event=ice_connected ts_ms=%d",
                            JOIN_TIMING_PREFIX, currentTimingPurpose, elapsedRealtime());
                    // report connect success
                    reportVoiceConnectSuccess();
                    // start monitor when connection established successfully
                    if (webRTCQualityMonitor != null) {
                        try {
                            webRTCQualityMonitor.startMonitoring();
                        } catch (RuntimeException e) {
                            Timber.tag(TAG).w(e, "Failed to start WebRTC quality monitor");
                        }
                    }
                    checkConnectionStatus();
                    break;
                case DISCONNECTED:
                    Timber.tag(TAG).w("ICE DISCONNECTED - transient state, not closing connection. Connection may recover automatically.");
                    // Don't close connection immediately - this can be a temporary network hiccup
                    // Connection will recover if possible, or transition to FAILED/CLOSED if it cannot
                    break;
                case FAILED:
                    Timber.tag(TAG).w("ICE FAILED - defer recovery to WebRTC listener.");
                    break;
                case CLOSED:
                    Timber.tag(TAG).d("ICE CLOSED - defer cleanup to WebRTC listener.");
                    break;
                case NEW:
                    // Initial state
                    break;
            }
        }

        private void notifyStatusChangedAsync(PeerConnection.IceConnectionState iceConnectionState) {
            // The listener is read once here, so a later setRtcListener does not redirect an
            // already queued notification.
            WebRTCListener listener = mListener;
            if (listener == null) {
                return;
            }
            ThreadUtil.runOnNetworkThread(() -> {
                if (!isCurrentPeerConnection("onIceConnectionChange.notifyListener")) {
                    return;
                }
                listener.onStatusChanged(iceConnectionState);
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {

        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            if (!isCurrentPeerConnection("onIceGatheringChange")) {
                return;
            }
            if (iceGatheringState == null) {
                Timber.tag(TAG).w("Ignore null IceGatheringState");
                return;
            }
            switch (iceGatheringState) {
                case GATHERING:
                    Timber.tag(TAG).i("%s stage=%s event=ice_gathering_started ts_ms=%d",
                            JOIN_TIMING_PREFIX, currentTimingPurpose, elapsedRealtime());
                    break;
                case COMPLETE:
                    Timber.tag(TAG).i("%s stage=%s event=ice_gathering_completed ts_ms=%d",
                            JOIN_TIMING_PREFIX, currentTimingPurpose, elapsedRealtime());
                    break;
                case NEW:
                    break;
            }
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            // Local candidates are passed straight to the listener to send to the remote side.
            if (!isCurrentPeerConnection("onIceCandidate")) {
                return;
            }
            if (iceCandidate == null || iceCandidate.sdp == null) {
                Timber.tag(TAG).w("Ignore null ICE candidate callback");
                return;
            }
            Timber.tag(TAG).i("%s stage=%s event=local_ice_candidate ts_ms=%d",
                    JOIN_TIMING_PREFIX, currentTimingPurpose, elapsedRealtime());
            if (isDebugLogEnabled()) {
                Timber.tag(TAG).d("onIceCandidate %s", LogSanitizer.redactSensitiveLog(iceCandidate.sdp));
            }
            if (mListener != null) {
                mListener.onIceCandidate(iceCandidate);
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            Timber.tag(TAG).d("onIceCandidatesRemoved called");
        }

        /**
         * Only the first audio track of the stream is registered, under the resolved user id, and
         * the local user's own stream is ignored. The listener is notified even when the stream
         * has no audio track.
         */
        @Override
        public void onAddStream(MediaStream mediaStream) {
            if (!isCurrentPeerConnection("onAddStream")) {
                return;
            }
            if (mediaStream == null) {
                Timber.tag(TAG).w("onAddStream with null MediaStream");
                return;
            }
            Timber.tag(TAG).d("onAddStream %s", mediaStream.getId());
            String streamId = mediaStream.getId();
            String userId = resolveRemoteUserId(streamId);
            if (isSelfRemoteUserId(userId)) {
                Timber.tag(TAG).d("Ignore self stream for remote audio volume: %s", streamId);
                return;
            }
            if (mediaStream.audioTracks != null && !mediaStream.audioTracks.isEmpty()) {
                AudioTrack remoteAudioTrack = mediaStream.audioTracks.get(0);
                addRemoteAudioTrack(userId, remoteAudioTrack);
                Timber.tag(TAG).d("Remote audio track received: %s", remoteAudioTrack.id());
            } else {
                Timber.tag(TAG).w("No audio tracks found in the remote stream");
            }
            if (mListener != null) {
                mListener.onAddRemoteStream(mediaStream);
            }
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            // Mirrors onAddStream: the first audio track is removed from the user's entry, and the
            // listener is notified either way.
            if (!isCurrentPeerConnection("onRemoveStream")) {
                return;
            }
            if (mediaStream == null) {
                Timber.tag(TAG).w("onRemoveStream with null MediaStream");
                return;
            }
            Timber.tag(TAG).d("onRemoveStream %s", mediaStream.getId());
            String streamId = mediaStream.getId();
            String userId = resolveRemoteUserId(streamId);
            if (isSelfRemoteUserId(userId)) {
                Timber.tag(TAG).d("Ignore self stream removal for remote audio volume: %s", streamId);
                return;
            }
            if (mediaStream.audioTracks != null && !mediaStream.audioTracks.isEmpty()) {
                AudioTrack audioTrack = mediaStream.audioTracks.get(0);
                if (audioTrack != null) {
                    removeRemoteAudioTrack(userId, audioTrack);
                    Timber.tag(TAG).d("Remote audio track removed: %s", audioTrack.id());
                }
            } else {
                Timber.tag(TAG).w("No audio tracks found in the remote stream");
            }
            if (mListener != null) {
                mListener.onRemoveRemoteStream();
            }
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            // Data channels opened by the remote side are only logged, never wrapped or stored in
            // dataChannels.
            if (!isCurrentPeerConnection("onDataChannel")) {
                return;
            }
            if (dataChannel == null) {
                Timber.tag(TAG).w("onDataChannel with null DataChannel");
                return;
            }
            Timber.tag(TAG).d("onDataChannel Add %s", dataChannel.state());
        }

        @Override
        public void onRenegotiationNeeded() {
            if (!isCurrentPeerConnection("onRenegotiationNeeded")) {
                return;
            }
            Timber.tag(TAG).d("onRenegotiationNeeded called");
        }
    }

    /**
     * Chooses which listener callback receives a successfully set local offer, and labels the
     * join-timing log lines.
     */
    private enum LocalSdpPurpose {
        DEFAULT,
        ICE_RESTART
    }

    /**
     * The list is copied on write, so setVolume and cleanup loops walk a snapshot while Peer
     * callbacks add or remove tracks. The gain fields are volatile because setUserVolume and
     * setVolume can run on different threads.
     */
    private static class RemoteAudioTrackState {
        final CopyOnWriteArrayList<AudioTrack> tracks = new CopyOnWriteArrayList<>();
        volatile float userVolumeGain = 1.0F;
        volatile boolean userVolumeSet = false;
    }
}
