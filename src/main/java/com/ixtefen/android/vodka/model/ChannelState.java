package com.ixtefen.android.vodka.model;

/**
 * Lifecycle of the one channel session VodkaSDK holds.
 */
public enum ChannelState {
    CHANNEL_STATE_IDLE,
    CHANNEL_STATE_JOINING,
    CHANNEL_STATE_JOINED,
    CHANNEL_STATE_LEAVING
}
