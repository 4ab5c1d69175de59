/*
 * Static helpers that turn chat app activity and account state into Firebase Analytics events and
 * user properties; the class holds no state of its own, only the constant event names, parameter
 * keys and property values. The track methods build a Bundle from their arguments or from stored
 * search preferences and pass it to logEvent on the supplied FirebaseAnalytics. The update methods
 * work out a string value from the current User, the installed package or the Manager's
 * subscriptions and route it through updateUserProperty, which skips null or empty names and
 * values. updateUserAccountProperties reads the user once from the Manager and calls
 * updateUserAccountProperty once for each of eight account keys. trackScreenView also fires an
 * in-app messaging trigger named after the screen.
 */
package com.m123.chat.android.library.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;

public class AnalyticsUtils {
    // User properties
    static final String FIREBASE_USER_PROPERTY_APP_VERSION = "user_app_version";
    public static final String FIREBASE_USER_PROPERTY_AGE = "user_age";
    /**
     * Values for user_gender; updateUserAccountProperty maps sex code 0 to male and any other code
     * to female.
     */
    public static final String FIREBASE_USER_VALUE_GENDER_FEMALE = "female";
    public static final String FIREBASE_USER_VALUE_GENDER_MALE = "male";
    public static final String FIREBASE_USER_PROPERTY_GENDER = "user_gender";
    public static final String FIREBASE_USER_PROPERTY_COUNTRY = "user_country";
    public static final String FIREBASE_USER_PROPERTY_DEPARTMENT = "user_department";
    public static final String FIREBASE_USER_PROPERTY_WITH_PHOTO = "user_with_photo";
    public static final String FIREBASE_USER_PROPERTY_WITH_COMMENT = "user_with_comment";
    /**
     * Values for user_dating_gender join the user's own gender with the gender sought, so a male
     * user seeking both gives male_both and a female user seeking men gives female_male.
     */
    public static final String FIREBASE_USER_PROPERTY_DATING_GENDER = "user_dating_gender";
    public static final String FIREBASE_USER_VALUE_DATING_GENDER_MALE_BOTH = "male_both";
    public static final String FIREBASE_USER_VALUE_DATING_GENDER_MALE_FEMALE = "male_female";
    public static final String FIREBASE_USER_VALUE_DATING_GENDER_FEMALE_BOTH = "female_both";
    public static final String FIREBASE_USER_VALUE_DATING_GENDER_FEMALE_FEMALE = "female_female";
    public static final String FIREBASE_USER_VALUE_DATING_GENDER_MALE_MALE = "male_male";
    public static final String FIREBASE_USER_VALUE_DATING_GENDER_FEMALE_MALE = "female_male";
    /**
     * Values for user_dating_type; they are chosen from the user's service type and, for service
     * types 2 and 3, from the dating type code.
     */
    public static final String FIREBASE_USER_PROPERTY_DATING_TYPE = "user_dating_type";
    public static final String FIREBASE_USER_VALUE_DATING_TYPE_CHAT = "chat";
    public static final String FIREBASE_USER_VALUE_DATING_TYPE_CHAT_SERIOUS = "chat_serious";
    public static final String FIREBASE_USER_VALUE_DATING_TYPE_CHAT_FUN = "chat_fun";
    public static final String FIREBASE_USER_VALUE_DATING_TYPE_SERIOUS = "serious";
    public static final String FIREBASE_USER_VALUE_DATING_TYPE_FUN = "fun";
    public static final String FIREBASE_USER_VALUE_DATING_TYPE_SERIOUS_FUN = "serious_fun";
    public static final String FIREBASE_USER_VALUE_DATING_TYPE_ALL = "all";
    /**
     * Values for user_advantages_sub; when there is no premium subscription, several of these can
     * be joined by single spaces into one property value, such as "directcall topmessage".
     */
    public static final String FIREBASE_USER_PROPERTY_ADVANTAGES_SUBSCRIPTION = "user_advantages_sub";
    public static final String FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_PREMIUM = "premium";
    public static final String FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_DIRECTCALL = "directcall";
    public static final String FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_TOPMESSAGE = "topmessage";
    public static final String FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_NOPUB = "nopub";
    public static final String FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_NOPUB_FROM_CMP_DATAWALL = "nopub_from_CMPDataWall";
    public static final String FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_PREMIUM_FROM_CMP_DATAWALL = "premium_from_CMPDataWall";
    // Events
    public static final String FIREBASE_EVENT_RATING_REVIEW = "rating";
    /**
     * Integer parameter carrying the rating given, sent with the rating event.
     */
    public static final String FIREBASE_EVENT_RATING_REVIEW_PARAM_VALUE = "rating_value";
    public static final String FIREBASE_EVENT_FREE_ACCESS = "free_access";
    public static final String FIREBASE_EVENT_USERS_CLICK = "users_click";
    /**
     * Integer parameter holding the users count; trackUsersEvent attaches it to both users_click
     * and searched_users_click.
     */
    public static final String FIREBASE_EVENT_USERS_PARAM_ITEM_MAX = "item_max";
    public static final String FIREBASE_EVENT_CHAT_PROFILE = "chat_profile";
    /**
     * Integer parameter carrying the swipe count for the chat_profile event.
     */
    public static final String FIREBASE_EVENT_CHAT_PROFILE_PARAM_SWIPE_COUNT = "chat_profile_swipe_count";
    public static final String FIREBASE_EVENT_SETTINGS_BIRTHDATE_CHANGE = "settings_birthdate_change";
    public static final String FIREBASE_EVENT_SETTINGS_PICTURE_ADD = "settings_picture_add";
    public static final String FIREBASE_EVENT_SETTINGS_DEPARTMENT_CHANGE = "settings_department_change";
    public static final String FIREBASE_EVENT_SETTINGS_ACCOUNT_DELETE = "settings_account_delete";
    public static final String FIREBASE_EVENT_VOICE_MESSAGE_SENT = "voice_msg_sent";
    public static final String FIREBASE_EVENT_VOICE_MESSAGE_LISTENED = "voice_msg_listened";
    public static final String FIREBASE_EVENT_FORBIDDEN_ACCESS_VPN = "forbidden_access_vpn";
    public static final String FIREBASE_EVENT_FORBIDDEN_ACCESS_AD_BLOCKER = "forbidden_access_ad_blocker";
    public static final String FIREBASE_EVENT_FORBIDDEN_ACCESS_LEGACY_ANDROID_VERSION = "forbidden_access_legacy_android_version";
    public static final String FIREBASE_EVENT_APP_FOREGROUND = "foreground";
    public static final String FIREBASE_EVENT_APP_BACKGROUND = "background";
    /**
     * Parameter keys of the standard SEARCH event, one for each stored search criterion that
     * trackSearchCriteriaEvent reads.
     */
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER = "search_criterion_gender";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER_VALUE_MALE = "male";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER_VALUE_FEMALE = "female";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER_VALUE_BOTH = "both";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER_VALUE_UNDEFINED = "undefined";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_NEARBY = "search_criterion_nearby";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_COUNTRY_AND_DEPARTMENT = "search_criterion_country_department";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_COUNTRY = "search_criterion_country";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DEPARTMENTS = "search_criterion_departments";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_AGE_MIN = "search_criterion_age_min";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_AGE_MAX = "search_criterion_age_max";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_TYPE = "search_criterion_dating_type";
    /**
     * These dating values are the same strings as the user_dating_type values, so search criteria
     * and account properties can be compared directly.
     */
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_CHAT = "chat";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_CHAT_SERIOUS = "chat_serious";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_CHAT_FUN = "chat_fun";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_SERIOUS = "serious";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_FUN = "fun";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_SERIOUS_FUN = "serious_fun";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_ALL = "all";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_PHOTO = "search_criterion_photo";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_ALBUM = "search_criterion_album";
    // Event onSignUp
    public static final String FIREBASE_EVENT_SIGN_UP_METHOD_BY_MAIL = "email";
    public static final String FIREBASE_EVENT_SIGN_UP_METHOD_BY_GOOGLE = "google";
    public static final String FIREBASE_EVENT_SIGN_UP_METHOD_BY_FACEBOOK = "facebook";
    public static final String FIREBASE_EVENT_MESSAGES_FILTERING_FORM = "messages_filtering_form";
    // Event onLogin
    public static final String FIREBASE_EVENT_LOGIN_METHOD_BY_GOOGLE_CONNECTION = "google";
    public static final String FIREBASE_EVENT_LOGIN_METHOD_BY_FACEBOOK_CONNECTION = "facebook";
    public static final String FIREBASE_EVENT_LOGIN_METHOD_BY_AUTO_LOGIN = "auto_login";
    public static final String FIREBASE_EVENT_LOGIN_METHOD_BY_FREE_ACCESS = "free_access";
    public static final String FIREBASE_EVENT_LOGIN_METHOD_BY_LOGIN_SCREEN = "screen_login";
    public static final String FIREBASE_EVENT_SEARCHED_USERS_CLICK = "searched_users_click";
    // Advantages incentive events
    public static final String FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_DIRECTCALL = "adv_incentive_chat_msg_dc";
    public static final String FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_TOPMESSAGE_FEATURE_PRIORITY = "adv_incentive_chat_msg_tm_priority";
    public static final String FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_TOPMESSAGE_FEATURE_READ = "adv_incentive_chat_msg_tm_read";
    public static final String FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_NOPUB = "adv_incentive_chat_msg_np";
    public static final String FIREBASE_EVENT_PROFILE_CALL_BUTTON = "profile_call_button";
    // Screen names
    public static final String FIREBASE_SCREEN_NAME_CONTACTS = "Contacts";
    public static final String FIREBASE_SCREEN_NAME_MAP = "Map";
    public static final String FIREBASE_SCREEN_NAME_PROFILE = "Profile";
    public static final String FIREBASE_SCREEN_NAME_NEW_MSGS = "New Messages";
    public static final String FIREBASE_SCREEN_NAME_SEARCH = "Search";
    public static final String FIREBASE_SCREEN_NAME_SEARCHED_USERS = "SearchedUsers";
    public static final String FIREBASE_SCREEN_NAME_DIALOGS = "Conversations";
    public static final String FIREBASE_SCREEN_NAME_CHAT = "Chat";
    public static final String FIREBASE_SCREEN_NAME_PROFILE_PICTURE_SWIPE = "ProfilePictureSwipe";
    public static final String FIREBASE_SCREEN_NAME_SETTINGS = "Settings";
    public static final String FIREBASE_SCREEN_NAME_SETTINGS_PROFILE = "Profile Settings";
    public static final String FIREBASE_SCREEN_NAME_CREATE_ACCOUNT = "Create Account";
    public static final String FIREBASE_SCREEN_NAME_CREATE_ACCOUNT_FB = "Create Account (FB)";
    public static final String FIREBASE_SCREEN_NAME_CREATE_ACCOUNT_GOOGLE = "Create Account (G)";
    public static final String FIREBASE_SCREEN_NAME_ABOUT = "About";
    public static final String FIREBASE_SCREEN_NAME_ADVANTAGES = "Advantages";
    public static final String FIREBASE_SCREEN_NAME_MESSAGES_FILTERING = "Messages filtering";
    public static final String FIREBASE_SCREEN_NAME_INTENT_FORWARDING = "IntentForwarding";
    public static final String FIREBASE_SCREEN_NAME_FREE_ACCESS = "Free access";
    public static final String FIREBASE_SCREEN_NAME_LOGIN = "Log in";
    public static final String FIREBASE_SCREEN_NAME_VOICE_RECORD = "Voice Record";
    public static final String FIREBASE_SCREEN_NAME_LOVE_COMPATIBILITY = "Love compatibility";
    public static final String FIREBASE_SCREEN_NAME_GIFT = "Gift";

