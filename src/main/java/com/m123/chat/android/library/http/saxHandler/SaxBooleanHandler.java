/*
 * Reads one boolean flag from a response. Any element named with one of seven flag names, compared
 * ignoring case, sets value from its text; all other elements are ignored. value stays false if
 * none appears, and if several appear the last one closed wins.
 */
package com.m123.chat.android.library.http.saxHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxBooleanHandler extends SaxHandler {
	private boolean value = false;
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equalsIgnoreCase("isBuddyOrBlocked") || localName.equalsIgnoreCase("valid") || localName.equalsIgnoreCase("censored")
				|| localName.equalsIgnoreCase("blocked") || localName.equalsIgnoreCase("success") || localName.equalsIgnoreCase("match")
				|| localName.equalsIgnoreCase("banned")) {
			value = getBool(buffer);
		}
		buffer = null;
	}

	public boolean isValue() {
		return value;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
	 * java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Every element, container or leaf, starts a fresh buffer, so text from an earlier element
		// cannot carry over.
		this.buffer = new StringBuffer();
	}

}
