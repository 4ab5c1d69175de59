/*
 * Parses a login response with SAX into a User, its buddies and blacklisted users, a session
 * identifier and a new-follower count. startElement opens a fresh bean for each container element
 * (user, buddies, blacklist, contents, datingInformations, cttag, tag) and gives every other
 * element a new text buffer. endElement passes the buffered text to whichever beans are open
 * through the inherited setters. When a container closes, it attaches the finished bean to its
 * owner and clears the field. Read the getters only after the whole document has been parsed.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.bean.tag.CategoryTypeTag;
import com.m123.chat.android.library.bean.tag.Tag;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class will populate a user from a login response.
 * This class is a part of SaxHandler { SaxHandler}.
 */
public class SaxLoginProfileHandler extends SaxHandler {
	private final User followerUser = null;
	private String sessionIdentifier = null;
	private User user = null;
	private final ArrayList<User> buddyList = new ArrayList<User>();
	private User buddyUser = null;
	private final ArrayList<User> blackList = new ArrayList<User>();
	private User blackUser = null;
	/**
	 * Stays 0 when the response has no newFollowersCounter element.
	 */
	private int nbNewFollowers = 0;
	private Content content = null;
	private DatingInformations datingInformations = null;
	/**
	 * Created at the first cttag, handed to the user when user closes, then reset to null so it is
	 * rebuilt for the next user.
	 */
	private ArrayList<CategoryTypeTag> cttags = null;
	private CategoryTypeTag cttag = null;
	/**
	 * Collects tag beans until the enclosing cttag closes. That cttag takes the list and resets
	 * it, so each cttag gets only its own tags.
	 */
	private ArrayList<Tag> tags = null;
	private Tag tag = null;

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
	    super.endElement(uri, localName, name);
	    if (localName.equalsIgnoreCase("newFollowersCounter")) {
            nbNewFollowers = getInt(buffer);
        }

		// A closing element goes to the innermost user bean that is open, and to none while a dating
		// element is open. The user bean stays set once created, so it is open during buddies and
		// blacklist too.
		if (user != null && buddyUser == null && blackUser == null && datingInformations == null) {
			setUserAttributes(user, localName);
		}
		if (buddyUser != null && datingInformations == null) {
			setUserAttributes(buddyUser, localName);
		}
		if (blackUser != null && datingInformations == null) {
			setUserAttributes(blackUser, localName);
		}
		if (content != null) {
			setContentAttributes(content, localName);
		}
		if (datingInformations != null) {
			setDatingAttributes(datingInformations, localName);
		}
		if (cttag != null) {
			setCategoryTypeTagAttributes(cttag, localName);
		}
		if (tag != null) {
			setTagAttributes(tag, localName);
		}
		if (localName.equalsIgnoreCase("sessionIdentifier")) {
			sessionIdentifier = getString(buffer);
		} else if (localName.equalsIgnoreCase("contents")) {
			// The finished content goes to the innermost holder that is open at that moment.
			if (buddyUser != null) {
				buddyUser.setContent(content);
			} else if (blackUser != null) {
				blackUser.setContent(content);
			} else if (user != null) {
				user.setContent(content);
			}
			// Cleared so later leaf elements are no longer routed into this finished content.
			content = null;
		}
		if (localName.equalsIgnoreCase("datingInformations")) {
			if (buddyUser != null) {
				buddyUser.setDatingInformations(datingInformations);
			} else if (blackUser != null) {
				blackUser.setDatingInformations(datingInformations);
			} else if(user != null){
				user.setDatingInformations(datingInformations);
			}
			datingInformations = null;
		} else if (localName.equalsIgnoreCase("buddies")) {
			// Each buddies element holds one buddy, so every closing buddies adds exactly one
			// entry and frees buddyUser for the next one.
			buddyList.add(buddyUser);
			buddyUser = null;
		} else if (localName.equalsIgnoreCase("blacklist")) {
			blackList.add(blackUser);
			blackUser = null;
		} else if (localName.equalsIgnoreCase("tag")) {
			if (tag != null) {
				tags.add(tag);
				tag = null;
			}
		} else if (localName.equalsIgnoreCase("cttag")) {
			if (cttag != null) {
				if (tags != null) {
					cttag.setTags(tags);
					tags = null;
				}
				// cttags was created in startElement when this cttag opened, so it is non-null
				// here.
				cttags.add(cttag);
				cttag = null;
			}
		} else if (localName.equalsIgnoreCase("user")) {
			if (cttags != null) {
				// Unlike buddyUser and blackUser, user is not cleared on close, so getUser still
				// returns it after parsing.
				user.setCttags(cttags);
				cttags = null;
			}
		}
		// Cleared after every close, so the end of a container, which gets no buffer of its own,
		// never rereads the previous leaf's text.
		buffer = null;
	}

	/**
	 * Return blackList
	 */
	public ArrayList<User> getBlackList() {
		return blackList;
	}

	/**
	 * Return buddyList
	 */
	public ArrayList<User> getBuddyList() {
		return buddyList;
	}

	/**
	 * Return the number of new follower
	 */
	public int getNbNewFollowers() {
		return nbNewFollowers;
	}

	/**
	 * Return the session identifier
	 */
	public String getSessionIdentifier() {
		return sessionIdentifier;
	}

	/**
	 * Return the user
	 */
	public User getUser() {
		return user;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
		// Container elements replace their bean field instead of getting a buffer, so a second
		// user element would replace the first user.
		if (localName.equalsIgnoreCase("user")) {
			user = new User();
		} else if (localName.equalsIgnoreCase("contents") && followerUser == null) {
			content = new Content();
		} else if (localName.equalsIgnoreCase("buddies")) {
			buddyUser = new User();
		} else if (localName.equalsIgnoreCase("blacklist")) {
			blackUser = new User();
		} else if (localName.equalsIgnoreCase("datingInformations") && followerUser == null) {
			datingInformations = new DatingInformations();
		} else if (localName.equalsIgnoreCase("cttag")) {
			cttag = new CategoryTypeTag();
			if(cttags == null){
				cttags = new ArrayList<CategoryTypeTag>();
			}
		}else if(localName.equalsIgnoreCase("tag")) {
			tag = new Tag();
			if(tags == null){
				tags = new ArrayList<Tag>();
			}
		}else {
			buffer = new StringBuffer();
		}
	}
}
