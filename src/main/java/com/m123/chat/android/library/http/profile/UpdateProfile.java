package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.Date;

import org.xml.sax.XMLReader;

/**
 * Partial profile update: each field is sent only when it carries a value.
 */
public class UpdateProfile extends LoggedRequest {
	/**
	 * HTTP function Value
	 */
	private static final String HTTP_FUNCTION = "profile/update";
	private final SaxEmptyHandler saxHandler;

	/**
	 * Create a UpdateProfile request , do not update parameter from -1 or null
	 * 
	 * @param applicationCode
	 *            The application identifier
	 * @param sessionIdentifier
	 *            The user connected session identifier
	 * @param sex
	 *            The updated User's sex value
	 * @param birthdate
	 *            The updated user's birthdate
	 * @param country
	 *            The updated user's country
	 * @param department
	 *            The updated user's department
	 * @param password
	 *            the updated user's Password
	 * @param comment
	 *            the updated user's Comment
	 * @param optIn
	 *            The optIn update state (true / false)
	 */
	public UpdateProfile(String applicationCode, String sessionIdentifier, int sex, Date birthdate, String country,
			String department, String password, String comment, Boolean optIn) {
		super(HTTP_FUNCTION, sessionIdentifier, applicationCode);
		saxHandler = new SaxEmptyHandler();

		// A negative sex means "unchanged"; 0 is a real value and is sent.
		if (sex >= 0) {
			addArguments("sex", Integer.toString(sex));
		}

		if (birthdate != null) {
			// Sent as text in the Constants.HTTP_DATE_FORMATER pattern.
			addArguments("birthdate", Constants.HTTP_DATE_FORMATER.format(birthdate));
		}

		if (country != null) {
			addArguments("country", country);
		}

		// Department can be empty
		if (department != null) {
			addArguments("department", department);
		}

		// Sent as given, with no lowercasing, unlike LoginProfile.
		if (password != null) {
			addArguments("password", password);
		}

		// Comment is skipped when null or empty
		if ((comment != null) && !comment.isEmpty()) {
			addArguments("comment", "<![CDATA[" + comment + "]]>");
		}

		if (optIn != null) {
			addArguments("optIn", Boolean.toString(optIn));
		}
		// Always sent, whatever else changes.
		addArguments("withFiltering", Boolean.toString(true));
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(saxHandler);
	}

	@Override
	public void afterParsing() {
	}

	@Override
	public SaxHandler getSaxHandler() {
		return saxHandler;
	}
}
