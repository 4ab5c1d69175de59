/*
 * Gathers the shared numeric codes, string keys, validation patterns, URL prefixes and date
 * formatters that the library reads as public static final fields; the class has no methods and no
 * mutable state. Numbers are grouped by purpose, such as profile tags, user sex, contact types,
 * server error codes, handler messages and notification identifiers. Each group is its own value
 * space, so one number can mean different things in different groups. For string constants used as
 * bundle keys, event names or deep-link parameters, other code matches on the literal value, not
 * on the field name.
 */
package com.m123.chat.android.library;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Primitive and String fields set from constant expressions are compile-time constants, which Java
 * copies into each class that uses them. A changed value therefore reaches a caller only after
 * that caller is recompiled. The SimpleDateFormat fields are not constants of that kind; each is
 * built once, when this class is first loaded.
 */
public class Constants {

    public static final int HOTLINE_MAIL_MESSAGE_CARACTER_MAX = 15;
    public static final int SEARCH_MAX_NUMBER_PER_PAGE = 40;
    /**
     * Category types and their tags form a numeric tree in which each child extends its parent's
     * digits. Type 97 has tags 971 and 972, type 99 has 991 and 992, type 98 has 981, and type 1
     * has 101 and 102. A new tag that follows the same prefix rule keeps its parent readable from
     * its digits.
     */
    public static final int CATEGORY_TYPE_TAG_ABOUT_ME = 1;
    public static final int CATEGORY_TYPE_TAG_LIFESTYLE = 2;
    public static final int CATEGORY_TYPE_TAG_PERSONALITY = 3;
    public static final int CATEGORY_TAG_ABOUT_ME_HEIGHT = 101;
    public static final int CATEGORY_TAG_ABOUT_ME_WEIGHT = 102;
    public static final int CATEGORY_TYPE_TAG_AGE_LOCATION = 97;
    public static final int CATEGORY_TAG_AGE_LOCATION_LOCATION = 972;
    public static final int CATEGORY_TAG_AGE_LOCATION_AGE = 971;
    public static final int CATEGORY_TYPE_TAG_DATING = 99;
    public static final int CATEGORY_TAG_DATING_GENDER = 991;
    public static final int CATEGORY_TAG_DATING_TYPE = 992;
    public static final int CATEGORY_TAG_COMMENT_COMMENT = 981;
    public static final int CATEGORY_TYPE_TAG_COMMENT = 98;

    // user info constants
    public static final int TAG_ABOUT_ME_HEIGHT = 1011;
    /**
     * User info tags add one more digit to a category tag: 1011 sits under 101, 1021 under 102,
     * 9711 under 971, 9721 under 972 and 9811 under 981.
     */
    public static final int TAG_ABOUT_ME_WEIGHT = 1021;
    public static final int TAG_AGE_LOCATION_LOCATION = 9721;
    public static final int TAG_AGE_LOCATION_AGE = 9711;
    /**
     * Dating tags branch under both dating categories: 9911 and 9912 fall under gender tag 991,
     * and 9921, 9922 and 9923 fall under type tag 992. Declaration order here does not follow
     * numeric order (SERIOUS 9923 comes before CHAT 9921), so look a value up by number, not by
     * position.
     */
    public static final int TAG_DATING_MAN = 9911;
    public static final int TAG_DATING_WOMAN = 9912;
    public static final int TAG_DATING_TYPE_SERIOUS = 9923;
    public static final int TAG_COMMENT_COMMENT = 9811;
    public static final int TAG_DATING_TYPE_CHAT = 9921;
    public static final int TAG_DATING_TYPE_FUN = 9922;

