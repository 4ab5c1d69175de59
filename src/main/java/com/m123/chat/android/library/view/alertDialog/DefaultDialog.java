/*
 * Base class for the app's alert dialogs. Callers or subclasses set the title, text, button labels
 * and theme through setters. Then display, which each subclass implements, calls one of the build
 * overloads to create and show an AlertDialog from those values. The class is the click listener
 * for every button it adds: onClick passes each click to the positive, negative or neutral hook
 * and then dismisses. Button sizes can only be changed after build, because alertDialog stays null
 * until then.
 */
package com.m123.chat.android.library.view.alertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.m123.chat.android.library.R;

public abstract class DefaultDialog implements DialogInterface.OnClickListener {
    /**
     * Expected to be an Activity; build silently does nothing otherwise.
     */
    protected Context context;
    private String dialogTitle = null;
    private String title = null;
    private String text = null;
    private String positiveButtonText;
    private String negativeButtonText;
    private String neutralButtonText;
    private AlertDialog alertDialog;
    /**
     * Zero means unset; any positive resource id overrides the destructive/primary style choice.
     */
    private int themeId;
    /**
     * Selects AlertDialogDestructive instead of AlertDialogPrimary when no themeId is set.
     */
    private boolean destructiveAction = false;


    public DefaultDialog(Context context) {
        this.context = context;
    }

    public DefaultDialog(Context context, boolean destructiveAction) {
        this.context = context;
        this.destructiveAction = destructiveAction;
    }

    /**
     * A width or height of zero or less leaves that dimension unchanged, so
     * setPositiveButtonSize(400, 0) sets only the width.
     */
    private void setButtonSize(int whichButton, int width, int height){
        Button b = alertDialog.getButton(whichButton);
        if(width > 0){
            b.setWidth(width);
        }
        if(height > 0){
            b.setHeight(height);
        }
    }

    public abstract void display();

    public void build() {
        this.build(null);
    }

    public void build(boolean cancelable) {
        build(null, cancelable);
    }

    public void build(View v) {
        build(v, true);
    }
    /**
     * Reads every field when called, so setter calls made afterwards only take effect on the next
     * build. Each call creates a new AlertDialog and replaces the stored reference.
     */
    public void build(View v, final boolean cancelable) {
        try {
            // A context that is not an Activity makes the cast throw ClassCastException; it is
            // caught here, so the dialog is simply not shown.
            if (context == null || ((Activity) context).isFinishing())
                return;
        } catch (Exception ignored) {
            return;
        }

        int idStyle = destructiveAction ? R.style.AlertDialogDestructive : R.style.AlertDialogPrimary;

        AlertDialog.Builder builder;
        if(v != null) {
            // Example: with themeId 0 and destructiveAction true, the dialog uses
            // AlertDialogDestructive; any positive themeId is used as given.
            builder = (themeId > 0) ? new AlertDialog.Builder(context, themeId) : new AlertDialog.Builder(context, idStyle);

            TextView textTitle = v.findViewById(R.id.textTitle);
            // Layouts without these views are allowed, because each lookup is null-checked.
            if(textTitle != null){
                if(!TextUtils.isEmpty(title)) {
                    textTitle.setText(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY));
                    textTitle.setVisibility(View.VISIBLE);
                } else {
                    textTitle.setVisibility(View.GONE);
                }
            }
            TextView textText = v.findViewById(R.id.textText);
            if(textText != null){
                textText.setText(text == null ? "" : HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
                // INVISIBLE rather than GONE keeps the text area's space when the text is empty or
                // null.
                textText.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
            }
            builder.setView(v);
        } else {
            builder = (themeId > 0) ? new AlertDialog.Builder(context, themeId) : new AlertDialog.Builder(context, idStyle);
            // Without a custom view, the text becomes the standard dialog message.
            builder.setMessage(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
        }

        if(!TextUtils.isEmpty(dialogTitle)){
            builder.setTitle(dialogTitle);
        }
        builder.setCancelable(cancelable)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        // Cancels only on a completed, uncancelled back-key release, and only when
                        // the dialog is cancelable; returning false lets the key be handled
                        // normally.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() && cancelable) {
                            arg0.cancel();
                            return true;
                        }
                        return false;
                    }
                });

        // Each button is added only when its label is non-empty, and its label is parsed as HTML.
        if (!TextUtils.isEmpty(negativeButtonText))
            builder.setNegativeButton(HtmlCompat.fromHtml(negativeButtonText, HtmlCompat.FROM_HTML_MODE_LEGACY), this);
        if (!TextUtils.isEmpty(positiveButtonText))
            builder.setPositiveButton(HtmlCompat.fromHtml(positiveButtonText, HtmlCompat.FROM_HTML_MODE_LEGACY), this);
        if (!TextUtils.isEmpty(neutralButtonText))
            builder.setNeutralButton(HtmlCompat.fromHtml(neutralButtonText, HtmlCompat.FROM_HTML_MODE_LEGACY), this);

        alertDialog = builder.create();
        if(TextUtils.isEmpty(dialogTitle)) {
            // Runs between create and show, since window features must be requested before the
            // dialog's content is set.
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        alertDialog.show();
    }

    public void cancelAlertDialog(){
        // Does nothing if build has not run or the dialog is already hidden.
        if(alertDialog!=null && alertDialog.isShowing()){
            alertDialog.dismiss();
            alertDialog.cancel();
        }
    }

    public void forceCancel() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.cancel();
        }
    }

    public AlertDialog getAlertDialog(){
        return alertDialog;
    }

    /**
     * Runs for each button that was added; the dialog is always dismissed after the hook returns,
     * so hooks need not close it.
     */
    public void onClick(DialogInterface dialog, int which) {
        switch(which){
            case DialogInterface.BUTTON_POSITIVE:
                onPositiveButtonListener();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                onNegativeButtonListener();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                onNeutralButtonListener();
                break;
        }
        alertDialog.dismiss();
    }

    /**
     * Empty defaults, so subclasses override only the buttons they use.
     */
    public void onPositiveButtonListener() {}
    public void onNegativeButtonListener() {}
    public void onNeutralButtonListener() {}

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public void setNegativeButtonSize(int width, int height){
        setButtonSize(DialogInterface.BUTTON_NEGATIVE, width, height);
    }

    public void setNegativeButtonText(String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
    }

    public void setNeutralButtonSize(int width, int height){
        setButtonSize(DialogInterface.BUTTON_NEUTRAL, width, height);
    }

    public void setNeutralButtonText(String neutralButtonText) {
        this.neutralButtonText = neutralButtonText;
    }

    public void setPositiveButtonSize(int width, int height){
        setButtonSize(DialogInterface.BUTTON_POSITIVE, width, height);
    }
    public void setPositiveButtonText(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
