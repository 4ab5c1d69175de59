/*
 * Builds one logged request that either registers or deletes a user's channel entry, depending on
 * whether a channel id is given. The reply carries no data, so parsing only feeds it to an empty
 * handler.
 */
package com.m123.chat.android.library.http.npds;

import android.text.TextUtils;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class NpdsDeleteOrRegisterUser extends LoggedRequest {

	private static final String HTTP_FUNCTION_DELETE = "npds/deleteuser";
	private static final String HTTP_FUNCTION_REGISTER = "npds/registeruser";;

	private final SaxEmptyHandler saxHandler;

	public NpdsDeleteOrRegisterUser(String ccid, String sessionIdentifier, String npdsChannelId) {
		// A null or empty channel id selects npds/deleteuser with no extra argument; any other
		// value, e.g. "abc", selects npds/registeruser.
		super(TextUtils.isEmpty(npdsChannelId) ? HTTP_FUNCTION_DELETE : HTTP_FUNCTION_REGISTER, sessionIdentifier, ccid);
		this.saxHandler = new SaxEmptyHandler();

		if (!TextUtils.isEmpty(npdsChannelId)) {
			addArguments("npdsChannelId", npdsChannelId);
		}

	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(this.saxHandler);
	}

	@Override
	public SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	@Override
	public void afterParsing() {
	}

}