    // Integer constants
    public static final int AGE_MIN = 18;
    /**
     * These pair up as lower and upper bounds: age 18 to 99, height 140 to 220, weight 40 to 180
     * and distance 1000 to 300000. Each minimum is below its maximum, which any range check or
     * picker built on these pairs relies on.
     */
    public static final int AGE_MAX = 99;
    public static final int HEIGHT_MIN = 140;
    public static final int HEIGHT_MAX = 220;
    public static final int WEIGHT_MIN = 40;
    public static final int WEIGHT_MAX = 180;
    public static final int DISTANCE_MIN = 1000;
    public static final int DISTANCE_MAX = 300000;
    /**
     * Swipe pictures and user-list pictures share a width of 200 and differ only in height, 333
     * against 288.
     */
    public static final int PP_SWIPE_PICTURE_XSIZEDP = 200;
    public static final int PP_SWIPE_PICTURE_YSIZEDP = 333;// 1.666666 ratio
    public static final int USERS_PICTURE_XSIZEDP = 200;
    public static final int USERS_PICTURE_YSIZEDP = 288;// 1.444444 ratio
    public static final int USERSLIST_SORTTYPE = 4;
    public static final int NATIVE_ITEM_FIRST_POSITION_USERS = 2;
    public static final int NATIVE_ITEM_SECOND_POSITION_USERS = 9;
    public static final int NATIVE_ITEM_THIRD_POSITION_USERS = 1000;
    public static final int BUDDY_ACTION_ADD = 1;
    public static final int BUDDY_ACTION_REMOVE = 2;

    /**
     * ALL has its own value, 3, so an equality test against CHAT or DATING alone does not match
     * it.
     */
    public static final int SERVICE_TYPE_CHAT = 1;
    public static final int SERVICE_TYPE_DATING = 2;
    public static final int SERVICE_TYPE_ALL = 3;

    /**
     * User sex codes run 0 for man, 1 for woman and 2 for couple, with negative values for both
     * (-1) and undefined (-2). USER_LIST_EMPTY uses -100, which keeps it clear of every sex code.
     */
    public static final int USER_SEX_MAN = 0;
    public static final int USER_SEX_WOMAN = 1;
    public static final int USER_SEX_COUPLE = 2;
    public static final int USER_SEX_BOTH = -1;
    public static final int USER_SEX_UNDEFINED = -2;
    public static final int USER_LIST_EMPTY = -100;

    /**
     * The string value, not the field name, is the bundle key, and several values differ from
     * their field names; REPORT_ABUSE_USER, for example, stores under "REPORTABUSE_USER". Two
     * constants with the same literal would write to the same slot, so each new key needs a
     * literal not used by the others.
     */
    public static final String BUNDLE_DATA = "BUNDLE_DATA";
    public static final String BUNDLE_DATA_DIALOG = "DIALOG";
    public static final String BUNDLE_DATA_DIALOGS = "DIALOGS";
    public static final String BUNDLE_DATA_DIALOG_POSITION = "DIALOG_POSITION";
    public static final String BUNDLE_DATA_DIALOG_POSITION_VISIBLE = "DIALOG_POSITION_VISIBLE";
    public static final String BUNDLE_DATA_USER = "USER";
    public static final String BUNDLE_DATA_USER_PERSISTENT_ID = "USER_PERSISTENT_ID";
    public static final String BUNDLE_DATA_USER_DISCONNECTED = "USER_DISCONNECTED";
    public static final String BUNDLE_DATA_REPORT_ABUSE_USER = "REPORTABUSE_USER";
    public static final String BUNDLE_DATA_CONTACT_TYPE = "CONTACT_TYPE";
    public static final String BUNDLE_DATA_ALBUM_CONTENT = "BUNDLE_DATA_ALBUM_CONTENT";
    public static final String BUNDLE_DATA_ALBUM_CONTENT_STATUS = "BUNDLE_DATA_ALBUM_CONTENT_STATUS";
    public static final String BUNDLE_DATA_ALBUM = "ALBUM";
    public static final String BUNDLE_DATA_ACTIVATION_REMINDER_PROFILE_REMINDER = "BUNDLE_DATA_ACTIVATION_REMINDER_PROFILE_REMINDER";
    public static final String BUNDLE_DATA_BUDDY_ACTION = "BUDDY_ACTION";
    public static final String BUNDLE_DATA_LIST_USER = "LIST_USER";
    public static final String BUNDLE_DATA_RESULT_TYPE = "RESULT_TYPE";
    public static final String BUNDLE_DATA_POSITION = "POSITION";
    public static final String BUNDLE_DATA_LIST_ALBUM = "LIST_ALBUM";
    public static final String BUNDLE_DATA_FLOATING_SERVICE_MSG_COUNTER = "FLOATING_SERVICE_MSG_COUNTER";
    public static final String BUNDLE_DATA_TYPE_CONTACT = "TYPE_CONTACT";
    public static final String BUNDLE_DATA_MESSAGE_TEXT = "messageText";
    public static final String BUNDLE_DATA_MESSAGE_CONTENTS = "messageContents";
    public static final String BUNDLE_DATA_MESSAGE_RECEIVER_PSEUDO = "messageReceiverPseudo";
    public static final String BUNDLE_DATA_MESSAGE_AUTOMATIC = "messageAutomatic";
    public static final String BUNDLE_DATA_MESSAGE_ID = "messageId";
    public static final String BUNDLE_DATA_MESSAGE = "message";
    public static final String BUNDLE_DATA_ORIGIN_CONTENT = "ORIGIN_CONTENT";
    public static final String BUNDLE_DATA_FROM_MENU = "FROM_MENU";
    public static final String BUNDLE_DATA_MODE_DISPLAY = "MODE_DISPLAY";
    public static final String BUNDLE_DATA_GO_TO_SCREEN = "GO_TO_SCREEN";
    public static final String BUNDLE_DATA_PROFILE_ACTION = "PROFILE_ACTION";
    public static final String BUNDLE_DATA_MODE_PROFILE_DESCRIPTION_DISPLAY = "MODE_PROFILE_DESCRIPTION_DISPLAY";
    public static final String BUNDLE_DATA_INFO_WINDOW_CLICKABLE = "INFO_WINDOW_CLICKABLE";
    public static final String BUNDLE_DATA_PROFILE_WAITING_LOADING = "PROFILE_WAITING_LOADING";
    public static final String BUNDLE_DATA_SKU_PRODUCT = "SKU_PRODUCT";

