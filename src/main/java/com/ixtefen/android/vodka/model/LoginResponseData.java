/*
 * Immutable value for one login result. equals and hashCode use all four fields. toString prints
 * only the address and the token, each through LogSanitizer, and leaves netConfigs out.
 */
package com.ixtefen.android.vodka.model;

import com.ixtefen.android.vodka.utils.LogSanitizer;

import java.util.Objects;

/**
 * What a successful MajorLogin yields: the TCP signaling address, the session token and the
 * server's net configs.
 */
public class LoginResponseData {
    public final String signalingIP;
    public final int signalingPort;
    public final String token;
    public final VodkaNetConfigs netConfigs;

    public LoginResponseData(String signalingIP, int signalingPort, String token, VodkaNetConfigs netConfigs) {
        this.signalingIP = signalingIP;
        this.signalingPort = signalingPort;
        this.token = token;
        this.netConfigs = netConfigs;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing getClass means an instance of a subclass never equals an instance of this
        // class; null gives false.
        if (o == null || getClass() != o.getClass())
            return false;
        LoginResponseData that = (LoginResponseData) o;
        // netConfigs is compared through its own equals.
        return signalingPort == that.signalingPort && Objects.equals(signalingIP, that.signalingIP)
                && Objects.equals(token, that.token) && Objects.equals(netConfigs, that.netConfigs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(signalingIP, signalingPort, token, netConfigs);
    }

    @Override
    public String toString() {
        return "LoginResponseData{" + "signalingIP='" + LogSanitizer.redactSensitiveLog(signalingIP) + '\'' + ", signalingPort=" + signalingPort + ", token='" + LogSanitizer.redact(token) + '\'' + '}';
    }
}
