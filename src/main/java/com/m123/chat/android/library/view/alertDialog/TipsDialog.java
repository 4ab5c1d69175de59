/*
 * Shows one of several tip dialogs, chosen by an alertType constant, each with a do-not-show-again
 * checkbox. display() inflates a shared layout and lets a tap on the label toggle the checkbox.
 * The button overrides then store the checkbox state under the preference key for that type and,
 * for the positive button, open the matching settings screen or link. The type is fixed at
 * construction, and display() must run before either button override because both read checkBox.
 */
package com.m123.chat.android.library.view.alertDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.utils.ViewUtils;
import com.safedk.android.utils.Logger;

import timber.log.Timber;

/**
 * Alert dialog for tips and useful messages.
 * Various types can be shown
 */
public class TipsDialog extends DefaultDialog {
    /**
     * Values for alertType. Any other value reaches only the default branches, which log an error.
     */
    public static final int NOTIFICATION_ACTIVATION = 2;
    public static final int LOCATION_ACTIVATION = 4;
    public static final int WIDGET_NEW_MSGS = 1;
    public static final int PROFILE_PICTURE_CENSORED = 3;
    public static final int NEWS = 6;
    private final AppPreferences appPreferences;
    private final int alertType;
    private CheckBox checkBox;

    public TipsDialog(Context context, int alertType, AppPreferences appPreferences) {
        super(context);
        this.alertType = alertType;
        this.appPreferences = appPreferences;
    }

    @Override
    public void display() {
        View view = LayoutInflater.from(context).inflate(R.layout.alertdialog_tips, null);
        checkBox = view.findViewById(R.id.checkBoxNotShow);
        TextView textView = view.findViewById(R.id.textNotShow);
        // Lets the label act as part of the checkbox by inverting the checkbox state on each tap.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
        super.build(view);
    }

    @Override
    public void onNegativeButtonListener() {
        // Only three types store the checkbox here; LOCATION_ACTIVATION and NEWS fall into the
        // default branch and only log.
        switch (alertType) {
            case WIDGET_NEW_MSGS:
                appPreferences.setBooleanPrefs("PREFERENCES_WIDGET_NEWMESSAGES_NOT_SHOW", checkBox.isChecked());
                break;
            case NOTIFICATION_ACTIVATION:
                appPreferences.setBooleanPrefs("PREFS_NOTIFS_NOT_SHOW", checkBox.isChecked());
                break;
            case PROFILE_PICTURE_CENSORED:
                appPreferences.setBooleanPrefs("PREFERENCES_PROFILE_PICTURE_CENSORED_NOT_SHOW", checkBox.isChecked());
                break;
            default:
                Timber.e("onNegativeButtonListener(): No alertType matches the swich");
        }
    }

    @Override
    public void onPositiveButtonListener() {
        // Unlike the negative override, this one stores no preference for LOCATION_ACTIVATION, and
        // NEWS is the only type that calls forceCancel() after saving its preference.
        switch (alertType) {
            case NOTIFICATION_ACTIVATION:
                appPreferences.setBooleanPrefs("PREFS_NOTIFS_NOT_SHOW", checkBox.isChecked());
                // Casts context to Activity, so this type needs an Activity context;
                // PROFILE_PICTURE_CENSORED has the same requirement.
                ViewUtils.goToAppNotificationSettings((Activity) context);
                break;
            case WIDGET_NEW_MSGS:
                // Opens the system screen for this package's draw-over-other-apps permission, then
                // stores the checkbox state.
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName())));
                appPreferences.setBooleanPrefs("PREFERENCES_WIDGET_NEWMESSAGES_NOT_SHOW", checkBox.isChecked());
                break;
            case LOCATION_ACTIVATION:
                // Opens the system location settings without saving any preference.
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                break;
            case PROFILE_PICTURE_CENSORED:
                appPreferences.setBooleanPrefs("PREFERENCES_PROFILE_PICTURE_CENSORED_NOT_SHOW", checkBox.isChecked());
                ViewUtils.goToUrl(ChatApplication.getInstance().getString(R.string.communityCharter_link), (Activity) context);
                break;
            case NEWS:
                appPreferences.setBooleanPrefs("PREFERENCES_NEWS", checkBox.isChecked());
                forceCancel();
                break;
            default:
                Timber.e("onPositiveButtonListener(): No alertType matches the swich");
        }
    }

    /**
     * Logs a debug line, skips a null intent, and otherwise calls startActivity; any exception it
     * throws reaches the caller, since no branch above catches it.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
