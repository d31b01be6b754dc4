// Stand-in for WebRTC's native engine (plain Java, no media).
package org.webrtc;

import java.util.List;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    public static class RtpTransceiverInit {
        private final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    private final RtpSender sender = new RtpSender();
    private final MediaStreamTrack.MediaType mediaType;
    private RtpTransceiverDirection direction;
    /** Assigned when the transceiver first appears in an offer. */
    String mid;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverInit init) {
        this.mediaType = mediaType;
        this.direction = init != null ? init.direction : RtpTransceiverDirection.SEND_RECV;
    }

    public RtpSender getSender() {
        return sender;
    }

    public synchronized boolean setDirection(RtpTransceiverDirection direction) {
        // WebRTC reports a refused direction change by returning false, while this stub throws
        // instead.
        if (this.direction == RtpTransceiverDirection.STOPPED || direction == RtpTransceiverDirection.STOPPED) {
            throw new IllegalStateException("Transceiver is stopped or direction STOPPED was given");
        }
        this.direction = direction;
        return true;
    }

    synchronized RtpTransceiverDirection direction() {
        return direction;
    }

    /**
     * Only codec names are checked, and only against Opus, so other codecs WebRTC supports fail
     * here, while an empty list succeeds.
     */
    public RtcError setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) {
        List<RtpCapabilities.CodecCapability> supported = RtpCapabilities.forMedia(mediaType).codecs;
        for (RtpCapabilities.CodecCapability codec : codecs) {
            boolean found = false;
            for (RtpCapabilities.CodecCapability candidate : supported) {
                found |= candidate.name.equalsIgnoreCase(codec.name);
            }
            if (!found) {
                return RtcError.failure("Invalid codec preferences: missing codec " + codec.name);
            }
        }
        return RtcError.success();
    }
}
