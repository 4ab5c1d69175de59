/*
 * Sends a logged request under rtdn/user/set that records a purchase token and its subscription
 * product id for one user. Nothing is read from the response, so only the empty handler is
 * installed.
 */
package com.m123.chat.android.library.http.rtdn;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class SetRTDNPurchaseToken extends LoggedRequest {
    private static final String HTTP_FUNCTION = "rtdn/user/set";
    private final SaxEmptyHandler saxHandler = new SaxEmptyHandler();

    public SetRTDNPurchaseToken(String configurationId, String sessionIdentifier, int userId, String purchaseToken, String subscriptionProductId) {
        super(HTTP_FUNCTION, sessionIdentifier, configurationId);
        addArguments("userId", Integer.toString(userId));
        // The token and product id are passed as given, with no null or empty check, while the int
        // user id is turned into decimal text.
        addArguments("purchaseToken", purchaseToken);
        addArguments("subscriptionProductId", subscriptionProductId);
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
