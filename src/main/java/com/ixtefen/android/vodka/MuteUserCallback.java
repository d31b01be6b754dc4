package com.ixtefen.android.vodka;

/**
 * Result of VodkaSDK.muteUser, delivered on the main thread once the request is sent or refused.
 */
public interface MuteUserCallback {
    void onResult(boolean success, String message);
}
