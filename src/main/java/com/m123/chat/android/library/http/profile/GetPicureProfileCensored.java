/*
 * Asks whether the session's profile picture is censored. beforeParsing installs the boolean
 * handler, afterParsing copies its value into censored, and getCensored returns that copy.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxBooleanHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Logged request with no arguments beyond the session identifier and ccid. The reply is read as one boolean.
 */
public class GetPicureProfileCensored extends LoggedRequest {

	private static final String HTTP_FUNCTION = "isprofilepicturecensored";

	private final SaxBooleanHandler saxHandler;

	/**
	 * False until afterParsing runs, so an unparsed request reads as not censored.
	 */
	private boolean censored;

	public GetPicureProfileCensored(String ccid, String sessionIdentifier) {
		super(HTTP_FUNCTION, sessionIdentifier, ccid);
		this.saxHandler = new SaxBooleanHandler();
	}

	@Override
	public void afterParsing() {
		this.censored = this.saxHandler.isValue();
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(this.saxHandler);
	}

	public boolean getCensored() {
		return this.censored;
	}

	@Override
	public SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

}
