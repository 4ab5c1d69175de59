package com.m123.chat.android.library.http.profile;

import android.text.TextUtils;

import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxIntHandler;

import org.xml.sax.XMLReader;

/**
 * Uses the same criteria as GetProfiles, minus page, direction, lastLogin, max and sortType. Keep
 * the two in step when adding a criterion.
 */
public class GetProfilesCount extends LoggedRequest {

	private static final String HTTP_FUNCTION = "profiles/count";

	private final SaxIntHandler saxHandler;

	/**
	 * Null until afterParsing copies the handler's value.
	 */
	private Integer count = null;

	public GetProfilesCount(String ccid, String guid, String persistentId, CriteriaUser user) {
		super(HTTP_FUNCTION, guid, ccid);
		this.saxHandler = new SaxIntHandler();
		addArguments("persistentId", persistentId);
		addArguments("gender", Integer.toString(user.getGender()));
		addArguments("ageMin", Integer.toString(user.getAgeMin()));
		addArguments("ageMax", Integer.toString(user.getAgeMax()));
		// Zero or negative distances are not sent. False picture and album flags are not sent
		// either.
		if (user.getDistanceMin() > 0) {
			addArguments("distanceMin", Integer.toString(user.getDistanceMin()));
		}
		if (user.getDistanceMax() > 0) {
			addArguments("distanceMax", Integer.toString(user.getDistanceMax()));
		}
		if (user.isHasProfilePicture()) {
			addArguments("hasProfilePicture", Boolean.toString(user.isHasProfilePicture()));
		}
		if (user.isHasPublicAlbum()) {
			addArguments("hasPublicAlbum", Boolean.toString(user.isHasPublicAlbum()));
		}
		// Non-positive types become -1. For example 0 gives "-1" and 5 gives "5".
		addArguments("serviceType", Integer.toString(user.getServiceType() > 0 ? user.getServiceType() : -1));
		addArguments("datingType", Integer.toString(user.getDatingType() > 0 ? user.getDatingType() : -1));
		if (!TextUtils.isEmpty(user.getNickname())) {
			addArguments("nickname", "<![CDATA[" + user.getNickname() + "]]>");
		}
		if (!TextUtils.isEmpty(user.getKeywords())) {
			addArguments("keywords", "<![CDATA[" + user.getKeywords() + "]]>");
		}
		addArguments("country", user.getCountryISO3());
		if (!TextUtils.isEmpty(user.getSubdivisions())) {
			// A comma list like "A,B" is sent as the array ["A","B"]. Otherwise the string goes as
			// one value.
			if (user.getSubdivisions().indexOf(',') >= 0) {
				addArguments("subdivisions", user.getSubdivisions().split(","));
			} else {
				addArguments("subdivisions", user.getSubdivisions());
			}
		}
		addArguments("onlyOnline", Boolean.toString(user.isOnlyOnline()));
		addArguments("onlyRegisteredMember", Boolean.toString(user.isOnlyVip()));
	}

	@Override
	public void afterParsing() {
		this.count = this.saxHandler.getValue();
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(this.saxHandler);
	}

	public Integer getCount() {
		return this.count;
	}

	@Override
	public SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

}
