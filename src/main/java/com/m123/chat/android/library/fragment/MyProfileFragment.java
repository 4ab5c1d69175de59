/*
 * Shows the signed-in user's own profile in one of two modes and lets the user edit it. The info
 * mode shows the picture, pseudo, age and location, comment and four tag sections (About Me,
 * Dating, Lifestyle, Personality). The pictures mode shows the public and private album grids.
 * Every Manager call that can block runs on a single-thread executor. Before queuing it, the code
 * turns the progress bar on, and the result is posted back with runOnUiThread after checking that
 * the fragment is still added. A BroadcastReceiver, registered in onResume and unregistered in
 * onPause, onDestroyView and onDestroy, lets edit dialogs and upload events push changes back. Tag
 * edits wait in TagEditCache, are drawn at once by applyPendingTagsToUi and are then sent to the
 * Manager by flushPendingTagsToDB.
 */
package com.m123.chat.android.library.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.button.MaterialButton;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.CreateAccountActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.AlbumContentAdapter;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.bean.tag.Tag;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.business.TagEditCache;
import com.m123.chat.android.library.fragment.dialog.ContentUpdateDialogFragment;
import com.m123.chat.android.library.fragment.dialog.myprofile.EditProfileBottomSheetDialogFragment;
import com.m123.chat.android.library.fragment.dialog.myprofile.EditProfileContentBottomSheetDialogFragment;
import com.m123.chat.android.library.http.profile.IsContentUploadAuthorized;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.TagUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.m123.chat.android.library.view.alertDialog.DefaultDialog;
import com.m123.chat.android.library.view.alertDialog.Dialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Displays all user profile information, info meant for anyone to see and pictures.
 */

public class MyProfileFragment extends Fragment {

	/**
	 * Values for modeDisplay, applied by displayMode; the fragment starts in info mode.
	 */
	private static final int DISPLAY_MODE_INFO = 1;
	private static final int DISPLAY_MODE_PICTURES = 2;

	/**
	 * ReceiverMessage listens for these ACTION_ strings. onResume registers them with
	 * RECEIVER_NOT_EXPORTED, so only broadcasts sent from inside this app reach the receiver.
	 */
	public static final String ACTION_BIRTHDATE_UPDATED = "com.m123.chat." + "ACTION_BIRTHDATE_UPDATED";
	public static final String ACTION_DEPARTMENT_UPDATED = "com.m123.chat." + "ACTION_DEPARTMENT_UPDATED";

	public static final String ACTION_COMMENT_UPDATED = "com.m123.chat." + "ACTION_COMMENT_UPDATED";
	/**
	 * String extra read with ACTION_COMMENT_UPDATED; its value goes straight to displayComment,
	 * and an absent extra shows as an empty comment.
	 */
	public static final String EXTRA_COMMENT_NEW = "extra_comment_new";
	public static final String ACTION_COMMENT_DELETED = "com.m123.chat." + "ACTION_COMMENT_DELETED";

	public static final String ACTION_PROFILE_CONTENT_UPLOADED = "com.m123.chat." + "ACTION_PROFILE_CONTENT_UPLOADED";

	/**
	 * May carry EXTRA_CATEGORY_TYPE_ID; when the extra is missing it reads as 0, and 0 makes
	 * applyPendingTagsToUi redraw all four tag sections.
	 */
	public static final String ACTION_TAG_SAVE_REQUIRED = "com.m123.chat.ACTION_TAG_SAVE_REQUIRED";
	public static final String EXTRA_CATEGORY_TYPE_ID = "extra_category_type_id";

	/**
	 * Boolean argument key; when it is true, onCreateView scrolls to the first empty tag section
	 * once the view is built.
	 */
	public static final String FOCUS_ON_FIRST_EMPTY_SECTION = "focus_on_first_empty_section";

	private AppPreferences appPreferences;
	/**
	 * Album lists are reloaded from selectedUser on each displayProfilePictures call, edited in
	 * place by the move and delete broadcasts, and emptied in onDestroy.
	 */
	private ArrayList<Content> publicPictures;
	private ArrayList<Content> privatePictures;
	/**
	 * User being shown. It is read from manager.getUser() in onCreate, onResume and at the start
	 * of every broadcast, and is replaced by the fuller result of getProfileInformations when that
	 * call succeeds.
	 */
	private User selectedUser;
	// Manager
	private static Manager manager;
	// Receiver
	private ReceiverMessage receiverMessage;
	/**
	 * Tracks whether the ten filters are registered, so onResume does not register twice and
	 * unregisterReceiver only unregisters after a registration.
	 */
	private boolean isReceiverRegistered = false;
	/**
	 * Kept across view recreation; displayInformations reapplies it through displayMode after each
	 * profile load.
	 */
	private int modeDisplay = DISPLAY_MODE_INFO;
	private PictureLoader pictureLoader;

	//region attributes for ui element
	private ImageView imagePicture;
	private ImageView MP_image_picture_public;
	private ImageView MP_image_picture_private;
	private ImageButton MP_button_pseudo;
	private ImageButton imageButtonPicture;
	private ImageButton imageButtonTrash;
	private ImageButton MP_button_picture_public_new;
	private ImageButton MP_button_picture_private_new;
	private TextView textLogin;
	private TextView textTitleComment;
	private ProgressBar progressbar;
	private TextView textAgeAndLocation;
	private TextView textComment;
	private ImageView imageAgeAndLocation;
	private ImageView imageComment;
	private ScrollView scroll;
	private LinearLayout layoutInfo;
	private RelativeLayout layoutPicture;
	private LinearLayout layoutPictures;
	private TextView MP_text_no_picture_public;
	private TextView MP_text_no_picture_private;
	private RelativeLayout layoutAboutMe;
	private RelativeLayout layoutDating;
	private RelativeLayout layoutLifestyle;
	private RelativeLayout layoutPersonality;
	private GridView MP_grid_picture_public;
	private GridView MP_grid_picture_private;
	//endregion

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Returns true after showing the guest-feature dialog for a user who is not VIP, so callers go
	 * on only when it returns false.
	 */
	private static boolean checkGuestAndDisplayGuestFeatureDialog(final Activity activity) {
		if (!manager.isVIPUser()) {
			Dialogs.guestFeatureInformationDialog(activity, CreateAccountActivity.class);
			return true;
		}
		return false;
	}

	public static MyProfileFragment newInstance() {
		return new MyProfileFragment();
	}

	// -------------------------------------------------------------------------
	// Fragment

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The manager must be set before selectedUser is read here and before any later method
		// uses it.
		manager = ChatApplication.getInstance().getManager();
		appPreferences = new AppPreferences(ChatApplication.getContext());
		pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
		selectedUser = manager.getUser();

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// initComponents must bind the views before getProfileInformations,
		// isProfilePictureCensored and setupClicks use them. The two background calls run on the
		// executor in the order they are queued here.
		ViewGroup viewgroup = (ViewGroup) inflater.inflate(R.layout.fragment_my_profile, container, false);
		setHasOptionsMenu(true);
		initComponents(viewgroup);
		getProfileInformations();
		isProfilePictureCensored();
		setupClicks();

