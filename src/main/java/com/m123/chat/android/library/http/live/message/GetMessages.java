/*
 * Fetches the user's dialogs, either from all users or only from online users depending on the
 * flag, and wraps the outcome in a ChatResult. The handler parses the XML reply, and afterParsing
 * turns it into a Success or an Error based on the inherited errorCode.
 */
package com.m123.chat.android.library.http.live.message;

import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxDialogsHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.utils.result.ChatResult;
import com.m123.chat.android.library.utils.result.Success;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class GetMessages extends LoggedRequest {
    private final static String HTTP_FUNCTION = "dialog/messages/get";
    private final static String HTTP_FUNCTION_ONLINE = "dialog/messages/get/usersonlines";

    private final SaxDialogsHandler saxHandler;

    private ChatResult<ArrayList<Dialog>> result;

    public GetMessages(String service, String sessionIdentifier, boolean online) {
        // A null handler is passed explicitly, as the shorter LoggedRequest constructor also does.
        super(null, online ? HTTP_FUNCTION_ONLINE : HTTP_FUNCTION, sessionIdentifier, service);
        result = null;
        saxHandler = new SaxDialogsHandler();
    }

    @Override
    public void beforeParsing(XMLReader reader) {
        reader.setContentHandler(saxHandler);
    }

    @Override
    public void afterParsing() {
        // An errorCode of 0 means success and wraps the parsed dialogs. Any other code, e.g. 3,
        // becomes an Error that carries that code and no dialogs.
        if (errorCode == 0) {
            ArrayList<Dialog> ret = saxHandler.getDialogs();
            result = new Success<>(ret);
        } else {
            result = new com.m123.chat.android.library.utils.result.Error<ArrayList<Dialog>>(errorCode);
        }
    }

    public ChatResult<ArrayList<Dialog>> getResult() {
        return result;
    }

    @Override
    public SaxHandler getSaxHandler() {
        return saxHandler;
    }
}
