/*
 * Turns server-supplied audio settings into the echo-cancellation, noise-suppression and
 * gain-control choices used by a WebRTC call, and reports them. configureAudioDevice must run
 * first. It probes which algorithms the native library and the platform offer, falls back when a
 * requested one is missing, sets hardware AEC/NS and delay estimation on the device builder, and
 * stores the resolved modes in fields. buildAudioConstraints and getAlgorithmInfo then read those
 * same fields, so the constraints sent to native code and the text dump agree. The AEC3 parameter
 * string is rebuilt from config plus an optional cached default delay whenever the mode or the
 * cache changes.
 */
package com.ixtefen.android.vodka.engine;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import com.ixtefen.android.vodka.diagnostics.VodkaNativeDiagnostics;
import com.ixtefen.android.vodka.model.VodkaAEC3Config;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.util.LinkedHashMap;
import java.util.Map;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.JavaAudioDeviceModule;

import timber.log.Timber;

/**
 * WebRTC audio algorithm configuration manager.
 *
 * Responsibilities:
 * <ul>
 * <li>build {@link org.webrtc.MediaConstraints} (AEC / NS / AGC etc.)</li>
 * <li>resolve hardware vs software algorithm modes</li>
 * <li>configure {@link org.webrtc.audio.JavaAudioDeviceModule} (hardware AEC/NS)</li>
 * <li>generate a detailed audio-algorithm info report</li>
 * </ul>
 */
public class WebRTCAlgs {

    /**
     * Log tag passed to Timber for every message in this class.
     */
    private static final String TAG = "WebRTCAlgs";

    /**
     * Source of every configured value; getters are called anew by each build, rebuild and dump
     * rather than being read once in the constructor.
     */
    private final VodkaNetConfigs netConfigs;
    /**
     * Requested AEC mode, fixed at construction. resolveAec starts from it on each configure, and
     * getConfiguredAecAlg still reports it after a fallback has changed aecAlg.
     */
    private final VodkaNetConfigs.AudioAecAlg configuredAecAlg;

    // Resolved algorithm modes (set by configureAudioDevice)
    private VodkaNetConfigs.AudioAecAlg aecAlg = VodkaNetConfigs.AudioAecAlg.AEC3;
    /**
     * The resolved modes start at these defaults and are overwritten by resolveNs and resolveAgc.
     * Until configureAudioDevice runs, the constraints and the dump reflect these defaults.
     */
    private VodkaNetConfigs.AudioNsAlg nsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
    /**
     * AGC2 is also the value resolveAgc falls back to for SpeexDSP without native support and for
     * unknown configs.
     */
    private VodkaNetConfigs.AudioAgcAlg agcAlg = VodkaNetConfigs.AudioAgcAlg.AGC2;

    /**
     * The AEC3-family parameter string built by {@link #rebuildEffectiveEchoCancellationParam()},
     * containing the base param from config and any local-delay cache override.
     */
    private String effectiveEchoCancellationParam = "";

    // Local cache for AEC3 default_delay from the previous session.
    // null means no override.
    private Integer aec3CachedDefaultDelayBlocks;

    // Dynamic FEC field-trial snapshot, null until set. Kept separate from
    // config so diagnostics show the gate actually in effect.
    private Boolean dynamicFecFieldTrialActive;

    /**
     * Becomes true only when platform hardware AEC was requested from the builder and was
     * available; it is reset to false at the start of each resolveAec.
     */
    private boolean audioDeviceAECOpen;
    /**
     * Becomes true only in the HARDWARE NS branch when the platform has a noise suppressor; it is
     * reset at the start of each resolveNs.
     */
    private boolean audioDeviceNSOpen;
    /**
     * Mirrors the value last passed to builder.setDelayEstimationEnabled. It is true only for an
     * AEC3-family mode whose param string sets delay.use_external_delay_estimator to exactly true.
     */
    private boolean delayEstimationEnabled;

    // native capability tracking (whether the lib supports algorithm compiled in)
    private boolean aecmSupportedByNative = true;
    /**
     * In each pair, the Supported flag holds the last native probe result and stays true until a
     * probe runs. The RequestedButUnavailable flag records that config asked for the algorithm and
     * a fallback was taken. Both feed the dump.
     */
    private boolean aecmRequestedButUnavailable = false;
    /**
     * RNNoise support is probed in resolveNs and decides whether RNNOISE and WEBRTC_RNNOISE
     * survive or drop to plain WebRTC NS.
     */
    private boolean rnnoiseSupportedByNative = true;
    private boolean rnnoiseRequestedButUnavailable = false;
    /**
     * SpeexDSP support is probed by both resolveAec and resolveNs. resolveAgc then reads it
     * without probing again.
     */
    private boolean speexDspSupportedByNative = true;
    private boolean speexDspRequestedButUnavailable = false;
    /**
     * Probed in resolveMicTouchDetectorSupport; combined with the config switch in
     * isMicTouchDetectorEffective.
     */
    private boolean micTouchDetectorSupportedByNative = true;
    private boolean micTouchDetectorRequestedButUnavailable = false;

    // AudioRecord source info, set through setAudioRecordSourceInfo()
    private int configuredAudioRecordSource = 9;
    /**
     * The resolved source and the reason keep these values until the device module calls
     * setAudioRecordSourceInfo. The dump prints the sources through
     * VodkaNetConfigs.formatAudioRecordSource.
     */
    private int resolvedAudioRecordSource = 0;
    private String audioRecordSourceReason = "not configured";

    /**
     * Only stores its arguments; no probing and no builder work happen until configureAudioDevice.
     */
    public WebRTCAlgs(
            VodkaNetConfigs netConfigs,
            VodkaNetConfigs.AudioAecAlg configuredAecAlg
    ) {
        this.netConfigs = netConfigs;
        this.configuredAecAlg = configuredAecAlg;
    }

    /**
     * Record the effective native Dynamic FEC field-trial gate so the dump
     * reflects it rather than the config value.
     *
     * @param active whether the Dynamic FEC field trial is active
     */
    public void setDynamicFecFieldTrialActive(boolean active) {
        // Autoboxed into the Boolean field. Once set, the field is never null again, which lets
        // getAlgorithmInfo compare it with the configured value.
        this.dynamicFecFieldTrialActive = active;
    }

    /**
     * Configure the Java-layer audio device (JavaAudioDeviceModule.Builder).
     *
     * Handles hardware AEC/NS selection and stores the effective flags so that
     * {@link #buildAudioConstraints(PcmDumpWrapper)} generates consistent mandatory constraints.
     *
     * @param builder JavaAudioDeviceModule.Builder to configure
     */
    public void configureAudioDevice(JavaAudioDeviceModule.Builder builder) {
        // Order matters. resolveAec and resolveNs each probe SpeexDSP support, and resolveAgc
        // reads that flag without probing, so AGC resolution must come after them.
        resolveAec(builder);
        resolveNs(builder);
        resolveAgc();
        // Probes native support so that isMicTouchDetectorEffective, used in the log below and in
        // the constraints, reflects the running build.
        resolveMicTouchDetectorSupport();

        // Reset first, so that hardware, NONE, AECM and SpeexDSP modes always pass false to the
        // builder, even if an earlier configure had enabled it.
        delayEstimationEnabled = false;
        if (isSoftwareAecEnabled()) {
            // Read delay.use_external_delay_estimator from the AEC3-family param
            // string actually in use, falling back to the WebRTC default param.
            String queryParam = (effectiveEchoCancellationParam != null
                    && !effectiveEchoCancellationParam.isEmpty())
                    ? effectiveEchoCancellationParam
                    : VodkaAEC3Config.WEBRTC_DEFAULT_AUDIO_AEC3_PARAM;
            // The match is exact and case-sensitive. The value true enables it, while TRUE, 1 or a
            // missing key leave it false. For example,
            // 'delay.use_external_delay_estimator=true#filter.refined.length_blocks=12' yields
            // true. The WebRTC default constant is queried only when the built string is empty.
            delayEstimationEnabled =
                    "true".equals(parseAec3Params(queryParam).get("delay.use_external_delay_estimator"));
        }
        // The builder always receives the final value, so delay estimation on the device matches
        // delayEstimationEnabled as shown in the dump.
        builder.setDelayEstimationEnabled(delayEstimationEnabled);
        Timber.tag(TAG).w("Java delay estimation %s (aec=%s)",
                delayEstimationEnabled ? "ENABLED" : "DISABLED", aecAlg);

        // Logs the configured and the effective AEC side by side, so a fallback such as AECM to
        // AEC3 shows up in one line.
        Timber.tag(TAG).w("Resolved: configuredAEC=%s, effectiveAEC=%s, NS=%s, AGC=%s, micTouch=%s",
                configuredAecAlg, aecAlg, nsAlg, agcAlg, isMicTouchDetectorEffective());
    }

    /**
     * Recomputes both mic-touch flags on each configure. requested-but-unavailable is set only
     * when config enables the detector and the native probe says no; the dump then shows
     * effective=OFF.
     */
    private void resolveMicTouchDetectorSupport() {
        micTouchDetectorRequestedButUnavailable = false;
        micTouchDetectorSupportedByNative = queryMicTouchDetectorSupport();

        if (netConfigs.isAudioGoogMicTouchDetector() && !micTouchDetectorSupportedByNative) {
            micTouchDetectorRequestedButUnavailable = true;
            Timber.tag(TAG).w("Mic Touch Detector requested but not supported by current native build; disabled");
        }
    }

    private boolean queryMicTouchDetectorSupport() {
        try {
            // A missing native symbol raises UnsatisfiedLinkError. Catching it, along with any
            // RuntimeException, turns a failed probe into "not supported", so configure continues
            // with the feature off.
            return PeerConnectionFactory.isMicTouchDetectorSupported();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Timber.tag(TAG).w(e, "Failed to query Mic Touch Detector native support");
            return false;
        }
    }

