/*
 * Sends a logged request that moves one album content, given by its database id, for a user into
 * the album selected by a status id and a media-type id. Only the empty handler is installed, so
 * nothing from the response is kept.
 */
package com.m123.chat.android.library.http.profile.album;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class MoveContentAlbum extends LoggedRequest {
	private static final String HTTP_FUNCTION = "content/album/move";
	private final SaxEmptyHandler saxHandler = new SaxEmptyHandler();

	public MoveContentAlbum(String configurationId, String sessionIdentifier, int userId, int contentDatabaseId, int albumStatusId, int albumMediaTypeId) {
		super(HTTP_FUNCTION, sessionIdentifier, configurationId);
		// Each int goes as decimal text under its own argument name, so an albumStatusId of 3 is
		// sent as "3".
		addArguments("contentsDatabaseId", Integer.toString(contentDatabaseId));
		addArguments("userId", Integer.toString(userId));
		addArguments("albumStatusId", Integer.toString(albumStatusId));
		addArguments("albumMediaTypeId", Integer.toString(albumMediaTypeId));

	}

	@Override
	public void afterParsing() {

	}

	@Override
	public void beforeParsing(XMLReader parser) {
		parser.setContentHandler(saxHandler);
	}

	@Override
	public SaxHandler getSaxHandler() {
		return saxHandler;
	}

}
