/*
 * Requests the country list for a language from country/list. The SAX handler installed in
 * beforeParsing parses the list, and afterParsing takes it from that handler.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxGetCountriesHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class GetCountries extends ChatRequest {

	private static final String HTTP_FUNCTION = "country/list";
	private final SaxGetCountriesHandler saxHandler;
	private ArrayList<Country> countries;
	
	public GetCountries(String configurationId, String lg) {
		super(null, HTTP_FUNCTION, configurationId);
		saxHandler = new SaxGetCountriesHandler();
		// Starts as an empty list so getCountries returns an empty list rather than null before
		// parsing; afterParsing replaces it with the handler's list.
		countries = new ArrayList<>();
		addArguments("language", lg);
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(this.saxHandler);
	}

	@Override
	public void afterParsing() {
		this.countries = saxHandler.getCountries();
	}

	public ArrayList<Country> getCountries() {
		return this.countries;
	}

	@Override
	public SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
