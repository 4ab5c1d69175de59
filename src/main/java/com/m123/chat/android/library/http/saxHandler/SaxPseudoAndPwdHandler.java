package com.m123.chat.android.library.http.saxHandler;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class will parse the password and pseudo of a user.
 * This class is a part of SaxHandler {@link SaxHandler}.
 */

public class SaxPseudoAndPwdHandler extends SaxHandler {
	private  String pseudo;
	private String password;

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		// With a parser that is not namespace-aware, localName may be empty.
		if(!TextUtils.isEmpty(localName)){
			if (localName.equalsIgnoreCase("pseudo")) {
				pseudo = getString(buffer);
			} else if (localName.equalsIgnoreCase("password")) {
				password = getString(buffer);
			}
		}
		buffer = null;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the pseudo
	 */
	public String getPseudo() {
		return pseudo;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
		// Every element, leaf or not, starts a fresh buffer, so a value reflects only the element
		// just closed.
		buffer = new StringBuffer();
	}
}
