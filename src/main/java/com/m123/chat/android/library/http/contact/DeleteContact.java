package com.m123.chat.android.library.http.contact;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Delete volatile of contacts list
 *
 */
public class DeleteContact extends LoggedRequest {

    /**
     * Declare constants to manage requests.
     */
    private final static String HTTP_FUNCTION_BUDDY = "buddy/remove";
    private final static String HTTP_FUNCTION_BLOCKED = "blacklist/remove";

    private final SaxEmptyHandler saxHandler;

    /**
     * Constructor with all parameters
     * @param service where webapp chat is located on server.
     * @param sessionIdentifier id session between android and server.
     * @param type of the deletion; contact or blocked.
     * @param profileId id of the profil wants to remove.
     */
    public DeleteContact(String service, String sessionIdentifier, int type, int profileId) {
        // As when adding, any type other than 0 targets the blacklist removal endpoint.
        super(type == 0 ? HTTP_FUNCTION_BUDDY : HTTP_FUNCTION_BLOCKED, sessionIdentifier, service);
        saxHandler = new SaxEmptyHandler();
        // Unlike adding, profileId is always sent, even when zero or negative, and no volatile id
        // is passed.
        addArguments("profileId", Integer.toString(profileId));
    }

    @Override
    public void beforeParsing(XMLReader reader) {
        reader.setContentHandler(saxHandler);
    }

    /**
     * Nothing is read back from the response; callers get no result from this object.
     */
    @Override
    public void afterParsing() {
    }

    @Override
    public SaxHandler getSaxHandler() {
        return saxHandler;
    }
}
