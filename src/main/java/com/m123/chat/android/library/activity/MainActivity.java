package com.m123.chat.android.library.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.utils.ChatUtils;
import com.m123.chat.android.library.utils.VersioningUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.alertDialog.Dialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Welcome screen. It loads the configuration and checks chat access off the main thread, then
 * signs in with the saved credentials, or shows the login, create-account and free-access buttons.
 * Results come back through the SignInActivity handler, whose arg1 codes are handled in
 * updateView.
 */
public class MainActivity extends SignInActivity {

    private LinearLayout MA_linear_buttons;
    private Button MA_button_login;
    private Button MA_button_createAccount;
    private Button MA_button_freeAccess;

    //------------------------------------------------------------
    // PRIVATE METHODS
    //------------------------------------------------------------

    /**
     * The configuration is loaded first, because the access check reads the DNS blacklist from
     * it. Any failure posts 157 with the error text; otherwise the access check result (arg1 202
     * when authorized) is posted as is.
     */
    private void checkChatAccessAuthorized() {
        ViewUtils.activeProgressBar(progressBar, true);
        new Thread(() -> {
            Message message;
            if (manager.getConfigurationApplication() != 0 || manager.getConfiguration() == null) {
                message = new Message();
                message.arg1 = Constants.HANDLER_MSG_TYPE_ERR;
                message.obj = getString(R.string.httpFailure);
            } else {
                String login = appPreferences.getStringPrefs("PREFERENCES_LOGIN");
                message = ChatUtils.checkChatAccessAuthorized(MainActivity.this, login);
            }
            sendMessage(message);
        }).start();
    }

    /**
     * A guest last session or a saved pseudo and password lead to signInUser(true). That call
     * itself sends the user to the VIP entrance when auto-login has been turned off.
     */
    private boolean hasSavedCredentials() {
        if (appPreferences.getBooleanPrefs("PREFS_FREE_ACCESS_LASTLOGIN")) {
            return true;
        }
        return !TextUtils.isEmpty(appPreferences.getStringPrefs("PREFERENCES_LOGIN"))
                && !TextUtils.isEmpty(appPreferences.getStringPrefs("PREFERENCES_PASSWORD"));
    }

