/*
 * Turns a profile User into display text, drawables, URLs and settings tag models for the chat
 * screens. The view helpers do nothing when the target view is null. Otherwise they fill the view,
 * or clear or hide it when the user or the needed field is missing. Localised strings and
 * drawables come from the ChatApplication singleton's resources and theme. Location text goes
 * through buildLocationText, which starts from getCountryAndDepartment and swaps in a distance
 * when both users share a country. The getCategoryTag* builders wrap a user's current values in
 * CategoryTag and TagWithSelectedValue objects, one section per setting.
 */
package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.bean.tag.CategoryTag;
import com.m123.chat.android.library.bean.tag.Tag;
import com.m123.chat.android.library.bean.tag.TagWithSelectedValue;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.view.PictureLoader;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

/**
 * Class used to get resources id associated to user information like age or zodiac.
 */
public class UserUtils {
    /**
     * Log tag used when a prefixed profile key has a suffix that isn't numeric.
     */
    private static final String TAG = "UserUtils";

    /**
     * Build the location description for a user
     *
     * @param user          The main user
     * @param currentUser   The currentUser (used to compute distance)
     * @param resources     The resources for string translations
     * @return The location string (null if no country availabler)
     */
    private static String buildLocationText(User user, User currentUser, Resources resources) {
        // Check there is a country
        if (TextUtils.isEmpty(user.getCountry())) return null;

        // Build default string: France, Ile de France
        String locationDescription = getCountryAndDepartment(user);

        // If the two users are in the same country, replace the location description
        // with a distance information
        if (currentUser != null && !TextUtils.isEmpty(currentUser.getCountry())
                && user.getCountry().equalsIgnoreCase(currentUser.getCountry())
                && resources != null) {
            // The distance replaces the country text only when both users share a country
            // (compared ignoring case) and resources exist to word it. It arrives as a string of
            // whole units. "0" gives the less-than-one-km text and "120" gives begin text + " 120
            // " + end text. "700", or a value that doesn't parse, leaves the country/department
            // text in place.
            String distanceString = user.getDistanceFromCurrentUser();
            if (!TextUtils.isEmpty(distanceString)) {
                try {
                    int distance = Integer.parseInt(distanceString);
                    if (distance == 0) {
                        locationDescription = resources.getString(R.string.locationLessOneKm);
                    } else if (distance <= 600) {
                        locationDescription = resources.getString(R.string.locationbegin)
                                + " " + distance + " " + resources.getString(R.string.locationend);
                    }
                } catch (NumberFormatException ignored) {
                    // Ignored
                }
            }
        }

        // Null only when the user has no country; otherwise the country/department text or the
        // distance text.
        return locationDescription;
    }

    /**
     * Compute the age of the user from the birth date
     *
     * @param birthdate - Birth date
     * @return Age of the user
     */
    public static int calculateAge(java.util.Date birthdate) {
        // A null birth date yields age 0 instead of throwing.
        if (birthdate == null) return 0;

        LocalDate today = LocalDate.now();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(birthdate);
        // Calendar months start at 0, so one is added before building the LocalDate; the time of
        // day is dropped. Period.between counts only completed years, so a birth date one day
        // short of its 24th anniversary gives 23.
        LocalDate birthDate = LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        if (birthDate != null && today != null)
            return Period.between(birthDate, today).getYears();
        else
            return 0;
    }

    /**
     * Extract the numeric profile id from a "TchatchePass" prefixed identifier.
     * Return 0 if the identifier is empty, not prefixed or not numeric.
     */
    public static int getProfileId(String profileKey) {
        // The prefix is 12 characters long, so substring(12) keeps only what follows it:
        // "TchatchePass42" gives 42. Empty keys, unprefixed keys and non-numeric suffixes all give
        // 0, the last after a warning log.
        if (!TextUtils.isEmpty(profileKey) && profileKey.startsWith("TchatchePass")) {
            try {
                return Integer.parseInt(profileKey.substring(12));
            } catch (NumberFormatException e) {
                Log.w(TAG, "Invalid VIP profile ID: ".concat(profileKey), e);
                return 0;
            }
        }
        return 0;
    }

