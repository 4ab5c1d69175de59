/*
 * Decides how often to offer a rate-the-app dialog and acts on the user's answer, keeping a
 * persistent display counter and a never-again flag in AppPreferences. display() increments the
 * counter on every call but builds the dialog only when the count is a multiple of frequency and
 * the flag is unset. The button overrides then reset the counter, set the flag, or read the
 * RatingBar. A score below upperBound goes to the optional NegativeRatingListener, any other score
 * opens the store page, and the score is tracked with Firebase Analytics. setFrequency() must be
 * called before display() to affect that call.
 */
package com.m123.chat.android.library.view.alertDialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.safedk.android.utils.Logger;

/**
 * Dialog to rate the app
 */
public class RatingDialog extends DefaultDialog {
    /**
     * Interface to listen into negative review.
     */
    public interface NegativeRatingListener {
        /**
         * Receives the rating truncated to an int, and only when the rating is below upperBound
         * and a listener has been set.
         */
        void onNegativeReview(int rate);
    }

    private final FirebaseAnalytics firebaseAnalytics;
    private final AppPreferences appPreferences;
    private RatingBar ratingBar;
    /**
     * Ratings at or above this value count as positive and open the store; lower ones go to the
     * listener. Defaults to 4.
     */
    private int upperBound = 4;
    /**
     * Used as the modulus in display(), so a value of 0 makes that check throw
     * ArithmeticException.
     */
    private int frequency = 4; // display the dialog every four times
    private NegativeRatingListener negativeRatingListener;

    public RatingDialog(Context context, FirebaseAnalytics firebaseAnalytics) {
        super(context);
        // Built on the application context rather than the context passed in.
        appPreferences = new AppPreferences(ChatApplication.getContext());
        this.firebaseAnalytics = firebaseAnalytics;
    }

    /**
     * Sets the persistent flag that makes every later display() return before building the view,
     * whatever the counter says.
     */
    private void doNotDisplay() {
        appPreferences.setBooleanPrefs("PREFERENCES_RATING_REVIEW_NOT_DISPLAY", true);
    }

    /**
     * Reads, increments and stores the counter, then returns the new value. For example, a stored
     * 3 becomes 4, which lets the dialog show when frequency is 4.
     */
    private int incrementDisplayCount() {
        int currentCount = appPreferences.getIntPrefs("PREFERENCES_RATING_REVIEW_DISPLAY_COUNT");
        currentCount++;
        appPreferences.setIntPrefs("PREFERENCES_RATING_REVIEW_DISPLAY_COUNT", currentCount);
        return currentCount;
    }

    private void openGooglePlay() {
        final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object

        try {
            // Tries the store app's market: URI first; if no activity handles it, falls back to
            // the store's web page for the same package.
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Zeroing the counter means the dialog next appears only after another frequency calls to
     * display().
     */
    private void resetDisplayCount() {
        appPreferences.setIntPrefs("PREFERENCES_RATING_REVIEW_DISPLAY_COUNT", 0);
    }

    @Override
    public void display() {
        int displayCount = incrementDisplayCount();
        // With frequency 4, counts 1, 2 and 3 return early and count 4 builds the dialog. The
        // counter keeps growing even while the flag is set.
        if ((displayCount % frequency != 0) || appPreferences.getBooleanPrefs("PREFERENCES_RATING_REVIEW_NOT_DISPLAY")) {
            return;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.alertdialog_rating, null);
        // ratingBar is assigned only here, so the positive override depends on display() having
        // built the view.
        ratingBar = view.findViewById(R.id.ratingBar);
        super.build(view);
    }

    @Override
    public void onNegativeButtonListener() {
        resetDisplayCount();
    }

    @Override
    public void onNeutralButtonListener() {
        doNotDisplay();
    }

    @Override
    public void onPositiveButtonListener() {
        // getRating() returns a float, so with upperBound 4 a rating of 3.5 counts as negative and
        // is passed to the listener as 3.
        if (ratingBar.getRating() < upperBound) {
            if (negativeRatingListener != null) {
                negativeRatingListener.onNegativeReview((int) ratingBar.getRating());
            }
        } else {
            openGooglePlay();
        }
        // Both outcomes set the never-again flag, so a user who has rated is not asked again.
        doNotDisplay();

        AnalyticsUtils.trackRatingEvent(firebaseAnalytics, (int) ratingBar.getRating());
    }

    /**
     * From how many times to display the dialog
     *
     * @param frequency interval of times
     */
    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    /**
     * Sets the negative rating listener
     *
     * @param negativeRatingListener a negative rating listener
     */
    public void setNegativeRatingListener(NegativeRatingListener negativeRatingListener) {
        this.negativeRatingListener = negativeRatingListener;
    }

    /**
     * Determines what should be the upper bound for a positive review
     *
     * @param upperBound everything at or above will be counted as a positive review
     */
    public void setUpperBound(int upperBound) {
        this.upperBound = upperBound;
    }

    /**
     * Logs a debug line, ignores a null intent, and otherwise starts the activity with the given
     * context. Exceptions from startActivity, such as ActivityNotFoundException, reach the caller,
     * which is what lets openGooglePlay fall back to the web page.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
