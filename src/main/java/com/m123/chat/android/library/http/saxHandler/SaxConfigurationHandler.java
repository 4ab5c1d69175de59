/*
 * Builds one Configuration object from the configuration response. startElement opens a new object
 * for the three container tags (configuration, lastVersionConfiguration,
 * dnsBlacklistConfiguration) and a fresh text buffer for any other tag. endElement hands each
 * closing tag to the nested object that is open, then to the matching Configuration setter. The
 * root configuration tag must open before any other tag closes, because the setters are called on
 * configuration with no null check.
 */
package com.m123.chat.android.library.http.saxHandler;

import android.text.TextUtils;

import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.bean.Versioning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This Class is the parser of the xml configuration response.
 * It set configuration object with the response value
 */

public class SaxConfigurationHandler extends SaxHandler {
	
	/**
	 * Stays null until a configuration start tag is seen, so getConfiguration returns null for a
	 * response without one.
	 */
	private Configuration configuration = null;
	/**
	 * Non-null only between the start and end of lastVersionConfiguration, so only the tags inside
	 * that block reach setVersionningAttributes.
	 */
	private Versioning versioning = null;
	/**
	 * Created at the dnsBlacklistConfiguration start tag and, unlike versioning, never reset
	 * afterwards.
	 */
	private List<String> dnsBlacklist = null;

	/**
	 * Splits on single spaces and keeps only the parts Integer.valueOf accepts. "30 x 60" gives
	 * [30, 60], and "30  60" also gives [30, 60] because the empty part between the two spaces
	 * fails to parse. Null or empty text gives an empty list.
	 */
	private ArrayList<Integer> getIntegerArray(String value) {
		ArrayList<Integer> integerListTmp = new ArrayList<>();
		if (!TextUtils.isEmpty(value)) {
			String integerArrayString[] = value.split(" ");
			for (String anIntegerArrayString : integerArrayString) {
				try {
					integerListTmp.add(Integer.valueOf(anIntegerArrayString));
				} catch (Exception e) {
					// values that are not numbers are skipped
				}
			}
		}
		return integerListTmp;
	}

	private ArrayList<String> getStringArray(String value) {
		ArrayList<String> stringListTmp = new ArrayList<>();
		// Unlike getIntegerArray, empty parts are kept, so "a  b" gives ["a", "", "b"].
		if (!TextUtils.isEmpty(value)) stringListTmp.addAll(Arrays.asList(value.split(" ")));
		return stringListTmp;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		// These run on every closing tag while the nested object is open and before the checks
		// below. A tag inside a nested block whose name matches a Configuration field therefore
		// sets that field as well.
		if (versioning != null) setVersionningAttributes(versioning, localName);
		if (dnsBlacklist != null) setDnsBlacklistAttributes(dnsBlacklist, localName);

		if (!localName.equalsIgnoreCase("configuration")) {
			// This test stands apart from the else-if chain below it, but the names all differ, so
			// at most one branch matches any tag.
			if (localName.equalsIgnoreCase("ITorRFormat")) {
				configuration.setITOrRFormat(getStringArray(getString(buffer)));
			}
			if (localName.equalsIgnoreCase("ITorRGuestFormat")) {
				configuration.setITOrRGuestFormat(getStringArray(getString(buffer)));
			} else if (localName.equalsIgnoreCase("ITandRTimerInSec")) {
				configuration.setITAndRTimerInSec(getIntegerArray(getString(buffer)));
			} else if (localName.equalsIgnoreCase("ITandRGuestTimerInSec")) {
				configuration.setITAndRGuestTimerInSec(getIntegerArray(getString(buffer)));
			} else if (localName.equalsIgnoreCase("ITandRTimerInNbActions")) {
				configuration.setITAndRTimerInNbActions(getIntegerArray(getString(buffer)));
			} else if (localName.equalsIgnoreCase("ITandRGuestTimerInNbActions")) {
				configuration.setITAndRGuestTimerInNbActions(getIntegerArray(getString(buffer)));
			} else if (localName.equalsIgnoreCase("lastVersionConfiguration")) {
				// Hands over the finished Versioning and clears the field, so later tags no longer
				// go to it.
				configuration.setVersioning(versioning);
				versioning = null;
			} else if (localName.equalsIgnoreCase("allowConnectiontimeOut")) {
				configuration.setCheckStateAfterConnectionTime(getInt(buffer));
			} else if (localName.equalsIgnoreCase("allowOffline")) {
				configuration.setOfflineAllowed(getBool(buffer));
			} else if (localName.equalsIgnoreCase("adTrackingNotifOnly")) {
				configuration.setAdTrackingNotifOnly(getBool(buffer));
			} else if (localName.equalsIgnoreCase("dnsBlacklistConfiguration")) {
				// Stores this same list, and the field keeps pointing to it, so later closing tags
				// still go through setDnsBlacklistAttributes.
				configuration.setDnsBlacklist(dnsBlacklist);
			} else if (localName.equalsIgnoreCase("allowBanner")) {
				configuration.setAdBannerAllowed(getBool(buffer));
			} else if (localName.equalsIgnoreCase("allowIT")) {
				configuration.setAdITAllowed(getBool(buffer));
			} else if (localName.equalsIgnoreCase("allowNative")) {
				configuration.setAdNativeAllowed(getBool(buffer));
			} else if (localName.equalsIgnoreCase("allowRewarded")) {
				configuration.setAdRewardedAllowed(getBool(buffer));
			}
		}
		// Cleared after every closing tag, so a container's closing tag finds no text left over
		// from its children.
		buffer = null;

	}

	/**
	 * @return the configuration
	 */
	public Configuration getConfiguration() {
		return configuration;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (localName.equalsIgnoreCase("configuration")) {
			configuration = new Configuration();
		} else if (localName.equalsIgnoreCase("lastVersionConfiguration")) {
			versioning = new Versioning();
		} else if (localName.equalsIgnoreCase("dnsBlacklistConfiguration")) {
			dnsBlacklist = new ArrayList<>();
		} else {
			buffer = new StringBuffer();
		}
	}
}
