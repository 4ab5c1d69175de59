/*
 * Builds a logged request that lists the user's contacts of one kind, chosen by the type given at
 * construction, and collects the users parsed from the XML reply. The initial empty list is
 * replaced by the handler's list once afterParsing runs.
 */
package com.m123.chat.android.library.http.contact;

import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxUsersHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class GetContacts extends LoggedRequest {
    private static final String HTTP_FUNCTION_BUDDIES   = "buddies/get";
    private static final String HTTP_FUNCTION_BLOCKEDS  = "blacklist/get";
    private static final String HTTP_FUNCTION_FOLLOWERS = "followers/get";

    private final SaxUsersHandler saxHandler;

    private ArrayList<User> users;

    public GetContacts(String service, String sessionIdentifier, int type) {
        // Type 0 selects buddies, 1 selects the blacklist, and any other value, such as 2 or -1,
        // falls through to followers.
        super(type == 0 ?
                      HTTP_FUNCTION_BUDDIES :
                      ( type == 1 ?
                              HTTP_FUNCTION_BLOCKEDS :
                              HTTP_FUNCTION_FOLLOWERS ),
              sessionIdentifier,
              service);
        // Starts as an empty list so getUsers has something to return before the reply is parsed.
        users = new ArrayList<User>();
        saxHandler = new SaxUsersHandler();
    }

    @Override
    public void beforeParsing(XMLReader reader) {
        reader.setContentHandler(saxHandler);
    }

    @Override
    public void afterParsing() {
        users = saxHandler.getUsers();
    }

    public ArrayList<User> getUsers() {
        return users;
    }

    @Override
    public SaxHandler getSaxHandler() {
        return saxHandler;
    }
}
