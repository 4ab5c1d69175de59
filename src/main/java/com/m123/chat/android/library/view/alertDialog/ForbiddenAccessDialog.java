/*
 * Shows a full-screen blocking dialog built from a custom layout with an image, one action button
 * and an optional appeal form where the user enters an email to contest a block. Constructors only
 * store the drawable, label, listener and appeal flag; display() inflates the layout, wires the
 * views and hands the view to DefaultDialog.build. When the appeal form is on, its send button
 * validates the email and checks connectivity, then runs sendAppeal on a background thread and
 * posts the result back to the UI thread. A preference records a successful send so that later
 * taps are refused.
 */
package com.m123.chat.android.library.view.alertDialog;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class ForbiddenAccessDialog extends DefaultDialog {
	/**
	 * When true, display() shows the email appeal form; it also needs an Activity context.
	 */
	boolean witAppealBlock = false;
	TextView textAppeal, buttonAppeal, button;
	EditText editTextEmail;
	ImageView imageView;
	Drawable drawable;
	String buttonText;
	View.OnClickListener onClickListenerButton;
	AppPreferences appPreferences;
	/**
	 * One worker thread per dialog keeps the network send off the UI thread and runs queued sends
	 * one after another.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();


	public ForbiddenAccessDialog(Context context, Drawable drawable, String buttonText, View.OnClickListener onClickListenerButton) {
		this(context, drawable, buttonText, onClickListenerButton, false);
	}

	/**
	 * With a null listener the button has no handler unless setOnClickListenerButton is called
	 * before display().
	 */
	public ForbiddenAccessDialog(Context context, Drawable drawable, String buttonText) {
		this(context, drawable, buttonText, null);
	}

	public ForbiddenAccessDialog(Context context, Drawable drawable, String buttonText, View.OnClickListener onClickListenerButton, boolean witAppealBlock) {
		super(context);
		this.drawable = drawable;
		this.buttonText = buttonText;
		this.onClickListenerButton = onClickListenerButton;
		this.witAppealBlock = witAppealBlock;
	}

	/**
	 * Takes effect only if called before display(), which reads the field when wiring the button.
	 */
	public void setOnClickListenerButton(View.OnClickListener onClickListenerButton) {
		this.onClickListenerButton = onClickListenerButton;
	}

	@Override
	public void display() {
		View customView = LayoutInflater.from(context).inflate(R.layout.alertdialog_forbidden_access, null);

		imageView = customView.findViewById(R.id.imageTitle);
		// A null drawable leaves the image INVISIBLE, so it still takes up its space in the
		// layout.
		if(drawable != null) {
			imageView.setBackground(drawable);
		} else {
			imageView.setVisibility(View.INVISIBLE);
		}

		button = customView.findViewById(R.id.button);
		// The label is parsed as HTML; an empty label hides the button but keeps its space.
		button.setText(HtmlCompat.fromHtml(buttonText, HtmlCompat.FROM_HTML_MODE_LEGACY));
		button.setVisibility(!TextUtils.isEmpty(buttonText) ? View.VISIBLE : View.INVISIBLE);
		button.setOnClickListener(onClickListenerButton);

		textAppeal = customView.findViewById(R.id.textAppeal);
		editTextEmail = customView.findViewById(R.id.editTextEmail);
		buttonAppeal = customView.findViewById(R.id.buttonAppeal);
		TextInputLayout emailInputLayout = customView.findViewById(R.id.emailInputLayout);
		if(witAppealBlock) {
			textAppeal.setVisibility(View.VISIBLE);
			emailInputLayout.setVisibility(View.VISIBLE);
			buttonAppeal.setVisibility(View.VISIBLE);
			buttonAppeal.setText(HtmlCompat.fromHtml(context.getString(R.string.send), HtmlCompat.FROM_HTML_MODE_LEGACY));
			appPreferences = new AppPreferences(context);
			if(context instanceof Activity) {
				Activity activity = (Activity)context;
				buttonAppeal.setOnClickListener((v) -> {
					// This preference is written once an appeal has been sent, so later taps only
					// show the "already sent" toast.
					if(appPreferences.getBooleanPrefs("PREFS_APPEAL_MOBILEID")) {
						ViewUtils.showNegativeToast(activity, activity.getString(R.string.appealAlreadySent));
					} else {
						if(isEmailValid(editTextEmail, activity)) {
							if(ConnectivityUtils.isConnectedAndAvailable(activity)) {
								// The button stays disabled while a send runs and is re-enabled on
								// the UI thread whatever the outcome, so repeated taps cannot
								// start parallel sends.
								buttonAppeal.setEnabled(false);
								executor.execute(() -> {
									boolean sent = false;
									try {
										sent = sendAppeal(editTextEmail, activity);
									} catch (Exception exception) {
										 // A send that throws is only logged. After any failed
										 // send the flag below stays unset, so the user can retry.
										 Log.w("sendAppeal", "Error", exception);
									}
									// The result is copied into a final local so the UI-thread
									// lambda can capture it.
									final boolean appealSent = sent;
									((Activity)context).runOnUiThread(() -> {
										if(appealSent) {
											appPreferences.setBooleanPrefs("PREFS_APPEAL_MOBILEID", true);
											ViewUtils.showPositiveToast(activity, activity.getString(R.string.settings_profile_comment_removed));
										}
										buttonAppeal.setEnabled(true);
									});
								});
							}
						}
					}
				});
			} else {
				// The appeal block needs an Activity; without one the dialog is not shown
				return;
			}
		} else {
			// GONE removes the appeal views from the layout so they leave no blank space.
			textAppeal.setVisibility(View.GONE);
			emailInputLayout.setVisibility(View.GONE);
			buttonAppeal.setVisibility(View.GONE);
		}

		super.build(customView, false);
	}

	private boolean isEmailValid(EditText editTextEmail, Activity activity) {
		String email = editTextEmail.getText().toString();
		if (TextUtils.isEmpty(email)) {
			ViewUtils.showNegativeToast(activity, activity.getString(R.string.emailEmpty));
			return false;
		} else if (!Pattern.compile("^(?!.{101})[^\\W][a-zA-Z0-9_.-]*(\\.[a-zA-Z0-9_]+)*\\@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)*\\.[a-zA-Z]{2,}$", Pattern.CASE_INSENSITIVE).matcher(email).matches()) {
			ViewUtils.showNegativeToast(activity, activity.getString(R.string.emailInvalid));
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Runs on the executor thread. It gathers the app name, the version name (empty when the
	 * package lookup fails) and device, screen, OS, model and network details, then sends them
	 * with the entered email through the manager's hotline mail call. It returns true only when
	 * the response code equals Constants.HTTP_RESPONSE_CODE_OK.
	 */
	private boolean sendAppeal(EditText editTextEmail, Activity activity) {
		String appName = activity.getString(R.string.app_name);
		PackageInfo packageInfo = null;
		String packageVersionName = "";
		try {
			// A NameNotFoundException is ignored, leaving packageInfo null and the version name
			// empty.
			packageInfo = activity.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if(packageInfo != null) {
			packageVersionName = packageInfo.versionName;
		}
		String mobileId = MobileUtils.getMobileIdentifier();
		String screenSize = MobileUtils.getScreenSizeInPx();
		String screenDensity = MobileUtils.getScreenDensityName();
		String androidVersion = MobileUtils.getAndroidVersion();
		String modelInfo = MobileUtils.getModelInformations();
		String networkClass = MobileUtils.getNetworkClass();
		return ChatApplication.getInstance().getManager().sendMailHotline(editTextEmail.getText().toString(),
				ChatApplication.getInstance().getString(R.string.hotlineMail), "[AppealFromApp]", "MobileId : " + mobileId,
				appName, packageVersionName, mobileId, screenSize, screenDensity, androidVersion, modelInfo, networkClass) == Constants.HTTP_RESPONSE_CODE_OK;
	}
}