    public static final String BUNDLE_DATA_SEARCH_COUNTRY_SELECTED = "SEARCH_COUNTRY_SELECTED";
    public static final String BUNDLE_DATA_SEARCH_DPT_SELECTED_IDENTIFIER = "SEARCH_DPT_SELECTED_IDENTIFIER";
    public static final String BUNDLE_DATA_SEARCH_DPT_SELECTED_LABEL = "SEARCH_DPT_SELECTED_LABEL";

    public static final String BUNDLE_DATA_FACEBOOK_INFOS = "FACEBOOK_INFOS";
    public static final String BUNDLE_DATA_FACEBOOK_INFOS_EMAIL = "FACEBOOK_INFOS_EMAIL";
    public static final String BUNDLE_DATA_FACEBOOK_INFOS_GENDER = "FACEBOOK_INFOS_GENDER";
    public static final String BUNDLE_DATA_FACEBOOK_INFOS_FIRSTNAME = "FACEBOOK_INFOS_FIRSTNAME";
    public static final String BUNDLE_DATA_FACEBOOK_INFOS_LATITUDE = "FACEBOOK_INFOS_LATITUDE";
    public static final String BUNDLE_DATA_FACEBOOK_INFOS_LONGITUDE = "FACEBOOK_INFOS_LONGITUDE";


    /**
     * The stored key is "EDIT_MAIL", which differs from the field name.
     */
    public static final String BUNDLE_DATA_EDIT_EMAIL = "EDIT_MAIL";

    /**
     * 100 lies just below the lowest handler navigation code, 101, so the two sets do not overlap.
     */
    public static final int MSG_TYPE_END_IAB_PURCHASE = 100;

    /**
     * The general users result is 0, and the three special lists take 1, 2 and 3.
     */
    public static final int LAST_REGISTERED_WOMEN_RESULT = 1;
    public static final int LAST_REGISTERED_MEN_RESULT = 2;
    public static final int NEW_FOLLOWERS_RESULT = 3;
    public static final int USERS_RESULT = 0;

    public static final int CONTENT_TYPE_PICTURE = 0;
    public static final int CONTENT_TYPE_VIDEO = 1;
    public static final int CONTENT_TYPE_SOUND = 2;

    /**
     * Content types and contact types both use 0, 1 and 2, so a bare value does not tell which
     * group it came from; the caller's context decides.
     */
    public static final int TYPE_CONTACT_BUDDY = 0;
    public static final int TYPE_CONTACT_BLOCKED = 1;
    public static final int TYPE_CONTACT_FOLLOWER = 2;

