/*
 * Decides, when a screen starts, whether to stop on an update prompt or go straight on to the next
 * screen. showVersioningDialog reads the required version from the Manager's configuration and
 * compares it with the installed package's version name. It then either calls goToNextActivity or
 * shows a full-screen dialog. The configured Versioning is kept in a field that the comparison,
 * the dialog and its button listeners all share.
 */
package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.bean.Versioning;
import com.m123.chat.android.library.business.Manager;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class VersioningUtils {

    public static final String TAG = "VersioningUtils";

    private final Activity activity;
    /**
     * The screen started next. If it is null, no screen is started, but activity still finishes.
     */
    private final Intent intent;
    private final Manager manager;
    /**
     * Set only by showVersioningDialog and read by isLegacyVersion, showDialog and the dialog
     * listeners, so those rely on that call having run first.
     */
    private Versioning versioning = null;

    public VersioningUtils(Activity activity, Intent intent, Manager manager) {
        this.activity = activity;
        this.intent = intent;
        this.manager = manager;
    }

    /**
     * Returns the configured Versioning only when it carries a non-empty version name. A missing
     * configuration, a missing Versioning or an empty name gives null, which showVersioningDialog
     * treats as no update required.
     */
    private Versioning getVersioningConfiguration() {
        Versioning result = null;
        Configuration configuration = manager.getConfiguration();
        if (configuration != null) {
            Versioning versioningObject = configuration.getVersioning();
            if (versioningObject != null) {
                String versionName = versioningObject.getVersionName();
                if (!TextUtils.isEmpty(versionName)) {
                    result = versioningObject;
                }
            }
        }
        return result;
    }

    /**
     * Starts the pending intent with the slide transition, then finishes the current activity so
     * that Back does not return to it.
     */
    private void goToNextActivity() {
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
        activity.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        activity.finish();
    }

    //updateVersion value
    //true mean the user must update his app
    //false mean the user is up to date
    private boolean isLegacyVersion() {
        boolean updateVersion = false;

        PackageInfo pInfo;
        try {
            // If the package lookup fails, the method reports no update, so the user moves on
            // instead of being stopped.
            pInfo = ChatApplication.getInstance().getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException exception) {
            return false;
        }
        if (pInfo != null) {
            String m123VersionName = pInfo.versionName;
            if (!TextUtils.isEmpty(m123VersionName)) {
                try {
                    String versioningName = versioning.getVersionName();
                    Log.d(TAG, "versioningName: " + versioningName);
                    Log.d(TAG, "Double.parseDouble(versioningName): " + Double.parseDouble(versioningName));
                    Log.d(TAG, "Double.parseDouble(versioningName) * 100: " + (Double.parseDouble(versioningName) * 100));
                    // Both versions are parsed as decimals, scaled by 100 and truncated, so only
                    // two fractional digits count. For example, config "1.5" gives 150 and
                    // installed "1.25" gives 125; since 125 < 150, an update is required. A name
                    // such as "1.2.3" fails to parse, and the empty catch leaves the result false.
                    int nVersionVersioning = (int)(Double.parseDouble(versioningName) * 100);
                    int nVersionStore = (int)(Double.parseDouble(m123VersionName) * 100);
                    Log.d(TAG,"N version store / N version conf: "+nVersionStore+" / "+nVersionVersioning);
                    if (nVersionStore < nVersionVersioning){
                        updateVersion = true;
                    }
                    else {
                        updateVersion = false;
                    }
                } catch (Exception exception) {
                }
            }
        }
        return updateVersion;
    }

    /**
     * Builds the prompt from a custom layout. When the update is mandatory, the not-now button is
     * removed and the update button is the only action.
     */
    private void showDialog() {
        Context context = ChatApplication.getContext();
        String versioningDialogTitle = context.getString(R.string.versioningDialogTitle);
        String versioningDialogText = context.getString(R.string.versioningDialogText);
        String versioningDialogButtonNotNow = context.getString(R.string.versioningDialogButtonNotNow);
        View customView = activity.getLayoutInflater().inflate(R.layout.alert_update_version, (ViewGroup) activity.findViewById(R.id.alertdialog_layout_root));
        TextView textViewTitle = customView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(HtmlCompat.fromHtml(versioningDialogTitle, HtmlCompat.FROM_HTML_MODE_LEGACY));
        TextView textViewMessage = customView.findViewById(R.id.textViewMessage);
        textViewMessage.setText(HtmlCompat.fromHtml(versioningDialogText, HtmlCompat.FROM_HTML_MODE_LEGACY));
        Button buttonUpdeteVersion = customView.findViewById(R.id.buttonUpdateVersion);
        Button buttonNotNow = customView.findViewById(R.id.buttonNotNow);
        buttonNotNow.setText(HtmlCompat.fromHtml(versioningDialogButtonNotNow, HtmlCompat.FROM_HTML_MODE_LEGACY));
        if (!versioning.isOptionalUpdate()) {
            buttonNotNow.setVisibility(View.GONE);
        }
        ArrayList<TextView> textViewsList = new ArrayList<TextView>(Arrays.asList(textViewTitle, textViewMessage, buttonUpdeteVersion, buttonNotNow));
        ViewUtils.updateTypeFace(textViewsList);
        AlertDialog dialog = DialogUtils.createCustomViewAlertDialog(activity, customView, true, R.style.whiteFullScreenAlertDialog);

        // Opening the store page leaves the dialog open, so the prompt is still shown if the user
        // returns without updating.
        buttonUpdeteVersion.setOnClickListener(view -> {
            String URL = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
            ViewUtils.goToUrl(URL, activity);
        });

        // For an optional update, dismissing moves on to the next screen just as if no update were
        // needed.
        buttonNotNow.setOnClickListener(view -> {
            dialog.cancel();
            if (versioning.isOptionalUpdate()) {
                goToNextActivity();
            } else {
                activity.finish();
            }
        });

        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Entry point. With no usable config or an up-to-date install, it goes straight to the next
     * screen. With an outdated install, it shows the dialog only while the activity is not
     * finishing; otherwise nothing more happens.
     */
    public void showVersioningDialog() {
        versioning = getVersioningConfiguration();
        boolean UpdateVersion;

        if (versioning != null) {
            UpdateVersion = isLegacyVersion();
            if (UpdateVersion) {
                if (activity != null && !activity.isFinishing()) {
                    showDialog();
                }
            } else {
                goToNextActivity();
            }
        } else {
            goToNextActivity();
        }
    }

    /**
     * Logs a fixed debug line, then starts the intent from the activity. A null intent is skipped
     * silently.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
