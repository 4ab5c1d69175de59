/*
 * Asks the live service for one user by persistent id and keeps the user parsed from the reply.
 * The handler is set on the reader before parsing, and its user is copied out afterwards.
 */
package com.m123.chat.android.library.http.live;

import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxGetUserToLiveHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class GetUserToLive extends LoggedRequest {
    private static final String HTTP_FUNCTION = "live/get";

    private final SaxGetUserToLiveHandler saxHandler;

    private User user;

    public GetUserToLive(String service, String sessionIdentifier, String persistentId) {
        super(HTTP_FUNCTION, sessionIdentifier, service);

        saxHandler = new SaxGetUserToLiveHandler();
        addArguments("persistendIdentification", persistentId);
    }

    @Override
    public void beforeParsing(XMLReader reader) {
        reader.setContentHandler(saxHandler);
    }

    @Override
    public void afterParsing() {
        user = saxHandler.getUser();
    }

    /**
     * Returns null until afterParsing has copied the handler's user.
     */
    public User getUser() {
        return user;
    }

    @Override
    public SaxHandler getSaxHandler() {
        return saxHandler;
    }
}
