// Stand-in for WebRTC's native engine (plain Java, no media).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();

    /** The value of a mandatory key, or null. */
    String get(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.key.equals(key)) {
                return pair.value;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "mandatory: " + mandatory;
    }
}