    /**
     * The first character is upper-cased and the rest lower-cased, then the text is HTML-escaped
     * and wrapped in bold, so "jEAN" renders as a bold "Jean". Unlike updatePseudoTextView the
     * nickname isn't trimmed, so a leading space stays the first character.
     */
    public static CharSequence getPseudoToDisplay(String nickname) {
        if (TextUtils.isEmpty(nickname)) {
            return "";
        }
        return HtmlCompat.fromHtml("<b>" + ViewUtils.escapeHtml(nickname.substring(0, 1).toUpperCase().concat(nickname.substring(1).toLowerCase())) + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Dating gender code 1 gives the man label and 2 the woman label. Code 3 gives both joined by
     * a space, woman first. Missing data or any other code gives an empty string, never null.
     */
    public static String getDatingGenderTextToDisplay(User user) {
        if (user != null && user.getDatingInformations() != null && user.getDatingInformations().getSex() != null) {
            Integer datingGender = user.getDatingInformations().getSex();
            Resources resources = ChatApplication.getInstance().getResources();
            switch (datingGender) {
                case 1:
                    // Homme
                    return resources.getString(R.string.profileDatingMan);
                case 2:
                    // Femme
                    return resources.getString(R.string.profileDatingWoman);
                case 3:
                    // femme + homme = both
                    return resources.getString(R.string.profileDatingWoman) + " " + resources.getString(R.string.profileDatingMan);
                default:
                    return "";
            }
        }
        return "";
    }

    /**
     * A null user returns at once. Otherwise the friend part and the dating part are built
     * separately and joined at the end.
     */
    public static String getDatingTypeTextToDisplay(User user) {
        String friendText = "";
        String dating = "";
        if (user == null) {
            return "";
        } else {
            Resources resources = ChatApplication.getInstance().getResources();
            StringBuilder stringBuilder = new StringBuilder();
            Integer serviceType = user.getServiceType();
            DatingInformations datingInformations = user.getDatingInformations();
            // Service types 1 and 3 add the friend label. Types 2 and 3 add the dating-type label:
            // type 1 gives fun, 2 gives serious, and 3 gives serious then fun.
            if (Objects.equals(serviceType, 1) || Objects.equals(serviceType, 3)) {
                friendText = resources.getString(R.string.profileDatingFriend);
            }
            if (Objects.equals(serviceType, 2) || Objects.equals(serviceType, 3)) {
                if (datingInformations != null && datingInformations.getType() != null) {
                    switch (datingInformations.getType()) {
                        case 1:
                            // FUN
                            dating = resources.getString(R.string.profileDatingFun);
                            break;
                        case 2:
                            // SERIOUS
                            dating = resources.getString(R.string.profileDatingSerious);
                            break;
                        case 3:
                            // SERIOUS + FUN
                            dating =
                                    resources.getString(R.string.profileDatingSerious) + " " + resources.getString(R.string.profileDatingFun);
                            break;
                        default:
                            dating = "";
                    }
                }
            }

            // build string
            if (!friendText.isEmpty()) {
                stringBuilder.append(friendText);
            }
            if (!dating.isEmpty()) {
                // The two parts are separated by two spaces, added only when the friend part is
                // already present. Service type 3 with dating type 1 gives friend + "  " + fun,
                // while service type 2 gives the dating label alone.
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" ").append(" ");
                }
                stringBuilder.append(dating);
            }
            return stringBuilder.toString();
        }
    }

    /**
     * Uses the same service-type and dating-type rules as getDatingTypeTextToDisplay, but each
     * label is its own entry. Service type 3 with dating type 3 gives [friend, serious, fun]. An
     * unknown dating type adds nothing. A null user gives an empty list, never null.
     */
    public static ArrayList<String> getDatingTypeTagsLabels(User user) {
        ArrayList<String> list = new ArrayList<>();

        if (user == null) {
            return list;
        } else {
            Integer serviceType = user.getServiceType();
            DatingInformations datingInformations = user.getDatingInformations();
            Resources resources = ChatApplication.getInstance().getResources();

            if (Objects.equals(serviceType, 1) || Objects.equals(serviceType, 3)) {
                list.add(resources.getString(R.string.profileDatingFriend));
            }
            if ((Objects.equals(serviceType, 2) || Objects.equals(serviceType, 3)) && datingInformations != null && datingInformations.getType() != null) {
                switch (datingInformations.getType()) {
                    case 1:
                        list.add(resources.getString(R.string.profileDatingFun));
                        break;
                    case 2:
                        list.add(resources.getString(R.string.profileDatingSerious));
                        break;
                    case 3:
                        list.add(resources.getString(R.string.profileDatingSerious));
                        list.add(resources.getString(R.string.profileDatingFun));
                        break;
                }
            }
        }
        return list;
    }

    /**
     * List form of getDatingGenderTextToDisplay. Code 3 yields two entries, woman then man.
     * Unknown or missing codes leave the list empty.
     */
    public static ArrayList<String> getDatingGenderTagsLabels(User user) {
        ArrayList<String> list = new ArrayList<>();
        if (user != null && user.getDatingInformations() != null && user.getDatingInformations().getSex() != null) {
            Integer datingGender = user.getDatingInformations().getSex();
            Resources resources = ChatApplication.getInstance().getResources();
            switch (datingGender) {
                case 1:
                    // Homme
                    list.add(resources.getString(R.string.profileDatingMan));
                    break;
                case 2:
                    // Femme
                    list.add(resources.getString(R.string.profileDatingWoman));
                    break;
                case 3:
                    // femme + homme = both
                    list.add(resources.getString(R.string.profileDatingWoman));
                    list.add(resources.getString(R.string.profileDatingMan));
                    break;
            }
        }
        return list;
    }