    /**
     * AEC resolution: picks the effective AEC mode from the configured one,
     * falling back to WebRTC AEC3 when the requested mode is unavailable.
     */
    private void resolveAec(JavaAudioDeviceModule.Builder builder) {
        // The hardware flag, the echo param string and the AECM and SpeexDSP fallback flags are
        // reset before resolving; NS and AGC resolution, which run after this, may set the SpeexDSP
        // flag again. The param string is rebuilt only on applySoftwareAec paths, so it stays empty
        // for NONE, HARDWARE and SpeexDSP.
        audioDeviceAECOpen = false;
        effectiveEchoCancellationParam = "";
        aecmRequestedButUnavailable = false;
        speexDspRequestedButUnavailable = false;
        aecmSupportedByNative = queryAecmSupport();
        speexDspSupportedByNative = querySpeexDspSupport();
        // Platform availability of AcousticEchoCanceler decides only the HARDWARE branch; other
        // modes use it just for the log line.
        boolean androidAecAvailable = AcousticEchoCanceler.isAvailable();

        Timber.tag(TAG).w("Platform AcousticEchoCanceler available=%s, requestedAEC=%s",
                androidAecAvailable, configuredAecAlg);

        // Starts from the configured mode, and the fallback branches overwrite it. For example,
        // HARDWARE on a device without platform AEC ends as AEC3.
        aecAlg = configuredAecAlg;
        // NONE leaves effectiveEchoCancellationParam empty and turns hardware AEC off.
        // buildAudioConstraints then sends googEchoCancellation and googEchoCancellationMobile as
        // false.
        if (configuredAecAlg == VodkaNetConfigs.AudioAecAlg.NONE) {
            builder.setUseHardwareAcousticEchoCanceler(false);
            Timber.tag(TAG).w("AEC mode: NONE (all hardware/software AEC disabled)");
        } else if (configuredAecAlg == VodkaNetConfigs.AudioAecAlg.HARDWARE) {
            // Hardware AEC is used only when the platform reports it available. audioDeviceAECOpen
            // then records that the device module, not WebRTC, is cancelling echo.
            if (androidAecAvailable) {
                aecAlg = VodkaNetConfigs.AudioAecAlg.HARDWARE;
                builder.setUseHardwareAcousticEchoCanceler(true);
                audioDeviceAECOpen = true;
                Timber.tag(TAG).w("AEC mode: Hardware AEC (forced)");
            } else {
                applySoftwareAec(builder, VodkaNetConfigs.AudioAecAlg.AEC3,
                        "AEC mode: Hardware forced but unavailable, fallback to WebRTC AEC3");
            }
        } else if (configuredAecAlg == VodkaNetConfigs.AudioAecAlg.AEC3) {
            // WebRTC AEC3: AEC path active, ADM Java AEC disabled.
            applySoftwareAec(builder, VodkaNetConfigs.AudioAecAlg.AEC3, "AEC mode: WebRTC AEC3 (forced)");
        } else if (configuredAecAlg == VodkaNetConfigs.AudioAecAlg.AEC3_NEW) {
            // WebRTC AEC3_NEW: low-end-device parameter set.
            applySoftwareAec(builder, VodkaNetConfigs.AudioAecAlg.AEC3_NEW,
                    "AEC mode: WebRTC AEC3_NEW (forced, low-end recommended params)");
        } else if (configuredAecAlg == VodkaNetConfigs.AudioAecAlg.AECM) {
            // AECM needs both the config request and the native probe. Without support, the
            // request flag is kept for the dump and AEC3 params are built instead.
            if (aecmSupportedByNative) {
                applySoftwareAec(builder, VodkaNetConfigs.AudioAecAlg.AECM, "AEC mode: AECM (forced)");
            } else {
                aecmRequestedButUnavailable = true;
                applySoftwareAec(builder, VodkaNetConfigs.AudioAecAlg.AEC3,
                        "AEC mode: AECM requested but not supported by current native build; fallback to WebRTC AEC3");
            }
        } else if (configuredAecAlg == VodkaNetConfigs.AudioAecAlg.SPEEXDSP) {
            // SpeexDSP AEC does not go through applySoftwareAec, so the AEC3 param string stays
            // empty; its on/off bit travels in googSpeexDspParams instead.
            if (speexDspSupportedByNative) {
                aecAlg = VodkaNetConfigs.AudioAecAlg.SPEEXDSP;
                builder.setUseHardwareAcousticEchoCanceler(false);
                Timber.tag(TAG).w("AEC mode: SpeexDSP AEC (forced)");
            } else {
                speexDspRequestedButUnavailable = true;
                applySoftwareAec(builder, VodkaNetConfigs.AudioAecAlg.AEC3,
                        "AEC mode: SpeexDSP requested but not supported by current native build; fallback to WebRTC AEC3");
            }
        } else {
            // Any mode not handled above, including a null config, ends as AEC3. This way aecAlg
            // always holds a named mode after this method.
            applySoftwareAec(builder, VodkaNetConfigs.AudioAecAlg.AEC3,
                    "AEC mode: invalid config, fallback to WebRTC AEC3");
        }
    }

    /**
     * Select a software AEC algorithm, rebuild its param string and disable ADM Java AEC.
     */
    private void applySoftwareAec(
            JavaAudioDeviceModule.Builder builder,
            VodkaNetConfigs.AudioAecAlg alg,
            String logMsg
    ) {
        // aecAlg must be set before rebuilding, because the rebuild picks the AEC3_NEW or the AEC3
        // param set from it. AECM also gets an AEC3 param string here, but the constraints send it
        // only for AEC3-family modes.
        this.aecAlg = alg;
        rebuildEffectiveEchoCancellationParam();
        // Software modes always switch hardware AEC off on the builder, which keeps the device
        // module from applying its own canceller in front of the software one.
        builder.setUseHardwareAcousticEchoCanceler(false);
        Timber.tag(TAG).w("%s", logMsg);
    }

    /**
     * Set the AEC3 cached default_delay for the local delay cache.
     *
     * <p>Isolated from server AUDIO_AEC3_PARAMS:
     * <ul>
     *   <li>value is injected only into {@code delay.default_delay} inside {@code aec3_param}</li>
     *   <li>applied only when {@code AUDIO_AEC3_LOCAL_DELAY_CACHE_ENABLE=true}</li>
     *   <li>does not overwrite other server fields</li>
     *   <li>if missing, keep server value unchanged</li>
     * </ul>
     *
     * @param blocks default_delay in block units, null means no override
     */
    public void setAec3CachedDefaultDelayBlocks(Integer blocks) {
        // Input validation: null means no override. Keep only in safe range
        // 0..500 blocks; invalid values are silently ignored.
        if (blocks != null && (blocks < 0 || blocks > 500)) {
            // Out-of-range input becomes null, which clears any earlier cached value rather than
            // keeping it. For example, 600 or -1 remove the override, while 0 and 500 are kept.
            blocks = null;
        }
        // Stored even when the mode is not AEC3-family. A value set before configureAudioDevice is
        // therefore picked up later, when applySoftwareAec rebuilds the param string.
        this.aec3CachedDefaultDelayBlocks = blocks;
        // Only rebuild when the SDK is actually using an AEC3-family algorithm.
        if (aecAlg == VodkaNetConfigs.AudioAecAlg.AEC3
                || aecAlg == VodkaNetConfigs.AudioAecAlg.AEC3_NEW) {
            // Before configureAudioDevice, aecAlg still holds its AEC3 default, so this rebuild
            // already runs then. resolveAec later clears the string and rebuilds it with the
            // stored cache.
            rebuildEffectiveEchoCancellationParam();
        }
    }

    /**
     * Return the current AEC3 cached default_delay blocks.
     */
    public Integer getAec3CachedDefaultDelayBlocks() {
        // Returns the value after range filtering, so it may be null even though a number was
        // passed to the setter.
        return aec3CachedDefaultDelayBlocks;
    }

    /**
     * Return the effective AEC3-family parameter string. Guaranteed non-null;
     * equals the mode's config params with the local delay cache applied when active.
     */
    public String getEffectiveEchoCancellationParam() {
        // The string is empty in NONE, HARDWARE and SpeexDSP modes, and when the chosen config map
        // has no entries.
        return effectiveEchoCancellationParam != null ? effectiveEchoCancellationParam : "";
    }

    /**
     * Rebuild effectiveEchoCancellationParam based on current config and AEC mode.
     *
     * Resolution rules:
     * <ul>
     *   <li>base = AUDIO_AEC3_NEW_PARAMS for AEC3_NEW, otherwise AUDIO_AEC3_PARAMS</li>
     *   <li>if the local delay cache is enabled and a cached value exists, inject it
     *       as delay.default_delay</li>
     * </ul>
     */
    private void rebuildEffectiveEchoCancellationParam() {
        // Base parameters: strictly from config, never from cache.
        Map<String, String> aec3Params = new LinkedHashMap<>(
                aecAlg == VodkaNetConfigs.AudioAecAlg.AEC3_NEW
                        ? netConfigs.getAudioGoogAEC3NewParams()
                        : netConfigs.getAudioGoogAEC3Params());

        // Local cache injected independently, does not touch other keys.
        if (netConfigs.isAudioAec3LocalDelayCacheEnable()
                && aec3CachedDefaultDelayBlocks != null) {
            // The put goes into the local LinkedHashMap copy, so the config's map is left
            // unchanged. Replacing an existing key keeps its position; an absent key is appended
            // at the end. With base 'a=1#delay.default_delay=5' and cache 8, the result is
            // 'a=1#delay.default_delay=8'.
            aec3Params.put("delay.default_delay", String.valueOf(aec3CachedDefaultDelayBlocks));
        }

        // Serialized as #-joined key=value pairs in map order, the same format that
        // parseAec3Params reads back. An empty map gives an empty string.
        effectiveEchoCancellationParam = formatKeyValueParams(aec3Params);
    }

    private boolean queryAecmSupport() {
        try {
            // Same probe pattern as the mic-touch query: any link or runtime failure counts as
            // unsupported, which forces the AEC3 fallback in resolveAec.
            return PeerConnectionFactory.isAecmSupported();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Timber.tag(TAG).w(e, "Failed to query AECM native support");
            return false;
        }
    }

    /**
     * NS resolution, only influences Java-layer hardware NS settings.
     * googNoiseSuppression etc. are appended to mandatory constraints in {@link #buildAudioConstraints}.
     */
    private void resolveNs(JavaAudioDeviceModule.Builder builder) {
        // Resets the NS device flag and the RNNoise fallback flag, then probes RNNoise and
        // SpeexDSP support before the configured NS mode is examined.
        audioDeviceNSOpen = false;
        rnnoiseRequestedButUnavailable = false;
        rnnoiseSupportedByNative = queryRnnNoiseSupport();
        // Probed again even though resolveAec already did so. The value left here is the one that
        // resolveAgc and buildEffectiveSpeexDspParams read.
        speexDspSupportedByNative = querySpeexDspSupport();
        VodkaNetConfigs.AudioNsAlg configuredNs = netConfigs.getAudioNsAlg();

        // Every branch sets the builder explicitly, so hardware NS is off in all modes except an
        // available HARDWARE. Missing native support drops RNNOISE, WEBRTC_RNNOISE and SPEEXDSP to
        // plain WebRTC NS.
        switch (configuredNs) {
            case HARDWARE:
                // If the platform lacks a noise suppressor, WebRTC NS takes over, which turns
                // googNoiseSuppression on in the constraints.
                if (NoiseSuppressor.isAvailable()) {
                    nsAlg = VodkaNetConfigs.AudioNsAlg.HARDWARE;
                    builder.setUseHardwareNoiseSuppressor(true);
                    audioDeviceNSOpen = true;
                    Timber.tag(TAG).w("NS mode: Hardware NS (forced)");
                } else {
                    nsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                    builder.setUseHardwareNoiseSuppressor(false);
                    Timber.tag(TAG).w("NS mode: Hardware forced but unavailable, fallback to WebRTC NS");
                }
                break;
            case WEBRTC:
                nsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                builder.setUseHardwareNoiseSuppressor(false);
                Timber.tag(TAG).w("NS mode: WebRTC Wiener NS");
                break;
            case RNNOISE:
                // Hardware NS is disabled before the support check, so both outcomes leave it off.
                builder.setUseHardwareNoiseSuppressor(false);
                if (rnnoiseSupportedByNative) {
                    nsAlg = VodkaNetConfigs.AudioNsAlg.RNNOISE;
                    Timber.tag(TAG).w("NS mode: RNNoise");
                } else {
                    nsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                    rnnoiseRequestedButUnavailable = true;
                    Timber.tag(TAG).w("NS mode: RNNoise requested but not supported by current native build; fallback to WebRTC NS");
                }
                break;
            case WEBRTC_RNNOISE:
                builder.setUseHardwareNoiseSuppressor(false);
                // The stacked mode needs only RNNoise support, because Wiener NS is built in.
                // Without RNNoise, the request flag is set and only the Wiener stage remains.
                if (rnnoiseSupportedByNative) {
                    nsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC_RNNOISE;
                    Timber.tag(TAG).w("NS mode: WebRTC Wiener NS + RNNoise");
                } else {
                    nsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                    rnnoiseRequestedButUnavailable = true;
                    Timber.tag(TAG).w("NS mode: WebRTC NS + RNNoise requested but RNNoise is not supported by current native build; fallback to WebRTC NS");
                }
                break;
            case SPEEXDSP:
                builder.setUseHardwareNoiseSuppressor(false);
                if (speexDspSupportedByNative) {
                    nsAlg = VodkaNetConfigs.AudioNsAlg.SPEEXDSP;
                    Timber.tag(TAG).w("NS mode: SpeexDSP NS");
                } else {
                    nsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                    speexDspRequestedButUnavailable = true;
                    Timber.tag(TAG).w("NS mode: SpeexDSP requested but not supported by current native build; fallback to WebRTC NS");
                }
                break;
            // NONE makes both googNoiseSuppression and googRnnNoiseSuppression false in
            // buildAudioConstraints.
            case NONE:
                nsAlg = VodkaNetConfigs.AudioNsAlg.NONE;
                builder.setUseHardwareNoiseSuppressor(false);
                Timber.tag(TAG).w("NS mode: NONE (disabled)");
                break;
            default:
                nsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                builder.setUseHardwareNoiseSuppressor(false);
                Timber.tag(TAG).w("NS mode: invalid config, fallback to WebRTC NS");
                break;
        }
    }

