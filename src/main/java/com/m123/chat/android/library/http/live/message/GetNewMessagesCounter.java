/*
 * Requests the number of new messages and exposes it as a ChatResult once the reply is parsed.
 * getResult returns null until afterParsing has run.
 */
package com.m123.chat.android.library.http.live.message;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxIntHandler;
import com.m123.chat.android.library.utils.result.ChatResult;
import com.m123.chat.android.library.utils.result.Success;

import org.xml.sax.XMLReader;

public class GetNewMessagesCounter extends LoggedRequest {
    private final static String HTTP_FUNCTION = "dialog/messages/get/new/count";

    /**
     * The int handler reads the counter value from the reply.
     */
    private final SaxIntHandler saxHandler;

    private ChatResult<Integer> result;

    public GetNewMessagesCounter(String service, String sessionIdentifier) {
        super(null, HTTP_FUNCTION, sessionIdentifier, service);
        result = null;
        saxHandler = new SaxIntHandler();
    }

    @Override
    public void beforeParsing(XMLReader reader) {
        reader.setContentHandler(saxHandler);
    }

    @Override
    public void afterParsing() {
        // When errorCode is 0, the parsed int is boxed into a Success, so a reply of 5 gives a
        // Success holding 5. Otherwise an Error holds the code.
        if (errorCode == 0) {
            int ret = saxHandler.getValue();
            result = new Success<>(ret);
        } else {
            result = new com.m123.chat.android.library.utils.result.Error<Integer>(errorCode);
        }
    }

    public ChatResult<Integer> getResult() {
        return result;
    }

    @Override
    public SaxHandler getSaxHandler() {
        return saxHandler;
    }
}