    /**
     * Age text comes first, then the location, compared through country labels rather than country
     * codes.
     */
    public static void updateLocationAndAgeTextView(Manager manager, User user, TextView textView) {
        if (textView == null) {
            return;
        }
        // Without a user or manager the view is cleared, not hidden.
        if (user != null && manager != null) {
            String locationCountry = user.getCountryLabel();
            String managerCountry = null;
            if (manager.getUser() != null) {
                managerCountry = manager.getUser().getCountryLabel();
            }

            // R.string.year is a format string that takes the age as its argument.
            String year = ChatApplication.getInstance().getString(R.string.year, user.getAge());

            StringBuilder builder = new StringBuilder(year);

            if (!TextUtils.isEmpty(locationCountry)) {
                // The short form applies only when both the viewed user and the manager's user
                // have the label "FRANCE" (case ignored). Two French users with department "Paris"
                // give the year text + ", Paris"; without a department the country follows
                // instead. Any other pair gives ", country (department)". With no country label
                // only the year text is shown.
                if (TextUtils.isEmpty(managerCountry) || !locationCountry.equalsIgnoreCase(managerCountry) || !locationCountry.equalsIgnoreCase("FRANCE")) {
                    builder.append(", ");
                    builder.append(locationCountry);

                    if (!TextUtils.isEmpty(user.getDepartment())) {
                        builder.append(" (");
                        builder.append(user.getDepartment());
                        builder.append(")");
                    }

                } else if (!TextUtils.isEmpty(user.getDepartment())) {
                    builder.append(", ");
                    builder.append(user.getDepartment());
                } else {
                    builder.append(", ");
                    builder.append(locationCountry);
                }
            }
            textView.setText(builder.toString());
        } else {
            textView.setText("");
        }
    }

    /**
     * Without an application instance the age is shown as a bare number, and buildLocationText
     * gets null resources, so no distance can be worded.
     */
    public static void updateAgeAndLocationTextView(User user, User currentUser, TextView textView) {
        if (textView == null) {
            return;
        }

        if (user == null) {
            textView.setVisibility(View.GONE);
            return;
        }

        // Get resources
        Resources resources = ChatApplication.getInstance() != null
                ? ChatApplication.getInstance().getResources()
                : null;

        // Get location
        String locationString = buildLocationText(user, currentUser, resources);

        // Get the age
        String ageString = resources != null
                ? resources.getString(R.string.year, user.getAge())
                : String.valueOf(user.getAge());

        // Add location, if any
        if (!TextUtils.isEmpty(locationString)) {
            // The view ends up visible in both branches, so a user with no country still shows the
            // age alone.
            ageString = String.format("%s, %s", ageString, locationString);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }

        textView.setText(ageString);
    }