    private boolean queryRnnNoiseSupport() {
        try {
            return PeerConnectionFactory.isRnnNoiseSuppressionSupported();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Timber.tag(TAG).w(e, "Failed to query RNNoise native support");
            return false;
        }
    }

    private boolean querySpeexDspSupport() {
        try {
            // One result serves AEC, NS and AGC resolution, since all three can request SpeexDSP.
            return PeerConnectionFactory.isSpeexDspSupported();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Timber.tag(TAG).w(e, "Failed to query SpeexDSP native support");
            return false;
        }
    }

    /**
     * AGC resolution, defaults to AGC2; only influences the actual AGC mode.
     */
    private void resolveAgc() {
        // No builder interaction here. The AGC choice only selects which AGC flags
        // buildAudioConstraints turns on and which bit goes into googSpeexDspParams.
        VodkaNetConfigs.AudioAgcAlg configuredAgc = netConfigs.getAudioAgcAlg();
        switch (configuredAgc) {
            case AGC1:
                agcAlg = VodkaNetConfigs.AudioAgcAlg.AGC1;
                Timber.tag(TAG).w("AGC mode: AGC v1");
                break;
            case AGC2:
                agcAlg = VodkaNetConfigs.AudioAgcAlg.AGC2;
                Timber.tag(TAG).w("AGC mode: AGC2");
                break;
            case SPEEXDSP:
                // Reads the flag probed in resolveAec and resolveNs; no new probe is made here.
                if (speexDspSupportedByNative) {
                    agcAlg = VodkaNetConfigs.AudioAgcAlg.SPEEXDSP;
                    Timber.tag(TAG).w("AGC mode: SpeexDSP AGC");
                } else {
                    agcAlg = VodkaNetConfigs.AudioAgcAlg.AGC2;
                    // The single SpeexDSP fallback flag is shared with the AEC and NS paths.
                    speexDspRequestedButUnavailable = true;
                    Timber.tag(TAG).w("AGC mode: SpeexDSP requested but not supported by current native build; fallback to AGC2");
                }
                break;
            case NONE:
                agcAlg = VodkaNetConfigs.AudioAgcAlg.NONE;
                Timber.tag(TAG).w("AGC mode: NONE (disabled)");
                break;
            default:
                agcAlg = VodkaNetConfigs.AudioAgcAlg.AGC2;
                Timber.tag(TAG).w("AGC mode: invalid config, fallback to AGC2");
                break;
        }
    }

    /**
     * Build audio constraints: mandatory AEC/NS/AGC, howling suppression and
     * related module settings.
     *
     * @param pcmDump PcmDumpWrapper (nullable, if not null it adds its own constraints)
     * @return built MediaConstraints
     */
    public MediaConstraints buildAudioConstraints(PcmDumpWrapper pcmDump) {
        // Values are added in a fixed order and every key is always present. Disabled features are
        // sent as false, 0 or an empty string rather than left out.
        MediaConstraints audioConstraints = new MediaConstraints();

        // True only for AEC3 and AEC3_NEW; AECM, SpeexDSP, hardware and NONE all send false here.
        audioConstraints.mandatory.add(kv("googEchoCancellation", isSoftwareAecEnabled()));
        // Mobile echo cancellation (AECM) is enabled only when aecAlg == AECM.
        audioConstraints.mandatory.add(kv("googEchoCancellationMobile", isAecmEnabled()));
        // AECM params are sent as echoMode#delayBlocks in every mode, even when AECM itself is
        // off.
        audioConstraints.mandatory.add(kv("googEchoCancellationMobileParam", aecmParams()));
        // googEchoCancellationParam is an AEC3-family param (AEC3, AEC3_NEW).
        audioConstraints.mandatory.add(kv("googEchoCancellationParam",
                isSoftwareAecEnabled() ? effectiveEchoCancellationParam : ""));
        // Fixed offset added on top of the ADM dynamic stream delay; 0 for non-AEC3 modes.
        audioConstraints.mandatory.add(kv("googAec3AppendDelayMs",
                isSoftwareAecEnabled() ? netConfigs.getAudioAec3AppendDelayMs() : 0));
        // The near-end debug event is always sent as false, which is the same value the dump
        // prints.
        audioConstraints.mandatory.add(kv("googEchoCancellationNearendDebugEvent", false));
        // The enable flag and the params are sent independently; the params string is built even
        // when howling suppression is disabled.
        audioConstraints.mandatory.add(kv("googHowlingSuppression", netConfigs.isAudioGoogHowlingSuppression()));
        audioConstraints.mandatory.add(kv("googHowlingSuppressionParams", howlingSuppressionParams()));
        // Wiener NS is on for WEBRTC and for the stacked WEBRTC_RNNOISE mode. SpeexDSP NS is
        // carried in googSpeexDspParams instead.
        audioConstraints.mandatory.add(kv("googNoiseSuppression",
                nsAlg == VodkaNetConfigs.AudioNsAlg.WEBRTC
                        || nsAlg == VodkaNetConfigs.AudioNsAlg.WEBRTC_RNNOISE));
        // The level is sent as the enum's numeric value; the dump maps 0 to 3 to named levels.
        audioConstraints.mandatory.add(kv("googNoiseSuppressionLevel",
                netConfigs.getAudioGoogNoiseSuppressionLevel().getValue()));
        // On for RNNoise alone and for the stacked mode, so the stacked mode sets both this flag
        // and googNoiseSuppression.
        audioConstraints.mandatory.add(kv("googRnnNoiseSuppression",
                nsAlg == VodkaNetConfigs.AudioNsAlg.RNNOISE
                        || nsAlg == VodkaNetConfigs.AudioNsAlg.WEBRTC_RNNOISE));
        audioConstraints.mandatory.add(kv("googRnnNoiseSuppressionParams", rnnNoiseSuppressionParams()));
        audioConstraints.mandatory.add(kv("googTransientSuppression", netConfigs.isAudioGoogTransientSuppression()));
        audioConstraints.mandatory.add(kv("googTransientSuppressionParams", transientSuppressionParams()));
        // Uses the effective value, so a requested detector on a build without it is sent as false
        // while its params are still sent.
        audioConstraints.mandatory.add(kv("googMicTouchDetector", isMicTouchDetectorEffective()));
        audioConstraints.mandatory.add(kv("googMicTouchDetectorParams", micTouchDetectorParams()));
        audioConstraints.mandatory.add(kv("googHighpassFilter", netConfigs.isAudioGoogHighpassFilter()));
        audioConstraints.mandatory.add(kv("googCaptureLowPassFilter", netConfigs.isAudioGoogCaptureLowPassFilter()));
        audioConstraints.mandatory.add(kv("googCaptureLowPassFilterHz",
                netConfigs.getAudioGoogCaptureLowPassFilterHz()));
        // Each AGC flag is true only for its own mode, so at most one is on. SpeexDSP or NONE turn
        // both off.
        audioConstraints.mandatory.add(kv("googAutoGainControl", agcAlg == VodkaNetConfigs.AudioAgcAlg.AGC1));
        audioConstraints.mandatory.add(kv("googAutoGainControlVadDebugEvent", false));
        audioConstraints.mandatory.add(kv("googAutoGainControl2", agcAlg == VodkaNetConfigs.AudioAgcAlg.AGC2));
        audioConstraints.mandatory.add(kv("googAutoGainControl2VadDebugEvent", false));
        audioConstraints.mandatory.add(kv("googAutoGainControl2Params", autoGainControl2Params()));
        audioConstraints.mandatory.add(kv("googCaptureLevelAdjustment", netConfigs.isAudioGoogCaptureLevelAdjustment()));
        audioConstraints.mandatory.add(kv("googCaptureLevelAdjustmentParams", captureLevelAdjustmentParams()));
        // Packs the SpeexDSP enable bits and tuning values; see buildEffectiveSpeexDspParams for
        // how the bits are chosen.
        audioConstraints.mandatory.add(kv("googSpeexDspParams", buildEffectiveSpeexDspParams()));
        audioConstraints.mandatory.add(kv("googFixedGain", netConfigs.getAudioFixedGain()));
        audioConstraints.mandatory.add(kv("googFixedGainCeiling", netConfigs.getAudioFixedGainCeiling()));
        audioConstraints.mandatory.add(kv("googOpusExternalVadDtx", netConfigs.isAudioOpusExternalVadDtxEnable()));
        audioConstraints.mandatory.add(kv("googEncoderQueueDrop", netConfigs.isAudioEncoderQueueDropEnable()));
        audioConstraints.mandatory.add(kv("googEncoderQueueDropMaxLatencyMs",
                netConfigs.getAudioEncoderQueueDropMaxLatencyMs()));
        // The dump helper adds its own constraints last, after all processing keys; a null wrapper
        // skips this step.
        if (pcmDump != null) {
            pcmDump.addMediaConstraints(audioConstraints);
        }
        return audioConstraints;
    }

    private String buildEffectiveSpeexDspParams() {
        // SpeexDSP AEC runs when it is the resolved AEC mode, or alongside another AEC when config
        // enables it and AEC is not NONE. For example, AEC3 plus the config flag gives a leading
        // 1, while NONE plus the flag gives 0.
        boolean aecEnabled = isSpeexDspAecEnabled()
                || (aecAlg != VodkaNetConfigs.AudioAecAlg.NONE
                && netConfigs.isAudioGoogSpeexDspAecEnabled());
        // The NS and AGC bits have no NONE check. The config flag alone turns them on, even when
        // the resolved NS or AGC mode is NONE.
        boolean nsEnabled = nsAlg == VodkaNetConfigs.AudioNsAlg.SPEEXDSP
                || netConfigs.isAudioGoogSpeexDspNsEnabled();
        boolean agcEnabled = agcAlg == VodkaNetConfigs.AudioAgcAlg.SPEEXDSP
                || netConfigs.isAudioGoogSpeexDspAgcEnabled();
        // The order is aec#ns#agc#nsSuppressDb#agcLevel#agcMaxGainDb#echoFilterMs. With only
        // SpeexDSP NS chosen and no config flags, the string starts with 0#1#0# and the four
        // tuning values follow.
        return joinParams(
                boolInt(aecEnabled),
                boolInt(nsEnabled),
                boolInt(agcEnabled),
                netConfigs.getAudioGoogSpeexDspNsSuppressDb(),
                netConfigs.getAudioGoogSpeexDspAgcLevel(),
                netConfigs.getAudioGoogSpeexDspAgcMaxGainDb(),
                netConfigs.getAudioGoogSpeexDspEchoFilterMs()
        );
    }
    private boolean isMicTouchDetectorEffective() {
        // True only when config asks for the detector and the native probe said yes. Before
        // configureAudioDevice the probe flag still holds its true default, so config alone
        // decides.
        return netConfigs.isAudioGoogMicTouchDetector() && micTouchDetectorSupportedByNative;
    }

