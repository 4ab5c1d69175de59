/*
 * Asks isallowedtoconnect whether this app may connect, optionally sending the device id and
 * position. afterParsing reads the verdict from the SAX handler and, only on refusal, also the url
 * and app name the server supplies.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.bean.UserLocation;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxIsAllowedToConnectHandler;

import org.xml.sax.XMLReader;

public class IsAllowedToConnect extends ChatRequest {
	private static final String HTTP_FUNCTION = "isallowedtoconnect";
	private final SaxIsAllowedToConnectHandler saxHandler;
	private boolean allowed;
	private String url;
	private String name;
	
	public IsAllowedToConnect(String configurationId, String mobileId, UserLocation userLocation) {
		super(null, HTTP_FUNCTION, configurationId);
		saxHandler = new SaxIsAllowedToConnectHandler();
		addArguments("configurationId", configurationId);
		// The mobile id and the coordinates are optional, and a null value leaves its argument
		// out. Coordinates are sent as Double.toString text, so 48.5 becomes "48.5".
		if(mobileId != null){
			addArguments("mobileId", mobileId);
		}
		if(userLocation != null) {
			addArguments("latitude", Double.toString(userLocation.getLatitude()));
			addArguments("longitude", Double.toString(userLocation.getLongitude()));
		}
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(this.saxHandler);
	}

	@Override
	public void afterParsing() {
		allowed = saxHandler.isAllowed();
		// When access is allowed, url and name are not read and stay null.
		if(!allowed) {
			url = saxHandler.getUrl();
			name = saxHandler.getAppName();
		}
	}

	public boolean isAllowed() {
		return allowed;
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getName() {
		return name;
	}

	@Override
	public SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
