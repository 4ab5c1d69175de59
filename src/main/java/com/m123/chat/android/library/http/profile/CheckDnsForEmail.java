/*
 * Sends an email address for a server-side DNS check and reads the reply as one boolean.
 * beforeParsing installs the handler, afterParsing copies its value into dnsValid, and isDnsValid
 * returns that copy.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxBooleanHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class CheckDnsForEmail extends ChatRequest {

	private static final String HTTP_FUNCTION = "checkdnsforemail";

	private final SaxBooleanHandler saxHandler;

	/**
	 * False until afterParsing runs, so an unparsed request reports the address as not valid.
	 */
	private boolean dnsValid = false;

	public CheckDnsForEmail(String ccid, String email) {
		super(null, HTTP_FUNCTION, ccid);
		this.saxHandler = new SaxBooleanHandler();
		addArguments("email", email);
	}

	@Override
	public void afterParsing() {
		this.dnsValid = this.saxHandler.isValue();
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(this.saxHandler);
	}

	@Override
	public SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	public boolean isDnsValid() {
		return this.dnsValid;
	}

}
