/*
 * Loads one profile by id, with flags that choose whether albums, interests and blocked data come
 * back. The reply is parsed into a User plus a separate private-album flag. afterParsing merges
 * the flag into the User, and getUser returns it; it is null until then, or whenever the handler
 * returns no user.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxGetProfileHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class GetProfile extends LoggedRequest {

	private static final String HTTP_FUNCTION = "profile/get";

	private final SaxGetProfileHandler saxHandler;

	private User user;

	public GetProfile(String ccid, String sessionIdentifier, int profileId, boolean retrieveContentsAlbums, boolean retrieveInterests,
			boolean retrieveBlocked) {
		super(HTTP_FUNCTION, sessionIdentifier, ccid);
		this.saxHandler = new SaxGetProfileHandler();
		addArguments("profileId", Integer.toString(profileId));
		addArguments("retrieveContentsAlbums", Boolean.toString(retrieveContentsAlbums));
		addArguments("retrieveInterests", Boolean.toString(retrieveInterests));
		addArguments("retrieveBlocked", Boolean.toString(retrieveBlocked));
	}

	@Override
	public void afterParsing() {
		this.user = this.saxHandler.getUser();
		// The guard skips the merge when no user was parsed, so the private-album flag is dropped
		// in that case instead of causing a null dereference.
		if (this.user != null) {
			this.user.setShowPrivateAlbum(this.saxHandler.isShowPrivateAlbums());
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

	public User getUser() {
		return this.user;
	}

}