    /**
     * Logs at most one parameterless event, picked by a fixed priority: direct call, then top
     * message priority, then top message read, then no-pub, then profile call button. If the
     * priority and read flags are both true, only the priority event is logged; if every flag is
     * false, nothing is logged and pFirebaseAnalytics is never touched.
     */
    public static void trackAdvantagesIncentive(FirebaseAnalytics pFirebaseAnalytics,
                                                boolean pIsDirectCallScreenOpen,
                                                boolean pIsTopMessagePriorityButtonClicked,
                                                boolean pIsTopMessageReadButtonClicked,
                                                boolean pIsNoPubScreenOpen,
                                                boolean pIsProfilePushCallClicked) {
        String eventName = null;
        if (pIsDirectCallScreenOpen) {
            eventName = (FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_DIRECTCALL);
        } else if (pIsTopMessagePriorityButtonClicked) {
            eventName = (FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_TOPMESSAGE_FEATURE_PRIORITY);
        } else if (pIsTopMessageReadButtonClicked) {
            eventName = (FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_TOPMESSAGE_FEATURE_READ);
        } else if (pIsNoPubScreenOpen) {
            eventName = (FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_NOPUB);
        } else if (pIsProfilePushCallClicked) {
             eventName = (FIREBASE_EVENT_PROFILE_CALL_BUTTON);
        }
        // A null name means no flag was set, so the call to logEvent is skipped.
        if (eventName != null) {
            pFirebaseAnalytics.logEvent(eventName, null);
        }
    }

