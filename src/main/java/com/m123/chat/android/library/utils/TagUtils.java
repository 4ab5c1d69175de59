package com.m123.chat.android.library.utils;

import androidx.annotation.StringRes;

import com.m123.chat.android.library.Constants;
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
            case Constants.CATEGORY_TYPE_TAG_ABOUT_ME:
                result = R.string.settings_profile_aboutme_title;
                break;
            case Constants.CATEGORY_TYPE_TAG_LIFESTYLE:
                result = R.string.settings_profile_lifestyle_title;
                break;
            case Constants.CATEGORY_TYPE_TAG_PERSONALITY:
                result = R.string.settings_profile_personality_title;
                break;
            case Constants.CATEGORY_TYPE_TAG_AGE_LOCATION:
                result = R.string.settings_profile_age_and_location_title;
                break;
            case Constants.CATEGORY_TYPE_TAG_COMMENT:
                result = R.string.settings_profile_comment_title;
                break;
            case Constants.CATEGORY_TYPE_TAG_DATING:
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
                || categoryTypeId == Constants.CATEGORY_TYPE_TAG_ABOUT_ME
                || categoryTypeId == Constants.CATEGORY_TYPE_TAG_LIFESTYLE
                || categoryTypeId == Constants.CATEGORY_TYPE_TAG_PERSONALITY
                || categoryTypeId == Constants.CATEGORY_TYPE_TAG_DATING;
    }

}
