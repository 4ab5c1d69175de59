/*
 * Collects a list of Content items from a response in which each item is a contents element.
 * startElement opens a new Content for each contents tag and a text buffer for its child tags.
 * While an item is open, each closing tag goes to setContentAttributes, and the closing contents
 * tag appends the item and clears it.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Content;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxContentsHandler extends SaxHandler {
	private final List<Content> contents = new ArrayList<>();
	private Content content = null;

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (content != null) setContentAttributes(content, localName);
		if (localName.equalsIgnoreCase("contents")) {
			// The item's own closing tag has already gone through setContentAttributes just before
			// the item is added here.
			contents.add(content);
			content = null;
		}
		buffer = null;
	}

	/**
	 * @return the contents
	 */
	public List<Content> getContents() {
		return contents;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
	 * java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equalsIgnoreCase("contents")) {
			content = new Content();
		} else {
			buffer = new StringBuffer();
		}
	}
}
