package com.m123.chat.android.library.http.live;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxLongHandler;

import org.xml.sax.XMLReader;

/**
 * Declare a live request to connect the user and get its volatile id
 *
 */
public class ConnectToLive extends LoggedRequest {

    /**
     * Declare constants to manage requests.
     */
    private final static String HTTP_FUNCTION = "live/connect";

    private final SaxLongHandler saxHandler;
    private long volatileId;

    /**
     * Constructor with all parameters
     * @param service where webapp chat is located on server.
     * @param sessionIdentifier id session between android and server.
     * @param latitude of the user' GPS position.
     * @param longitude of the user' GPS position.
     */
    public ConnectToLive(String service, String sessionIdentifier, String latitude, String longitude, String mobileId) {
        super(HTTP_FUNCTION, sessionIdentifier, service);
        // getVolatileId returns 0 until afterParsing has run.
        volatileId = 0;

        saxHandler = new SaxLongHandler();
        // Null coordinates and a null mobile id are omitted rather than sent as empty values.
        if (latitude != null)
            addArguments("latitude", latitude);
        if (longitude != null)
            addArguments("longitude", longitude);
        if (mobileId != null)
            addArguments("mobileId", mobileId);
        // Always sent, as the string "true", so the server includes contents in messages.
        addArguments("withContentsInMessage", Boolean.TRUE.toString());
    }

    @Override
    public void beforeParsing(XMLReader reader) {
        reader.setContentHandler(saxHandler);
    }

    @Override
    public void afterParsing() {
        // Overwrites the initial 0 with the value the long handler parsed from the response.
        volatileId = saxHandler.getValue();
    }

    @Override
    public SaxHandler getSaxHandler() {
        return saxHandler;
    }

    public long getVolatileId() {
        return volatileId;
    }
}
