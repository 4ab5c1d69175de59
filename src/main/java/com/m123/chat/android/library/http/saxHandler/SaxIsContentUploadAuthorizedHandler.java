/*
 * Reads the upload-authorization response into two flags, taken from the authorized and
 * sendWarningAlert elements. Each flag stays false when its element is absent or its text is not
 * "true".
 */
package com.m123.chat.android.library.http.saxHandler;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxIsContentUploadAuthorizedHandler extends SaxHandler {
	private boolean authorized;
	private boolean sendWarningAlert;

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);

		// An empty local name, which SAX reports when namespace processing is off, matches neither
		// tag and is skipped.
		if (!TextUtils.isEmpty(localName)) {
			if (localName.equalsIgnoreCase(TAG_UPLOAD_AUTHORIZED))
				authorized = getBool(buffer);
			else if (localName.equalsIgnoreCase(TAG_UPLOAD_AUTHORIZED_SEND_ALERT))
				sendWarningAlert = getBool(buffer);
		}
		buffer = null;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	public boolean isSendWarningAlert() {
		return sendWarningAlert;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		buffer = new StringBuffer();
	}

}
