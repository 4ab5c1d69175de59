/*
 * Sends a logged request that deletes one album content by its database id. Nothing in the
 * response is kept, so beforeParsing only installs the empty handler and afterParsing has no work.
 */
package com.m123.chat.android.library.http.profile.album;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class DeleteContentAlbum extends LoggedRequest {
	private static final String HTTP_FUNCTION = "content/album/delete/contents";
	private final SaxEmptyHandler saxHandler = new SaxEmptyHandler();

	public DeleteContentAlbum(String configurationId, String sessionIdentifier, int contentDatabaseId) {
		super(HTTP_FUNCTION, sessionIdentifier, configurationId);
		// The one int is sent as decimal text under contentsDatabaseId, so 42 goes as "42".
		addArguments("contentsDatabaseId", Integer.toString(contentDatabaseId));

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