    /**
     * Generate the human-readable audio algorithm info dump.
     * The value set is identical to {@link #buildAudioConstraints}, maintaining
     * consistency between the dump and the actual constraints.
     *
     * @return human-readable algorithm configuration string
     */
    public String getAlgorithmInfo() {
        // Reads only the resolved fields, the config and one native diagnostics query, and changes
        // no state here, so the report can be produced any number of times.
        StringBuilder sb = new StringBuilder();
        sb.append("========== Audio Processing Pipeline ==========\n");
        sb.append("  Enabled modules (capture path order):\n\n");

        // A running counter that numbers each printed capture-path section in order; every section
        // increments it just before its header.
        int moduleIndex = 0;

        int initialCaptureMuteMs = netConfigs.getAudioInitialCaptureMuteMs();
        // Zero or negative disables the mute section entirely.
        if (initialCaptureMuteMs > 0) {
            // Integer division assuming 10 ms frames: 250 ms gives 25 frames and 15 ms gives 1.
            int approxFrames = initialCaptureMuteMs / 10;  // assume 10 ms frame
            sb.append("  [").append(++moduleIndex).append("] Initial Capture Mute\n");
            sb.append("      Position: at WebRtcAudioRecord capture loop, before APM / native pipeline\n");
            sb.append("      Purpose: mask VOICE_COMMUNICATION mic-on pop (HAL AGC/AEC/NS not yet converged)\n");
            sb.append("      AUDIO_INITIAL_CAPTURE_MUTE_MS=").append(initialCaptureMuteMs)
             .append("ms  (~").append(approxFrames).append(" frames @ 10ms/frame)\n\n");
        }

        // ==================== Capture Path ====================
        if (netConfigs.isAudioGoogHighpassFilter()) {
            sb.append("  [").append(++moduleIndex).append("] HPF (High-Pass Filter)\n\n");
        }
        // Shown whenever config asks for the detector, with native support and the effective state
        // spelled out, so a request dropped for lack of native support still appears.
        if (netConfigs.isAudioGoogMicTouchDetector()) {
            sb.append("  [").append(++moduleIndex).append("] Mic Touch Detector\n");
            if (micTouchDetectorRequestedButUnavailable) {
                sb.append("      Status: requested=ON, native_supported=OFF, effective=OFF\n");
            } else {
                sb.append("      Status: requested=ON, native_supported=")
                  .append(micTouchDetectorSupportedByNative ? "ON" : "OFF")
                  .append(", effective=")
                  .append(isMicTouchDetectorEffective() ? "ON" : "OFF")
                  .append("\n");
            }
            sb.append("        duck_gain=").append(netConfigs.getAudioGoogMicTouchDetectorDuckGain());
            sb.append("  hold_ms=").append(netConfigs.getAudioGoogMicTouchDetectorHoldMs());
            sb.append("  release_ms=").append(netConfigs.getAudioGoogMicTouchDetectorReleaseMs()).append("\n");
            sb.append("        rms_threshold=").append(netConfigs.getAudioGoogMicTouchDetectorRmsThreshold());
            sb.append("  zcr_threshold=").append(netConfigs.getAudioGoogMicTouchDetectorZcrThreshold());
            sb.append("  hf_ratio_threshold=").append(netConfigs.getAudioGoogMicTouchDetectorHfRatioThreshold());
            sb.append("  duck_cutoff_hz=").append(netConfigs.getAudioGoogMicTouchDetectorDuckCutoffHz()).append("\n");
            sb.append("        sustain_ms=").append(netConfigs.getAudioGoogMicTouchDetectorSustainMs());
            sb.append("  periodicity_threshold=").append(netConfigs.getAudioGoogMicTouchDetectorPeriodicityThreshold()).append("\n\n");
        }

        // AEC
        switch (aecAlg) {
            // AEC3 and AEC3_NEW share one section; only the header text differs.
            case AEC3:
            case AEC3_NEW:
                // AEC3 and AEC3_NEW differ only in their parameter set, so the
                // dump diffs the effective param string below regardless of mode.
                if (aecAlg == VodkaNetConfigs.AudioAecAlg.AEC3_NEW) {
                    sb.append("  [").append(++moduleIndex).append("] AEC3-NEW (Echo Cancellation, low-end recommended)\n");
                } else {
                    sb.append("  [").append(++moduleIndex).append("] AEC3 (Echo Cancellation)\n");
                }
                // AEC3-family sections always print Mobile mode false, because AECM has its own
                // case below.
                sb.append("      Mobile mode: false\n");
                sb.append("      delayEstimationEnabled: ").append(delayEstimationEnabled).append("\n");
                // Reached when AECM was configured but the native probe failed, so resolveAec
                // switched to AEC3.
                if (aecmRequestedButUnavailable) {
                    sb.append("      Status: requested=AECM, native_supported=OFF, effective_fallback=AEC3\n");
                }
                // Lists only keys whose effective value differs from the WebRTC default, so a
                // config equal to the defaults prints nothing here.
                appendAec3ParamDiff(sb);
                // Shows the fixed offset that buildAudioConstraints sends as googAec3AppendDelayMs
                // on top of the device's dynamic delay.
                sb.append("      streamDelayMs: ADM dynamic + ").append(netConfigs.getAudioAec3AppendDelayMs())
                  .append("ms\n");
                sb.append("      localDelayCache: ").append(netConfigs.isAudioAec3LocalDelayCacheEnable() ? "ENABLED" : "DISABLED").append("\n");
                // The cached-delay line appears only when the cache switch is on and a value is
                // stored, the same condition under which rebuildEffectiveEchoCancellationParam
                // injects it.
                if (netConfigs.isAudioAec3LocalDelayCacheEnable() && aec3CachedDefaultDelayBlocks != null) {
                    sb.append("      delay.default_delay (cached): ").append(aec3CachedDefaultDelayBlocks).append(" blocks\n");
                }
                sb.append("      googEchoCancellationNearendDebugEvent: false\n");
                sb.append("\n");
                break;
            case AECM:
                sb.append("  [").append(++moduleIndex).append("] AECM (Echo Cancellation Mobile)\n");
                sb.append("      AECM enabled: true\n");
                sb.append("      Status: requested=ON, native_supported=ON\n");
                sb.append("      Pipeline: AECM → NS (echo cancellation first, then noise suppression)\n");
                sb.append("        echoMode=");
                // echoMode indexes the label array. Values outside 0..4 print the raw number as
                // their label, so 7 shows as '7 (7)'.
                String[] aecmModeNames = {"Mild", "Medium", "Moderate", "Aggressive", "VeryAggressive"};
                int echoMode = netConfigs.getAudioAecmEchoMode();
                String modeLabel = (echoMode >= 0 && echoMode < aecmModeNames.length) ? aecmModeNames[echoMode] : String.valueOf(echoMode);
                // A delayBlocks of zero or less is labelled auto; any positive value is labelled
                // fixed.
                int delayBlocks = netConfigs.getAudioAecmDelayBlocks();
                sb.append(echoMode).append(" (").append(modeLabel).append(")  ")
                  .append("delayBlocks=").append(delayBlocks).append(delayBlocks <= 0 ? " (auto)" : " (fixed)").append("\n");
                sb.append("      googEchoCancellationNearendDebugEvent: false\n");
                sb.append("\n");
                break;
            // Reached only when SpeexDSP AEC was resolved; echo_filter_ms is the same value packed
            // last into googSpeexDspParams.
            case SPEEXDSP:
                sb.append("  [").append(++moduleIndex).append("] SpeexDSP AEC\n");
                if (speexDspRequestedButUnavailable) {
                    sb.append("      Status: requested=ON, native_supported=OFF, effective_fallback=AEC3\n");
                } else {
                    sb.append("      echo_filter_ms=").append(netConfigs.getAudioGoogSpeexDspEchoFilterMs()).append("\n");
                }
                sb.append("\n");
                break;
            // Hardware AEC has no tunable values to print.
            case HARDWARE:
                sb.append("  [").append(++moduleIndex).append("] Hardware AEC\n\n");
                break;
            case NONE:
                sb.append("  [").append(++moduleIndex).append("] AEC NONE\n");
                sb.append("      Status: all hardware/software AEC disabled\n");
                sb.append("      googEchoCancellationNearendDebugEvent: false\n\n");
                break;
            default:
                break;
        }

        // NS
        switch (nsAlg) {
            // Levels 0 to 3 get names; other values print the raw number.
            case WEBRTC:
                sb.append("  [").append(++moduleIndex).append("] NS (Wiener Noise Suppression)\n");
                int nsLevel = netConfigs.getAudioGoogNoiseSuppressionLevel().getValue();
                String[] nsLevelNames = {"Low(6dB)", "Moderate(12dB)", "High(18dB)", "VeryHigh(21dB)"};
                String nsLevelLabel = (nsLevel >= 0 && nsLevel < nsLevelNames.length) ? nsLevelNames[nsLevel] : String.valueOf(nsLevel);
                sb.append("      Level: ").append(nsLevel).append(" (").append(nsLevelLabel).append(")\n\n");
                // RNNoise fallbacks land in WEBRTC, so the note about the missing native support
                // is printed under this section.
                if (rnnoiseRequestedButUnavailable) {
                    sb.append("      Note: RNNoise requested by config, but not compiled in native lib. Fallback to WebRTC NS.\n\n");
                }
                break;
            // The stacked mode prints two numbered sections, Wiener NS and then RNNoise, so
            // moduleIndex grows by two.
            case WEBRTC_RNNOISE:
                sb.append("  [").append(++moduleIndex).append("] NS (Wiener Noise Suppression)\n");
                int stackedNsLevel = netConfigs.getAudioGoogNoiseSuppressionLevel().getValue();
                String[] stackedNsLevelNames = {"Low(6dB)", "Moderate(12dB)", "High(18dB)", "VeryHigh(21dB)"};
                String stackedNsLevelLabel = (stackedNsLevel >= 0 && stackedNsLevel < stackedNsLevelNames.length)
                        ? stackedNsLevelNames[stackedNsLevel] : String.valueOf(stackedNsLevel);
                sb.append("      Level: ").append(stackedNsLevel).append(" (").append(stackedNsLevelLabel).append(")\n\n");
                sb.append("  [").append(++moduleIndex).append("] RNNoise (Neural Network NS)\n");
                sb.append("      Status: requested=ON, native_supported=ON\n");
                sb.append("      Pipeline: WebRTC NS output -> RNNoise\n");
                appendRnnNoiseParams(sb);
                sb.append("\n");
                break;
            case RNNOISE:
                sb.append("  [").append(++moduleIndex).append("] RNNoise (Neural Network NS)\n");
                if (rnnoiseRequestedButUnavailable) {
                    sb.append("      Status: requested=ON, native_supported=OFF, effective_fallback=WEBRTC\n");
                } else {
                    sb.append("      Status: requested=ON, native_supported=ON\n");
                    appendRnnNoiseParams(sb);
                }
                sb.append("\n");
                break;
            case SPEEXDSP:
                sb.append("  [").append(++moduleIndex).append("] SpeexDSP NS\n");
                if (speexDspRequestedButUnavailable) {
                    sb.append("      Status: requested=ON, native_supported=OFF, effective_fallback=WEBRTC\n");
                } else {
                    sb.append("      ns_suppress_db=").append(netConfigs.getAudioGoogSpeexDspNsSuppressDb()).append("\n");
                }
                sb.append("\n");
                break;
            case HARDWARE:
                sb.append("  [").append(++moduleIndex).append("] Hardware NS\n\n");
                break;
            default:
                break;
        }

        // Transient Suppression (keyboard / mouse click / mic touch etc.)
        if (netConfigs.isAudioGoogTransientSuppression()) {
            sb.append("  [").append(++moduleIndex).append("] Transient Suppression\n");
            sb.append("        attenuation_gain=").append(netConfigs.getAudioGoogTransientSuppressionAttenuationGain());
            sb.append("  spike_ratio=").append(netConfigs.getAudioGoogTransientSuppressionSpikeRatio());
            sb.append("  hold_frames=").append(netConfigs.getAudioGoogTransientSuppressionHoldFrames()).append("\n");
            sb.append("\n");
        }

        // Capture LPF
        if (netConfigs.isAudioGoogCaptureLowPassFilter()) {
            // Prints the cutoff that buildAudioConstraints sends as googCaptureLowPassFilterHz.
            sb.append("  [").append(++moduleIndex).append("] Capture LPF (Low-Pass Filter on uplink)\n");
            sb.append("      Position: post-merge full-band capture, after AGC1, before howling suppression / AGC2\n");
            sb.append("      Cutoff: ").append(netConfigs.getAudioGoogCaptureLowPassFilterHz()).append(" Hz, 4th-order Butterworth (-24 dB/oct)\n");
            sb.append("      Purpose: trim high-frequency hiss / broadband noise from encoded audio\n\n");
        }

        // Howling Suppression
        if (netConfigs.isAudioGoogHowlingSuppression()) {
            // Values appear in the same order as howlingSuppressionParams packs them.
            sb.append("  [").append(++moduleIndex).append("] Howling Suppression\n");
            sb.append("      Position: post-merge full-band capture, after capture LPF, before AGC2\n");
            sb.append("        shift_hz=").append(netConfigs.getAudioGoogHowlingShiftHz());
            sb.append("  threshold=").append(netConfigs.getAudioGoogHowlingThreshold());
            sb.append("  damping_gain=").append(netConfigs.getAudioGoogHowlingDampingGain());
            sb.append("  frames_trigger=").append(netConfigs.getAudioGoogHowlingFramesTrigger()).append("\n");
            sb.append("        damping_frames=").append(netConfigs.getAudioGoogHowlingDampingFrames());
            sb.append("  makeup_gain=").append(netConfigs.getAudioGoogHowlingMakeupGain());
            sb.append("  cutoff_hz=").append(netConfigs.getAudioGoogHowlingCutoffHz()).append("\n");
            sb.append("\n");
        }

        // AGC
        switch (agcAlg) {
            // Only the resolved AGC mode gets a section; NONE falls to the default case and prints
            // nothing.
            case AGC1:
                sb.append("  [").append(++moduleIndex).append("] AGC v1 (Auto Gain Control)\n");
                sb.append("      googAutoGainControlVadDebugEvent: false\n\n");
                break;
            case AGC2:
                // Prints the same seven values that autoGainControl2Params packs, with the two
                // booleans shown as ON/OFF instead of 1/0.
                sb.append("  [").append(++moduleIndex).append("] AGC2 (Auto Gain Control v2)\n");
                sb.append("        adaptive_digital=").append(netConfigs.isAudioGoogAutoGainControl2AdaptiveDigitalEnabled() ? "ON" : "OFF")
                  .append("  input_volume_ctrl=").append(netConfigs.isAudioGoogAutoGainControl2InputVolumeControllerEnabled() ? "ON" : "OFF").append("\n");
                sb.append("        headroom_db=").append(netConfigs.getAudioGoogAutoGainControl2HeadroomDb())
                  .append("  max_gain_db=").append(netConfigs.getAudioGoogAutoGainControl2MaxGainDb())
                  .append("  initial_gain_db=").append(netConfigs.getAudioGoogAutoGainControl2InitialGainDb()).append("\n");
                sb.append("        max_gain_change_db_per_sec=").append(netConfigs.getAudioGoogAutoGainControl2MaxGainChangeDbPerSec())
                  .append("  max_output_noise_dbfs=").append(netConfigs.getAudioGoogAutoGainControl2MaxOutputNoiseLevelDbfs()).append("\n");
                sb.append("      googAutoGainControl2VadDebugEvent: false\n");
                sb.append("\n");
                break;
            case SPEEXDSP:
                // Shows the SpeexDSP AGC values that are also packed into googSpeexDspParams.
                sb.append("  [").append(++moduleIndex).append("] SpeexDSP AGC (Auto Gain Control)\n");
                if (speexDspRequestedButUnavailable) {
                    sb.append("      Status: requested=ON, native_supported=OFF, effective_fallback=AGC2\n");
                } else {
                    sb.append("      agc_level=").append(netConfigs.getAudioGoogSpeexDspAgcLevel())
                      .append("  agc_max_gain_db=").append(netConfigs.getAudioGoogSpeexDspAgcMaxGainDb()).append("\n");
                }
                sb.append("\n");
                break;
            default:
                break;
        }

        // Capture Level Adjustment (analog mic gain emulation / pre + post gain factor)
        if (netConfigs.isAudioGoogCaptureLevelAdjustment()) {
            // The gain-emulation flag is shown as ON/OFF here, while captureLevelAdjustmentParams
            // sends it as 1 or 0.
            sb.append("  [").append(++moduleIndex).append("] Capture Level Adjustment\n");
            sb.append("        pre_gain_factor=").append(netConfigs.getAudioGoogCaptureLevelAdjustmentPreGainFactor());
            sb.append("  post_gain_factor=").append(netConfigs.getAudioGoogCaptureLevelAdjustmentPostGainFactor());
            sb.append("  amge_enabled=").append(netConfigs.isAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationEnabled() ? "ON" : "OFF").append("\n");
            sb.append("        amge_initial_level=").append(netConfigs.getAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationInitialLevel()).append("\n");
            sb.append("\n");
        }

        // Audio Fixed Gain (before native VAD and Opus encoder)
        int fixedGain = netConfigs.getAudioFixedGain();
        // The fixed-gain section is printed unconditionally, even at 100, which is labelled no-op.
        sb.append("  [").append(++moduleIndex).append("] Audio Fixed Gain (pre-encode)\n");
        sb.append("      Position: after all capture processing modules, before native VAD and Opus encoder\n");
        sb.append("      AUDIO_FIXED_GAIN=").append(fixedGain);
        // The config value is a percentage: 150 gives 1.5x and 100 gives 1.0x.
        sb.append("  actual_gain=").append(fixedGain / 100f).append("x");
        sb.append(fixedGain == 100 ? " (no-op)\n" : " (enabled)\n");
        // Soft-clip ceiling, percent of INT16_MAX.
        int ceiling = netConfigs.getAudioFixedGainCeiling();
        sb.append("      AUDIO_FIXED_GAIN_CEILING=").append(ceiling);
        if (ceiling > 0) {
            // Linear ceiling from the percentage: 90 gives 32768*90/100 = 29491.2, printed as
            // 29491 after truncation. A value of 0 or below skips this and prints disabled.
            float linear = 32768.0f * ceiling / 100.0f;
            sb.append("  ceiling=±").append((int) linear).append(" (").append(ceiling).append("% of INT16_MAX, soft-clip via tanh)\n");
        } else {
            sb.append(" (disabled, no soft-clip)\n");
        }
        sb.append("\n");

        // PCM Dump / processed capture path
        if (netConfigs.isAudioPcmDumpEnable()) {
            // Listed only when PCM dumping is enabled in config; the recording duration comes from
            // getAudioBufferDuration.
            sb.append("  [").append(++moduleIndex).append("] PCM Dump / Processed Capture\n");
            sb.append("      Position: after audio fixed gain, before native VAD, BGM/ref tone and Opus encoder\n");
            sb.append("      Dump node: apm_13_send_fixed_gain.pcm\n");
            sb.append("      AUDIO_RECORDING_DURATION=").append(netConfigs.getAudioBufferDuration()).append(" ms\n\n");
        }

        // ==================== Built-in VAD (AUDIO_BUILTIN_VAD_PARAMS) ====================
        int vadMode = netConfigs.getAudioVadMode().getValue();
        // Same indexing pattern as the other label arrays: modes 0 to 3 are named, and other
        // values print the number.
        String[] vadModeNames = {"Normal", "LowBitrate", "Aggressive", "VeryAggressive"};
        String vadModeLabel = (vadMode >= 0 && vadMode < vadModeNames.length) ? vadModeNames[vadMode] : String.valueOf(vadMode);
        // The two VAD sections are printed unconditionally and each increments moduleIndex.
        sb.append("  [").append(++moduleIndex).append("] VAD (Voice Activity Detection)\n");
        sb.append("      Position: native speaker detector on processed capture after audio fixed gain\n");
        sb.append("      Mode: ").append(vadMode).append(" (").append(vadModeLabel).append(")\n");
        sb.append("      vad_frame_ms=").append(netConfigs.getAudioVadFrameMs()).append(" (server config)\n");
        sb.append("      speech_threshold=").append(netConfigs.getAudioVadSpeechThreshold()).append(" frames");
        sb.append("  silence_threshold=").append(netConfigs.getAudioVadSilenceThreshold()).append(" frames\n");
        sb.append("      callback_config_key=AUDIO_BUILTIN_VAD_PARAMS\n");
        sb.append("        mode: 0=Normal,1=LowBitrate,2=Aggressive,3=VeryAggressive (higher=stricter, miss-rate up, false-rate down)\n");
        sb.append("        threshold: state switches only after N consecutive frames (10ms/frame) meet the bar; callback path forwards raw native flips directly\n\n");

        // ==================== Speaking VAD (AUDIO_SPEAKING_VAD_PARAMS) ====================
        // Shares native mode/frame with the builtin VAD, own speaker/signaling thresholds
        sb.append("  [").append(++moduleIndex).append("] VAD (Speaking Activity Detection)\n");
        // Mode and frame size repeat the builtin VAD values above; only the speech and silence
        // thresholds and the hangover come from separate getters.
        sb.append("      Source: shared native VAD mode/frame, independent speaker/signaling thresholds\n");
        sb.append("      shared_mode=").append(vadMode).append(" (").append(vadModeLabel).append(")\n");
        sb.append("      shared_vad_frame_ms=").append(netConfigs.getAudioVadFrameMs()).append("\n");
        sb.append("      speech_threshold=").append(netConfigs.getAudioSignalingVadSpeechThreshold()).append(" frames");
        sb.append("  silence_threshold=").append(netConfigs.getAudioSignalingVadSilenceThreshold()).append(" frames\n");
        sb.append("      speaker_config_key=AUDIO_SPEAKING_VAD_PARAMS\n");
        sb.append("      signaling_speaking_status_hangover_ms=")
          .append(netConfigs.getAudioSignalingSpeakingStatusHangoverMs()).append(" ms\n");
        sb.append("        target: signalingClient.syncSpeakingStatus(...)\n\n");

        if (moduleIndex == 0) {
            sb.append("  (No audio processing modules enabled)\n\n");
        }

        // Render path
        sb.append("  Enabled modules (render path):\n\n");
        // The render-path heading is followed by a fixed line, with no per-module checks.
        sb.append("  (No render path modules enabled)\n\n");

        // Resolved modes
        sb.append("  ---------- Resolved Modes (after mutual exclusion) ----------\n");
        // Shows the modes after fallbacks, which may differ from the configured AEC that
        // getConfiguredAecAlg returns.
        sb.append("  AEC: ").append(aecAlg.name());
        sb.append("  |  NS: ").append(nsAlg.name());
        sb.append("  |  AGC: ").append(agcAlg.name());
        sb.append("\n\n");

        // Native capability
        sb.append("  Native capability: AECM_SUPPORTED=").append(aecmSupportedByNative)
          .append("  RNNOISE_SUPPORTED=").append(rnnoiseSupportedByNative)
          .append("  SPEEXDSP_SUPPORTED=").append(speexDspSupportedByNative).append("\n");
        // Each note mirrors one RequestedButUnavailable flag set during resolution.
        if (aecmRequestedButUnavailable) {
            sb.append("  Note: AECM was requested by config but not compiled into native lib.\n");
        }
        if (rnnoiseRequestedButUnavailable) {
            sb.append("  Note: RNNoise was requested by config but not compiled into native lib.\n");
        }
        if (speexDspRequestedButUnavailable) {
            sb.append("  Note: SpeexDSP was requested by config but not compiled into native lib.\n");
        }
        sb.append("\n");

        // Opus / Audio config
        sb.append("  ---------- Opus / Audio Format ----------\n");
        // The rest of the report echoes config values, with no link to the resolved algorithm
        // modes.
        sb.append("  AUDIO_OPUS_SAMPLE_RATE=").append(netConfigs.getAudioOpusSampleRate()).append(" Hz\n");
        sb.append("  AUDIO_OPUS_OUTPUT_SAMPLE_RATE=").append(netConfigs.getAudioOpusOutputSampleRate()).append(" Hz\n");
        sb.append("  AUDIO_OPUS_COMPLEXITY=").append(netConfigs.getAudioOpusComplexity()).append("\n");
        sb.append("  AUDIO_OPUS_SIGNAL_TYPE=").append(VodkaNetConfigs.formatAudioOpusSignalType(netConfigs.getAudioOpusSignalType())).append("(").append(netConfigs.getAudioOpusSignalType()).append(")\n");
        sb.append("  AUDIO_OPUS_EXTERNAL_VAD_DTX_ENABLE=").append(netConfigs.isAudioOpusExternalVadDtxEnable())
          .append("  (native speaker-detector VAD overrides speech marker)\n");
        sb.append("  audioBitRate=").append(netConfigs.getAudioBitRate()).append(" bps  ");
        sb.append("audioChannelCount=").append(netConfigs.getAudioChannelCount()).append("  ");
        sb.append("audioFrameSizeMs=").append(netConfigs.getAudioFrameSizeMs()).append(" ms  ");
        sb.append("  audioPayloadType=").append(netConfigs.getAudioPayloadType()).append("\n");
        // The remote speaking count line combines the raw config string with the two counts parsed
        // from it.
        sb.append("  AUDIO_REMOTE_SPEAKING_COUNT_INFO=").append(netConfigs.getAudioRemoteSpeakingCountInfo())
          .append("  (initialRemoteSpeakingCount=").append(netConfigs.getAudioInitialRemoteSpeakingCount())
          .append(", maxRemoteSpeakingCount=").append(netConfigs.getAudioMaxRemoteSpeakingCount())
          .append(", excludes self)\n");
        sb.append("\n");

        // Opus FMTP config
        sb.append("  ---------- Opus FMTP ----------\n");
        // Repeats complexity and signal type from the section above, here in FMTP form.
        sb.append("  ptime=").append(netConfigs.getAudioPtime());
        sb.append("  maxplaybackrate=").append(netConfigs.getAudioOpusMaxPlaybackRate());
        sb.append("  maxaveragebitrate=").append(netConfigs.getAudioOpusMaxAverageBitRate());
        sb.append("  complexity=").append(netConfigs.getAudioOpusComplexity());
        sb.append("  signaltype=").append(netConfigs.getAudioOpusSignalType()).append("\n");
        sb.append("  useinbandfec=").append(netConfigs.getAudioOpusUseInbandFec());
        sb.append("  usedtx=").append(netConfigs.getAudioOpusUseDtx());
        sb.append("  sprop-stereo=").append(netConfigs.getAudioOpusSpropStereo());
        sb.append("  stereo=").append(netConfigs.getAudioOpusStereo()).append("\n");

        // RTP Header Extensions, order: audioLevel#absSendTime#transportCc
        sb.append("\n  ---------- Audio RTP Header Extensions ----------\n");
        // Prints the raw extension string followed by the three per-extension switches in the
        // order named beside it.
        sb.append("  AUDIO_RTP_HEADER_EXTENSIONS=").append(netConfigs.getAudioRtpHeaderExtensions())
          .append("  (order: audioLevel#absSendTime#transportCc)\n");
        sb.append("  audioLevel(ssrc-audio-level)=")
          .append(netConfigs.isAudioRtpExtensionAudioLevelEnabled() ? "ON" : "OFF");
        sb.append("  absSendTime=")
          .append(netConfigs.isAudioRtpExtensionAbsSendTimeEnabled() ? "ON" : "OFF");
        sb.append("  transportCc=")
          .append(netConfigs.isAudioRtpExtensionTransportCcEnabled() ? "ON" : "OFF");
        sb.append("\n");

        // Data Channel
        sb.append("\n  ---------- Data Channel ----------\n");
        sb.append("  AUDIO_DATA_CHANNEL_PING_INTERVAL_MS=").append(netConfigs.getAudioDataChannelPingIntervalMs()).append("ms\n");

        // NetEq Jitter Buffer
        sb.append("\n  ---------- NetEq Jitter Buffer ----------\n");
        // fastAccelerate is printed as 1 or 0 rather than true/false.
        sb.append("  postponeDecodeLevel=").append(netConfigs.getAudioJitterBufferPostponeDecodeLevel())
          .append("  fastAccelerate=").append(netConfigs.isAudioJitterBufferFastAccelerate() ? 1 : 0)
          .append("  maxPackets=").append(netConfigs.getAudioJitterBufferMaxPackets()).append("\n");
        sb.append("  minDelayMs=").append(netConfigs.getAudioJitterBufferMinDelayMs())
          .append("  maxDelayMs=").append(netConfigs.getAudioJitterBufferMaxDelayMs()).append("\n");

        // Dynamic FEC (field trial WebRTC-Audio-DynamicFec).
        sb.append("\n  ---------- Dynamic FEC ----------\n");
        // audioDynamicFecEnabled is the config intent; dynamicFecFieldTrialActive is
        // the gate actually in effect.
        boolean audioDynamicFecEnabled = netConfigs.isAudioDynamicFecEnabled();
        // Always prints the configured value, whether or not the field-trial snapshot has been
        // set.
        sb.append("  AUDIO_DYNAMIC_FEC_ENABLE=").append(audioDynamicFecEnabled)
                .append(" (configured; field trial: WebRTC-Audio-DynamicFec)\n");
        // Warn when the effective gate and the config disagree.
        if (dynamicFecFieldTrialActive != null
                && dynamicFecFieldTrialActive.booleanValue() != audioDynamicFecEnabled) {
            // Printed only after setDynamicFecFieldTrialActive has been called and the two values
            // disagree; while the snapshot is null, no comparison is made.
            sb.append("  [WARN] field trial LOCKED at process init: ")
                    .append("effectiveActive=").append(dynamicFecFieldTrialActive)
                    .append(" != configured=").append(audioDynamicFecEnabled)
                    .append(" -> RESTART app for the config to take effect\n");
        }
        // Loss and RTT thresholds are listed only when config enables Dynamic FEC.
        if (audioDynamicFecEnabled) {
            sb.append("  lossOnPercent=").append(netConfigs.getAudioDynamicFecLossOnPercent());
            sb.append("  lossOffPercent=").append(netConfigs.getAudioDynamicFecLossOffPercent());
            sb.append("  rttThresholdMs=").append(netConfigs.getAudioDynamicFecRttThresholdMs())
                    .append(" (0=ignore RTT)\n");
        }

        // Uplink packet-loss simulation (TEST), field trial WebRTC-Vodka-UplinkLossSim.
        sb.append("\n  ---------- Uplink Loss Sim (TEST) ----------\n");
        boolean audioUplinkLossSimEnabled = netConfigs.isAudioUplinkLossSimEnabled();
        sb.append("  AUDIO_UPLINK_LOSS_SIM_ENABLE=").append(audioUplinkLossSimEnabled)
                .append(" (configured; field trial: WebRTC-Vodka-UplinkLossSim)\n");
        // Loss percentage and burst length are shown only when the simulation is enabled in
        // config.
        if (audioUplinkLossSimEnabled) {
            sb.append("  avgLossPercent=").append(netConfigs.getAudioUplinkLossSimLossPercent());
            sb.append("  avgBurstLength=").append(netConfigs.getAudioUplinkLossSimBurstLength())
                    .append("  (Gilbert burst loss; 1=Bernoulli; needs process RESTART to (de)activate)\n");
        }

        // ICE connectivity check
        sb.append("\n  ---------- ICE Connectivity Check ----------\n");
        sb.append("  receivingTimeoutMs=").append(netConfigs.getAudioIceConnectionReceivingTimeoutMs());
        // ICE values that may be null print as 'default' through formatNullableInt.
        sb.append("  unwritableTimeoutMs=").append(formatNullableInt(netConfigs.getAudioIceUnwritableTimeoutMs()));
        sb.append("  unwritableMinChecks=").append(formatNullableInt(netConfigs.getAudioIceUnwritableMinChecks())).append("\n");
        sb.append("  checkMinIntervalMs=").append(formatNullableInt(netConfigs.getAudioIceCheckMinIntervalMs()));
        sb.append("  stunKeepaliveIntervalMs=").append(formatNullableInt(netConfigs.getAudioIceStunCandidateKeepaliveIntervalMs()));
        sb.append("  stableWritablePingIntervalMs=").append(formatNullableInt(netConfigs.getAudioIceStableWritableConnectionPingIntervalMs())).append("\n");
        sb.append("  bundlePolicy=").append(netConfigs.getAudioIceBundlePolicyName()).append("(").append(netConfigs.getAudioIceBundlePolicy()).append(")  ");
        sb.append("  candidateNetworkPolicy=").append(netConfigs.getAudioIceCandidateNetworkPolicyName())
                .append("(").append(netConfigs.getAudioIceCandidateNetworkPolicy()).append(")  ");
        sb.append("  continualGatheringPolicy=").append(netConfigs.getAudioIceContinualGatheringPolicyName())
                .append("(").append(netConfigs.getAudioIceContinualGatheringPolicy()).append(")\n");

        // DTLS: 'min#max#disabledHandshake#maxCachedClientHello'.
        sb.append("\n  ---------- DTLS Handshake ----------\n");
        // Prints the raw DTLS string unparsed, followed by the order of its four fields.
        sb.append("  AUDIO_DTLS_PARAM=").append(netConfigs.getAudioDtlsParams()).append("\n");
        sb.append("    order: minHandshakeTimeoutMs#maxHandshakeTimeoutMs")
          .append("#disabledHandshakeTimeoutMs#maxCachedClientHello\n");
        sb.append("    field trial: WebRTC-VodkaDtlsConfig\n");

        // SDK ICE recovery
        sb.append("\n  ---------- SDK ICE Recovery ----------\n");
        // All four recovery values are printed on one line, straight from config.
        sb.append("  disconnectedGraceMs=").append(netConfigs.getAudioIceDisconnectedGracePeriodMs())
                .append("  restartRecoveryTimeoutMs=").append(netConfigs.getAudioIceRestartRecoveryTimeoutMs())
                .append("  restartFailureRetryDelayMs=").append(netConfigs.getAudioIceRestartFailureRetryDelayMs())
                .append("  maxRestartAttempts=").append(netConfigs.getAudioIceMaxRestartAttempts()).append("\n");

        // Audio Device / OpenSLES
        sb.append("\n  ---------- Audio Device ----------\n");
        int openSLESMode = netConfigs.getAudioOpenSLESMode();
        String[] modeNames = {"Java (AudioRecord+AudioTrack)", "Java Input + OpenSLES Output", "Full OpenSLES"};
        // Modes 0 to 2 are named; anything else prints as Unknown(n).
        String modeLabel = (openSLESMode >= 0 && openSLESMode < modeNames.length) ? modeNames[openSLESMode] : "Unknown(" + openSLESMode + ")";
        sb.append("  AUDIO_OPENSLES_MODE=").append(openSLESMode).append(" (").append(modeLabel).append(")\n");
        sb.append("  AUDIO_DEVICE_PERIODIC_STATS_ENABLE=")
                .append(netConfigs.isAudioDevicePeriodicStatsEnable())
                .append(" (field trial: WebRTC-AudioDevicePeriodicStats)\n");
        sb.append("  AUDIO_TRACK_ATTRIBUTE_CACHE_ENABLE=")
                .append(netConfigs.isAudioTrackAttributeCacheEnable())
                .append(" (Java AudioTrack usage switch cache)\n");
        // The performance mode is listed only for modes above 0, the ones whose labels include
        // OpenSLES output.
        if (openSLESMode > 0) {
            sb.append("  AUDIO_OPENSLES_PERFORMANCE_MODE=").append(VodkaNetConfigs.formatAudioOpenSLESPerformanceMode(netConfigs.getAudioOpenSLESPerformanceMode())).append("\n");
        }
        // The configured and resolved sources come from setAudioRecordSourceInfo. Before it runs,
        // they show the field defaults and the reason 'not configured'.
        sb.append("  AUDIO_RECORD_SOURCE=")
                .append(VodkaNetConfigs.formatAudioRecordSource(configuredAudioRecordSource)).append("\n");
        sb.append("  Resolved AudioRecord source=")
                .append(VodkaNetConfigs.formatAudioRecordSource(resolvedAudioRecordSource)).append("\n");
        sb.append("  AudioRecord source reason=").append(audioRecordSourceReason).append("\n");

        // Stats collection threshold
        sb.append("\n  ---------- Stats Collection ----------\n");
        int skipThreshold = netConfigs.getStatsSkipMemberThreshold();
        // A threshold of 0 is reported as always skipping getStats; any positive N as skipping
        // when members exceed N.
        sb.append("  STATS_SKIP_MEMBER_THRESHOLD=").append(skipThreshold)
            .append(skipThreshold == 0
                ? " (always skip getStats)"
                : " (skip getStats when members > " + skipThreshold + ")")
            .append("\n");

        // RTP Packet Diagnostics
        sb.append("\n  ---------- RTP Packet Diagnostics ----------\n");
        boolean rtpLogEnable = netConfigs.isRtpPacketLogEnable();
        // The suffix text changes with the switch, but the key and value are printed in both
        // states.
        sb.append("  RTP_PACKET_LOG_ENABLE=").append(rtpLogEnable)
            .append(rtpLogEnable
                ? " (WARNING sample every 1000ms per SEND/RECV direction)"
                : " (disabled, zero formatting cost)")
            .append("\n");

        // Thread-stall watchdog (THREAD_WATCHDOG_ENABLE / THREAD_WATCHDOG_PARAMS)
        sb.append("\n  ---------- Thread-Stall Watchdog ----------\n");
        boolean wdEnable = netConfigs.isThreadWatchdogEnable();
        // The heartbeat, stall and re-dump values below are printed even when the watchdog is
        // disabled.
        sb.append("  THREAD_WATCHDOG_ENABLE=").append(wdEnable)
            .append(wdEnable
                ? " (monitoring signaling/worker/network threads)"
                : " (disabled, zero cost)")
            .append("\n");
        sb.append("  THREAD_WATCHDOG_PARAMS: heartbeat=")
            .append(netConfigs.getThreadWatchdogHeartbeatMs()).append("ms")
            .append("  stallThreshold=")
            .append(netConfigs.getThreadWatchdogStallThresholdMs()).append("ms")
            .append("  reDumpInterval=")
            .append(netConfigs.getThreadWatchdogReDumpIntervalMs()).append("ms\n");
        sb.append("      (only emits on diagnostic/logging-enabled builds)\n");

        // Encoder Queue Drop: bounded-backlog encoder queue with drop-oldest.
        sb.append("\n  ---------- Encoder Queue Drop ----------\n");
        boolean aeqDropEnable = netConfigs.isAudioEncoderQueueDropEnable();
        int aeqDropMaxLatencyMs = netConfigs.getAudioEncoderQueueDropMaxLatencyMs();
        // The maximum latency is read once and reused for both lines.
        sb.append("  AUDIO_ENCODER_QUEUE_DROP_ENABLE=").append(aeqDropEnable)
            .append(aeqDropEnable
                ? " (bounded backlog: drop oldest, keep newest within maxLatencyMs)"
                : " (disabled, unbounded PostTask, upstream default)")
            .append("\n");
        // Shows the retained frame count assuming 10 ms frames: 200 ms gives ~20, and integer
        // division drops any remainder.
        sb.append("  AUDIO_ENCODER_QUEUE_DROP_PARAMS: maxLatencyMs=")
            .append(aeqDropMaxLatencyMs).append(" (~")
            .append(aeqDropMaxLatencyMs / 10).append(" newest 10ms frames retained)");
        if (!aeqDropEnable) {
            sb.append(" (not applied while ENABLE=false)");
        }
        sb.append("\n");

        // Audio Heap Trim: periodic and on-leave native heap purge.
        sb.append("\n  ---------- Audio Heap Trim ----------\n");
        boolean aht = netConfigs.isAudioHeapTrimEnable();
        int ahtIntervalMs = netConfigs.getAudioHeapTrimIntervalMs();
        // The interval is read even when trimming is off, so the params line below can still show
        // it.
        sb.append("  AUDIO_HEAP_TRIM_ENABLE=").append(aht)
            .append(aht
                ? " (periodic + on-leave malloc_trim(0))"
                : " (disabled, no trim, zero cost)")
            .append("\n");
        sb.append("  AUDIO_HEAP_TRIM_PARAMS: intervalMs=").append(ahtIntervalMs);
        // Three cases: disabled overrides the interval, 0 keeps only the trim on leave, and any
        // other value adds periodic trims.
        if (!aht) {
            sb.append(" (unused; ENABLE=false overrides)");
        } else if (ahtIntervalMs == 0) {
            sb.append(" (periodic off; still trims on leaveChannel)");
        } else {
            sb.append(" (periodic every ").append(ahtIntervalMs)
              .append("ms; also trims on leaveChannel)");
        }
        sb.append("\n");
        // Which native purge backend the running build resolved; 0 means none.
        int trimBackend = VodkaNativeDiagnostics.heapTrimBackendIfEnabled(aht);
        // The backend name comes from the same native diagnostics class, and a backend of 0 adds a
        // warning on the same line.
        sb.append("  Native purge backend: ")
            .append(VodkaNativeDiagnostics.heapTrimBackendName(trimBackend));
        if (trimBackend == 0) {
            sb.append("  [WARN] allocator rejects mallopt(M_PURGE) and bionic does not export malloc_trim; the trimmer is disabled entirely on this device");
        }
        sb.append("\n");
        sb.append("      (single trim typically 1~5ms; result=1 released pages, 0 nothing to release)\n");
        sb.append("      (cannot reclaim per-thread allocator state; only thread exit frees that)\n");

        // WebRTC Logging: severity threshold for org.webrtc.Logging
        sb.append("\n  ---------- WebRTC Logging ----------\n");
        // Values of 1 or below get a verbosity warning; turning the number into text is left to
        // VodkaNetConfigs.
        int severity = netConfigs.getAudioWebRtcLogSeverity();
        sb.append("  AUDIO_WEBRTC_LOG_SEVERITY=")
          .append(VodkaNetConfigs.formatWebRtcLogSeverity(severity));
        if (severity <= 1) {
            sb.append("  [WARN] very verbose, will churn through logMaxFileMb quickly");
        }
        sb.append("\n");
        sb.append("      (threshold for org.webrtc.Logging -> SDK file log; audio device lifecycle\n");
        sb.append("       calls are Logging.d, so they need INFO(1) to show up at all)\n");
        sb.append("      (locked in at the first PeerConnectionFactory.initialize(); changing it\n");
        sb.append("       later needs a process restart, same as field trials)\n");

        sb.append("================================================\n");
        // Returns the whole report as one string, with a closing rule line.
        return sb.toString();
    }

