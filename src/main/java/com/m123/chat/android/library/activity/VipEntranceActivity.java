/*
 * Handles member sign-in and lost identifiers on one screen. onCreate binds the views in
 * initComponents before onClickListener attaches the handlers, because the handlers use those
 * fields. The connect path validates the pseudo and password, stores them in appPreferences and
 * calls signInUser(false); the inherited handler then calls signInComplete on success, or
 * updateView with an arg1 code. The lost-identifiers path runs in three steps: lostIdentifiers
 * saves the mode and e-mail and starts the captcha, updateView receives the captcha result, and
 * sendLostIdentifiers makes the mail request on a worker thread. The fields lostIdMode and
 * lostIdEmail carry the request across these steps.
 */
package com.m123.chat.android.library.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.material.textfield.TextInputLayout;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.CaptchaUtils;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Registered-member login. The typed pseudo and password are saved, then signInUser(false) signs
 * in with them; login errors are told by SignInActivity. The lost-identifiers panel asks for the
 * account e-mail, resolves a captcha, then has the pseudo or a new password sent by mail.
 */
public class VipEntranceActivity extends SignInActivity {

    /**
     * Bound once in initComponents. The validate methods put their error messages on these
     * layouts, and getInputText reads the text from their EditText children.
     */
    private TextInputLayout VE_input_pseudo;
    private TextInputLayout VE_input_password;
    private TextInputLayout VE_input_email;
    private Button VE_button_connect;
    private Button VE_button_lostPseudo;
    private Button VE_button_lostPassword;
    /**
     * A tap on this text shows or hides VE_linear_lostId.
     */
    private TextView VE_text_lostId;
    private TextView VE_text_createAccount;
    private TextView VE_text_freeAccess;
    private TextView VE_text_cgu;
    private TextView VE_text_privacyPolicy;
    /**
     * Starts hidden, and is hidden again when the server confirms that the identifiers were sent
     * (203).
     */
    private LinearLayout VE_linear_lostId;

    /**
     * Kept between the captcha request and its result: 1 = pseudo lost, 2 = password lost.
     */
    private int lostIdMode;
    /**
     * Taken when the captcha is requested, so the mail goes to the address that was validated
     * then, even if the field is edited while the captcha is open.
     */
    private String lostIdEmail;

    //------------------------------------------------------------
    // PRIVATE METHODS
    //------------------------------------------------------------

    private static String getInputText(TextInputLayout inputLayout) {
        // Returns null when the layout has no EditText child. TextUtils.isEmpty treats null as
        // empty, so the validators reject that case as an empty field.
        if (inputLayout.getEditText() != null) {
            // Trimmed, so " bob " is read as "bob", and a field holding only spaces becomes "" and
            // fails the empty check.
            return inputLayout.getEditText().getText().toString().trim();
        }
        return null;
    }

    private void connect() {
        KeyboardUtils.hide(getCurrentFocus());
        // && stops at the first failing check, so only one field shows an error and takes focus at
        // a time. The pseudo is checked before the password.
        if (validatePseudo() && validatePassword()) {
            // With no network nothing is saved and the button stays enabled, so the user can
            // retry.
            if (ConnectivityUtils.isConnectedAndAvailable(this)) {
                // Re-enabled by 252, which signInUser sends on every path.
                VE_button_connect.setEnabled(false);
                ViewUtils.activeProgressBar(progressBar, true);
                // Written before signInUser because the sign-in reads the credentials from these
                // preferences and not from the fields.
                appPreferences.setStringPrefs("PREFERENCES_LOGIN", getInputText(VE_input_pseudo));
                appPreferences.setStringPrefs("PREFERENCES_PASSWORD", getInputText(VE_input_password));
                // Otherwise signInUser would reconnect the last guest instead.
                appPreferences.clearFreeAccessPrefs();
                signInUser(false);
            } else {
                ViewUtils.showNegativeToast(this, getString(R.string.noInternetAccessExplanation));
            }
        }
    }

