/*
 * Sends the logout call for the given session; beforeParsing attaches an empty SAX handler, and no
 * result is read from the reply.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class LogoutProfile extends LoggedRequest {
	/**
	 * HTTP function Value
	 */
	private static final String HTTP_FUNCTION = "logout";

	/**
	 * Private instance of SaxEmptyHandler
	 */
	private final SaxEmptyHandler saxHandler;

	/**
	 * Create a LogoutProfile request
	 * 
	 * @param applicationCode
	 *            Application identifier
	 * @param sessionIdentifier
	 *            Session identifier
	 */
	public LogoutProfile(String applicationCode, String sessionIdentifier) {
		super(HTTP_FUNCTION, sessionIdentifier, applicationCode);
		saxHandler = new SaxEmptyHandler();
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(saxHandler);
	}

	/**
	 * Left empty since there are no result fields to fill from the empty handler.
	 */
	@Override
	public void afterParsing() {

	}

	@Override
	public SaxHandler getSaxHandler() {
		return saxHandler;
	}

}
