/*
 * Shared base for SAX handlers that turn XML response bodies into app beans and plain values.
 * Subclasses set up buffer in startElement; characters fills it, and the closing element's local
 * name chooses which value it becomes. The set*Attributes methods take the bean and the closing
 * local name. They find the field by case-insensitive name, and they convert the buffered text
 * through getString, getInt, getLong, getBool or getDate. endElement here only records an
 * errorCode element, so subclasses call super.endElement before reading buffer themselves.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.bean.Album;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.ReasonReportAbuse;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.bean.Versioning;
import com.m123.chat.android.library.bean.rtdn.LastRTDNProductState;
import com.m123.chat.android.library.bean.tag.CategoryTag;
import com.m123.chat.android.library.bean.tag.CategoryTypeTag;
import com.m123.chat.android.library.bean.tag.Tag;
import com.m123.chat.android.library.bean.tag.TagWithSelectedValue;

import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxHandler extends DefaultHandler {
	/**
	 * Stays 0 until an element named errorCode closes. It then takes getInt of the buffered text,
	 * which is -1 if buffer is null at that moment. Non-numeric text makes Integer.parseInt throw
	 * NumberFormatException out of the parse.
	 */
	private int errorCode = 0;

	/**
	 * These constants are package-private so subclasses in this package can match against them.
	 * Matching compares only the local name, never the enclosing element.
	 */
	static final String TAG_ALLOWED = "allowed";
	static final String TAG_NAME_REDIRECT = "name";
	static final String TAG_URL_REDIRECT = "url";

	static final String TAG_ACTIVATION_COUNT = "count";

	static final String TAG_EMAIL_VALID = "valid";

	static final String TAG_SHOW_PRIVATE_ALBUMS = "showPrivateAlbums";

	static final String TAG_BUDDIES = "buddies";

	/**
	 * Same string as TAG_ACTIVATION_COUNT, so either constant matches a count element.
	 */
	static final String TAG_COUNT = "count";

	static final String TAG_COUNTRIES = "countries";
	private static final String TAG_COUNTRY_LABEL = "label";
	private static final String TAG_COUNTRY_ISOCODE = "iso3166_alpha3Code";

	static final String TAG_DEPARTMENTS = "departments";
	private static final String TAG_DEPARTMENT_LABEL = "label";
	private static final String TAG_DEPARTMENT_IDENTIFIER = "identifier";

	static final String TAG_HCAPTCHA_VERIFICATION = "success";

	static final String TAG_CONTENTS = "contents";
	static final String TAG_ALBUMS_CONTENTS = "contentsAlbums";
	static final String TAG_CONTENT = "content";
	static final String TAG_DIALOG = "dialogs";
	static final String TAG_COUNTER = "counter";

	static final String TAG_MESSAGE = "messages";
	private static final String TAG_MESSAGE_DATE = "date";
	private static final String TAG_MESSAGE_ID = "id";
	private static final String TAG_MESSAGE_INDEX = "indexInDialog";
	private static final String TAG_MESSAGE_ISREAD = "isRead";
	private static final String TAG_MESSAGE_RECIPIENT_ID = "recipientPersistentIdentification";
	private static final String TAG_MESSAGE_SENDER_ID = "senderPersistentIdentification";
	private static final String TAG_MESSAGE_TEXT = "text";
	private static final String TAG_MESSAGE_PRIORITY = "priority";
	private static final String TAG_MESSAGE_PROPERTY_STATE_READ = "property_message_state_read";
	private static final String TAG_MESSAGE_PROPERTY_SEND_AUTO = "property_send_auto";
	/**
	 * Text collector for the element being read, shared by characters, endElement and every
	 * set*Attributes method. While it is null, incoming text is dropped. SAX may deliver one
	 * element's text in several characters calls, so the text is appended rather than replaced.
	 */
	StringBuffer buffer;

	static final String TAG_MATCH = "match";

	static final String TAG_SESSION_IDENTIFIER = "sessionIdentifier";

	static final String TAG_BANNED = "banned";

	static final String TAG_NB_NEW_FOLLOWERS = "newFollowersCounter";

	static final String TAG_CONFIGURATION = "configuration";
	static final String TAG_CONFIGURATION_AD_TRACKING_NOTIF_ONLY = "adTrackingNotifOnly";
	static final String TAG_CONFIGURATION_ALLOW_BANNER = "allowBanner";
	static final String TAG_CONFIGURATION_ALLOW_IT = "allowIT";
	static final String TAG_CONFIGURATION_ALLOW_NATIVE = "allowNative";
	static final String TAG_CONFIGURATION_ALLOW_REWARDED = "allowRewarded";
	static final String TAG_CONFIGURATION_ALLOW_CONNECTION_TIMEOUT = "allowConnectiontimeOut";
	static final String TAG_CONFIGURATION_ALLOW_OFFLINE = "allowOffline";
	static final String TAG_CONFIGURATION_ADVERTISING_IT_R_TIMER_SECONDS = "ITandRTimerInSec";
	static final String TAG_CONFIGURATION_ADVERTISING_IT_R_GUEST_TIMER_SECONDS = "ITandRGuestTimerInSec";
	static final String TAG_CONFIGURATION_ADVERTISING_IT_R_GUEST_TIMER_NB_ACTIONS = "ITandRGuestTimerInNbActions";
	static final String TAG_CONFIGURATION_ADVERTISING_IT_R_TIMER_NB_ACTIONS = "ITandRTimerInNbActions";
	static final String TAG_CONFIGURATION_ADVERTISING_IT_R_FORMAT = "ITorRFormat";
	static final String TAG_CONFIGURATION_ADVERTISING_IT_R_GUEST_FORMAT = "ITorRGuestFormat";
	static final String TAG_CONFIGURATION_DNS_BLACKLIST_CONFIGURATION = "dnsBlacklistConfiguration";
	static final String TAG_CONFIGURATION_DNS_BLACKLIST_NAME = "dnsNames";
	static final String TAG_CONFIGURATION_LAST_VERSION_CONFIGURATION = "lastVersionConfiguration";
	private static final String TAG_CONFIGURATION_LAST_VERSION_OPTIONALUPDATE = "optionalUpdate";
	private static final String TAG_CONFIGURATION_LAST_VERSION_VERSIONNAME = "versionName";
	static final String TAG_LOCALIZATION_COUNTRYCODE = "countryCode";
	static final String TAG_LOCALIZATION_SUBDIVISIONID = "subdivisionId";

	static final String TAG_RESULTS = "results";
	static final String TAG_RESULTS_TYPE = "type";
	static final String TAG_RESULTS_PRODUCT_NAME = "storeProductName";

	static final String TAG_IP_ADDRESS_BLOCKED = "blocked";

	static final String TAG_UPLOAD_AUTHORIZED = "authorized";
	static final String TAG_UPLOAD_AUTHORIZED_SEND_ALERT = "sendWarningAlert";

	static final String TAG_MESSAGE_RECIPIENT = "recipient";

	static final String TAG_REASONS_RA = "reasons";
	/**
	 * Several element names recur across beans ("id", "label", "type", "sex"). Which field an "id"
	 * element fills depends only on which set*Attributes method the caller invokes at that point.
	 */
	static final String TAG_REASON_RA_ID = "id";
	static final String TAG_REASON_RA_LABEL = "label";

	static final String TAG_USERS = "users";
	static final String TAG_USER = "user";
	static final String TAG_USER_OTHER = "otheruser";

	static final String TAG_BLACKLIST = "blacklist";

	static final String TAG_USER_IDENTIFIER_PSEUDO = "pseudo";
	static final String TAG_USER_IDENTIFIER_PASSWORD = "password";
	static final String TAG_USER_IS_BUDDY_OR_BLOCKED = "isBuddyOrBlocked";
	static final String TAG_USER_PICTURE_CENSORED = "censored";

	static final String TAG_USER_STATE = "state";
	static final String TAG_USER_ID = "userId";
	static final String TAG_USER_VOLATILE_ID = "volatileId";
	private static final String TAG_USER_NICKNAME = "nickname";
	private static final String TAG_USER_SEX = "sex";
	private static final String TAG_USER_AGE = "age";
	private static final String TAG_USER_DEPARTMENT = "department";
	private static final String TAG_USER_COUNTRY = "country";
	private static final String TAG_USER_MAIL = "mail";
	private static final String TAG_USER_CONNECTED = "connected";
	private static final String TAG_USER_MEDIA = "media";
	private static final String TAG_USER_TCHATCHEPASSPSEUDO = "tchatchePassPseudo";
	private static final String TAG_USER_LONGITUDE = "longitude";
	private static final String TAG_USER_LATITUDE = "latitude";
	private static final String TAG_USER_PROFILE_ID = "profileId";
	private static final String TAG_USER_WITH_CONTENTS_IN_MESSAGE = "withContentsInMessage";
	private static final String TAG_USER_WITH_IMAGES_IN_ALBUMS = "hasImagesAlbums";
	private static final String TAG_USER_SERVICE_TYPE = "serviceType";
	private static final String TAG_USER_WEIGHT = "weight";
	private static final String TAG_USER_HEIGHT = "height";
	private static final String TAG_USER_CONNECTIONDATE = "connectionDate";
	private static final String TAG_USER_BIRTHDATE = "birthDate";
	private static final String TAG_USER_PACKPREMIUM_SUBSCRIPTION = "packPremiumSubscription";
	private static final String TAG_USER_COMMENT = "comment";
	private static final String TAG_USER_OPTIN = "optIn";

	private static final String TAG_USER_PERSISTENT_IDENTIFICATION = "persistendIdentification";

	static final String TAG_USER_CTAG = "ctag";
	static final String TAG_USER_CTAG_LABEL = "ctagL";
	static final String TAG_USER_CTAG_NB_MAX_SELECTABLE_TAGS = "ctagMax";
	static final String TAG_USER_CTAG_PROMPT = "ctagP";
	static final String TAG_USER_CTAG_ID = "ctagId";

	static final String TAG_USER_CTTAG = "cttag";
	static final String TAG_USER_CTTAG_LABEL = "cttagL";
	static final String TAG_USER_CTTAG_ID = "cttagId";

	static final String TAG_USER_TAG = "tag";
	static final String TAG_USER_TAG_ID = "tagId";
	static final String TAG_USER_TAG_LABEL = "tagL";
	static final String TAG_USER_TAG_VAL = "val";

	static final String TAG_USER_DATING_INFORMATIONS = "datingInformations";
	private static final String TAG_USER_DATING_INFORMATIONS_SEX = "sex";
	private static final String TAG_USER_DATING_INFORMATIONS_TYPE = "type";

	private static final String TAG_ALBUM_ID = "id";
	private static final String TAG_ALBUM_TITLE = "title";
	private static final String TAG_ALBUM_STATUS = "status";
	private static final String TAG_ALBUM_TYPE = "type";
	private static final String TAG_ALBUM_ISDEFAULT = "isDefault";

	private static final String TAG_CONTENT_ID = "id";
	private static final String TAG_CONTENT_BASE = "base";
	private static final String TAG_CONTENT_TYPE = "type";
	private static final String TAG_CONTENT_DATABASEID = "databaseId";
	private static final String TAG_CONTENT_URL = "externalUrl";

	private static final String TAG_ERROR_CODE = "errorCode";

	/**
	 * Returns null for a null buffer or for text the formatter cannot parse. Before parsing, the
	 * text is cut at its first '+', or, if there is none, at its first '-'; only the part before
	 * the cut is parsed.
	 */
	private Date getDate(StringBuffer buffer, SimpleDateFormat dateFormatter) {
		if (buffer != null) {
			String dateString = buffer.toString();
			// Strip any timezone offset before parsing
			int index = dateString.indexOf("+");
			if (index != -1)
				dateString = dateString.substring(0, index);
			else {
				index = dateString.indexOf("-");
				if (index != -1)
					dateString = dateString.substring(0, index);
			}
			try {
				// A ParseException is swallowed here and becomes null, so a bad date leaves the
				// bean field null instead of aborting the whole parse.
				return dateFormatter.parse(dateString);
			} catch (ParseException e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public void characters(char[] value, int start, int length) {
		// A String is built on every call, but it is kept only when an element has an active
		// buffer. That stops whitespace between elements from leaking into the next value once a
		// subclass has reset buffer to null.
		String string = new String(value, start, length);
		if (buffer != null)
			buffer.append(string);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (localName.equalsIgnoreCase(TAG_ERROR_CODE)) {
			errorCode = getInt(buffer);
		}
	}

	public boolean getBool(StringBuffer buffer) {
		// Boolean.parseBoolean is true only for "true" in any letter case. So "1", "yes" or "
		// true" with surrounding whitespace all give false, as does a null buffer.
		return buffer != null && Boolean.parseBoolean(buffer.toString());
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getInt(StringBuffer buffer) {
		// The text is not trimmed. "12" gives 12, but " 12" or an empty element throws
		// NumberFormatException. A null buffer gives -1, which callers such as setUserAttributes
		// can receive as a real value.
		if (buffer != null)
			return Integer.parseInt(buffer.toString());
		else
			return -1;
	}

	public long getLong(StringBuffer buffer) {
		// A null buffer gives 0 here, unlike getInt's -1.
		if (buffer != null)
			return Long.parseLong(buffer.toString());
		else
			return 0;
	}

	public String getString(StringBuffer buffer) {
		if (buffer != null) {
			String res = buffer.toString();
			try {
				// URL-decoding turns '+' into a space and "%XX" escapes into UTF-8 characters, so
				// "a%20b+c" becomes "a b c". A malformed escape such as a trailing "%" throws
				// IllegalArgumentException, which is caught, and the raw text is returned
				// unchanged.
				res = URLDecoder.decode(res, "UTF-8");
			} catch (Exception e) {
				// do nothing
			}
			return res;
		}
		return null;
	}

	/**
	 * Called once per closing element. Only the first matching branch runs, and names outside the
	 * album set are ignored, so the same call can be made for every child element.
	 */
	public void setAlbumAttributes(Album album, String localName) {
		if (localName.equalsIgnoreCase(TAG_ALBUM_ID))
			album.setId(getString(buffer));
		else if (localName.equalsIgnoreCase(TAG_ALBUM_ISDEFAULT))
			album.setDefault(getBool(buffer));
		else if (localName.equalsIgnoreCase(TAG_ALBUM_STATUS))
			album.setStatus(getInt(buffer));
		else if (localName.equalsIgnoreCase(TAG_ALBUM_TITLE))
			album.setTitle(getString(buffer));
		else if (localName.equalsIgnoreCase(TAG_ALBUM_TYPE))
			album.setType(getInt(buffer));
	}

	/**
	 * Maps the short ctag element names onto a category tag. The id and the maximum selectable
	 * count go through getInt, so an empty value throws instead of defaulting.
	 */
	public void setCategoryTagAttributes(CategoryTag categoryTag, String localName) {
		if (localName.equalsIgnoreCase(TAG_USER_CTAG_ID))
			categoryTag.setId(getInt(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_CTAG_LABEL))
			categoryTag.setLabel(getString(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_CTAG_NB_MAX_SELECTABLE_TAGS))
			categoryTag.setMaxSelectableTags(getInt(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_CTAG_PROMPT))
			categoryTag.setPrompt(getString(buffer));
	}

	public void setCategoryTypeTagAttributes(CategoryTypeTag category, String localName) {
		if (localName.equalsIgnoreCase(TAG_USER_CTTAG_ID))
			category.setId(getInt(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_CTTAG_LABEL))
			category.setLabel(getString(buffer));
	}

	/**
	 * Content ids and bases stay strings after URL-decoding, while type and databaseId are parsed
	 * as ints.
	 */
	public void setContentAttributes(Content content, String localName) {
		if (localName.equalsIgnoreCase(TAG_CONTENT_BASE))
			content.setBase(getString(buffer));
		else if (localName.equalsIgnoreCase(TAG_CONTENT_ID))
			content.setId(getString(buffer));
		else if (localName.equalsIgnoreCase(TAG_CONTENT_TYPE))
			content.setType(getInt(buffer));
		else if (localName.equalsIgnoreCase(TAG_CONTENT_URL))
			content.setExternalUrl(getString(buffer));
		else if (localName.equalsIgnoreCase(TAG_CONTENT_DATABASEID))
			content.setDatabaseId(getInt(buffer));
	}

	/**
	 * The ISO code and the label are both URL-decoded text, with no check on length or format.
	 */
	public void setCountryAttributes(Country country, String localName) {
		if (localName.equalsIgnoreCase(TAG_COUNTRY_ISOCODE))
			country.setIsoApha3Code(getString(buffer));
		else if (localName.equalsIgnoreCase(TAG_COUNTRY_LABEL))
			country.setLabel(getString(buffer));
	}

	public void setDatingAttributes(DatingInformations datingInformations, String localName) {
		if (localName.equalsIgnoreCase(TAG_USER_DATING_INFORMATIONS_SEX))
			datingInformations.setSex(getInt(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_DATING_INFORMATIONS_TYPE))
			datingInformations.setType(getInt(buffer));
	}

	public void setDepartmentAttributes(Department department, String localName) {
		if (localName.equalsIgnoreCase(TAG_DEPARTMENT_IDENTIFIER))
			department.setIdentifier(getString(buffer));
		else if (localName.equalsIgnoreCase(TAG_DEPARTMENT_LABEL))
			department.setLabel(getString(buffer));
	}

	/**
	 * Adds one entry per dnsNames element, in document order. Duplicates are kept, and a null
	 * buffer adds a null entry.
	 */
	public void setDnsBlacklistAttributes(List<String> list, String localName) {
		if (localName.equalsIgnoreCase(TAG_CONFIGURATION_DNS_BLACKLIST_NAME))
			list.add(getString(buffer));
	}

	/**
	 * Two separate ifs rather than an else-if chain. The names differ, so at most one fires per
	 * call.
	 */
	public void setLastRTDNProductStateAttributes(LastRTDNProductState lastRTDNProductState, String localName) {
		if (localName.equalsIgnoreCase(TAG_RESULTS_PRODUCT_NAME))
			lastRTDNProductState.setSku(getString(buffer));
		if (localName.equalsIgnoreCase(TAG_RESULTS_TYPE))
			lastRTDNProductState.setState(getInt(buffer));
	}

	public void setMessageAttributes(Message message, String localName) {
		// Message dates go through getDate with Constants.HTTP_TIME_FORMATER, so the timezone cut
		// described on getDate applies.
		if (localName.equalsIgnoreCase(TAG_MESSAGE_DATE))
			message.setDate(getDate(buffer, Constants.HTTP_TIME_FORMATER));
		else if (localName.equalsIgnoreCase(TAG_MESSAGE_ID))
			message.setId(getLong(buffer));
		else if (localName.equalsIgnoreCase(TAG_MESSAGE_INDEX))
			message.setIndexInDialog(getInt(buffer));
		else if (localName.equalsIgnoreCase(TAG_MESSAGE_ISREAD))
			message.setIsRead(getBool(buffer));
		else if (localName.equalsIgnoreCase(TAG_MESSAGE_RECIPIENT_ID))
			message.setRecipientPersistentIdentification(getString(buffer));
		else if (localName.equalsIgnoreCase(TAG_MESSAGE_SENDER_ID))
			message.setSenderPersistentIdentification(getString(buffer));
		else if (localName.equalsIgnoreCase(TAG_MESSAGE_TEXT))
			message.setText(getString(buffer));
		else if (localName.equalsIgnoreCase(TAG_MESSAGE_PRIORITY))
			message.setPriority(Short.parseShort(getString(buffer)));
		else if (localName.equalsIgnoreCase(TAG_MESSAGE_PROPERTY_STATE_READ))
			message.setPropertyMessageStateRead(getBool(buffer));
		else if (localName.equalsIgnoreCase(TAG_MESSAGE_PROPERTY_SEND_AUTO))
			message.setPropertyMessageSendAuto(getBool(buffer));
	}

	public void setReasonReportAbuseAttributes(ReasonReportAbuse reasonReportAbuse, String localName) {
		if (localName.equalsIgnoreCase(TAG_REASON_RA_ID))
			reasonReportAbuse.setId(getInt(buffer));
		else if (localName.equalsIgnoreCase(TAG_REASON_RA_LABEL))
			reasonReportAbuse.setLabel(getString(buffer));
	}

	public void setTagAttributes(Tag tag, String localName) {
		if (localName.equalsIgnoreCase(TAG_USER_TAG_ID))
			tag.setId(getInt(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_TAG_LABEL))
			tag.setLabel(getString(buffer));
	}

	public void setTagWithSelectedValueAttributes(TagWithSelectedValue tag, String localName) {
		// Id and label are handled by the plain tag logic first, so the val element is the only
		// extra field for this subclass.
		setTagAttributes(tag, localName);
		if (localName.equalsIgnoreCase(TAG_USER_TAG_VAL))
			tag.setActivated(getInt(buffer) == 1);
	}

	/**
	 * The longest mapping: one else-if per user field, each converted by the helper that fits its
	 * type. Unknown element names fall through with no effect.
	 */
	public void setUserAttributes(User user, String localName) {
		if (localName.equalsIgnoreCase(TAG_USER_VOLATILE_ID))
			user.setVolatileId(getLong(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_PERSISTENT_IDENTIFICATION))
			user.setPersistentId(getString(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_NICKNAME))
			user.setNickname(getString(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_SEX))
			user.setSex(getInt(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_AGE))
			user.setAge(getInt(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_DEPARTMENT))
			user.setDepartment(getString(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_COUNTRY))
			user.setCountry(getString(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_MAIL))
			user.setMail(getString(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_MEDIA))
			user.setMedia(getInt(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_CONNECTED))
			user.setConnected(getBool(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_LONGITUDE))
			user.setLongitude(getString(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_LATITUDE))
			user.setLatitude(getString(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_PROFILE_ID))
			user.setProfileId(getInt(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_TCHATCHEPASSPSEUDO))
			user.setTchatchePassPseudo(getString(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_WITH_CONTENTS_IN_MESSAGE))
			user.setWithContentsInMessage(getBool(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_WITH_IMAGES_IN_ALBUMS))
			user.setWithImagesInAlbums(getBool(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_SERVICE_TYPE))
			user.setServiceType(getInt(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_WEIGHT))
			user.setWeight(getInt(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_HEIGHT))
			user.setHeight(getInt(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_CONNECTIONDATE))
			user.setConnectionDate(getDate(buffer, Constants.HTTP_TIME_FORMATER));
		else if (localName.equalsIgnoreCase(TAG_USER_BIRTHDATE))
			user.setBirthDate(getDate(buffer, Constants.HTTP_BIRTHDATE_FORMATER));
		else if (localName.equalsIgnoreCase(TAG_USER_PACKPREMIUM_SUBSCRIPTION))
			user.setPackPremiumSubscription(getInt(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_COMMENT))
			user.setComment(getString(buffer));
		else if (localName.equalsIgnoreCase(TAG_USER_OPTIN))
			user.setOptIn(getInt(buffer) > 0);
	}

	/**
	 * Two independent ifs, as in setLastRTDNProductStateAttributes. Only one can match a given
	 * name.
	 */
	public void setVersionningAttributes(Versioning versioning, String localName) {
		if (localName.equalsIgnoreCase(TAG_CONFIGURATION_LAST_VERSION_OPTIONALUPDATE))
			versioning.setOptionalUpdate(getBool(buffer));

		if (localName.equalsIgnoreCase(TAG_CONFIGURATION_LAST_VERSION_VERSIONNAME))
			versioning.setVersionName(getString(buffer));
	}
}
