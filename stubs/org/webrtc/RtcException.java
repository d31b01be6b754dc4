// Stand-in for WebRTC's native engine (plain Java, no media).
package org.webrtc;

public class RtcException extends RuntimeException {
    public RtcException(String message) {
        super(message);
    }
}
