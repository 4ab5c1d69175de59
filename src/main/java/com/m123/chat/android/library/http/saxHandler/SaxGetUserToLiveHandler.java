/*
 * Reads one user from a SAX-parsed XML response, with dating details and content attached.
 * startElement opens a User, a Content or a DatingInformations by element name; endElement routes
 * each closing name to the setter of the open object and, on the container's closing tag, attaches
 * or stores it. getUser returns the user built this way.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetUserToLiveHandler extends SaxHandler {

	/**
	 * the current User
	 */
	private User user;

	/**
	 * the current Content
	 */
	private Content content = null;

	/**
	 * contains current Contents
	 */
	private ArrayList<Content> contents = new ArrayList<Content>();

	/**
	 * the current dating
	 */
	private DatingInformations datingInformations = null;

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

		// User fields are skipped while a content or dating block is open, so child names inside
		// those blocks do not land on the user.
		if (user != null && content == null && datingInformations == null) {
			setUserAttributes(user, localName);
		}

		if (content != null) {
			setContentAttributes(content, localName);
		}

		if (datingInformations != null) {
			setDatingAttributes(datingInformations, localName);
		}

		if (localName.equalsIgnoreCase("datingInformations")) {
			if (user != null) {
				user.setDatingInformations(datingInformations);
			}
			// Dating details are dropped if no user is open.
			datingInformations = null;
		} else if (localName.equalsIgnoreCase("contents")) {
			contents.add(content);
			content = null;
		} else if (localName.equalsIgnoreCase("user")) {
			// Only the first content is kept: for a user with two contents elements,
			// contents.get(0) becomes the user's content and the second is ignored.
			if (contents != null && !contents.isEmpty()) {
				if (user != null) {
					user.setContent(contents.get(0));
					contents = null;
				}
			}
		}
		buffer = null;
	}

	/**
	 * @return the user
	 */
	public User getUser() {
		return user;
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
		if (localName.equalsIgnoreCase("user")) {
			user = new User();
		} else if (localName.equalsIgnoreCase("contents")) {
			content = new Content();
			if (contents == null) {
				contents = new ArrayList<Content>();
			}
		} else if (localName.equalsIgnoreCase("datingInformations")) {
			datingInformations = new DatingInformations();
		} else {
			buffer = new StringBuffer();
		}
	}
}
