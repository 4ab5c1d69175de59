/*
 * Connects a visitor who has no session yet: it sends the visitor's profile and optional position,
 * then reads back both a session identifier and the user from the reply. Unlike the logged
 * requests, it adds no sessionIdentifier argument, and the session identifier is read from the
 * response instead. Both results stay null until afterParsing runs.
 */
package com.m123.chat.android.library.http.live;

import android.text.TextUtils;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxVisitorHandler;

import java.util.Date;
import java.util.Locale;

import org.xml.sax.XMLReader;

/**
 * Visitor request.
 */
public class VisitorConnectToLive extends ChatRequest {
    private static final String HTTP_FUNCTION = "visitor/live/connect";

    private final SaxVisitorHandler saxHandler;

    private User user;
    private String sessionIdentifier;

    public VisitorConnectToLive(
            String configurationId, String login, int sex,
            Date birthdate, String country, String town, String latitude, String longitude,
            String mobileId) {
        super(HTTP_FUNCTION, configurationId);

        user = null;
        sessionIdentifier = null;
        saxHandler = new SaxVisitorHandler();

        // configurationId is passed to the superclass and also sent as its own argument.
        addArguments("configurationId", configurationId);
        addArguments("login", login);
        addArguments("sex", Integer.toString(sex));
        addArguments("birthdate", Constants.HTTP_DATE_FORMATER.format(birthdate));
        // A null or empty country falls back to the default locale's three-letter ISO country
        // code, e.g. FRA for a French locale.
        addArguments("country", TextUtils.isEmpty(country) ? Locale.getDefault().getISO3Country() : country);
        // The town value is sent under the argument name department.
        addArguments("department", town);
        // These three are added only when non-null; an empty string is still sent.
        if (latitude != null)
            addArguments("latitude", latitude);
        if (longitude != null)
            addArguments("longitude", longitude);
        if (mobileId != null)
            addArguments("mobileId", mobileId);
    }

    @Override
    public void beforeParsing(XMLReader reader) {
        reader.setContentHandler(saxHandler);
    }

    @Override
    public void afterParsing() {
        sessionIdentifier = saxHandler.getSessionIdentifier();
        user = saxHandler.getUser();
    }

    public String getSessionIdentifier() {
        return sessionIdentifier;
    }

    public User getUser() {
        return user;
    }

    @Override
    public SaxHandler getSaxHandler() {
        return saxHandler;
    }
}