		// Si demande de scroll vers la première section vide
		Bundle args = getArguments();
		// The scroll uses the selectedUser cached in onCreate, because the fresh profile load is
		// still running on the executor.
		if (args != null && args.getBoolean(FOCUS_ON_FIRST_EMPTY_SECTION, false)) {
			scrollToFirstEmptySection();
		}
		return viewgroup;
	}

	@Override
	public void onDestroy() {
		// Empties and drops the album lists that were used as adapter data.
		if (null != publicPictures) {
			publicPictures.clear();
			publicPictures = null;
		}

		if (null != privatePictures) {
			privatePictures.clear();
			privatePictures = null;
		}

		// onPause or onDestroyView may already have unregistered the receiver; the flag check in
		// unregisterReceiver makes this repeat call do nothing then.
		unregisterReceiver();
		// shutdown lets a running task and queued ones finish, so work still pending at destroy
		// time, such as a tag flush, still reaches the manager.
		if (!executor.isShutdown()) {
			// shutdown lets queued work finish but accepts no new tasks, so nothing can be queued
			// after onDestroy.
			executor.shutdown();
		}

		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Nettoyage des listeners
		if (null != imageButtonTrash) imageButtonTrash.setOnClickListener(null);
		// Listeners and adapters are detached and every view field is set to null, so this
		// fragment instance holds no reference to the destroyed view hierarchy while it lives on.
		if (null != imageButtonPicture) imageButtonPicture.setOnClickListener(null);

		if (null != imageComment) imageComment.setOnClickListener(null);
		if (null != MP_button_pseudo) MP_button_pseudo.setOnClickListener(null);
		if (null != imageAgeAndLocation) imageAgeAndLocation.setOnClickListener(null);

		if (null != MP_button_picture_public_new) MP_button_picture_public_new.setOnClickListener(null);
		if (null != MP_button_picture_private_new) MP_button_picture_private_new.setOnClickListener(null);

		if (null != MP_grid_picture_public) MP_grid_picture_public.setAdapter(null);
		if (null != MP_grid_picture_private) MP_grid_picture_private.setAdapter(null);

		textTitleComment = null;
		textComment = null;
		layoutInfo = null;
		layoutPictures = null;
		layoutPicture = null;
		MP_grid_picture_public = null;
		MP_grid_picture_private = null;
		imagePicture = null;
		MP_image_picture_public = null;
		MP_image_picture_private = null;
		imageButtonTrash = null;
		imageButtonPicture = null;
		imageComment = null;
		MP_button_pseudo = null;
		imageAgeAndLocation = null;
		MP_button_picture_public_new = null;
		MP_button_picture_private_new = null;
		textLogin = null;
		textAgeAndLocation = null;
		MP_text_no_picture_public = null;
		MP_text_no_picture_private = null;
		progressbar = null;
		layoutAboutMe = null;
		layoutDating = null;
		layoutLifestyle = null;
		layoutPersonality = null;

		// Unregisters here as well, because views are gone and the receiver's handlers write to
		// them.
		unregisterReceiver();
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Unregistered on every pause and registered again in onResume; broadcasts sent while
		// paused are not received, and pending tag edits are caught up in onResume instead.
		unregisterReceiver();
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(@NonNull final Menu menu) {
		// Disables the overflow menu entry on this screen; the cast requires the host to be a
		// MenuActivity.
		if (getActivity() != null) {
			((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reads the user again on each resume, so changes made on other screens are picked up.
		selectedUser = manager.getUser();
		Activity activity = getActivity();
		if (activity != null) {
			// Sets the activity title to the upper-cased "my profile" label wrapped in bold HTML,
			// parsed with the legacy mode.
			activity.setTitle(HtmlCompat.fromHtml("<b>" + getString(R.string.settingsMyProfileLabel).toUpperCase() + "<b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
			if (activity instanceof MenuActivity) {
				((MenuActivity) getActivity()).onResumeFragment(this.getClass().getSimpleName(), false);
			}
			// Receiver
			receiverMessage = new ReceiverMessage();
			if (!isReceiverRegistered) {
				getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.PictureProfileUploadEvent"), Context.RECEIVER_NOT_EXPORTED);
				getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.ContentAlbumUploadEvent"), Context.RECEIVER_NOT_EXPORTED);
				getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.ContentAlbumMoveEvent"), Context.RECEIVER_NOT_EXPORTED);
				getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.ContentAlbumDeleteEvent"), Context.RECEIVER_NOT_EXPORTED);
				getActivity().registerReceiver(receiverMessage, new IntentFilter(ACTION_TAG_SAVE_REQUIRED), Context.RECEIVER_NOT_EXPORTED);
				getActivity().registerReceiver(receiverMessage, new IntentFilter(ACTION_COMMENT_DELETED), Context.RECEIVER_NOT_EXPORTED);
				getActivity().registerReceiver(receiverMessage, new IntentFilter(ACTION_COMMENT_UPDATED), Context.RECEIVER_NOT_EXPORTED);
				getActivity().registerReceiver(receiverMessage, new IntentFilter(ACTION_BIRTHDATE_UPDATED), Context.RECEIVER_NOT_EXPORTED);
				getActivity().registerReceiver(receiverMessage, new IntentFilter(ACTION_DEPARTMENT_UPDATED), Context.RECEIVER_NOT_EXPORTED);
				getActivity().registerReceiver(receiverMessage, new IntentFilter(ACTION_PROFILE_CONTENT_UPLOADED), Context.RECEIVER_NOT_EXPORTED);
				isReceiverRegistered = true;
			}
			if (TagEditCache.hasPending()) {
				// Edits can remain in TagEditCache when their save broadcast arrived while the
				// receiver was unregistered. Category 0 redraws every section from the cache, and
				// the flush then sends the edits and empties the cache.
				applyPendingTagsToUi(0);
				flushPendingTagsToDB();
			}
		}
	}

	// -------------------------------------------------------------------------
	// Fin Fragment

	// -------------------------------------------------------------------------
	// Setup
	private void addMaterialButtonToLayout(final String label, @Nullable final ViewGroup viewgroup) {
		// A null group makes the call do nothing, so callers may pass a layout lookup that can
		// fail.
		if (viewgroup == null) {
			return;
		}

		// Inflated with the group only for layout params (attachToRoot false), then added
		// explicitly after its text and font are set.
		MaterialButton materialButton = (MaterialButton) LayoutInflater.from(getActivity()).inflate(R.layout.item_chip, viewgroup, false);
		materialButton.setText(label);
		ViewUtils.updateTypeFace(materialButton);

		viewgroup.addView(materialButton);
	}

	/**
	 * Type 2 selects the public list and any other value the private one, matching the album
	 * numbers used in displayProfilePictures.
	 */
	private void addPicture(final Content content, final int type) {
		ArrayList<Content> ab;
		if (type == 2) {
			ab = publicPictures;
		} else {
			ab = privatePictures;
		}
		if (ab == null) {
			ab = new ArrayList<>();
		}
		ab.add(content);
	}

	/**
	 * Applique à l'UI les tags actuellement dans TagEditCache, sans toucher à la base.
	 * Appelé avant flushPendingTagsToDB() pour l'affichage immédiat.
	 * Une catégorie 0 met à jour toutes les sections.
	 */
	private void applyPendingTagsToUi(int categoryTypeId) {
		// TagUtils.isCacheUsed decides whether this category is drawn from the cache; when it
		// returns false, nothing here changes.
		if (!TagUtils.isCacheUsed(categoryTypeId)) {
			return;
		}

		Resources resources = ChatApplication.getInstance().getResources();

		if (categoryTypeId == 0 || categoryTypeId == 1) {
			// About Me is built from Tag objects instead of plain labels, because the height and
			// weight tags store a raw number that has to be formatted.
			ArrayList<Tag> tags = TagEditCache.getSelectedTags(1);
			ArrayList<String> listTag = new ArrayList<>();

			if (!tags.isEmpty()) {
				for (Tag tag : tags) {
					if (tag == null) continue;
					int id = tag.getId();
					String label = tag.getLabel();

					// Taille
					if (id == 1011) {
						// Example: label "175" parses to 175, which is above 140, so it is shown
						// through profileSize with "1.75" in the default locale's decimal format.
						// A value of 140 or less, or an unparsable label, adds nothing.
						if (!TextUtils.isEmpty(label)) {
							try {
								int height = Integer.parseInt(tag.getLabel());
								if (height > 140) {
									listTag.add(resources.getString(R.string.profileSize,
											String.format(Locale.getDefault(), "%.2f", height / 100F)));
								}
							} catch (Exception ignored) {
							}
						}
					// Poids
					} else if (id == 1021) {
						if (!TextUtils.isEmpty(label)) {
							try {
								int weight = Integer.parseInt(tag.getLabel());
								// Example: label "70" becomes 70, which is above 40, and is shown
								// through profileWeight; 40 or less, or an unparsable label, is
								// dropped.
								if (weight > 40) {
									listTag.add(ChatApplication.getInstance().getString(R.string.profileWeight, weight));
								}
							} catch (Exception ignored) {
							}
						}
					} else {
						// Any other tag shows its label as it stands; displayTagsSection later
						// skips empty or null labels.
						listTag.add(tag.getLabel());
					}
				}
			}
			displayTagAboutMe(listTag);
		}

		// Category 0 passes every check and redraws all sections; any specific id redraws only its
		// own section.
		if (categoryTypeId == 0 || categoryTypeId == 99) {
			displayDating(TagEditCache.getSelectedTagLabels(99));
		}

		if (categoryTypeId == 0 || categoryTypeId == 2) {
			displayTagLifestyle(TagEditCache.getSelectedTagLabels(2));
		}

		if (categoryTypeId == 0 || categoryTypeId == 3) {
			displayTagPersonality(TagEditCache.getSelectedTagLabels(3));
		}
	}

// -------------------------------------------------------------------------
// Display

	/**
	 * Displays correct information according to current display mode
	 */
	public void displayMode(final int mode) {
		// Info mode shows the info block and the picture header; pictures mode shows only the
		// album block. The view fields must be bound, so call it only while the view exists.
		modeDisplay = mode;

		layoutInfo.setVisibility(mode == DISPLAY_MODE_INFO ? View.VISIBLE : View.GONE);
		layoutPictures.setVisibility(modeDisplay == DISPLAY_MODE_PICTURES ? View.VISIBLE : View.GONE);
		layoutPicture.setVisibility(modeDisplay == DISPLAY_MODE_INFO ? View.VISIBLE : View.GONE);

		if (modeDisplay == DISPLAY_MODE_INFO) {
			displayProfileInformations();
		} else {
			displayProfilePictures();
		}
	}

	private void displayInformations() {

		// Returns without drawing when no user is known.
		if (null == selectedUser) {
			return;
		}

		// A non-null content means a profile picture exists. It is drawn and the trash button
		// shown; otherwise the avatar is drawn and the trash button hidden, since there is nothing
		// to delete.
		if (selectedUser.getContent() != null) {
			// Display picture
			UserUtils.updateProfilePictureImageView(
					selectedUser, Constants.USERS_PICTURE_XSIZEDP, Constants.USERS_PICTURE_YSIZEDP, pictureLoader, imagePicture);
			imageButtonTrash.setVisibility(View.VISIBLE);
		} else {
			//  Display avatar
			UserUtils.updateProfileWithAvatarImageView(selectedUser, imagePicture);
			imageButtonTrash.setVisibility(View.GONE);
		}
		// Reapplies the current mode so freshly loaded data is drawn in whichever mode is on
		// screen.
		displayMode(modeDisplay);
	}

	private void displayProfilePictures() {

		// Public
		publicPictures = selectedUser.getContentsAlbums(2, 0);
		// Private
		privatePictures = selectedUser.getContentsAlbums(1, 0);

		// An open album panel shows its grid, or its empty-state text when the list is empty.
		if (MP_button_picture_public_new.getVisibility() == View.VISIBLE) {
			MP_grid_picture_public.setVisibility(publicPictures.isEmpty() ? View.GONE : View.VISIBLE);
			MP_text_no_picture_public.setVisibility(publicPictures.isEmpty() ? View.VISIBLE : View.GONE);
		}
		if (MP_button_picture_private_new.getVisibility() == View.VISIBLE) {
			MP_grid_picture_private.setVisibility(privatePictures.isEmpty() ? View.GONE : View.VISIBLE);
			MP_text_no_picture_private.setVisibility(privatePictures.isEmpty() ? View.VISIBLE : View.GONE);
		}

		// A new adapter and click listener are built on every refresh. The click position indexes
		// the same list the adapter shows, so both must come from the same field.
		if (null != publicPictures) {
			// Display picture
			AlbumContentAdapter adapter = new AlbumContentAdapter(publicPictures, getActivity(), pictureLoader);
			MP_grid_picture_public.setAdapter(adapter);

			// Picture selected
			MP_grid_picture_public.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
					if (getActivity() != null) {
						FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
						try {
							// Show a dialog popup.
							ContentUpdateDialogFragment editNameDialogFragment =
									ContentUpdateDialogFragment.newInstance(publicPictures.get(position), 2);
							editNameDialogFragment.show(fragmentManager, "fragment_contentalbum");
						} catch (Exception ex) {
						}
					}
				}
			});
		}

		if (null != privatePictures) {
			// Display picture
			AlbumContentAdapter adapter = new AlbumContentAdapter(privatePictures, getActivity(), pictureLoader);
			MP_grid_picture_private.setAdapter(adapter);

			// Picture selected
			MP_grid_picture_private.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
					if (getActivity() != null) {
						FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
						try {
							// Show a dialog popup.
							ContentUpdateDialogFragment editNameDialogFragment =
									ContentUpdateDialogFragment.newInstance(privatePictures.get(position), 1);
							editNameDialogFragment.show(fragmentManager, "fragment_contentalbum");
						} catch (Exception ex) {
						}
					}
				}
			});
		}
	}

	private void goToEditProfileBottomSheetDialogFragment(int categoryTypeId, String typeDialog) {
		// The dialog opens only when ViewUtils, given manager.isVIPUser(), allows it; typeDialog
		// is passed as the dialog tag.
		EditProfileBottomSheetDialogFragment fragment = EditProfileBottomSheetDialogFragment.newInstance(categoryTypeId);
		ViewUtils.goToDialogFragmentIfVip(getActivity(), fragment, typeDialog, manager.isVIPUser());
	}

	/**
	 * Redirect to fragment edit tags profile by type
	 */
	private void editTagOnClickListener(final int categoryTypeId, ImageView button) {
		// Maps a category id to a dialog tag. An unknown id gives a null tag, but the click
		// listener is still installed.
		final String typeDialog;
		switch (categoryTypeId) {
			// About Me
			case 1:
				typeDialog = "EditProfilePhysicalTagDialogFragment";
				break;
			// Dating
			case 99:
				typeDialog = "EditProfileDatingTagDialogFragment";
				break;
			// Lifestyle
			case 2:
				typeDialog = "EditProfileLifestyleTagDialogFragment";
				break;
			// Personality
			case 3:
				typeDialog = "EditProfilePersonalityTagDialogFragment";
				break;

			// AgeAndLocation
			case 97:
				typeDialog = "AgeAndLocationDialogFragment";
				break;

			// Comment
			case 98:
				typeDialog = "CommentDialogFragment";
				break;

			default:
				typeDialog = null;
				break;
		}
		// Replaces any earlier listener, so redrawing a section rebinds its edit icon to the same
		// category.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToEditProfileBottomSheetDialogFragment(categoryTypeId, typeDialog);
			}
		});
	}

	/**
	 * Turns pending edits into at most two Manager calls. Plain tag ids go to updateProfileTags,
	 * while the seven special ids in specialTag are folded into service type, filter type, sex,
	 * height and weight for updateProfilePersonalInformations.
	 */
	private void flushPendingTagsToDB() {
		// Snapshot des deux blocs et clear immédiat
		Tag[] addedByCategory = TagEditCache.getAllAddedTagsByCategory();
		Tag[] removedByCategory = TagEditCache.getAllRemovedTagsByCategory();
		TagEditCache.clearAll();

		if (addedByCategory == null) addedByCategory = new Tag[0];
		if (removedByCategory == null) removedByCategory = new Tag[0];

		ArrayList<Integer> selectedIds = new ArrayList<>(addedByCategory.length);
		ArrayList<Integer> unselectedIds = new ArrayList<>(removedByCategory.length);

		DatingInformations dating = selectedUser.getDatingInformations();
		// Starts from the stored sex value, with missing data counted as 0, so that added and
		// removed tags adjust it rather than replace it.
		int finalSex = dating != null && dating.getSex() != null ? dating.getSex() : 0;

		boolean addedTag9921 = false;
		boolean addedTag9923 = false;
		boolean addedTag9922 = false;
		int finalHeight = 0;
		int finalWeight = 0;

		//Gestion des tags ajouts avant et retraits après
		//Cela est fait pour capter les id de tags pour update les datinginfos si nécessaire
		for (Tag tag : addedByCategory) {
			if (tag == null) continue;
			int id = tag.getId();
			if (!specialTag(tag)) {
				selectedIds.add(id);
			} else if (id == 1011 || id == 1021) {
				// Tags physiques (taille/poids)
				String label = tag.getLabel();
				if (!TextUtils.isEmpty(label)) {
					try {
						// If several height or weight tags are added, the last one wins. An
						// unparsable label is logged and leaves 0, which later means no change.
						if (id == 1011) {
							finalHeight = Integer.parseInt(label);
						} else {
							finalWeight = Integer.parseInt(label);
						}
					} catch (NumberFormatException nfe) {
						Log.w("TAG", "flushPendingTagsToDB: invalid height label=" + label);
					}
				}
			} else if (id == 9911 || id == 9912) {
				// Tag sexe: calcul de la nouvelle valeur de sexe
				if (finalSex == 0) {
					// Trace: 0 plus 9911 gives 1, and 0 plus 9912 gives 2. 1 plus 9912 gives 3,
					// and 2 plus 9911 gives 3. Adding the tag already counted, or any tag when the
					// value is 3, leaves it unchanged.
					finalSex = (id == 9911) ? 1 : 2;
				} else if ((finalSex == 1 && id == 9912) || (finalSex == 2 && id == 9911)) {
					finalSex = 3;
				}
			} else if (id == 9921) {
				addedTag9921 = true;
			} else if (id == 9923) {
				addedTag9923 = true;
			} else {
				// Only id 9922 can reach this branch, because specialTag admits exactly seven ids
				// and the other six are handled above.
				addedTag9922 = true;
			}
		}

		// Service and filter type start from the stored values and change only when a service tag
		// was added or removed.
		int serviceType = selectedUser.getServiceType();
		int filterType = (dating != null) ? dating.getType() : 0;

		if (addedTag9921 || addedTag9923 || addedTag9922) {
			// Tag service: calcul de la nouvelle valeur de service
			if (addedTag9921 && (addedTag9923 || addedTag9922)) {
				// Trace: 9921 together with 9922 or 9923 gives 3 whatever was stored. 9921 alone
				// gives 1 from 0 or 1 and 3 from 2. 9922 or 9923 alone gives 2 from 0 or 2 and 3
				// from 1.
				serviceType = 3;
			} else if (addedTag9921) {
				serviceType = (serviceType == 0 || serviceType == 1) ? 1 : 3;
			} else {
				serviceType = (serviceType == 0 || serviceType == 2) ? 2 : 3;
			}

			//Tag type (Dating info)
			if (addedTag9923 && addedTag9922) {
				// Trace: 9923 and 9922 together give 3. 9923 alone gives 2 from 0 or 2 and 3
				// otherwise; 9922 alone gives 1 from 0 or 1 and 3 otherwise. 9921 alone leaves the
				// filter type unchanged.
				filterType = 3;
			} else if (addedTag9923) {
				filterType = (filterType == 0 || filterType == 2) ? 2 : 3;
			} else if (addedTag9922) {
				filterType = (filterType == 0 || filterType == 1) ? 1 : 3;
			}
		}

		// Removals undo the combinations. Sex 3 minus 9911 gives 2, minus 9912 gives 1, and 1
		// minus 9911 gives 0. Removing 9921 turns service 3 into 2 and anything else into 0.
		// Filter 3 minus 9923 gives 1; filter 2 minus 9923 gives 0 and drops service 3 to 1, or
		// any other service to 0.
		for (Tag tag : removedByCategory) {
			if (tag == null) continue;
			int id = tag.getId();
			if (id == 9911 || id == 9912) {
				if (finalSex == 3) {
					finalSex = (id == 9911) ? 2 : 1;
				} else if ((finalSex == 1 && id == 9911) || (finalSex == 2 && id == 9912)) {
					finalSex = 0;
				}
			} else if (id == 9921) {
				serviceType = (serviceType == 3) ? 2 : 0;
			} else if (id == 9923 || id == 9922) {
				if (filterType == 3) {
					filterType = (id == 9923) ? 1 : 2;
				} else if ((id == 9923 && filterType == 2) || (id == 9922 && filterType == 1)) {
					serviceType = (serviceType == 3) ? 1 : 0;
					filterType = 0;
				}
			} else if (id != 1011 && id != 1021) {
				// Tag standard à décocher
				unselectedIds.add(id);
			}
		}

		FragmentActivity activity = getActivity();
		// If the fragment has no activity, the method returns and the already-cleared batch is not
		// sent.
		if (activity == null) {
			return;
		}

		activity.runOnUiThread(() -> ViewUtils.activeProgressBar(progressbar, true));

		// An empty list becomes null. When both arrays are null, updateProfileTags is not called.
		final Integer[] tagsToUpdateSelected = selectedIds.isEmpty()
				? null : selectedIds.toArray(new Integer[0]);
		final Integer[] tagsToUpdateUnselected = unselectedIds.isEmpty()
				? null : unselectedIds.toArray(new Integer[0]);

		if (tagsToUpdateSelected != null) {
			for (int i : tagsToUpdateSelected) {
				Log.d("MyProfileFragment", "selectedIdsArray i : " + i);
			}
		}
		if (tagsToUpdateUnselected != null) {
			for (int i : tagsToUpdateUnselected) {
				Log.d("MyProfileFragment", "unselectedIdsArray i : " + i);
			}
		}

		final int finalType = filterType;


		// Height and weight are kept only when positive and different from the stored value,
		// otherwise 0, which means unchanged. Example: stored 175 and tag 175 give 0, so height
		// alone does not trigger an update.
		finalHeight = finalHeight > 0
				&& finalHeight != selectedUser.getHeight() ? finalHeight : 0;
		final int height = finalHeight;

		finalWeight = finalWeight > 0
				&& finalWeight != selectedUser.getWeight() ? finalWeight : 0;
		final int weight = finalWeight;

		final int finalServiceType = serviceType;
		final int finalSexFinal = finalSex;
		final int finalFilterType = finalType;

		// Runs after any task already queued on the single executor, such as the initial profile
		// load.
		executor.execute(() -> {
			try {
				if (tagsToUpdateSelected != null || tagsToUpdateUnselected != null) {
					manager.updateProfileTags(tagsToUpdateSelected, tagsToUpdateUnselected);
				}

				// The personal-information call is made only when a value differs. Its argument
				// order is service, filter, sex, weight, height, which differs from the order
				// isUserProfileUpdateRequired takes.
				if (isUserProfileUpdateRequired(finalServiceType, finalSexFinal, finalFilterType, height, weight)) {
					manager.updateProfilePersonalInformations(
							finalServiceType, finalFilterType, finalSexFinal, weight, height);
				}
			} catch (Exception ex) {
				Log.w("manager.updateProfileTags or manager.updateProfilePersonalInformations", "Error", ex);
			} finally {
				// The finally block hides the progress bar and bumps the action counter whether or
				// not the calls failed, but only while attached. isAdded is checked again on the
				// UI thread because the fragment may detach before the posted code runs.
				Activity act = getActivity();
				if (act != null && isAdded()) {
					act.runOnUiThread(() -> {
						if (!isAdded()) return;
						if (act instanceof MenuActivity) {
							((MenuActivity) act).incrCounterAction();
						}
						ViewUtils.activeProgressBar(progressbar, false);
					});
				}
			}
		});
	}

	/**
	 * Redraws every info-mode section from selectedUser; it is reached through displayMode.
	 */
	private void displayProfileInformations() {
		UserUtils.updatePseudoTextView(selectedUser, textLogin);
		displayAgeAndLocation();
		displayComment(selectedUser.getComment());
		displayTagAboutMe();
		displayDating();
		displayTagLifestyle();
		displayTagPersonality();
	}

	private void displayAgeAndLocation() {
		UserUtils.updateAgeAndLocationTextView(selectedUser, manager.getUser(), textAgeAndLocation);
		// Category 97 binds the location edit icon to the age-and-location dialog.
		editTagOnClickListener(97, imageAgeAndLocation);
	}

	/**
	 * Display header section (title + value) for comment
	 */
	private void displayComment(String comment) {

		// Titre de la section
		int textResource = TagUtils.getResSectionTitle(98);
		// A resource id of 0 means no title exists for the category, and the current title text is
		// kept.
		if (textResource != 0) {
			textTitleComment.setText(getString(textResource));
			ViewUtils.updateTypeFace(textTitleComment);
		}

		// Mise en forme du commentaire

		if (!TextUtils.isEmpty(comment)) {
			// Example: "  hello WORLD " becomes "Hello world"; only the first character is
			// upper-cased and the rest lower-cased. Null, empty or blank text shows the
			// not_specified hint instead.
			comment = comment.trim();
		}
		if (TextUtils.isEmpty(comment)) {
			textComment.setHint(getString(R.string.not_specified));
			textComment.setText(null);
		} else {
			comment = comment.substring(0, 1).toUpperCase() + comment.substring(1).toLowerCase();
			textComment.setText(comment);
			textComment.setHint(null);
		}
		// Affichage du comment
		editTagOnClickListener(98, imageComment);
	}

	/**
	 * Load the profile informations and display them
	 */
	private void getProfileInformations() {

		// Returns without loading if the fragment is detached, no user is known or there is no
		// activity.
		if (!isAdded()) {
			return;
		}

		if (null == selectedUser) {
			return;
		}

		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		activity.runOnUiThread(() -> ViewUtils.activeProgressBar(progressbar, true));

		executor.execute(() -> {
			User user = null;

			try {
				// A failed call leaves user null, so the shown data stays as it was and only the
				// progress bar is hidden.
				user = manager.getProfileInformations(selectedUser);
			} catch (Exception ex) {
				Log.w("manager.getProfileInformations", "Error", ex);
			}

			final User finalUser = user;

			FragmentActivity currentActivity = getActivity();
			// When the fragment is already gone, the result is dropped without touching views.
			if (currentActivity == null || !isAdded()) {
				return;
			}

			currentActivity.runOnUiThread(() -> {
				if (!isAdded()) return;
				if (null != finalUser) {
					selectedUser = finalUser;
					displayInformations();
				}
				ViewUtils.activeProgressBar(progressbar, false);
			});
		});
	}

	/**
	 * Binds every view field from the inflated layout. It must run before any display or click
	 * setup, because those read these fields without null checks.
	 */
	private void initComponents(final ViewGroup viewgroup) {

		scroll = viewgroup.findViewById(R.id.MP_scroll);

		// Relatives layout
		layoutPicture = viewgroup.findViewById(R.id.MP_relative_picture);
		layoutInfo = viewgroup.findViewById(R.id.MP_linear_info);
		layoutPictures = viewgroup.findViewById(R.id.MP_linear_pictures);

		// Imageview
		imagePicture = viewgroup.findViewById(R.id.MP_image_picture);
		MP_image_picture_public = viewgroup.findViewById(R.id.MP_image_picture_public);
		MP_image_picture_private = viewgroup.findViewById(R.id.MP_image_picture_private);

		// ImageButton
		imageButtonPicture = viewgroup.findViewById(R.id.MP_imagebutton_picture);
		MP_button_pseudo = viewgroup.findViewById(R.id.MP_button_pseudo);
		imageAgeAndLocation = viewgroup.findViewById(R.id.MP_image_location);
		imageComment = viewgroup.findViewById(R.id.MP_image_comment);

		// ProgessBar
		progressbar = viewgroup.findViewById(R.id.MP_progressbar);

		// Textview
		textLogin = viewgroup.findViewById(R.id.MP_text_login);
		textAgeAndLocation = viewgroup.findViewById(R.id.MP_text_location);
		textTitleComment = viewgroup.findViewById(R.id.MP_text_title_comment);
		textComment = viewgroup.findViewById(R.id.MP_text_comment);

		MP_grid_picture_public = viewgroup.findViewById(R.id.MP_grid_picture_public);
		MP_button_picture_public_new = viewgroup.findViewById(R.id.MP_button_picture_public_new);

		MP_grid_picture_private = viewgroup.findViewById(R.id.MP_grid_picture_private);
		MP_button_picture_private_new = viewgroup.findViewById(R.id.MP_button_picture_private_new);

		MP_text_no_picture_public = viewgroup.findViewById(R.id.MP_text_no_picture_public);
		MP_text_no_picture_private = viewgroup.findViewById(R.id.MP_text_no_picture_private);

		// ImageButton
		imageButtonTrash = viewgroup.findViewById(R.id.MP_imagebutton_trash);

		// Relatives layout
		layoutAboutMe = viewgroup.findViewById(R.id.my_profile_rlayout_description);
		layoutDating = viewgroup.findViewById(R.id.my_profile_rlayout_dating);
		layoutLifestyle = viewgroup.findViewById(R.id.my_profile_rlayout_lifestyle);
		layoutPersonality = viewgroup.findViewById(R.id.my_profile_rlayout_personality);

		// Fonts
		TextView textTitlePublic = viewgroup.findViewById(R.id.MP_text_picture_public_desc);
		TextView textTitlePrivate = viewgroup.findViewById(R.id.MP_text_picture_private_desc);

		// Progressbar
		ViewUtils.activeProgressBar(progressbar, false);

		List<TextView> textViewList = Arrays.asList(textLogin, textAgeAndLocation, textTitleComment, textComment,
				MP_text_no_picture_public, MP_text_no_picture_private, textTitlePublic, textTitlePrivate);
		ViewUtils.updateTypeFace(new ArrayList<>(textViewList));

		// Both album panels start closed. From then on, the visibility of each "new" button is the
		// open or closed marker that the click handlers and displayProfilePictures read.
		MP_grid_picture_public.setVisibility(View.GONE);
		MP_text_no_picture_public.setVisibility(View.GONE);
		MP_button_picture_public_new.setVisibility(View.GONE);

		MP_grid_picture_private.setVisibility(View.GONE);
		MP_text_no_picture_private.setVisibility(View.GONE);
		MP_button_picture_private_new.setVisibility(View.GONE);
	}

	/**
	 * Is the current user allowed to upload photos and videos? if so, ask for a dialog warning
	 */
	private void isContentUploadAuthorized(final int albumType) {


		// Same attach and activity checks as the other background calls.
		if (!isAdded()) {
			return;
		}

		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		activity.runOnUiThread(() -> ViewUtils.activeProgressBar(progressbar, true));

		executor.execute(() -> {
			IsContentUploadAuthorized contentUploadAuthorized = null;
			// Defaults are authorized with no warning, so a failed call or a response that is not
			// ok still opens the upload sheet.
			boolean isAuthorized = true;
			boolean isSendWarning = false;

			try {
				contentUploadAuthorized = manager.isContentUploadAuthorized();
				if (null != contentUploadAuthorized && contentUploadAuthorized.isCodeOk()) {
					isAuthorized = contentUploadAuthorized.isAuthorized();
					isSendWarning = contentUploadAuthorized.isSendWarningAlert();
				}
			} catch (Exception ex) {
				Log.w("manager.isContentUploadAuthorized()", "Error", ex);
			}

			final boolean finalIsAuthorized = isAuthorized;
			final boolean finalIsSendWarning = isSendWarning;

			Activity currentActivity = getActivity();
			if (currentActivity == null || !isAdded()) {
				return;
			}

			currentActivity.runOnUiThread(() -> {
				if (!isAdded()) return;
				// Three outcomes: authorized with a warning opens the warning dialog for
				// albumType; authorized alone opens the content sheet; refused shows the dialog
				// with false and album 0.
				if (finalIsAuthorized) {
					if (finalIsSendWarning) {
						Dialogs.uploadAuthorizedDialog(MyProfileFragment.this.getActivity(),
								true, albumType);
					} else {
						goToEditProfileContentBottomSheetDialogFragment(albumType);
					}
				} else {
					Dialogs.uploadAuthorizedDialog(currentActivity, false, 0);
				}
				ViewUtils.activeProgressBar(progressbar, false);
			});
		});
	}

	private void displayProfilePictureCensoredDialog() {
		FragmentActivity activity = getActivity();
		// Skipped when the "do not show" preference is set.
		if (activity == null || appPreferences.getBooleanPrefs("PREFERENCES_PROFILE_PICTURE_CENSORED_NOT_SHOW"))
			return;
		Dialogs.profilePictureCensoredAlert(activity, appPreferences);
	}

	private void isProfilePictureCensored() {


		if (!isAdded()) {
			return;
		}

		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		activity.runOnUiThread(() -> ViewUtils.activeProgressBar(progressbar, true));

		executor.execute(() -> {
			boolean isProfilePictureCensored = false;

			try {
				isProfilePictureCensored = manager.isProfilePictureCensored();
			} catch (Exception ex) {
				Log.w("manager.isProfilePictureCensored()", "Error", ex);
			}

			final boolean finalIsProfilePictureCensored = isProfilePictureCensored;

			Activity currentActivity = getActivity();
			if (currentActivity == null || !isAdded()) {
				return;
			}

			currentActivity.runOnUiThread(() -> {
				if (!isAdded()) return;
				// A censored picture also records user_with_photo as false in analytics when the
				// host is a MenuActivity.
				if (finalIsProfilePictureCensored) {
					displayProfilePictureCensoredDialog();
					if (currentActivity instanceof MenuActivity) {
						AnalyticsUtils.updateUserProperty(((MenuActivity) currentActivity).getFirebaseAnalytics(), "user_with_photo", Boolean.FALSE.toString());
					}
				}
				ViewUtils.activeProgressBar(progressbar, false);
			});
		});

	}

	private void deletePictureProfile() {


		if (isAdded()) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(() -> ViewUtils.activeProgressBar(progressbar, true));

				executor.execute(() -> {
					int errorCode = 0;
					try {
						// A code of 0 means success; an exception is mapped to -1. Any non-zero
						// code shows the failure toast and leaves the picture in place.
						errorCode = manager.deleteProfilePicture();
					} catch (Exception ex) {
						errorCode = -1;
						Log.w("manager.deleteProfilePicture()", "Error", ex);
					}

					final int finalErrorCode = errorCode;

					Activity currentActivity = getActivity();
					if (currentActivity == null || !isAdded()) {
						return;
					}

					currentActivity.runOnUiThread(() -> {
						if (!isAdded()) return;
						if (finalErrorCode == 0) {
							if (null != manager && null != manager.getUser()) {
								// Clears the picture on the manager's user so other screens see it
								// gone, then draws the avatar and hides the trash button.
								manager.getUser().setContent(null);
							}
							UserUtils.updateProfileWithAvatarImageView(selectedUser, imagePicture);
							imageButtonTrash.setVisibility(View.GONE);
							if (currentActivity instanceof MenuActivity) {
								MenuActivity menuActivity = (MenuActivity) currentActivity;
								AnalyticsUtils.updateUserProperty(menuActivity.getFirebaseAnalytics(), "user_with_photo", Boolean.FALSE.toString());
								menuActivity.incrCounterAction();
							}
						} else {
							ViewUtils.showNegativeToast(currentActivity, getString(R.string.httpFailure));
						}
						ViewUtils.activeProgressBar(progressbar, false);
					});
				});
			}
		}
	}

