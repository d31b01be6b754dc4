/*
 * Numeric error codes grouped by range: 0–9 are general, the 1000s cover network and TCP, the
 * 2000s the signaling stream, the 3000s joining a channel, and the 4000s accounts. Each constant
 * carries its number, which fromCode maps back to the constant and toString prints.
 */
package com.ixtefen.android.vodka.model;

public enum ErrorCode {
    SUCCESS(0), DATA_PARSE_FAILED(1), INVALID_PARAMETER(2), SERVER_ERROR(3), INTERNAL_ERROR(4), INVALID_CLIENT_VERSION(5), INVALID_URL(6), MICROPHONE_NOT_AUTHORIZED(7), ERROR_NOT_INIT(8), INVALID_STATE(
            9),

    NETWORK_ERROR(1000), MAJOR_LOGIN_FAILED(1001), TCP_CONNECT_FAILED(1002), TCP_MESSAGE_SEND_FAILED(1005), TCP_MESSAGE_RECEIVE_FAILED(1006), TCP_MESSAGE_PARSE_FAILED(1007), TCP_ClOSE_FAILED(
            1008), TCP_RECONNECT_FAIL_AGAIN(1009), TCP_RECONNECT_FAILED_MAX_RETRIED(1010),

    SIGNALING_STREAM_DISCONNECTED(2001), SIGNALING_STREAM_INIT_FAILED(2002), SIGNALING_STREAM_HEARTBEAT_TIMEOUT(2003),

    JOIN_CHANNEL_FAILED(3001), JOIN_CHANNEL_FULL(3002), JOIN_CHANNEL_NOT_JOINED(
            3003), JOIN_CHANNEL_RECEIVED_TRICKLE_ERROR(3004), JOIN_CHANNEL_LOCAL_SDP_CREATE_FAILED(3005), JOIN_CHANNEL_LOCAL_SDP_SET_FAILED(
                    3006), JOIN_CHANNEL_REMOTE_SDP_SET_FAILED(3007), JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED(3008), JOIN_CHANNEL_REMOTE_TRICKLE_NOT_RECEIVED(
                            3009), JOIN_CHANNEL_ALREADY_CONNECTED(3010),

    ACCOUNT_MULTI_LOGIN(
            4001), ACCOUNT_INVALID_CLIENT(4002), ACCOUNT_IN_BLACKLIST(4003), ACCOUNT_LEVEL_UP(4004), ACCOUNT_ROLE_CHANGED(
                    4005);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans values() in order; an unknown number such as 42 throws IllegalArgumentException
     * instead of returning null. Codes must stay unique, or the first declared match wins.
     */
    public static ErrorCode fromCode(int value) {
        for (ErrorCode errorCode : values()) {
            if (errorCode.code == value) {
                return errorCode;
            }
        }
        throw new IllegalArgumentException("Invalid GvErrorCode: " + value);
    }

    @Override
    public String toString() {
        // Returns the number, not the constant name, so string concatenation and logs show "3002"
        // for JOIN_CHANNEL_FULL; use name() to get the name.
        return String.valueOf(code);
    }

}
