package com.m123.chat.android.library.utils.result;

/**
 * The request was answered with a non-zero error code. The name hides java.lang.Error, so callers
 * outside this package use the fully qualified name.
 */
public class Error<T> extends ChatResult<T> {
    private final int errorCode;

    public Error(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
