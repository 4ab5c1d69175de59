package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Reports a user for abuse; the response carries no result.
 */
public class ReportAbuse extends LoggedRequest {

	/**
	 * HTTP function Value
	 */
	private static final String HTTP_FUNCTION = "ra";

	private final SaxEmptyHandler saxHandler;

	/**
	 * @param applicationCode
	 *            The application code
	 * @param sessionIdentifier
	 *            The logged user session identifier
	 * @param persistentIdentification
	 *            The user to report Abuse persistentIdentification
	 * @param otherPersistentIdentification
	 *            The other persistent identification
	 * @param reasonId
	 *            The reason identifier
	 */
	public ReportAbuse(String applicationCode, String sessionIdentifier, String persistentIdentification, String otherPersistentIdentification, int reasonId) {
		super(HTTP_FUNCTION, sessionIdentifier, applicationCode);
		saxHandler = new SaxEmptyHandler();
		// No argument is skipped here, unlike UpdateProfile; every value goes to addArguments as
		// given.
		addArguments("persistentIdentification", persistentIdentification);
		addArguments("otherPersistentIdentification", otherPersistentIdentification);
		// reasonId is sent as its decimal text, e.g. 3 becomes "3".
		addArguments("reasonId", Integer.toString(reasonId));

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
