/*
 * Fetches a list of recently registered profiles, filtered by one gender code. beforeParsing
 * installs the users handler, afterParsing replaces users with the handler's list, and getUsers
 * returns it.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxUsersHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class GetLastRegisteredProfiles extends LoggedRequest {

	private static final String HTTP_FUNCTION = "profiles/lastregistered";

	private final SaxUsersHandler saxHandler;

	/**
	 * Starts as an empty list, so getUsers gives an empty list rather than null before parsing;
	 * afterParsing replaces it with whatever list the handler returns.
	 */
	private ArrayList<User> users = new ArrayList<User>();

	public GetLastRegisteredProfiles(String ccid, String sessionIdentifier, int gender) {
		super(HTTP_FUNCTION, sessionIdentifier, ccid);
		this.saxHandler = new SaxUsersHandler();
		addArguments("gender", Integer.toString(gender));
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
