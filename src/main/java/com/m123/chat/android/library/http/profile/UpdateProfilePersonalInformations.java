/*
 * Sends a user's service type, dating type and dating sex, plus weight and height when set, as one
 * update call; the reply goes to an empty SAX handler and nothing is kept from it.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class UpdateProfilePersonalInformations extends LoggedRequest {

	/**
	 * HTTP function Value
	 */
	private static final String HTTP_FUNCTION = "profile/update";
	private static final String HTTP_FUNCTION_VISITOR = "visitor/live/update";

	/**
	 * Private instance of SaxEmptyHandler
	 */
	private final SaxEmptyHandler saxHandler;

	public UpdateProfilePersonalInformations(String applicationCode, String sessionIdentifier, boolean isInLiveSession,
			int serviceType, int datingType, int datingSex, int weight, int height) {
		// A live session picks profile/update, otherwise visitor/live/update; for example,
		// isInLiveSession false sends to visitor/live/update.
		super(isInLiveSession ? HTTP_FUNCTION : HTTP_FUNCTION_VISITOR, sessionIdentifier, applicationCode);
		saxHandler = new SaxEmptyHandler();
		// the user Service type
		addArguments("serviceType", Integer.toString(serviceType));
		addArguments("datingType", Integer.toString(datingType));
		addArguments("datingSex", Integer.toString(datingSex));
		// Zero or negative values are left out, so weight 0 sends no weight argument while height
		// 175 sends height=175.
		if (weight > 0) {
			addArguments("weight", Integer.toString(weight));
		}

		if (height > 0) {
			addArguments("height", Integer.toString(height));
		}
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(saxHandler);
	}

	@Override
	public void afterParsing() {

	}

	@Override
	public SaxHandler getSaxHandler() {
		return saxHandler;
	}

}
