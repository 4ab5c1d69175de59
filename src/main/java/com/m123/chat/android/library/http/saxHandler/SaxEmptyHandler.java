/*
 * Leaves all reply parsing to the base handler: each element start opens a new text buffer, which
 * super.endElement reads before the buffer is dropped.
 */
package com.m123.chat.android.library.http.saxHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * For replies that carry nothing but the error code.
 */
public class SaxEmptyHandler extends SaxHandler {

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		buffer = null;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		buffer = new StringBuffer();
	}

}
