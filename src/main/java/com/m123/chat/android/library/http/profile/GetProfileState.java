/*
 * Fetches one integer state for a given profile id within a logged session. beforeParsing installs
 * the integer handler, afterParsing stores its value in state, and getState returns it.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxIntHandler;

import org.xml.sax.XMLReader;

public class GetProfileState extends LoggedRequest {

	private static final String HTTP_FUNCTION = "profile/get/state";

	private final SaxIntHandler saxHandler;

	/**
	 * A primitive, so it reads 0 before afterParsing has run, not null.
	 */
	private int state;

	public GetProfileState(String ccid, String sessionIdentifier, int profileId) {
		super(HTTP_FUNCTION, sessionIdentifier, ccid);
		this.saxHandler = new SaxIntHandler();
		addArguments("profileId", Integer.toString(profileId));
		// The ccid is sent both to the base request and as configurationId.
		addArguments("configurationId", ccid);
	}

	@Override
	public void afterParsing() {
		this.state = this.saxHandler.getValue();
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(this.saxHandler);
	}

	@Override
	public SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	public int getState() {
		return this.state;
	}

}
