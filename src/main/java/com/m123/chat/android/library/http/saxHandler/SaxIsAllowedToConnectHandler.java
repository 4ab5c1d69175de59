/*
 * Reads the connect-permission response. The allowed, url and name elements fill the flag, the
 * redirect URL and the app name, and each element gets a fresh buffer that is dropped once it
 * closes.
 */
package com.m123.chat.android.library.http.saxHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxIsAllowedToConnectHandler extends SaxHandler {
	private boolean allowed;
	private String url;
	private String appName;

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);

		// Absent elements leave allowed false and url and appName null.
		if (localName.equalsIgnoreCase(TAG_ALLOWED))
			allowed = getBool(buffer);
		else if (localName.equalsIgnoreCase(TAG_URL_REDIRECT))
			url = getString(buffer);
		else if (localName.equalsIgnoreCase(TAG_NAME_REDIRECT))
			appName = getString(buffer);

		buffer = null;
	}

	public String getAppName() {
		return appName;
	}

	public String getUrl() {
		return url;
	}

	public boolean isAllowed() {
		return allowed;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		buffer = new StringBuffer();
	}

}
