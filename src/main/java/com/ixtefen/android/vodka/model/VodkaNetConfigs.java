/*
 * Holds the SDK's network, logging and audio settings as annotated fields, fills them from the
 * name/value list in a login response, and gives callers typed, range-checked values. updateData
 * resets every ConfigKey field to a fresh instance's value, records the COMPLEX-prefixed audio
 * keys in complexConfigOverrides, applies the plain keys by reflection, and then runs
 * sanitizeRuntimeOverrides and normalizeAudioConfigDependencies in that order. applyChannelEnvType
 * later lays the recorded overrides over the fields when the environment is COMPLEX, then
 * sanitizes again. Many settings are '#'-joined strings whose positions are set by their sanitize
 * method; getters re-split those strings on every call. The object is mutable with no
 * synchronization, and copy() returns a separate, sanitized instance.
 */
package com.ixtefen.android.vodka.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixtefen.android.vodka.model.unity.ChannelEnvType;
import com.ixtefen.android.vodka.utils.LogSanitizer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import protocommon.Common;

import protohttp.Http;

import timber.log.Timber;

/**
 * Every ConfigKey field is handled generically by reflection in resetToDefaults, applyConfigMap,
 * applyComplexConfigOverrides, copy and toConfigValueMap, so the annotation alone enrolls a new
 * setting in those paths. equals, hashCode and toString list their fields by hand, so each new
 * field has to be added to them separately.
 */
public class VodkaNetConfigs {

  /**
   * The prefix is the COMPLEX env value followed by "_AUDIO_". toBaseComplexConfigKey strips it
   * and prepends "AUDIO_", so a server name made of this prefix plus "NS_ALG" shadows
   * AUDIO_NS_ALG. Only keys that start with AUDIO_ can be overridden this way.
   */
  private static final String COMPLEX_AUDIO_CONFIG_PREFIX = ChannelEnvType.COMPLEX.getValue() + "_AUDIO_";

  /**
   * Ids are the numbers the server sends and formatConfigValue writes back, so changing a
   * constant's id changes what the server must send.
   */
  public enum AudioAecAlg {
    AEC3(0),
    HARDWARE(1),
    AECM(2),
    SPEEXDSP(3),
    AEC3_NEW(4),
    NONE(5);

    private final int id;

    AudioAecAlg(int id) {
      this.id = id;
    }

    public int getId() {
      return id;
    }

    /**
     * Linear scan over values(). Any id that is not listed, such as 9 or -1, yields AEC3 instead
     * of failing, so applyConfigValue never rejects an AUDIO_AEC_ALG number.
     */
    public static AudioAecAlg fromId(int id) {
      for (AudioAecAlg v : values()) {
        if (v.getId() == id) {
          return v;
        }
      }
      return AEC3;
    }
  }

  public enum AudioNsAlg {
    WEBRTC(0),
    HARDWARE(1),
    RNNOISE(2),
    SPEEXDSP(3),
    NONE(4),
    WEBRTC_RNNOISE(5);

    private final int id;

    AudioNsAlg(int id) {
      this.id = id;
    }

    public int getId() {
      return id;
    }

    /**
     * Unknown ids fall back to WEBRTC, which is also the AUDIO_NS_ALG field default.
     */
    public static AudioNsAlg fromId(int id) {
      for (AudioNsAlg v : values()) {
        if (v.getId() == id) {
          return v;
        }
      }
      return WEBRTC;
    }
  }

  public enum AudioAgcAlg {
    AGC2(0),
    AGC1(1),
    SPEEXDSP(2),
    NONE(3);

    private final int id;

    AudioAgcAlg(int id) {
      this.id = id;
    }

    public int getId() {
      return id;
    }

    /**
     * Unknown ids fall back to AGC2, which matches the AUDIO_AGC_ALG field default.
     */
    public static AudioAgcAlg fromId(int id) {
      for (AudioAgcAlg v : values()) {
        if (v.getId() == id) {
          return v;
        }
      }
      return AGC2;
    }
  }

  /**
   * No field holds this enum directly. Its number is the first '#' part of audioBuiltinVadParams
   * and is decoded by getAudioVadMode.
   */
  public enum AudioVadMode {
    NORMAL(0),
    LOW_BITRATE(1),
    AGGRESSIVE(2),
    VERY_AGGRESSIVE(3);

    private final int value;

    AudioVadMode(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    /**
     * Unknown values give AGGRESSIVE, so sanitizeBuiltinVadParams turns a mode of 7 into 2.
     */
    public static AudioVadMode fromValue(int value) {
      for (AudioVadMode v : values()) {
        if (v.getValue() == value) {
          return v;
        }
      }
      return AGGRESSIVE;
    }
  }

  public enum AudioNoiseSuppressionLevel {
    LOW(0),
    MODERATE(1),
    HIGH(2),
    VERY_HIGH(3);

    private final int value;

    AudioNoiseSuppressionLevel(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    /**
     * Unknown values give VERY_HIGH, not the MODERATE field default. A server value of 5 therefore
     * raises the level to VERY_HIGH.
     */
    public static AudioNoiseSuppressionLevel fromValue(int value) {
      for (AudioNoiseSuppressionLevel v : values()) {
        if (v.getValue() == value) {
          return v;
        }
      }
      return VERY_HIGH;
    }
  }

  /**
   * Raw comma-separated text, split on every call by getEventReportAddresses. It is null by
   * default, which yields an empty list.
   */
  @ConfigKey(value = "EVENT_REPORT_ADDRESS")
  private String eventReportAddress;

  @ConfigKey(value = "EVENT_REPORT_ENABLE")
  private boolean eventReportEnable = true;

  /**
   * Milliseconds. The 30000 default passes sanitizePositiveMs, but a value of zero, below zero or
   * above 300000 is replaced by 8000, not by 30000.
   */
  @ConfigKey(value = "EVENT_REPORT_INTERNAL")
  private int eventReportInternal = 30_000;

  @ConfigKey(value = "REPORT_ENABLE")
  private boolean reportEnable = true;

  /**
   * Parsed the same way as eventReportAddress, by getReportAddresses.
   */
  @ConfigKey(value = "REPORT_ADDRESS")
  private String reportAddress;

  // key: base config key, value: raw value of the matching COMPLEX override
  private final Map<String, String> complexConfigOverrides = new HashMap<>();

  /**
   * getLogName substitutes this same name when the field is null or empty.
   */
  @ConfigKey(value = "LOG_NAME")
  private String logName = "vodka_sdk";

  /**
   * Stored raw. sanitizeRuntimeOverrides and getLogLevel both pass it through
   * VodkaLogLevel.Companion.normalize.
   */
  @ConfigKey(value = "LOG_LEVEL")
  private int logLevel = VodkaLogLevel.Info.getValue();

  @ConfigKey(value = "LOG_MAX_FILE_MB")
  private int logMaxFileMb = 20;

  /**
   * Kept only within 2000..300000 ms, otherwise set to 5000. sanitizeTcpHeartbeatInternal reads
   * this value after it is sanitized, so it has to be sanitized first.
   */
  @ConfigKey(value = "TCP_TIMEOUT")
  private int tcpTimeout = 5_000;

  @ConfigKey(value = "TCP_RETRIES")
  private int tcpRetries = 8;

  /**
   * After both delays are range-checked, TCP_MAX_RETRY_DELAY_MS is raised to at least this value.
   */
  @ConfigKey(value = "TCP_RETRY_DELAY_MS")
  private int tcpRetryDelayMs = 1_000;

  @ConfigKey(value = "TCP_MAX_RETRY_DELAY_MS")
  private int tcpMaxRetryDelayMs = 10_000;

  @ConfigKey(value = "TCP_HEARTBEAT_INTERNAL")
  private int tcpHeartbeatInternal = 3_000;

  /**
   * sanitizeRuntimeOverrides does not touch this field. getAudioDataChannelPingIntervalMs replaces
   * zero or negative values with 15000 when read.
   */
  @ConfigKey(value = "AUDIO_DATA_CHANNEL_PING_INTERVAL_MS")
  private int audioDataChannelPingIntervalMs = 15_000;

  /**
   * Eight '#' parts, in the order sanitizeAudioIceParams reads them: connection timeout, writable
   * timeout, min writable checks, check interval, STUN keepalive, stable ping interval, candidate
   * network policy and the gathering flag.
   */
  @ConfigKey(value = "AUDIO_ICE_PARAM")
  private String audioIceParams = String.join("#", "2500", "5000", "5", "50", "10000", "2500", "0", "1");

  /**
   * Four parts: disconnected grace period, restart recovery timeout, restart failure retry delay
   * and max restart attempts, checked by sanitizeAudioIceRecoveryParams.
   */
  @ConfigKey(value = "AUDIO_ICE_RECOVERY_PARAM")
  private String audioIceRecoveryParams = String.join("#", "5000", "5000", "1000", "2");

  @ConfigKey(value = "AUDIO_ICE_BUNDLE_POLICY")
  private int audioIceBundlePolicy = 1;

  /**
   * Four parts, as read by sanitizeAudioDtlsParams: min and max auth packet interval, a session
   * lifetime of 86400000 ms, and the fingerprint count.
   */
  @ConfigKey(value = "AUDIO_DTLS_PARAM")
  private String audioDtlsParams = String.join("#", "50", "1500", "86400000", "4");

  /**
   * When this is AEC3_NEW, getAudioGoogAEC3Params returns the audioGoogAEC3NewParam set.
   */
  @ConfigKey(value = "AUDIO_AEC_ALG")
  private AudioAecAlg audioAecAlg = AudioAecAlg.AEC3;

  @ConfigKey(value = "AUDIO_AGC_ALG")
  private AudioAgcAlg audioAgcAlg = AudioAgcAlg.AGC2;

  @ConfigKey(value = "AUDIO_NS_ALG")
  private AudioNsAlg audioNsAlg = AudioNsAlg.WEBRTC;

  /**
   * '#'-joined key=value pairs. It is empty by default, and sanitizeKeyValueParams keeps it empty
   * when nothing parses.
   */
  @ConfigKey(value = "AUDIO_GOOG_AEC3_PARAM")
  private String audioGoogAEC3Param = "";

  /**
   * The default comes from VodkaAEC3Config. sanitizeKeyValueParams falls back to the same constant
   * when the value holds no valid pair.
   */
  @ConfigKey(value = "AUDIO_GOOG_AEC3_NEW_PARAM")
  private String audioGoogAEC3NewParam = VodkaAEC3Config.AUDIO_GOOG_AEC3_NEW_PARAM;

  @ConfigKey(value = "AUDIO_AEC3_APPEND_DELAY_MS")
  private int audioAec3AppendDelayMs = 0;

  @ConfigKey(value = "AUDIO_AEC3_LOCAL_DELAY_CACHE_ENABLE")
  private boolean audioAec3LocalDelayCacheEnable = false;

  /**
   * No upper bound applies. Only negative values are replaced, by 100, so the 200 default stays.
   */
  @ConfigKey(value = "AUDIO_FIXED_GAIN")
  private int audioFixedGain = 200;

  /**
   * Zero or below becomes 0, and anything positive is clamped into 50..100. The 100 default stays,
   * and 150 becomes 100.
   */
  @ConfigKey(value = "AUDIO_FIXED_GAIN_CEILING")
  private int audioFixedGainCeiling = 100;

  @ConfigKey(value = "AUDIO_INITIAL_CAPTURE_MUTE_MS")
  private int audioInitialCaptureMuteMs = 0;

  @ConfigKey(value = "AUDIO_GOOG_NOISE_SUPPRESSION")
  private boolean audioGoogNoiseSuppression = false;

  @ConfigKey(value = "AUDIO_GOOG_NOISE_SUPPRESSION_LEVEL")
  private AudioNoiseSuppressionLevel audioGoogNoiseSuppressionLevel = AudioNoiseSuppressionLevel.MODERATE;

  @ConfigKey(value = "AUDIO_GOOG_RNN_NOISE_SUPPRESSION")
  private boolean audioGoogRnnNoiseSuppression = false;

  /**
   * Parts are the VAD gate flag, VAD threshold, attenuation gain and grace ms. Sanitizing rewrites
   * the floats with Float.toString, so this default comes back unchanged, while ".5" is stored as
   * "0.5".
   */
  @ConfigKey(value = "AUDIO_GOOG_RNN_NOISE_SUPPRESSION_PARAMS")
  private String audioGoogRnnNoiseSuppressionParams = String.join("#", "0", "0.85", "0.05", "200");

  @ConfigKey(value = "AUDIO_GOOG_HOWLING_SUPPRESSION")
  private boolean audioGoogHowlingSuppression = false;

  /**
   * Seven parts. Because sanitizing rewrites the float parts, this default is stored as
   * "8.0#0.2#0.25#30#60#1.0#1500.0", with the same numbers.
   */
  @ConfigKey(value = "AUDIO_GOOG_HOWLING_SUPPRESSION_PARAMS")
  private String audioGoogHowlingSuppressionParams = String.join("#", "8", "0.20", "0.25", "30", "60", "1.0", "1500");

  @ConfigKey(value = "AUDIO_GOOG_TRANSIENT_SUPPRESSION")
  private boolean audioGoogTransientSuppression = true;

  /**
   * Parts are attenuation gain, spike ratio and hold frames. The sanitizer and getters use 0.08,
   * 2.0 and 5 instead, but only for a part that is missing or invalid.
   */
  @ConfigKey(value = "AUDIO_GOOG_TRANSIENT_SUPPRESSION_PARAMS")
  private String audioGoogTransientSuppressionParams = String.join("#", "0.03", "5", "3");

  @ConfigKey(value = "AUDIO_GOOG_MIC_TOUCH_DETECTOR")
  private boolean audioGoogMicTouchDetector = false;

  /**
   * Nine parts, in the order sanitizeMicTouchDetectorParams reads them, from duck gain to
   * periodicity threshold. 2000 is stored as "2000.0" after sanitizing.
   */
  @ConfigKey(value = "AUDIO_GOOG_MIC_TOUCH_DETECTOR_PARAMS")
  private String audioGoogMicTouchDetectorParams = String.join(
    "#", "0.1", "80", "200", "0.15", "0.25", "0.45", "2000", "80", "0.6"
  );

  @ConfigKey(value = "AUDIO_GOOG_HIGHPASS_FILTER")
  private boolean audioGoogHighpassFilter = true;

  @ConfigKey(value = "AUDIO_GOOG_CAPTURE_LOW_PASS_FILTER")
  private boolean audioGoogCaptureLowPassFilter = false;

  @ConfigKey(value = "AUDIO_GOOG_CAPTURE_LOW_PASS_FILTER_HZ")
  private int audioGoogCaptureLowPassFilterHz = 6000;

  @ConfigKey(value = "AUDIO_GOOG_AUTO_GAIN_CONTROL")
  private boolean audioGoogAutoGainControl = false;

  @ConfigKey(value = "AUDIO_GOOG_AUTO_GAIN_CONTROL2")
  private boolean audioGoogAutoGainControl2 = true;

  /**
   * Parts are the adaptive digital flag, input volume controller flag, headroom, max gain, initial
   * gain, max gain change per second and max output noise level.
   */
  @ConfigKey(value = "AUDIO_GOOG_AUTO_GAIN_CONTROL2_PARAMS")
  private String audioGoogAutoGainControl2Params = String.join(
    "#", "1", "0", "5", "15", "8", "20", "-60"
  );

  @ConfigKey(value = "AUDIO_GOOG_CAPTURE_LEVEL_ADJUSTMENT")
  private boolean audioGoogCaptureLevelAdjustment = false;

  @ConfigKey(value = "AUDIO_GOOG_CAPTURE_LEVEL_ADJUSTMENT_PARAMS")
  private String audioGoogCaptureLevelAdjustmentParams = String.join("#", "1.4", "1.0", "0", "255");