    public static final int DATING_INFORMATIONS_TYPE_FUN = 1;
    public static final int DATING_INFORMATIONS_TYPE_SERIOUS = 2;
    public static final int DATING_INFORMATIONS_TYPE_ALL = 3;
    /**
     * Dating sex codes use a different encoding from the USER_SEX codes above: a man is 1 here but
     * 0 there, and 3 means both here where USER_SEX uses -1. A value must be converted when it
     * moves between the two schemes.
     */
    public static final int DATING_INFORMATIONS_SEX_MAN = 1;
    public static final int DATING_INFORMATIONS_SEX_WOMAN = 2;
    public static final int DATING_INFORMATIONS_SEX_MAN_WOMAN = 3;

    public static final int MESSAGE_TYPE_PROMO = 10;
    public static final int MESSAGE_TYPE_TEXT = 0;

    public static final int DISPLAY_CHAT_FULL_PROFILE_DESCRIPTION = 0;
    public static final int DISPLAY_CHAT_SHORT_PROFILE_DESCRIPTION = 1;

    /**
     * ALBUM_TYPE_PUBLIC and ALBUM_ORIGIN_CONTENT both equal 2, so one number cannot be read as
     * either without knowing which field it was compared with.
     */
    public static final int ALBUM_TYPE_PRIVATE = 1;
    public static final int ALBUM_TYPE_PUBLIC = 2;
    public static final int ALBUM_ORIGIN_CONTENT = 2;

    public static final int PROFILE_DISTANCE_MAX_DISPLAY = 600;
    public static final int TIPS_WIDGET_NEWMESSAGES = 9;
    public static final int NATIVE_POSITION_NEWMESSAGES = 3;
    /**
     * These ratios are literal floats. They are not computed from the XSIZEDP and YSIZEDP fields,
     * so changing a picture size does not update its ratio.
     */
    public static final float USERS_PICTURE_RATIO_SIZE = 1.4444444F;
    public static final float PP_SWIPE_PICTURE_RATIO_SIZE = 1.6666666F;

    /**
     * REQUIRED_SIZE_PICTURE_IN_DP takes its value from this private field, so it is 200, and
     * changing this field changes the public value too.
     */
    private static final int PICTURE_XSIZEDP = 200;
    public static final int REQUIRED_SIZE_PICTURE_IN_DP = (PICTURE_XSIZEDP);

    /**
     * The extension includes its leading dot, so it can be appended straight to a base name:
     * "photo" plus ".jpg" gives "photo.jpg".
     */
    public static final String PICTURE_EXTENSION = ".jpg";

    // HTTP Response
    public static final int HTTP_RESPONSE_CODE_OK = 0;
    /**
     * These three status values (0, 1, 2) form a separate space from the numbered server error
     * codes below, which range from 142 up to 3908.
     */
    public static final int HTTP_RESPONSE_CODE_FAILURE = 1;
    public static final int HTTP_RESPONSE_NO_CONFIGURATION = 2;

    // HTTP Code
    public static final int HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED = 2001;
    /**
     * Several meanings come as pairs of distinct codes: age not allowed is 2001 and 2015, invalid
     * birthdate is 2002 and 2014, and invalid password is 2007 and 2013. A check written against
     * one code of a pair does not match the other.
     */
    public static final int HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID = 2002;
    public static final int HTTP_RESPONSE_CODE_ERROR_LOGIN_ALREADY_EXIST = 2003;
    public static final int HTTP_RESPONSE_CODE_ERROR_EMAIL_INVALID = 2004;
    public static final int HTTP_RESPONSE_CODE_ERROR_EMAIL_ALREADY_EXIST = 2005;
    public static final int HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_ALREADY_EXIST = 142;
    public static final int HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_ALREADY_MODERATION = 4003;
    public static final int HTTP_RESPONSE_CODE_ERROR_USER_GOPS = 3037;
    public static final int HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_MAX_MEDIA = 4004;
    public static final int HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID = 2007;
    public static final int HTTP_RESPONSE_CODE_ERROR_SEX_INVALID = 2008;
    public static final int HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID_2 = 2013;
    public static final int HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID_2 = 2014;
    public static final int HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED_2 = 2015;
    public static final int HTTP_RESPONSE_CODE_ERROR_ACCOUNT_UNKNOWN = 2033;
    public static final int HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID = 1001;
    public static final int HTTP_RESPONSE_CODE_ERROR_LOGIN_INVALID = 2011;
    public static final int HTTP_RESPONSE_CODE_ERROR_EMAIL_UNKNOWN = 2016;
    public static final int HTTP_RESPONSE_CODE_ERROR_COMMENT_INVALID = 2017;
    public static final int HTTP_RESPONSE_CODE_ERROR_PROFILE_DELETED_BY_USER = 2095;
    public static final int HTTP_RESPONSE_CODE_ERROR_PROFILE_CENSORED = 2096;
    public static final int HTTP_RESPONSE_CODE_ERROR_PROFILE_SUSPENDED = 2098;
    public static final int HTTP_RESPONSE_CODE_ERROR_SUBSCRIPTION_ACCOUNT_INPROGRESS_DELETING = 2035;
    public static final int HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED = 3001;
    public static final int HTTP_RESPONSE_CODE_ERROR_SENDER_INHIBED = 3908;

