/*
 * Collects a written feedback message after a rating and mails it, with device details, from a
 * background thread. display() inflates the form. The positive-button override checks the text
 * length, shows the caller's progress bar and, when the device is connected, starts a thread that
 * sends the mail through Manager. The thread posts a Message to a main-looper handler that holds
 * the dialog only weakly, and updateView() then hides the progress bar and confirms success.
 * setStars() should be called before sending, since its value goes into the mail title.
 */
package com.m123.chat.android.library.view.alertDialog;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * Dialog to send a feedback after rating the app
 */
public class RatingFeedbackDialog extends DefaultDialog {
    /**
     * Stored in Message.arg1 to tag the send result; updateView() switches on it.
     */
    private static final int MSG_RATING_FEEDBACK_SENT = 1;
    /**
     * Messages shorter than this many characters are rejected; a message of exactly 15 characters
     * is accepted.
     */
    private static final int MIN_SIZE_MESSAGE = 15;
    private final Manager manager;
    /**
     * Supplied by the caller rather than inflated by this dialog, so it lives outside the dialog's
     * own view.
     */
    private final ProgressBar progressBar;
    private EditText editTextRatingFeedback;
    private TextView errorTextView;
    /**
     * Inserted into the mail title through String.format; stays 0 unless setStars() is called.
     */
    private int stars;
    private WeakRefHandler weakRefHandler;

    public RatingFeedbackDialog(Context context, Manager manager, ProgressBar progressBar) {
        super(context);
        this.manager = manager;
        this.progressBar = progressBar;
        initHandler();
    }

    /**
     * Creates the handler only once; if one already exists, it is pointed at this dialog instead
     * of being replaced.
     */
    private void initHandler() {
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    @Override
    public void display() {
        View view = LayoutInflater.from(context).inflate(R.layout.alertdialog_rating_feedback, null);
        errorTextView = view.findViewById(R.id.textRatingError);
        errorTextView.setVisibility(View.INVISIBLE);
        // The positive override reads these views, so display() must run before it.
        editTextRatingFeedback = view.findViewById(R.id.editRating);
        editTextRatingFeedback.requestFocus();
        super.build(view);
    }

    @Override
    public void onPositiveButtonListener() {
        String message = editTextRatingFeedback.getText().toString();
        // An empty message and a short message show different error strings, and only the empty
        // case moves focus back to the field.
        if (TextUtils.isEmpty(message)) {
            editTextRatingFeedback.requestFocus();
            errorTextView.setText(ChatApplication.getInstance().getString(R.string.contactHotlineMessageEmpty));
            errorTextView.setVisibility(View.VISIBLE);
            return;
        } else if (message.length() < MIN_SIZE_MESSAGE) {
            errorTextView.setText(ChatApplication.getInstance().getString(R.string.contactHotlineMessageInvalid));
            errorTextView.setVisibility(View.VISIBLE);
            return;
        } else {
            errorTextView.setVisibility(View.INVISIBLE);
        }

        // The cast requires the context to be an Activity. When there is no connection, nothing is
        // sent and the progress bar is not shown.
        if (ConnectivityUtils.isConnectedAndAvailable((Activity) context)) {
            ViewUtils.activeProgressBar(progressBar, true);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean sent = false;
                    try {
                        // A failed package lookup leaves versionName null, and that null is passed
                        // on to the mail unchanged.
                        PackageInfo pInfo = null;
                        String versionName = null;
                        try {
                            pInfo = ChatApplication.getInstance().getPackageManager().getPackageInfo(
                                    context.getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                        if (pInfo != null) {
                            versionName = pInfo.versionName;
                        }
                        // The send counts as successful only when the returned status equals
                        // Constants.HTTP_RESPONSE_CODE_OK. The body is read again from the field
                        // rather than taken from the validated message variable.
                        sent = manager.sendMailHotline(manager.getUser().getMail(), ChatApplication.getInstance().getString(R.string.hotlineMail), String.format(ChatApplication.getInstance().getString(R.string.ratingFeedback_mail_title), stars), editTextRatingFeedback.getText().toString(),
                                ChatApplication.getInstance().getString(R.string.app_name), versionName, MobileUtils.getMobileIdentifier(), MobileUtils.getScreenSizeInPx(), MobileUtils.getScreenDensityName(),
                                MobileUtils.getAndroidVersion(), MobileUtils.getModelInformations(), MobileUtils.getNetworkClass()) == Constants.HTTP_RESPONSE_CODE_OK;
                    } catch (Exception e) {
                        // Any exception during the lookup or the send leaves sent false and still
                        // falls through to post the result.
                        e.printStackTrace();
                    }

                    // This is posted whether or not the send succeeded, so the progress bar is
                    // always cleared.
                    Message message = new Message();
                    message.arg1 = MSG_RATING_FEEDBACK_SENT;
                    // 1 means success and 0 means anything else; updateView() treats only 1 as
                    // success.
                    message.arg2 = sent ? 1 : 0;
                    // Sent from the worker thread but handled on the main looper, so updateView()
                    // can safely touch views.
                    weakRefHandler.sendMessage(message);
                }
            }).start();
        }
    }

    /**
     * Sets the number of stars
     *
     * @param stars number
     */
    public void setStars(int stars) {
        this.stars = stars;
    }

    /**
     * Runs on the main thread through the handler. A null message or an unrecognised arg1 does
     * nothing.
     */
    public void updateView(Message msg) {
        if (msg != null) {
            // arg1 selects the case and arg2 tells whether the send succeeded; what and obj are ignored.
            switch (msg.arg1) {
                case MSG_RATING_FEEDBACK_SENT:
                    ViewUtils.activeProgressBar(progressBar, false);
                    // On failure the progress bar is hidden, but no message is shown to the user.
                    if (msg.arg2 == 1) {
                        ViewUtils.alert(ChatApplication.getInstance().getString(R.string.ratingFeedback_mail_sent));
                    }
                    break;
            }

        }
    }

    /**
     * Main-looper handler that forwards messages to the dialog while it is still reachable. The
     * weak reference lets the dialog be garbage-collected even if the send thread outlives it.
     */
    public static class WeakRefHandler extends Handler {
        private WeakReference<RatingFeedbackDialog> weakReference;

        private WeakRefHandler(RatingFeedbackDialog dialog) {
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(dialog);
        }

        private void setTarget(RatingFeedbackDialog dialog) {
            // Clears the old reference before replacing it, so later messages no longer reach the
            // previous dialog.
            weakReference.clear();
            weakReference = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            RatingFeedbackDialog dialog = weakReference.get();
            // If the dialog has already been collected, the message is dropped and updateView() is
            // not run.
            if (dialog != null) {
                dialog.updateView(msg);
            }
        }
    }
}
