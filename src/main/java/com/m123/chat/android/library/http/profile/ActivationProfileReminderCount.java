/*
 * Fetches a count for the logged-in session. beforeParsing hands the integer handler to the
 * reader, afterParsing copies its value into count, and getCount returns that copy.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxIntHandler;

import org.xml.sax.XMLReader;

/**
 * Logged request with no arguments beyond the session identifier and ccid. The reply is read as one integer.
 */
public class ActivationProfileReminderCount extends LoggedRequest {

	private static final String HTTP_FUNCTION = "activationremindercount";

	private final SaxIntHandler saxHandler;

	/**
	 * Null until afterParsing has run, so callers must check for null before unboxing.
	 */
	private Integer count = null;

	public ActivationProfileReminderCount(String ccid, String sessionIdentifier) {
		super(HTTP_FUNCTION, sessionIdentifier, ccid);
		this.saxHandler = new SaxIntHandler();
	}

	@Override
	public void afterParsing() {
		// Takes the handler's value as parsed; nothing here validates it or gives it a default.
		this.count = this.saxHandler.getValue();
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(this.saxHandler);
	}

	public Integer getCount() {
		return this.count;
	}

	@Override
	public SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

}