// -------------------------------------------------------------------------
// Navigation

	// Redirect to Edit profile content tags fragment
	private void goToEditProfileContentBottomSheetDialogFragment(final int albumType) {
		// Opening the upload sheet clears the "do not show" preference, so
		// displayProfilePictureCensoredDialog can appear again later.
		appPreferences.setBooleanPrefs("PREFERENCES_PROFILE_PICTURE_CENSORED_NOT_SHOW", false);
		EditProfileContentBottomSheetDialogFragment fragment = EditProfileContentBottomSheetDialogFragment.newInstance(albumType);
		ViewUtils.goToDialogFragment(getActivity(), fragment, "EditProfileContentTagDialogFragment");
	}

	// -------------------------------------------------------------------------
	// Listener

	/**
	 * Setup all listener for the fragment
	 */
	private void setupClicks() {
		// Form image picture
		imageButtonPicture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!checkGuestAndDisplayGuestFeatureDialog(getActivity())) {

					// The profile picture button checks with album 0, the public "new" button with
					// 2 and the private one with 1.
					isContentUploadAuthorized(0);
				}
			}
		});

		// Delete picture
		imageButtonTrash.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialogConfirmDeleteContent();
			}
		});

		// Public pictures
		MP_image_picture_public.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Non-VIP users get the guest dialog instead of the panel toggle.
				if (!manager.isVIPUser()) {
					Dialogs.guestFeatureInformationDialog(getActivity(), CreateAccountActivity.class);
					return;
				}

				// Display/hide control albums public
				int newVisibility = MP_button_picture_public_new.getVisibility() ==
						View.VISIBLE ? View.GONE : View.VISIBLE;

				MP_grid_picture_public.setVisibility(newVisibility);
				MP_text_no_picture_public.setVisibility(newVisibility);
				MP_button_picture_public_new.setVisibility(newVisibility);

				if (MP_grid_picture_public.getVisibility() == View.VISIBLE) {

					// Hide control albums private
					MP_grid_picture_private.setVisibility(View.GONE);
					MP_text_no_picture_private.setVisibility(View.GONE);
					MP_button_picture_private_new.setVisibility(View.GONE);

					// Hide/display albums public
					if (null != publicPictures && !publicPictures.isEmpty()) {
						MP_grid_picture_public.setVisibility(View.VISIBLE);
						MP_text_no_picture_public.setVisibility(View.GONE);
					} else {
						MP_grid_picture_public.setVisibility(View.GONE);
						MP_text_no_picture_public.setVisibility(View.VISIBLE);
					}
				}

				// The profile picture header is hidden whenever either album image is tapped,
				// whether the panel opened or closed.
				layoutPicture.setVisibility(View.GONE);
			}
		});

		// Private pictures
		MP_image_picture_private.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!manager.isVIPUser()) {
					Dialogs.guestFeatureInformationDialog(getActivity(), CreateAccountActivity.class);
					return;
				}

				// Display/hide control albums private
				int newVisibility = MP_button_picture_private_new.getVisibility() ==
						View.VISIBLE ? View.GONE : View.VISIBLE;

				MP_grid_picture_private.setVisibility(newVisibility);
				MP_text_no_picture_private.setVisibility(newVisibility);
				MP_button_picture_private_new.setVisibility(newVisibility);

				if (MP_grid_picture_private.getVisibility() == View.VISIBLE) {

					// Hide control albums public
					MP_grid_picture_public.setVisibility(View.GONE);
					MP_text_no_picture_public.setVisibility(View.GONE);
					MP_button_picture_public_new.setVisibility(View.GONE);

					// Hide/display albums private
					if (null != privatePictures && !privatePictures.isEmpty()) {
						MP_grid_picture_private.setVisibility(View.VISIBLE);
						MP_text_no_picture_private.setVisibility(View.GONE);
					} else {
						MP_grid_picture_private.setVisibility(View.GONE);
						MP_text_no_picture_private.setVisibility(View.VISIBLE);
					}
				}

				layoutPicture.setVisibility(View.GONE);
			}
		});

		// Back picture display
		MP_button_pseudo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Switches to pictures mode, which also reloads both album grids.
				displayMode(DISPLAY_MODE_PICTURES);
			}
		});

		// Public new picture
		MP_button_picture_public_new.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uploads to the public album (2) go through the authorization check first.
				isContentUploadAuthorized(2);
			}
		});

		// Private new picture
		MP_button_picture_private_new.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isContentUploadAuthorized(1);
			}
		});
	}

	// -------------------------------------------------------------------------
	// Dialog

	/**
	 * Ask user confirm content delete
	 */
	private void showDialogConfirmDeleteContent() {

		// Local dialog: the positive button runs deletePictureProfile, the negative one cancels,
		// and display builds and shows the dialog.
		class CustomDialog extends DefaultDialog {

			public CustomDialog(Context context) {
				super(context, true);
			}

			@Override
			public void onPositiveButtonListener() {
				deletePictureProfile();
			}

			@Override
			public void onNegativeButtonListener() {
				this.forceCancel();
			}

			@Override
			public void display() {
				super.build();
			}
		}

		CustomDialog builder = new CustomDialog(getActivity());

		builder.setDialogTitle(ChatApplication.getInstance().getString(R.string.textViewContentAlbumDelete));
		builder.setText(ChatApplication.getInstance().getString(R.string.textViewContentPhotoAlbumDeleteConfirm));
		builder.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.dialogDeletePictureYes));
		builder.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));

		builder.display();
	}

	//region Scroll

	/**
	 * Scroll to first empty section
	 */
	private void scrollToFirstEmptySection() {
		// Checks About Me, then Lifestyle, then Personality, and scrolls to the first empty one;
		// if none is empty, it does not scroll.
		if (selectedUser != null) {
			if (selectedUser.isPhysicalTagsEmpty()) {
				smoothScrollTo(layoutAboutMe);
			} else if (selectedUser.isLifestyleTagsEmpty()) {
				smoothScrollTo(layoutLifestyle);
			} else if (selectedUser.isPersonalityTagsEmpty()) {
				smoothScrollTo(layoutPersonality);
			}
		}
	}

	private void smoothScrollTo(View v) {
		if (scroll != null && v != null) {
			// Posting defers the scroll until after layout, so getTop returns the measured
			// position of the section.
			scroll.post(() -> scroll.smoothScrollTo(0, v.getTop()));
		}
	}

	/**
	 * DISPLAY : Section Dating
	 */
	private void displayDating(ArrayList<String> listTag) {
		displayTagsSection(99, layoutDating, listTag);
	}

	private void displayDating() {
		if (selectedUser == null) {
			return;
		}

		ArrayList<String> listTag = new ArrayList<>();

		// Gender labels are left out when the app is only for men; type labels are always added.
		if (!manager.isAppOnlyForMan()) {
			Optional.of(UserUtils.getDatingGenderTagsLabels(selectedUser))
					.ifPresent(listTag::addAll);
		}

		Optional.of(UserUtils.getDatingTypeTagsLabels(selectedUser))
				.ifPresent(listTag::addAll);

		displayDating(listTag);
	}

	private void displayTagsSection(int categoryTypeId, RelativeLayout relativeLayout, ArrayList<String> listTag) {

		FragmentActivity activity = getActivity();

		// Works only when hosted by a MenuActivity and the layout exists; otherwise the section is
		// left as it was.
		if (relativeLayout == null || !(activity instanceof MenuActivity)) {
			return;
		}

		// Titre de la section
		TextView textView = relativeLayout.findViewById(R.id.section_title);
		// A resource id of 0 keeps the existing title.
		int textResource = TagUtils.getResSectionTitle(categoryTypeId);
		if (textResource != 0) {
			textView.setText(getString(textResource));
			ViewUtils.updateTypeFace(textView);
		}

		// Edition de la section
		ImageView imageView = relativeLayout.findViewById(R.id.section_image);
		editTagOnClickListener(categoryTypeId, imageView);

		// Affichage des tags
		FlexboxLayout flexboxLayout = relativeLayout.findViewById(R.id.section_flexbox);
		TextView tvNotSpecified = relativeLayout.findViewById(R.id.section_not_specified);

		// The chips are rebuilt from scratch each time. A null or empty list hides the flexbox and
		// shows the not-specified text.
		if (listTag != null && !listTag.isEmpty()) {
			flexboxLayout.removeAllViews();

			flexboxLayout.setVisibility(View.VISIBLE);
			tvNotSpecified.setVisibility(View.GONE);

			for (String label : listTag) {
				if (!TextUtils.isEmpty(label)) {
					addMaterialButtonToLayout(label, flexboxLayout);
				}
			}
		} else {
			flexboxLayout.setVisibility(View.GONE);
			tvNotSpecified.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * DISPLAY : Section Lifestyle
	 */
	private void displayTagLifestyle(ArrayList<String> listTag) {
		displayTagsSection(2, layoutLifestyle, listTag);
	}

	private void displayTagLifestyle() {
		if (selectedUser == null) {
			return;
		}
		displayTagLifestyle(selectedUser.getCategoryTypeTagsLabels(2));
	}

	/**
	 * DISPLAY : Section Personality
	 */
	private void displayTagPersonality(ArrayList<String> listTag) {
		displayTagsSection(3, layoutPersonality, listTag);
	}

	private void displayTagPersonality() {
		if (selectedUser == null) {
			return;
		}
		displayTagPersonality(selectedUser.getCategoryTypeTagsLabels(3));
	}

	/**
	 * DISPLAY : Section About Me
	 */
	private void displayTagAboutMe(ArrayList<String> listTag) {
		displayTagsSection(1, layoutAboutMe, listTag);
	}

	private void displayTagAboutMe() {
		// Height and weight texts from UserUtils are appended after the category labels, each only
		// when not null.
		ArrayList<String> listTag = selectedUser.getCategoryTypeTagsLabels(1);
		String height = UserUtils.getTextHeight(selectedUser, getActivity());
		String weight = UserUtils.getTextWeight(selectedUser, getActivity());
		if (null != height) {
			listTag.add(height);
		}
		if (null != weight) {
			listTag.add(weight);
		}
		displayTagAboutMe(listTag);
	}

	//endregion

	// Tags stored in the personal informations instead of the tag list
	private boolean specialTag(Tag tag) {
		// These seven ids are kept out of the plain tag list and folded into personal informations
		// in flushPendingTagsToDB.
		int tagId = tag.getId();
		return tagId == 1011
				|| tagId == 1021
				|| tagId == 9911
				|| tagId == 9912
				|| tagId == 9921
				|| tagId == 9923
				|| tagId == 9922;
	}

	private void unregisterReceiver() {
		if (receiverMessage != null) {
			// IllegalArgumentException, thrown for a receiver that is not registered, is caught.
			// The flag is cleared only after a successful unregister.
			try {
				Context activity = getActivity();
				if (isReceiverRegistered && activity != null) {
					activity.unregisterReceiver(receiverMessage);
					isReceiverRegistered = false;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	private boolean isUserProfileUpdateRequired(int finalServiceType, int finalSex, int finalType, int height, int weight) {
		//When height or weight tags are involved update is required
		if (height > 0 || weight > 0) {
			return true;
		}
		if (finalServiceType != selectedUser.getServiceType()) {
			return true;
		}

		DatingInformations datingInformations = selectedUser.getDatingInformations();

		// A missing DatingInformations, sex or type compares as 0, matching the defaults used
		// in flushPendingTagsToDB.
		if (finalSex != (datingInformations != null && datingInformations.getSex() != null ? datingInformations.getSex() : 0)) {
			return true;
		}

		//finally check filter type update is required or not
		return finalType != (datingInformations != null && datingInformations.getType() != null ? datingInformations.getType() : 0);
	}

	/**
	 * Inner class, so it reads and writes the fragment's fields directly; a receiver registered
	 * without a handler runs onReceive on the main thread.
	 */
	public class ReceiverMessage extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			if (getActivity() == null) {
				return;
			} else if (intent == null) {
				return;
			} else if (intent.getAction() == null) {
				return;
			}

			// Every broadcast first reloads the user from the manager, so handlers draw the latest
			// data.
			selectedUser = manager.getUser();

			int categoryTypeId;

			if (getActivity() != null) {
				String title = getString(R.string.settingsMyProfileLabel).toUpperCase();
				getActivity().setTitle(HtmlCompat.fromHtml("<b>" + title + "<b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
			}

			String action = intent.getAction();
			Bundle extras;
			switch (action) {
				case ACTION_TAG_SAVE_REQUIRED:
					// Category 0, the default when the extra is missing, redraws all sections
					// before the flush.
					categoryTypeId = intent.getIntExtra(EXTRA_CATEGORY_TYPE_ID, 0);
					applyPendingTagsToUi(categoryTypeId);
					flushPendingTagsToDB();
					break;
				case ACTION_BIRTHDATE_UPDATED:
				case ACTION_DEPARTMENT_UPDATED:
					displayAgeAndLocation();
					break;
				case ACTION_COMMENT_DELETED:
					// The delete case clears the comment and falls through to the update case.
					// That reads EXTRA_COMMENT_NEW, which is null when absent, so the comment
					// stays empty with the hint.
					displayComment("");
					// falls through
				case ACTION_COMMENT_UPDATED:
					String commentText = intent.getStringExtra(EXTRA_COMMENT_NEW);
					displayComment(commentText);
					break;
				case "com.m123.chat.android.library.ContentAlbumMoveEvent":
					if (!isAdded())
						return;
					extras = intent.getExtras();
					Content move_content = null;
					int type_move = 0;
					if (extras != null) {
						// Content is read from BUNDLE_DATA_ALBUM_CONTENT and the status from
						// BUNDLE_DATA_ALBUM_CONTENT_STATUS, which is 0 when missing; a null
						// content ends the handler.
						move_content = (Content) extras.get("BUNDLE_DATA_ALBUM_CONTENT");
						type_move = extras.getInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS");
					}
					if (move_content == null) {
						return;
					}

					// Status 2 moves the item from public to private; any other status moves it
					// from private to public.
					if (type_move == 2) {
						removePicture(move_content, 2);
						addPicture(move_content, 1);
					} else {
						removePicture(move_content, 1);
						addPicture(move_content, 2);
					}

					displayProfilePictures();
					break;
				case "com.m123.chat.android.library.ContentAlbumUploadEvent":
				case ACTION_PROFILE_CONTENT_UPLOADED:
				case "com.m123.chat.android.library.PictureProfileUploadEvent":
					// All three upload actions only show a toast; no data is reloaded here.
					ViewUtils.showPositiveToast(getActivity(), ChatApplication.getInstance().getString(R.string.settings_profile_picture_uploaded));
					break;
				case "com.m123.chat.android.library.ContentAlbumDeleteEvent":
					if (!isAdded())
						return;
					extras = intent.getExtras();
					Content delete_content = null;
					int type_delete = 0;
					if (extras != null) {
						delete_content = (Content) extras.get("BUNDLE_DATA_ALBUM_CONTENT");
						type_delete = extras.getInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS");
					}
					if (delete_content == null) {
						return;
					}
					// The status picks the list as in removePicture: 2 is public, anything else
					// private.
					removePicture(delete_content, type_delete);
					displayProfilePictures();
					break;
			}

		}
	}

	/**
	 * Picks the list the same way as addPicture, then removes the first item whose id equals the
	 * content's id.
	 */
	private void removePicture(final Content content, final int type) {
		ArrayList<Content> ab;
		if (type == 2) {
			ab = publicPictures;
		} else {
			ab = privatePictures;
		}
		if (null == ab) {
			return;
		}
		if (ab.isEmpty()) {
			return;
		}
		final int nbPicture = ab.size();
		for (int i = 0; i < nbPicture; i++) {
			if (ab.get(i).getId().equals(content.getId())) {
				ab.remove(i);
				// Returns right after the removal, so the loop never reads an index past the
				// shrunk list.
				return;
			}

		}
	}

}
