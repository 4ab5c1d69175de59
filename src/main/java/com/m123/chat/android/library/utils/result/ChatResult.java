package com.m123.chat.android.library.utils.result;

/**
 * Outcome of a request: a {@link Success} with its data, an {@link Error} with its code, or
 * {@link Ignored} when the request was not sent.
 */
public abstract class ChatResult<T> {
}
