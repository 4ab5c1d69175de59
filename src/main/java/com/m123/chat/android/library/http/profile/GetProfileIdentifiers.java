/*
 * Asks the server for the pseudo and password tied to an email address. The constructor sends the
 * email and the ccid, and beforeParsing installs the handler. afterParsing copies both parsed
 * strings into fields that the getters return; they stay null until then.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxPseudoAndPwdHandler;

import org.xml.sax.XMLReader;

public class GetProfileIdentifiers extends ChatRequest {

	private static final String HTTP_FUNCTION = "profile/identifiers/get";

	private final SaxPseudoAndPwdHandler saxHandler;

	private String pseudo;

	private String password;

	public GetProfileIdentifiers(String ccid, String email) {
		super(HTTP_FUNCTION, ccid);
		this.saxHandler = new SaxPseudoAndPwdHandler();
		addArguments("email", email);
		// The ccid is passed to the base request and is also sent as configurationId.
		addArguments("configurationId", ccid);
	}

	@Override
	public void afterParsing() {
		this.pseudo = this.saxHandler.getPseudo();
		this.password = this.saxHandler.getPassword();
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(this.saxHandler);
	}

	public String getPassword() {
		return this.password;
	}

	public String getPseudo() {
		return this.pseudo;
	}

	@Override
	public SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

}