  /**
   * Parts are the AEC, NS and AGC flags, NS suppression dB, AGC level, AGC max gain dB and echo
   * filter length in ms.
   */
  @ConfigKey(value = "AUDIO_GOOG_SPEEX_DSP_PARAMS")
  private String audioGoogSpeexDspParams = String.join(
    "#", "0", "0", "0", "-25", "24000", "30", "200"
  );

  /**
   * Only 8000, 16000, 32000 and 48000 survive sanitizing. Any other rate is logged and becomes
   * 16000.
   */
  @ConfigKey(value = "AUDIO_OPUS_SAMPLE_RATE")
  private int audioOpusSampleRate = 16000;

  /**
   * Only 16000 and 48000 are accepted; anything else becomes 16000.
   */
  @ConfigKey(value = "AUDIO_OPUS_OUTPUT_SAMPLE_RATE")
  private int audioOpusOutputSampleRate = 16000;

  @ConfigKey(value = "AUDIO_OPUS_COMPLEXITY")
  private int audioOpusComplexity = 5;

  @ConfigKey(value = "AUDIO_OPUS_EXTERNAL_VAD_DTX_ENABLE")
  private boolean audioOpusExternalVadDtxEnable = false;

  /**
   * The key name differs from the field name. toConfigValueMap exports this value under
   * AUDIO_RECORDING_DURATION, and COMPLEX overrides also reach it through that key.
   */
  @ConfigKey(value = "AUDIO_RECORDING_DURATION")
  private int audioBufferDuration = 60_000;

  /**
   * This field and the ones below get no initializer. The constructor assigns them, and
   * resetToDefaults copies those assignments from a fresh instance like any other default.
   */
  @ConfigKey(value = "AUDIO_RTP_HEADER_EXTENSIONS")
  private String audioRtpHeaderExtensions;

  @ConfigKey(value = "AUDIO_REMOTE_SPEAKING_COUNT_INFO")
  private String audioRemoteSpeakingCountInfo;

  @ConfigKey(value = "AUDIO_SDP_COMPRESS_ENABLE")
  private boolean audioSdpCompressEnable;

  @ConfigKey(value = "AUDIO_OPUS_SDP_PARAMS")
  private String audioOpusSdpParams;

  @ConfigKey(value = "AUDIO_BUILTIN_VAD_PARAMS")
  private String audioBuiltinVadParams;

  @ConfigKey(value = "AUDIO_SPEAKING_VAD_PARAMS")
  private String audioSpeakingVadParams;

  @ConfigKey(value = "AUDIO_PCM_DUMP_ENABLE")
  private boolean audioPcmDumpEnable;

  @ConfigKey(value = "AUDIO_JITTER_BUFFER_PARAMS")
  private String audioJitterBufferParams;

  @ConfigKey(value = "AUDIO_DYNAMIC_FEC_ENABLE")
  private boolean audioDynamicFecEnable;

  @ConfigKey(value = "AUDIO_DYNAMIC_FEC_PARAMS")
  private String audioDynamicFecParams;

  @ConfigKey(value = "AUDIO_UPLINK_LOSS_SIM_ENABLE")
  private boolean audioUplinkLossSimEnable;

  @ConfigKey(value = "AUDIO_UPLINK_LOSS_SIM_PARAMS")
  private String audioUplinkLossSimParams;

  @ConfigKey(value = "AUDIO_AECM_PARAM")
  private String audioAecmParam;

  /**
   * The only float setting. applyConfigValue parses it with Float.parseFloat, and equals compares
   * it with Float.compare.
   */
  @ConfigKey(value = "AUDIO_PLAYOUT_BUFFER_SIZE_FACTOR")
  private float audioPlayoutBufferSizeFactor;

  @ConfigKey(value = "AUDIO_DEVICE_PERIODIC_STATS_ENABLE")
  private boolean audioDevicePeriodicStatsEnable;

  @ConfigKey(value = "AUDIO_TRACK_ATTRIBUTE_CACHE_ENABLE")
  private boolean audioTrackAttributeCacheEnable;

  /**
   * Values 0..2 are kept; any other value is logged and becomes 0.
   */
  @ConfigKey(value = "AUDIO_OPENSLES_MODE")
  private int audioOpenSLESMode;

  @ConfigKey(value = "AUDIO_OPENSLES_PERFORMANCE_MODE")
  private int audioOpenSLESPerformanceMode;

  /**
   * Kept when in 0..10. Any other value becomes 9, which audioRecordSourceName names UNPROCESSED.
   */
  @ConfigKey(value = "AUDIO_RECORD_SOURCE")
  private int audioRecordSource;

  /**
   * Zero by default. Negative values become zero, and there is no upper limit.
   */
  @ConfigKey(value = "STATS_SKIP_MEMBER_THRESHOLD")
  private int statsSkipMemberThreshold;

  @ConfigKey(value = "RTP_PACKET_LOG_ENABLE")
  private boolean rtpPacketLogEnable;

  @ConfigKey(value = "THREAD_WATCHDOG_ENABLE")
  private boolean threadWatchdogEnable;

  @ConfigKey(value = "THREAD_WATCHDOG_PARAMS")
  private String threadWatchdogParams;

  @ConfigKey(value = "AUDIO_ENCODER_QUEUE_DROP_ENABLE")
  private boolean audioEncoderQueueDropEnable;

  @ConfigKey(value = "AUDIO_ENCODER_QUEUE_DROP_PARAMS")
  private String audioEncoderQueueDropParams;

  @ConfigKey(value = "AUDIO_HEAP_TRIM_ENABLE")
  private boolean audioHeapTrimEnable;

  @ConfigKey(value = "AUDIO_HEAP_TRIM_PARAMS")
  private String audioHeapTrimParams;

  /**
   * Not sanitized when stored. getAudioWebRtcLogSeverity maps anything outside 0..4 to 2 when
   * read.
   */
  @ConfigKey(value = "AUDIO_WEBRTC_LOG_SEVERITY")
  private int audioWebRtcLogSeverity;

  /**
   * These carry no ConfigKey annotation, so they are never reset, copied, exported, overridden or
   * set from the server. equals and hashCode still list them.
   */
  private final int audioChannelCount = 1;
  private final int audioFrameSizeMs = 10;
  private final int audioBitRate = 16000;
  private final int audioPayloadType = 111;

  /**
   * Sets the defaults for fields declared without an initializer. Nothing here is sanitized: a
   * plain new instance keeps these strings as written until copy, updateData or
   * applyChannelEnvType runs sanitizeRuntimeOverrides.
   */
  public VodkaNetConfigs() {
    audioRtpHeaderExtensions = String.join("#", "0", "0", "0");
    audioRemoteSpeakingCountInfo = String.join("#", "3", "7");
    audioSdpCompressEnable = true;
    audioOpusSdpParams = String.join("#", "20", "48000", "24000", "0", "0", "0", "1", "-1");
    audioBuiltinVadParams = String.join("#", "3", "10", "6", "35");
    audioSpeakingVadParams = String.join("#", "10", "45", "500");
    audioPcmDumpEnable = false;
    audioJitterBufferParams = String.join("#", "25", "0", "600", "0", "10000");
    audioDynamicFecEnable = false;
    audioDynamicFecParams = String.join("#", "5", "2", "0");
    audioUplinkLossSimEnable = false;
    audioUplinkLossSimParams = String.join("#", "10", "1");
    audioAecmParam = String.join("#", "2", "0");
    audioPlayoutBufferSizeFactor = 1.5f;
    audioDevicePeriodicStatsEnable = false;
    audioTrackAttributeCacheEnable = true;
    audioOpenSLESMode = 0;
    audioOpenSLESPerformanceMode = 1;
    // 7 is VOICE_COMMUNICATION in audioRecordSourceName and lies inside isValidAudioRecordSource,
    // so it survives sanitizing. Only invalid values are replaced, and they become 9.
    audioRecordSource = 7;
    statsSkipMemberThreshold = 0;
    rtpPacketLogEnable = false;
    threadWatchdogEnable = false;
    threadWatchdogParams = String.join("#", "1000", "3000", "5000");
    audioEncoderQueueDropEnable = false;
    audioEncoderQueueDropParams = "300";
    audioHeapTrimEnable = false;
    audioHeapTrimParams = "10000";
    // 2 is LS_WARNING in webRtcLogSeverityName, the same value getAudioWebRtcLogSeverity returns
    // for an out-of-range severity.
    audioWebRtcLogSeverity = 2;
  }

  /**
   * Brings every stored value back into its accepted range or format, in place. Every caller runs
   * this after fields change and before normalizeAudioConfigDependencies. Several steps below
   * depend on values fixed by earlier steps.
   */
  private void sanitizeRuntimeOverrides() {
    logLevel = VodkaLogLevel.Companion.normalize(logLevel);
    logMaxFileMb = sanitizeLogMaxFileMb(logMaxFileMb);
    // Values outside 1..300000 become 8000, so the 30000 field default survives only because it is
    // already in range.
    eventReportInternal = sanitizePositiveMs(eventReportInternal, 8_000);
    tcpTimeout = sanitizeTcpTimeout(tcpTimeout);
    tcpRetryDelayMs = sanitizePositiveMs(tcpRetryDelayMs, 1_000);
    tcpMaxRetryDelayMs = sanitizePositiveMs(tcpMaxRetryDelayMs, 10_000);
    // Example: a retry delay of 5000 and a max delay of 2000 both pass their range checks, and
    // then the max is raised to 5000. The max therefore never ends below the base delay.
    tcpMaxRetryDelayMs = Math.max(tcpRetryDelayMs, tcpMaxRetryDelayMs);
    // Uses the tcpTimeout sanitized a few lines above. Moving this call earlier would compare the
    // heartbeat against an unchecked timeout.
    tcpHeartbeatInternal = sanitizeTcpHeartbeatInternal(tcpHeartbeatInternal, tcpTimeout);
    // Negative retry counts become 0; there is no upper limit.
    tcpRetries = Math.max(0, tcpRetries);
    // The ICE, recovery and DTLS strings are rebuilt in full. Missing or invalid parts get the
    // sanitizer's defaults, which are not always the field defaults.
    audioIceParams = sanitizeAudioIceParams(audioIceParams);
    audioIceRecoveryParams = sanitizeAudioIceRecoveryParams(audioIceRecoveryParams);
    audioDtlsParams = sanitizeAudioDtlsParams(audioDtlsParams);
    audioIceBundlePolicy = sanitizeAudioIceBundlePolicy(audioIceBundlePolicy);
    // Reformats the pair lists. An unparseable AEC3 list becomes empty, while the AEC3_NEW list
    // falls back to its VodkaAEC3Config default.
    audioGoogAEC3Param = sanitizeKeyValueParams(audioGoogAEC3Param, "");
    audioGoogAEC3NewParam = sanitizeKeyValueParams(
        audioGoogAEC3NewParam,
        VodkaAEC3Config.AUDIO_GOOG_AEC3_NEW_PARAM);
    // These float-bearing strings are rewritten through Float.toString, so the stored text can
    // differ from what the server sent even when the numbers are the same.
    audioGoogRnnNoiseSuppressionParams = sanitizeRnnNoiseSuppressionParams(audioGoogRnnNoiseSuppressionParams);
    audioGoogHowlingSuppressionParams = sanitizeHowlingSuppressionParams(audioGoogHowlingSuppressionParams);
    audioGoogTransientSuppressionParams = sanitizeTransientSuppressionParams(audioGoogTransientSuppressionParams);
    audioGoogMicTouchDetectorParams = sanitizeMicTouchDetectorParams(audioGoogMicTouchDetectorParams);
    audioGoogAutoGainControl2Params = sanitizeAutoGainControl2Params(audioGoogAutoGainControl2Params);
    audioGoogSpeexDspParams = sanitizeSpeexDspParams(audioGoogSpeexDspParams);
    // Sample rates are checked against fixed sets rather than ranges, and a rejected rate is
    // logged.
    audioOpusSampleRate = sanitizeOpusSampleRate(audioOpusSampleRate);
    audioOpusOutputSampleRate = sanitizeOpusOutputSampleRate(audioOpusOutputSampleRate);
    // Complexity is clamped rather than replaced: -3 gives 0 and 12 gives 10.
    audioOpusComplexity = sanitizeOpusComplexity(audioOpusComplexity);
    audioBufferDuration = sanitizeAudioBufferDuration(audioBufferDuration);
    audioOpusSdpParams = sanitizeOpusSdpParams(audioOpusSdpParams);
    audioRtpHeaderExtensions = sanitizeRtpHeaderExtensions(audioRtpHeaderExtensions);
    audioRemoteSpeakingCountInfo = sanitizeRemoteSpeakingCountInfo(audioRemoteSpeakingCountInfo);
    audioBuiltinVadParams = sanitizeBuiltinVadParams(audioBuiltinVadParams);
    audioSpeakingVadParams = sanitizeSpeakingVadParams(audioSpeakingVadParams);
    audioJitterBufferParams = sanitizeJitterBufferParams(audioJitterBufferParams);
    audioDynamicFecParams = sanitizeDynamicFecParams(audioDynamicFecParams);
    audioUplinkLossSimParams = sanitizeUplinkLossSimParams(audioUplinkLossSimParams);
    audioAecmParam = sanitizeAecmParam(audioAecmParam);
    audioAec3AppendDelayMs = sanitizeAec3AppendDelayMs(audioAec3AppendDelayMs);
    audioGoogCaptureLowPassFilterHz = sanitizeCaptureLowPassFilterHz(audioGoogCaptureLowPassFilterHz);
    audioFixedGain = sanitizeAudioFixedGain(audioFixedGain);
    // The gain ceiling and the initial capture mute are clamped, not reset. A ceiling of 30 gives
    // 50, and a mute of 900 ms gives 500.
    audioFixedGainCeiling = sanitizeAudioFixedGainCeiling(audioFixedGainCeiling);
    audioInitialCaptureMuteMs = sanitizeAudioInitialCaptureMuteMs(audioInitialCaptureMuteMs);
    // These three are replaced by fixed values with a warning when out of range: the record source
    // by 9, the OpenSL ES mode by 0 and the performance mode by 1.
    audioRecordSource = sanitizeAudioRecordSource(audioRecordSource);
    audioOpenSLESMode = sanitizeAudioOpenSLESMode(audioOpenSLESMode);
    audioOpenSLESPerformanceMode = sanitizeAudioOpenSLESPerformanceMode(audioOpenSLESPerformanceMode);
    audioPlayoutBufferSizeFactor = sanitizePlayoutBufferSizeFactor(audioPlayoutBufferSizeFactor);
    audioGoogCaptureLevelAdjustmentParams =
        sanitizeCaptureLevelAdjustmentParams(audioGoogCaptureLevelAdjustmentParams);
    threadWatchdogParams = sanitizeThreadWatchdogParams(threadWatchdogParams);
    audioEncoderQueueDropParams = sanitizeAudioEncoderQueueDropParams(audioEncoderQueueDropParams);
    audioHeapTrimParams = sanitizeAudioHeapTrimParams(audioHeapTrimParams);
    // The boolean flags, the enum fields, audioDataChannelPingIntervalMs and
    // audioWebRtcLogSeverity are not handled here. Enum ids are resolved when parsed, and the last
    // two are corrected by their getters.
    statsSkipMemberThreshold = sanitizeStatsSkipMemberThreshold(statsSkipMemberThreshold);
  }

  /**
   * Keeps only the first '#' part, as the max latency, and drops any further parts. Missing or
   * non-numeric input quietly gives 300, while a parsed value outside 50..5000 is logged and
   * replaced: "20" becomes "300".
   */
  private String sanitizeAudioEncoderQueueDropParams(String rawParams) {
    String[] parts = splitParams(rawParams);
    int maxLatencyMs = intAt(parts, 0, 300);
    if (maxLatencyMs < 50 || maxLatencyMs > 5_000) {
      Timber.w(
          "Invalid AUDIO_ENCODER_QUEUE_DROP_PARAMS maxLatencyMs=%d, fallback to 300",
          maxLatencyMs);
      maxLatencyMs = 300;
    }
    return String.valueOf(maxLatencyMs);
  }

