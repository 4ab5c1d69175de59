/*
 * Base for requests made within a session: each constructor adds the session identifier as the
 * sessionIdentifier argument, and the shorter constructor passes no handler.
 */
package com.m123.chat.android.library.http.core;

import android.os.Handler;

/**
 * Basic request.
 */
public abstract class LoggedRequest extends ChatRequest {

    public LoggedRequest(
            Handler mainHandler, String function, String sessionIdentifier, String service) {
        super(mainHandler, function, service);
        addArguments("sessionIdentifier", sessionIdentifier);
    }

    public LoggedRequest(String function, String sessionIdentifier, String service) {
        this(null, function, sessionIdentifier, service);
    }
}
