/*
 * Checks whether the device is banned and reads the single boolean answer into blocked after
 * parsing.
 */
package com.m123.chat.android.library.http;

import android.text.TextUtils;

import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxBooleanHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class IsIPAddressOrMobileIdBlocked extends ChatRequest {
	private static final String HTTP_FUNCTION_IP_ADDRESS = "isipaddressblocked";
	private static final String HTTP_FUNCTION_MOBILE_ID = "isBannedMobileId";
	private final SaxBooleanHandler saxHandler;
	private boolean blocked;
	
	public IsIPAddressOrMobileIdBlocked(String configurationId, String mobileId) {
		// The mobile id picks the endpoint. A null or empty id calls isipaddressblocked with no
		// argument, while any other value calls isBannedMobileId and sends the id as mobileId.
		super(null, TextUtils.isEmpty(mobileId) ? HTTP_FUNCTION_IP_ADDRESS : HTTP_FUNCTION_MOBILE_ID, configurationId);
		saxHandler = new SaxBooleanHandler();
		if(!TextUtils.isEmpty(mobileId)){
			addArguments("mobileId", mobileId);
		}
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(this.saxHandler);
	}

	@Override
	public void afterParsing() {
		// Until this runs, isBlocked returns false.
		this.blocked = saxHandler.isValue();
	}

	public boolean isBlocked() {
		return blocked;
	}

	@Override
	public SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