  /**
   * Rebuilds heartbeat, stall threshold and re-dump interval, each range-checked against its own
   * default. The stall threshold must exceed the heartbeat; if it does not, it becomes three
   * heartbeats capped at 60000, so "5000#3000#5000" becomes "5000#15000#5000".
   */
  private String sanitizeThreadWatchdogParams(String rawParams) {
    String[] parts = splitParams(rawParams);
    int heartbeatMs = intInRangeAt(parts, 0, 1_000, 200, 10_000);
    int stallThresholdMs = intInRangeAt(parts, 1, 3_000, 500, 60_000);
    if (stallThresholdMs <= heartbeatMs) {
      stallThresholdMs = Math.min(60_000, heartbeatMs * 3);
    }
    int reDumpIntervalMs = intInRangeAt(parts, 2, 5_000, 1_000, 10 * 60_000);
    return heartbeatMs + "#" + stallThresholdMs + "#" + reDumpIntervalMs;
  }

  /**
   * "0" is returned before the range check, because 0 lies outside 1000..3600000 and would
   * otherwise be replaced. Missing or non-numeric input gives 10000 through intAt, and "500" is
   * logged and becomes "10000".
   */
  private String sanitizeAudioHeapTrimParams(String rawParams) {
    String[] parts = splitParams(rawParams);
    int intervalMs = intAt(parts, 0, 10_000);
    if (intervalMs == 0) {
      return "0";
    }
    if (intervalMs < 1_000 || intervalMs > 60 * 60_000) {
      Timber.w("Invalid AUDIO_HEAP_TRIM_PARAMS intervalMs=%d, fallback to 10000", intervalMs);
      intervalMs = 10_000;
    }
    return String.valueOf(intervalMs);
  }

  /**
   * audioGoogAEC3Param is left as the server sent it, so a COMPLEX override that switches the
   * algorithm back to AEC3 still finds the AEC3 set; getAudioGoogAEC3Params picks the AEC3_NEW
   * set while AEC3_NEW is selected.
   */
  private void normalizeAudioConfigDependencies() {
  }

  /**
   * Restores every ConfigKey field from a newly built instance, which carries the initializer and
   * constructor defaults, and drops any collected COMPLEX overrides. Unannotated fields are left
   * alone. The restored values are unsanitized, so every caller runs sanitizeRuntimeOverrides
   * afterwards.
   */
  private void resetToDefaults() {
    complexConfigOverrides.clear();
    VodkaNetConfigs defaults = new VodkaNetConfigs();
    for (Field field : VodkaNetConfigs.class.getDeclaredFields()) {
      if (field.getAnnotation(ConfigKey.class) == null) {
        continue;
      }
      // Needed because every config field is private. If a set fails, it is logged and that field
      // keeps its previous value.
      field.setAccessible(true);
      try {
        field.set(this, field.get(defaults));
      } catch (IllegalAccessException e) {
        Timber.w(e, "Failed to reset field '%s' to default", field.getName());
      }
    }
  }

  /**
   * Copies each annotated field from the server map, using its ConfigKey name. Keys that are
   * absent or map to null leave the field at the default set by resetToDefaults, and map keys with
   * no matching field are ignored. Parse failures are logged inside applyConfigValue, and the
   * field keeps its default.
   */
  private void applyConfigMap(Map<String, Common.SDK.Value> configMap) {
    for (Field field : VodkaNetConfigs.class.getDeclaredFields()) {
      ConfigKey annotation = field.getAnnotation(ConfigKey.class);
      if (annotation == null) {
        continue;
      }
      String key = annotation.value();
      if (!configMap.containsKey(key)) {
        continue;
      }
      Common.SDK.Value protoValue = configMap.get(key);
      if (protoValue == null) {
        continue;
      }
      applyConfigValue(field, key, protoValue.getValue());
    }
  }

  /**
   * Records server entries whose names carry the COMPLEX audio prefix, keyed by the base config
   * key they shadow, for a later applyChannelEnvType(COMPLEX). Entries that map to no known key
   * are dropped. Clearing first means overrides from an earlier response never carry into this
   * one.
   */
  private void collectComplexConfigOverrides(Map<String, Common.SDK.Value> configMap) {
    complexConfigOverrides.clear();
    for (Map.Entry<String, Common.SDK.Value> entry : configMap.entrySet()) {
      String baseKey = toBaseComplexConfigKey(entry.getKey());
      if (baseKey == null || entry.getValue() == null) {
        continue;
      }
      // The raw string is kept as is and is parsed and sanitized only when applied.
      complexConfigOverrides.put(baseKey, entry.getValue().getValue());
    }
    if (!complexConfigOverrides.isEmpty()) {
      Timber.d("Collected %d %s complex config overrides: %s",
          complexConfigOverrides.size(), COMPLEX_AUDIO_CONFIG_PREFIX,
          complexConfigOverrides.keySet());
    }
  }

  /**
   * Returns the base key, or null when the name lacks the prefix, has nothing after it, or names
   * no annotated field. The prefix plus "AEC_ALG" gives "AUDIO_AEC_ALG", which exists; the prefix
   * plus "FOO" gives "AUDIO_FOO", which does not, so the result is null.
   */
  private String toBaseComplexConfigKey(String configKey) {
    if (TextUtils.isEmpty(configKey) || !configKey.startsWith(COMPLEX_AUDIO_CONFIG_PREFIX)) {
      return null;
    }
    String suffix = configKey.substring(COMPLEX_AUDIO_CONFIG_PREFIX.length());
    if (TextUtils.isEmpty(suffix)) {
      return null;
    }
    String baseKey = "AUDIO_" + suffix;
    return hasConfigKey(baseKey) ? baseKey : null;
  }

