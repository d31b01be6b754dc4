// Stand-in for WebRTC's native engine (plain Java, no media).
package org.webrtc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Log lines go to the Loggable injected at initialize, or else to java.util.logging. */
public class Logging {
    // Order matters: callers pick a severity by its index in values().
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static final Logger fallbackLogger = Logger.getLogger("org.webrtc.Logging");
    private static volatile Loggable loggable;
    private static volatile Severity loggableSeverity = Severity.LS_NONE;

    static void injectLoggable(Loggable injected, Severity severity) {
        loggableSeverity = severity;
        loggable = injected;
    }

    public static void w(String tag, String message, Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        log(Severity.LS_WARNING, tag, message + "\n" + trace);
    }

    private static void log(Severity severity, String tag, String message) {
        Loggable target = loggable;
        if (target != null) {
            if (severity.ordinal() >= loggableSeverity.ordinal() && loggableSeverity != Severity.LS_NONE) {
                target.onLogMessage(message, severity, tag);
            }
            return;
        }
        Level level = severity == Severity.LS_ERROR ? Level.SEVERE
                : severity == Severity.LS_WARNING ? Level.WARNING : Level.INFO;
        fallbackLogger.log(level, tag + ": " + message);
    }
}
