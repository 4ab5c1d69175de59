package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.User;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class will return a user from server response.
 * This class is a part of SaxHandler {@link SaxHandler}.
 */
public class SaxVisitorHandler extends SaxHandler {

	private User user = null;
	private String sessionIdentifier = null;

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
	    super.endElement(uri, localName, name);
		// Once user opens, every later closing element is offered to it.
		if (user != null) {
			setUserAttributes(user, localName);
		}
		// The session identifier is read wherever it appears, inside user or not.
		if (localName.equalsIgnoreCase("sessionIdentifier")) {
			sessionIdentifier = getString(buffer);
		}
		buffer = null;
	}

	/**
	 * Return the session identifier
	 */
	public String getSessionIdentifier() {
		return sessionIdentifier;
	}

	/**
	 * Return a user
	 */
	public User getUser() {
		return user;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
		if (localName.equalsIgnoreCase("user")) {
			user = new User();
		} else {
			buffer = new StringBuffer();
		}
	}
}