    // Regexp
    public static final String ACCOUNT_PSEUDO_REGEXP = "^([a-zA-Z0-9]){3,15}$";
    public static final String ACCOUNT_EMAIL_REGEXP = "^(?!.{101})[^\\W][a-zA-Z0-9_.-]+(\\.[a-zA-Z0-9_]+)*\\@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_]+)*\\.[a-zA-Z]{2,4}$";
    /**
     * \w covers letters, digits and underscore, so "pass_12" (7 characters) matches, while
     * "pass-12" fails on the hyphen and a 5-character password fails on length.
     */
    public static final String ACCOUNT_PASSWORD_REGEXP = "^\\w{6,25}$";

    // Service & User informations
    public static final String VIP_PART = "TchatchePass";

    // Messages actions
    public static final int HANDLER_MSG_TYPE_DONE_PERMISSIONS = 201;
    /**
     * Handler message codes sit in separate ranges: 101–114 for navigation, 151–159 for errors,
     * 201–210 for completed steps and 251–253 for view and toast signals. Each value is unique
     * across these groups, and a new code must avoid every number already taken.
     */
    public static final int HANDLER_MSG_TYPE_DONE_CHAT_ACCESS = 202;
    public static final int HANDLER_MSG_TYPE_DONE_LOST_ID_MAIL_PROCESSING = 203;
    public static final int HANDLER_MSG_TYPE_DONE_LOCATION = 204;
    public static final int HANDLER_MSG_TYPE_DONE_DISCONNECT = 205;
    public static final int HANDLER_MSG_TYPE_DONE_LOAD_LOCALIZATION = 206;
    public static final int HANDLER_MSG_TYPE_DONE_LOAD_DEPARTMENTS = 207;
    public static final int HANDLER_MSG_TYPE_DONE_ACCOUNT_CREATED = 209;
    public static final int HANDLER_MSG_TYPE_DONE_PROFILE_STATE = 210;

    /**
     * The generic error, 157, sits inside the specific error range 151–159 rather than at its
     * edge.
     */
    public static final int HANDLER_MSG_TYPE_ERR = 157;
    public static final int HANDLER_MSG_TYPE_ERR_ACTIVATION_ACCOUNT_PROFILE_DELETED = 151;
    public static final int HANDLER_MSG_TYPE_ERR_SUBSCRIPTION_ON_HOLD = 152;
    public static final int HANDLER_MSG_TYPE_ERR_VPN_CONNECTION_ACTIVATED = 153;
    public static final int HANDLER_MSG_TYPE_ERR_DNS_FORBIDDEN = 154;
    public static final int HANDLER_MSG_TYPE_ERR_ADDRESS_IP_BLOCKED = 155;
    public static final int HANDLER_MSG_TYPE_ERR_REDIRECT_GOOGLE_PLAY = 156;
    public static final int HANDLER_MSG_TYPE_ERR_LOST_ID = 158;
    public static final int HANDLER_MSG_TYPE_ERR_MOBILE_ID_BLOCKED = 159;

    public static final int HANDLER_MSG_TYPE_VIEWS_ENABLED = 251;
    public static final int HANDLER_MSG_TYPE_END = 252;
    public static final int HANDLER_MSG_TYPE_TOAST = 253;

