package com.m123.chat.android.library.utils;

import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;

import java.util.Locale;

/**
 * Builds the first message a user sends from the swipe screen, from the sender's own profile.
 */
public class IceBreakerGenerator {

    /**
     * The details read "&lt;age&gt;, &lt;country&gt; (&lt;department&gt;)", as on the profile
     * headers. Missing parts are left out, and without any detail only the nickname is used.
     */
    public static String generateMessage(String nickname, Integer age, String countryIso3, String departmentCode) {
        StringBuilder details = new StringBuilder();

        if (age != null && age > 0) {
            details.append(ChatApplication.getInstance().getString(R.string.year, age));
        }

        String country = getCountryName(countryIso3);
        if (!TextUtils.isEmpty(country)) {
            if (details.length() > 0) {
                details.append(", ");
            }
            details.append(country);
            if (!TextUtils.isEmpty(departmentCode)) {
                details.append(" (");
                details.append(departmentCode);
                details.append(")");
            }
        }

        String name = nickname != null ? nickname : "";
        if (details.length() > 0) {
            return ChatApplication.getInstance().getString(R.string.iceBreakerMessage, name, details.toString());
        } else {
            return ChatApplication.getInstance().getString(R.string.iceBreakerMessageWithoutDetails, name);
        }
    }

    /**
     * The country name in the device language, found from its ISO 3166 alpha-3 code without any
     * network call. An unknown code is returned as it is.
     */
    private static String getCountryName(String countryIso3) {
        if (TextUtils.isEmpty(countryIso3)) {
            return null;
        }
        for (String countryIso2 : Locale.getISOCountries()) {
            Locale locale = new Locale("", countryIso2);
            try {
                if (countryIso3.equalsIgnoreCase(locale.getISO3Country())) {
                    return locale.getDisplayCountry();
                }
            } catch (Exception ignored) {
            }
        }
        return countryIso3;
    }

}
