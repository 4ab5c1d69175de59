/*
 * Fetches a list of follower profiles for the logged session. beforeParsing installs the users
 * handler, afterParsing replaces users with the handler's list, and getUsers returns it.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxUsersHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

/**
 * Logged request with no arguments beyond the session identifier and ccid. The reply is parsed into a user list.
 */
public class GetWomanFollowers extends LoggedRequest {

	private static final String HTTP_FUNCTION = "profiles/womanfollowers";

	private final SaxUsersHandler saxHandler;

	/**
	 * Starts as an empty list, so getUsers returns an empty list, not null, until afterParsing
	 * replaces it.
	 */
	private ArrayList<User> users = new ArrayList<User>();

	public GetWomanFollowers(String ccid, String sessionIdentifier) {
		super(HTTP_FUNCTION, sessionIdentifier, ccid);
		this.saxHandler = new SaxUsersHandler();
	}

	@Override
	public void afterParsing() {
		this.users = this.saxHandler.getUsers();
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(this.saxHandler);
	}

	@Override
	public SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	public ArrayList<User> getUsers() {
		return this.users;
	}

}
