/*
 * Extracts a single integer from a response. The text of the last element named count, state,
 * counter or userId to close overwrites value, which stays 0 if none appears.
 */
package com.m123.chat.android.library.http.saxHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxIntHandler extends SaxHandler {
	private int value;

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		if (localName.equalsIgnoreCase(TAG_ACTIVATION_COUNT) || localName.equalsIgnoreCase(TAG_USER_STATE)
				|| localName.equalsIgnoreCase(TAG_COUNTER) || localName.equalsIgnoreCase(TAG_COUNT)
				|| localName.equalsIgnoreCase(TAG_USER_ID))
			value = getInt(buffer);

		// Dropping the buffer after each element keeps text between elements from being collected.
		buffer = null;
	}

	public int getValue() {
		return value;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		buffer = new StringBuffer();
	}

}
