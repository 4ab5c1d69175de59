package com.m123.chat.android.library.http.live;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Declare a live request to update the GPS coordinates of the user
 *
 */
public class UpdateGPSCoordinatesToLive extends LoggedRequest {

    /**
     * Declare constants to manage requests.
     */
    private final static String HTTP_FUNCTION = "live/update";

    private final SaxEmptyHandler saxHandler;

    /**
     * Constructor with all parameters
     * @param service where webapp chat is located on server.
     * @param sessionIdentifier id session between android and server.
     * @param gpsCoordinates {@link String} gps coordinates simplifies to get and share.
     */
    public UpdateGPSCoordinatesToLive(String service, String sessionIdentifier, String gpsCoordinates) {
        super(HTTP_FUNCTION, sessionIdentifier, service);

        saxHandler = new SaxEmptyHandler();
        // A null value sends the update with no gpsCoordinates argument instead of failing.
        if (gpsCoordinates != null)
            addArguments("gpsCoordinates", gpsCoordinates);
    }

    @Override
    public void beforeParsing(XMLReader reader) {
        reader.setContentHandler(saxHandler);
    }

    /**
     * Nothing is kept from the response, so callers get no outcome from this object.
     */
    @Override
    public void afterParsing() {
    }

    @Override
    public SaxHandler getSaxHandler() {
        return saxHandler;
    }
}
