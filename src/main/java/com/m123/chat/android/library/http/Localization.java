/*
 * Sends a position to the localization endpoint and reads back a country code and a subdivision id
 * from the SAX handler installed in beforeParsing. afterParsing copies both into fields, which
 * stay null until then.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.bean.UserLocation;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxCountryCodeAndSubdivisionIdHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class Localization extends ChatRequest {

	private static final String HTTP_FUNCTION = "localization";
	private final SaxCountryCodeAndSubdivisionIdHandler saxHandler;
	private String countryCode;
	private String subdivisionId;
	
	public Localization(String configurationId, UserLocation userLocation) {
		super(null, HTTP_FUNCTION, configurationId);
		saxHandler = new SaxCountryCodeAndSubdivisionIdHandler();
		// Both arguments are added even without a location, with null values in that case. A
		// location with latitude 45.0 is sent as "45.0".
		addArguments("latitude",
			userLocation != null? Double.toString(userLocation.getLatitude()) : null);
		addArguments("longitude",
			userLocation != null? Double.toString(userLocation.getLongitude()) : null);
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(this.saxHandler);
	}

	@Override
	public void afterParsing() {
		countryCode = saxHandler.getCountryCode();
		subdivisionId = saxHandler.getSubdivisionId();
	}

	public String getCountryCode() {
		return countryCode;
	}
	
	public String getSubdivisionId() {
		return subdivisionId;
	}

	@Override
	public SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
