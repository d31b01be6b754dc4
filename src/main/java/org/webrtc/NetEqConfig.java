/*
 * Gives static access to a native NetEQ postpone-decoding level through a setter and a getter,
 * both of which log native failures instead of throwing.
 */
package org.webrtc;

public class NetEqConfig {
    private static final int DEFAULT_POSTPONE_DECODING_LEVEL = 10;
    private static final String TAG = "NetEqConfig";

    private static native int nativeGetPostponeDecodingLevel();

    private static native void nativeSetPostponeDecodingLevel(int level);

    public static void setPostponeDecodingLevel(int level) {
        // clamp to the range 0..100
        int clampedLevel = Math.max(0, Math.min(100, level));
        // Example: 150 is sent as 100 and -5 as 0; if the native call fails, the value is dropped
        // after logging.
        try {
            nativeSetPostponeDecodingLevel(clampedLevel);
        } catch (RuntimeException | UnsatisfiedLinkError err) {
            Logging.w(TAG, "Failed to set NetEQ postpone decoding level.", err);
        }
    }

    public static int getPostponeDecodingLevel() {
        try {
            return nativeGetPostponeDecodingLevel();
        } catch (RuntimeException | UnsatisfiedLinkError err) {
            Logging.w(TAG, "Failed to get NetEQ postpone decoding level.", err);
            // The fallback is 10 whenever the native read throws, so callers cannot tell a real 10
            // from a failure.
            return DEFAULT_POSTPONE_DECODING_LEVEL;
        }
    }
}
