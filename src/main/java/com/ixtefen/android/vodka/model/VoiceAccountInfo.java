package com.ixtefen.android.vodka.model;

/**
 * A channel member with the platform it joined from; platform is null when unknown.
 */
public class VoiceAccountInfo {
    private final String accountId;
    private final String platform;

    public VoiceAccountInfo(String accountId, String platform) {
        this.accountId = accountId;
        this.platform = platform;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getPlatform() {
        return platform;
    }
}
