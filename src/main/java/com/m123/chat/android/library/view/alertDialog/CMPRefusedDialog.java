/*
 * Shows a dialog from the generic alertdialog layout that cannot be cancelled. The positive button
 * opens AdvantagesFragment for the R.string.NA_SUBSCRIPTION_ID value, and the negative button
 * reopens the consent privacy options form. Title, text and button labels come from the
 * DefaultDialog setters, which must be called before display.
 */
package com.m123.chat.android.library.view.alertDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.fragment.AdvantagesFragment;

public class CMPRefusedDialog extends DefaultDialog {

    public CMPRefusedDialog(Context context) {
        super(context);
    }

    @SuppressLint("InflateParams")
    @Override
    public void display() {
        @SuppressLint("InflateParams") View v = LayoutInflater.from(this.context).inflate(R.layout.alertdialog, null);

        // Passing false makes the dialog non-cancelable, so the back key does nothing and the user
        // must pick a button.
        super.build(v, false);
        // build returns without creating a dialog when the context is not a live Activity, so
        // button sizing is skipped here to avoid reaching a dialog that was never built.
        if (!(this.context instanceof Activity) || ((Activity) this.context).isFinishing()) {
            return;
        }

        // Both buttons are set to 400 by 400; Button.setWidth and setHeight take pixel values.
        setPositiveButtonSize(400, 400);
        setNegativeButtonSize(400, 400);
    }

    @Override
    public void onPositiveButtonListener() {

        // ON PURCHASE
        AdvantagesFragment fragment = AdvantagesFragment.newInstance(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID));

        if (context != null) {
            FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
            try {
                fm.beginTransaction()
                        .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                        .replace(R.id.content_frame, fragment)
                        .addToBackStack(null)
                        .commit();
            } catch (IllegalStateException exception) {
                fm.beginTransaction()
                        .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                        .replace(R.id.content_frame, fragment)
                        .addToBackStack(null)
                        .commitAllowingStateLoss(); // retry allowing state loss when the normal commit fails
            }
        }
    }

    @Override
    public void onNegativeButtonListener() {
        // Requires the context to be an Activity; DefaultDialog.onClick dismisses the dialog after
        // this returns.
        ChatApplication.getInstance().getAppConsent().showPrivacyOptionsForm((Activity)context);
    }
}
