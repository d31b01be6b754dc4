/*
 * Rewrites SDP text line by line for audio setup. buildOpusFmtpValues turns a VodkaNetConfigs into
 * ordered codec parameters, serializeFmtpValues joins such a map, and modifyFMTP merges a map into
 * the a=fmtp lines of one payload type. stripDisabledRtpHeaderExtensions removes extmap lines
 * whose URI is switched off in the configs, plus the rtcp-fb tokens derived from them.
 * summarizeAudioExtmap renders the audio extmap lines for logging. Every method is static and
 * splits the text on "\n" without touching shared state.
 */
package com.ixtefen.android.vodka.utils;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class SDPModifyUtil {

    /**
     * These URIs are compared by exact string equality with the URI token of each a=extmap line,
     * so any other spelling of a URI is never stripped.
     */
    static final String EXT_URI_ABS_SEND_TIME =
            "http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time";
    static final String EXT_URI_TRANSPORT_CC =
            "http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01";
    static final String EXT_URI_AUDIO_LEVEL =
            "urn:ietf:params:rtp-hdrext:ssrc-audio-level";


    /**
     * The LinkedHashMap keeps insertion order, so the parameters are serialized or appended in
     * this fixed order. A null configs gives an empty map, which modifyFMTP treats as nothing to
     * change.
     */
    public static Map<String, String> buildOpusFmtpValues(VodkaNetConfigs configs) {
        Map<String, String> opusFmtpValues = new LinkedHashMap<>();
        if (configs == null) {
            return opusFmtpValues;
        }

        opusFmtpValues.put("ptime", String.valueOf(configs.getAudioPtime()));
        opusFmtpValues.put("maxplaybackrate", String.valueOf(configs.getAudioOpusMaxPlaybackRate()));
        opusFmtpValues.put("inputsamplerate", String.valueOf(configs.getAudioOpusSampleRate()));
        opusFmtpValues.put("outputsamplerate", String.valueOf(configs.getAudioOpusOutputSampleRate()));
        opusFmtpValues.put("maxaveragebitrate", String.valueOf(configs.getAudioOpusMaxAverageBitRate()));
        opusFmtpValues.put("complexity", String.valueOf(configs.getAudioOpusComplexity()));
        // signaltype is omitted when it is -1
        int signalType = configs.getAudioOpusSignalType();
        if (signalType != -1) {
            opusFmtpValues.put("signaltype", String.valueOf(signalType));
        }
        opusFmtpValues.put("useinbandfec", String.valueOf(configs.getAudioOpusUseInbandFec()));
        opusFmtpValues.put("usedtx", String.valueOf(configs.getAudioOpusUseDtx()));
        opusFmtpValues.put("sprop-stereo", String.valueOf(configs.getAudioOpusSpropStereo()));
        opusFmtpValues.put("stereo", String.valueOf(configs.getAudioOpusStereo()));

        return opusFmtpValues;
    }

    /**
     * For example, {ptime=20, stereo=1} gives "ptime=20;stereo=1".
     */
    public static String serializeFmtpValues(Map<String, String> fmtpValues) {
        if (fmtpValues == null || fmtpValues.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : fmtpValues.entrySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * Modify SDP for fmtp value.
     *
     * @param desc      SDP
     * @param codec     codec id
     * @param keyValues map of key/value to modify
     * @return SDP description
     */
    public static String modifyFMTP(String desc, int codec,
                                    Map<String, String> keyValues) {
        if (desc == null || desc.isEmpty()) {
            Timber.e("modifyFMTP: sdp is null or empty");
            return desc;
        }
        if (keyValues == null || keyValues.isEmpty()) {
            Timber.w("modifyFMTP: keyValues is null or empty");
            return desc;
        }
        StringBuilder builder = new StringBuilder();
        // The trailing space is part of the prefix, so payload 111 does not also match
        // "a=fmtp:1111 ...". It also means a bare "a=fmtp:111" with no parameters is left as it
        // is.
        String symbol = String.format("a=fmtp:%s ", codec);
        String[] lineArray = desc.split("\n");
        for (String line : lineArray) {
            // Trimming also drops a carriage return, and each line is re-joined with "\n". The
            // result therefore always has bare LF endings and ends in a newline, even when the
            // input did not.
            line = line.trim();
            if (line.startsWith(symbol)) {
                String valuesStr = (line.length() > symbol.length())
                        ? line.substring(symbol.length()).trim()
                        : "";
                List<String> modifiedValues = new LinkedList<>();
                // replaceMap is created anew for each matching line, so every matching line gets
                // its own missing keys appended.
                Map<String, Boolean> replaceMap = new HashMap<>();
                if (!valuesStr.isEmpty()) {
                    String[] valueArray = valuesStr.split(";");
                    for (String value : valueArray) {
                        value = value.trim();
                        for (Map.Entry<String, String> entry : keyValues.entrySet()) {
                            String key = entry.getKey();
                            // An existing parameter is replaced in place by the first key whose
                            // "key=" it starts with; other parameters keep their text and
                            // position. For example, "a=fmtp:111 minptime=10;useinbandfec=1" with
                            // {useinbandfec=0, stereo=1} becomes "a=fmtp:111
                            // minptime=10;useinbandfec=0;stereo=1".
                            if (value.startsWith(key + "=")) {
                                value = key + "=" + entry.getValue();
                                replaceMap.put(key, true);
                                break;
                            }
                        }
                        modifiedValues.add(value);
                    }
                }
                // Add any key/value pairs that were not found in the original SDP
                for (Map.Entry<String, String> entry : keyValues.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (!replaceMap.containsKey(key)) {
                        modifiedValues.add(key + "=" + value);
                    }
                }
                line = symbol + String.join(";", modifiedValues);
            }
            builder.append(line).append("\n");
        }
        return builder.toString();
    }

    /**
     * Strip audio RTP header-extensions that are disabled by {@link VodkaNetConfigs} *and* the
     * {@code a=rtcp-fb} feedback tokens that they imply, from an SDP.
     *
     * <p>{@code extmap} lines are matched by extension URI and {@code rtcp-fb} lines by token,
     * in every m-section of the SDP.
     *
     * <p>Safe no-op when {@code sdp} is null/empty or {@code configs} is null.
     */
    public static String stripDisabledRtpHeaderExtensions(String sdp, VodkaNetConfigs configs) {
        if (sdp == null || sdp.isEmpty() || configs == null) {
            return sdp;
        }

        Set<String> disabledExtUris = collectDisabledExtensionUris(configs);
        // When every extension is enabled, the SDP is returned unchanged without being split.
        if (disabledExtUris.isEmpty()) {
            return sdp;
        }
        return stripExtmapAndRtcpFb(sdp,
                disabledExtUris,
                collectDisabledRtcpFb(disabledExtUris)
        );
    }

    /**
     * Only the audio level, abs-send-time and transport-cc extensions are considered. Each one
     * whose enabled flag is false adds its URI.
     */
    private static Set<String> collectDisabledExtensionUris(VodkaNetConfigs configs) {
        Set<String> disabledExtUris = new HashSet<>();
        if (!configs.isAudioRtpExtensionAudioLevelEnabled()) {
            disabledExtUris.add(EXT_URI_AUDIO_LEVEL);
        }
        if (!configs.isAudioRtpExtensionAbsSendTimeEnabled()) {
            disabledExtUris.add(EXT_URI_ABS_SEND_TIME);
        }
        if (!configs.isAudioRtpExtensionTransportCcEnabled()) {
            disabledExtUris.add(EXT_URI_TRANSPORT_CC);
        }
        return disabledExtUris;
    }

    /**
     * Maps each disabled extension to the feedback that depends on it: transport-cc drops
     * "transport-cc" and abs-send-time drops "goog-remb". Disabling only audio level gives an
     * empty set, and isRtcpFbLineForTokens then matches nothing.
     */
    private static Set<String> collectDisabledRtcpFb(Set<String> disabledExtUris) {
        if (disabledExtUris.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> disabledRtcpFb = new HashSet<>();
        if (disabledExtUris.contains(EXT_URI_TRANSPORT_CC)) {
            disabledRtcpFb.add("transport-cc");
        }
        if (disabledExtUris.contains(EXT_URI_ABS_SEND_TIME)) {
            disabledRtcpFb.add("goog-remb");
        }
        return disabledRtcpFb;
    }

    private static String stripExtmapAndRtcpFb(String sdp,
                                               Set<String> disabledExtUris,
                                               Set<String> disabledRtcpFb) {
        StringBuilder out = new StringBuilder(sdp.length());
        String[] lines = sdp.split("\n");
        int stripped = 0;
        for (String line : lines) {
            // Matching uses the trimmed line, but kept lines are written out unchanged, so a "\r"
            // before the newline survives.
            String trimmed = line.trim();
            if (isExtmapLineForUris(trimmed, disabledExtUris)
                    || isRtcpFbLineForTokens(trimmed, disabledRtcpFb)) {
                stripped++;
                continue;
            }
            out.append(line).append('\n');
        }
        if (stripped > 0) {
            Timber.d("stripDisabledRtpHeaderExtensions: dropped %d SDP line(s) for disabled extensions: %s",
                    stripped, disabledExtUris);
        }
        int length = out.length();
        // Each kept line gets a "\n", and the last one is removed again when the input had no
        // final newline. Splitting on "\n" also drops trailing empty lines, so "a\n\n" comes back
        // as "a\n".
        if (length > 0 && out.charAt(length - 1) == '\n' && !sdp.endsWith("\n")) {
            out.deleteCharAt(length - 1);
        }
        return out.toString();
    }

    /**
     * Summarize the audio m-section's {@code a=extmap:<id> <uri>} header
     * extensions from an SDP, e.g. {@code [1 urn:...:ssrc-audio-level]  [3 urn:...:abs-send-time]}.
     * Returns a human-readable string for diagnostic logging: {@code <none>} for an audio m-section
     * with no extension lines, or {@code <no audio m-line>} if there is no audio m-section at all.
     */
    public static String summarizeAudioExtmap(String sdp) {
        if (sdp == null || sdp.isEmpty()) {
            return "<empty>";
        }
        StringBuilder sb = new StringBuilder();
        String[] lines = sdp.split("\n");
        // sawAudioMline tells "no audio section" apart from "audio section without extmap lines".
        boolean inAudioMline = false;
        boolean sawAudioMline = false;
        int count = 0;
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.startsWith("m=")) {
                boolean isAudio = trimmed.startsWith("m=audio");
                if (isAudio) {
                    sawAudioMline = true;
                }
                // Collection stops at the first non-audio m-line seen after audio. So only the
                // first audio section, and any audio sections directly after it, are summarized. A
                // non-audio section before the first audio one is passed over.
                if (inAudioMline && !isAudio) {
                    // left the audio m-section (now inside video/application/...)
                    break;
                }
                inAudioMline = isAudio;
                continue;
            }
            if (inAudioMline && trimmed.startsWith("a=extmap:")) {
                String payload = trimmed.substring("a=extmap:".length());
                if (count > 0) {
                    sb.append("  ");
                }
                sb.append('[').append(payload).append(']');
                count++;
            }
        }
        if (!sawAudioMline) {
            return "<no audio m-line>";
        }
        if (count == 0) {
            return "<none>";
        }
        return sb.toString();
    }

    /** Whether an ({@code a=extmap}) line is for one of the given extension URIs. */
    private static boolean isExtmapLineForUris(String trimmedLine, Set<String> disabledExtUris) {
        if (!trimmedLine.startsWith("a=extmap:")) {
            return false;
        }
        // Format: a=extmap:<id>[/<direction>] <uri> [<extensionAttributes>]
        // Split on the first space, take the URI token.
        int firstSpace = trimmedLine.indexOf(' ');
        if (firstSpace < 0) {
            return false;
        }
        // Trimming the remainder tolerates extra spaces between the id and the URI. A line with no
        // space never matches.
        String afterPrefix = trimmedLine.substring(firstSpace + 1).trim();
        int uriEnd = afterPrefix.indexOf(' ');
        String uri = uriEnd >= 0 ? afterPrefix.substring(0, uriEnd) : afterPrefix;
        return disabledExtUris.contains(uri);
    }

    /** Whether an ({@code a=rtcp-fb}) line's feedback token is in {@code disabledRtcpFb}. */
    private static boolean isRtcpFbLineForTokens(String trimmedLine, Set<String> disabledRtcpFb) {
        if (disabledRtcpFb.isEmpty() || !trimmedLine.startsWith("a=rtcp-fb:")) {
            return false;
        }
        // Format: a=rtcp-fb:<payload> <token> [<param>]
        int firstSpace = trimmedLine.indexOf(' ');
        if (firstSpace < 0) {
            return false;
        }
        // For "a=rtcp-fb:111 transport-cc" the token is "transport-cc". A wildcard line such as
        // "a=rtcp-fb:* goog-remb" matches the same way, and the payload number is never checked.
        String afterPrefix = trimmedLine.substring(firstSpace + 1).trim();
        int tokenEnd = afterPrefix.indexOf(' ');
        String token = tokenEnd >= 0 ? afterPrefix.substring(0, tokenEnd) : afterPrefix;
        return disabledRtcpFb.contains(token);
    }

}
