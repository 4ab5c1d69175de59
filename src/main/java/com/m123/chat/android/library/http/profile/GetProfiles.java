/*
 * Searches profiles page by page using a CriteriaUser filter and returns the matches as a User
 * list. The constructor turns the criteria into request arguments and sends many of them only when
 * they carry a value. beforeParsing installs the users handler, and afterParsing swaps in its
 * list.
 */
package com.m123.chat.android.library.http.profile;

import android.text.TextUtils;

import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxUsersHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class GetProfiles extends LoggedRequest {

	private static final String HTTP_FUNCTION = "profiles";

	private final SaxUsersHandler saxHandler;

	private ArrayList<User> users = new ArrayList<User>();

	public GetProfiles(String ccid, String sessionIdentifier, String persistentId, int page, String direction, String lastLogin, CriteriaUser criteria) {
		super(HTTP_FUNCTION, sessionIdentifier, ccid);
		this.saxHandler = new SaxUsersHandler();
		addArguments("persistentId", persistentId);

		// A page of 0 or below sends no page argument at all.
		if (page > 0) {
			addArguments("page", Integer.toString(page));
		}

		// direction and lastLoginDate are sent only when they are non-null and non-empty.
		if (!TextUtils.isEmpty(direction)) {
			addArguments("direction", direction);
		}

		if (!TextUtils.isEmpty(lastLogin)) {
			addArguments("lastLoginDate", lastLogin);
		}

		addArguments("max", Integer.toString(criteria.getMax()));
		addArguments("gender", Integer.toString(criteria.getGender()));
		addArguments("ageMin", Integer.toString(criteria.getAgeMin()));
		addArguments("ageMax", Integer.toString(criteria.getAgeMax()));
		// Distances of 0 or less are omitted, which leaves that bound unset.
		if (criteria.getDistanceMin() > 0) {
			addArguments("distanceMin", Integer.toString(criteria.getDistanceMin()));
		}
		if (criteria.getDistanceMax() > 0) {
			addArguments("distanceMax", Integer.toString(criteria.getDistanceMax()));
		}
		// The picture and album flags are sent only when true, so the value sent for them is
		// always "true".
		if (criteria.isHasProfilePicture()) {
			addArguments("hasProfilePicture", Boolean.toString(criteria.isHasProfilePicture()));
		}
		if (criteria.isHasPublicAlbum()) {
			addArguments("hasPublicAlbum", Boolean.toString(criteria.isHasPublicAlbum()));
		}
		// A service or dating type of 0 or below becomes -1, e.g. 0 → "-1" and 3 → "3".
		addArguments("serviceType", Integer.toString(criteria.getServiceType() > 0 ? criteria.getServiceType() : -1));
		addArguments("datingType", Integer.toString(criteria.getDatingType() > 0 ? criteria.getDatingType() : -1));
		if (!TextUtils.isEmpty(criteria.getNickname())) {
			// Free text is wrapped in CDATA markers, e.g. "bob" → "<![CDATA[bob]]>".
			addArguments("nickname", "<![CDATA[" + criteria.getNickname() + "]]>");
		}
		if (!TextUtils.isEmpty(criteria.getKeywords())) {
			addArguments("keywords", "<![CDATA[" + criteria.getKeywords() + "]]>");
		}
		addArguments("country", criteria.getCountryISO3());
		if (!TextUtils.isEmpty(criteria.getSubdivisions())) {
			// A comma-separated list is split and sent through the array overload, e.g. "A,B" →
			// {"A","B"}, while a single code goes as one string. String.split drops trailing empty
			// strings, so "A," sends just "A".
			if (criteria.getSubdivisions().indexOf(',') >= 0) {
				addArguments("subdivisions", criteria.getSubdivisions().split(","));
			} else {
				addArguments("subdivisions", criteria.getSubdivisions());
			}
		}
		addArguments("onlyOnline", Boolean.toString(criteria.isOnlyOnline()));
		addArguments("onlyRegisteredMember", Boolean.toString(criteria.isOnlyVip()));

		addArguments("sortType", Integer.toString(4));

	}

	@Override
	public void afterParsing() {
		this.users = this.saxHandler.getUsers();
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(this.saxHandler);
	}

	@Override
	public SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	public ArrayList<User> getUsers() {
		return this.users;
	}

}