    public static final int HANDLER_MSG_TYPE_GO_TO_PERMISSIONS_CHECK = 101;
    public static final int HANDLER_MSG_TYPE_GO_TO_SIGN_IN = 102;
    public static final int HANDLER_MSG_TYPE_GO_TO_SOCIAL_SIGN_IN = 103;
    public static final int HANDLER_MSG_TYPE_GO_TO_MAIN_ACTIVITY = 104;
    public static final int HANDLER_MSG_TYPE_GO_TO_CAPTCHA_RESOLVE = 105;
    public static final int HANDLER_MSG_TYPE_GO_TO_FREE_ACCESS_ACTIVITY = 106;
    public static final int HANDLER_MSG_TYPE_GO_TO_CREATE_SOCIAL_ACCOUNT_ACTIVITY = 107;
    public static final int HANDLER_MSG_TYPE_GO_TO_MENU_ACTIVITY = 108;
    public static final int HANDLER_MSG_TYPE_GO_TO_VIP_ENTRANCE_ACTIVITY = 109;
    public static final int HANDLER_MSG_TYPE_GO_TO_PROFILE_SCREEN = 110;
    public static final int HANDLER_MSG_TYPE_GO_TO_SIGNIN_COMPLETE = 111;
    public static final int HANDLER_MSG_TYPE_GO_TO_LOGIN_AND_CONNECT = 112;
    public static final int HANDLER_MSG_TYPE_GO_TO_SETTINGS_SCREEN = 113;
    public static final int HANDLER_MSG_TYPE_GO_TO_NEW_MESSAGES_SCREEN = 114;
    // Notifications
    public static final int NOTIFICATION_HTTP_REQUEST_FAILURE = 999000;
    /**
     * Notification identifiers all lie between 999000 and 999020. They are not declared in numeric
     * order (999009 comes before 999008), so check for collisions by value when adding one.
     */
    public static final int NOTIFICATION_DIALOGS_UPDATED = 999004;
    public static final int NOTIFICATION_DIALOG_DELETED = 999009;
    public static final int NOTIFICATION_MESSAGE_SENT = 999008;
    public static final int NOTIFICATION_BUDDY_DELETED = 999011;
    public static final int NOTIFICATION_USERS_CONNECTED_COUNTER = 999014;
    public static final int NOTIFICATION_REFRESH_INTERSTITIEL = 999015;
    public static final int NOTIFICATION_ACTIVATION_ALERT_DIALOG = 999016;

    // Notifications - Captcha validation result
    public static final int NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_LOSTID = 999017;
    /**
     * Each captcha flow has its own result identifier, 999017 to 999020, so a receiver tells from
     * the value alone which flow the validation came from.
     */
    public static final int NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_CUSTOMER_CONTACT = 999018;
    public static final int NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_RA = 999019;

    public static final int NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_CREATE_ACCOUNT = 999020;

    // Events
    public static final String NEW_MSGS_EVENT = "com.m123.chat.android.library.NewMessageEvent";
    /**
     * Event names are full dotted strings, and matching compares the whole string, so a receiver
     * must use exactly these literals.
     */
    public static final String DIALOG_DELETE_EVENT = "com.m123.chat.android.library.DialogDeletedEvent";
    public static final String ALBUM_CONTENT_SELECTED_EVENT = "com.m123.chat.android.library.AlbumContentSelectedEvent";
    public static final String UPDATE_BUDDY_EVENT = "com.m123.chat.android.library.UpdateBuddyEvent";
    public static final String UPDATE_CHAT_ADAPTER_EVENT = "com.m123.chat.android.library.UpdateChatMessageAdapterEvent";
    public static final String SOUND_UPLOADED_EVENT = "com.m123.chat.android.library.SoundUploadedEvent";
    // fonts
    public static final String PATH_CUSTOM_FONT = "fonts/font.ttf";