  /**
   * Linear search over the declared fields' annotations, run once for each server entry that
   * carries the prefix.
   */
  private boolean hasConfigKey(String key) {
    for (Field field : VodkaNetConfigs.class.getDeclaredFields()) {
      ConfigKey annotation = field.getAnnotation(ConfigKey.class);
      if (annotation != null && annotation.value().equals(key)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Parses each recorded override into its field, on top of whatever the fields hold now. Nothing
   * here undoes it: a later SIMPLE call leaves the overridden values in place until updateData
   * resets them. The logged count includes only overrides that parsed.
   */
  private void applyComplexConfigOverrides() {
    if (complexConfigOverrides.isEmpty()) {
      return;
    }
    int appliedCount = 0;
    for (Field field : VodkaNetConfigs.class.getDeclaredFields()) {
      ConfigKey annotation = field.getAnnotation(ConfigKey.class);
      if (annotation == null) {
        continue;
      }
      String key = annotation.value();
      if (!complexConfigOverrides.containsKey(key)) {
        continue;
      }
      // A failed parse leaves the field at its current value and is not counted.
      if (applyConfigValue(field, key, complexConfigOverrides.get(key))) {
        appliedCount++;
      }
    }
    Timber.d("Applied %d %s complex config overrides", appliedCount, COMPLEX_AUDIO_CONFIG_PREFIX);
  }

  /**
   * Parses one raw string by the field's Java type and stores it, returning true on success.
   * Booleans go through parseBooleanConfigValue. Ints and enum ids use Integer.parseInt, which
   * does not trim, so " 5" fails. Empty strings are refused for String fields, which keep their
   * current value. Any exception is logged and reported as false.
   */
  private boolean applyConfigValue(Field field, String key, String rawValue) {
    field.setAccessible(true);
    try {
      Class<?> type = field.getType();
      if (type == boolean.class) {
        field.setBoolean(this, parseBooleanConfigValue(rawValue));
      } else if (type == int.class) {
        field.setInt(this, Integer.parseInt(rawValue));
      } else if (type == float.class) {
        field.setFloat(this, Float.parseFloat(rawValue));
      } else if (type == String.class) {
        if (TextUtils.isEmpty(rawValue)) {
          return false;
        }
        field.set(this, rawValue);
      } else if (type.isEnum()) {
        // resolveEnum maps unknown ids to each enum's fallback constant, so null only comes back
        // for an enum type it does not list.
        Enum enumValue = resolveEnum(type, Integer.parseInt(rawValue));
        if (enumValue == null) {
          return false;
        }
        field.set(this, enumValue);
      }
      return true;
    } catch (Exception e) {
      Timber.w(e, "Failed to parse config key '%s' for field '%s'", key, field.getName());
      return false;
    }
  }

  /**
   * Example: "1" and " 1 " give true, "0" gives false, "TRUE" gives true through
   * Boolean.parseBoolean, and "yes" or "2" give false. Null or empty input is false.
   */
  private static boolean parseBooleanConfigValue(String rawValue) {
    if (TextUtils.isEmpty(rawValue)) {
      return false;
    }
    String trimmed = rawValue.trim();
    if ("1".equals(trimmed)) {
      return true;
    }
    if ("0".equals(trimmed)) {
      return false;
    }
    return Boolean.parseBoolean(trimmed);
  }

  /**
   * Splits on commas, trims each piece and drops empty ones, so "a, ,b," yields [a, b]. Each call
   * returns a new unmodifiable list; null or empty input gives the shared empty list.
   */
  private static List<String> parseAddressList(String rawAddresses) {
    if (TextUtils.isEmpty(rawAddresses)) {
      return Collections.emptyList();
    }
    String[] split = rawAddresses.split(",");
    List<String> list = new ArrayList<>(split.length);
    for (String item : split) {
      if (TextUtils.isEmpty(item)) {
        continue;
      }
      String trimmed = item.trim();
      if (TextUtils.isEmpty(trimmed)) {
        continue;
      }
      list.add(trimmed);
    }
    return Collections.unmodifiableList(list);
  }

  /**
   * Dispatches on the enum class to that enum's own lookup. Every listed lookup returns a fallback
   * constant for unknown ids rather than null.
   */
  private static Enum resolveEnum(@NonNull Class<?> enumClass, int id) {
    if (enumClass == AudioAecAlg.class) {
      return AudioAecAlg.fromId(id);
    } else if (enumClass == AudioAgcAlg.class) {
      return AudioAgcAlg.fromId(id);
    } else if (enumClass == AudioNsAlg.class) {
      return AudioNsAlg.fromId(id);
    } else if (enumClass == AudioVadMode.class) {
      return AudioVadMode.fromValue(id);
    } else if (enumClass == AudioNoiseSuppressionLevel.class) {
      return AudioNoiseSuppressionLevel.fromValue(id);
    }
    return null;
  }

  /**
   * Compares every field, including complexConfigOverrides and the fixed constants, so two configs
   * holding different collected overrides are unequal even when their applied values match.
   * logName is compared through getLogName, which makes null, empty and "vodka_sdk" equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    VodkaNetConfigs that = (VodkaNetConfigs) o;
    return
        eventReportEnable == that.eventReportEnable &&
        eventReportInternal == that.eventReportInternal &&
        reportEnable == that.reportEnable &&
        Objects.equals(getLogName(), that.getLogName()) &&
        logLevel == that.logLevel &&
        logMaxFileMb == that.logMaxFileMb &&
        tcpTimeout == that.tcpTimeout &&
        tcpRetries == that.tcpRetries &&
        tcpRetryDelayMs == that.tcpRetryDelayMs &&
        tcpMaxRetryDelayMs == that.tcpMaxRetryDelayMs &&
        tcpHeartbeatInternal == that.tcpHeartbeatInternal &&
        audioDataChannelPingIntervalMs == that.audioDataChannelPingIntervalMs &&
        Objects.equals(audioIceParams, that.audioIceParams) &&
        Objects.equals(audioIceRecoveryParams, that.audioIceRecoveryParams) &&
        audioIceBundlePolicy == that.audioIceBundlePolicy &&
        Objects.equals(audioDtlsParams, that.audioDtlsParams) &&
        audioAecAlg == that.audioAecAlg &&
        audioAgcAlg == that.audioAgcAlg &&
        audioNsAlg == that.audioNsAlg &&
        Objects.equals(audioGoogAEC3Param, that.audioGoogAEC3Param) &&
        Objects.equals(audioGoogAEC3NewParam, that.audioGoogAEC3NewParam) &&
        audioAec3AppendDelayMs == that.audioAec3AppendDelayMs &&
        audioAec3LocalDelayCacheEnable == that.audioAec3LocalDelayCacheEnable &&
        audioFixedGain == that.audioFixedGain &&
        audioFixedGainCeiling == that.audioFixedGainCeiling &&
        audioInitialCaptureMuteMs == that.audioInitialCaptureMuteMs &&
        audioGoogNoiseSuppression == that.audioGoogNoiseSuppression &&
        audioGoogNoiseSuppressionLevel == that.audioGoogNoiseSuppressionLevel &&
        audioGoogRnnNoiseSuppression == that.audioGoogRnnNoiseSuppression &&
        Objects.equals(audioGoogRnnNoiseSuppressionParams, that.audioGoogRnnNoiseSuppressionParams) &&
        audioGoogHowlingSuppression == that.audioGoogHowlingSuppression &&
        Objects.equals(audioGoogHowlingSuppressionParams, that.audioGoogHowlingSuppressionParams) &&
        audioGoogTransientSuppression == that.audioGoogTransientSuppression &&
        Objects.equals(audioGoogTransientSuppressionParams, that.audioGoogTransientSuppressionParams) &&
        audioGoogMicTouchDetector == that.audioGoogMicTouchDetector &&
        Objects.equals(audioGoogMicTouchDetectorParams, that.audioGoogMicTouchDetectorParams) &&
        audioGoogHighpassFilter == that.audioGoogHighpassFilter &&
        audioGoogCaptureLowPassFilter == that.audioGoogCaptureLowPassFilter &&
        audioGoogCaptureLowPassFilterHz == that.audioGoogCaptureLowPassFilterHz &&
        audioGoogAutoGainControl == that.audioGoogAutoGainControl &&
        audioGoogAutoGainControl2 == that.audioGoogAutoGainControl2 &&
        Objects.equals(audioGoogAutoGainControl2Params, that.audioGoogAutoGainControl2Params) &&
        Objects.equals(audioGoogSpeexDspParams, that.audioGoogSpeexDspParams) &&
        audioGoogCaptureLevelAdjustment == that.audioGoogCaptureLevelAdjustment &&
        Objects.equals(audioGoogCaptureLevelAdjustmentParams, that.audioGoogCaptureLevelAdjustmentParams) &&
        audioOpusSampleRate == that.audioOpusSampleRate &&
        audioOpusOutputSampleRate == that.audioOpusOutputSampleRate &&
        audioOpusComplexity == that.audioOpusComplexity &&
        audioOpusExternalVadDtxEnable == that.audioOpusExternalVadDtxEnable &&
        audioBufferDuration == that.audioBufferDuration &&
        Objects.equals(audioRemoteSpeakingCountInfo, that.audioRemoteSpeakingCountInfo) &&
        audioSdpCompressEnable == that.audioSdpCompressEnable &&
        audioChannelCount == that.audioChannelCount &&
        audioFrameSizeMs == that.audioFrameSizeMs &&
        audioBitRate == that.audioBitRate &&
        audioPayloadType == that.audioPayloadType &&
        Objects.equals(audioOpusSdpParams, that.audioOpusSdpParams) &&
        Objects.equals(audioRtpHeaderExtensions, that.audioRtpHeaderExtensions) &&
        audioPcmDumpEnable == that.audioPcmDumpEnable &&
        Objects.equals(audioBuiltinVadParams, that.audioBuiltinVadParams) &&
        Objects.equals(audioSpeakingVadParams, that.audioSpeakingVadParams) &&
        Objects.equals(audioJitterBufferParams, that.audioJitterBufferParams) &&
        audioDynamicFecEnable == that.audioDynamicFecEnable &&
        Objects.equals(audioDynamicFecParams, that.audioDynamicFecParams) &&
        audioUplinkLossSimEnable == that.audioUplinkLossSimEnable &&
        Objects.equals(audioUplinkLossSimParams, that.audioUplinkLossSimParams) &&
        Objects.equals(audioAecmParam, that.audioAecmParam) &&
        Float.compare(audioPlayoutBufferSizeFactor, that.audioPlayoutBufferSizeFactor) == 0 &&
        audioDevicePeriodicStatsEnable == that.audioDevicePeriodicStatsEnable &&
        audioTrackAttributeCacheEnable == that.audioTrackAttributeCacheEnable &&
        audioOpenSLESMode == that.audioOpenSLESMode &&
        audioOpenSLESPerformanceMode == that.audioOpenSLESPerformanceMode &&
        audioRecordSource == that.audioRecordSource &&
        statsSkipMemberThreshold == that.statsSkipMemberThreshold &&
        rtpPacketLogEnable == that.rtpPacketLogEnable &&
        threadWatchdogEnable == that.threadWatchdogEnable &&
        Objects.equals(threadWatchdogParams, that.threadWatchdogParams) &&
        audioEncoderQueueDropEnable == that.audioEncoderQueueDropEnable &&
        Objects.equals(audioEncoderQueueDropParams, that.audioEncoderQueueDropParams) &&
        audioHeapTrimEnable == that.audioHeapTrimEnable &&
        Objects.equals(audioHeapTrimParams, that.audioHeapTrimParams) &&
        audioWebRtcLogSeverity == that.audioWebRtcLogSeverity &&
        Objects.equals(eventReportAddress, that.eventReportAddress) &&
        Objects.equals(reportAddress, that.reportAddress) &&
        Objects.equals(complexConfigOverrides, that.complexConfigOverrides);
  }

  /**
   * Hashes the same fields equals compares, including getLogName. The float is boxed to Float,
   * whose hash agrees with the Float.compare used in equals: NaN matches NaN, while 0.0 and -0.0
   * differ.
   */
  @Override
  public int hashCode() {
    return Objects.hash(
        eventReportAddress,
        eventReportEnable,
        eventReportInternal,
        reportEnable,
        reportAddress,
        getLogName(),
        logLevel,
        logMaxFileMb,
        tcpTimeout,
        tcpRetries,
        tcpRetryDelayMs,
        tcpMaxRetryDelayMs,
        tcpHeartbeatInternal,
        audioDataChannelPingIntervalMs,
        audioIceParams,
        audioIceRecoveryParams,
        audioIceBundlePolicy,
        audioDtlsParams,
        audioAecAlg,
        audioAgcAlg,
        audioNsAlg,
        audioGoogAEC3Param,
        audioGoogAEC3NewParam,
        audioAec3AppendDelayMs,
        audioAec3LocalDelayCacheEnable,
        audioFixedGain,
        audioFixedGainCeiling,
        audioInitialCaptureMuteMs,
        audioGoogNoiseSuppression,
        audioGoogNoiseSuppressionLevel,
        audioGoogRnnNoiseSuppression,
        audioGoogRnnNoiseSuppressionParams,
        audioGoogHowlingSuppression,
        audioGoogHowlingSuppressionParams,
        audioGoogTransientSuppression,
        audioGoogTransientSuppressionParams,
        audioGoogMicTouchDetector,
        audioGoogMicTouchDetectorParams,
        audioGoogHighpassFilter,
        audioGoogCaptureLowPassFilter,
        audioGoogCaptureLowPassFilterHz,
        audioGoogAutoGainControl,
        audioGoogAutoGainControl2,
        audioGoogAutoGainControl2Params,
        audioGoogSpeexDspParams,
        audioGoogCaptureLevelAdjustment,
        audioGoogCaptureLevelAdjustmentParams,
        audioOpusSampleRate,
        audioOpusOutputSampleRate,
        audioOpusComplexity,
        audioOpusExternalVadDtxEnable,
        audioBufferDuration,
        audioRemoteSpeakingCountInfo,
        audioSdpCompressEnable,
        audioChannelCount,
        audioFrameSizeMs,
        audioBitRate,
        audioPayloadType,
        audioOpusSdpParams,
        audioRtpHeaderExtensions,
        audioPcmDumpEnable,
        audioBuiltinVadParams,
        audioSpeakingVadParams,
        audioJitterBufferParams,
        audioDynamicFecEnable,
        audioDynamicFecParams,
        audioUplinkLossSimEnable,
        audioUplinkLossSimParams,
        audioAecmParam,
        audioPlayoutBufferSizeFactor,
        audioDevicePeriodicStatsEnable,
        audioTrackAttributeCacheEnable,
        audioOpenSLESMode,
        audioOpenSLESPerformanceMode,
        audioRecordSource,
        statsSkipMemberThreshold,
        rtpPacketLogEnable,
        threadWatchdogEnable,
        threadWatchdogParams,
        audioEncoderQueueDropEnable,
        audioEncoderQueueDropParams,
        audioHeapTrimEnable,
        audioHeapTrimParams,
        audioWebRtcLogSeverity,
        complexConfigOverrides);
  }

  /**
   * Rebuilds "initial#max". A missing initial becomes 3, an initial below 1 becomes 4, and both
   * parts are capped at 16; a missing or non-positive max becomes 0. Example: "0#20" gives "4#16",
   * while the default "3#7" stays as is.
   */
  private String sanitizeRemoteSpeakingCountInfo(String rawParams) {
    String[] parts = splitParams(rawParams);
    int initialCount = sanitizeInitialRemoteSpeakingCount(intAt(parts, 0, 3));
    int maxDynamicCount = sanitizeMaxRemoteSpeakingCount(intAt(parts, 1, 0));
    return initialCount + "#" + maxDynamicCount;
  }

  private int sanitizeInitialRemoteSpeakingCount(int count) {
    if (count < 1) {
      return 4;
    }
    return Math.min(count, 16);
  }

  private int sanitizeMaxRemoteSpeakingCount(int count) {
    if (count <= 0) {
      return 0;
    }
    return Math.min(count, 16);
  }

  /**
   * Rebuilds mode, frame ms, speech threshold and silence threshold. Example: "7#15#0#5" gives
   * "2#10#60#5". Mode 7 is unknown and becomes AGGRESSIVE (2), 15 ms is not 10, 20 or 30, and a
   * speech threshold below 1 becomes 60.
   */
  private String sanitizeBuiltinVadParams(String rawParams) {
    String[] parts = splitParams(rawParams);
    int modeValue = intAt(parts, 0, AudioVadMode.AGGRESSIVE.getValue());
    modeValue = AudioVadMode.fromValue(modeValue).getValue();
    int frameMs = intAt(parts, 1, 10);
    frameMs = sanitizeVadFrameMs(frameMs);
    int speechThreshold = intInRangeAt(parts, 2, 60, 1, Integer.MAX_VALUE);
    int silenceThreshold = intInRangeAt(parts, 3, 60, 1, Integer.MAX_VALUE);
    return modeValue + "#" + frameMs + "#" + speechThreshold + "#" + silenceThreshold;
  }

  /**
   * Rebuilds active frames, quiet frames and hangover ms. Counts below 1 become 60, and a hangover
   * outside 300..800 becomes 500, so "10#45#900" gives "10#45#500".
   */
  private String sanitizeSpeakingVadParams(String rawParams) {
    String[] parts = splitParams(rawParams);
    int activeFrames = intInRangeAt(parts, 0, 60, 1, Integer.MAX_VALUE);
    int quietFrames = intInRangeAt(parts, 1, 60, 1, Integer.MAX_VALUE);
    int hangoverMs = intInRangeAt(parts, 2, 500, 300, 800);
    return activeFrames + "#" + quietFrames + "#" + hangoverMs;
  }

  /**
   * Re-splits the current field on every call, so the VAD getters always see the latest stored
   * string.
   */
  private String[] splitBuiltinVadParams() {
    return splitParams(audioBuiltinVadParams);
  }

  private String[] splitSpeakingVadParams() {
    return splitParams(audioSpeakingVadParams);
  }

  /**
   * The -1 limit keeps empty pieces in place. "5##7" gives three parts with an empty middle one,
   * which the parsers treat as invalid and replace with a default, instead of shifting 7 into the
   * second slot. Null or empty input gives no parts, so every position takes its default.
   */
  private static String[] splitParams(String rawParams) {
    if (rawParams == null || rawParams.isEmpty()) {
      return new String[0];
    }
    return rawParams.split("#", -1);
  }

  /**
   * Parses "key=value" pieces separated by '#'. Pieces without '=', with '=' first or last, or
   * blank after trimming are skipped; only the first '=' splits, so "a=b=c" gives a → "b=c". A
   * repeated key keeps its first position but takes the later value: "x=1#bad#y= 3 #x=4" gives
   * {x=4, y=3}.
   */
  private static Map<String, String> parseKeyValueParams(String rawParams) {
    Map<String, String> result = new LinkedHashMap<>();
    for (String part : splitParams(rawParams)) {
      int equalIndex = part.indexOf('=');
      if (equalIndex <= 0 || equalIndex == part.length() - 1) {
        continue;
      }
      String key = part.substring(0, equalIndex).trim();
      String value = part.substring(equalIndex + 1).trim();
      if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
        continue;
      }
      result.put(key, value);
    }
    return result;
  }

  /**
   * Inverse of parseKeyValueParams, following map order and joining "key=value" pairs with '#'. An
   * empty map gives an empty string.
   */
  private static String formatKeyValueParams(Map<String, String> params) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> entry : params.entrySet()) {
      if (sb.length() > 0) {
        sb.append('#');
      }
      sb.append(entry.getKey()).append('=').append(entry.getValue());
    }
    return sb.toString();
  }

  /**
   * Normalises a pair list by parsing and reformatting it, which drops bad pieces, trims
   * whitespace and collapses duplicate keys. When no pair survives, defaultParams is returned
   * unchanged.
   */
  private static String sanitizeKeyValueParams(String rawParams, String defaultParams) {
    Map<String, String> parsed = parseKeyValueParams(rawParams);
    if (parsed.isEmpty()) {
      return defaultParams;
    }
    return formatKeyValueParams(parsed);
  }

  /**
   * Keeps the heartbeat below the TCP timeout. A heartbeat outside 1..300000 first becomes 3000;
   * if it is still not below the timeout, it becomes the timeout minus 1000, held within
   * 1000..3000. Timeout 5000 keeps 3000, timeout 3000 gives 2000, timeout 2000 gives 1000, and
   * timeout 10000 with heartbeat 20000 gives 3000.
   */
  private int sanitizeTcpHeartbeatInternal(int heartbeatInternal, int tcpTimeout) {
    heartbeatInternal = sanitizePositiveMs(heartbeatInternal, 3_000);
    if (heartbeatInternal < tcpTimeout) {
      return heartbeatInternal;
    }
    return Math.min(3_000, Math.max(1_000, tcpTimeout - 1_000));
  }

  /**
   * Rebuilds five parts: postpone decode level 0..100, fast accelerate flag, max packets 1..10000,
   * and min and max delay 0..10000. The field default "25#0#600#0#10000" passes unchanged, while a
   * max packet count of 0 becomes 100.
   */
  private String sanitizeJitterBufferParams(String rawParams) {
    String[] parts = splitParams(rawParams);
    int postponeDecodeLevel = intInRangeAt(parts, 0, 40, 0, 100);
    int fastAccelerate = boolIntAt(parts, 1, 0);
    int maxPackets = intInRangeAt(parts, 2, 100, 1, 10_000);
    int minDelayMs = intInRangeAt(parts, 3, 80, 0, 10_000);
    int maxDelayMs = intInRangeAt(parts, 4, 600, 0, 10_000);
    return postponeDecodeLevel + "#" + fastAccelerate + "#" + maxPackets + "#" + minDelayMs + "#" + maxDelayMs;
  }

  /**
   * Rebuilds enter loss, exit loss and RTT threshold. Exit loss is capped at enter loss so the off
   * threshold never exceeds the on threshold: "3#8#0" gives "3#3#0".
   */
  private String sanitizeDynamicFecParams(String rawParams) {
    String[] parts = splitParams(rawParams);
    int enterLoss = intInRangeAt(parts, 0, 5, 0, 100);
    int exitLoss = intInRangeAt(parts, 1, 2, 0, 100);
    if (exitLoss > enterLoss) {
      exitLoss = enterLoss;
    }
    int rttThresholdMs = intInRangeAt(parts, 2, 0, 0, 10_000);
    return enterLoss + "#" + exitLoss + "#" + rttThresholdMs;
  }

  /**
   * Loss percent must be 0..100 (default 10) and burst length 1..1000 (default 1).
   */
  private String sanitizeUplinkLossSimParams(String rawParams) {
    String[] parts = splitParams(rawParams);
    int lossPercent = intInRangeAt(parts, 0, 10, 0, 100);
    int burstLength = intInRangeAt(parts, 1, 1, 1, 1_000);
    return lossPercent + "#" + burstLength;
  }

  /**
   * Floats are formatted with Float.toString. "0#0.85#0.05#200" stays the same, but a threshold
   * written as "1" is stored as "1.0".
   */
  private String sanitizeRnnNoiseSuppressionParams(String rawParams) {
    String[] parts = splitParams(rawParams);
    int vadGateEnabled = boolIntAt(parts, 0, 0);
    float vadThreshold = floatInRangeAt(parts, 1, 0.85f, 0f, 1f);
    float attenuationGain = floatInRangeAt(parts, 2, 0.05f, 0f, 1f);
    int graceMs = intInRangeAt(parts, 3, 200, 0, 10_000);
    return vadGateEnabled + "#" + vadThreshold + "#" + attenuationGain + "#" + graceMs;
  }

  /**
   * Each part has its own range, and an out-of-range part takes its default rather than being
   * clamped: a shift of 25 Hz becomes 8.0.
   */
  private String sanitizeHowlingSuppressionParams(String rawParams) {
    String[] parts = splitParams(rawParams);
    float shiftHz = floatInRangeAt(parts, 0, 8.0f, 1.0f, 20.0f);
    float threshold = floatInRangeAt(parts, 1, 0.20f, 0.0f, 1.0f);
    float dampingGain = floatInRangeAt(parts, 2, 0.25f, 0.0f, 1.0f);
    int framesTrigger = intInRangeAt(parts, 3, 30, 1, 1_000);
    int dampingFrames = intInRangeAt(parts, 4, 60, 1, 1_000);
    float makeupGain = floatInRangeAt(parts, 5, 1.0f, 0.5f, 3.0f);
    float cutoffHz = floatInRangeAt(parts, 6, 1500.0f, 500.0f, 8000.0f);
    return shiftHz + "#" + threshold + "#" + dampingGain + "#" + framesTrigger
        + "#" + dampingFrames + "#" + makeupGain + "#" + cutoffHz;
  }

  /**
   * These defaults (0.08, 2.0, 5) apply only to missing or invalid parts, so the field default
   * "0.03#5#3" is stored as "0.03#5.0#3".
   */
  private String sanitizeTransientSuppressionParams(String rawParams) {
    String[] parts = splitParams(rawParams);
    float attenuationGain = floatInRangeAt(parts, 0, 0.08f, 0.0f, 1.0f);
    float spikeRatio = floatInRangeAt(parts, 1, 2.0f, 0.1f, 100.0f);
    int holdFrames = intInRangeAt(parts, 2, 5, 0, 1_000);
    return attenuationGain + "#" + spikeRatio + "#" + holdFrames;
  }

