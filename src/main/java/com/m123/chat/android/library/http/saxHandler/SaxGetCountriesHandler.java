/*
 * Collects the countries list from a response. Each countries element creates a Country, each
 * child tag opens a buffer, and every closing tag while a country is open goes to
 * setCountryAttributes. The closing countries tag appends the country and clears it.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Country;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class is the parser of the xml countries response
 */
public class SaxGetCountriesHandler extends SaxHandler {
	private final ArrayList<Country> countries = new ArrayList<Country>();
	private Country country = null;

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (country != null) {
			setCountryAttributes(country, localName);
		}
		if (localName.equalsIgnoreCase("countries")) {
			// Runs after the setter above, so the closing countries tag itself has also been
			// offered to setCountryAttributes.
			countries.add(country);
			country = null;
		}
		buffer = null;
	}

	/**
	 * @return the countries
	 */
	public ArrayList<Country> getCountries() {
		return countries;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equalsIgnoreCase("countries")) {
			country = new Country();
		} else {
			buffer = new StringBuffer();
		}
	}

}
