/*
 * Reads two text values, countryCode and subdivisionId, from a response. Each element starts a
 * fresh buffer, and the matching closing tag stores its text, with the last occurrence of a name
 * winning.
 */
package com.m123.chat.android.library.http.saxHandler;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxCountryCodeAndSubdivisionIdHandler extends SaxHandler {
    private String countryCode;
    private String subdivisionId;

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // SAX reports an empty local name when namespace processing is off, so such tags are
        // skipped rather than matched.
        if (!TextUtils.isEmpty(localName)) {
            if (localName.equalsIgnoreCase("countryCode")) {
                countryCode = getString(buffer);
            } else if (localName.equalsIgnoreCase("subdivisionId")) {
                subdivisionId = getString(buffer);
            }
        }
        buffer = null;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getSubdivisionId() {
        return subdivisionId;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        buffer = new StringBuffer();
    }
}