  /**
   * Nine parts, each range-checked on its own. No rule links the hold, release and sustain times
   * to one another.
   */
  private String sanitizeMicTouchDetectorParams(String rawParams) {
    String[] parts = splitParams(rawParams);
    float duckGain = floatInRangeAt(parts, 0, 0.10f, 0.0f, 1.0f);
    int holdMs = intInRangeAt(parts, 1, 80, 1, 10_000);
    int releaseMs = intInRangeAt(parts, 2, 200, 1, 10_000);
    float rmsThreshold = floatInRangeAt(parts, 3, 0.15f, 0.0f, 1.0f);
    float zcrThreshold = floatInRangeAt(parts, 4, 0.25f, 0.0f, 1.0f);
    float hfRatioThreshold = floatInRangeAt(parts, 5, 0.45f, 0.0f, 1.0f);
    float duckCutoffHz = floatInRangeAt(parts, 6, 2000.0f, 0.0f, 8000.0f);
    int sustainMs = intInRangeAt(parts, 7, 80, 1, 10_000);
    float periodicityThreshold = floatInRangeAt(parts, 8, 0.60f, 0.0f, 1.0f);
    return duckGain + "#" + holdMs + "#" + releaseMs + "#" + rmsThreshold
        + "#" + zcrThreshold + "#" + hfRatioThreshold + "#" + duckCutoffHz
        + "#" + sustainMs + "#" + periodicityThreshold;
  }

  /**
   * Gains are limited to 0..80 dB, the change rate to 0.5..40 dB/s and the noise level to -90..0
   * dBFS. The field default becomes "1#0#5.0#15.0#8.0#20.0#-60.0".
   */
  private String sanitizeAutoGainControl2Params(String rawParams) {
    String[] parts = splitParams(rawParams);
    int adaptiveDigitalEnabled = boolIntAt(parts, 0, 1);
    int inputVolumeControllerEnabled = boolIntAt(parts, 1, 0);
    float headroomDb = floatInRangeAt(parts, 2, 5.0f, 0.0f, 80.0f);
    float maxGainDb = floatInRangeAt(parts, 3, 15.0f, 0.0f, 80.0f);
    float initialGainDb = floatInRangeAt(parts, 4, 8.0f, 0.0f, 80.0f);
    float maxGainChangeDbPerSec = floatInRangeAt(parts, 5, 20.0f, 0.5f, 40.0f);
    float maxOutputNoiseLevelDbfs = floatInRangeAt(parts, 6, -60.0f, -90.0f, 0.0f);
    return adaptiveDigitalEnabled + "#" + inputVolumeControllerEnabled
        + "#" + headroomDb + "#" + maxGainDb + "#" + initialGainDb
        + "#" + maxGainChangeDbPerSec + "#" + maxOutputNoiseLevelDbfs;
  }

  /**
   * Three on/off flags, then NS suppression -100..0, AGC level 0..32768 as a float, AGC max gain
   * 0..80 and echo filter length 20..1000 ms. The default is stored as "0#0#0#-25#24000.0#30#200".
   */
  private String sanitizeSpeexDspParams(String rawParams) {
    String[] parts = splitParams(rawParams);
    int aecEnabled = boolIntAt(parts, 0, 0);
    int nsEnabled = boolIntAt(parts, 1, 0);
    int agcEnabled = boolIntAt(parts, 2, 0);
    int nsSuppressDb = intInRangeAt(parts, 3, -25, -100, 0);
    float agcLevel = floatInRangeAt(parts, 4, 24000f, 0f, 32768f);
    int agcMaxGainDb = intInRangeAt(parts, 5, 30, 0, 80);
    int echoFilterLengthMs = intInRangeAt(parts, 6, 200, 20, 1_000);
    return aecEnabled + "#" + nsEnabled + "#" + agcEnabled + "#" + nsSuppressDb
        + "#" + agcLevel + "#" + agcMaxGainDb + "#" + echoFilterLengthMs;
  }

  /**
   * Trims before parsing. An index past the end, an empty piece or text such as "3.5" returns the
   * default instead of throwing.
   */
  private static int intAt(String[] parts, int index, int defaultValue) {
    if (parts == null || index >= parts.length) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(parts[index].trim());
    } catch (NumberFormatException ignored) {
      return defaultValue;
    }
  }

  /**
   * Out-of-range values are replaced by the default, not clamped: with range 1..MAX and default
   * 60, "0" gives 60.
   */
  private static int intInRangeAt(String[] parts, int index, int defaultValue, int min, int max) {
    int value = intAt(parts, index, defaultValue);
    if (value < min || value > max) {
      return defaultValue;
    }
    return value;
  }

  /**
   * Same check, except that when allowMinusOne is set, -1 passes even though it lies below min, so
   * callers can keep -1 as a distinct value.
   */
  private static int intInRangeAt(
    String[] parts, int index, int defaultValue, int min, int max, boolean allowMinusOne) {
    int value = intAt(parts, index, defaultValue);
    if (allowMinusOne && value == -1) {
      return value;
    }
    if (value < min || value > max) {
      return defaultValue;
    }
    return value;
  }

  /**
   * Returns null when the part is missing, unparseable or outside min..max. A missing part reads
   * as -1, which every caller's min of at least 1 rejects, so a stored -1 also gives null.
   */
  private static Integer optionalPositiveIntAt(
      String[] parts, int index, int min, int max) {
    int value = intAt(parts, index, -1);
    if (value < min || value > max) {
      return null;
    }
    return value;
  }

  /**
   * Only 0 and 1 pass; "2", "-1" or "true" yield the default.
   */
  private static int boolIntAt(String[] parts, int index, int defaultValue) {
    int value = intAt(parts, index, defaultValue);
    return (value == 0 || value == 1) ? value : defaultValue;
  }

  /**
   * Rebuilds the eight ICE parts. The default "2500#5000#5#50#10000#2500#0#1" passes unchanged.
   * The last two parts accept only 0 or 1, never -1.
   */
  private String sanitizeAudioIceParams(String rawParams) {
    String[] parts = splitParams(rawParams);
    // -1 is kept as-is for the first six values.
    int connectionTimeoutMs = intInRangeAt(parts, 0, 2500, 1000, 300000, true);
    int writableTimeoutMs = intInRangeAt(parts, 1, 5000, 1000, 15000, true);
    int minWritableChecks = intInRangeAt(parts, 2, 5, 1, 100, true);
    int checkIntervalMs = intInRangeAt(parts, 3, 50, 20, 60000, true);
    // A check interval longer than a positive connection timeout becomes -1, so timeout 1000 with
    // interval 2000 gives -1. With a timeout of -1, the interval is kept.
    if (connectionTimeoutMs > 0 && checkIntervalMs > connectionTimeoutMs) {
      checkIntervalMs = -1;
    }
    int stunCandidateKeepaliveIntervalMs =
        intInRangeAt(parts, 4, 10000, 1000, 300000, true);
    int stableWritableConnectionPingIntervalMs =
        intInRangeAt(parts, 5, 2500, 1000, 300000, true);
    int candidateNetworkPolicy = intInRangeAt(parts, 6, 0, 0, 1, false);
    int gatheringOnce = intInRangeAt(parts, 7, 1, 0, 1, false);
    return connectionTimeoutMs + "#"
        + writableTimeoutMs + "#"
        + minWritableChecks + "#"
        + checkIntervalMs + "#"
        + stunCandidateKeepaliveIntervalMs + "#"
        + stableWritableConnectionPingIntervalMs + "#"
        + candidateNetworkPolicy + "#"
        + gatheringOnce;
  }

  /**
   * Grace period and recovery timeout must be 1000..60000, retry delay 0..60000 and attempts
   * 0..10. -1 is not allowed here.
   */
  private String sanitizeAudioIceRecoveryParams(String rawParams) {
    String[] parts = splitParams(rawParams);
    int disconnectedGracePeriodMs = intInRangeAt(parts, 0, 5_000, 1_000, 60_000, false);
    int restartRecoveryTimeoutMs = intInRangeAt(parts, 1, 5_000, 1_000, 60_000, false);
    int restartFailureRetryMs = intInRangeAt(parts, 2, 1_000, 0, 60_000, false);
    int restartMaxAttempts = intInRangeAt(parts, 3, 2, 0, 10, false);
    return disconnectedGracePeriodMs + "#"
        + restartRecoveryTimeoutMs + "#"
        + restartFailureRetryMs + "#"
        + restartMaxAttempts;
  }

  /**
   * The max interval is raised to the min when it is smaller, so "300#100#…" gives a max of 300.
   * Session lifetime is limited to 60000..86400000 ms and fingerprint count to 1..128.
   */
  private String sanitizeAudioDtlsParams(String rawParams) {
    String[] parts = splitParams(rawParams);
    int authPacketIntervalMinMs = intInRangeAt(parts, 0, 50, 1, 60_000, false);
    int authPacketIntervalMaxMs = intInRangeAt(parts, 1, 1500, 1, 60_000, false);
    if (authPacketIntervalMaxMs < authPacketIntervalMinMs) {
      authPacketIntervalMaxMs = authPacketIntervalMinMs;
    }
    int dtlsSessionLifetimeMs = intInRangeAt(parts, 2, 24 * 60 * 60 * 1000, 60_000, 24 * 60 * 60 * 1000, false);
    if (dtlsSessionLifetimeMs < authPacketIntervalMaxMs) {
      dtlsSessionLifetimeMs = authPacketIntervalMaxMs;
    }
    int fingerprintCount = intInRangeAt(parts, 3, 4, 1, 128, false);
    return authPacketIntervalMinMs + "#"
        + authPacketIntervalMaxMs + "#"
        + dtlsSessionLifetimeMs + "#"
        + fingerprintCount;
  }

  /**
   * Three 0/1 flags. The stored default "0#0#0" stays, while a missing or invalid flag becomes 1.
   */
  private String sanitizeRtpHeaderExtensions(String rawParams) {
    String[] parts = splitParams(rawParams);
    int audioLevelEnabled = boolIntAt(parts, 0, 1);
    int absSendTimeEnabled = boolIntAt(parts, 1, 1);
    int transportCcEnabled = boolIntAt(parts, 2, 1);
    return audioLevelEnabled + "#" + absSendTimeEnabled + "#" + transportCcEnabled;
  }

  /**
   * Rebuilds eight parts: ptime, max playback rate, max average bit rate, in-band FEC, sprop
   * stereo, stereo, DTX and signal type. Missing or invalid parts take the sanitizer defaults
   * (16000, 18000, FEC 1 and so on), which differ from the constructor's
   * "20#48000#24000#0#0#0#1#-1"; that string itself passes unchanged.
   */
  private String sanitizeOpusSdpParams(String rawParams) {
    String[] parts = splitParams(rawParams);
    int ptime = sanitizePtime(intAt(parts, 0, 20));
    int maxPlaybackRate = intInRangeAt(parts, 1, 16000, 8000, 48000);
    int maxAverageBitRate = intInRangeAt(parts, 2, 18000, 6000, 510000);
    int useInbandFec = boolIntAt(parts, 3, 1);
    int spropStereo = boolIntAt(parts, 4, 0);
    int stereo = boolIntAt(parts, 5, 0);
    int useDtx = boolIntAt(parts, 6, 1);
    int signalType = sanitizeOpusSignalType(intAt(parts, 7, -1));
    return ptime + "#"
        + maxPlaybackRate + "#"
        + maxAverageBitRate + "#"
        + useInbandFec + "#"
        + spropStereo + "#"
        + stereo + "#"
        + useDtx + "#"
        + signalType;
  }

  private int sanitizeOpusSampleRate(int sampleRate) {
    if (sampleRate == 8000 || sampleRate == 16000 || sampleRate == 32000 || sampleRate == 48000) {
      return sampleRate;
    }
    Timber.w("Invalid AUDIO_OPUS_SAMPLE_RATE=%d, fallback to 16000", sampleRate);
    return 16000;
  }

  private int sanitizeOpusOutputSampleRate(int sampleRate) {
    if (sampleRate == 16000 || sampleRate == 48000) {
      return sampleRate;
    }
    Timber.w("Invalid AUDIO_OPUS_OUTPUT_SAMPLE_RATE=%d, fallback to 16000", sampleRate);
    return 16000;
  }

  /**
   * Float.parseFloat also accepts "NaN" and "Infinity", which floatInRangeAt then has to reject.
   */
  private static float floatAt(String[] parts, int index, float defaultValue) {
    if (parts == null || index >= parts.length) {
      return defaultValue;
    }
    try {
      return Float.parseFloat(parts[index].trim());
    } catch (NumberFormatException ignored) {
      return defaultValue;
    }
  }

  /**
   * The NaN test is needed because comparisons with NaN are false, so NaN would otherwise pass
   * both bounds.
   */
  private static float floatInRangeAt(String[] parts, int index, float defaultValue, float min, float max) {
    float value = floatAt(parts, index, defaultValue);
    if (Float.isNaN(value) || Float.isInfinite(value) || value < min || value > max) {
      return defaultValue;
    }
    return value;
  }

  /**
   * Echo mode must be 0..4 (default 2) and delay blocks zero or more (default 0).
   */
  private String sanitizeAecmParam(String rawParams) {
    String[] parts = splitParams(rawParams);
    int echoMode = intInRangeAt(parts, 0, 2, 0, 4);
    int delayBlocks = intInRangeAt(parts, 1, 0, 0, Integer.MAX_VALUE);
    return echoMode + "#" + delayBlocks;
  }

  /**
   * Only 10, 20, 40, 60 and 120 are kept; 30, for example, becomes 20.
   */
  private int sanitizePtime(int ptime) {
    if (ptime == 10 || ptime == 20 || ptime == 40 || ptime == 60 || ptime == 120) {
      return ptime;
    }
    return 20;
  }

  /**
   * -1, 0 and 1 are kept. Anything else becomes -1, which formatAudioOpusSignalType names AUTO.
   */
  private int sanitizeOpusSignalType(int signalType) {
    if (signalType < -1 || signalType > 1) {
      return -1;
    }
    return signalType;
  }

  /**
   * Accepts 1..300000. Zero, negatives and anything above five minutes give defaultValue.
   */
  private int sanitizePositiveMs(int value, int defaultValue) {
    if (value <= 0 || value > 5 * 60_000) {
      return defaultValue;
    }
    return value;
  }

  /**
   * Accepts 2000..300000; anything else becomes 5000.
   */
  private int sanitizeTcpTimeout(int value) {
    if (value < 2_000 || value > 5 * 60_000) {
      return 5_000;
    }
    return value;
  }

  public int getStatsSkipMemberThreshold() {
    return statsSkipMemberThreshold;
  }

  /**
   * 负数退回默认 0。
   */
  private int sanitizeStatsSkipMemberThreshold(int value) {
    // Non-negative values pass unchanged, with no upper bound.
    return value < 0 ? 0 : value;
  }

  /**
   * Out-of-range delays are reset to 0, not clamped: 600 gives 0.
   */
  private int sanitizeAec3AppendDelayMs(int value) {
    if (value < 0 || value > 500) {
      return 0;
    }
    return value;
  }

  /**
   * Values outside 500..20000 Hz become 6000.
   */
  private int sanitizeCaptureLowPassFilterHz(int value) {
    if (value < 500 || value > 20_000) {
      return 6000;
    }
    return value;
  }

  /**
   * Accepts 1..300000; anything else becomes 60000.
   */
  private int sanitizeAudioBufferDuration(int value) {
    if (value <= 0 || value > 5 * 60_000) {
      return 60_000;
    }
    return value;
  }

  /**
   * Public and static, so the setter and sanitizeRuntimeOverrides apply one rule. 0 and large
   * values pass; negatives become 100.
   */
  public static int sanitizeAudioFixedGain(int value) {
    if (value < 0) {
      return 100;
    }
    return value;
  }

