/*
 * Configures the audio device module's native speaker detector with two threshold pairs and routes
 * its two raw state streams to the listener. The first stream goes straight to
 * onSpeakingStart/Stop. The second passes through a SpeakingStatusOptimizer, which sends starts at
 * once and delays stops by the hangover. The constructor checks sample rate and frame sizes once,
 * and a failed check skips native calls for the object's whole life. applyConfig stores the
 * frame-scaled thresholds and pushes them to native, while dispose turns native detection off and
 * drops later raw events.
 */
package com.ixtefen.android.vodka.engine;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.utils.ThreadUtil;

import org.webrtc.audio.JavaAudioDeviceModule;

import timber.log.Timber;

/**
 * 内置 Speaker Detector 的轻封装。
 * 负责校验配置、下发 native 参数，并对外暴露原始说话状态与信令节奏下的说话状态。
 */
public class SpeakerDetectorBuiltin {
    private static final String TAG = "SpeakerDetectorBuiltin";

    public interface Listener {
        /**
         * 原始说话开始。
         */
        void onSpeakingStart();

        /**
         * 原始说话结束。
         */
        void onSpeakingStop();

        /**
         * 信令侧说话开始。该回调已经套用节奏平滑。
         */
        void onSignalingSpeakingStart();

        /**
         * 信令侧说话结束。该回调已经套用节奏平滑。
         */
        void onSignalingSpeakingStop();
    }

    private final JavaAudioDeviceModule audioDeviceModule;
    private final int sampleRate;
    private final int vadFrameMs;
    private final int inputFrameMs;
    private final Listener listener;
    /**
     * Fixed at construction by validateConfig. When false, applyNativeConfig and dispose never
     * reach setNativeSpeakerDetector.
     */
    private final boolean supported;
    private final SpeakingStatusOptimizer signalingSpeakingStatusOptimizer;

    /**
     * These initial values are used as they are. After applyConfig with non-null configs, the
     * threshold fields hold values already passed through scaleVadThreshold.
     */
    private volatile int vadMode = VodkaNetConfigs.AudioVadMode.AGGRESSIVE.getValue();
    private volatile int speechThresholdMs = 30;
    private volatile int silenceThresholdMs = 60;
    private volatile int signalingSpeechThresholdMs = 30;
    private volatile int signalingSilenceThresholdMs = 60;
    private volatile boolean disposed = false;
    /**
     * True only after a native enable call returned without error. dispose uses it to decide
     * whether a disable call is needed.
     */
    private volatile boolean nativeEnabled = false;

    public SpeakerDetectorBuiltin(
            JavaAudioDeviceModule audioDeviceModule,
            int sampleRate,
            int vadFrameMs,
            int inputFrameMs,
            Listener listener
    ) {
        this.audioDeviceModule = audioDeviceModule;
        this.sampleRate = sampleRate;
        this.vadFrameMs = vadFrameMs;
        this.inputFrameMs = inputFrameMs;
        this.listener = listener;
        // The optimizer forwards debounced signaling state to notifySignalingSpeakingStatus and
        // schedules delayed stops through ThreadUtil.scheduleOnce.
        this.signalingSpeakingStatusOptimizer = new SpeakingStatusOptimizer(
                this::notifySignalingSpeakingStatus,
                ThreadUtil::scheduleOnce
        );
        this.supported = validateConfig(audioDeviceModule, sampleRate, vadFrameMs, inputFrameMs);
    }

    /**
     * 应用最新 VAD 设置并更新信令 hangover 时长。
     */
    public void applyConfig(VodkaNetConfigs configs) {
        VodkaNetConfigs.AudioVadMode newVadMode = configs == null
                ? null
                : configs.getAudioVadMode();
        // A null configs or a null mode resets the mode to AGGRESSIVE, even though a null configs
        // keeps the thresholds.
        this.vadMode = (newVadMode == null ? VodkaNetConfigs.AudioVadMode.AGGRESSIVE : newVadMode).getValue();
        // A null configs keeps the stored thresholds, which are already scaled.
        this.speechThresholdMs = configs == null
                ? speechThresholdMs
                : scaleVadThreshold(configs.getAudioVadSpeechThreshold());
        this.silenceThresholdMs = configs == null
                ? silenceThresholdMs
                : scaleVadThreshold(configs.getAudioVadSilenceThreshold());
        this.signalingSpeechThresholdMs = configs == null
                ? signalingSpeechThresholdMs
                : scaleVadThreshold(configs.getAudioSignalingVadSpeechThreshold());
        this.signalingSilenceThresholdMs = configs == null
                ? signalingSilenceThresholdMs
                : scaleVadThreshold(configs.getAudioSignalingVadSilenceThreshold());
        // A null configs resets the hangover to 500 ms.
        long signalingHangoverDelayMs = configs == null
                ? 500
                : configs.getAudioSignalingSpeakingStatusHangoverMs();

        // The hangover is updated even after dispose, and only the native push below is skipped.
        signalingSpeakingStatusOptimizer.setHangoverDelayMs(signalingHangoverDelayMs);

        if (disposed) {
            return;
        }

        applyNativeConfig();
    }

