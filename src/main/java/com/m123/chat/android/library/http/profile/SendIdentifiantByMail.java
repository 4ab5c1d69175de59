package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Mails the user name or triggers a password reset, depending on type.
 */
public class SendIdentifiantByMail extends ChatRequest {
	/**
	 * HTTP function Value for login
	 */
	private static final String HTTP_FUNCTION_USERNAME = "sendnickname";

	/**
	 * HTTP function Value for password
	 */
	private static final String HTTP_FUNCTION_PWD = "profile/resetpwd";

	/**
	 * Private instance of SaxEmptyHandler
	 */
	private final SaxEmptyHandler saxHandler;

	/**
	 * Create a SendIdentifiantByMail request. Sends the user name (type 1) or resets the password (other types).
	 * 
	 * @param type
	 *            Indicate if the request concerns the user name (1) or the password (other values)
	 * @param applicationCode
	 *            Application identifier
	 * @param email
	 *            User's email
	 */
	public SendIdentifiantByMail(int type, String applicationCode, String email) {
		// Only type 1 selects sendnickname; every other value, including 0 and negatives, selects
		// profile/resetpwd.
		super((type == 1 ? HTTP_FUNCTION_USERNAME : HTTP_FUNCTION_PWD),
				applicationCode);
		saxHandler = new SaxEmptyHandler();
		addArguments("email", email);
		// configurationId repeats applicationCode, whichever function is chosen.
		addArguments("configurationId", applicationCode);
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(saxHandler);
	}

	/**
	 * SaxEmptyHandler exposes no result, so nothing is copied.
	 */
	@Override
	public void afterParsing() {
	}

	@Override
	public SaxHandler getSaxHandler() {
		return saxHandler;
	}

}
