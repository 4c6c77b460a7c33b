/*
 * Holds the result codes the SDK hands to callers, each built once as a static ErrorCode with a
 * fixed code string and an English description.
 */
package errors;

import com.alibaba.sdk.android.error.ErrorCode;

/** The SDK's result codes; callers compare them by identity. */
public final class ErrorCodes {
    /**
     * Because callers compare by identity, a new ErrorCode built with the same strings would not
     * match these, so always pass these constants.
     */
    public static final ErrorCode SUCCESS = new ErrorCode("SUCCESS", "success");
    /**
     * ELS_CONNECTION_ERROR, ELS_INTERNAL_ERROR and ELS_SERVER_ERROR tell apart three failures: a
     * missing or failed connection, a failure on this side, and an error the server itself
     * returned.
     */
    public static final ErrorCode ELS_CONNECTION_ERROR = new ErrorCode("ELS_CONNECTION_ERROR", "ELS connection unavailable or request failed");
    public static final ErrorCode ELS_INTERNAL_ERROR = new ErrorCode("ELS_INTERNAL_ERROR", "internal error while handling the ELS request");
    public static final ErrorCode ELS_SERVER_ERROR = new ErrorCode("ELS_SERVER_ERROR", "server returned an error");
    public static final ErrorCode CHANNEL_ALREADY_INITIALIZED = new ErrorCode("CHANNEL_ALREADY_INITIALIZED", "channel already initialized or initializing");
    public static final ErrorCode CONNECTION_BUILD_FAILED = new ErrorCode("CONNECTION_BUILD_FAILED", "failed to build the ELS connection");
    public static final ErrorCode CHANNEL_NOT_READY = new ErrorCode("CHANNEL_NOT_READY", "channel not ready");
    public static final ErrorCode CONTEXT_NULL = new ErrorCode("CONTEXT_NULL", "context is null");
    public static final ErrorCode DEVICE_KICKED_OUT = new ErrorCode("DEVICE_KICKED_OUT", "device kicked out by a duplicated device id");
    public static final ErrorCode DEVICE_BLACKLISTED = new ErrorCode("DEVICE_BLACKLISTED", "device id is blacklisted");
    public static final ErrorCode INVALID_DEVICE_ID = new ErrorCode("INVALID_DEVICE_ID", "invalid device id");
}