    // ==================== Getters ====================

    public VodkaNetConfigs.AudioAecAlg getAecAlg() {
        // Resolved AEC mode after fallbacks; before configureAudioDevice it is the AEC3 field
        // default.
        return aecAlg;
    }

    /**
     * Server-configured AEC algorithm (before availability fallback).
     */
    public VodkaNetConfigs.AudioAecAlg getConfiguredAecAlg() {
        // The value passed to the constructor, kept even when resolveAec fell back to another
        // mode.
        return configuredAecAlg;
    }

    public VodkaNetConfigs.AudioNsAlg getNsAlg() {
        return nsAlg;
    }

    public VodkaNetConfigs.AudioAgcAlg getAgcAlg() {
        return agcAlg;
    }

    /**
     * True only when hardware AEC was both requested and available during the last configure.
     */
    public boolean isAudioDeviceAECOpen() {
        return audioDeviceAECOpen;
    }

    /**
     * True only when hardware NS was both requested and available during the last configure.
     */
    public boolean isAudioDeviceNSOpen() {
        return audioDeviceNSOpen;
    }

    /**
     * Set AudioRecord source info published by the ADM.
     */
    public void setAudioRecordSourceInfo(int configuredSource, int activeSource, String activeReason) {
        this.configuredAudioRecordSource = configuredSource;
        this.resolvedAudioRecordSource = activeSource;
        // A null reason is stored as an empty string so the dump never prints 'null'.
        this.audioRecordSourceReason = activeReason != null ? activeReason : "";
    }

