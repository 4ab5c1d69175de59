package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxContentsHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.XMLReader;

/**
 * Uploads content; the constructor picks the HTTP function and arguments.
 */
public class UploadContent extends LoggedRequest {

	/**
	 * HTTP function Value of the album content upload
	 */
	private static final String HTTP_FUNCTION_ALBUM_CONTENT = "content/album/upload";

	/**
	 * HTTP function Value of the profile picture content upload
	 */
	private static final String HTTP_FUNCTION_PROFILE_PICTURE = "profile/content/upload";

	/**
	 * HTTP function Value of the volatile content upload
	 */
	private static final String HTTP_FUNCTION_VOLATILE_CONTENT = "dialog/content/upload";

	private final SaxContentsHandler saxHandler;

	/**
	 * The list of uploaded contents
	 */
	private List<Content> contents = new ArrayList<Content>();

	/**
	 * Profile-picture upload with no extra arguments.
	 */
	public UploadContent(String applicationCode, String sessionIdentifier) {
		super(HTTP_FUNCTION_PROFILE_PICTURE, sessionIdentifier, applicationCode);
		saxHandler = new SaxContentsHandler();
	}

	/**
	 * @param applicationCode
	 *            The application code
	 * @param sessionIdentifier
	 *            The live session identifier
	 * @param userId
	 *            The user id that album is updated
	 * @param albumStatusId
	 *            The status of the albums that should be returned
	 * @param type
	 *            The content type
	 */
	public UploadContent(String applicationCode, String sessionIdentifier, int userId, int albumStatusId, int type) {
		// Album upload: always uses content/album/upload, whatever the type.
		super(HTTP_FUNCTION_ALBUM_CONTENT, sessionIdentifier, applicationCode);
		saxHandler = new SaxContentsHandler();
		addArguments("userId", Integer.toString(userId));
		// The argument name is albumStatus_Id, with an underscore.
		addArguments("albumStatus_Id", Integer.toString(albumStatusId));
		addArguments("type", Integer.toString(type));
	}

	/**
	 * The request will be performed on an HTTP function chosen from the type. Can be :
	 * <ul>
	 * <li><code>profile/content/upload</code> for profile picture and album picture</li>
	 * <li><code>dialog/content/upload</code> for volatile content (type 2)</li>
	 * </ul>
	 * 
	 * @param applicationCode
	 *            The application code
	 * @param sessionIdentifier
	 *            The live session identifier
	 * @param type
	 *            The content type
	 */
	public UploadContent(String applicationCode, String sessionIdentifier, int type) {
		// Only type 2 selects dialog/content/upload; every other value, including an album type,
		// selects profile/content/upload.
		super(((type == 2) ? HTTP_FUNCTION_VOLATILE_CONTENT : HTTP_FUNCTION_PROFILE_PICTURE),
				sessionIdentifier, applicationCode);
		saxHandler = new SaxContentsHandler();
		// The type is still sent, so the server can tell profile and album pictures apart on the
		// same function.
		addArguments("type", Integer.toString(type));
	}

	/*
	 * (non-Javadoc)
	 * @see com.m123.chat.android.library.http.core.ChatRequest#beforeParsing(org.xml.sax.XMLReader)
	 */
	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(saxHandler);
	}

	/*
	 * (non-Javadoc)
	 * @see com.m123.chat.android.library.http.core.ChatRequest#afterParsing()
	 */
	@Override
	public void afterParsing() {
		// Contents are only taken on a zero error code; otherwise the field keeps its previous
		// list, empty on a fresh request.
		if (errorCode == 0) {
			contents = saxHandler.getContents();
		}
	}

	/**
	 * @return the contents
	 */
	public List<Content> getContents() {
		return contents;
	}

	/*
	 * (non-Javadoc)
	 * @see com.m123.chat.android.library.http.core.ChatRequest#getSaxHandler()
	 */
	@Override
	public SaxHandler getSaxHandler() {
		return saxHandler;
	}
}