    /**
     * Unlike updateAgeAndLocationTextView, the view is hidden with GONE whenever buildLocationText
     * gives nothing, so it collapses out of the layout.
     */
    public static void updateLocationTextView(User user, User currentUser, TextView textView) {
        if (textView == null) {
            return;
        }

        if (user == null) {
            textView.setVisibility(View.GONE);
            return;
        }

        // Get resources
        Resources resources = ChatApplication.getInstance() != null
                ? ChatApplication.getInstance().getResources()
                : null;

        // Get location
        String locationString = buildLocationText(user, currentUser, resources);

        // Add location, if any
        if (!TextUtils.isEmpty(locationString)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(locationString);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a drawable for the dating gender, or hides the view when there is none.
     */
    public static void updateDatingGenderImageView(User user, ImageView imageView) {
        if (imageView == null) {
            return;
        }

        if (user != null && user.getDatingInformations() != null && user.getDatingInformations().getSex() != null) {
            Integer datingGender = user.getDatingInformations().getSex();

            int imageRes;
            Context context = ChatApplication.getInstance();
            Resources resources = context.getResources();
            Resources.Theme theme = context.getTheme();

            // Codes 1, 2 and 3 pick the man, woman and both drawables. Any other code hides the
            // view and returns before a drawable is set. Drawables are resolved against the
            // application theme.
            switch (datingGender) {
                case 1:
                    imageRes = R.drawable.ic_dating_man;
                    break;
                case 2:
                    imageRes = R.drawable.ic_dating_woman;
                    break;
                case 3:
                    imageRes = R.drawable.dating_both;
                    break;
                default:
                    imageView.setVisibility(View.GONE);
                    return;

            }

            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(ResourcesCompat.getDrawable(resources, imageRes, theme));
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * A null user gets the offline drawable; only a connected user gets the online one. Visibility
     * is left unchanged.
     */
    public static void updateStatusImageView(User user, ImageView imageView) {
        if (imageView == null) {
            return;
        }

        imageView.setImageDrawable(
                ResourcesCompat.getDrawable(
                        ChatApplication.getInstance().getResources(),
                        user != null && user.getConnected() ? R.drawable.ic_status_online : R.drawable.ic_status_offline,
                        ChatApplication.getInstance().getTheme()
                )
        );
    }

    /**
     * Nickname and age share one view, with only the nickname in bold.
     */
    public static void updatePseudoAndAgeTextView(User user, TextView textView) {
        if (textView == null) {
            return;
        }

        if (user == null || user.getNickname() == null) {
            textView.setText("");
            return;
        }

        // The nickname is trimmed before capitalising, so "  aNNa " becomes "Anna". A blank
        // nickname clears the text. The escaped nickname is bold, and the year text follows ", "
        // in plain style.
        String trimmedNickName = user.getNickname().trim();
        if (trimmedNickName.isEmpty()) {
            textView.setText("");
            return;
        }

        String formattedNickName = trimmedNickName.substring(0, 1).toUpperCase() + trimmedNickName.substring(1).toLowerCase();

        String year = ChatApplication.getInstance().getResources().getString(R.string.year, user.getAge());
        textView.setText(HtmlCompat.fromHtml("<b>" + ViewUtils.escapeHtml(formattedNickName) + "</b>, " + year, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    /**
     * Same nickname formatting as updatePseudoAndAgeTextView, without the age. A missing or blank
     * nickname hides the view with GONE instead of clearing it.
     */
    public static void updatePseudoTextView(User user, TextView textView) {
        if (textView == null) {
            return;
        }

        if (user == null || user.getNickname() == null) {
            textView.setVisibility(View.GONE);
            return;
        }

        String trimmedNickName = user.getNickname().trim();
        if (trimmedNickName.isEmpty()) {
            textView.setVisibility(View.GONE);
            return;
        }

        String formattedNickName = trimmedNickName.substring(0, 1).toUpperCase() + trimmedNickName.substring(1).toLowerCase();

        textView.setText(HtmlCompat.fromHtml("<b>" + ViewUtils.escapeHtml(formattedNickName) + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    /**
     * Shows the last-connection prefix followed by a coarse period label.
     */
    public static void updateLastConnectionTextView(User user, TextView textView) {
        if (textView == null) {
            return;
        }

        if (user == null) {
            // INVISIBLE keeps the view's space in the layout. It is used here, and when the date
            // or resources are missing.
            textView.setVisibility(View.INVISIBLE);
            return;
        }

        Date lastConnectionDate = user.getConnectionDate();
        Resources resources = ChatApplication.getInstance() != null
                ? ChatApplication.getInstance().getResources()
                : null;

        if (lastConnectionDate == null || resources == null) {
            textView.setVisibility(View.INVISIBLE);
            return;
        }

        Calendar lastConnectionCalendar = Calendar.getInstance();
        lastConnectionCalendar.setTime(lastConnectionDate);
        Calendar today = Calendar.getInstance();
        int period = R.string.recently;

        // The checks run from narrowest to widest and the first match wins. A connection today
        // also lies in the same week and month, so this order keeps "today" from being shadowed.
        // Anything before the current month keeps the "recently" label.
        if (DateUtils.isToday(lastConnectionCalendar)) {
            period = R.string.today;
        } else if (DateUtils.isYesterday(lastConnectionCalendar)) {
            period = R.string.yesterday;
        } else if (DateUtils.isSameWeek(today, lastConnectionCalendar)) {
            period = R.string.thisWeek;
        } else if (DateUtils.isSameMonth(today, lastConnectionCalendar)) {
            period = R.string.thisMonth;
        }

        textView.setVisibility(View.VISIBLE);
        // The text is the last-connection prefix, a space, then the chosen period label.
        textView.setText(resources.getString(R.string.lastdatecnx) + " " + resources.getString(period));
    }

    /**
     * Shows the western and Chinese signs, both derived from the birth date.
     */
    public static void updateSignsTextView(User user, TextView textView) {
        if (textView == null) {
            return;
        }

        // Without a birth date the text is cleared, not hidden.
        if (user == null || user.getBirthDate() == null) {
            textView.setText("");
            return;
        }

        Calendar birthCalendar = Calendar.getInstance();
        birthCalendar.setTime(user.getBirthDate());
        int day = birthCalendar.get(Calendar.DAY_OF_MONTH);
        int month = birthCalendar.get(Calendar.MONTH) + 1; // January is 0
        int year = birthCalendar.get(Calendar.YEAR);

        // The western sign needs only the day and month; the Chinese sign needs only the year. The
        // output is western label + " - " + Chinese label.
        int western = getWesternZodiacResId(day, month);
        int chinese = getChineseZodiacResId(year);

        Resources resources = ChatApplication.getInstance().getResources();
        textView.setText(resources.getString(western) + " - " + resources.getString(chinese));
    }

    /**
     * Each branch covers the end of one month and the start of the next, tested in calendar order.
     * Month 2 day 19 fails the first test (day <= 18) and matches pisces. Late December, early
     * January and any month outside 1–12 fall through to capricorn. The cut-off days are the same
     * as in getZodiacLoveCompatibilityResId.
     */
    private static int getWesternZodiacResId(int day, int month) {
        if ((month == 1 && day >= 20) || (month == 2 && day <= 18)) {
            return R.string.aquarius;
        } else if ((month == 2 && day > 18) || (month == 3 && day <= 20)) {
            return R.string.pisces;
        } else if ((month == 3 && day > 20) || (month == 4 && day <= 19)) {
            return R.string.aries;
        } else if ((month == 4 && day > 19) || (month == 5 && day <= 20)) {
            return R.string.taurus;
        } else if ((month == 5 && day > 20) || (month == 6 && day <= 21)) {
            return R.string.gemini;
        } else if ((month == 6 && day > 21) || (month == 7 && day <= 22)) {
            return R.string.cancer;
        } else if ((month == 7 && day > 22) || (month == 8 && day <= 22)) {
            return R.string.lion;
        } else if ((month == 8 && day > 22) || (month == 9 && day <= 22)) {
            return R.string.virgo;
        } else if ((month == 9 && day > 22) || (month == 10 && day <= 22)) {
            return R.string.libra;
        } else if ((month == 10 && day > 22) || (month == 11 && day <= 21)) {
            return R.string.scorpio;
        } else if ((month == 11 && day > 21) || (month == 12 && day <= 21)) {
            return R.string.sagittarius;
        } else {
            return R.string.capricorn;
        }
    }

    /**
     * Nothing is set when the view, user or loader is null, or when the content or its URL is
     * missing; the view keeps whatever it showed before.
     */
    public static void updateProfilePictureImageView(User user, int widthInDP, int heightInDP, PictureLoader pictureLoader, ImageView imageView) {
        if (imageView == null || user == null || pictureLoader == null) {
            return;
        }

        Content content = user.getContent();
        if (content != null) {
            String url = content.getExternalUrl();
            if (!TextUtils.isEmpty(url)) {
                // Sizes are converted from dp to pixels and appended as w and h parameters joined
                // with '&'. For example, 100 dp at a density factor of 2 becomes w=200.
                int width = PixelUtils.dpToPx(widthInDP);
                int height = PixelUtils.dpToPx(heightInDP);
                url = String.format("%s&w=%d&h=%d", url, width, height);
                imageView.setTag(url);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The view's tag holds the sized URL, and the loader is asked for the same pixel
                // size.
                pictureLoader.displayImage(url, imageView, width, height, -1);
            }
        }
    }

    public static void updateProfileWithAvatarImageView(User user, ImageView imageView) {
        if (imageView == null) {
            return;
        }

        // gender MALE par défaut
        int resId = R.drawable.avatar_m;
        // Sex codes 1 and 2 switch to the woman avatar; every other code keeps the default. The
        // nickname is stored as the view's tag.
        if (user != null) {
            Integer userSex = user.getSex();
            imageView.setTag(user.getNickname());
            switch (userSex) {
                case 1:
                case 2:
                    resId = R.drawable.avatar_w;
                    break;
            }
        }

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(resId);
    }

    /**
     * Returns the localised compatibility URL for the user's sign, or null without a birth date,
     * an application instance or a matching sign.
     */
    public static String getLoveCompatibilityUrl(User user) {
        if (user != null && user.getBirthDate() != null && ChatApplication.getInstance() != null) {
            // The pattern yyyyMMdd puts the month at characters 4–5 and the day at 6–7.
            String dateBirth = new SimpleDateFormat("yyyyMMdd").format(user.getBirthDate());

            int day = 0;
            int month = 0;

            // If the formatted string isn't 8 characters long, day and month stay 0, no sign
            // matches and null is returned.
            if (dateBirth.length() == 8) {
                String dayBirth = dateBirth.substring(6, 8);
                String monthBirth = dateBirth.substring(4, 6);
                day = Integer.parseInt(dayBirth);
                month = Integer.parseInt(monthBirth);
            }

            int id = getZodiacLoveCompatibilityResId(day, month);

            // A zero id means no sign matched, so no resource lookup is made.
            if (id > 0) {
                return ChatApplication.getInstance().getString(id);
            }
        }

        return null;
    }

    /**
     * Each month picks between the sign that starts in that month, from its cut-off day on, and
     * the sign carried over from the month before. Month 7 day 23 gives leo and day 22 gives
     * cancer. Months outside 1–12 return 0, which getLoveCompatibilityUrl treats as no match.
     */
    private static int getZodiacLoveCompatibilityResId(int day, int month) {
        switch (month) {
            case 1:
                if (day >= 20) {
                    return R.string.aquarius_love_compatibilty_url;
                }
                return R.string.capricorn_love_compatibilty_url;
            case 2:
                if (day >= 19) {
                    return R.string.pisces_love_compatibilty_url;
                }
                return R.string.aquarius_love_compatibilty_url;
            case 3:
                if (day >= 21) {
                    return R.string.aries_love_compatibilty_url;
                }
                return R.string.pisces_love_compatibilty_url;
            case 4:
                if (day >= 20) {
                    return R.string.taurus_love_compatibilty_url;
                }
                return R.string.aries_love_compatibilty_url;
            case 5:
                if (day >= 21) {
                    return R.string.gemini_love_compatibilty_url;
                }
                return R.string.taurus_love_compatibilty_url;
            case 6:
                if (day >= 22) {
                    return R.string.cancer_love_compatibilty_url;
                }
                return R.string.gemini_love_compatibilty_url;
            case 7:
                if (day >= 23) {
                    return R.string.leo_love_compatibilty_url;
                }
                return R.string.cancer_love_compatibilty_url;
            case 8:
                if (day >= 23) {
                    return R.string.virgo_love_compatibilty_url;
                }
                return R.string.leo_love_compatibilty_url;
            case 9:
                if (day >= 23) {
                    return R.string.libra_love_compatibilty_url;
                }
                return R.string.virgo_love_compatibilty_url;
            case 10:
                if (day >= 23) {
                    return R.string.scorpio_love_compatibilty_url;
                }
                return R.string.libra_love_compatibilty_url;
            case 11:
                if (day >= 22) {
                    return R.string.sagittarius_love_compatibilty_url;
                }
                return R.string.scorpio_love_compatibilty_url;
            case 12:
                if (day >= 22) {
                    return R.string.capricorn_love_compatibilty_url;
                }
                return R.string.sagittarius_love_compatibilty_url;
        }
        return 0;
    }

    /**
     * Maps a calendar year to one of twelve animal names through a fixed table.
     */
    private static int getChineseZodiacResId(int year) {
        int[] animals = {
                R.string.monkey,
                R.string.rooster,
                R.string.dog,
                R.string.pig,
                R.string.rat,
                R.string.ox,
                R.string.tiger,
                R.string.rabbit,
                R.string.dragon,
                R.string.snake,
                R.string.horse,
                R.string.sheep,
        };
        // The table starts at monkey because year % 12 is 0 for years divisible by 12. So 1992
        // gives index 0, monkey, and 2000 gives 2000 % 12 = 8, dragon. The index stays within 0–11
        // for non-negative years.
        return animals[year % 12];
    }

    /**
     * Return country and department if available
     *
     * @param user  The user
     * @return e.g: Spain, Madrid
     */
    private static String getCountryAndDepartment(User user) {
        // The country label is preferred, falling back to the raw country value. With a department
        // the two are joined by ", "; with none, only the country text is returned.
        final String country = user.getCountryLabel() != null
                ? user.getCountryLabel()
                : user.getCountry();
        if (TextUtils.isEmpty(user.getDepartment())) {
            return country;
        }
        return String.format("%s, %s", country, user.getDepartment());
    }

    /**
     * Return the height informations present in user object.
     * Return null if the information is not present or not valid.
     */
    public static String getTextHeight(User user, Activity activity) {
        // The user must be non-null. Height is divided by 100 and formatted with two decimals, so
        // 175 gives 1.75, using the default locale's decimal separator. Null or non-positive
        // values give null.
        Integer height = user.getHeight();
        if (height != null && height > 0) {
            float heightInMeter = (float) height / 100;
            return activity.getString(R.string.profileSize, new DecimalFormat("0.00").format(heightInMeter));
        }
        return null;
    }


    /**
     * Return the weight informations present in user object.
     * Return null if the information is not present or not valid.
     */
    public static String getTextWeight(User user, Activity activity) {
        // The user must be non-null. The weight is passed unchanged into the profileWeight format
        // string; null, zero or negative weights give null.
        Integer weight = user.getWeight();
        if (weight != null && weight > 0) {
            return activity.getString(R.string.profileWeight, weight);
        }
        return null;
    }

    /**
     * Return the default avatar drawable id from the user gender.
     */
    public static String getAvatarDrawableResIdToString(User user) {
        // Sex code 0 keeps the male avatar and any other code picks the female one. The drawable
        // id is returned in its decimal string form, not as a drawable.
        int resId = R.drawable.avatar_m;
        if (user != null) {
            Integer userSex = user.getSex();
            if (!userSex.equals(0)) {
                resId = R.drawable.avatar_w;
            }
        }
        return Integer.toString(resId);
    }

    public static int convertDatingGenderToGender(User user) {
        // préférence
        // 1 = homme
        // 2 = femme
        // 3 = homme femme
        if (user != null && user.getDatingInformations() != null && user.getDatingInformations().getSex() != null) {
            // Only codes 2 and 3 are translated: 2 becomes 1 and 3 becomes -1. Code 1, unknown
            // codes and missing data all return 0.
            int datingGender = user.getDatingInformations().getSex();
            switch (datingGender) {
                case 2:
                    return 1;
                case 3:
                    return -1;
            }
        }
        return 0;
    }

    /**
     * Builds the location settings section with a single tag whose label is the user's department,
     * taken as is.
     */
    public static CategoryTag getCategoryTagLocation(User user, Activity activity) {
        // LOCATION ********************************************************************************
        CategoryTag categoryTagLocation = new CategoryTag();
        categoryTagLocation.setId(Constants.CATEGORY_TAG_AGE_LOCATION_LOCATION);
        categoryTagLocation.setLabel(activity.getString(R.string.settings_profile_age_and_location_location_title));
        categoryTagLocation.setPrompt(activity.getString(R.string.settings_profile_age_and_location_location_prompt));
        ArrayList<Tag> tags = new ArrayList<>();
        Tag tag = new TagWithSelectedValue();
        tag.setId(Constants.TAG_AGE_LOCATION_LOCATION);
        // location value is department
        tag.setLabel(user.getDepartment());
        tags.add(tag);
        categoryTagLocation.setTags(tags);
        return categoryTagLocation;
    }

    /**
     * Builds the age settings section. Its one tag shows the birth date rather than a computed
     * age.
     */
    public static CategoryTag getCategoryTagAge(User user, Activity activity) {
        // AGE ********************************************************************************
        CategoryTag categoryTagAge = new CategoryTag();
        categoryTagAge.setId(Constants.CATEGORY_TAG_AGE_LOCATION_AGE);
        categoryTagAge.setLabel(activity.getString(R.string.settings_profile_age_and_location_age_title));
        categoryTagAge.setPrompt(activity.getString(R.string.settings_profile_age_and_location_age_prompt));
        ArrayList<Tag> tags = new ArrayList<>();
        Tag tag = new TagWithSelectedValue();
        tag.setId(Constants.TAG_AGE_LOCATION_AGE);
        // The birth date is formatted with the display pattern held in Constants.
        tag.setLabel(DateUtils.convertDateToString(user.getBirthDate(), Constants.DISPLAY_BIRTHDATE_FORMATER));
        tags.add(tag);
        categoryTagAge.setTags(tags);
        return categoryTagAge;
    }

    /**
     * Unlike the other sections, the comment section gets no prompt. Its one tag carries the
     * user's comment text.
     */
    public static CategoryTag getCategoryTagComment(User user, Activity activity) {
        // COMMENT *****************************************************************************
        CategoryTag categoryTagComment = new CategoryTag();
        categoryTagComment.setId(Constants.CATEGORY_TAG_COMMENT_COMMENT);
        categoryTagComment.setLabel(activity.getString(R.string.settings_profile_comment_title));
        ArrayList<Tag> tags = new ArrayList<>();
        Tag tag = new TagWithSelectedValue();
        tag.setId(Constants.TAG_COMMENT_COMMENT);
        tag.setLabel(user.getComment());
        tags.add(tag);
        categoryTagComment.setTags(tags);
        return categoryTagComment;
    }

    /**
     * Builds the height section with one tag holding the raw stored value.
     */
    public static CategoryTag getCategoryTagHeight(User user, Activity activity) {
        // HEIGHT ***************************************************************************
        CategoryTag categoryTagHeigth = new CategoryTag();
        categoryTagHeigth.setId(Constants.CATEGORY_TAG_ABOUT_ME_HEIGHT);
        categoryTagHeigth.setLabel(activity.getString(R.string.settings_profile_aboutme_height_title));
        categoryTagHeigth.setPrompt(activity.getString(R.string.settings_profile_aboutme_height_prompt));
        ArrayList<Tag> tags = new ArrayList<>();
        TagWithSelectedValue tag = new TagWithSelectedValue();
        tag.setId(Constants.TAG_ABOUT_ME_HEIGHT);
        Integer height = user.getHeight();
        // String.valueOf turns a null height into the text "null". The activated flag marks a
        // usable value: non-null and above 0.
        tag.setLabel(String.valueOf(height));
        tag.setActivated(height != null && height > 0);
        tags.add(tag);
        categoryTagHeigth.setTags(tags);
        return categoryTagHeigth;
    }

    public static CategoryTag getCategoryTagWeight(User user, Activity activity) {
        // WEIGHT ***************************************************************************
        CategoryTag categoryTagWeight = new CategoryTag();
        categoryTagWeight.setId(Constants.CATEGORY_TAG_ABOUT_ME_WEIGHT);
        categoryTagWeight.setLabel(activity.getString(R.string.settings_profile_aboutme_weight_title));
        categoryTagWeight.setPrompt(activity.getString(R.string.settings_profile_aboutme_weight_prompt));
        ArrayList<Tag> tags = new ArrayList<>();
        TagWithSelectedValue tag = new TagWithSelectedValue();
        tag.setId(Constants.TAG_ABOUT_ME_WEIGHT);
        Integer weight = user.getWeight();
        // Same as height: a null weight becomes the label "null", and activated is false for null,
        // zero or negative weights.
        tag.setLabel(String.valueOf(weight));
        tag.setActivated(weight != null && weight > 0);
        tags.add(tag);
        categoryTagWeight.setTags(tags);
        return categoryTagWeight;
    }

    /**
     * Builds the dating-type section with three tags in the order chat, serious, fun.
     */
    public static CategoryTag getCategoryTagDatingType(User user, Activity activity) {
        // DATING TYPE ***************************************************************************
        CategoryTag categoryTagDatingType = new CategoryTag();
        categoryTagDatingType.setId(Constants.CATEGORY_TAG_DATING_TYPE);
        categoryTagDatingType.setLabel(activity.getString(R.string.settings_profile_dating_type_title));
        categoryTagDatingType.setPrompt(activity.getString(R.string.settings_profile_dating_type_prompt));
        // Up to three tags may be selected, which is all three in this section.
        categoryTagDatingType.setMaxSelectableTags(3);
        ArrayList<Tag> tags = new ArrayList<>();
        Integer serviceType = user.getServiceType();
        DatingInformations datingInformations = user.getDatingInformations();
        TagWithSelectedValue tag1 = new TagWithSelectedValue();
        tag1.setId(Constants.TAG_DATING_TYPE_CHAT);
        tag1.setLabel(activity.getString(R.string.profileDatingFriend));
        tag1.setActivated(Objects.equals(serviceType, 1) || Objects.equals(serviceType, 3));
        tags.add(tag1);
        // A missing dating type counts as 0, which leaves both serious and fun inactive. The
        // serious and fun flags depend only on the dating type, whatever the service type. Only
        // the chat tag follows service type 1 or 3.
        Integer datingType = datingInformations != null && datingInformations.getType() != null ? datingInformations.getType() : 0;
        TagWithSelectedValue tag3Serious = new TagWithSelectedValue();
        tag3Serious.setId(Constants.TAG_DATING_TYPE_SERIOUS);
        tag3Serious.setLabel(activity.getString(R.string.profileDatingSerious));
        tag3Serious.setActivated(datingType.equals(2) || datingType.equals(3));
        tags.add(tag3Serious);
        categoryTagDatingType.setTags(tags);
        TagWithSelectedValue tag3Fun = new TagWithSelectedValue();
        tag3Fun.setId(Constants.TAG_DATING_TYPE_FUN);
        tag3Fun.setLabel(activity.getString(R.string.profileDatingFun));
        tag3Fun.setActivated(datingType.equals(1) || datingType.equals(3));
        tags.add(tag3Fun);
        categoryTagDatingType.setTags(tags);
        return categoryTagDatingType;
    }

    /**
     * Builds the dating-gender section with two tags, man then woman.
     */
    public static CategoryTag getCategoryTagDatingGender(User user, Activity activity) {
        // DATING GENDER ***************************************************************************
        CategoryTag categoryTagDatingGender = new CategoryTag();
        categoryTagDatingGender.setId(Constants.CATEGORY_TAG_DATING_GENDER);
        categoryTagDatingGender.setLabel(activity.getString(R.string.settings_profile_dating_gender_title));
        categoryTagDatingGender.setPrompt(activity.getString(R.string.settings_profile_dating_gender_prompt));
        // The man tag is active for code 1 or 3 and the woman tag for 2 or 3, so code 3 activates
        // both, within the limit of two.
        categoryTagDatingGender.setMaxSelectableTags(2);
        ArrayList<Tag> datingGenderTags = new ArrayList<>();
        // man
        TagWithSelectedValue tag1 = new TagWithSelectedValue();
        tag1.setId(Constants.TAG_DATING_MAN);
        tag1.setLabel(activity.getString(R.string.profileDatingMan));
        DatingInformations datingInformations1 = user.getDatingInformations();
        tag1.setActivated(datingInformations1 != null && (Objects.equals(datingInformations1.getSex(), 1) || Objects.equals(datingInformations1.getSex(), 3)));
        datingGenderTags.add(tag1);
        // woman
        TagWithSelectedValue tag2 = new TagWithSelectedValue();
        tag2.setId(Constants.TAG_DATING_WOMAN);
        tag2.setLabel(activity.getString(R.string.profileDatingWoman));
        DatingInformations datingInformations2 = user.getDatingInformations();
        tag2.setActivated(datingInformations2 != null && (Objects.equals(datingInformations2.getSex(), 2) || Objects.equals(datingInformations2.getSex(), 3)));
        datingGenderTags.add(tag2);
        categoryTagDatingGender.setTags(datingGenderTags);
        return categoryTagDatingGender;
    }

    /**
     * Only the exact value 8 counts. A state with further bits set alongside it, such as 0x108, is
     * not activated.
     */
    public static boolean isActivated(int profileState) {
        return profileState == 8;
    }

    public static boolean isNonActivated(int profileState) {
        // True when both bits of mask 0x108 are set, or when bit 0x200 is set. So 0x108 and 0x200
        // give true, while 0x8 or 0x100 alone give false. A state such as 0x100 is therefore
        // neither activated nor non-activated.
        return ((profileState & 0x108) == 0x108 || ((profileState & 0x200) == 0x200));
    }
}
