/*
 * Shows one chat user's profile as an Android fragment. The user arrives as a Parcelable under the
 * "USER" argument, which onCreate reads. onCreateView inflates the layout, binds the views and
 * wires the compatibility and map click handlers. Nothing is drawn until loadUserData stores a
 * user and runs each update method in turn. Four tag sections are each a LinearLayout that holds a
 * title and a flexbox filled with chip buttons. onDestroyView nulls every view field, which is why
 * most update methods check their views for null first.
 */
package com.m123.chat.android.library.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.button.MaterialButton;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.CreateAccountActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.alertDialog.Dialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

public class ProfileFragment extends Fragment {

	private ImageView imageStatus;
	private ImageView imageBuddy;
	private TextView textLoginAge;
	private TextView textLocation;
	private TextView textMap;
	private TextView textComment;
	private TextView textNoComment;
	private LinearLayout lLayoutDescription;
	private LinearLayout lLayoutDating;
	private LinearLayout lLayoutLifestyle;
	private LinearLayout lLayoutPersonality;
	private TextView textCompatibility;
	private TextView textAstro;

	/**
	 * Filled from the arguments in onCreate (null when there are none) and replaced by each
	 * loadUserData call; the click handlers read it at click time.
	 */
	private User selectedUser;
	/**
	 * Set in onCreate, so any method that uses it (buddy, VIP and location checks) must run after
	 * onCreate.
	 */
	private Manager manager;

	/**
	 * Inflates with attachToRoot false, so the chip gets the flexbox's layout params but is added
	 * only by the explicit addView; the cast requires item_chip's root to be a MaterialButton.
	 */
	private void addMaterialButtonToLayout(String text, ViewGroup flexbox) {
		if (flexbox == null) {
			return;
		}
		MaterialButton button = (MaterialButton) LayoutInflater.from(getActivity()).inflate(R.layout.item_chip, flexbox, false);
		button.setText(text);
		ViewUtils.updateTypeFace(button);
		flexbox.addView(button);
	}

	/**
	 * Maps a section layout's id to its title string; an unknown id returns 0, which
	 * updateTagsSection takes as "leave the title as it is".
	 */
	private static @StringRes
	int getTagsSectionTitleRes(LinearLayout layout) {
		@StringRes int result = 0;
		final int id = layout.getId();
		if (id == R.id.profile_llayout_description) {
			result = R.string.settings_profile_aboutme_title;
		} else if (id == R.id.profile_llayout_dating) {
			result = R.string.settings_profile_dating_title;
		} else if (id == R.id.profile_llayout_lifestyle) {
			result = R.string.settings_profile_lifestyle_title;
		} else if (id == R.id.profile_llayout_personality) {
			result = R.string.settings_profile_personality_title;
		}
		return result;
	}

	/**
	 * Wraps the single selected user in a list for the map fragment and adds it over content_frame
	 * on the back stack. getActivity must be non-null here; the map click handler checks that
	 * before calling.
	 */
	private void goToMapFragment() {
		CustomMapFragment fragment;
		fragment = CustomMapFragment.newInstance(new ArrayList<>(Collections.singletonList(selectedUser)), false, false);
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		try {
			fragmentManager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
		} catch (IllegalStateException e) {
			// commit throws IllegalStateException once the activity state is saved; the retry with
			// commitAllowingStateLoss still shows the map, but that transaction may be lost if the
			// state is restored.
			fragmentManager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commitAllowingStateLoss();
		}
	}

