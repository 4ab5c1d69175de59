/*
 * Parses a SAX stream of abuse-report reasons: each reasons element opens a ReasonReportAbuse, the
 * closing names of its children go to setReasonReportAbuseAttributes, and the closing reasons tag
 * appends it to the list returned by getReasons.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.ReasonReportAbuse;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetReasonsReportAbuseHandler extends SaxHandler {

	/**
	 * contains all reason for report abuse
	 */
	private final ArrayList<ReasonReportAbuse> reasons = new ArrayList<ReasonReportAbuse>();

	private ReasonReportAbuse reason = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.m123.chat.android.library.http.saxHandler.SaxHandler#endElement(java
	 * .lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);

		// Applied to each closing tag while a reason is open, before the reasons branch below
		// detaches it.
		if (reason != null) {
			setReasonReportAbuseAttributes(reason, localName);
		}

		if (localName.equalsIgnoreCase("reasons")) {
			reasons.add(reason);
			reason = null;
		}
		buffer = null;
	}

	/**
	 * @return the reasons
	 */
	public ArrayList<ReasonReportAbuse> getReasons() {
		return reasons;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.m123.chat.android.library.http.saxHandler.SaxHandler#startElement
	 * (java.lang.String, java.lang.String, java.lang.String,
	 * org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (localName.equalsIgnoreCase("reasons")) {
			reason = new ReasonReportAbuse();
		} else {
			// Any element other than reasons gets a fresh buffer; endElement nulls it after each
			// closing tag.
			buffer = new StringBuffer();
		}
	}
}
