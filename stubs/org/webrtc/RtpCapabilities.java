// Stand-in for WebRTC's native engine (plain Java, no media).
package org.webrtc;

import java.util.Collections;
import java.util.List;

/** The stand-in's only audio codec is Opus (payload type 111). */
public class RtpCapabilities {
    public static class CodecCapability {
        public String name;

        CodecCapability(String name) {
            this.name = name;
        }
    }

    static final String OPUS = "opus";

    public List<CodecCapability> codecs;

    RtpCapabilities(List<CodecCapability> codecs) {
        this.codecs = codecs;
    }

    static RtpCapabilities forMedia(MediaStreamTrack.MediaType mediaType) {
        return new RtpCapabilities(mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                ? Collections.singletonList(new CodecCapability(OPUS))
                : Collections.emptyList());
    }
}
