/*
 * Builds AlertDialogs without showing them and returns null when the activity is null or
 * finishing, so callers must check for null before show(). Both builders mark the dialog
 * non-cancelable but install a key listener that calls cancel() when the back key is released. In
 * the map variant, back therefore still closes the dialog through that listener.
 */
package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.m123.chat.android.library.R;

public class DialogUtils {
	// Should be use only for precise needs of custom AlertDialog which display MapView
	public static AlertDialog createCustomMapAlertDialog(Activity activity, String title, View view,
			String positiveButtonText, DialogInterface.OnClickListener positiveOnClickListener,
			final String negativeButtonText, DialogInterface.OnClickListener negativeOnClickListener) {
		AlertDialog alertDialog = null;
		if(activity != null && !activity.isFinishing()){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogPrimary);
			alertDialogBuilder
					.setTitle(title)
					.setView(view)
					.setCancelable(false) // Disable back button event
					.setPositiveButton(positiveButtonText, positiveOnClickListener)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
							// Acts only on the key release of an uncancelled event, so the press
							// half of a back tap is left unconsumed.
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
								arg0.cancel();
								return true;
							}
							return false; // Key has not been consumed!
						}
					});
			if (negativeOnClickListener != null)
				alertDialogBuilder.setNegativeButton(negativeButtonText, negativeOnClickListener);
			alertDialog = alertDialogBuilder.create();
		}
		return alertDialog;
	}

	/**
	 * With disableBackButton true the listener never consumes back, and since the dialog is
	 * non-cancelable the key then has no effect.
	 */
	public static AlertDialog createCustomViewAlertDialog(Activity activity, View view, final boolean disableBackButton, int themeResid) {
		AlertDialog alertDialog = null;
		if(activity != null && !activity.isFinishing()){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, themeResid );
			alertDialog = alertDialogBuilder
					.setView(view)
					.setCancelable(false) // Disable back button event
					.setOnKeyListener( new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() && !disableBackButton) {
								arg0.cancel();
								return true;
							}
							return false; // Key has not been consumed!
						}
					}).create();
			// Window features must be requested before the dialog's content is installed, which
			// create() leaves until the dialog is first shown.
			alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		return alertDialog;
	}
}
