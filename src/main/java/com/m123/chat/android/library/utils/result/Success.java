/*
 * Holds the data of a request that succeeded; null data is not rejected.
 */
package com.m123.chat.android.library.utils.result;

public class Success<T> extends ChatResult<T> {
    private final T data;

    public Success(T data) {
        this.data = data;
    }

    public T getData() {
        return this.data;
    }
}
