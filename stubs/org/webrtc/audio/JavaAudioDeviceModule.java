// Stand-in for WebRTC's native engine (plain Java, no media).
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;

import java.nio.ByteBuffer;

/**
 * An audio device with a silent microphone and no speaker: recording yields 16-bit zero samples
 * (kept in the report cache), nothing is played, no echo canceller runs and silence never counts
 * as speech.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    public interface AudioRecordStateCallback {
        void onWebRtcAudioRecordStart();

        void onWebRtcAudioRecordStop();
    }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface SpeakingStateCallback {
        void onSpeakingStateChanged(boolean speaking);
    }

    public static class SpeakerDetectorConfig {
        private final int speechThresholdMs;
        private final int silenceThresholdMs;
        private final SpeakingStateCallback callback;

        public SpeakerDetectorConfig(int speechThresholdMs, int silenceThresholdMs, SpeakingStateCallback callback) {
            this.speechThresholdMs = speechThresholdMs;
            this.silenceThresholdMs = silenceThresholdMs;
            this.callback = callback;
        }
    }

    /** Settings for audio hardware the stand-in does not have are accepted and have no effect. */
    public static class Builder {
        private AudioAttributes audioAttributes;
        private AudioRecordStateCallback audioRecordStateCallback;
        private int sampleRate = 48000;
        private boolean useStereoInput;

        private Builder() {
        }

        public Builder setAudioAttributes(AudioAttributes audioAttributes) {
            this.audioAttributes = audioAttributes;
            return this;
        }

        public Builder setAudioRecordStateCallback(AudioRecordStateCallback callback) {
            this.audioRecordStateCallback = callback;
            return this;
        }

        /** The silent microphone never fails. */
        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
            return this;
        }

        public Builder setSampleRate(int sampleRate) {
            // Only the capture rate takes this value here, while the library's setter applies it
            // to both input and output.
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setUseStereoOutput(boolean useStereoOutput) {
            return this;
        }

        public Builder setUseStereoInput(boolean useStereoInput) {
            this.useStereoInput = useStereoInput;
            return this;
        }

        public Builder setAudioSource(int audioSource) {
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
            return this;
        }

        public Builder setAudioTrackAttributeCacheEnabled(boolean enabled) {
            return this;
        }

        public Builder setOpenSLESMode(int mode) {
            return this;
        }

        public Builder setOpenSLESPerformanceMode(int performanceMode) {
            return this;
        }

        public Builder setInitialCaptureMuteMs(int initialCaptureMuteMs) {
            return this;
        }

        public Builder setDelayEstimationEnabled(boolean enabled) {
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    /**
     * The context is dropped here, while the library's builder keeps it and gets the audio manager
     * from it.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    private final AudioRecordStateCallback audioRecordStateCallback;
    private boolean musicPlayout;
    private boolean speakerMute;
    private boolean released;
    private boolean recording;
    private int captureSampleRate;
    private int captureChannels;
    private int reportCacheSeconds;
    private long cachedPcmBytes;
    private long capturedUntilMs;
    private SpeakerDetectorConfig[] speakerDetectorConfigs;

    private JavaAudioDeviceModule(Builder builder) {
        audioRecordStateCallback = builder.audioRecordStateCallback;
        musicPlayout = builder.audioAttributes != null
                && builder.audioAttributes.getUsage() == AudioAttributes.USAGE_MEDIA;
        captureSampleRate = builder.sampleRate;
        captureChannels = builder.useStereoInput ? 2 : 1;
    }

    @Override
    public synchronized void setSpeakerMute(boolean mute) {
        speakerMute = mute;
    }

    @Override
    public void release() {
        selfStopRecording();
        synchronized (this) {
            released = true;
            speakerDetectorConfigs = null;
        }
    }

    /** Media usage (true) or voice-communication usage; true when the usage changed. */
    public synchronized boolean switchPlayout(boolean useMusic) {
        checkNotReleased();
        boolean changed = musicPlayout != useMusic;
        musicPlayout = useMusic;
        return changed;
    }

    /** No echo canceller runs, so no delay ever converges. */
    public int getAec3StableDelayBlocks() {
        return -1;
    }

    public void selfStartRecording(int sampleRate, int channels) {
        synchronized (this) {
            checkNotReleased();
            if (sampleRate <= 0 || (channels != 1 && channels != 2)) {
                throw new IllegalArgumentException("Invalid capture format: " + sampleRate + " Hz, " + channels + " channels");
            }
            if (recording) {
                return;
            }
            recording = true;
            captureSampleRate = sampleRate;
            captureChannels = channels;
            capturedUntilMs = System.nanoTime() / 1_000_000;
        }
        if (audioRecordStateCallback != null) {
            audioRecordStateCallback.onWebRtcAudioRecordStart();
        }
    }

    public void selfStopRecording() {
        synchronized (this) {
            if (!recording) {
                return;
            }
            captureIntoCache();
            recording = false;
        }
        if (audioRecordStateCallback != null) {
            audioRecordStateCallback.onWebRtcAudioRecordStop();
        }
    }

    /** Keeps the most recent seconds of capture; the cache starts empty. */
    public synchronized void enableReportCacheRecording(int seconds) {
        captureIntoCache();
        reportCacheSeconds = Math.max(0, seconds);
        cachedPcmBytes = 0;
    }

    public synchronized void disableReportCacheRecording() {
        reportCacheSeconds = 0;
        cachedPcmBytes = 0;
    }

    public synchronized int getCachedPcmSize() {
        captureIntoCache();
        return (int) cachedPcmBytes;
    }

    /** Copies the cached PCM (zeros) into a direct buffer; returns the bytes written. */
    public synchronized int exportCachedPcm(ByteBuffer buffer) {
        if (buffer == null || !buffer.isDirect()) {
            throw new IllegalArgumentException("exportCachedPcm needs a direct ByteBuffer");
        }
        captureIntoCache();
        int frameBytes = 2 * captureChannels;
        int bytes = (int) Math.min(cachedPcmBytes, buffer.remaining()) / frameBytes * frameBytes;
        for (int i = 0; i < bytes; i++) {
            buffer.put((byte) 0);
        }
        return bytes;
    }

    /** Silence never reaches a speech threshold, so the callbacks are kept but never called. */
    public synchronized void setSpeakerDetector(boolean enabled, int sampleRate, int vadFrameMs, int inputFrameMs,
                                                int vadMode, SpeakerDetectorConfig[] configs) {
        checkNotReleased();
        if (enabled && (configs == null || configs.length == 0)) {
            throw new IllegalArgumentException("Speaker detector needs at least one config");
        }
        speakerDetectorConfigs = enabled ? configs.clone() : null;
    }

    private void captureIntoCache() {
        long now = System.nanoTime() / 1_000_000;
        if (recording && reportCacheSeconds > 0) {
            long frameBytes = 2L * captureChannels;
            long capacity = (long) reportCacheSeconds * captureSampleRate * frameBytes;
            long captured = (now - capturedUntilMs) * captureSampleRate / 1000 * frameBytes;
            cachedPcmBytes = Math.min(capacity, cachedPcmBytes + captured);
        }
        capturedUntilMs = now;
    }

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("JavaAudioDeviceModule has been released.");
        }
    }
}
