/*
 * Parses a server response with SAX into a list of users, one per users element, each with nested
 * contents and datingInformations beans. startElement opens the matching bean or a text buffer.
 * endElement routes the buffered text to the open bean, and when users closes it keeps only the
 * first collected content for that user before adding the user to the list.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class will populate an users list from servers' response.
 * This class is a part of SaxHandler { SaxHandler}.
 */
public class SaxUsersHandler extends SaxHandler {
	private final ArrayList<User> users = new ArrayList<User>();
	private User user = null;
	private Content content = null;
	private ArrayList<Content> contents = new ArrayList<Content>();
	private DatingInformations datingInformations = null;

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		// User fields are set only while no nested bean is open, so a leaf inside contents or
		// dating does not also overwrite a user field.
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

			datingInformations = null;

		} else if (localName.equalsIgnoreCase("contents")) {
			contents.add(content);
			content = null;
		} else if (localName.equalsIgnoreCase("users")) {
			// Example: a user with two contents gives [c1, c2]; the user gets c1 and the list is
			// dropped, then rebuilt at the next contents start.
			if (contents != null && !contents.isEmpty()) {
				if (user != null) {
					user.setContent(contents.get(0));
					contents = null;
				}
			}
			// The user is added even when it has no contents or dating data.
			users.add(user);
			user = null;
		}
		buffer = null;
	}

	/**
	 * @return the list of users
	 */
	public ArrayList<User> getUsers() {
		return users;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
		if (localName.equalsIgnoreCase("users")) {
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
