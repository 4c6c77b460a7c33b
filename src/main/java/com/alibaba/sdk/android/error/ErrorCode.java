/*
 * An immutable pair of an error code string and its message text.
 */
package com.alibaba.sdk.android.error;

public final class ErrorCode {
    public final String code;
    public final String msg;

    public ErrorCode(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
