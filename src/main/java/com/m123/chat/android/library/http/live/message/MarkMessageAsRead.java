/*
 * Marks a single message as read on the server, then reports the request's error code through
 * sendMessage.
 */
package com.m123.chat.android.library.http.live.message;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class MarkMessageAsRead extends LoggedRequest {
    private static final String HTTP_FUNCTION = "dialog/messages/mark/read";

    private final SaxEmptyHandler saxHandler;

    public MarkMessageAsRead(
            String service, String sessionIdentifier, long messageId) {
        super(HTTP_FUNCTION, sessionIdentifier, service);
        saxHandler = new SaxEmptyHandler();
        addArguments("messagesIds", Long.toString(messageId));
    }

    @Override
    public void beforeParsing(XMLReader reader) {
        reader.setContentHandler(saxHandler);
    }

    /**
     * The error code is passed on after parsing whatever its value, so a success with code 0 is
     * reported too. This request is built with the constructor that passes no handler.
     */
    @Override
    public void afterParsing() {
        // Send a message to notify.
        sendMessage(this.errorCode);
    }

    @Override
    public SaxHandler getSaxHandler() {
        return saxHandler;
    }
}
