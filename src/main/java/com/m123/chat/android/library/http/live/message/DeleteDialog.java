package com.m123.chat.android.library.http.live.message;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.List;

import org.xml.sax.XMLReader;

/**
 * Deletes the dialogs with the given users
 */
public class DeleteDialog extends LoggedRequest {
    private static final String HTTP_FUNCTION = "dialog/delete";

    private final SaxEmptyHandler saxHandler;

    /**
     * Constructor for input deletion request.
     *
     * @param service                {@link String} webapp url
     * @param sessionIdentifier      {@link String} session identifier
     * @param otherUserPersistentIds list of identifiers of user who messages are to be deleted
     */
    public DeleteDialog(
            String service, String sessionIdentifier, List<String> otherUserPersistentIds) {
        super(HTTP_FUNCTION, sessionIdentifier, service);
        saxHandler = new SaxEmptyHandler();
        // The whole list is passed as one array under the single key "otherUserPersistentId". The
        // list must not be null; an empty list gives an empty array.
        addArguments(
                "otherUserPersistentId",
                otherUserPersistentIds.toArray(new String[otherUserPersistentIds.size()]));
    }

    @Override
    public void beforeParsing(XMLReader reader) {
        reader.setContentHandler(saxHandler);
    }

    @Override
    public void afterParsing() {
    }

    @Override
    public SaxHandler getSaxHandler() {
        return saxHandler;
    }
}
