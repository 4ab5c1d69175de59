/*
 * Fetches every tag category together with the values the profile has selected, for one category
 * type. beforeParsing hooks the dedicated handler into the reader, and afterParsing replaces the
 * list with the handler's result. getCtags therefore returns the initial empty list until a
 * response has been parsed.
 */
package com.m123.chat.android.library.http.profile.tag;

import com.m123.chat.android.library.bean.tag.CategoryTag;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxGetProfileAllCategoriesAndTagsWithSelectedValueHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class GetProfileAllCategoriesAndTagsWithSelectedValue extends LoggedRequest {
	private static final String HTTP_FUNCTION = "profile/tags/allTagsAndCategoriesWithValue";
	/**
	 * Starts empty rather than null, so getCtags has a list to return before afterParsing runs.
	 */
	private ArrayList<CategoryTag> ctags = new ArrayList<>();
	private final SaxGetProfileAllCategoriesAndTagsWithSelectedValueHandler saxHandler = new SaxGetProfileAllCategoriesAndTagsWithSelectedValueHandler();

	public GetProfileAllCategoriesAndTagsWithSelectedValue(String configurationId, String sessionIdentifier, int categoryTypeId) {
		super(HTTP_FUNCTION, sessionIdentifier, configurationId);
		addArguments("categoryTypeId", Integer.toString(categoryTypeId));

	}

	@Override
	public void afterParsing() {
		// Replaces the initial empty list with whatever list the handler holds once parsing has
		// finished.
		this.ctags = saxHandler.getCtags();
	}

	@Override
	public void beforeParsing(XMLReader parser) {
		parser.setContentHandler(saxHandler);
	}

	public ArrayList<CategoryTag> getCtags() {
		return ctags;
	}

	@Override
	public SaxHandler getSaxHandler() {
		return saxHandler;
	}

}
