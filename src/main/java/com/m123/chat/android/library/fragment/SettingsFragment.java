/*
 * Builds the settings screen and wires its rows and switches to account actions. onCreate takes
 * the Manager, preferences and current user, and can open the profile screen at once from the
 * GO_TO_SCREEN argument. onCreateView inflates the layout, shows or hides rows by consent and VIP
 * state, then attaches listeners. onResume refreshes the user, the ad teaser and the switch
 * states. Account deletion and opt-in updates run on one background executor, and their results
 * come back to the UI thread only while the fragment is still added. onDestroyView detaches every
 * listener and drops the view references.
 */
package com.m123.chat.android.library.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.PasswordEditDialogFragment;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.alertDialog.DefaultDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingsFragment extends Fragment {

	private AppPreferences appPreferences;
	private Manager manager;
	private User selectedUser;

	private SwitchCompat switchVibrator, switchOptin;
	private LinearLayout layoutProfile, layoutPwd, layoutPrivacy, layoutAbout, layoutLogout;
	private TextView textMREC;
	private ImageView imageMREC;
	private ProgressBar progressBar;

	/**
	 * A single thread runs account deletion and opt-in updates one at a time, in the order they
	 * are submitted, off the UI thread; onDestroy shuts it down.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/************** CONSTRUCTORS ******************/

	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	/**
	 * onCreate reads the GO_TO_SCREEN argument; the values "std", "stp" and "stal" open the
	 * profile screen, and any other value just shows settings.
	 */
	public static SettingsFragment newInstance(String goToScreen) {
		final SettingsFragment settingsFragment = new SettingsFragment();
		final Bundle bundleToFrag = new Bundle();
		bundleToFrag.putString("GO_TO_SCREEN", goToScreen);
		settingsFragment.setArguments(bundleToFrag);
		return settingsFragment;
	}

	/************** INITIALISATIONS ******************/

	private void initComponents(final ViewGroup viewGroup) {
		layoutProfile = viewGroup.findViewById(R.id.Settings_linear_profile);
		final TextView textViewProfile = viewGroup.findViewById(R.id.Settings_text_profile);

		layoutPwd = viewGroup.findViewById(R.id.Settings_linear_pwd);
		final TextView textViewPwd = viewGroup.findViewById(R.id.Settings_text_pwd);

		final TextView textViewAlert = viewGroup.findViewById(R.id.Settings_text_alerts);
		final TextView textViewVibrator = viewGroup.findViewById(R.id.Settings_text_vibrator);
		switchVibrator = viewGroup.findViewById(R.id.Settings_switch_vibrator);

		LinearLayout layoutOptin = viewGroup.findViewById(R.id.Settings_linear_optin);
		TextView textViewOptin = viewGroup.findViewById(R.id.Settings_text_optin);
		switchOptin = viewGroup.findViewById(R.id.Settings_switch_optin);

		layoutPrivacy = viewGroup.findViewById(R.id.Settings_linear_privacy);
		final TextView textViewPrivacy = viewGroup.findViewById(R.id.Settings_text_privacy);

		layoutAbout = viewGroup.findViewById(R.id.Settings_linear_about);
		final TextView textViewAbout = viewGroup.findViewById(R.id.Settings_text_about);

		layoutLogout = viewGroup.findViewById(R.id.Settings_linear_logout);
		final TextView textViewLogout = viewGroup.findViewById(R.id.Settings_text_logout);
		imageMREC = viewGroup.findViewById(R.id.Settings_image_MREC);
		textMREC = viewGroup.findViewById(R.id.Settings_text_MREC);
		progressBar = viewGroup.findViewById(R.id.Settings_progressbar);

		final View viewPwd = viewGroup.findViewById(R.id.Settings_view_pwd);
		final View viewPrivacy = viewGroup.findViewById(R.id.Settings_view_privacy);

		//Texts
		final String str = ChatApplication.getInstance().getString(R.string.settingsMyAlertOptin).replace("{app_name}", getString(R.string.app_name));
		textViewOptin.setText(str);

		ViewUtils.updateTypeFace(new ArrayList<>(Arrays.asList(textViewProfile, textViewPwd, textViewVibrator, textViewOptin, textViewPrivacy, textViewAbout, textViewLogout, textViewAlert)));

		//CMP
		final boolean showCMP = (ChatApplication.getInstance().getAppConsent().isPrivacyOptionsRequired());
		ViewUtils.setViewsVisibility(new ArrayList<>(Arrays.asList(layoutPrivacy, viewPrivacy)), showCMP, View.VISIBLE, View.GONE);

		//PWD
		final boolean showPWD = (manager.isVIPUser()) && !manager.isUserFromSns();
		ViewUtils.setViewsVisibility(new ArrayList<>(Arrays.asList(layoutPwd, viewPwd)), showPWD, View.VISIBLE, View.GONE);

		//Optin
		ViewUtils.setViewVisibility(layoutOptin, manager.isVIPUser(), View.VISIBLE, View.GONE);
	}

	/************** CALLBACKS ******************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.manager = ChatApplication.getInstance().getManager();
		this.appPreferences = new AppPreferences(ChatApplication.getContext());
		// selectedUser is read here and again in onResume, so the opt-in switch reflects the
		// latest user data.
		this.selectedUser = manager.getUser();

		// Go to correct page
		if (getArguments() != null) {
			final String goTo = getArguments().getString("GO_TO_SCREEN");

			// The emptiness check comes first because switching on a null String throws a
			// NullPointerException.
			if (!TextUtils.isEmpty(goTo)) {
				switch (goTo) {
					case "std":
					case "stp":
					case "stal":
						goToProfileSettings();
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		final ViewGroup view = (ViewGroup) layoutInflater.inflate(R.layout.fragment_settings, container, false);

		// Without this flag onPrepareOptionsMenu is not called, and the delete-account item would
		// never be updated.
		setHasOptionsMenu(true);
		// initComponents must run before setupClicks, which dereferences the layout and switch
		// fields assigned there.
		initComponents(view);
		setupClicks();

		return view;
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		// initMenuOption shows the delete-account item only for VIP users.
		initMenuOption();
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		selectedUser = manager.getUser();

		final FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		// Teaser
		final boolean isTeaserVisible = AdvertisingUtils.addImageAndTeaserAd(2, manager, "SETTINGS", imageMREC, textMREC);
		if (activity instanceof MenuActivity) {
			((MenuActivity) getActivity()).onResumeFragment(getClass().getSimpleName(), !isTeaserVisible);
		}

		// Switch values
		displaySwitchValues();
	}

	@Override
	public void onDestroy() {
		// shutdownNow interrupts any running task; the task callbacks check isAdded before
		// touching the UI.
		if (executor != null && !executor.isShutdown()) {
			executor.shutdownNow();
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// The fragment can outlive its view, so listeners are detached and references nulled to
		// keep the destroyed view hierarchy from being held.
		if (switchVibrator != null) switchVibrator.setOnCheckedChangeListener(null);
		if (switchOptin != null) switchOptin.setOnCheckedChangeListener(null);
		if (layoutProfile != null) layoutProfile.setOnClickListener(null);
		if (layoutPwd != null) layoutPwd.setOnClickListener(null);
		if (layoutPrivacy != null) layoutPrivacy.setOnClickListener(null);
		if (layoutAbout != null) layoutAbout.setOnClickListener(null);
		if (layoutLogout != null) layoutLogout.setOnClickListener(null);

		switchVibrator = null;
		switchOptin = null;
		layoutProfile = null;
		layoutPwd = null;
		layoutPrivacy = null;
		layoutAbout = null;
		layoutLogout = null;
		textMREC = null;
		imageMREC = null;
		progressBar = null;

		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menu_account_delete) {
			deleteAccountDialog();
		}
		// Returning false even after handling the delete item lets normal menu processing
		// continue.
		return false;
	}

	/************** PRIVATE ******************/

	// Actions
	private void goToProfileSettings() {
		ViewUtils.goToFragment(getActivity(), false, manager, this, MyProfileFragment.newInstance(), true);
	}

	private void deleteAccountDialog() {
		// A local dialog subclass: confirming calls deleteAccount on this fragment, and cancelling
		// calls forceCancel.
		class CustomDialog extends DefaultDialog {

			public CustomDialog(Context context) {
				super(context, true);
			}

			@Override
			public void display() {
				super.build();
			}

			@Override
			public void onPositiveButtonListener() {
				SettingsFragment.this.deleteAccount();
			}

			@Override
			public void onNegativeButtonListener() {
				forceCancel();
			}
		}

		CustomDialog customDialog = new CustomDialog(getActivity());
		customDialog.setDialogTitle(ChatApplication.getInstance().getString(R.string.textViewContentAlbumDelete));
		customDialog.setText(ChatApplication.getInstance().getString(R.string.deleteAccountText));
		customDialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.deleteAccountButton));
		customDialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));
		customDialog.display();
	}

	private void deleteAccount() {
		if (!isAdded()) return;

		final Activity context = getActivity();
		if (context == null) return;

		// Shows the progress bar before the background request starts.
		context.runOnUiThread(() -> ViewUtils.activeProgressBar(progressBar, true));
		executor.execute(() -> {
			// Defaults to -1 so an exception counts as failure; only 0 is treated as success.
			int result = -1;
			try {
				result = manager.deleteAccount();
			} catch (final Exception e) {
				Log.w("manager.deleteProfile()", "Error", e);
			}

			final Activity contextCallback = getActivity();

			// The fragment may have been detached while the request ran, so nothing is posted in
			// that case.
			if (contextCallback == null || !isAdded()) {
				return;
			}

			final int finalResult = result;
			contextCallback.runOnUiThread(() -> {
				// The posted block can run later, so the fragment is checked again on the UI
				// thread.
				if (!isAdded()) {
					return;
				}

				//Delete preferences
				if (finalResult == 0) {
					appPreferences.clearPrefs("PREFERENCES_LOGIN");
					appPreferences.clearPrefs("PREFERENCES_PASSWORD");
					appPreferences.clearPrefs("PREFERENCES_AUTO_LOGIN");

					if (contextCallback instanceof MenuActivity) {
						MenuActivity menuActivity = (MenuActivity) contextCallback;
						menuActivity.disconnect();
						menuActivity.getFirebaseAnalytics().logEvent("settings_account_delete", null);
					}
				}

				// Reached for both success and failure, so the spinner never stays visible.
				ViewUtils.activeProgressBar(progressBar, false);
			});
		});
	}

	// Switches
	private void displaySwitchValues() {
		// The switch listeners are detached while the stored values are applied and attached again
		// afterwards, so showing the values sends no profile update and counts no action.
		switchVibrator.setOnCheckedChangeListener(null);
		switchOptin.setOnCheckedChangeListener(null);
		// Vibrator comes from preferences. Opt-in comes from the user, and a null user or null
		// opt-in value shows as unchecked.
		switchVibrator.setChecked(appPreferences.getBooleanPrefs("PREFERENCES_PROFILE_VIBRATOR"));
		switchOptin.setChecked(selectedUser != null && selectedUser.getOptIn() != null ? selectedUser.getOptIn() : false);
		// Reattaches every listener, including the row click listeners, after the silent
		// setChecked calls.
		setupClicks();
	}

	private void setupClicks() {
		layoutProfile.setOnClickListener(v -> goToProfileSettings());
		layoutPwd.setOnClickListener(v -> ViewUtils.goToDialogFragment(getActivity(), PasswordEditDialogFragment.newInstance(), "fragment_pwd"));

		// Enable vibrator
		switchVibrator.setOnCheckedChangeListener((buttonView, isChecked) -> {
			// Save in preferences
			appPreferences.setBooleanPrefs("PREFERENCES_PROFILE_VIBRATOR", isChecked);

			if (getActivity() instanceof MenuActivity) {
				((MenuActivity) getActivity()).incrCounterAction();
			}
		});

		// Opt-in
		switchOptin.setOnCheckedChangeListener((buttonView, isChecked) -> updateOptinAccount(isChecked));

		// Privacy
		layoutPrivacy.setOnClickListener(v -> {
			// Opens the consent privacy form with this fragment's activity.
			ChatApplication.getInstance().getAppConsent().showPrivacyOptionsForm(getActivity());

			if (getActivity() instanceof MenuActivity) {
				((MenuActivity) getActivity()).incrCounterAction();
			}
		});

		// Disconnect
		layoutLogout.setOnClickListener(v -> {
			if (getActivity() instanceof MenuActivity) {
				((MenuActivity) getActivity()).disconnectDialog();
			}
		});

		// Go to about page
		layoutAbout.setOnClickListener(v -> ViewUtils.goToFragment(getActivity(), false, manager, this, AboutFrag.newInstance(), true));
	}

	private void updateOptinAccount(final boolean newOptinValue) {
		if (!isAdded() || selectedUser == null) return;

		if (getActivity() == null) return;

		executor.execute(() -> {
			int result = -1;
			try {
				// Only the birth date and the new opt-in value are passed; the other arguments are
				// -1 or null.
				result = manager.updateProfileInformations(-1, selectedUser.getBirthDate(), null, null, null, null, null, newOptinValue);
			} catch (final Exception e) {
				Log.w("manager.updateProfileInformations", "Error", e);
			}

			final Activity contextCallback = getActivity();

			if (contextCallback == null || !isAdded()) {
				return;
			}

			final int finalResult = result;
			contextCallback.runOnUiThread(() -> {
				if (!isAdded()) {
					return;
				}

				// Any non-zero result, including -1 after an exception, shows an HTTP failure
				// toast; the switch keeps the value the user set.
				if (finalResult != 0) {
					ViewUtils.showNegativeToast(contextCallback, getString(R.string.httpFailure));
				}
			});
		});
	}

	// Menu
	private void initMenuOption() {
		// The cast assumes the host activity is a MenuActivity.
		if (getActivity() != null) {
			((MenuActivity) getActivity()).manageMenu(R.id.menu_account_delete, manager.isVIPUser());
		}
	}
}
