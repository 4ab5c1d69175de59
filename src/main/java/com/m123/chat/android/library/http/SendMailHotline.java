/*
 * Sends a hotline message made of the sender and hotline addresses, a title, a body, and details
 * of the app and device. It extends LoggedRequest and passes the session identifier along. The
 * empty SAX handler is installed and afterParsing does nothing, so nothing is read from the
 * response.
 */
package com.m123.chat.android.library.http;

import android.text.TextUtils;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class SendMailHotline extends LoggedRequest {

	private static final String HTTP_FUNCTION = "hotline/send";
	private static final String HTTP_FUNCTION_ANONYMOUS = "hotline/sendanonymous";
	private final SaxEmptyHandler saxHandler;

	public SendMailHotline(String configurationId, String sessionIdentifier, String persistentIdentification, String senderMail, String destMail, String object, String message, String appName, String appVersion, String deviceId, String deviceResolution, String deviceDensity, String osVersion, String deviceModel, String connectionType) {
		// A non-empty persistent id selects hotline/send, and a null or empty one selects
		// hotline/sendanonymous. The id is still added as an argument either way.
		super(!TextUtils.isEmpty(persistentIdentification) ? HTTP_FUNCTION : HTTP_FUNCTION_ANONYMOUS, sessionIdentifier, configurationId);
		saxHandler = new SaxEmptyHandler();

		addArguments("configurationId", configurationId);
		addArguments("persistendIdentification", persistentIdentification);
		addArguments("senderAddressMail", senderMail);
		addArguments("hotlineAddressMail", destMail);
		addArguments("title", object);
		addArguments("message", message);
		addArguments("appName", appName);
		addArguments("appVersion", appVersion);
		addArguments("mobileIdentifier", deviceId);
		addArguments("mobileResolutionScreen", deviceResolution);
		addArguments("mobileDensityScreen", deviceDensity);
		addArguments("sdkVersion", osVersion);
		addArguments("mobileModel", deviceModel);
		addArguments("mobileConnectionType", connectionType);
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(this.saxHandler);		
	}

	@Override
	public void afterParsing() {
	}

	@Override
	public SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
