package com.ixtefen.android.vodka.model;

/**
 * AEC3 parameter sets as '#'-joined key=value pairs of EchoCanceller3Config field paths.
 */
public final class VodkaAEC3Config {
    /**
     * WebRTC's own EchoCanceller3Config defaults for the delay and filter fields; the baseline the
     * algorithm dump diffs against.
     */
    public static final String WEBRTC_DEFAULT_AUDIO_AEC3_PARAM = String.join("#",
            "delay.default_delay=5",
            "delay.down_sampling_factor=4",
            "delay.num_filters=5",
            "delay.delay_headroom_samples=32",
            "delay.fixed_capture_delay_samples=0",
            "delay.delay_estimate_smoothing=0.7",
            "delay.delay_candidate_detection_threshold=0.2",
            "delay.detect_pre_echo=true",
            "delay.use_external_delay_estimator=false",
            "filter.refined.length_blocks=13",
            "filter.coarse.length_blocks=13",
            "filter.coarse.rate=0.7");

    /** Default of AUDIO_GOOG_AEC3_NEW_PARAM: the external delay estimator and 12 refined filter blocks. */
    public static final String AUDIO_GOOG_AEC3_NEW_PARAM =
            "delay.use_external_delay_estimator=true#filter.refined.length_blocks=12";

    private VodkaAEC3Config() {
    }
}
