/*
 * Immutable result of a login attempt: an ErrorCode, a message and optional LoginResponseData,
 * plus an HTTP response code and a duration. The shorter constructors default these to null data
 * and zeros.
 */
package com.ixtefen.android.vodka.model;

import java.util.Objects;

public class LoginResponseResult {
    public final ErrorCode code;
    public final String msg;
    public final LoginResponseData data;
    public final int responseCode;
    public final long durationTime;

    public LoginResponseResult(ErrorCode code, String msg) {
        this(code, msg, null);
    }

    public LoginResponseResult(ErrorCode code, String msg, LoginResponseData data) {
        this(code, msg, data, 0, 0);
    }

    public LoginResponseResult(ErrorCode code, String msg, LoginResponseData data, int responseCode, long durationTime) {
        this.code = code;
        this.msg = msg;
        this.data = data;
        this.responseCode = responseCode;
        this.durationTime = durationTime;
    }

    /**
     * Success depends only on the error code, not on responseCode.
     */
    public boolean isSuccess() {
        return code == ErrorCode.SUCCESS;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass())
            return false;
        LoginResponseResult that = (LoginResponseResult) o;
        // responseCode and durationTime are left out of equality and hashing, so two results that
        // differ only in those fields compare equal.
        return code == that.code && Objects.equals(msg, that.msg) && Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, msg, data);
    }

    @Override
    public String toString() {
        return "LoginResponseResult{" + "code=" + code + ", msg='" + msg + '\'' + ", data=" + data + ", responseCode=" + responseCode + ", durationTime=" + durationTime + '}';
    }
}
