package com.ixtefen.android.vodka;

/**
 * Result of VodkaSDK.login, delivered on the main thread. code is an ErrorCode value, 0 on success.
 */
public interface InitCallback {
    void onResult(int code, String message);
}
