/*
 * Looks up a numeric profile id from a user guid and a pseudo. beforeParsing installs the integer
 * handler, afterParsing copies the parsed value into userId, and getUserId returns it.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxIntHandler;

import org.xml.sax.XMLReader;

public class GetProfileId extends ChatRequest {

	private static final String HTTP_FUNCTION = "profile/id";

	private final SaxIntHandler saxHandler;

	/**
	 * Null until afterParsing runs, so callers must check it before unboxing.
	 */
	private Integer userId = null;

	public GetProfileId(String ccid, String userGuid, String userNickName) {
		super(null, HTTP_FUNCTION, ccid);
		this.saxHandler = new SaxIntHandler();
		addArguments("userGuid", userGuid);
		addArguments("pseudo", userNickName);
	}

	@Override
	public void afterParsing() {
		this.userId = this.saxHandler.getValue();
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(this.saxHandler);
	}

	@Override
	public SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	public Integer getUserId() {
		return this.userId;
	}

}
