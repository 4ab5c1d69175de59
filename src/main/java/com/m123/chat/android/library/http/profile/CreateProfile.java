/*
 * Sends a new profile's registration data and reads back a pseudo and a password from the reply.
 * The constructor turns every field into a string argument, and beforeParsing installs the
 * handler. afterParsing then copies the two parsed strings into fields that the getters return;
 * both are null until then.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxPseudoAndPwdHandler;

import java.util.Date;

import org.xml.sax.XMLReader;

public class CreateProfile extends ChatRequest {

	private static final String HTTP_FUNCTION = "profile/create";
	private static final String HTTP_FUNCTION_FROM_SNS = "profile/create/facebook";

	private final SaxPseudoAndPwdHandler saxHandler;

	private String pseudo;

	private String password;

	public CreateProfile(String ccid, String pseudo, String password, String email, int gender, Date birthdate,
			String countryISO3, String subdivisionISO, boolean optin, int datingsex, int serviceType, int datingType, boolean comesFromSNS) {
		// comesFromSNS selects profile/create/facebook instead of profile/create; the argument
		// list is the same either way.
		super(comesFromSNS ? HTTP_FUNCTION_FROM_SNS : HTTP_FUNCTION, ccid);
		this.saxHandler = new SaxPseudoAndPwdHandler();

		// The ccid goes to the base request and is also sent as configurationId.
		addArguments("configurationId", ccid);
		addArguments("login", pseudo);
		addArguments("password", password);
		addArguments("email", email);
		addArguments("sex", Integer.toString(gender));
		addArguments("birthdate", Constants.HTTP_DATE_FORMATER.format(birthdate));
		addArguments("country", countryISO3);
		addArguments("department", subdivisionISO);

		// Filtering is always requested as "true"; no parameter controls it.
		addArguments("withFiltering", Boolean.toString(true));
		addArguments("optin", Boolean.toString(optin));

		addArguments("datingSex", Integer.toString(datingsex));
		addArguments("serviceType", Integer.toString(serviceType));
		addArguments("datingType", Integer.toString(datingType));

	}

	@Override
	public void afterParsing() {
		// The getters return what the reply holds, not the pseudo and password that were passed to
		// the constructor.
		this.pseudo = this.saxHandler.getPseudo();
		this.password = this.saxHandler.getPassword();
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(this.saxHandler);
	}

	public String getPassword() {
		return this.password;
	}

	public String getPseudo() {
		return this.pseudo;
	}

	@Override
	public SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

}