    public static final String GOOGLE_PLAY_APP_CHECK_LOGIN = "gappcheck";
    /**
     * Both prefixes end in "id=", so a package name is appended directly to complete them. The
     * first uses the market: scheme handled by the Google Play app; the second is the equivalent
     * web address.
     */
    public static final String GOOGLEPLAY_APP = "market://details?id=";
    public static final String GOOGLEPLAY_URL_APP = "https://play.google.com/store/apps/details?id=";
    /**
     * {sku} and {package} are literal placeholder text that must be replaced, for example with
     * String.replace, before the address is opened.
     */
    public static final String GOOGLEPLAY_URL_SUBSCRIPTION = "https://play.google.com/store/account/subscriptions?sku={sku}&package={package}";
    /**
     * The value ends in "hl=", so a language code is appended to choose the page language.
     */
    public static final String GOOGLEPLAY_URL_UNSUBSCRIPTION_DETAIL = "https://support.google.com/googleplay/answer/7018481?hl=";

    // Others
    public static final int IDENTIFIANT_USERNAME_LOST = 1;
    public static final int IDENTIFIANT_PASSWORD_LOST = 2;
    /**
     * These action codes sit next to the upload error codes 4003 and 4004, but they belong to a
     * different group and are never compared with server responses in this class.
     */
    public static final int ACTION_CREATE_SOCIAL_ACCOUNT = 4001;
    public static final int ACTION_VIP_ENTRANCE = 4002;
    /**
     * Scroll directions and screen names are compared as strings, so callers need equals rather
     * than ==.
     */
    public static final String SCROLL_DIRECTION_UP = "UP";
    public static final String SCROLL_DIRECTION_DOWN = "DOWN";
    public static final String SCREEN_MSGS = "MESSAGES";
    public static final String SCREEN_SETTINGS = "SETTINGS";
    public static final String SCREEN_PROFILE = "PROFILE";
    public static final String SCREEN_CHAT = "CHAT";
    public static final String PARTNER_USERS_PRELOAD = "https://www.chatsite.example/prelprofiles.json";
    /**
     * The HTTP date pattern gives eight digits, year then month then day, with no separators. In
     * the time pattern, HH is the 24-hour field and mm is minutes, and the pattern carries no time
     * zone.
     */
    public static final SimpleDateFormat HTTP_DATE_FORMATER = new SimpleDateFormat("yyyyMMdd");
    public static final SimpleDateFormat HTTP_TIME_FORMATER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    public static final SimpleDateFormat HTTP_BIRTHDATE_FORMATER = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Only the display formatter names a locale, and Locale.getDefault() is read once when the
     * class loads, so a later change of the default locale does not affect it.
     */
    public static final SimpleDateFormat DISPLAY_BIRTHDATE_FORMATER = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    public static final int MEDIA_BOT_I = 105;

    // Deep Link
    public static final String DL_PARAM_USER_GUID = "ug";
    /**
     * Deep-link parameters use short keys: "ug", "nn", "tg" and "sc".
     */
    public static final String DL_PARAM_NOTIF_NAME = "nn";
    public static final String DL_PARAM_TARGET = "tg";
    /**
     * "sc" is the parameter key, and the GO_TO_SCREEN_* codes that follow are the short values
     * paired with it, for example "nm" for new messages and "pro" for profile.
     */
    public static final String DL_PARAM_GO_TO_SCREEN = "sc";
    public static final String DL_PARAM_GO_TO_SCREEN_NEW_MESSAGES = "nm";
    public static final String DL_PARAM_GO_TO_SCREEN_LAST_REGISTERED_WOMEN = "lrw";
    public static final String DL_PARAM_GO_TO_SCREEN_LAST_REGISTERED_MEN = "lrm";
    public static final String DL_PARAM_GO_TO_SCREEN_LAST_FOLLOWERS = "fol";
    public static final String DL_PARAM_GO_TO_SCREEN_VIP_LOGIN = "cnt";
    public static final String DL_PARAM_GO_TO_SCREEN_SETTINGS_ALBUMS = "stal";
    public static final String DL_PARAM_GO_TO_SCREEN_SETTINGS_PROFILE = "stp";
    public static final String DL_PARAM_GO_TO_SCREEN_SETTINGS_DATING = "std";
    public static final String DL_PARAM_GO_TO_SCREEN_SETTINGS_ACCOUNT = "sta";
    public static final String DL_PARAM_GO_TO_SCREEN_PROFILE = "pro";
    public static final String DL_PARAM_GO_TO_SCREEN_ADVANTAGES = "adv";
}
