// Stand-in for WebRTC's native engine (plain Java, no media).
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes peer connections whose observer callbacks all run, in order, on this factory's own
 * signaling thread.
 */
public class PeerConnectionFactory {
    public static class InitializationOptions {
        private final Loggable loggable;
        private final Logging.Severity loggableSeverity;

        private InitializationOptions(Loggable loggable, Logging.Severity loggableSeverity) {
            this.loggable = loggable;
            this.loggableSeverity = loggableSeverity;
        }

        /**
         * The context is dropped here, while the library's builder keeps the application context
         * it is given.
         */
        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            private Loggable loggable;
            private Logging.Severity loggableSeverity = Logging.Severity.LS_NONE;

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                // The flag is ignored here, while the library starts its internal tracer when it
                // is true.
                return this;
            }

            /** The trials select native behaviour, which the stand-in does not have. */
            public Builder setFieldTrials(String fieldTrials) {
                return this;
            }

            public Builder setInjectableLogger(Loggable loggable, Logging.Severity severity) {
                this.loggable = loggable;
                this.loggableSeverity = severity;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(loggable, loggableSeverity);
            }
        }
    }

    public static class Builder {
        private Builder() {
        }

        /** Capture and playout stay with the module; nothing here plays or records. */
        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            }
            return new PeerConnectionFactory();
        }
    }

    private static boolean initialized;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });
    private boolean disposed;

    private PeerConnectionFactory() {
    }

    /** Only the first call in a process takes effect, as in the native library. */
    public static synchronized void initialize(InitializationOptions options) {
        if (initialized) {
            return;
        }
        if (options.loggable != null) {
            Logging.injectLoggable(options.loggable, options.loggableSeverity);
        }
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    // The stand-in runs no audio processing, so none of the optional native modules is present.

    public static boolean isMicTouchDetectorSupported() {
        return false;
    }

    public static boolean isAecmSupported() {
        return false;
    }

    public static boolean isRnnNoiseSuppressionSupported() {
        return false;
    }

    public static boolean isSpeexDspSupported() {
        return false;
    }

    public synchronized PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                                            PeerConnection.Observer observer) {
        checkNotDisposed();
        if (rtcConfig == null || observer == null) {
            return null;
        }
        return new PeerConnection(signalingThread, rtcConfig, observer);
    }

    public synchronized AudioSource createAudioSource(MediaConstraints constraints) {
        checkNotDisposed();
        return new AudioSource(constraints);
    }

    public synchronized AudioTrack createAudioTrack(String id, AudioSource source) {
        checkNotDisposed();
        if (source == null || source.isDisposed()) {
            throw new IllegalArgumentException("AudioSource is null or disposed");
        }
        return new AudioTrack(id);
    }

    public RtpCapabilities getRtpSenderCapabilities(MediaStreamTrack.MediaType mediaType) {
        checkNotDisposed();
        return RtpCapabilities.forMedia(mediaType);
    }

    public RtpCapabilities getRtpReceiverCapabilities(MediaStreamTrack.MediaType mediaType) {
        checkNotDisposed();
        return RtpCapabilities.forMedia(mediaType);
    }

    /** No AEC dump is ever written, so there is nothing to stop. */
    public void stopAecDump() {
        checkNotDisposed();
    }

    public synchronized void dispose() {
        checkNotDisposed();
        disposed = true;
        // Callbacks already queued still run.
        signalingThread.shutdown();
    }

    private synchronized void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }
}
