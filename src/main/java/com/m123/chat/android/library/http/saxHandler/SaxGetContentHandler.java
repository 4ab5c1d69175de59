/*
 * Reads one Content from a response whose content element holds the item's fields. The content
 * start tag creates the object, every other tag opens a buffer, and each closing tag goes to
 * setContentAttributes. getContent returns null if no content tag appeared, and a second content
 * tag replaces the first.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Content;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetContentHandler extends SaxHandler {
	private Content content;
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (content != null) setContentAttributes(content, localName);
		buffer = null;
	}

	/**
	 * @return the content
	 */
	public Content getContent() {
		return content;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
	 * java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equalsIgnoreCase("content")) {
			content = new Content();
		} else {
			buffer = new StringBuffer();
		}
	}

}