    private void initComponents() {
        TextView MA_text_title = findViewById(R.id.MA_text_title);
        MA_linear_buttons = findViewById(R.id.MA_linear_buttons);
        MA_button_login = findViewById(R.id.MA_button_login);
        MA_button_createAccount = findViewById(R.id.MA_button_createAccount);
        MA_button_freeAccess = findViewById(R.id.MA_button_freeAccess);
        progressBar = findViewById(R.id.MA_progressbar);

        MA_text_title.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceTitle).replace("{app_name}", getString(R.string.app_name)), HtmlCompat.FROM_HTML_MODE_LEGACY));
        MA_button_login.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceConnectButton), HtmlCompat.FROM_HTML_MODE_LEGACY));
        MA_button_createAccount.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.buttonCreateAccount), HtmlCompat.FROM_HTML_MODE_LEGACY));
        MA_button_freeAccess.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.mainFreeAccessButton), HtmlCompat.FROM_HTML_MODE_LEGACY));

        List<TextView> textViews = Arrays.asList(MA_text_title, MA_button_login, MA_button_createAccount, MA_button_freeAccess);
        ViewUtils.updateTypeFace(new ArrayList<>(textViews));

        // The buttons stay hidden until the access check says the user must choose.
        MA_linear_buttons.setVisibility(View.GONE);
    }

    private boolean isFreeAccessAllowed() {
        String freeAccessAllowed = ChatApplication.getInstance().getString(R.string.freeAccessAllowed);
        return !TextUtils.isEmpty(freeAccessAllowed) && freeAccessAllowed.equalsIgnoreCase("true");
    }

    private void onClickListener() {
        // 109 goes through SignInActivity to the VIP entrance.
        MA_button_login.setOnClickListener(v -> messageVipEntrance());
        MA_button_createAccount.setOnClickListener(v -> goToCreateAccountActivity());
        MA_button_freeAccess.setOnClickListener(v -> goToFreeAccessActivity());
    }

    private void showEntryButtons() {
        ViewUtils.activeProgressBar(progressBar, false);
        MA_linear_buttons.setVisibility(View.VISIBLE);
        MA_button_freeAccess.setVisibility(isFreeAccessAllowed() ? View.VISIBLE : View.GONE);
    }

    //------------------------------------------------------------
    // SIGN IN METHODS
    //------------------------------------------------------------

    /**
     * The deep-link extras this activity received, or a link naming its user, ride on the intent
     * to MenuActivity, whose handle() reads them. VersioningUtils starts it, or first shows the update prompt.
     */
    @Override
    public void signInComplete() {
        Intent intentToMenuActivity = new Intent(ChatApplication.getContext(), MenuActivity.class);
        String goToScreen = getIntent().getStringExtra(Constants.BUNDLE_DATA_GO_TO_SCREEN);
        if (!TextUtils.isEmpty(goToScreen)) {
            intentToMenuActivity.putExtra(Constants.BUNDLE_DATA_GO_TO_SCREEN, goToScreen);
        }
        String target = getIntent().getStringExtra(Constants.DL_PARAM_TARGET);
        if (!TextUtils.isEmpty(target)) {
            intentToMenuActivity.putExtra(Constants.DL_PARAM_TARGET, target);
        }
        Uri data = getIntent().getData();
        if (data != null && !TextUtils.isEmpty(data.getQueryParameter(Constants.DL_PARAM_USER_GUID))) {
            // A link for one user: MenuActivity.handle checks the guid before it opens the screen.
            intentToMenuActivity.setData(data);
        }
        new VersioningUtils(this, intentToMenuActivity, manager).showVersioningDialog();
    }

    /**
     * Codes: 202 access granted, 153/155 VPN or IP, 154 DNS, 159 mobile id, 156 redirect, 151
     * profile deleted or not activated, 157 configuration error, 253 sign-in error (the toast is
     * shown by SignInActivity).
     */
    @Override
    public void updateView(Message msg) {
        switch (msg.arg1) {
            case Constants.HANDLER_MSG_TYPE_DONE_CHAT_ACCESS:
                if (hasSavedCredentials()) {
                    ViewUtils.activeProgressBar(progressBar, true);
                    signInUser(true);
                } else {
                    showEntryButtons();
                }
                break;
            case Constants.HANDLER_MSG_TYPE_ERR_MOBILE_ID_BLOCKED:
                ViewUtils.activeProgressBar(progressBar, false);
                Dialogs.mobileIdForbiddenAccessAlert(MainActivity.this, firebaseAnalytics, false, false, false);
                break;
            case Constants.HANDLER_MSG_TYPE_ERR_VPN_CONNECTION_ACTIVATED:
            case Constants.HANDLER_MSG_TYPE_ERR_ADDRESS_IP_BLOCKED:
                ViewUtils.activeProgressBar(progressBar, false);
                Dialogs.ipAddressForbiddenAccessAlert(MainActivity.this, firebaseAnalytics, true, false, false);
                break;
            case Constants.HANDLER_MSG_TYPE_ERR_DNS_FORBIDDEN:
                ViewUtils.activeProgressBar(progressBar, false);
                Dialogs.adBlockerForbiddenAccessAlert(MainActivity.this, firebaseAnalytics, false, true, false);
                break;
            case Constants.HANDLER_MSG_TYPE_ERR_REDIRECT_GOOGLE_PLAY: {
                ViewUtils.activeProgressBar(progressBar, false);
                // obj holds "newAppName,newAppUrl".
                String redirectionResult = (String) msg.obj;
                if (!TextUtils.isEmpty(redirectionResult)) {
                    try {
                        StringTokenizer tokenizer = new StringTokenizer(redirectionResult, ",");
                        Dialogs.redirectAppDialog(this, tokenizer.nextToken(), tokenizer.nextToken());
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            }
            break;
            case Constants.HANDLER_MSG_TYPE_ERR_ACTIVATION_ACCOUNT_PROFILE_DELETED:
                ViewUtils.showNegativeToast(this, getString(R.string.signInProfileDeletedOrNotActivated));
                showEntryButtons();
                break;
            case Constants.HANDLER_MSG_TYPE_ERR:
                if (msg.obj != null) {
                    ViewUtils.showNegativeToast(this, msg.obj.toString());
                }
                showEntryButtons();
                break;
            case Constants.HANDLER_MSG_TYPE_TOAST:
                showEntryButtons();
                break;
        }
    }

    //------------------------------------------------------------
    // ANDROID METHODS
    //------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initComponents();
        onClickListener();
        checkChatAccessAuthorized();
    }

    @Override
    public void onDestroy() {
        if (MA_button_login != null) {
            MA_button_login.setOnClickListener(null);
        }
        if (MA_button_createAccount != null) {
            MA_button_createAccount.setOnClickListener(null);
        }
        if (MA_button_freeAccess != null) {
            MA_button_freeAccess.setOnClickListener(null);
        }
        MA_linear_buttons = null;
        MA_button_login = null;
        MA_button_createAccount = null;
        MA_button_freeAccess = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        ChatApplication.activityPaused();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatApplication.activityResumed();
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
}
