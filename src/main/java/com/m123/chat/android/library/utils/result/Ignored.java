package com.m123.chat.android.library.utils.result;

/**
 * The request was not sent. The single instance is raw so it can be returned as any ChatResult.
 */
public class Ignored<T> extends ChatResult<T> {
    @SuppressWarnings("rawtypes")
    public static final Ignored instance = new Ignored();

    private Ignored() {
    }
}
