package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxIsContentUploadAuthorizedHandler;

import org.xml.sax.XMLReader;

/**
 * Request asking whether the logged user may upload content; both results stay false until
 * afterParsing copies them from the handler.
 */
public class IsContentUploadAuthorized extends LoggedRequest {

	/**
	 * HTTP function Value
	 */
	private static final String HTTP_FUNCTION = "profile/isUploadAuthorized";

	private boolean authorized;

	private boolean sendWarningAlert;

	/**
	 * One handler per request, so each instance reads only its own response.
	 */
	private final SaxIsContentUploadAuthorizedHandler saxHandler;

	public IsContentUploadAuthorized(String applicationCode, String sessionIdentifier) {
		super(HTTP_FUNCTION, sessionIdentifier, applicationCode);
		saxHandler = new SaxIsContentUploadAuthorizedHandler();
	}

	@Override
	public void afterParsing() {
		// Both flags are read here and nowhere else; before parsing they are false.
		authorized = saxHandler.isAuthorized();
		sendWarningAlert = saxHandler.isSendWarningAlert();
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(saxHandler);
	}

	@Override
	public SaxHandler getSaxHandler() {
		return saxHandler;
	}

	/**
	 * @return true if the user is allowed to upload contents else false.
	 * @category Accessor
	 */
	public boolean isAuthorized() {
		return authorized;
	}

	/**
	 * @return true if the alert has to be displayed to the user
	 * @category Accessor
	 */
	public boolean isSendWarningAlert() {
		return sendWarningAlert;
	}

}