    // ==================== Internal constraint helpers ====================

    public boolean isSoftwareAecEnabled() {
        // AEC3-family only (AEC3 and AEC3_NEW); AEC3_NEW shares AEC3 internals.
        return aecAlg == VodkaNetConfigs.AudioAecAlg.AEC3
                || aecAlg == VodkaNetConfigs.AudioAecAlg.AEC3_NEW;
    }

    /**
     * Drives googEchoCancellationMobile; AECM is resolved only when the native probe succeeded.
     */
    private boolean isAecmEnabled() {
        return aecAlg == VodkaNetConfigs.AudioAecAlg.AECM;
    }

    private boolean isSpeexDspAecEnabled() {
        return aecAlg == VodkaNetConfigs.AudioAecAlg.SPEEXDSP;
    }

    /**
     * Two values joined as echoMode#delayBlocks; for example, 3 and 0 give '3#0'.
     */
    private String aecmParams() {
        return joinParams(
                netConfigs.getAudioAecmEchoMode(),
                netConfigs.getAudioAecmDelayBlocks()
        );
    }

    /**
     * Seven values in the order the dump prints them, joined with '#'.
     */
    private String howlingSuppressionParams() {
        return joinParams(
                netConfigs.getAudioGoogHowlingShiftHz(),
                netConfigs.getAudioGoogHowlingThreshold(),
                netConfigs.getAudioGoogHowlingDampingGain(),
                netConfigs.getAudioGoogHowlingFramesTrigger(),
                netConfigs.getAudioGoogHowlingDampingFrames(),
                netConfigs.getAudioGoogHowlingMakeupGain(),
                netConfigs.getAudioGoogHowlingCutoffHz()
        );
    }

