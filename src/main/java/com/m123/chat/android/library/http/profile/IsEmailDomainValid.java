/*
 * Asks the server whether an email address has a valid domain: the constructor sends it as the
 * "email" argument, beforeParsing attaches the boolean SAX handler, and afterParsing copies the
 * parsed value into domainValid.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxBooleanHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class IsEmailDomainValid extends ChatRequest {

	/**
	 * HTTP function Value
	 */
	private static final String HTTP_FUNCTION = "isemaildomainvalid";

	/**
	 * Stays false until afterParsing runs, so reading it before the response is parsed reports the
	 * domain as invalid.
	 */
	private boolean domainValid = false;

	private final SaxBooleanHandler saxHandler;

	public IsEmailDomainValid(String applicationCode, String email) {
		super(null, HTTP_FUNCTION, applicationCode);
		saxHandler = new SaxBooleanHandler();
		addArguments("email", email);
	}

	@Override
	public void afterParsing() {
		domainValid = saxHandler.isValue();
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(saxHandler);
	}

	@Override
	public SaxHandler getSaxHandler() {
		return saxHandler;
	}

	/**
	 * @return true if the domain name is valid else false.
	 * @category Accessor
	 */
	public boolean isDomainValid() {
		return domainValid;
	}

}
