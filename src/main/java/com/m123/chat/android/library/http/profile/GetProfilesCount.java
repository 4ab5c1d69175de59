/*
 * Counts the profiles that match a CriteriaUser filter. It maps arguments the same way as
 * GetProfiles but leaves out page, direction, lastLoginDate, max and sortType. beforeParsing
 * installs the integer handler, afterParsing copies the value into count, and getCount returns it.
 */
package com.m123.chat.android.library.http.profile;

import android.text.TextUtils;

import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxIntHandler;

import org.xml.sax.XMLReader;

public class GetProfilesCount extends LoggedRequest {

	private static final String HTTP_FUNCTION = "profiles/count";

	private final SaxIntHandler saxHandler;

	/**
	 * Null until afterParsing has run, so check it before unboxing.
	 */
	private Integer count = null;

	public GetProfilesCount(String ccid, String sessionIdentifier, String persistentId, CriteriaUser criteria) {
		super(HTTP_FUNCTION, sessionIdentifier, ccid);
		this.saxHandler = new SaxIntHandler();
		addArguments("persistentId", persistentId);
		addArguments("gender", Integer.toString(criteria.getGender()));
		addArguments("ageMin", Integer.toString(criteria.getAgeMin()));
		addArguments("ageMax", Integer.toString(criteria.getAgeMax()));
		// Distances of zero or below are left out of the request.
		if (criteria.getDistanceMin() > 0) {
			addArguments("distanceMin", Integer.toString(criteria.getDistanceMin()));
		}
		if (criteria.getDistanceMax() > 0) {
			addArguments("distanceMax", Integer.toString(criteria.getDistanceMax()));
		}
		// Sent only when true, so the value sent is always "true".
		if (criteria.isHasProfilePicture()) {
			addArguments("hasProfilePicture", Boolean.toString(criteria.isHasProfilePicture()));
		}
		if (criteria.isHasPublicAlbum()) {
			addArguments("hasPublicAlbum", Boolean.toString(criteria.isHasPublicAlbum()));
		}
		// Types of zero or below are sent as -1, e.g. 0 → "-1" and 5 → "5".
		addArguments("serviceType", Integer.toString(criteria.getServiceType() > 0 ? criteria.getServiceType() : -1));
		addArguments("datingType", Integer.toString(criteria.getDatingType() > 0 ? criteria.getDatingType() : -1));
		// Text filters are skipped when null or empty and otherwise wrapped in CDATA markers, e.g.
		// "ann" → "<![CDATA[ann]]>".
		if (!TextUtils.isEmpty(criteria.getNickname())) {
			addArguments("nickname", "<![CDATA[" + criteria.getNickname() + "]]>");
		}
		if (!TextUtils.isEmpty(criteria.getKeywords())) {
			addArguments("keywords", "<![CDATA[" + criteria.getKeywords() + "]]>");
		}
		addArguments("country", criteria.getCountryISO3());
		if (!TextUtils.isEmpty(criteria.getSubdivisions())) {
			// A comma list goes as an array, e.g. "X,Y,Z" → three values, while a lone code goes
			// as one string.
			if (criteria.getSubdivisions().indexOf(',') >= 0) {
				addArguments("subdivisions", criteria.getSubdivisions().split(","));
			} else {
				addArguments("subdivisions", criteria.getSubdivisions());
			}
		}
		addArguments("onlyOnline", Boolean.toString(criteria.isOnlyOnline()));
		// onlyRegisteredMember takes its value from the criteria's VIP flag.
		addArguments("onlyRegisteredMember", Boolean.toString(criteria.isOnlyVip()));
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
