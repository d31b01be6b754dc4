package com.ixtefen.android.vodka.model;

/**
 * Outcome of a voice (ICE) connect attempt; the value is the connect_result of the VoiceConnect
 * event, 0 on success like join_result.
 */
public enum VodkaConnectState {
    CONNECTED(0),
    FAILED(1);

    private final int value;

    VodkaConnectState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