  /**
   * Example: -5 gives 0, 30 gives 50, 80 stays 80, and 150 gives 100.
   */
  public static int sanitizeAudioFixedGainCeiling(int value) {
    if (value <= 0) {
      return 0;
    }
    return Math.max(50, Math.min(value, 100));
  }

  /**
   * Example: -1 gives 0, 300 stays 300, and 900 gives 500.
   */
  public static int sanitizeAudioInitialCaptureMuteMs(int value) {
    if (value < 0) {
      return 0;
    }
    return Math.min(value, 500);
  }

  /**
   * 0..2 are kept. Anything else becomes 1, which formatAudioIceBundlePolicy names MAXBUNDLE.
   */
  private int sanitizeAudioIceBundlePolicy(int value) {
    if (value < 0 || value > 2) {
      return 1;
    }
    return value;
  }

  private int sanitizeAudioOpenSLESMode(int value) {
    if (value < 0 || value > 2) {
      Timber.w("Invalid AUDIO_OPENSL_ES_MODE=%d, fallback to 0", value);
      return 0;
    }
    return value;
  }

  /**
   * 1..200 MB are kept; anything else becomes 20.
   */
  private int sanitizeLogMaxFileMb(int value) {
    if (value < 1 || value > 200) {
      return 20;
    }
    return value;
  }

  private int sanitizeOpusComplexity(int value) {
    if (value < 0) {
      return 0;
    }
    if (value > 10) {
      return 10;
    }
    return value;
  }

  /**
   * NaN and infinities are caught first, because they would slip past the range test. Values
   * outside 1..3 also become 1.5.
   */
  private float sanitizePlayoutBufferSizeFactor(float value) {
    if (Float.isNaN(value) || Float.isInfinite(value)) {
      return 1.5f;
    }
    if (value < 1f || value > 3f) {
      return 1.5f;
    }
    return value;
  }

  /**
   * Shared by sanitizeBuiltinVadParams and getAudioVadFrameMs, so the stored value and the value
   * read back follow one rule.
   */
  private int sanitizeVadFrameMs(int value) {
    if (value == 10 || value == 20 || value == 30) {
      return value;
    }
    return 10;
  }

  /**
   * Logs the rejected value and returns 9, which audioRecordSourceName names UNPROCESSED. This is
   * not the constructor default of 7.
   */
  private int sanitizeAudioRecordSource(int value) {
    if (isValidAudioRecordSource(value)) {
      return value;
    }
    Timber.w(
        "Invalid AUDIO_RECORD_SOURCE=%d, fallback to UNPROCESSED(%d)",
        value, 9);
    return 9;
  }

  /**
   * Out-of-range modes are logged and replaced by 1, which audioOpenSLESPerformanceModeName names
   * LATENCY.
   */
  private int sanitizeAudioOpenSLESPerformanceMode(int value) {
    if (isValidAudioOpenSLESPerformanceMode(value)) {
      return value;
    }
    Timber.w(
        "Invalid AUDIO_OPENSLES_PERFORMANCE_MODE=%d, fallback to LATENCY(1)", value);
    return 1;
  }

  /**
   * Formats a name with the number: 1 gives "LATENCY(1)" and 7 gives "UNKNOWN(7)".
   */
  public static String formatAudioOpenSLESPerformanceMode(int value) {
    return audioOpenSLESPerformanceModeName(value) + "(" + value + ")";
  }

  public static String audioOpenSLESPerformanceModeName(int value) {
    switch (value) {
      case 0:
        return "NONE";
      case 1:
        return "LATENCY";
      case 2:
        return "LATENCY_EFFECTS";
      case 3:
        return "POWER_SAVING";
      default:
        return "UNKNOWN";
    }
  }

  /**
   * 2 gives "LS_WARNING(2)". An out-of-range 7 gives "INVALID->LS_WARNING(7)", matching the 2 that
   * getAudioWebRtcLogSeverity returns for it.
   */
  public static String formatWebRtcLogSeverity(int value) {
    return webRtcLogSeverityName(value) + "(" + value + ")";
  }

  public static String webRtcLogSeverityName(int value) {
    switch (value) {
      case 0: return "LS_VERBOSE";
      case 1: return "LS_INFO";
      case 2: return "LS_WARNING";
      case 3: return "LS_ERROR";
      case 4: return "LS_NONE";
      default: return "INVALID->LS_WARNING";
    }
  }

  /**
   * Example: 9 gives "UNPROCESSED(9)", and 11 gives "UNKNOWN(11)".
   */
  @NonNull
  public static String formatAudioRecordSource(int value) {
    return audioRecordSourceName(value) + "(" + value + ")";
  }

  /**
   * Names 0..10, the same span isValidAudioRecordSource accepts.
   */
  public static String audioRecordSourceName(int value) {
    switch (value) {
      case 0:
        return "DEFAULT";
      case 1:
        return "MIC";
      case 2:
        return "VOICE_UPLINK";
      case 3:
        return "VOICE_DOWNLINK";
      case 4:
        return "VOICE_CALL";
      case 5:
        return "CAMCORDER";
      case 6:
        return "VOICE_RECOGNITION";
      case 7:
        return "VOICE_COMMUNICATION";
      case 8:
        return "REMOTE_SUBMIX";
      case 9:
        return "UNPROCESSED";
      case 10:
        return "VOICE_PERFORMANCE";
      default:
        return "UNKNOWN";
    }
  }

  /**
   * Pre- and post-gain factors must be 0..10, followed by an analog emulation flag and an initial
   * level of 0..255. The default "1.4#1.0#0#255" is unchanged.
   */
  private String sanitizeCaptureLevelAdjustmentParams(String rawParams) {
    String[] parts = splitParams(rawParams);
    float preGainFactor = floatInRangeAt(parts, 0, 1.4f, 0.0f, 10.0f);
    float postGainFactor = floatInRangeAt(parts, 1, 1.0f, 0.0f, 10.0f);
    int analogMicGainEmulation = boolIntAt(parts, 2, 0);
    int analogMicGainEmulationInitialLevel = intInRangeAt(parts, 3, 255, 0, 255);
    return preGainFactor + "#" + postGainFactor + "#"
        + analogMicGainEmulation + "#" + analogMicGainEmulationInitialLevel;
  }

  /**
   * Public so that code elsewhere can test a value before storing it.
   * sanitizeAudioOpenSLESPerformanceMode uses the same test.
   */
  public static boolean isValidAudioOpenSLESPerformanceMode(int value) {
    // NONE(0) .. POWER_SAVING(3)
    return value >= 0 && value <= 3;
  }

  public static boolean isValidAudioRecordSource(int value) {
    // DEFAULT(0) .. VOICE_PERFORMANCE(10)
    return value >= 0 && value <= 10;
  }

  /**
   * Builds a separate copy: a fresh instance receives every ConfigKey field and the collected
   * overrides, and is then sanitized and normalized. The copy can therefore differ from the source
   * when the source holds values that were never sanitized, such as an instance created with new
   * and never updated. The overrides go into the new object's own map, so later changes to either
   * map do not affect the other.
   */
  @NonNull
  public VodkaNetConfigs copy() {
    VodkaNetConfigs newConfigs = new VodkaNetConfigs();

    for (Field field : VodkaNetConfigs.class.getDeclaredFields()) {
      if (field.getAnnotation(ConfigKey.class) != null) {
        field.setAccessible(true);
        try {
          field.set(newConfigs, field.get(this));
        } catch (IllegalAccessException e) {
          Timber.w(e, "Failed to copy field '%s'", field.getName());
        }
      }
    }
    newConfigs.complexConfigOverrides.clear();
    newConfigs.complexConfigOverrides.putAll(complexConfigOverrides);
    newConfigs.sanitizeRuntimeOverrides();
    newConfigs.normalizeAudioConfigDependencies();

    return newConfigs;
  }

  /**
   * 将配置字段以"配置键 -> 字段值"的形式导出。
   */
  @NonNull
  public Map<String, String> toConfigValueMap() {
    // Values pass through formatConfigValue so they can be read back by applyConfigValue. Entries
    // follow getDeclaredFields order, which Java does not guarantee. complexConfigOverrides and
    // the unannotated fields are left out.
    Map<String, String> configValueMap = new LinkedHashMap<>();
    for (Field field : VodkaNetConfigs.class.getDeclaredFields()) {
      ConfigKey annotation = field.getAnnotation(ConfigKey.class);
      if (annotation == null) {
        continue;
      }
      field.setAccessible(true);
      try {
        configValueMap.put(annotation.value(), formatConfigValue(field.get(this)));
      } catch (IllegalAccessException e) {
        Timber.w(e, "Failed to read config field '%s'", field.getName());
      }
    }
    return Collections.unmodifiableMap(configValueMap);
  }

  /**
   * Produces the text that applyConfigValue parses: booleans as "1"/"0", enums as their numeric
   * ids, null as "". A null String field therefore exports as "", which applyConfigValue refuses
   * to store.
   */
  @NonNull
  private static String formatConfigValue(Object value) {
    if (value == null) {
      return "";
    }
    if (value instanceof Boolean) {
      return (Boolean) value ? "1" : "0";
    }
    if (value instanceof AudioAecAlg) {
      return String.valueOf(((AudioAecAlg) value).getId());
    }
    if (value instanceof AudioAgcAlg) {
      return String.valueOf(((AudioAgcAlg) value).getId());
    }
    if (value instanceof AudioNsAlg) {
      return String.valueOf(((AudioNsAlg) value).getId());
    }
    if (value instanceof AudioVadMode) {
      return String.valueOf(((AudioVadMode) value).getValue());
    }
    if (value instanceof AudioNoiseSuppressionLevel) {
      return String.valueOf(((AudioNoiseSuppressionLevel) value).getValue());
    }
    return String.valueOf(value);
  }

  /**
   * Null is treated as SIMPLE. Sanitizing and normalizing run for every env type, so a SIMPLE call
   * still re-checks the current values.
   */
  public void applyChannelEnvType(ChannelEnvType envType) {
    if (envType == null) {
      envType = ChannelEnvType.SIMPLE;
    }

    switch (envType) {
      case COMPLEX:
        // 仅在命中 COMPLEX 环境时应用复杂通道参数，默认仍保持服务端下发的常规配置。
        applyComplexConfigOverrides();
        break;
      case SIMPLE:
      default:
        break;
    }
    // Needed after the overrides because applyConfigValue stores raw parsed values. An override of
    // AUDIO_OPUS_SAMPLE_RATE to 12345, for example, becomes 16000 here.
    sanitizeRuntimeOverrides();
    normalizeAudioConfigDependencies();
    Timber.d("Applied channel env params: %s", envType);
  }

  /**
   * Rebuilds the whole config from a login response. Fields return to their defaults, COMPLEX
   * overrides are recorded but not applied, server values are parsed in, and then everything is
   * sanitized. A null response, or one with no values, gives pure defaults and drops any earlier
   * overrides.
   */
  public void updateData(Http.CSMajorLoginResp response) {
    if (response == null || response.getValuesCount() == 0) {
      Timber.w("MajorLoginResp is null or has no config values, reset to default net configs");
      resetToDefaults();
      sanitizeRuntimeOverrides();
      normalizeAudioConfigDependencies();
      return;
    }

    // Clear stale values so that missing keys fall back to defaults.
    resetToDefaults();

    // If two entries share a name, the later one replaces the earlier one in this map.
    Map<String, Common.SDK.Value> valueMap = new HashMap<>();
    for (Common.SDK.Value value : response.getValuesList()) {
      valueMap.put(value.getName(), value);
    }
    // Runs before applyConfigMap. The prefixed names match no ConfigKey, so applyConfigMap ignores
    // them, and they take effect only through applyChannelEnvType(COMPLEX).
    collectComplexConfigOverrides(valueMap);
    applyConfigMap(valueMap);
    sanitizeRuntimeOverrides();
    normalizeAudioConfigDependencies();
    // toString includes the report addresses. The text passes through
    // LogSanitizer.redactSensitiveLog before logging and is built only when debug logging is on.
    if (isDebugLogEnabled()) {
      Timber.d("Net configs refreshed: %s", LogSanitizer.redactSensitiveLog(toString()));
    }
  }

  /**
   * Uses the normalized level from getLogLevel; any level at or below Debug's value turns on debug
   * output.
   */
  private boolean isDebugLogEnabled() {
    return getLogLevel() <= VodkaLogLevel.Debug.getValue();
  }

  /**
   * Parses eventReportAddress on every call. An unset address gives an empty list.
   */
  public List<String> getEventReportAddresses() {
    return parseAddressList(eventReportAddress);
  }

  public boolean isEventReportEnable() {
    return eventReportEnable;
  }

  public int getEventReportInternal() {
    return eventReportInternal;
  }

  public boolean isReportEnable() {
    return reportEnable;
  }

  public List<String> getReportAddresses() {
    return parseAddressList(reportAddress);
  }

  public String getLogName() {
    // Null or empty gives "vodka_sdk".
    return TextUtils.isEmpty(logName) ? "vodka_sdk" : logName;
  }

  public int getLogLevel() {
    // Normalizes on read, so the result is in range even on an instance that was never sanitized.
    return VodkaLogLevel.Companion.normalize(logLevel);
  }

  public int getLogMaxFileMb() {
    return logMaxFileMb;
  }

  public int getTcpHeartbeatInternal() {
    return tcpHeartbeatInternal;
  }

  public int getAudioDataChannelPingIntervalMs() {
    return audioDataChannelPingIntervalMs > 0 ? audioDataChannelPingIntervalMs : 15_000;
  }

  public int getTcpTimeout() {
    return tcpTimeout;
  }

  public int getTcpRetries() {
    return tcpRetries;
  }

  public int getTcpRetryDelayMs() {
    return tcpRetryDelayMs;
  }

  public int getTcpMaxRetryDelayMs() {
    return tcpMaxRetryDelayMs;
  }

  public String getAudioIceParams() {
    return audioIceParams;
  }

  public String getAudioIceRecoveryParams() {
    return audioIceRecoveryParams;
  }

  public String getAudioDtlsParams() {
    return audioDtlsParams;
  }

  /**
   * Reads the first ICE part raw, with no range check. It returns -1 both when the stored value is
   * -1 and when the part is missing, unlike the nullable getters below.
   */
  public int getAudioIceConnectionReceivingTimeoutMs() {
    return intAt(splitParams(audioIceParams), 0, -1);
  }

  @Nullable
  public Integer getAudioIceUnwritableTimeoutMs() {
    // Null when the stored part is -1, missing, or outside 1000..300000; callers must handle null.
    return optionalPositiveIntAt(splitParams(audioIceParams), 1, 1000, 300_000);
  }

  @Nullable
  public Integer getAudioIceUnwritableMinChecks() {
    return optionalPositiveIntAt(splitParams(audioIceParams), 2, 1, 100);
  }

  @Nullable
  public Integer getAudioIceCheckMinIntervalMs() {
    return optionalPositiveIntAt(splitParams(audioIceParams), 3, 20, 60_000);
  }

  @Nullable
  public Integer getAudioIceStunCandidateKeepaliveIntervalMs() {
    return optionalPositiveIntAt(splitParams(audioIceParams), 4, 1000, 300_000);
  }

  @Nullable
  public Integer getAudioIceStableWritableConnectionPingIntervalMs() {
    return optionalPositiveIntAt(splitParams(audioIceParams), 5, 1000, 300_000);
  }

  /**
   * 0 or 1 after sanitizing. formatAudioIceCandidateNetworkPolicy names 1 LOW_COST and every other
   * value ALL.
   */
  public int getAudioIceCandidateNetworkPolicy() {
    return intAt(splitParams(audioIceParams), 6, 0);
  }

  @NonNull
  public String getAudioIceCandidateNetworkPolicyName() {
    return formatAudioIceCandidateNetworkPolicy(getAudioIceCandidateNetworkPolicy());
  }

