// Stand-in for WebRTC's native engine (plain Java, no media).
package org.webrtc;

public class RtcError {
    private final RtcException error;

    private RtcError(RtcException error) {
        this.error = error;
    }

    public static RtcError success() {
        return new RtcError(null);
    }

    static RtcError failure(String message) {
        return new RtcError(new RtcException(message));
    }

    public boolean isError() {
        return error != null;
    }

    public RtcException error() {
        return error;
    }
}
