package com.m123.chat.android.library.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.view.alertDialog.DefaultDialog;

/**
 * Runtime permission checks and requests. Requests are made at activity level, so the result
 * reaches the activity's onRequestPermissionsResult with the given request code.
 */
public class PermissionUtils {

    public static boolean isSelfPermissionGranted(Context context, String permission) {
        return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the permission is among the requested ones and was granted.
     */
    public static boolean isPermissionGranted(String[] permissions, int[] grantResults, String permission) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permission.equals(permissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    /**
     * @param forceRationale the explanation dialog is shown even when the system does not ask for
     *                       it
     * @param goToSettings   the dialog's positive button opens the application settings instead of
     *                       asking again, because after a denial the system may refuse to ask
     * @param cancelable     the dialog can be closed with the back key
     */
    public static void requestCoarseLocationPermission(FragmentActivity activity, int requestCode, boolean forceRationale, boolean goToSettings, boolean cancelable) {
        requestPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION, requestCode, forceRationale, goToSettings, cancelable,
                R.string.permissionLocationRationaleTitle, R.string.permissionLocationRationaleText);
    }

    /**
     * Same flags as requestCoarseLocationPermission; the dialog is always cancelable.
     */
    public static void requestRecordAudioPermission(FragmentActivity activity, int requestCode, boolean forceRationale, boolean goToSettings) {
        requestPermission(activity, Manifest.permission.RECORD_AUDIO, requestCode, forceRationale, goToSettings, true,
                R.string.permissionRecordAudioRationaleTitle, R.string.permissionRecordAudioRationaleText);
    }

    /**
     * Without a dialog the system request is made at once. With the dialog, nothing is requested
     * until its positive button is pressed, so a denial that leads back here cannot loop.
     */
    private static void requestPermission(final FragmentActivity activity, final String permission, final int requestCode,
                                          boolean forceRationale, final boolean goToSettings, final boolean cancelable,
                                          @StringRes int titleRes, @StringRes int textRes) {
        if (activity == null) {
            return;
        }

        if (forceRationale || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            class RationaleDialog extends DefaultDialog {
                public RationaleDialog(Context context) {
                    super(context);
                }

                @Override
                public void display() {
                    super.build(cancelable);
                }

                @Override
                public void onPositiveButtonListener() {
                    if (goToSettings) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        ViewUtils.safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
                    } else {
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                    }
                }
            }

            DefaultDialog dialog = new RationaleDialog(activity);
            dialog.setDialogTitle(ChatApplication.getInstance().getString(titleRes));
            dialog.setText(ChatApplication.getInstance().getString(textRes));
            dialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ok));
            dialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));
            dialog.display();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

}