  @NonNull
  public static String formatAudioIceCandidateNetworkPolicy(int policy) {
    return policy == 1 ? "LOW_COST" : "ALL";
  }

  /**
   * A missing part reads as 1. The default 1 is named GATHER_CONTINUALLY; only 0 gives
   * GATHER_ONCE.
   */
  public int getAudioIceContinualGatheringPolicy() {
    return intAt(splitParams(audioIceParams), 7, 1);
  }

  @NonNull
  public String getAudioIceContinualGatheringPolicyName() {
    return formatAudioIceContinualGatheringPolicy(getAudioIceContinualGatheringPolicy());
  }

  @NonNull
  public static String formatAudioIceContinualGatheringPolicy(int policy) {
    return policy == 0 ? "GATHER_ONCE" : "GATHER_CONTINUALLY";
  }

  /**
   * The recovery getters widen the int parts to long, and their defaults match the sanitizer's.
   */
  public long getAudioIceDisconnectedGracePeriodMs() {
    return intAt(splitParams(audioIceRecoveryParams), 0, 5_000);
  }

  public long getAudioIceRestartRecoveryTimeoutMs() {
    return intAt(splitParams(audioIceRecoveryParams), 1, 5_000);
  }

  public long getAudioIceRestartFailureRetryDelayMs() {
    return intAt(splitParams(audioIceRecoveryParams), 2, 1_000);
  }

  public int getAudioIceMaxRestartAttempts() {
    return intAt(splitParams(audioIceRecoveryParams), 3, 2);
  }

  public int getAudioIceBundlePolicy() {
    return audioIceBundlePolicy;
  }

  @NonNull
  public String getAudioIceBundlePolicyName() {
    return formatAudioIceBundlePolicy(audioIceBundlePolicy);
  }

  /**
   * Unknown values fall through to MAXBUNDLE, just like 1.
   */
  @NonNull
  public static String formatAudioIceBundlePolicy(int policy) {
    switch (policy) {
      case 0:
        return "BALANCED";
      case 2:
        return "MAXCOMPAT";
      case 1:
      default:
        return "MAXBUNDLE";
    }
  }

  public AudioAecAlg getAudioAecAlg() {
    return audioAecAlg;
  }

  public AudioAgcAlg getAudioAgcAlg() {
    return audioAgcAlg;
  }

  public AudioNsAlg getAudioNsAlg() {
    return audioNsAlg;
  }

  /**
   * Builds a new map from the stored pair string on every call. When audioAecAlg is AEC3_NEW, the
   * map holds the AEC3_NEW set.
   */
  public Map<String, String> getAudioGoogAEC3Params() {
    return parseKeyValueParams(audioAecAlg == AudioAecAlg.AEC3_NEW ? audioGoogAEC3NewParam : audioGoogAEC3Param);
  }

  public Map<String, String> getAudioGoogAEC3NewParams() {
    return parseKeyValueParams(audioGoogAEC3NewParam);
  }

  public int getAudioAec3AppendDelayMs() {
    return audioAec3AppendDelayMs;
  }

  public boolean isAudioAec3LocalDelayCacheEnable() {
    return audioAec3LocalDelayCacheEnable;
  }

  public int getAudioFixedGain() {
    return audioFixedGain;
  }

  /**
   * The setters sanitize on write with the same public rules, so a value set here matches what a
   * later sanitize pass would produce.
   */
  public void setAudioFixedGain(int value) {
    this.audioFixedGain = sanitizeAudioFixedGain(value);
  }

  public int getAudioFixedGainCeiling() {
    return audioFixedGainCeiling;
  }

  public void setAudioFixedGainCeiling(int value) {
    this.audioFixedGainCeiling = sanitizeAudioFixedGainCeiling(value);
  }

  public int getAudioInitialCaptureMuteMs() {
    return audioInitialCaptureMuteMs;
  }

  public void setAudioInitialCaptureMuteMs(int value) {
    this.audioInitialCaptureMuteMs = sanitizeAudioInitialCaptureMuteMs(value);
  }

  public boolean isAudioGoogNoiseSuppression() {
    return audioGoogNoiseSuppression;
  }

  public AudioNoiseSuppressionLevel getAudioGoogNoiseSuppressionLevel() {
    return audioGoogNoiseSuppressionLevel;
  }

  public boolean isAudioGoogRnnNoiseSuppression() {
    return audioGoogRnnNoiseSuppression;
  }

  /**
   * The parameter getters below re-split their '#' string on every call and fall back to defaults
   * only for missing or unparseable parts. Range checks already happened when the string was
   * sanitized.
   */
  public boolean isAudioGoogRnnNoiseSuppressionVadGateEnabled() {
    return intAt(splitParams(audioGoogRnnNoiseSuppressionParams), 0, 0) == 1;
  }

  public float getAudioGoogRnnNoiseSuppressionVadThreshold() {
    return floatAt(splitParams(audioGoogRnnNoiseSuppressionParams), 1, 0.85f);
  }

  public float getAudioGoogRnnNoiseSuppressionAttenuationGain() {
    return floatAt(splitParams(audioGoogRnnNoiseSuppressionParams), 2, 0.05f);
  }

  public int getAudioGoogRnnNoiseSuppressionGraceMs() {
    return intAt(splitParams(audioGoogRnnNoiseSuppressionParams), 3, 200);
  }

  public boolean isAudioGoogHowlingSuppression() {
    return audioGoogHowlingSuppression;
  }

  public float getAudioGoogHowlingShiftHz() {
    return floatAt(splitParams(audioGoogHowlingSuppressionParams), 0, 8.0f);
  }

  public float getAudioGoogHowlingThreshold() {
    return floatAt(splitParams(audioGoogHowlingSuppressionParams), 1, 0.20f);
  }

  public float getAudioGoogHowlingDampingGain() {
    return floatAt(splitParams(audioGoogHowlingSuppressionParams), 2, 0.25f);
  }

  public int getAudioGoogHowlingFramesTrigger() {
    return intAt(splitParams(audioGoogHowlingSuppressionParams), 3, 30);
  }

  public int getAudioGoogHowlingDampingFrames() {
    return intAt(splitParams(audioGoogHowlingSuppressionParams), 4, 60);
  }

  public float getAudioGoogHowlingMakeupGain() {
    return floatAt(splitParams(audioGoogHowlingSuppressionParams), 5, 1.0f);
  }

  public float getAudioGoogHowlingCutoffHz() {
    return floatAt(splitParams(audioGoogHowlingSuppressionParams), 6, 1500f);
  }

  public boolean isAudioGoogTransientSuppression() {
    return audioGoogTransientSuppression;
  }

  public float getAudioGoogTransientSuppressionAttenuationGain() {
    return floatAt(splitParams(audioGoogTransientSuppressionParams), 0, 0.08f);
  }

  public float getAudioGoogTransientSuppressionSpikeRatio() {
    return floatAt(splitParams(audioGoogTransientSuppressionParams), 1, 2.0f);
  }

  public int getAudioGoogTransientSuppressionHoldFrames() {
    return intAt(splitParams(audioGoogTransientSuppressionParams), 2, 5);
  }

  public boolean isAudioGoogMicTouchDetector() {
    return audioGoogMicTouchDetector;
  }

  public float getAudioGoogMicTouchDetectorDuckGain() {
    return floatAt(splitParams(audioGoogMicTouchDetectorParams), 0, 0.10f);
  }

  public int getAudioGoogMicTouchDetectorHoldMs() {
    return intAt(splitParams(audioGoogMicTouchDetectorParams), 1, 80);
  }

  public int getAudioGoogMicTouchDetectorReleaseMs() {
    return intAt(splitParams(audioGoogMicTouchDetectorParams), 2, 200);
  }

  public float getAudioGoogMicTouchDetectorRmsThreshold() {
    return floatAt(splitParams(audioGoogMicTouchDetectorParams), 3, 0.15f);
  }

  public float getAudioGoogMicTouchDetectorZcrThreshold() {
    return floatAt(splitParams(audioGoogMicTouchDetectorParams), 4, 0.25f);
  }

  public float getAudioGoogMicTouchDetectorHfRatioThreshold() {
    return floatAt(splitParams(audioGoogMicTouchDetectorParams), 5, 0.45f);
  }

  public float getAudioGoogMicTouchDetectorDuckCutoffHz() {
    return floatAt(splitParams(audioGoogMicTouchDetectorParams), 6, 2000f);
  }

  public int getAudioGoogMicTouchDetectorSustainMs() {
    return intAt(splitParams(audioGoogMicTouchDetectorParams), 7, 80);
  }

  public float getAudioGoogMicTouchDetectorPeriodicityThreshold() {
    return floatAt(splitParams(audioGoogMicTouchDetectorParams), 8, 0.60f);
  }

  public boolean isAudioGoogHighpassFilter() {
    return audioGoogHighpassFilter;
  }

  public boolean isAudioGoogCaptureLowPassFilter() {
    return audioGoogCaptureLowPassFilter;
  }

  public int getAudioGoogCaptureLowPassFilterHz() {
    return audioGoogCaptureLowPassFilterHz;
  }

  public boolean isAudioGoogAutoGainControl() {
    return audioGoogAutoGainControl;
  }

  public boolean isAudioGoogAutoGainControl2() {
    return audioGoogAutoGainControl2;
  }

  /**
   * Only a stored 1 counts as enabled; a missing part reads as the default 1.
   */
  public boolean isAudioGoogAutoGainControl2AdaptiveDigitalEnabled() {
    return intAt(splitParams(audioGoogAutoGainControl2Params), 0, 1) == 1;
  }

  public boolean isAudioGoogAutoGainControl2InputVolumeControllerEnabled() {
    return intAt(splitParams(audioGoogAutoGainControl2Params), 1, 0) == 1;
  }

  public float getAudioGoogAutoGainControl2HeadroomDb() {
    return floatAt(splitParams(audioGoogAutoGainControl2Params), 2, 5.0f);
  }

  public float getAudioGoogAutoGainControl2MaxGainDb() {
    return floatAt(splitParams(audioGoogAutoGainControl2Params), 3, 15.0f);
  }

  public float getAudioGoogAutoGainControl2InitialGainDb() {
    return floatAt(splitParams(audioGoogAutoGainControl2Params), 4, 8.0f);
  }

  public float getAudioGoogAutoGainControl2MaxGainChangeDbPerSec() {
    return floatAt(splitParams(audioGoogAutoGainControl2Params), 5, 20.0f);
  }

  public float getAudioGoogAutoGainControl2MaxOutputNoiseLevelDbfs() {
    return floatAt(splitParams(audioGoogAutoGainControl2Params), 6, -60.0f);
  }

  public boolean isAudioGoogCaptureLevelAdjustment() {
    return audioGoogCaptureLevelAdjustment;
  }

  public float getAudioGoogCaptureLevelAdjustmentPreGainFactor() {
    return floatAt(splitParams(audioGoogCaptureLevelAdjustmentParams), 0, 1.4f);
  }

  public float getAudioGoogCaptureLevelAdjustmentPostGainFactor() {
    return floatAt(splitParams(audioGoogCaptureLevelAdjustmentParams), 1, 1.0f);
  }

  public boolean isAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationEnabled() {
    return intAt(splitParams(audioGoogCaptureLevelAdjustmentParams), 2, 0) == 1;
  }

  public int getAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationInitialLevel() {
    return intAt(splitParams(audioGoogCaptureLevelAdjustmentParams), 3, 255);
  }

  /**
   * A missing flag reads as 0, so a SpeexDSP stage is off unless its part is 1.
   */
  public boolean isAudioGoogSpeexDspAecEnabled() {
    return intAt(splitParams(audioGoogSpeexDspParams), 0, 0) == 1;
  }

  public boolean isAudioGoogSpeexDspNsEnabled() {
    return intAt(splitParams(audioGoogSpeexDspParams), 1, 0) == 1;
  }

  public boolean isAudioGoogSpeexDspAgcEnabled() {
    return intAt(splitParams(audioGoogSpeexDspParams), 2, 0) == 1;
  }

  public int getAudioGoogSpeexDspNsSuppressDb() {
    return intAt(splitParams(audioGoogSpeexDspParams), 3, -25);
  }

  public float getAudioGoogSpeexDspAgcLevel() {
    return floatAt(splitParams(audioGoogSpeexDspParams), 4, 24000f);
  }

  public int getAudioGoogSpeexDspAgcMaxGainDb() {
    return intAt(splitParams(audioGoogSpeexDspParams), 5, 30);
  }

  public int getAudioGoogSpeexDspEchoFilterMs() {
    return intAt(splitParams(audioGoogSpeexDspParams), 6, 200);
  }

  public int getAudioOpusSampleRate() {
    return audioOpusSampleRate;
  }

  public int getAudioOpusOutputSampleRate() {
    return audioOpusOutputSampleRate;
  }

  public int getAudioOpusComplexity() {
    return audioOpusComplexity;
  }

  /**
   * Names -1, 0 and 1; any other value prints as UNKNOWN with the number.
   */
  public static String formatAudioOpusSignalType(int value) {
    switch (value) {
      case -1:
        return "AUTO";
      case 0:
        return "VOICE";
      case 1:
        return "MUSIC";
      default:
        return "UNKNOWN(" + value + ")";
    }
  }

  public int getAudioBufferDuration() {
    return audioBufferDuration;
  }

  /**
   * Writes the flag directly, with no sanitizing step.
   */
  public void setAudioPcmDumpEnable(boolean audioPcmDumpEnable) {
    this.audioPcmDumpEnable = audioPcmDumpEnable;
  }

  public boolean isAudioPcmDumpEnable() {
    return audioPcmDumpEnable;
  }

  /**
   * The jitter buffer getters read the sanitized parts directly. A missing part gives the same
   * default the sanitizer would use.
   */
  public int getAudioJitterBufferPostponeDecodeLevel() {
    return intAt(splitParams(audioJitterBufferParams), 0, 40);
  }

  public boolean isAudioJitterBufferFastAccelerate() {
    return intAt(splitParams(audioJitterBufferParams), 1, 0) == 1;
  }

  public int getAudioJitterBufferMaxPackets() {
    return intAt(splitParams(audioJitterBufferParams), 2, 100);
  }

  public int getAudioJitterBufferMinDelayMs() {
    return intAt(splitParams(audioJitterBufferParams), 3, 80);
  }

  public int getAudioJitterBufferMaxDelayMs() {
    return intAt(splitParams(audioJitterBufferParams), 4, 600);
  }

  public boolean isAudioDynamicFecEnabled() {
    return audioDynamicFecEnable;
  }

  public int getAudioDynamicFecLossOnPercent() {
    // These getters repeat the range check on read. The cap keeping exit loss at or below enter
    // loss exists only in the stored string, written by sanitizeDynamicFecParams.
    return intInRangeAt(splitParams(audioDynamicFecParams), 0, 5, 0, 100);
  }

  public int getAudioDynamicFecLossOffPercent() {
    return intInRangeAt(splitParams(audioDynamicFecParams), 1, 2, 0, 100);
  }

  public int getAudioDynamicFecRttThresholdMs() {
    return intInRangeAt(splitParams(audioDynamicFecParams), 2, 0, 0, 10_000);
  }

  public boolean isAudioUplinkLossSimEnabled() {
    return audioUplinkLossSimEnable;
  }

  /**
   * Range-checked again on read, like the FEC getters.
   */
  public int getAudioUplinkLossSimLossPercent() {
    return intInRangeAt(splitParams(audioUplinkLossSimParams), 0, 10, 0, 100);
  }

  public int getAudioUplinkLossSimBurstLength() {
    return intInRangeAt(splitParams(audioUplinkLossSimParams), 1, 1, 1, 1_000);
  }

  /**
   * Read with no range check, so the result depends on the stored string having been sanitized.
   */
  public int getAudioAecmEchoMode() {
    return intAt(splitParams(audioAecmParam), 0, 2);
  }

