/*
 * Decides whether a conversation passes the message filters saved in app preferences. The
 * constructor reads the gender, age range, profile-picture, country and member-only settings once
 * and fills in defaults. accept then checks the dialog's other user against each active filter in
 * turn, and skips the later checks once one fails.
 */
package com.m123.chat.android.library.business.selector;

import android.text.TextUtils;

import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectorDialog {
    private final int gender;
    private final int ageMin;
    private final int ageMax;
    private final boolean withProfilePicture;
    private final boolean registeredMemberOnly;
    private ArrayList<String> countriesISO3 = null;

    public SelectorDialog() {
        AppPreferences prefs = new AppPreferences(ChatApplication.getContext());
        // A missing gender yields -2, which accept ignores because it filters on gender only when
        // the value is above -1.
        gender = (!TextUtils.isEmpty(prefs.getStringPrefs("PREFERENCES_FILTER_MSG_GENDER")))
                ? Integer.parseInt(prefs.getStringPrefs("PREFERENCES_FILTER_MSG_GENDER"))
                : -2;
        // Stored values of zero or less fall back to 18 and 99, so an unset range still limits
        // ages to 18 through 99.
        ageMin = prefs.getIntPrefs("PREFERENCES_FILTER_MSG_MINAGE") > 0
                ? prefs.getIntPrefs("PREFERENCES_FILTER_MSG_MINAGE")
                : 18;
        ageMax = prefs.getIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE") > 0
                ? prefs.getIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE")
                : 99;
        withProfilePicture = prefs.getBooleanPrefs("PREFERENCES_FILTER_MSG_WITH_PROFIL_PICTURE");
        String countriesFilters = prefs.getStringPrefs("PREFERENCES_FILTER_MSG_COUNTRIES_IOS3");
        if (!TextUtils.isEmpty(countriesFilters)) {
            // A value such as "FRA,BEL" becomes two entries; the parts are not trimmed, so " BEL"
            // would not match a profile country of "BEL".
            String[] iso3Countries = countriesFilters.split(",");
            countriesISO3 = new ArrayList<>(Arrays.asList(iso3Countries));
        }
        registeredMemberOnly = prefs.getBooleanPrefs("PREFERENCES_FILTER_MSG_ONLY_VIP");
    }

    public boolean accept(Dialog dialog) {
        boolean result = true;

        User otherUser = dialog.getOtherUser();

        // A dialog with no other user is rejected, and every later check first tests result, so
        // otherUser is never dereferenced when it is null.
        result = (otherUser != null);

        if (result && withProfilePicture) {
            result = otherUser.getContent() != null;
        }

        if (result && gender > -1) {
            result = (otherUser.getSex() != null && otherUser.getSex() == gender);
        }

        if (result && ageMin >= 0) {
            result = otherUser.getAge() >= ageMin;
        }

        if (result && ageMax >= 0) {
            result = otherUser.getAge() <= ageMax;
        }

        if (result && countriesISO3 != null && !countriesISO3.isEmpty()) {
            String profileCountry = otherUser.getCountry();
            result = !TextUtils.isEmpty(profileCountry);
            // The loop ends true only if some entry equals the profile country, ignoring case; an
            // empty or absent country matches nothing and ends false.
            for (String countryIso3 : countriesISO3) {
                if (countryIso3.equalsIgnoreCase(profileCountry)) {
                    result = true;
                    break;
                } else {
                    result = false;
                }
            }
        }
        if (result && registeredMemberOnly) {
            result = otherUser.isVip();
        }

        return result;
    }
}
