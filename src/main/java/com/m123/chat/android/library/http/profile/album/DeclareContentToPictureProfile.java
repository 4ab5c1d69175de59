/*
 * Sends a logged request that attaches an existing content item to the profile and reads back the
 * content the server returns. The constructor packs the item into a single XML fragment argument.
 * beforeParsing puts the handler on the reader, and afterParsing copies the parsed content out, so
 * getContent stays null until then.
 */
package com.m123.chat.android.library.http.profile.album;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxGetContentHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class DeclareContentToPictureProfile extends LoggedRequest {
	private static final String HTTP_FUNCTION = "profile/content/set";
	private final SaxGetContentHandler saxHandler = new SaxGetContentHandler();
	private Content content;
	public DeclareContentToPictureProfile(String configurationId, String sessionIdentifier, Content content) {
		// The parent constructor gets the session identifier before the configuration id, which is
		// the reverse of this constructor's parameter order.
		super(HTTP_FUNCTION, sessionIdentifier, configurationId);
		// content must not be null, since each getter is called; base "b", id 5, type 2 and
		// database id 9 give "<base>b</base><id>5</id><type>2</type><databaseId>9</databaseId>".
		addArguments("content", "<base>" + content.getBase() + "</base><id>" + content.getId() + "</id><type>" + content.getType()
				+ "</type><databaseId>" + content.getDatabaseId() + "</databaseId>");
	}
	@Override
	public void afterParsing() {
		this.content = saxHandler.getContent();
	}
	@Override
	public void beforeParsing(XMLReader parser) {
		parser.setContentHandler(saxHandler);
	}
	public Content getContent() {
		return content;
	}
	@Override
	public SaxHandler getSaxHandler() {
		return saxHandler;
	}

}
