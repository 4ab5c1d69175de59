package com.m123.chat.android.library.utils;

import androidx.annotation.StringRes;

import com.m123.chat.android.library.R;

/**
 * Profile sections by category type id: 1 about me, 2 lifestyle, 3 personality, 97 age and
 * location, 98 comment, 99 dating.
 */
public class TagUtils {

    /**
     * Returns the title of the section, or 0 for an unknown id.
     */
    public static @StringRes int getResSectionTitle(int categoryTypeId) {
        @StringRes int result = 0;
        switch (categoryTypeId) {
            case 1:
                result = R.string.settings_profile_aboutme_title;
                break;
            case 2:
                result = R.string.settings_profile_lifestyle_title;
                break;
            case 3:
                result = R.string.settings_profile_personality_title;
                break;
            case 97:
                result = R.string.settings_profile_age_and_location_title;
                break;
            case 98:
                result = R.string.settings_profile_comment_title;
                break;
            case 99:
                result = R.string.settings_profile_dating_title;
                break;
        }
        return result;
    }

    /**
     * True for the sections edited through TagEditCache (1, 2, 3 and 99), and for 0, which stands
     * for all of them. Age and location (97) and comment (98) are saved directly.
     */
    public static boolean isCacheUsed(int categoryTypeId) {
        return categoryTypeId == 0
                || categoryTypeId == 1
                || categoryTypeId == 2
                || categoryTypeId == 3
                || categoryTypeId == 99;
    }

}
