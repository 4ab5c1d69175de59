/*
 * Builds and shows the app's modal alerts as static helpers, each creating a dialog, filling its
 * title, text and button labels from the application singleton's string resources, then calling
 * display(). Four forbidden-access helpers share one private builder that shows a full-screen
 * ForbiddenAccessDialog whose button finishes the calling Activity, and three of them first log an
 * analytics event with the detection flags. Tip helpers use TipsDialog with a type constant and
 * the caller's preferences. The remaining helpers subclass DefaultDialog locally, overriding
 * display() to pick a build variant and overriding button callbacks to navigate, close the dialog
 * or open other screens.
 */
package com.m123.chat.android.library.view.alertDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.fragment.SearchFragment;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.ArrayList;

public class Dialogs {

	/**
	 * Shorthand for the full builder with the appeal form hidden.
	 */
	private static void forbiddenAccessAlert(final Activity context, final int imageRes, final int titleRes, final int messageRes) {
		forbiddenAccessAlert(context, imageRes, titleRes, messageRes, false);
	}

	/**
	 * The single button finishes the hosting Activity, so the user cannot carry on past a
	 * forbidden-access screen. witAppealBlock is passed through to the dialog to show the email
	 * appeal form, and within this class only mobileIdForbiddenAccessAlert sets it.
	 */
	private static void forbiddenAccessAlert(final Activity context, final int imageRes, final int titleRes,
											 final int messageRes, boolean witAppealBlock) {
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.finish();
			}
		};
		ForbiddenAccessDialog forbiddenAccessDialog = new ForbiddenAccessDialog(context,
				ChatApplication.getInstance().getDrawable(imageRes),
				ChatApplication.getInstance().getString(R.string.understand),
				onClickListener, witAppealBlock);
		forbiddenAccessDialog.setThemeId(R.style.whiteFullScreenAlertDialog);
		forbiddenAccessDialog.setTitle(ChatApplication.getInstance().getString(titleRes));
		forbiddenAccessDialog.setText(ChatApplication.getInstance().getString(messageRes));
		forbiddenAccessDialog.display();
	}
	
	/**
	 * The three flags are only forwarded to analytics; the alert always shows the ad-blocker image
	 * and wording, whichever flag is set.
	 */
	public static void adBlockerForbiddenAccessAlert(final Activity context, FirebaseAnalytics firebaseAnalytics, boolean isVpnUsed,
													 boolean isAdBlockerUsed, boolean isLegacyAndroidVersionUsed) {
		// The event is logged before the dialog is built, so it is recorded even if showing the
		// dialog fails.
		AnalyticsUtils.trackForbiddenAccessEvent(firebaseAnalytics, isVpnUsed, isAdBlockerUsed, isLegacyAndroidVersionUsed);
		forbiddenAccessAlert(context, R.drawable.hand_stop, R.string.adBlockerDetectedTitle, R.string.adBlockerDetectedMessage);
	}
	
	/**
	 * Unlike the other forbidden-access helpers here that take flags, this one sends no analytics
	 * event.
	 */
	public static void GooglePlayServicesForbiddenAccessAlert(final Activity context) {
		forbiddenAccessAlert(context, R.drawable.no_vpn, R.string.forbiddenGooglePlayServicesTitle, R.string.forbiddenGooglePlayServicesMessage);
	}

	public static void ipAddressForbiddenAccessAlert(final Activity context, FirebaseAnalytics firebaseAnalytics, boolean isVpnUsed,
													 boolean isAdBlockerUsed, boolean isLegacyAndroidVersionUsed) {
		AnalyticsUtils.trackForbiddenAccessEvent(firebaseAnalytics, isVpnUsed, isAdBlockerUsed, isLegacyAndroidVersionUsed);
		forbiddenAccessAlert(context, R.drawable.no_vpn, R.string.forbiddenIpAddressTitle, R.string.forbiddenIpAddressMessage);
	}

	public static void mobileIdForbiddenAccessAlert(final Activity context, FirebaseAnalytics firebaseAnalytics, boolean isVpnUsed,
													boolean isAdBlockerUsed, boolean isLegacyAndroidVersionUsed) {
		AnalyticsUtils.trackForbiddenAccessEvent(firebaseAnalytics, isVpnUsed, isAdBlockerUsed, isLegacyAndroidVersionUsed);
		// The trailing true turns on the appeal form, letting a blocked user submit an email from
		// the dialog.
		forbiddenAccessAlert(context, R.drawable.hand_stop, R.string.forbiddenMobileIdTitle, R.string.forbiddenMobileIdMessage, true);
	}

	public static void legacyVersionForbiddenAccessAlert(final Activity context) {
		// The body holds the literal token {webmobile}; String.replace swaps every occurrence for
		// the webmobile string, which is also the URL the button opens.
		String legacyBody = ChatApplication.getInstance().getString(R.string.forbiddenAndroidVersionMessage);
		String textLink = ChatApplication.getInstance().getString(R.string.webmobile);
		String legacyBodyWithLink = legacyBody.replace("{webmobile}", textLink);

		// Unlike the shared builder, this button opens textLink instead of finishing the Activity.
		View.OnClickListener onClickListener = v -> ViewUtils.goToUrl(textLink, context);

		// The four-argument constructor leaves the appeal form off.
		ForbiddenAccessDialog forbiddenAccessDialog = new ForbiddenAccessDialog(context,
				ChatApplication.getInstance().getDrawable(R.drawable.hand_stop),
				ChatApplication.getInstance().getString(R.string.understand), onClickListener);
		forbiddenAccessDialog.setThemeId(R.style.whiteFullScreenAlertDialog);
		forbiddenAccessDialog.setTitle(ChatApplication.getInstance().getString(R.string.forbiddenAndroidVersionTitle));
		forbiddenAccessDialog.setText(legacyBodyWithLink);
		forbiddenAccessDialog.display();
	}

	public static void newsAlert(final Activity context, AppPreferences preferences) {
		TipsDialog dialog = new TipsDialog(context, TipsDialog.NEWS, preferences);
		dialog.setTitle(ChatApplication.getInstance().getString(R.string.newsTitle));
		dialog.setText(ChatApplication.getInstance().getString(R.string.newsText));
		dialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ok));
		dialog.display();
		// Called after display(), this records on the application singleton that the news alert
		// has been shown.
		ChatApplication.getInstance().setAlertNewsDisplayed(true);
	}

	public static void profilePictureCensoredAlert(final Activity context, AppPreferences preferences) {
		TipsDialog dialog = new TipsDialog(context, TipsDialog.PROFILE_PICTURE_CENSORED, preferences);
		dialog.setTitle(ChatApplication.getInstance().getString(R.string.dialogMyProfilePictureProfileCensoredTitle));
		dialog.setText(ChatApplication.getInstance().getString(R.string.dialogMyProfilePictureProfileCensoredDescription));
		dialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.dialogMyProfilePictureProfileCensoredLink));
		dialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));
		dialog.display();
	}

	public static void notificationActivationAlert(final Activity context, AppPreferences preferences) {
		TipsDialog dialog = new TipsDialog(context, TipsDialog.NOTIFICATION_ACTIVATION, preferences);
		dialog.setTitle(ChatApplication.getInstance().getString(R.string.notificationPermissionNotRequiredTitle));
		dialog.setText(ChatApplication.getInstance().getString(R.string.notificationPermissionNotRequiredText));
		dialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ok));
		dialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));
		dialog.display();
		// Records on the application singleton that the notification alert has been shown.
		ChatApplication.getInstance().setAlertNotificationAlreadyDisplayed(true);
	}

	/**
	 * Shows the widget tip and appends Constants.TIPS_WIDGET_NEWMESSAGES to the caller's list of
	 * requested tips, creating the list when it is null. Because a new list may be made, callers
	 * must keep the returned reference. Duplicates are not checked, so two calls add the constant
	 * twice.
	 */
	public static ArrayList<Integer> widgetNewMessagesAlert(final Activity context, AppPreferences preferences, ArrayList<Integer> requestedPermissions) {
		TipsDialog dialog = new TipsDialog(context, TipsDialog.WIDGET_NEW_MSGS, preferences);
		dialog.setTitle(ChatApplication.getInstance().getString(R.string.widgetNewMessagesPermissionTitle));
		dialog.setText(ChatApplication.getInstance().getString(R.string.widgetNewMessagesPermissionText));
		dialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.widgetNewMessagesPermissionPositiveButton));
		dialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));
		dialog.display();
		// A null list is replaced by a fresh one holding just this tip.
		if(requestedPermissions == null) {
			requestedPermissions = new ArrayList<>();
		}
		requestedPermissions.add(Constants.TIPS_WIDGET_NEWMESSAGES);
		return requestedPermissions;
	}

	/**
	 * The OK button closes this alert and then dismisses the given DialogFragment, so the fragment
	 * that found the album empty is closed too.
	 */
	public static void emptyAlbumDialog(final Activity context, final DialogFragment fragment) {
		class CustomDialog extends DefaultDialog {
			public CustomDialog(Context context) {
				super(context);
			}

			@Override
			public void display() {
				super.build(false);
			}

			@Override
			public void onPositiveButtonListener() {
				// The alert is cancelled first so it does not linger above the fragment while that
				// fragment is dismissed.
				forceCancel();
				fragment.dismiss();
			}
		}

		DefaultDialog defaultDialog = new CustomDialog(context);
		defaultDialog.setDialogTitle(ChatApplication.getInstance().getString(R.string.dialogAlbumEmptyTitle));
		defaultDialog.setText(ChatApplication.getInstance().getString(R.string.dialogAlbumEmptyTitleMsg));
		defaultDialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ok));
		defaultDialog.display();
	}

	/**
	 * Title and message come from the caller; the buttons are fixed to OK and Cancel.
	 */
	public static void gpsActivationDialog(final Activity activity, String title, String message) {

		class CustomDialog extends DefaultDialog {
			public CustomDialog(Context context) {
				super(context);
			}

			@Override
			public void display() {
				super.build();
			}

			@Override
			public void onPositiveButtonListener() {
				// Opens the system location-source settings screen; this override does not call
				// forceCancel().
				activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}

			@Override
			public void onNegativeButtonListener() {

				// Casts the activity to MenuActivity, so this dialog may only be shown from that
				// Activity. When a fragment is attached under the tag frag_tag_search, it is told
				// the rationale was cancelled and the dialog is not force-cancelled here;
				// otherwise the dialog is simply closed.
				Fragment searchFragment = ((MenuActivity) activity).getSupportFragmentManager()
						.findFragmentByTag("frag_tag_search");
				if (searchFragment != null) {
					((SearchFragment) searchFragment).updateViewAfterCancelLocationPermissionRationaleDialog();
				} else {
					forceCancel();
				}
			}
		}

		DefaultDialog alertDialog = new CustomDialog(activity);
		alertDialog.setDialogTitle(title);
		alertDialog.setText(message);
		alertDialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ok));
		alertDialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));
		alertDialog.display();
	}

	/**
	 * authorized chooses between warning and error wording, and only the authorized case moves on
	 * to the content editor for contentType.
	 */
	public static void uploadAuthorizedDialog(final Activity activity, boolean authorized, int contentType) {

		class CustomDialog extends DefaultDialog {
			public CustomDialog(Context context) {
				super(context);
			}

			@Override
			public void display() {
				super.build();
			}

			@Override
			public void onPositiveButtonListener() {
				// In the error case the OK button just closes the dialog.
				if(authorized) {
					((MenuActivity) activity).goToContentEditDialogFragment(contentType);
				}
				forceCancel();
			}
		}

		DefaultDialog defaultDialog = new CustomDialog(activity);
		// Each resource is picked by the same flag; for example authorized=false gives the error
		// title, the error description and a plain OK button.
		int titleString = authorized ? R.string.dialogUploadAuthorizedWarningTitle : R.string.dialogUploadAuthorizedErrorTitle;
		defaultDialog.setDialogTitle(ChatApplication.getInstance().getString(titleString));
		int descriptionString = authorized ? R.string.dialogUploadAuthorizedWarningDescription : R.string.dialogUploadAuthorizedErrorDescription;
		defaultDialog.setText(ChatApplication.getInstance().getString(descriptionString));
		int buttonString = authorized ? R.string.dialogUploadAuthorizedWarningButton : R.string.ok;
		defaultDialog.setPositiveButtonText(ChatApplication.getInstance().getString(buttonString));
		defaultDialog.display();
	}

	/**
	 * Shares guestDialog with the pseudo variant and differs only in the message text.
	 */
	public static void guestFeatureInformationDialog(final Activity context, Class<?> cls) {
		guestDialog(context, cls, R.string.freeAccessFeatureText);
	}

	/**
	 * Returns the shown dialog so the caller can keep a handle on it.
	 */
	public static DefaultDialog guestPseudoInformationDialog(final Activity context, Class<?> cls) {
		return guestDialog(context, cls, R.string.freeAccessInformationText);
	}

	/**
	 * The positive button starts cls with a slide transition and finishes the current Activity;
	 * the negative button only closes the dialog.
	 */
	private static DefaultDialog guestDialog(final Activity activity, Class<?> cls, int messageStringId) {

		class CustomDialog extends DefaultDialog {
			public CustomDialog(Context context) {
				super(context);
			}

			@Override
			public void display() {
				super.build();
			}

			@Override
			public void onPositiveButtonListener() {
				Intent intent = new Intent(ChatApplication.getContext(), cls);
				activity.startActivity(intent);
				// overridePendingTransition must come right after startActivity to apply the slide
				// animation to that launch.
				activity.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
				activity.finish();
			}

			@Override
			public void onNegativeButtonListener() {
				forceCancel();
			}
		}

		DefaultDialog defaultDialog = new CustomDialog(activity);
		defaultDialog.setDialogTitle(ChatApplication.getInstance().getString(R.string.freeAccessInformationTitle));
		defaultDialog.setText(ChatApplication.getInstance().getString(messageStringId));
		defaultDialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.freeAccessInformationPositiveButton));
		defaultDialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.freeAccessInformationNegativeButton));
		defaultDialog.display();

		return defaultDialog;
	}

	/**
	 * No title is set: the alert carries only the text and an OK button that closes it.
	 */
	public static void messageSentFromInacDialog(final Activity context) {

		class CustomDialog extends DefaultDialog {
			public CustomDialog(Context context) {
				super(context);
			}

			@Override
			public void display() {
				super.build(false);
			}

			@Override
			public void onPositiveButtonListener() {
				forceCancel();
			}
		}

		DefaultDialog defaultDialog = new CustomDialog(context);
		defaultDialog.setText(ChatApplication.getInstance().getString(R.string.senderInactivated));
		defaultDialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ok));
		defaultDialog.display();
	}

	/**
	 * The description resource carries {currentApp} and {newApp} tokens, replaced with this app's
	 * name and newAppString. OK opens newAppUrl and finishes the Activity, so the user leaves this
	 * app.
	 */
	public static void redirectAppDialog(final Activity activity, String newAppString, String newAppUrl) {
		class CustomDialog extends DefaultDialog {
			public CustomDialog(Context context) {
				super(context);
			}

			@Override
			public void display() {
				super.build(false);
			}

			@Override
			public void onPositiveButtonListener() {
				// ACTION_VIEW with the parsed URL lets the system choose which app opens it.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newAppUrl));
				activity.startActivity(browserIntent);
				activity.finish();
			}
		}

		DefaultDialog defaultDialog = new CustomDialog(activity);
		defaultDialog.setDialogTitle(ChatApplication.getInstance().getString(R.string.notAllowedToChatRedirectTitle));
		defaultDialog.setText(ChatApplication.getInstance().getString(R.string.notAllowedToChatRedirectDescription)
				.replace("{currentApp}", ChatApplication.getInstance().getString(R.string.app_name))
				.replace("{newApp}", newAppString));
		defaultDialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ok));
		defaultDialog.display();
	}
}
