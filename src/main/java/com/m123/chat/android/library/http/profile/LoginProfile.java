package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxLoginProfileHandler;

import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.XMLReader;

/**
 * Request to create a login on service
 * 
 */
public class LoginProfile extends ChatRequest {

	/**
	 * HTTP function Value
	 */
	private static final String HTTP_FUNCTION = "login";

	// Result
	/**
	 * The bean User
	 */
	private User user = null;

	/**
	 * ArrayList of User contained in the buddy list
	 */
	private ArrayList<User> buddyList = new ArrayList<User>();

	/**
	 * ArrayList of User contained in the black list
	 */
	private ArrayList<User> blackList = new ArrayList<User>();

	/**
	 * Number of new followers
	 */
	private int nbNewFollowers = 0;

	/**
	 * Connected session identifier Value can be:
	 * <ul>
	 * <li>null : the profile cannot establish an ongoing live session</li>
	 * <li>not null : the profile can now be in an ongoing live session if this connection create one</li>
	 * </ul>
	 */
	private String sessionIdentifier = null;

	/**
	 * private instance of the SaxLoginProfileHandler
	 */
	private final SaxLoginProfileHandler saxHandler;

	/**
	 * Create a LoginProfile request with the parameters
	 * 
	 * @param applicationCode
	 *            Application identifier
	 * @param login
	 *            Login identifier
	 * @param password
	 *            Password identifier
	 */
	public LoginProfile(String applicationCode, String login, String password) {
		// Credential login: sends login, lowercased password and configurationId.
		super(null, HTTP_FUNCTION, applicationCode);
		saxHandler = new SaxLoginProfileHandler();
		addArguments("login", login);
		// The sent value is always lowercase, so "AbC" and "abc" send the same argument; a null
		// password throws NullPointerException here.
		password = password.toLowerCase(Locale.ROOT); // Force Password in lower case
		addArguments("password", password);
		// configurationId repeats applicationCode in both constructors.
		addArguments("configurationId", applicationCode);
	}

	/**
	 * Alternate login by numeric user id: no login or password argument is sent.
	 */
	public LoginProfile(String applicationCode, int userIdConnection) {
		super(null, HTTP_FUNCTION, applicationCode);
		saxHandler = new SaxLoginProfileHandler();
		addArguments("userId", Integer.toString(userIdConnection));
		addArguments("configurationId", applicationCode);
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(saxHandler);
	}

	@Override
	public void afterParsing() {
		// Every result field is replaced by the handler's value; the initial empty lists and null
		// values are only seen if parsing never ran.
		user = saxHandler.getUser();
		buddyList = saxHandler.getBuddyList();
		blackList = saxHandler.getBlackList();
		nbNewFollowers = saxHandler.getNbNewFollowers();
		sessionIdentifier = saxHandler.getSessionIdentifier();
	}

	/**
	 * @return the blackList
	 */
	public ArrayList<User> getBlackList() {
		return blackList;
	}

	/**
	 * @return the buddyList
	 */
	public ArrayList<User> getBuddyList() {
		return buddyList;
	}

	/**
	 * @return the nbNewFollowers
	 */
	public int getNbNewFollowers() {
		return nbNewFollowers;
	}

	@Override
	public SaxHandler getSaxHandler() {
		return saxHandler;
	}

	/**
	 * @return the sessionIdentifier
	 */
	public String getSessionIdentifier() {
		return sessionIdentifier;
	}

	/**
	 * @return the user
	 */
	public User getUser() {
		return user;
	}

}