    /**
     * The VAD gate flag goes first as 1 or 0, followed by the threshold, attenuation gain and
     * grace time.
     */
    private String rnnNoiseSuppressionParams() {
        return joinParams(
                boolInt(netConfigs.isAudioGoogRnnNoiseSuppressionVadGateEnabled()),
                netConfigs.getAudioGoogRnnNoiseSuppressionVadThreshold(),
                netConfigs.getAudioGoogRnnNoiseSuppressionAttenuationGain(),
                netConfigs.getAudioGoogRnnNoiseSuppressionGraceMs()
        );
    }

    private String transientSuppressionParams() {
        return joinParams(
                netConfigs.getAudioGoogTransientSuppressionAttenuationGain(),
                netConfigs.getAudioGoogTransientSuppressionSpikeRatio(),
                netConfigs.getAudioGoogTransientSuppressionHoldFrames()
        );
    }

    /**
     * Nine values in dump order; they are sent even when the detector is off or unsupported.
     */
    private String micTouchDetectorParams() {
        return joinParams(
                netConfigs.getAudioGoogMicTouchDetectorDuckGain(),
                netConfigs.getAudioGoogMicTouchDetectorHoldMs(),
                netConfigs.getAudioGoogMicTouchDetectorReleaseMs(),
                netConfigs.getAudioGoogMicTouchDetectorRmsThreshold(),
                netConfigs.getAudioGoogMicTouchDetectorZcrThreshold(),
                netConfigs.getAudioGoogMicTouchDetectorHfRatioThreshold(),
                netConfigs.getAudioGoogMicTouchDetectorDuckCutoffHz(),
                netConfigs.getAudioGoogMicTouchDetectorSustainMs(),
                netConfigs.getAudioGoogMicTouchDetectorPeriodicityThreshold()
        );
    }

