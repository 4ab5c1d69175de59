/*
 * Asks for the last RTDN state of the named store products for one user. Unlike the logged
 * requests, it builds on ChatRequest and takes no session identifier. beforeParsing installs the
 * handler, and afterParsing replaces the initially empty list with the parsed states that
 * getLastRTDNProductsState returns.
 */
package com.m123.chat.android.library.http.rtdn;

import com.m123.chat.android.library.bean.rtdn.LastRTDNProductState;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxGetLastRTDNProductStateHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class GetLastRTDNProductsState extends ChatRequest {
	private static final String HTTP_FUNCTION = "rtdn/user/get";
	private ArrayList<LastRTDNProductState> lastRTDNProductsState = new ArrayList<>();
	private final SaxGetLastRTDNProductStateHandler saxHandler = new SaxGetLastRTDNProductStateHandler();

	public GetLastRTDNProductsState(String configurationId, int userId, String[] storeProductName) {
		// The first argument is null because this constructor receives no session identifier.
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("userId", Integer.toString(userId));
		// The whole product-name array goes under one argument name. Unlike UpdateProfileTags,
		// there is no null or empty check.
		addArguments("storeProductName", storeProductName);
	}

	@Override
	public void afterParsing() {
		this.lastRTDNProductsState = saxHandler.getLastRTDNProductsState();
	}

	@Override
	public void beforeParsing(XMLReader parser) {
		parser.setContentHandler(saxHandler);
	}

	public ArrayList<LastRTDNProductState> getLastRTDNProductsState() {
		return lastRTDNProductsState;
	}

	@Override
	public SaxHandler getSaxHandler() {
		return saxHandler;
	}
}
