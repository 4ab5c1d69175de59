/*
 * Sends a logged request that switches profile tags on and off by id. Each array is sent as a list
 * of text values under activatedTags or nonActivatedTags. Only the empty handler is installed, so
 * nothing from the response is kept.
 */
package com.m123.chat.android.library.http.profile.tag;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.Arrays;

import org.xml.sax.XMLReader;

public class UpdateProfileTags extends LoggedRequest {
    private static final String HTTP_FUNCTION = "profile/tags/update";
    private final SaxEmptyHandler saxHandler = new SaxEmptyHandler();

    public UpdateProfileTags(String configurationId, String sessionIdentifier, Integer[] activatedTags, Integer[] nonActivatedTags) {
        super(HTTP_FUNCTION, sessionIdentifier, configurationId);
        // A null or empty array adds no argument, so passing both as null sends the request with
        // neither tag argument.
        if(activatedTags != null && activatedTags.length > 0) {
            // String.valueOf turns each Integer into text, so {3, 7} becomes {"3", "7"}; a null
            // element becomes "null".
            addArguments("activatedTags", Arrays.stream(activatedTags).map(String::valueOf).toArray(String[]::new));
        }
        if(nonActivatedTags != null && nonActivatedTags.length > 0) {
            addArguments("nonActivatedTags", Arrays.stream(nonActivatedTags).map(String::valueOf).toArray(String[]::new));
        }
    }

    @Override
    public void afterParsing() {

    }

    @Override
    public void beforeParsing(XMLReader parser) {
        parser.setContentHandler(saxHandler);
    }

    @Override
    public SaxHandler getSaxHandler() {
        return saxHandler;
    }
}
