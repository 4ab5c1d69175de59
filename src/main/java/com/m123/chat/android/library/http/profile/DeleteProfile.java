/*
 * Sends a logged request to delete the session's profile. The reply passes through an empty
 * handler and no result is kept, so the class offers no result getter.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Logged request with no arguments beyond the session identifier and ccid.
 */
public class DeleteProfile extends LoggedRequest {

	private static final String HTTP_FUNCTION = "profile/delete";

	private final SaxEmptyHandler saxHandler;

	public DeleteProfile(String ccid, String sessionIdentifier) {
		super(HTTP_FUNCTION, sessionIdentifier, ccid);
		this.saxHandler = new SaxEmptyHandler();
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(this.saxHandler);
	}

	@Override
	public SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	/**
	 * Left empty: the empty handler collects nothing to copy out.
	 */
	@Override
	public void afterParsing() {
	}

}