    /**
     * Clears the signaling state without sending a stop, so a listener that saw a signaling start
     * gets no matching stop.
     */
    public void reset() {
        signalingSpeakingStatusOptimizer.reset();
    }

    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        // Bumping the optimizer's generation makes a pending delayed stop do nothing when it
        // fires.
        signalingSpeakingStatusOptimizer.reset();
        // The disable call is sent only when an earlier enable succeeded on a supported setup.
        if (nativeEnabled && supported) {
            setNativeSpeakerDetector(false);
        }
        nativeEnabled = false;
    }

    public boolean isDisposed() {
        return disposed;
    }

    boolean isSignalingSpeaking() {
        return signalingSpeakingStatusOptimizer.isSpeaking();
    }

    private void applyNativeConfig() {
        if (disposed || !supported) {
            return;
        }

        setNativeSpeakerDetector(true);
    }

    /**
     * Raw callbacks that arrive after dispose are dropped.
     */
    private void onRawCallbackSpeakingStateChanged(boolean speaking) {
        if (disposed) {
            return;
        }
        notifySpeakingStatus(speaking);
    }

    private void onRawSignalingSpeakingStateChanged(boolean speaking) {
        if (disposed) {
            return;
        }
        signalingSpeakingStatusOptimizer.updateStatus(speaking);
    }

    private void notifySpeakingStatus(boolean speaking) {
        if (listener == null) {
            return;
        }

        if (speaking) {
            listener.onSpeakingStart();
        } else {
            listener.onSpeakingStop();
        }
    }

    private void notifySignalingSpeakingStatus(boolean speaking) {
        if (listener == null) {
            return;
        }

        if (speaking) {
            listener.onSignalingSpeakingStart();
        } else {
            listener.onSignalingSpeakingStop();
        }
    }

    /**
     * Scales a duration by inputFrameMs/vadFrameMs, rounds it, and keeps it at least 1.
     * Non-positive inputs pass through unchanged. Example: 300 with input 10 and VAD 30 gives
     * round(300*10/30)=100, and 1 gives round(0.33)=0, which is raised to 1.
     */
    private int scaleVadThreshold(int durationMs) {
        if (durationMs <= 0 || inputFrameMs <= 0 || vadFrameMs <= 0) {
            return durationMs;
        }
        return Math.max(1, (int) Math.round((double) durationMs * inputFrameMs / vadFrameMs));
    }

    private void setNativeSpeakerDetector(boolean enabled) {
        if (audioDeviceModule == null) {
            Timber.tag(TAG).w("setSpeakerDetector ignored: audioDeviceModule is null");
            return;
        }

        try {
            // 把总开关、公共 native 参数以及 callback/signaling 两组阈值下发给 native；
            // hangover 由信令节奏优化器处理。
            JavaAudioDeviceModule.SpeakerDetectorConfig[] detectorConfigs = null;
            // On disable the config array stays null, so native receives only the off switch and
            // the shared parameters.
            if (enabled) {
                // The first entry feeds the direct listener path and the second the signaling
                // optimizer, each with its own speech and silence thresholds.
                detectorConfigs = new JavaAudioDeviceModule.SpeakerDetectorConfig[]{
                        new JavaAudioDeviceModule.SpeakerDetectorConfig(
                                speechThresholdMs,
                                silenceThresholdMs,
                                this::onRawCallbackSpeakingStateChanged
                        ),
                        new JavaAudioDeviceModule.SpeakerDetectorConfig(
                                signalingSpeechThresholdMs,
                                signalingSilenceThresholdMs,
                                this::onRawSignalingSpeakingStateChanged
                        )
                };
            }
            audioDeviceModule.setSpeakerDetector(
                    enabled,
                    sampleRate,
                    vadFrameMs,
                    inputFrameMs,
                    vadMode,
                    detectorConfigs
            );
            // Recorded only after the native call returns. A RuntimeException or a LinkageError
            // such as UnsatisfiedLinkError leaves it false instead.
            nativeEnabled = enabled;
        } catch (RuntimeException | LinkageError e) {
            nativeEnabled = false;
            Timber.tag(TAG).w(e, "Failed to %s native speaker detector", enabled ? "configure" : "disable");
        }
    }

    private boolean validateConfig(JavaAudioDeviceModule audioDeviceModule, int sampleRate, int vadFrameMs, int inputFrameMs) {
        if (audioDeviceModule == null) {
            Timber.tag(TAG).w("Speaker detector disabled: audioDeviceModule is null");
            return false;
        }
        if (!isSupportedSampleRate(sampleRate)) {
            Timber.tag(TAG).w("Speaker detector disabled: unsupported sampleRate=%d, supported=8000/16000/32000", sampleRate);
            return false;
        }
        if (!isSupportedFrameMs(vadFrameMs) || !isSupportedFrameMs(inputFrameMs)) {
            Timber.tag(TAG).w(
                    "Speaker detector disabled: unsupported frameMs vad=%d input=%d, supported=10/20/30",
                    vadFrameMs,
                    inputFrameMs);
            return false;
        }
        // The VAD frame must be a whole number of input frames. VAD 30 with input 10 passes, while
        // VAD 10 with input 20 fails because 10 % 20 = 10.
        if (vadFrameMs % inputFrameMs != 0) {
            Timber.tag(TAG).w(
                    "Speaker detector disabled: vadFrameMs(%d) must be a multiple of inputFrameMs(%d)",
                    vadFrameMs,
                    inputFrameMs);
            return false;
        }
        return true;
    }

    private static boolean isSupportedFrameMs(int frameMs) {
        return frameMs == 10 || frameMs == 20 || frameMs == 30;
    }

    private static boolean isSupportedSampleRate(int sampleRate) {
        return sampleRate == 8000
                || sampleRate == 16000
                || sampleRate == 32000;
    }
}
