package com.m123.chat.android.library.http.saxHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a single long reply, the volatileId element. The value stays 0 when it does not appear.
 */
public class SaxLongHandler extends SaxHandler {
	private long value;

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		if (localName.equalsIgnoreCase(TAG_USER_VOLATILE_ID))
			value = getLong(buffer);
		buffer = null;
	}

	public long getValue() {
		return value;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		buffer = new StringBuffer();
	}

}
