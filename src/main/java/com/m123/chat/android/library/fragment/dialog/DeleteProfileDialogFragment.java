/*
 * Shows a confirmation dialog in a destructive style. The positive button starts a worker thread
 * that calls Manager.deleteAccount(). Only a zero result, while the activity is not finishing,
 * leads back to the UI thread to log an analytics event and send the broadcast. The negative
 * button only cancels the dialog. The manager is fetched in onCreate, which runs before
 * onCreateDialog, so it is set before any button can be pressed.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

/**
 * Confirms the deletion of my account. On success the DeleteProfileEvent broadcast makes
 * MenuActivity clear the saved credentials and disconnect.
 */
public class DeleteProfileDialogFragment extends DialogFragment {

    /**
     * Set in onCreate and read later from the worker thread.
     */
    private Manager manager;

    public static DeleteProfileDialogFragment newInstance() {
        return new DeleteProfileDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once per fragment creation, so a recreated dialog fetches it again.
        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogDestructive);
        // Each string goes through HtmlCompat in legacy mode, so markup in the resources is shown
        // styled rather than as raw tags.
        builder.setTitle(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.textViewContentAlbumDelete), HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setMessage(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.deleteAccountText), HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.deleteAccountButton), HtmlCompat.FROM_HTML_MODE_LEGACY),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteAccount();
                            }
                        })
                .setNegativeButton(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.cancel), HtmlCompat.FROM_HTML_MODE_LEGACY),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling only closes the dialog; no account call is made.
                                dialog.cancel();
                            }
                        });
        return builder.create();
    }

    /**
     * Deletes the account off the UI thread. The dialog is gone by then, so the activity is kept
     * from the click.
     */
    private void deleteAccount() {
        // Captured once, because the thread and the UI-thread callback both need it after the
        // dialog is dismissed.
        final FragmentActivity activity = getActivity();
        // A click after the fragment has left its activity does nothing.
        if (activity == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts at -1, so an exception leaves a non-zero result and the success branch is
                // skipped.
                int result = -1;
                try {
                    result = manager.deleteAccount();
                } catch (final Exception e) {
                    // A failure is only logged; the user sees no message.
                    Log.w("manager.deleteProfile()", "Error", e);
                }

                // Only 0 counts as success, so a result of 1 or -1 does nothing; a finishing
                // activity is also skipped.
                if (result == 0 && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Other host activities skip the analytics event but still send the
                            // broadcast.
                            if (activity instanceof MenuActivity) {
                                ((MenuActivity) activity).getFirebaseAnalytics().logEvent("settings_account_delete", null);
                            }
                            // MenuActivity clears the login, password and auto login, then
                            // disconnects
                            Intent intent = new Intent("com.m123.chat.android.library.DeleteProfileEvent");
                            // Setting the package limits delivery to receivers in this app.
                            intent.setPackage(activity.getPackageName());
                            activity.sendBroadcast(intent);
                        }
                    });
                }
            }
        }).start();
    }
}