	/**
	 * Only binds views and sets static text; no user data is touched here, so it is safe to run
	 * before any user is loaded.
	 */
	private void initComponents(ViewGroup view) {
		imageStatus = view.findViewById(R.id.profile_image_Status);
		imageBuddy = view.findViewById(R.id.profile_image_buddy);
		textLoginAge = view.findViewById(R.id.profile_text_login_age);
		textLocation = view.findViewById(R.id.profile_text_location);
		textMap = view.findViewById(R.id.profile_text_map);
		textComment = view.findViewById(R.id.profile_text_comment);
		textNoComment = view.findViewById(R.id.profile_text_no_comment);
		lLayoutDescription = view.findViewById(R.id.profile_llayout_description);
		lLayoutDating = view.findViewById(R.id.profile_llayout_dating);
		lLayoutLifestyle = view.findViewById(R.id.profile_llayout_lifestyle);
		lLayoutPersonality = view.findViewById(R.id.profile_llayout_personality);
		textCompatibility = view.findViewById(R.id.profile_text_compatibility);
		textAstro = view.findViewById(R.id.profile_text_astro);
		// Kept local because the astro title only needs its font set and is never updated
		// afterwards.
		TextView textAstroTitle = view.findViewById(R.id.profile_text_astro_title);

		String html = getString(R.string.loveCompatibilty);
		textCompatibility.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));

		// The leading space is joined to the resource text before the HTML is parsed.
		textMap.setText(HtmlCompat.fromHtml(" " + getString(R.string.seeOnMap), HtmlCompat.FROM_HTML_MODE_LEGACY));

		// Set font
		ViewUtils.updateTypeFace(Arrays.asList(textLoginAge, textLocation, textMap, textComment, textCompatibility, textAstro, textNoComment, textAstroTitle));
	}

	/**
	 * @param user Selected user.
	 * @return A new instance of fragment ProfileFragment.
	 */
	public static ProfileFragment newInstance(User user) {
		// The "USER" key must match the one onCreate reads, or the fragment starts with a null
		// user.
		ProfileFragment fragment = new ProfileFragment();
		Bundle args = new Bundle();
		args.putParcelable("USER", user);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Both lambdas capture the fragment; onDestroyView removes them so the views stop holding it.
	 */
	private void onClickEvent() {

		textCompatibility.setOnClickListener(v -> {
			String url = UserUtils.getLoveCompatibilityUrl(selectedUser);
			// The link is acted on only when a non-empty URL exists for the user, and only while
			// the fragment is still added, since a click can arrive after detach.
			if (!TextUtils.isEmpty(url)) {
				if (!isAdded()) {
					return;
				}

				FragmentActivity activity = getActivity();
				// Hosts other than MenuActivity ignore the click; no fragment is pushed and no
				// action is counted.
				if (activity instanceof MenuActivity) {
					Fragment fragment = WebViewFragment.newInstance(url, ChatApplication.getInstance().getString(R.string.loveCompatibiltyTitle), "Love compatibility");
					FragmentManager fragmentManager = activity.getSupportFragmentManager();
					try {
						fragmentManager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
					} catch (IllegalStateException e) {
						fragmentManager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commitAllowingStateLoss();
					}
					((MenuActivity) activity).incrCounterAction();
				}
			}
		});

		textMap.setOnClickListener(v -> {
			FragmentActivity activity = getActivity();
			if (activity == null) {
				return;
			}

			// Non-VIP users get a dialog that leads to CreateAccountActivity instead of the map;
			// only VIP users open the map and increment the action counter.
			if (!manager.isVIPUser()) {
				Dialogs.guestFeatureInformationDialog(activity, CreateAccountActivity.class);
			} else {
				goToMapFragment();
				if (activity instanceof MenuActivity) {
					((MenuActivity) activity).incrCounterAction();
				}
			}
		});
	}

	private void updateAstroSigns() {
		UserUtils.updateSignsTextView(selectedUser, textAstro);
	}

	/**
	 * imageBuddy is null after onDestroyView, so a load at that point skips the badge instead of
	 * throwing.
	 */
	private void updateBuddyStatus() {
		if (imageBuddy == null) {
			return;
		}
		int visibility = manager.isBuddy(selectedUser.getPersistentId()) ? View.VISIBLE : View.GONE;
		imageBuddy.setVisibility(visibility);
	}

	/**
	 * A null user, an empty comment and a whitespace-only comment all show the "no comment" text.
	 * For example, "  HELLO world " is trimmed to "HELLO world" and shown as "Hello world".
	 */
	private void updateComment() {
		if (selectedUser == null) {
			updateCommentViewVisibility(false);
			return;
		}

		String comment = selectedUser.getComment();
		if (TextUtils.isEmpty(comment)) {
			updateCommentViewVisibility(false);
			return;
		}

		comment = comment.trim();
		if (TextUtils.isEmpty(comment)) {
			updateCommentViewVisibility(false);
			return;
		}

		updateCommentViewVisibility(true);

		if (textComment == null) {
			return;
		}

		// Make first letter uppercase and the rest lowercase
		String firstLetter = comment.substring(0, 1).toUpperCase();
		String remaining = comment.substring(1).toLowerCase();
		comment = firstLetter + remaining;
		textComment.setText(comment);
	}

	/**
	 * Exactly one of the two views is visible after each call. Italic is applied again each time
	 * on top of the current typeface.
	 */
	private void updateCommentViewVisibility(boolean isVisible) {
		if (textComment == null || textNoComment == null) {
			return;
		}

		int visibility = isVisible ? View.VISIBLE : View.GONE;
		int noCommentVisibility = isVisible ? View.GONE : View.VISIBLE;

		textComment.setVisibility(visibility);
		textNoComment.setVisibility(noCommentVisibility);
		textComment.setTypeface(textComment.getTypeface(), Typeface.ITALIC);
		textNoComment.setTypeface(textNoComment.getTypeface(), Typeface.ITALIC);
	}

	private void updateDating() {
		if (selectedUser == null) {
			return;
		}

		ArrayList<String> tags = new ArrayList<>();
		// Optional.of throws on null, so both label helpers must return a non-null list. Gender
		// labels come before dating-type labels.
		Optional.of(UserUtils.getDatingGenderTagsLabels(selectedUser)).ifPresent(it -> tags.addAll(it));
		Optional.of(UserUtils.getDatingTypeTagsLabels(selectedUser)).ifPresent(it -> tags.addAll(it));

		updateTagsSection(lLayoutDating, tags);
	}

	private void updateDescription() {
		if (selectedUser == null) {
			return;
		}

		ArrayList<String> tags = selectedUser.getPhysicalTagsLabels();
		String height = UserUtils.getTextHeight(selectedUser, getActivity());
		String weight = UserUtils.getTextWeight(selectedUser, getActivity());

		// Height and weight are appended after the physical tags, each only when the helper
		// returns a non-null string.
		if (height != null) {
			tags.add(height);
		}

		if (weight != null) {
			tags.add(weight);
		}

		updateTagsSection(lLayoutDescription, tags);
	}

	private void updateLifestyle() {
		if (selectedUser == null) {
			return;
		}

		updateTagsSection(lLayoutLifestyle, selectedUser.getLifestyleTagsLabels());
	}

	private void updateLocation() {
		UserUtils.updateLocationTextView(selectedUser, manager.getUser(), textLocation);
	}

	private void updateMapVisibility() {
		if (textMap == null) {
			return;
		}
		// The map link shows when either coordinate is present, not only when both are.
		boolean isVisible = selectedUser.getLatitude() != null || selectedUser.getLongitude() != null;
		int visibility = isVisible ? View.VISIBLE : View.GONE;
		textMap.setVisibility(visibility);
	}

	private void updatePersonality() {
		if (selectedUser == null) {
			return;
		}

		updateTagsSection(lLayoutPersonality, selectedUser.getPersonalityTagsLabels());
	}

	private void updateStatusAndIdentity() {
		UserUtils.updateStatusImageView(selectedUser, imageStatus);
		UserUtils.updatePseudoAndAgeTextView(selectedUser, textLoginAge);
	}

	/**
	 * Hides the section when the layout is missing, the label list is null or empty, the fragment
	 * has no activity, or the layout lacks its flexbox or title.
	 */
	private void updateTagsSection(LinearLayout layout, ArrayList<String> tagsLabels) {
		if (layout == null || tagsLabels == null || tagsLabels.isEmpty() || getActivity() == null) {
			if (layout != null) {
				layout.setVisibility(View.GONE);
			}
			return;
		}

		FlexboxLayout flexbox = layout.findViewById(R.id.section_flexbox);
		TextView textTitle = layout.findViewById(R.id.section_title);
		if (flexbox == null || textTitle == null) {
			layout.setVisibility(View.GONE);
			return;
		}

		@StringRes int titleRes = getTagsSectionTitleRes(layout);
		if (titleRes != 0) {
			textTitle.setText(getString(titleRes));
			ViewUtils.updateTypeFace(textTitle);
		}

		// Clears old chips so that a repeated loadUserData does not stack duplicates. Empty labels
		// are skipped, so a list of only empty strings leaves the section visible with a title and
		// no chips.
		flexbox.removeAllViews();
		layout.setVisibility(View.VISIBLE);

		for (String item : tagsLabels) {
			if (!TextUtils.isEmpty(item)) {
				addMaterialButtonToLayout(item, flexbox);
			}
		}
	}

	/* ***********************
	 *
	 * PUBLIC METHODS
	 *
	 ***********************/

	/**
	 * Shows or hides the buddy badge depending on the manager's buddy data.
	 */
	public void forceUpdateImageBuddy() {
		// Unlike updateBuddyStatus, this does not check for null, so it needs a loaded user and a
		// live view.
		boolean isBuddy = manager.isBuddy(selectedUser.getPersistentId());
		imageBuddy.setVisibility(isBuddy ? View.VISIBLE : View.GONE);
	}

	/**
	 * This function displays the selected user data.
	 *
	 * @param user The selected user data.
	 */
	public void loadUserData(User user) {
		// The user is stored before the null check. A null argument clears the selection but
		// leaves the views showing the previous user. The call needs onCreate (for manager) and
		// onCreateView (for the views) to have run.
		this.selectedUser = user;
		if (selectedUser == null) {
			return;
		}

		updateStatusAndIdentity();
		updateBuddyStatus();
		updateLocation();
		updateMapVisibility();
		updateComment();
		updateDescription();
		updateDating();
		updateLifestyle();
		updatePersonality();
		updateAstroSigns();
	}

	/* ***********************
	 *
	 * OVERRIDE METHODS
	 *
	 ***********************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = ChatApplication.getInstance().getManager();
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Null when "USER" was not set; loadUserData can later replace this value.
			selectedUser = bundle.getParcelable("USER");
		} else {
			selectedUser = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached to the container; the fragment manager attaches the returned root. The cast
		// requires fragment_profile's root to be a ViewGroup.
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_profile, container, false);
		initComponents(v);
		onClickEvent();
		return v;
	}

	@Override
	public void onDestroyView() {
		// Null checks are needed because onCreateView may not have completed, leaving these fields
		// unset.
		if (textCompatibility != null) {
			textCompatibility.setOnClickListener(null);
		}
		if (textMap != null) {
			textMap.setOnClickListener(null);
		}

		// Dropping the view references lets the view hierarchy be reclaimed while the fragment
		// instance stays alive, for example on the back stack.
		textNoComment = null;
		textMap = null;
		imageStatus = null;
		imageBuddy = null;
		textLoginAge = null;
		textLocation = null;
		textComment = null;
		lLayoutDescription = null;
		lLayoutDating = null;
		lLayoutLifestyle = null;
		lLayoutPersonality = null;
		textCompatibility = null;
		textAstro = null;

		super.onDestroyView();
	}
}
