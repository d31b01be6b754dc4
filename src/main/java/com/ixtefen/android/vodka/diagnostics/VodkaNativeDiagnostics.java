/*
 * Wraps JNI calls into a native library for heap trimming and a thread watchdog so that a missing
 * native symbol never reaches callers as an error. Each public method makes one native call and
 * catches UnsatisfiedLinkError. On that error it logs the native method name and returns a
 * fallback: false, HEAP_TRIM_BACKEND_NONE or -1. No state is kept in Java.
 */
package com.ixtefen.android.vodka.diagnostics;

import timber.log.Timber;

public final class VodkaNativeDiagnostics {
    /**
     * These codes come from nativeHeapTrimBackend. heapTrimBackendName labels any unrecognised
     * code as "none".
     */
    public static final int HEAP_TRIM_BACKEND_NONE = 0;
    public static final int HEAP_TRIM_BACKEND_MALLOPT = 1;
    public static final int HEAP_TRIM_BACKEND_MALLOC_TRIM = 2; // malloc_trim looked up via dlsym
    // Synthetic value used only by [heapTrimBackendIfEnabled] when the caller disables trimming.
    public static final int HEAP_TRIM_BACKEND_DISABLED = -1;

    private static final String TAG = "VodkaNativeDiag";

    private VodkaNativeDiagnostics() {
    }

    /**
     * A missing native symbol also yields NONE, so the result alone cannot tell an unlinked
     * library from a device without a purge backend.
     */
    public static int heapTrimBackend() {
        try {
            return nativeHeapTrimBackend();
        } catch (UnsatisfiedLinkError t) {
            logUnavailable("nativeHeapTrimBackend", t);
            return HEAP_TRIM_BACKEND_NONE;
        }
    }

    public static int heapTrimBackendIfEnabled(boolean enabled) {
        // When trimming is disabled, the native probe is skipped and -1 is returned, which
        // heapTrimBackendName labels as "disabled (not probed)".
        return enabled ? heapTrimBackend() : HEAP_TRIM_BACKEND_DISABLED;
    }

    public static String heapTrimBackendName(int backend) {
        switch (backend) {
            case HEAP_TRIM_BACKEND_MALLOPT:
                return "mallopt(M_PURGE)";
            case HEAP_TRIM_BACKEND_MALLOC_TRIM:
                return "dlsym:malloc_trim";
            case HEAP_TRIM_BACKEND_DISABLED:
                return "disabled (not probed)";
            case HEAP_TRIM_BACKEND_NONE:
            default:
                return "none";
        }
    }

    /**
     * True only means the native call returned without a link error, not that a dump was written.
     */
    public static boolean dumpThreadStates(String reason) {
        try {
            nativeDumpThreadStates(reason);
            return true;
        } catch (UnsatisfiedLinkError t) {
            logUnavailable("nativeDumpThreadStates", t);
            return false;
        }
    }

    public static boolean setThreadWatchdogEnabled(boolean enabled) {
        try {
            nativeSetThreadWatchdogEnabled(enabled);
            return true;
        } catch (UnsatisfiedLinkError t) {
            logUnavailable("nativeSetThreadWatchdogEnabled", t);
            return false;
        }
    }

    /**
     * The values are passed through unchecked, so any range rules for zero or negative values are
     * left to the native side.
     */
    public static boolean setThreadWatchdogParams(int minThresholdSec,
                                                  int dumpIntervalSec,
                                                  int maxDumpCountPerIncident) {
        try {
            nativeSetThreadWatchdogParams(
                    minThresholdSec,
                    dumpIntervalSec,
                    maxDumpCountPerIncident
            );
            return true;
        } catch (UnsatisfiedLinkError t) {
            logUnavailable("nativeSetThreadWatchdogParams", t);
            return false;
        }
    }

    public static int mallocTrim() {
        try {
            final int rc = nativeMallocTrim();
            // A native rc of -1 logs this warning and is returned. A link failure also returns -1,
            // but it logs through logUnavailable instead.
            if (rc < 0) {
                // A negative result means no native purge API exists; make that visible in the log.
                Timber.tag(TAG).w("No native heap purge API on this device (allocator rejected mallopt(M_PURGE) and bionic does not export malloc_trim); AUDIO_HEAP_TRIM is a no-op this cycle");
            }
            return rc;
        } catch (UnsatisfiedLinkError t) {
            logUnavailable("nativeMallocTrim", t);
            return -1;
        }
    }

    private static void logUnavailable(String method, UnsatisfiedLinkError throwable) {
        Timber.tag(TAG).w("%s unavailable in loaded native library: %s", method, throwable.getMessage());
    }

    /**
     * Each declaration is resolved on its first call; an unresolved symbol throws the
     * UnsatisfiedLinkError that the wrappers catch.
     */
    private static native void nativeDumpThreadStates(String reason);
    private static native void nativeSetThreadWatchdogEnabled(boolean enabled);
    private static native void nativeSetThreadWatchdogParams(int minThresholdSec,
                                                            int dumpIntervalSec,
                                                            int maxDumpCountPerIncident);
    private static native int nativeHeapTrimBackend();
    private static native int nativeMallocTrim();
}
