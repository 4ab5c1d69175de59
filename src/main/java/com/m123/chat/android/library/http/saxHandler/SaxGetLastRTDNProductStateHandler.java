/*
 * Collects product states from an XML response parsed with SAX: each results element starts a new
 * LastRTDNProductState, every closing tag inside it is passed to the shared attribute setter, and
 * the closing results tag appends the object to the list read through getLastRTDNProductsState.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.rtdn.LastRTDNProductState;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetLastRTDNProductStateHandler extends SaxHandler {

	/**
	 * contains all productState
	 */
	private final ArrayList<LastRTDNProductState> lastRTDNProductsState = new ArrayList<LastRTDNProductState>();

	private LastRTDNProductState lastRTDNTypeByProduct = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.m123.chat.android.library.http.saxHandler.SaxHandler#endElement(java
	 * .lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);

		// Runs for each closing tag, including results itself, so each child element's closing
		// name reaches the setter while the object is still open.
		if (lastRTDNTypeByProduct != null) {
			setLastRTDNProductStateAttributes(lastRTDNTypeByProduct, localName);
		}

		if (localName.equalsIgnoreCase("results")) {
			lastRTDNProductsState.add(lastRTDNTypeByProduct);
			lastRTDNTypeByProduct = null;
		}
		// Cleared after every closing tag; startElement creates a new one for each element other
		// than results.
		buffer = null;
	}

	/**
	 * @return the lastRTDNProductsState
	 */
	public ArrayList<LastRTDNProductState> getLastRTDNProductsState() {
		return lastRTDNProductsState;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.m123.chat.android.library.http.saxHandler.SaxHandler#startElement
	 * (java.lang.String, java.lang.String, java.lang.String,
	 * org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (localName.equalsIgnoreCase("results")) {
			lastRTDNTypeByProduct = new LastRTDNProductState();
		} else {
			buffer = new StringBuffer();
		}
	}
}
