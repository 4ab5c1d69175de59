/*
 * Asks the server whether a guid and a pseudo belong together and reads the reply as one boolean.
 * The handler installed in beforeParsing collects the value during parsing, afterParsing copies it
 * into match, and isMatch reads that copy, so it stays false until afterParsing has run.
 */
package com.m123.chat.android.library.http.npds;

import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxBooleanHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class UserGuidMatchPseudo extends ChatRequest {

	private static final String HTTP_FUNCTION = "npds/guidmatchpseudo";

	private final SaxBooleanHandler saxHandler;

	private boolean match;

	public UserGuidMatchPseudo(String ccid, String guid, String pseudo) {
		super(null, HTTP_FUNCTION, ccid);
		this.saxHandler = new SaxBooleanHandler();
		addArguments("guid", guid);
		addArguments("pseudo", pseudo);
	}

	@Override
	public void afterParsing() {
		this.match = this.saxHandler.isValue();
	}

	@Override
	public void beforeParsing(final XMLReader xmlReader) {
		xmlReader.setContentHandler(this.saxHandler);
	}

	@Override
	public SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	public boolean isMatch() {
		return this.match;
	}

}