    /**
     * Must run before onClickListener, which dereferences the fields set here.
     */
    private void initComponents() {
        TextView VE_text_title = findViewById(R.id.VE_text_title);
        VE_input_pseudo = findViewById(R.id.VE_input_pseudo);
        VE_input_password = findViewById(R.id.VE_input_password);
        VE_input_email = findViewById(R.id.VE_input_email);
        EditText VE_edit_pseudo = findViewById(R.id.VE_edit_pseudo);
        EditText VE_edit_password = findViewById(R.id.VE_edit_password);
        EditText VE_edit_email = findViewById(R.id.VE_edit_email);
        VE_button_connect = findViewById(R.id.VE_button_connect);
        VE_button_lostPseudo = findViewById(R.id.VE_button_lostPseudo);
        VE_button_lostPassword = findViewById(R.id.VE_button_lostPassword);
        VE_text_lostId = findViewById(R.id.VE_text_lostId);
        VE_text_createAccount = findViewById(R.id.VE_text_createAccount);
        VE_text_freeAccess = findViewById(R.id.VE_text_freeAccess);
        VE_text_cgu = findViewById(R.id.VE_text_cgu);
        VE_text_privacyPolicy = findViewById(R.id.VE_text_privacyPolicy);
        VE_linear_lostId = findViewById(R.id.VE_linear_lostId);
        progressBar = findViewById(R.id.VE_progressbar);

        // The {app_name} placeholder is replaced before the string is parsed as HTML.
        VE_text_title.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceTitle).replace("{app_name}", getString(R.string.app_name)), HtmlCompat.FROM_HTML_MODE_LEGACY));
        VE_button_connect.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceConnectButton), HtmlCompat.FROM_HTML_MODE_LEGACY));
        VE_text_cgu.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.aboutCGU), HtmlCompat.FROM_HTML_MODE_LEGACY));
        VE_text_privacyPolicy.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.aboutPrivacyStatement), HtmlCompat.FROM_HTML_MODE_LEGACY));

        // The last pseudo is offered again, e.g. after a disconnection turned auto-login off.
        String savedLogin = appPreferences.getStringPrefs("PREFERENCES_LOGIN");
        if (!TextUtils.isEmpty(savedLogin)) {
            VE_edit_pseudo.setText(savedLogin);
        }

        // The three EditTexts are included, so text the user types uses the same font as the
        // labels.
        List<TextView> textViews = Arrays.asList(VE_text_title, VE_edit_pseudo, VE_edit_password, VE_edit_email, VE_button_connect, VE_button_lostPseudo, VE_button_lostPassword, VE_text_lostId, VE_text_createAccount, VE_text_freeAccess, VE_text_cgu, VE_text_privacyPolicy);
        ViewUtils.updateTypeFace(new ArrayList<>(textViews));

        VE_linear_lostId.setVisibility(View.GONE);
        String freeAccessAllowed = ChatApplication.getInstance().getString(R.string.freeAccessAllowed);
        // Only the exact string "true", in any letter case, shows the free-access link. An empty
        // resource or "yes" hides it.
        boolean isFreeAccess = !TextUtils.isEmpty(freeAccessAllowed) && freeAccessAllowed.equalsIgnoreCase("true");
        VE_text_freeAccess.setVisibility(isFreeAccess ? View.VISIBLE : View.GONE);
    }

    /**
     * The captcha result comes back as arg1 999017 with a Boolean in obj.
     */
    private void lostIdentifiers(int mode) {
        // Only the e-mail field is checked here, so the pseudo and password fields may be empty.
        KeyboardUtils.hide(getCurrentFocus());
        if (validateEmail()) {
            // A second tap before the captcha result arrives overwrites both the mode and the
            // e-mail, and the later result uses the newest values.
            lostIdMode = mode;
            lostIdEmail = getInputText(VE_input_email);
            // Gets the activity's handler, so the captcha result comes back through updateView
            // under this code.
            CaptchaUtils.resolveCaptcha(this, handler, Constants.NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_LOSTID);
        }
    }

    private void onClickListener() {
        VE_button_connect.setOnClickListener(v -> connect());

        // Each tap flips the panel between shown and hidden.
        VE_text_lostId.setOnClickListener(v -> VE_linear_lostId.setVisibility(VE_linear_lostId.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));

        // The two buttons share one flow and differ only in the mode passed on to
        // manager.sendIdentifiant.
        VE_button_lostPseudo.setOnClickListener(v -> lostIdentifiers(Constants.IDENTIFIANT_USERNAME_LOST));
        VE_button_lostPassword.setOnClickListener(v -> lostIdentifiers(Constants.IDENTIFIANT_PASSWORD_LOST));

        VE_text_createAccount.setOnClickListener(v -> goToCreateAccountActivity());
        VE_text_freeAccess.setOnClickListener(v -> goToFreeAccessActivity());

        // An empty cgu_link resource makes the tap do nothing. Otherwise {app_name} is filled in
        // before the URL is opened.
        VE_text_cgu.setOnClickListener(v -> {
            String cguLink = getString(R.string.cgu_link);
            if (!TextUtils.isEmpty(cguLink)) {
                ViewUtils.goToUrl(cguLink.replace("{app_name}", getString(R.string.app_name)), VipEntranceActivity.this);
            }
        });

        VE_text_privacyPolicy.setOnClickListener(v -> {
            String privacyLink = getString(R.string.privacyStatement_link);
            if (!TextUtils.isEmpty(privacyLink)) {
                ViewUtils.goToUrl(privacyLink.replace("{app_name}", getString(R.string.app_name)), VipEntranceActivity.this);
            }
        });
    }

    /**
     * Runs the mail request off the main thread. 203 tells success, 158 failure with the error
     * code in obj.
     */
    private void sendLostIdentifiers() {
        ViewUtils.activeProgressBar(progressBar, true);
        // Copied into locals, so the worker thread uses the values current when it starts, even if
        // a later lostIdentifiers call changes the fields.
        final int mode = lostIdMode;
        final String email = lostIdEmail;
        new Thread(() -> {
            // Runs on the worker thread. 0 means the mail was sent, and any other value is an
            // error code.
            int errorCode = manager.sendIdentifiant(mode, email);
            Message message = new Message();
            message.arg1 = errorCode == 0 ? Constants.HANDLER_MSG_TYPE_DONE_LOST_ID_MAIL_PROCESSING : Constants.HANDLER_MSG_TYPE_ERR_LOST_ID;
            // The code is always boxed into obj, even on success, so updateView can compare it
            // with 2016.
            message.obj = errorCode;
            sendMessage(message);
            // Called after the result message is sent, so that message is queued first.
            messageEnd();
        }).start();
    }

    /**
     * Empty input is rejected before the regex runs. A passing value clears any earlier error
     * through setErrorEnabled(false).
     */
    private boolean validateEmail() {
        String email = getInputText(VE_input_email);
        if (TextUtils.isEmpty(email)) {
            VE_input_email.setError(getString(R.string.emailEmpty));
            VE_input_email.requestFocus();
            return false;
        }
        // Compiled with CASE_INSENSITIVE, so letter case does not decide a match.
        if (!Pattern.compile(Constants.ACCOUNT_EMAIL_REGEXP, Pattern.CASE_INSENSITIVE).matcher(email).matches()) {
            VE_input_email.setError(getString(R.string.emailInvalid));
            VE_input_email.requestFocus();
            return false;
        }
        VE_input_email.setErrorEnabled(false);
        return true;
    }

    /**
     * Same steps as validateEmail: an empty check, then ACCOUNT_PASSWORD_REGEXP, then the error is
     * cleared.
     */
    private boolean validatePassword() {
        String password = getInputText(VE_input_password);
        if (TextUtils.isEmpty(password)) {
            VE_input_password.setError(getString(R.string.passwordEmpty));
            VE_input_password.requestFocus();
            return false;
        }
        if (!Pattern.compile(Constants.ACCOUNT_PASSWORD_REGEXP, Pattern.CASE_INSENSITIVE).matcher(password).matches()) {
            VE_input_password.setError(getString(R.string.passwordError));
            VE_input_password.requestFocus();
            return false;
        }
        VE_input_password.setErrorEnabled(false);
        return true;
    }

    /**
     * Same steps as validateEmail, with ACCOUNT_PSEUDO_REGEXP and the login error strings.
     */
    private boolean validatePseudo() {
        String pseudo = getInputText(VE_input_pseudo);
        if (TextUtils.isEmpty(pseudo)) {
            VE_input_pseudo.setError(getString(R.string.loginEmpty));
            VE_input_pseudo.requestFocus();
            return false;
        }
        if (!Pattern.compile(Constants.ACCOUNT_PSEUDO_REGEXP, Pattern.CASE_INSENSITIVE).matcher(pseudo).matches()) {
            VE_input_pseudo.setError(getString(R.string.loginError));
            VE_input_pseudo.requestFocus();
            return false;
        }
        VE_input_pseudo.setErrorEnabled(false);
        return true;
    }

    //------------------------------------------------------------
    // SIGN IN METHODS
    //------------------------------------------------------------

    @Override
    public void signInComplete() {
        // The event is logged before leaving, tagged with the login-screen method.
        AnalyticsUtils.trackLoginEvent(firebaseAnalytics, AnalyticsUtils.FIREBASE_EVENT_LOGIN_METHOD_BY_LOGIN_SCREEN);
        goToMenuActivity();
    }

    /**
     * Codes: 252 end of a request, 151 profile deleted or not activated, 999017 captcha result,
     * 203 identifiers sent, 158 sending failed (2016 = unknown e-mail).
     */
    @Override
    public void updateView(Message msg) {
        // Codes not listed here are ignored.
        switch (msg.arg1) {
            case Constants.HANDLER_MSG_TYPE_END:
                VE_button_connect.setEnabled(true);
                break;
            case Constants.HANDLER_MSG_TYPE_ERR_ACTIVATION_ACCOUNT_PROFILE_DELETED:
                ViewUtils.showNegativeToast(this, getString(R.string.signInProfileDeletedOrNotActivated));
                break;
            case Constants.NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_LOSTID:
                // A null or non-Boolean obj counts as a failed captcha, and no mail is requested.
                if (Boolean.TRUE.equals(msg.obj)) {
                    sendLostIdentifiers();
                } else {
                    ViewUtils.showNegativeToast(this, getString(R.string.vipEntranceCaptchaFailed));
                }
                break;
            case Constants.HANDLER_MSG_TYPE_DONE_LOST_ID_MAIL_PROCESSING:
                VE_linear_lostId.setVisibility(View.GONE);
                ViewUtils.showPositiveToast(this, getString(R.string.vipEntranceLostIdSent));
                break;
            case Constants.HANDLER_MSG_TYPE_ERR_LOST_ID:
                // The instanceof check guards the cast. An unknown e-mail marks the field and
                // shows a toast. Every other code, including a non-Integer obj, gets the generic
                // HTTP failure toast.
                if (msg.obj instanceof Integer && (Integer) msg.obj == Constants.HTTP_RESPONSE_CODE_ERROR_EMAIL_UNKNOWN) {
                    VE_input_email.setError(getString(R.string.vipEntranceLostIdEmailUnknown));
                    ViewUtils.showNegativeToast(this, getString(R.string.vipEntranceLostIdEmailUnknown));
                } else {
                    ViewUtils.showNegativeToast(this, getString(R.string.httpFailure));
                }
                break;
        }
    }

    //------------------------------------------------------------
    // ANDROID METHODS
    //------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so this slide animation replaces the default transition.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_entrance);
        initComponents();
        onClickListener();
    }

    @Override
    public void onDestroy() {
        // Each listener is a lambda holding this activity. Removing them drops those references
        // when the activity is destroyed.
        if (VE_button_connect != null) {
            VE_button_connect.setOnClickListener(null);
        }
        if (VE_button_lostPseudo != null) {
            VE_button_lostPseudo.setOnClickListener(null);
        }
        if (VE_button_lostPassword != null) {
            VE_button_lostPassword.setOnClickListener(null);
        }
        if (VE_text_lostId != null) {
            VE_text_lostId.setOnClickListener(null);
        }
        if (VE_text_createAccount != null) {
            VE_text_createAccount.setOnClickListener(null);
        }
        if (VE_text_freeAccess != null) {
            VE_text_freeAccess.setOnClickListener(null);
        }
        if (VE_text_cgu != null) {
            VE_text_cgu.setOnClickListener(null);
        }
        if (VE_text_privacyPolicy != null) {
            VE_text_privacyPolicy.setOnClickListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Paired with activityResumed in onResume, the same pair that MainActivity keeps.
        ChatApplication.activityPaused();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatApplication.activityResumed();
        // Runs on every resume, so each return to this screen is counted as another view.
        AnalyticsUtils.trackScreenView(firebaseAnalytics, AnalyticsUtils.FIREBASE_SCREEN_NAME_LOGIN, getClass().getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
}