    /**
     * The bundle is built in every case, but the event is dropped silently when pFirebaseAnalytics
     * is null; a swipe count of 0 is still sent.
     */
    public static void trackChatProfileEvent(FirebaseAnalytics pFirebaseAnalytics, int pSwipeCount) {
        Bundle bundle = new Bundle();
        bundle.putInt(FIREBASE_EVENT_CHAT_PROFILE_PARAM_SWIPE_COUNT, pSwipeCount);
        if (pFirebaseAnalytics != null) {
            pFirebaseAnalytics.logEvent(FIREBASE_EVENT_CHAT_PROFILE, bundle);
        }
    }

    /**
     * Logs one forbidden-access event, with VPN taking precedence over ad blocker and ad blocker
     * over legacy Android version; with all three flags false nothing is logged.
     */
    public static void trackForbiddenAccessEvent(FirebaseAnalytics pFirebaseAnalytics,
                                                 boolean pIsVpnUsed,
                                                 boolean pIsAdBlockerUsed,
                                                 boolean pIsLegacyAndroidVersionUsed) {
        String eventName = null;
        if (pIsVpnUsed) {
            eventName = (FIREBASE_EVENT_FORBIDDEN_ACCESS_VPN);
        } else if (pIsAdBlockerUsed) {
            eventName = (FIREBASE_EVENT_FORBIDDEN_ACCESS_AD_BLOCKER);
        } else if (pIsLegacyAndroidVersionUsed) {
            eventName = (FIREBASE_EVENT_FORBIDDEN_ACCESS_LEGACY_ANDROID_VERSION);
        }
        // TextUtils.isEmpty is true for null, so when no flag matched no event is sent and
        // pFirebaseAnalytics may be null here.
        if (!TextUtils.isEmpty(eventName)) {
            pFirebaseAnalytics.logEvent(eventName, null);
        }
    }