    /**
     * The two enable flags go first as 1 or 0, followed by the five numeric AGC2 settings in dump
     * order.
     */
    private String autoGainControl2Params() {
        return joinParams(
                boolInt(netConfigs.isAudioGoogAutoGainControl2AdaptiveDigitalEnabled()),
                boolInt(netConfigs.isAudioGoogAutoGainControl2InputVolumeControllerEnabled()),
                netConfigs.getAudioGoogAutoGainControl2HeadroomDb(),
                netConfigs.getAudioGoogAutoGainControl2MaxGainDb(),
                netConfigs.getAudioGoogAutoGainControl2InitialGainDb(),
                netConfigs.getAudioGoogAutoGainControl2MaxGainChangeDbPerSec(),
                netConfigs.getAudioGoogAutoGainControl2MaxOutputNoiseLevelDbfs()
        );
    }

    /**
     * The analog mic gain emulation flag sits third, as 1 or 0, between the two gain factors and
     * the initial level.
     */
    private String captureLevelAdjustmentParams() {
        return joinParams(
                netConfigs.getAudioGoogCaptureLevelAdjustmentPreGainFactor(),
                netConfigs.getAudioGoogCaptureLevelAdjustmentPostGainFactor(),
                boolInt(netConfigs.isAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationEnabled()),
                netConfigs.getAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationInitialLevel()
        );
    }

    /**
     * Prints the same four values as rnnNoiseSuppressionParams, with the gate flag shown as
     * ON/OFF.
     */
    private void appendRnnNoiseParams(StringBuilder sb) {
        sb.append("        vad_gate=").append(netConfigs.isAudioGoogRnnNoiseSuppressionVadGateEnabled() ? "ON" : "OFF");
        sb.append("  vad_threshold=").append(netConfigs.getAudioGoogRnnNoiseSuppressionVadThreshold());
        sb.append("  attenuation_gain=").append(netConfigs.getAudioGoogRnnNoiseSuppressionAttenuationGain());
        sb.append("  grace_ms=").append(netConfigs.getAudioGoogRnnNoiseSuppressionGraceMs()).append("\n");
    }

    /**
     * Booleans inside '#' lists are written as 1 or 0, while kv writes standalone flags as true or
     * false.
     */
    private static String boolInt(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * Null marks a value left to the library, so the dump prints 'default' instead of a number.
     */
    private static String formatNullableInt(Integer value) {
        return value == null ? "default" : String.valueOf(value);
    }

    /**
     * Joins with '#' and adds no trailing separator: (a, b, c) gives 'a#b#c', one value gives just
     * that value, and no values gives an empty string. A null element is written as 'null' by
     * StringBuilder.append(Object).
     */
    private static String joinParams(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append('#');
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Uses the same separator as joinParams, but each item is key=value; {x=1, y=2} gives
     * 'x=1#y=2', in the map's iteration order.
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
     * The boolean and int overloads convert with String.valueOf, so flags are sent as 'true' or
     * 'false' and numbers in decimal.
     */
    private static MediaConstraints.KeyValuePair kv(String key, boolean value) {
        return new MediaConstraints.KeyValuePair(key, String.valueOf(value));
    }

    private static MediaConstraints.KeyValuePair kv(String key, int value) {
        return new MediaConstraints.KeyValuePair(key, String.valueOf(value));
    }

    /**
     * String values are passed through as given.
     */
    private static MediaConstraints.KeyValuePair kv(String key, String value) {
        return new MediaConstraints.KeyValuePair(key, value);
    }

    // ==================== AEC3 param diff (dump aid) ====================

    /** Parse an AEC3 param string (#-separated key=value pairs). */
    private static Map<String, String> parseAec3Params(String paramStr) {
        // Returns an empty, modifiable map for null or empty input.
        Map<String, String> map = new LinkedHashMap<>();
        if (paramStr == null || paramStr.isEmpty()) {
            return map;
        }
        // split drops trailing empty pieces. Pairs without '=' or starting with '=' are skipped,
        // keys and values are trimmed, and a repeated key keeps its first position but takes the
        // last value. For example, 'a=1# b = 2#=x#c' gives {a=1, b=2}.
        for (String pair : paramStr.split("#")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return map;
    }

    /**
     * Append the diff of the effective AEC3 param string vs the WebRTC default
     * AEC3 param string. Keys absent from the default param string fall back to
     * the known native defaults. Values equal to the default are omitted.
     */
    private void appendAec3ParamDiff(StringBuilder sb) {
        // Reads the field directly. Empty means no AEC3-family string was built, so nothing is
        // printed.
        String effective = effectiveEchoCancellationParam;
        if (effective == null || effective.isEmpty()) {
            return;
        }
        // The defaults are parsed afresh on every dump from the WebRTC default constant.
        Map<String, String> defaults = parseAec3Params(VodkaAEC3Config.WEBRTC_DEFAULT_AUDIO_AEC3_PARAM);
        boolean first = true;
        for (Map.Entry<String, String> e : parseAec3Params(effective).entrySet()) {
            String k = e.getKey();
            String v = e.getValue();
            String defaultVal;
            if (defaults.containsKey(k)) {
                defaultVal = defaults.get(k);
            } else {
                // Not in the default param string -> native default.
                defaultVal = getNativeDefault(k);
            }
            // A key with no known default gets null, which never equals a value, so it is always
            // listed, with '?' as its default.
            if (v.equals(defaultVal)) {
                continue; // identical to the default, not a real diff
            }
            // The header is printed once, before the first differing key, so nothing at all
            // appears when every key matches its default.
            if (first) {
                sb.append("      aec3_param overrides vs default:\n");
                first = false;
            }
            String desc = getFieldDescription(k);
            sb.append("        ").append(k).append(" = ").append(v);
            sb.append("  (default=").append(defaultVal != null ? defaultVal : "?");
            if (desc != null) sb.append(", ").append(desc);
            sb.append(")\n");
        }
    }

    /**
     * Native defaults for AEC3 fields used when the default param string does not
     * carry the key; null when unknown.
     */
    private static String getNativeDefault(String fieldPath) {
        // Covers only these six keys; any other key missing from the default string returns null.
        switch (fieldPath) {
            case "ep_strength.default_gain": return "1.0";
            case "ep_strength.default_len": return "0.83";
            case "suppressor.normal_tuning.mask_lf.enr_transparent": return "0.1";
            case "suppressor.normal_tuning.mask_lf.enr_suppress": return "0.4";
            case "suppressor.normal_tuning.mask_hf.enr_transparent": return "0.07";
            case "suppressor.normal_tuning.mask_hf.enr_suppress": return "0.1";
            default: return null;
        }
    }

    /**
     * AEC3 field description shown inline in the dump; null for fields without one.
     */
    private static String getFieldDescription(String fieldPath) {
        // Descriptions are optional; keys not listed here add nothing after the default in the
        // dump line.
        switch (fieldPath) {
            case "delay.delay_candidate_detection_threshold": return "delay detection threshold, lower = more sensitive";
            case "delay.default_delay": return "initial delay guess (block)";
            case "delay.down_sampling_factor": return "delay estimation down-sampling factor";
            case "delay.num_filters": return "number of delay candidate filters, larger = wider search but higher CPU";
            case "delay.delay_headroom_samples": return "delay headroom (sample)";
            case "delay.fixed_capture_delay_samples": return "fixed capture-side delay (sample), >0 artificially delays capture";
            case "delay.delay_estimate_smoothing": return "delay estimate smoothing coefficient";
            case "delay.detect_pre_echo": return "detect pre-echo (echo path early leakage)";
            case "delay.use_external_delay_estimator": return "external delay estimator, skips MatchedFilter to save ~18% CPU";
            case "filter.refined.length_blocks": return "refined filter length (block), each block = 4ms";
            case "filter.coarse.length_blocks": return "coarse filter length (block)";
            case "filter.coarse.rate": return "coarse filter update rate";
            case "ep_strength.default_gain": return "echo path gain, smaller = assumes stronger echo, more aggressive suppression";
            case "ep_strength.default_len": return "echo path length estimate";
            case "suppressor.normal_tuning.mask_lf.enr_transparent": return "low-freq ENR transparent threshold, no suppression below this";
            case "suppressor.normal_tuning.mask_lf.enr_suppress": return "low-freq ENR suppression threshold, suppress when exceeded";
            case "suppressor.normal_tuning.mask_hf.enr_transparent": return "high-freq ENR transparent threshold, no suppression below this";
            case "suppressor.normal_tuning.mask_hf.enr_suppress": return "high-freq ENR suppression threshold, suppress when exceeded";
            default: return null;
        }
    }

}
