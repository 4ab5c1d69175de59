/*
 * Posts tracking information for a configuration to adtracking. Because of the empty SAX handler
 * and the empty afterParsing, no result is kept.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class SetAdsTracking extends ChatRequest {

	private static final String HTTP_FUNCTION = "adtracking";
	private final SaxEmptyHandler saxHandler;
	
	public SetAdsTracking(String configurationId, String trackingInformation) {
		super(null, HTTP_FUNCTION, configurationId);
		saxHandler = new SaxEmptyHandler();
		// The configuration id goes both to the base request and as an explicit argument, and the
		// tracking text is sent as given.
		addArguments("configurationId", configurationId);
		addArguments("trackingInformation", trackingInformation);
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(this.saxHandler);
	}

	@Override
	public void afterParsing() {
	}

	@Override
	public SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
