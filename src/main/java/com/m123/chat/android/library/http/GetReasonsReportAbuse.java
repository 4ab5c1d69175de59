/*
 * Loads the reasons a user can pick when reporting abuse, in the given language, from ra/reasons.
 * The handler set in beforeParsing parses the list, and afterParsing copies it out.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.bean.ReasonReportAbuse;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxGetReasonsReportAbuseHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class GetReasonsReportAbuse extends ChatRequest {

	private static final String HTTP_FUNCTION = "ra/reasons";
	private final SaxGetReasonsReportAbuseHandler saxHandler;
	private ArrayList<ReasonReportAbuse> reasons;
	
	public GetReasonsReportAbuse(String configurationId, String lg) {
		super(null, HTTP_FUNCTION, configurationId);
		saxHandler = new SaxGetReasonsReportAbuseHandler();
		// Holds an empty list until afterParsing replaces it, so getReasons returns an empty list,
		// not null, before parsing.
		reasons = new ArrayList<>();
		addArguments("language", lg);
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(this.saxHandler);
	}

	@Override
	public void afterParsing() {
		this.reasons = saxHandler.getReasons();
	}

	public ArrayList<ReasonReportAbuse> getReasons() {
		return this.reasons;
	}

	@Override
	public SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
