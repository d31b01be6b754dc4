// Stand-in for WebRTC's native engine (plain Java, no media).
package org.webrtc;

public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