    /**
     * Sends foreground when pIsOnForeground is true and background otherwise, with no parameters;
     * pFirebaseAnalytics must be non-null because it is called directly.
     */
    public static void trackLifecycleEvent(FirebaseAnalytics pFirebaseAnalytics, boolean pIsOnForeground) {
        pFirebaseAnalytics.logEvent((pIsOnForeground ? FIREBASE_EVENT_APP_FOREGROUND : FIREBASE_EVENT_APP_BACKGROUND), null);
    }

    /**
     * Logs the standard LOGIN event with the method string as its METHOD parameter; callers are
     * expected to pass one of the FIREBASE_EVENT_LOGIN_METHOD_* values.
     */
    public static void trackLoginEvent(FirebaseAnalytics pFirebaseAnalytics, String pLoginMethod) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, pLoginMethod);
        pFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    /**
     * Parameterless event for the messages filtering form; pFirebaseAnalytics must be non-null.
     */
    public static void trackMessagesFilteringFormListenedEvent(FirebaseAnalytics pFirebaseAnalytics) {
        pFirebaseAnalytics.logEvent(FIREBASE_EVENT_MESSAGES_FILTERING_FORM, null);
    }

    /**
     * Sends the rating as an int parameter, unchanged and with no range check.
     */
    public static void trackRatingEvent(FirebaseAnalytics pFirebaseAnalytics, int pRating) {
        Bundle bundle = new Bundle();
        bundle.putInt(FIREBASE_EVENT_RATING_REVIEW_PARAM_VALUE, pRating);
        pFirebaseAnalytics.logEvent(FIREBASE_EVENT_RATING_REVIEW, bundle);
    }

    /**
     * Logs the standard SCREEN_VIEW event with both the screen name and the class, then fires an
     * in-app messaging trigger keyed by the same screen name, so campaigns can be tied to the
     * FIREBASE_SCREEN_NAME_* strings.
     */
    public static void trackScreenView(FirebaseAnalytics pFirebaseAnalytics, String pScreenName, String pScreenClass) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, pScreenName);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, pScreenClass);
        pFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        FirebaseInAppMessaging.getInstance().triggerEvent(pScreenName);
    }

    /**
     * Builds one SEARCH event from the criteria saved in AppPreferences and sends it; nothing is
     * taken from the current search screen, so the preferences must already hold the criteria to
     * report.
     */
    public static void trackSearchCriteriaEvent(FirebaseAnalytics pFirebaseAnalytics, AppPreferences pAppPreferences) {
        Bundle bundle = new Bundle();
        // Gender
        String gender = null;
        // The sex criterion is stored as a string and parsed here, so a missing or non-numeric
        // value makes Integer.parseInt throw and no event is sent. Codes map as 0 to male, 1 to
        // female, -1 to both, and any other number, such as 2, to undefined.
        switch (Integer.parseInt(pAppPreferences.getStringPrefs("PREFERENCES_CRITERIA_SEX"))) {
            case 0:
                gender = FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER_VALUE_MALE;
                break;
            case 1:
                gender = FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER_VALUE_FEMALE;
                break;
            case -1:
                gender = FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER_VALUE_BOTH;
                break;
            default:
                gender = FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER_VALUE_UNDEFINED;
        }
        bundle.putString(FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER, gender);
        // By distance
        bundle.putBoolean(FIREBASE_EVENT_SEARCH_PARAM_BY_NEARBY, pAppPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_BYDISTANCE"));
        // Country and department
        bundle.putBoolean(FIREBASE_EVENT_SEARCH_PARAM_BY_COUNTRY_AND_DEPARTMENT, pAppPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_BYCOUNTRYANDDPT"));
        // Country
        bundle.putString(FIREBASE_EVENT_SEARCH_PARAM_BY_COUNTRY, pAppPreferences.getStringPrefs("PREFERENCES_CRITERIA_COUNTRY_IOS3"));
        // Departments
        bundle.putString(FIREBASE_EVENT_SEARCH_PARAM_BY_DEPARTMENTS, pAppPreferences.getStringPrefs("PREFERENCES_CRITERIA_DEPARTMENT_IDENTIFIER"));
        // Age min/max
        bundle.putInt(FIREBASE_EVENT_SEARCH_PARAM_BY_AGE_MIN, pAppPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINAGE"));
        bundle.putInt(FIREBASE_EVENT_SEARCH_PARAM_BY_AGE_MAX, pAppPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXAGE"));
        // Dating type
        String datingType = null;
        // The dating type depends on two codes: service type 1 gives chat whatever the criteria
        // type, while 2 and 3 combine with criteria type 1, 2 or 3. For example, service 3 with
        // criteria 2 gives chat_serious, and service 2 with criteria 3 gives serious_fun.
        int serviceType = pAppPreferences.getIntPrefs("PREFERENCES_SERVICE_TYPE");
        int criteriaType = pAppPreferences.getIntPrefs("PREFERENCES_CRITERIA_TYPE");
        // A service type outside 1 to 3, or a criteria type outside 1 to 3 under service 2 or 3,
        // leaves datingType null.
        switch (serviceType) {
            case 1:
                datingType = FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_CHAT;
                break;
            case 2:
                if (criteriaType == 1) {
                    datingType = FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_FUN;
                } else if (criteriaType == 2) {
                    datingType = FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_SERIOUS;
                } else if (criteriaType == 3) {
                    datingType = FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_SERIOUS_FUN;
                }
                break;
            case 3:
                if (criteriaType == 1) {
                    datingType = FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_CHAT_FUN;
                } else if (criteriaType == 2) {
                    datingType = FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_CHAT_SERIOUS;
                } else if (criteriaType == 3) {
                    datingType = FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_ALL;
                }
                break;
        }
        // When no dating type was derived, the key is left out of the bundle instead of being sent
        // empty.
        if (!TextUtils.isEmpty(datingType)) {
            bundle.putString(FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_TYPE, datingType);
        }
        // withProfilePicture
        bundle.putBoolean(FIREBASE_EVENT_SEARCH_PARAM_BY_PHOTO, pAppPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_PROFIL_PICTURE"));
        // withAlbum
        bundle.putBoolean(FIREBASE_EVENT_SEARCH_PARAM_BY_ALBUM, pAppPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_NLY_WITH_ALBUMS"));
        pFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
    }

    /**
     * Logs the standard SIGN_UP event with the method string as its METHOD parameter, normally one
     * of the FIREBASE_EVENT_SIGN_UP_METHOD_* values.
     */
    public static void trackSignupEvent(FirebaseAnalytics pFirebaseAnalytics, String pSignupMethod) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, pSignupMethod);
        pFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
    }

    /**
     * Only users_click and searched_users_click are accepted; any other name, null included, is
     * ignored without logging. The count goes into item_max, so a call with users_click and 25
     * logs users_click with item_max 25.
     */
    public static void trackUsersEvent(FirebaseAnalytics pFirebaseAnalytics, String pEventName, int pUsersCount) {
        if (TextUtils.equals(pEventName, FIREBASE_EVENT_USERS_CLICK) || TextUtils.equals(pEventName, FIREBASE_EVENT_SEARCHED_USERS_CLICK)) {
            Bundle bundle = new Bundle();
            bundle.putInt(FIREBASE_EVENT_USERS_PARAM_ITEM_MAX, pUsersCount);
            pFirebaseAnalytics.logEvent(pEventName, bundle);
        }
    }

    /**
     * Parameterless event for a voice message being played; pFirebaseAnalytics must be non-null.
     */
    public static void trackVoiceMessageListenedEvent(FirebaseAnalytics pFirebaseAnalytics) {
        pFirebaseAnalytics.logEvent(FIREBASE_EVENT_VOICE_MESSAGE_LISTENED, null);
    }

    /**
     * Parameterless event for a voice message being sent; pFirebaseAnalytics must be non-null.
     */
    public static void trackVoiceMessageSentEvent(FirebaseAnalytics pFirebaseAnalytics) {
        pFirebaseAnalytics.logEvent(FIREBASE_EVENT_VOICE_MESSAGE_SENT, null);
    }

    /**
     * Reads the current user from the Manager once and, if there is one, refreshes each of the
     * eight account properties in turn. Each property is handled in its own call with its own
     * exception catch, so a failure on one does not stop the ones after it. With no user, nothing
     * is changed.
     */
    public static void updateUserAccountProperties(FirebaseAnalytics pFirebaseAnalytics, Manager pManager) {
        User user = pManager.getUser();
        if (user != null) {
            updateUserAccountProperty(pFirebaseAnalytics, user, FIREBASE_USER_PROPERTY_AGE);
            updateUserAccountProperty(pFirebaseAnalytics, user, FIREBASE_USER_PROPERTY_GENDER);
            updateUserAccountProperty(pFirebaseAnalytics, user, FIREBASE_USER_PROPERTY_COUNTRY);
            updateUserAccountProperty(pFirebaseAnalytics, user, FIREBASE_USER_PROPERTY_DEPARTMENT);
            updateUserAccountProperty(pFirebaseAnalytics, user, FIREBASE_USER_PROPERTY_WITH_PHOTO);
            updateUserAccountProperty(pFirebaseAnalytics, user, FIREBASE_USER_PROPERTY_WITH_COMMENT);
            updateUserAccountProperty(pFirebaseAnalytics, user, FIREBASE_USER_PROPERTY_DATING_GENDER);
            updateUserAccountProperty(pFirebaseAnalytics, user, FIREBASE_USER_PROPERTY_DATING_TYPE);
        }
    }

    /**
     * Works out the value for a single account property key and sets it only when the result is
     * non-empty. An unknown key, a null argument or an unmatched code leaves propertyValue null,
     * so nothing is sent and any value set earlier stays as it was.
     */
    public static void updateUserAccountProperty(FirebaseAnalytics pFirebaseAnalytics, User pUser, String pUserPropertyName) {
        String propertyValue = null;
        try {
            if (pFirebaseAnalytics != null && pUser != null && !TextUtils.isEmpty(pUserPropertyName)) {
                switch (pUserPropertyName) {
                    case FIREBASE_USER_PROPERTY_AGE:
                        // An age of 0 or below is treated as unknown and not reported.
                        if (pUser.getAge() > 0) {
                            propertyValue = Integer.toString(pUser.getAge());
                        }
                        break;
                    case FIREBASE_USER_PROPERTY_GENDER:
                        // Sex code 0 gives male and any other code gives female, so this property
                        // is always set for a non-null user.
                        propertyValue = (pUser.getSex() == 0 ? FIREBASE_USER_VALUE_GENDER_MALE : FIREBASE_USER_VALUE_GENDER_FEMALE);
                        break;
                    case FIREBASE_USER_PROPERTY_COUNTRY:
                        if (!TextUtils.isEmpty(pUser.getCountry())) {
                            propertyValue = pUser.getCountry();
                        }
                        break;
                    case FIREBASE_USER_PROPERTY_DEPARTMENT:
                        if (!TextUtils.isEmpty(pUser.getDepartment())) {
                            propertyValue = (pUser.getDepartment());
                        }
                        break;
                    case FIREBASE_USER_PROPERTY_WITH_PHOTO:
                        // Reported as the string "true" whenever getContent returns non-null and
                        // "false" otherwise, so this property is always sent.
                        propertyValue = (pUser.getContent() != null ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
                        break;
                    case FIREBASE_USER_PROPERTY_WITH_COMMENT:
                        // The comment counts as present only when it is non-null and not empty.
                        propertyValue = (!TextUtils.isEmpty(pUser.getComment()) ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
                        break;
                    case FIREBASE_USER_PROPERTY_DATING_GENDER:
                        DatingInformations datingInformations = pUser.getDatingInformations();
                        // The null check is needed because the switch below unboxes the Integer
                        // and would throw on null. Code 3 maps to the _both values, 1 to _male and
                        // 2 to _female, prefixed by the user's own gender. For example, sex 1 with
                        // dating sex 2 gives female_female, and any other code leaves the property
                        // unset.
                        if (datingInformations != null && datingInformations.getSex() != null) {
                            switch (datingInformations.getSex()) {
                                case 3:
                                    propertyValue = (pUser.getSex() == 0 ? FIREBASE_USER_VALUE_DATING_GENDER_MALE_BOTH : FIREBASE_USER_VALUE_DATING_GENDER_FEMALE_BOTH);
                                    break;
                                case 1:
                                    propertyValue = (pUser.getSex() == 0 ? FIREBASE_USER_VALUE_DATING_GENDER_MALE_MALE : FIREBASE_USER_VALUE_DATING_GENDER_FEMALE_MALE);
                                    break;
                                case 2:
                                    propertyValue = (pUser.getSex() == 0 ? FIREBASE_USER_VALUE_DATING_GENDER_MALE_FEMALE : FIREBASE_USER_VALUE_DATING_GENDER_FEMALE_FEMALE);
                                    break;
                            }
                        }
                        break;
                    case FIREBASE_USER_PROPERTY_DATING_TYPE:
                        // Service type 1 gives chat without looking at the dating information,
                        // while service types 2 and 3 need a non-null dating type code of 1, 2 or
                        // 3. For example, service 2 with type 3 gives serious_fun, and service 3
                        // with type 1 gives chat_fun.
                        switch (pUser.getServiceType()) {
                            case 1:
                                propertyValue = FIREBASE_USER_VALUE_DATING_TYPE_CHAT;
                                break;
                            case 2:
                                DatingInformations datingInformations2 = pUser.getDatingInformations();
                                if (datingInformations2 != null && datingInformations2.getType() != null) {
                                    switch (datingInformations2.getType()) {
                                        case 1:
                                            propertyValue = FIREBASE_USER_VALUE_DATING_TYPE_FUN;
                                            break;
                                        case 2:
                                            propertyValue = FIREBASE_USER_VALUE_DATING_TYPE_SERIOUS;
                                            break;
                                        case 3:
                                            propertyValue = FIREBASE_USER_VALUE_DATING_TYPE_SERIOUS_FUN;
                                            break;
                                    }
                                }
                                break;
                            case 3:
                                DatingInformations datingInformations3 = pUser.getDatingInformations();
                                if (datingInformations3 != null && datingInformations3.getType() != null) {
                                    switch (datingInformations3.getType()) {
                                        case 1:
                                            propertyValue = FIREBASE_USER_VALUE_DATING_TYPE_CHAT_FUN;
                                            break;
                                        case 2:
                                            propertyValue = FIREBASE_USER_VALUE_DATING_TYPE_CHAT_SERIOUS;
                                            break;
                                        case 3:
                                            propertyValue = FIREBASE_USER_VALUE_DATING_TYPE_ALL;
                                            break;
                                    }
                                }
                                break;
                        }
                        break;
                }
            }
            // Only non-empty values reach updateUserProperty; any exception thrown while reading
            // the user is caught below and just leaves the property unchanged.
            if (!TextUtils.isEmpty(propertyValue)) {
                updateUserProperty(pFirebaseAnalytics, pUserPropertyName, propertyValue);
            }
        } catch (Exception exception) { }
    }

    /**
     * Looks up the named package through the application's PackageManager and stores its
     * versionName as user_app_version. An unknown package name throws NameNotFoundException, which
     * is caught, so nothing is set; a null versionName is dropped by updateUserProperty.
     */
    public static void updateUserAppVersionProperties(FirebaseAnalytics pFirebaseAnalytics, String pAppPackageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = ChatApplication.getInstance().getPackageManager().getPackageInfo(pAppPackageName, 0);
        } catch (PackageManager.NameNotFoundException exception) { }
        if (packageInfo != null) {
            updateUserProperty(pFirebaseAnalytics, FIREBASE_USER_PROPERTY_APP_VERSION, packageInfo.versionName);
        }
    }

    /**
     * The single place that calls setUserProperty; it skips the call when the analytics instance
     * is null or when the name or value is null or empty, so callers can pass derived values
     * without checking them first.
     */
    public static void updateUserProperty(FirebaseAnalytics pFirebaseAnalytics, String pUserPropertyName, String pUserPropertyValue) {
        if (pFirebaseAnalytics != null && !TextUtils.isEmpty(pUserPropertyName) && !TextUtils.isEmpty(pUserPropertyValue)) {
            pFirebaseAnalytics.setUserProperty(pUserPropertyName, pUserPropertyValue);
        }
    }

    /**
     * Same as the three-argument overload, with the CMP data wall flag set to false, so the plain
     * premium and nopub values are used.
     */
    public static void updateUserSubscriptionsProperties(FirebaseAnalytics pFirebaseAnalytics, Manager pManager) {
        updateUserSubscriptionsProperties(pFirebaseAnalytics, pManager, false);
    }

    /**
     * Premium is checked first and, when it is active, is reported alone. Otherwise direct call,
     * top message and no-pub are appended in that order, separated by spaces; for example, voice
     * and NA subscriptions with pFromCmpDataWall true give "directcall nopub_from_CMPDataWall".
     * The flag changes only the premium and no-pub values.
     */
    public static void updateUserSubscriptionsProperties(FirebaseAnalytics pFirebaseAnalytics, Manager pManager, boolean pFromCmpDataWall) {
        String subscriptions = null;
        if (pManager.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID))) {
            subscriptions = (pFromCmpDataWall ? FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_PREMIUM_FROM_CMP_DATAWALL : FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_PREMIUM);
        } else {
            if (pManager.isSubscribed(ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID))) {
                subscriptions = FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_DIRECTCALL;
            }
            if (pManager.isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID))) {
                // An empty accumulator means this is the first value, so it is used without a
                // leading space.
                subscriptions = (TextUtils.isEmpty(subscriptions) ? FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_TOPMESSAGE : subscriptions + " " + FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_TOPMESSAGE);
            }
            if (pManager.isSubscribed(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID))) {
                String value = (pFromCmpDataWall ? FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_NOPUB_FROM_CMP_DATAWALL : FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_NOPUB);
                subscriptions = (TextUtils.isEmpty(subscriptions) ? value : subscriptions + " " + value);
            }
        }
        // With no active subscription the property is not written at all, so this call does not
        // clear a value set before.
        if (!TextUtils.isEmpty(subscriptions)) {
            updateUserProperty(pFirebaseAnalytics, FIREBASE_USER_PROPERTY_ADVANTAGES_SUBSCRIPTION, subscriptions);
        }
    }
}