  public int getAudioAecmDelayBlocks() {
    return intAt(splitParams(audioAecmParam), 1, 0);
  }

  public float getAudioPlayoutBufferSizeFactor() {
    return audioPlayoutBufferSizeFactor;
  }

  public boolean isAudioDevicePeriodicStatsEnable() {
    return audioDevicePeriodicStatsEnable;
  }

  public boolean isAudioTrackAttributeCacheEnable() {
    return audioTrackAttributeCacheEnable;
  }

  /**
   * The Opus SDP getters fall back to the sanitizer's defaults when a part is missing. On a
   * sanitized string, all eight parts are present.
   */
  public int getAudioPtime() {
    return intAt(splitParams(audioOpusSdpParams), 0, 20);
  }

  public int getAudioOpusMaxPlaybackRate() {
    return intAt(splitParams(audioOpusSdpParams), 1, 16000);
  }

  public int getAudioOpusMaxAverageBitRate() {
    return intAt(splitParams(audioOpusSdpParams), 2, 18000);
  }

  public int getAudioOpusUseInbandFec() {
    return intAt(splitParams(audioOpusSdpParams), 3, 1);
  }

  public int getAudioOpusSpropStereo() {
    return intAt(splitParams(audioOpusSdpParams), 4, 0);
  }

  public int getAudioOpusStereo() {
    return intAt(splitParams(audioOpusSdpParams), 5, 0);
  }

  public int getAudioOpusUseDtx() {
    return intAt(splitParams(audioOpusSdpParams), 6, 1);
  }

  public int getAudioOpusSignalType() {
    return intAt(splitParams(audioOpusSdpParams), 7, -1);
  }

  public boolean isAudioOpusExternalVadDtxEnable() {
    return audioOpusExternalVadDtxEnable;
  }

  /**
   * Fixed constants that server config never changes.
   */
  public int getAudioBitRate() {
    return audioBitRate;
  }

  public int getAudioChannelCount() {
    return audioChannelCount;
  }

  public int getAudioFrameSizeMs() {
    return audioFrameSizeMs;
  }

  public int getAudioPayloadType() {
    return audioPayloadType;
  }

  public String getAudioRtpHeaderExtensions() {
    return audioRtpHeaderExtensions;
  }

  /**
   * A missing flag reads as 1 (enabled), even though the stored default "0#0#0" turns all three
   * off.
   */
  public boolean isAudioRtpExtensionAudioLevelEnabled() {
    return intAt(splitParams(audioRtpHeaderExtensions), 0, 1) == 1;
  }

  public boolean isAudioRtpExtensionAbsSendTimeEnabled() {
    return intAt(splitParams(audioRtpHeaderExtensions), 1, 1) == 1;
  }

  public boolean isAudioRtpExtensionTransportCcEnabled() {
    return intAt(splitParams(audioRtpHeaderExtensions), 2, 1) == 1;
  }

  /**
   * A missing part reads as 3, while sanitizing turns an invalid one into 4. After sanitizing,
   * both parts are always present.
   */
  public int getAudioInitialRemoteSpeakingCount() {
    return intAt(splitParams(audioRemoteSpeakingCountInfo), 0, 3);
  }

  public int getAudioMaxRemoteSpeakingCount() {
    return intAt(splitParams(audioRemoteSpeakingCountInfo), 1, 0);
  }

  public String getAudioRemoteSpeakingCountInfo() {
    return audioRemoteSpeakingCountInfo;
  }

  public boolean isAudioSdpCompressEnable() {
    return audioSdpCompressEnable;
  }

  public int getAudioOpenSLESMode() {
    return audioOpenSLESMode;
  }

  public int getAudioOpenSLESPerformanceMode() {
    return audioOpenSLESPerformanceMode;
  }

  public int getAudioRecordSource() {
    return audioRecordSource;
  }

  /**
   * Re-applies the 10/20/30 check on read, so even an unsanitized string yields a valid frame
   * size.
   */
  public int getAudioVadFrameMs() {
    return sanitizeVadFrameMs(intAt(splitBuiltinVadParams(), 1, 10));
  }

  public AudioVadMode getAudioVadMode() {
    // Unknown modes map to AGGRESSIVE through fromValue.
    return AudioVadMode.fromValue(intAt(splitBuiltinVadParams(), 0, AudioVadMode.AGGRESSIVE.getValue()));
  }

  public int getAudioVadSpeechThreshold() {
    return intAt(splitBuiltinVadParams(), 2, 60);
  }

  public int getAudioVadSilenceThreshold() {
    return intAt(splitBuiltinVadParams(), 3, 60);
  }

  public int getAudioSignalingVadSpeechThreshold() {
    // When the speaking part is missing or below 1, this falls back to the builtin VAD speech
    // threshold, chaining the two settings. With builtin "3#10#6#35" and an invalid speaking part,
    // it returns 6.
    return intInRangeAt(splitSpeakingVadParams(), 0, getAudioVadSpeechThreshold(), 1, Integer.MAX_VALUE);
  }

  public int getAudioSignalingVadSilenceThreshold() {
    // Same fallback for silence: with builtin "3#10#6#35" and an invalid speaking part, it returns
    // 35.
    return intInRangeAt(splitSpeakingVadParams(), 1, getAudioVadSilenceThreshold(), 1, Integer.MAX_VALUE);
  }

  public int getAudioSignalingSpeakingStatusHangoverMs() {
    return intInRangeAt(splitSpeakingVadParams(), 2, 500, 300, 800);
  }

  public boolean isRtpPacketLogEnable() {
    return rtpPacketLogEnable;
  }

  public boolean isThreadWatchdogEnable() {
    return threadWatchdogEnable;
  }

  /** watchdog 周期 [200ms, 10000ms] 内合法；越界回落 1000ms。 */
  public int getThreadWatchdogHeartbeatMs() {
    return intInRangeAt(splitParams(threadWatchdogParams), 0, 1_000, 200, 10_000);
  }

  /** stall 阈值 [500ms, 60000ms] 内合法；越界回落 3000ms。 */
  public int getThreadWatchdogStallThresholdMs() {
    // Reads the stall value that sanitizeThreadWatchdogParams already raised above the heartbeat.
    // This getter does not re-check that ordering.
    return intInRangeAt(splitParams(threadWatchdogParams), 1, 3_000, 500, 60_000);
  }

  /** 重复 dump 间隔 [1000ms, 600000ms] 内合法；越界回落 5000ms。 */
  public int getThreadWatchdogReDumpIntervalMs() {
    return intInRangeAt(splitParams(threadWatchdogParams), 2, 5_000, 1_000, 10 * 60_000);
  }

  public boolean isAudioEncoderQueueDropEnable() {
    return audioEncoderQueueDropEnable;
  }

  public int getAudioEncoderQueueDropMaxLatencyMs() {
    // Range-checked again on read. The stored string already holds a value in 50..5000.
    return intInRangeAt(splitParams(audioEncoderQueueDropParams), 0, 300, 50, 5_000);
  }

  public boolean isAudioHeapTrimEnable() {
    return audioHeapTrimEnable;
  }

  public int getAudioHeapTrimIntervalMs() {
    // Returns 0 when the stored value is "0", which sanitizeAudioHeapTrimParams keeps as is. A
    // missing part gives 10000.
    return intAt(splitParams(audioHeapTrimParams), 0, 10_000);
  }

  public int getAudioWebRtcLogSeverity() {
    if (audioWebRtcLogSeverity < 0 || audioWebRtcLogSeverity > 4) {
      return 2;
    }
    return audioWebRtcLogSeverity;
  }

  @Override
  public String toString() {
    // Multi-line dump for logging. Some lines go through getters and show normalized or named
    // values: log name, log level, ping interval, ICE policies, performance mode, record source
    // and severity. Most lines print raw fields, and updateData passes the whole text through
    // LogSanitizer before logging.
    return "VodkaNetConfigs{\n" +
        "  eventReportAddress='" + eventReportAddress + '\'' +
        ",\n  eventReportEnable=" + eventReportEnable +
        ",\n  eventReportInternal=" + eventReportInternal +
        ",\n  reportEnable=" + reportEnable +
        ",\n  reportAddress='" + reportAddress + '\'' +
        ",\n  logName='" + getLogName() + '\'' +
        ",\n  logLevel=" + getLogLevel() +
        ",\n  logMaxFileMb=" + logMaxFileMb +
        ",\n  tcpTimeout=" + tcpTimeout +
        ",\n  tcpRetries=" + tcpRetries +
        ",\n  tcpRetryDelayMs=" + tcpRetryDelayMs +
        ",\n  tcpMaxRetryDelayMs=" + tcpMaxRetryDelayMs +
        ",\n  audioDataChannelPingIntervalMs=" + getAudioDataChannelPingIntervalMs() +
        ",\n  audioIceParams='" + audioIceParams + '\'' +
        ",\n  audioIceRecoveryParams='" + audioIceRecoveryParams + '\'' +
        ",\n  audioIceBundlePolicy=" + getAudioIceBundlePolicyName() +
            "(" + getAudioIceBundlePolicy() + ')' +
        ",\n  audioDtlsParams='" + audioDtlsParams + '\'' +
        ",\n  audioIceCandidateNetworkPolicy=" + getAudioIceCandidateNetworkPolicyName() +
          "(" + getAudioIceCandidateNetworkPolicy() + ")" +
        ",\n  audioIceContinualGatheringPolicy=" + getAudioIceContinualGatheringPolicyName() +
          "(" + getAudioIceContinualGatheringPolicy() + ")" +
        ",\n  audioAecAlg=" + audioAecAlg +
        ",\n  audioAgcAlg=" + audioAgcAlg +
        ",\n  audioNsAlg=" + audioNsAlg +
        ",\n  audioGoogAEC3Param='" + audioGoogAEC3Param + '\'' +
        ",\n  audioGoogAEC3NewParam='" + audioGoogAEC3NewParam + '\'' +
        ",\n  audioAec3AppendDelayMs=" + audioAec3AppendDelayMs +
        ",\n  audioAec3LocalDelayCacheEnable=" + audioAec3LocalDelayCacheEnable +
        ",\n  audioFixedGain=" + audioFixedGain +
        ",\n  audioFixedGainCeiling=" + audioFixedGainCeiling +
        ",\n  audioInitialCaptureMuteMs=" + audioInitialCaptureMuteMs +
        ",\n  audioAecmParam='" + audioAecmParam + '\'' +
        ",\n  audioGoogNoiseSuppression=" + audioGoogNoiseSuppression +
        ",\n  audioGoogNoiseSuppressionLevel=" + audioGoogNoiseSuppressionLevel +
        ",\n  audioGoogRnnNoiseSuppression=" + audioGoogRnnNoiseSuppression +
        ",\n  audioGoogRnnNoiseSuppressionParams='" + audioGoogRnnNoiseSuppressionParams + '\'' +
        ",\n  audioGoogHowlingSuppression=" + audioGoogHowlingSuppression +
        ",\n  audioGoogHowlingSuppressionParams='" + audioGoogHowlingSuppressionParams + '\'' +
        ",\n  audioGoogTransientSuppression=" + audioGoogTransientSuppression +
        ",\n  audioGoogTransientSuppressionParams='" + audioGoogTransientSuppressionParams + '\'' +
        ",\n  audioGoogMicTouchDetector=" + audioGoogMicTouchDetector +
        ",\n  audioGoogMicTouchDetectorParams='" + audioGoogMicTouchDetectorParams + '\'' +
        ",\n  audioGoogHighpassFilter=" + audioGoogHighpassFilter +
        ",\n  audioGoogCaptureLowPassFilter=" + audioGoogCaptureLowPassFilter +
        ",\n  audioGoogCaptureLowPassFilterHz=" + audioGoogCaptureLowPassFilterHz +
        ",\n  audioGoogAutoGainControl=" + audioGoogAutoGainControl +
        ",\n  audioGoogAutoGainControl2=" + audioGoogAutoGainControl2 +
        ",\n  audioGoogAutoGainControl2Params='" + audioGoogAutoGainControl2Params + '\'' +
        ",\n  audioGoogSpeexDspParams='" + audioGoogSpeexDspParams + '\'' +
        ",\n  audioGoogCaptureLevelAdjustment=" + audioGoogCaptureLevelAdjustment +
        ",\n  audioGoogCaptureLevelAdjustmentParams='" + audioGoogCaptureLevelAdjustmentParams + '\'' +
        ",\n  audioPtime=" + getAudioPtime() +
        ",\n  audioPayloadType=" + audioPayloadType +
        ",\n  audioOpusSampleRate=" + audioOpusSampleRate +
        ",\n  audioOpusOutputSampleRate=" + audioOpusOutputSampleRate +
        ",\n  audioOpusComplexity=" + audioOpusComplexity +
        ",\n  audioOpusExternalVadDtxEnable=" + audioOpusExternalVadDtxEnable +
        ",\n  audioOpusSdpParams='" + audioOpusSdpParams + '\'' +
        ",\n  audioRtpHeaderExtensions='" + audioRtpHeaderExtensions + '\'' +
        ",\n  audioRemoteSpeakingCountInfo='" + audioRemoteSpeakingCountInfo + '\'' +
        ",\n  audioSdpCompressEnable=" + audioSdpCompressEnable +
        ",\n  audioChannelCount=" + audioChannelCount +
        ",\n  audioFrameSizeMS=" + audioFrameSizeMs +
        ",\n  audioBitRate=" + audioBitRate +
        ",\n  audioBufferDurationSeconds=" + audioBufferDuration +
        ",\n  audioBuiltinVadParams='" + audioBuiltinVadParams + '\'' +
        ",\n  audioSpeakingVadParams='" + audioSpeakingVadParams + '\'' +
        ",\n  audioPcmDumpEnable=" + audioPcmDumpEnable +
        ",\n  audioJitterBufferParams='" + audioJitterBufferParams + '\'' +
        ",\n  audioDynamicFecEnable=" + audioDynamicFecEnable +
        ",\n  audioDynamicFecParams='" + audioDynamicFecParams + '\'' +
        ",\n  audioUplinkLossSimEnable=" + audioUplinkLossSimEnable +
        ",\n  audioUplinkLossSimParams='" + audioUplinkLossSimParams + '\'' +
        ",\n  audioPlayoutBufferSizeFactor=" + audioPlayoutBufferSizeFactor +
        ",\n  audioDevicePeriodicStatsEnable=" + audioDevicePeriodicStatsEnable +
        ",\n  audioTrackAttributeCacheEnable=" + audioTrackAttributeCacheEnable +
        ",\n  audioOpenSLESMode=" + audioOpenSLESMode +
        ",\n  audioOpenSLESPerformanceMode=" + formatAudioOpenSLESPerformanceMode(audioOpenSLESPerformanceMode) +
        ",\n  audioRecordSource=" + formatAudioRecordSource(audioRecordSource) +
        ",\n  statsSkipMemberThreshold=" + statsSkipMemberThreshold +
        ",\n  rtpPacketLogEnable=" + rtpPacketLogEnable +
        ",\n  threadWatchdogEnable=" + threadWatchdogEnable +
        ",\n  threadWatchdogParams='" + threadWatchdogParams + '\'' +
        ",\n  audioEncoderQueueDropEnable=" + audioEncoderQueueDropEnable +
        ",\n  audioEncoderQueueDropParams='" + audioEncoderQueueDropParams + '\'' +
        ",\n  audioHeapTrimEnable=" + audioHeapTrimEnable +
        ",\n  audioHeapTrimParams='" + audioHeapTrimParams + '\'' +
        ",\n  audioWebRtcLogSeverity=" + formatWebRtcLogSeverity(audioWebRtcLogSeverity) +
        ",\n  complexConfigOverrides=" + complexConfigOverrides +
        "\n}";
  }
}
