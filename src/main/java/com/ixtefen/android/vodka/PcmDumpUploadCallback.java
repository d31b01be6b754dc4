package com.ixtefen.android.vodka;

/**
 * Progress of a PCM dump upload: STARTED, then SUCCESS or FAILED.
 */
public interface PcmDumpUploadCallback {
    enum Status {
        STARTED,
        SUCCESS,
        FAILED
    }

    void onStatus(Status status, String message);
}
