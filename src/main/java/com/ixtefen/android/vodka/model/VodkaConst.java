package com.ixtefen.android.vodka.model;

/**
 * Shared secrets of the voice protocol: AES key (DEFAULT_KEY) and CBC IV (TEST_KEY), both 16 UTF-8
 * bytes. The voice server must use the same values.
 */
public final class VodkaConst {
    public static final String DEFAULT_KEY = "Vk7qR2mX9pL4tZ8w";
    public static final String TEST_KEY = "iV3nS6bQ1yF5hJ0c";

    private VodkaConst() {
    }
}
