/*
 * Shows a two-column grid of users loaded on a background thread. resultType selects either a page
 * of search results built from saved preferences or one of three unpaged lists. Each onCreateView
 * resets the paging state and loads page 0, and reaching the bottom of the grid asks for the next
 * page until lastPageReached. The worker thread posts a toast message and an end-of-loading
 * message through sendMessage to SafeHandler. SafeHandler runs handleMessageOnUi on the main
 * thread, which appends the users, rebuilds the items with up to two partner slots and notifies
 * UsersAdapter. A user tap opens ChatPagerFrag; a partner tap opens the partner's link.
 */
package com.m123.chat.android.library.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.ImageAdViewHolder;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.PartnerUser;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.PixelUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Grid of users: the search results by the saved criteria (paged), or the last registered women,
 * the last registered men, or the new followers.
 */
public class UsersFragment extends Fragment {

	/**
	 * Message kinds, carried in arg1 rather than in what.
	 */
	private static final int MSG_TYPE_TOAST = 0;
	private static final int MSG_TYPE_END_LOADING = 1;

	/**
	 * Number of grid columns; also divides the parent width to size each cell.
	 */
	private static final int SPAN_COUNT = 2;

	/**
	 * Returned by getItemViewType to pick the cell layout in onCreateViewHolder.
	 */
	private static final int VIEW_TYPE_USER = 0;
	private static final int VIEW_TYPE_PARTNER = 1;

	/**
	 * Read from the arguments in onCreate. USERS_RESULT, the default, is the only kind that gets
	 * more than one page.
	 */
	private int resultType = Constants.USERS_RESULT;

	private Manager manager;
	private PictureLoader pictureLoader;
	private AppPreferences appPreferences;
	private SafeHandler handler;

	/** UI **/
	private RecyclerView recyclerViewUsers;
	private TextView textViewNoUser;
	private ProgressBar progressBarWait;

	/** Users shown, in server order **/
	private final ArrayList<User> users = new ArrayList<>();
	/** Grid items: the users plus the partner slots **/
	private final ArrayList<Object> items = new ArrayList<>();
	private UsersAdapter usersAdapter;
	/**
	 * Drawn in each onCreateView. Both stay null while no ads are shown, and buildItems then
	 * leaves the slots out.
	 */
	private PartnerUser firstPartnerUser;
	private PartnerUser secondPartnerUser;

	private CriteriaUser criteriaUser;
	/**
	 * Index of the last page appended to users; the scroll listener asks for page + 1.
	 */
	private int page = 0;
	/**
	 * True from the start of a load until its end-of-loading message is handled, so the scroll
	 * listener never starts a second load meanwhile.
	 */
	private boolean loadingInProgress = false;
	/**
	 * Set when a load returns nothing, when a search page is short, or after the first load of any
	 * unpaged list.
	 */
	private boolean lastPageReached = false;

	public UsersFragment() {
	}

	public static UsersFragment newInstance() {
		return newInstance(Constants.USERS_RESULT);
	}

	/**
	 * The result type is stored in the arguments bundle, which the fragment keeps when it is
	 * recreated.
	 */
	public static UsersFragment newInstance(int resultType) {
		UsersFragment fragment = new UsersFragment();
		Bundle args = new Bundle();
		args.putInt(Constants.BUNDLE_DATA_RESULT_TYPE, resultType);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = ChatApplication.getInstance().getManager();
		pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
		appPreferences = new AppPreferences(ChatApplication.getContext());
		if (getArguments() != null) {
			// A missing key falls back to the search results.
			resultType = getArguments().getInt(Constants.BUNDLE_DATA_RESULT_TYPE, Constants.USERS_RESULT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_users, container, false);
		// Needed for onPrepareOptionsMenu, which shows the search item
		setHasOptionsMenu(true);
		initComponents(rootView);
		// Created before loadUsers, since the worker's messages go through sendMessage, which
		// drops them while handler is null.
		handler = new SafeHandler(this);

		// A new load starts every time the view is created
		users.clear();
		items.clear();
		page = 0;
		lastPageReached = false;
		// Criteria are read once per view, so later preference changes apply only to a newly
		// created view.
		criteriaUser = buildCriteriaUser();
		// The partner slots are drawn once per view, and only while ads are shown to the user
		firstPartnerUser = null;
		secondPartnerUser = null;
		if (AdvertisingUtils.isAdViewVisible()) {
			firstPartnerUser = manager.getRandomPartnerUser();
			secondPartnerUser = manager.getRandomPartnerUser();
		}
		initRecyclerView();
		// Starts page 0 and marks a load in progress, which keeps the scroll listener from asking
		// for page 1 before this load ends.
		loadUsers(0);

		// Each opening of this list is counted as an action by MenuActivity.
		if (getActivity() != null) {
			((MenuActivity) getActivity()).incrCounterAction();
		}
		return rootView;
	}

	private void initComponents(ViewGroup rootView) {
		recyclerViewUsers = rootView.findViewById(R.id.U_recyclerView);
		textViewNoUser = rootView.findViewById(R.id.U_text_no_user);
		progressBarWait = rootView.findViewById(R.id.U_progress_wait);

		// Hidden until a load has ended with no user.
		textViewNoUser.setVisibility(View.GONE);
		ViewUtils.updateTypeFace(textViewNoUser);
	}

	private void initRecyclerView() {
		usersAdapter = new UsersAdapter();
		recyclerViewUsers.setLayoutManager(new GridLayoutManager(getActivity(), SPAN_COUNT));
		recyclerViewUsers.setAdapter(usersAdapter);
		recyclerViewUsers.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// The next page is asked for once the end of the grid is reached. Only the search
				// results are paged.
				if (!loadingInProgress && !lastPageReached && !recyclerView.canScrollVertically(1)) {
					// page is the last page appended, so this asks for the next one. For example,
					// once page 0 is handled, page is 0 and this loads page 1. loadUsers sets
					// loadingInProgress immediately, so further scroll events start nothing.
					loadUsers(page + 1);
				}
			}
		});
	}

	/**
	 * Builds the search criteria from the preferences written by SearchFragment.saveSearchForm.
	 * Before any search was saved (no sex preference), the CriteriaUser defaults are kept.
	 */
	private CriteriaUser buildCriteriaUser() {
		CriteriaUser criteria = new CriteriaUser();
		// Page size; handleMessageOnUi compares each page's length with the same constant to
		// detect the last page.
		criteria.setMax(Constants.SEARCH_MAX_NUMBER_PER_PAGE);

		String criteriaSex = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_SEX");
		if (TextUtils.isEmpty(criteriaSex)) {
			// With no sex preference saved, the criteria carry only the page size.
			return criteria;
		}

		// Sex: -1 both, 0 men, 1 women, -2 none
		try {
			criteria.setGender(Integer.parseInt(criteriaSex));
		} catch (NumberFormatException exception) {
			// Keeps the default
		}

		// Age
		int minAge = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINAGE");
		int maxAge = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXAGE");
		// Non-positive ages fall back to 18 and 99. For example, minAge 0 and maxAge 45 send the
		// range 18 to 45.
		criteria.setAgeMin(minAge > 0 ? minAge : 18);
		criteria.setAgeMax(maxAge > 0 ? maxAge : 99);

		// Distance, in metres
		if (appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_BYDISTANCE")) {
			int minDistance = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINDISTANCE");
			int maxDistance = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXDISTANCE");
			// Set only while the distance search is on; non-positive values fall back to the
			// DISTANCE_MIN and DISTANCE_MAX constants.
			criteria.setDistanceMin(minDistance > 0 ? minDistance : Constants.DISTANCE_MIN);
			criteria.setDistanceMax(maxDistance > 0 ? maxDistance : Constants.DISTANCE_MAX);
		}

		// Country and departments. The country code can outlive a switch to the distance search,
		// so it is read only while the country search is on.
		if (appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_BYCOUNTRYANDDPT")) {
			String countryIso3 = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_COUNTRY_IOS3");
			if (!TextUtils.isEmpty(countryIso3)) {
				criteria.setCountryISO3(countryIso3);
			}
			String departmentIdentifiers = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_DEPARTMENT_IDENTIFIER");
			if (!TextUtils.isEmpty(departmentIdentifiers)) {
				criteria.setSubdivisions(departmentIdentifiers);
			}
		}

		// Service and dating types (a cleared preference reads 0, sent as -1)
		int serviceType = appPreferences.getIntPrefs("PREFERENCES_SERVICE_TYPE");
		int datingType = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_TYPE");
		criteria.setServiceType(serviceType > 0 ? serviceType : -1);
		criteria.setDatingType(datingType > 0 ? datingType : -1);

		// Media
		criteria.setHasProfilePicture(appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_PROFIL_PICTURE"));
		criteria.setHasPublicAlbum(appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_NLY_WITH_ALBUMS"));

		// Online and registered
		criteria.setOnlyOnline(appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_ONLY_ONLINE"));
		criteria.setOnlyVip(appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_ONLY_VIP"));

		// Advanced search
		String nickname = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_NICKNAME");
		// Empty nickname or keyword preferences leave the matching criteria unset.
		if (!TextUtils.isEmpty(nickname)) {
			criteria.setNickname(nickname);
		}
		String keyword = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_KEYWORD");
		if (!TextUtils.isEmpty(keyword)) {
			criteria.setKeywords(keyword);
		}

		return criteria;
	}

	/**
	 * Loads one page of users in background
	 *
	 * @param pageToLoad 0 for the first page
	 */
	private void loadUsers(final int pageToLoad) {
		// Set on the main thread before the worker starts, so the scroll listener sees the flag at
		// once.
		setLoadingInProgress(true);
		// Taken on the calling thread and passed to reconnectUser, so the worker never calls
		// getActivity itself.
		final Activity activity = getActivity();

		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<User> loadedUsers = null;
				// Stays empty unless the search answers with an unhandled status; a non-empty
				// value becomes a toast.
				String txt = "";
				try {
					// Only the default branch uses pageToLoad and criteriaUser; the other three
					// lists are fetched without a page.
					switch (resultType) {
						case Constants.LAST_REGISTERED_WOMEN_RESULT:
							// The argument is sent as the gender
							loadedUsers = manager.getLastRegisteredProfiles(Constants.USER_SEX_WOMAN);
							break;
						case Constants.LAST_REGISTERED_MEN_RESULT:
							loadedUsers = manager.getLastRegisteredProfiles(Constants.USER_SEX_MAN);
							break;
						case Constants.NEW_FOLLOWERS_RESULT:
							loadedUsers = manager.getWomanFollowers();
							break;
						default:
							// Status 0 means success. USER_LIST_EMPTY and the two session statuses
							// leave loadedUsers null, which the UI side reads as the last page.
							int status = manager.getProfiles(pageToLoad, criteriaUser);
							switch (status) {
								case 0:
									// Copied, because the manager's list is replaced by the next
									// request
									if (manager.getProfilesByCriteria() != null) {
										loadedUsers = new ArrayList<>(manager.getProfilesByCriteria());
									}
									break;
								case Constants.USER_LIST_EMPTY:
									break;
								case Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID:
								case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED:
									// Runs on this worker thread, and is followed by neither a
									// list nor a toast.
									manager.reconnectUser(activity, pictureLoader);
									break;
								default:
									txt = ChatApplication.getInstance().getString(R.string.httpFailure);
									break;
							}
							break;
					}
					// Load pictures
					if (loadedUsers != null && !loadedUsers.isEmpty()) {
						// Pictures are preloaded off the main thread, at the same size the adapter
						// binds user cells with.
						PictureUtils.preLoadProfilePicture(pictureLoader, loadedUsers, Constants.USERS_PICTURE_XSIZEDP, Constants.USERS_PICTURE_YSIZEDP);
					}
				} catch (Exception e) {
					// Any exception is caught here, so the end-of-loading message below is still
					// sent.
					e.printStackTrace();
				}

				if (!txt.isEmpty()) {
					// Sent before the end-of-loading message, and the main-looper handler
					// processes the two in that order.
					Message toast = new Message();
					toast.arg1 = MSG_TYPE_TOAST;
					toast.obj = txt;
					sendMessage(toast);
				}
				// Sent in every case, so the progress bar is always hidden
				Message message = new Message();
				message.arg1 = MSG_TYPE_END_LOADING;
				// arg2 carries the page asked for, which becomes page only if users came back.
				message.arg2 = pageToLoad;
				// Null when nothing was loaded, when the status was not 0, or when an exception
				// was thrown before the copy.
				message.obj = loadedUsers;
				sendMessage(message);
			}
		}).start();
	}

	private void setLoadingInProgress(boolean loadingInProgress) {
		this.loadingInProgress = loadingInProgress;
		// Shows or hides the progress bar along with the flag.
		ViewUtils.activeProgressBar(progressBarWait, loadingInProgress);
	}

	/**
	 * Rebuilds the grid items: the users, with a partner in each ad slot the list reaches
	 */
	private void buildItems() {
		// Rebuilt from users after each page, so each slot is filled only once the list ahead of
		// it reaches its position.
		items.clear();
		items.addAll(users);
		// Example with the first slot at index 4: with 3 users nothing is inserted; with 10 users
		// the partner takes index 4 and users 4 to 9 move to 5 to 10. The second check runs on a
		// list that may already hold the first partner, so its position counts that partner.
		if (firstPartnerUser != null && items.size() >= Constants.NATIVE_ITEM_FIRST_POSITION_USERS) {
			items.add(Constants.NATIVE_ITEM_FIRST_POSITION_USERS, firstPartnerUser);
		}
		if (secondPartnerUser != null && items.size() >= Constants.NATIVE_ITEM_SECOND_POSITION_USERS) {
			items.add(Constants.NATIVE_ITEM_SECOND_POSITION_USERS, secondPartnerUser);
		}
	}

	/**
	 * Go to chat fragment
	 *
	 * @param indice position of the selected user in users
	 */
	private void goToChatFragment(int indice) {
		// Each shown user is mapped to a dialog through the manager; users for which getDialog
		// returns null are left out.
		ArrayList<Dialog> listDialog = new ArrayList<>();
		for (User user : users) {
			Dialog dialog = manager.getDialog(user);
			if (dialog != null) {
				listDialog.add(dialog);
			}
		}

		Fragment chatPagerFrag = ChatPagerFrag.newInstance(listDialog, indice, "PROFILE");
		if (getActivity() != null) {
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			if (!chatPagerFrag.isAdded()) {
				try {
					// hide(this) keeps this fragment and its grid under the pager, so going back
					// shows it again without a reload. If commit throws IllegalStateException, the
					// fallback adds the pager without hiding and allows state loss.
					fragmentManager.beginTransaction().hide(this).add(R.id.content_frame, chatPagerFrag).addToBackStack(null).commit();
				} catch (IllegalStateException e) {
					fragmentManager.beginTransaction().add(R.id.content_frame, chatPagerFrag).addToBackStack(null).commitAllowingStateLoss();
				}
				MenuActivity menuActivity = (MenuActivity) getActivity();
				// The event name separates search results from the other lists. The position sent
				// is 1-based, so indice 0 is sent as 1.
				AnalyticsUtils.trackUsersEvent(menuActivity.getFirebaseAnalytics(),
						resultType == Constants.USERS_RESULT ? AnalyticsUtils.FIREBASE_EVENT_SEARCHED_USERS_CLICK : AnalyticsUtils.FIREBASE_EVENT_USERS_CLICK,
						indice + 1);
				menuActivity.incrCounterAction();
			}
		}
	}

	/**
	 * Opens the search form over this list. SearchFragment is looked up by its tag
	 * "frag_tag_search" (location permission result, GPS dialog).
	 */
	private void goToSearchFragment() {
		if (getActivity() == null) {
			return;
		}
		// The animations play on enter and exit and again when the back stack pops.
		Fragment searchFragment = SearchFragment.newInstance();
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		try {
			// Same hide-then-add as goToChatFragment. The tag lets SearchFragment be found again;
			// the fallback commits without hiding.
			fragmentManager.beginTransaction()
					.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
					.hide(this)
					.add(R.id.content_frame, searchFragment, "frag_tag_search")
					.addToBackStack(null)
					.commit();
		} catch (IllegalStateException e) {
			fragmentManager.beginTransaction()
					.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
					.add(R.id.content_frame, searchFragment, "frag_tag_search")
					.addToBackStack(null)
					.commitAllowingStateLoss();
		}
		((MenuActivity) getActivity()).incrCounterAction();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (getActivity() instanceof MenuActivity) {
			((MenuActivity) getActivity()).manageMenu(R.id.menu_search, true);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_search) {
			goToSearchFragment();
			return true;
		}
		// Other items go to the default handling, which returns false unless a subclass changes
		// it.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The search item belongs to this list only
		if (hidden && getActivity() instanceof MenuActivity) {
			((MenuActivity) getActivity()).showHideMenu(R.id.menu_search, false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The host activity must be a MenuActivity for this cast to succeed.
		if (getActivity() != null) {
			((MenuActivity) getActivity()).onResumeFragment(getClass().getSimpleName());
		}
	}

	@Override
	public void onDestroyView() {
		if (handler != null) {
			// Drops a pending end-of-loading message, and a later one until a new view makes a new
			// handler, since the views it uses are cleared below.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		if (recyclerViewUsers != null) {
			// Removes the paging listener, so the old view can no longer start a load.
			recyclerViewUsers.clearOnScrollListeners();
			recyclerViewUsers.setAdapter(null);
		}
		usersAdapter = null;
		recyclerViewUsers = null;
		textViewNoUser = null;
		progressBarWait = null;
		super.onDestroyView();
	}

	/**
	 * Send message to handle
	 *
	 * @param msg message to send
	 */
	public void sendMessage(Message msg) {
		// Null after onDestroyView, so a worker that finishes then posts nothing.
		if (handler != null) {
			handler.sendMessage(msg);
		}
	}

	/**
	 * Handle message on UI
	 *
	 * @param msg message
	 */
	@SuppressWarnings("unchecked")
	public void handleMessageOnUi(Message msg) {
		if (msg == null) {
			return;
		}

		switch (msg.arg1) {
			case MSG_TYPE_TOAST:
				String txt = (String) msg.obj;
				if (!TextUtils.isEmpty(txt)) {
					ViewUtils.showNegativeToast(getActivity(), txt);
				}
				break;

			case MSG_TYPE_END_LOADING:
				// Cleared before anything else, so the next scroll can load even if this page was
				// empty.
				setLoadingInProgress(false);
				ArrayList<User> loadedUsers = (ArrayList<User>) msg.obj;
				if (loadedUsers == null || loadedUsers.isEmpty()) {
					// An empty or null result ends paging and leaves page unchanged.
					lastPageReached = true;
				} else {
					page = msg.arg2;
					users.addAll(loadedUsers);
					// Only the search results have more than one page
					if (resultType != Constants.USERS_RESULT || loadedUsers.size() < Constants.SEARCH_MAX_NUMBER_PER_PAGE) {
						lastPageReached = true;
					}
					// Items are rebuilt before the notify, so the adapter sees users and partner
					// slots together.
					buildItems();
					if (usersAdapter != null) {
						usersAdapter.notifyDataSetChanged();
					}
				}
				// Decided on users rather than items, so partner slots alone never make the grid
				// visible.
				textViewNoUser.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
				recyclerViewUsers.setVisibility(users.isEmpty() ? View.GONE : View.VISIBLE);
				break;
		}
	}

	/**
	 * Handler on the main looper, holding the fragment weakly
	 */
	public static final class SafeHandler extends Handler {

		/**
		 * Weak, so a worker's late message does not keep a destroyed fragment in memory.
		 */
		private final WeakReference<UsersFragment> weakRef;

		private SafeHandler(UsersFragment fragment) {
			super(Looper.getMainLooper());
			weakRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				UsersFragment fragment = weakRef.get();
				// Messages for a detached fragment, or one being removed, are dropped.
				if (fragment != null && fragment.isAdded() && !fragment.isRemoving()) {
					fragment.handleMessageOnUi(msg);
				}
			}
		}
	}

	/**
	 * Grid adapter: a user cell, or a partner in an ad slot
	 */
	private class UsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public int getItemCount() {
			// Counts users and partner slots together.
			return items.size();
		}

		@Override
		public int getItemViewType(int position) {
			// Partner slots are recognised by type, wherever buildItems placed them.
			return (items.get(position) instanceof PartnerUser) ? VIEW_TYPE_PARTNER : VIEW_TYPE_USER;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Cells keep the picture ratio, over a column of the grid
			int cellWidth = parent.getMeasuredWidth() / SPAN_COUNT;
			// Example: a parent measured at 1080 px gives 540 px cells and a picture height of
			// round(540 × USERS_PICTURE_RATIO_SIZE). Before the parent is measured, the width is 0
			// and USERS_PICTURE_YSIZEDP converted to pixels is used.
			int pictureHeight = cellWidth > 0 ? Math.round(cellWidth * Constants.USERS_PICTURE_RATIO_SIZE) : PixelUtils.dpToPx(Constants.USERS_PICTURE_YSIZEDP);

			if (viewType == VIEW_TYPE_PARTNER) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_ad, parent, false);
				view.findViewById(R.id.Image_frame_ad).getLayoutParams().height = pictureHeight;
				ViewUtils.updateTypeFace(Arrays.asList((TextView) view.findViewById(R.id.U_ad_text_login), (TextView) view.findViewById(R.id.U_ad_text_age)));
				return new ImageAdViewHolder(view);
			}

			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false);
			final UserViewHolder holder = new UserViewHolder(view);
			holder.imageViewPicture.getLayoutParams().height = pictureHeight;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Read at tap time rather than at bind time, so any change to items since
					// binding is taken into account. NO_POSITION or an out-of-range index is
					// ignored.
					int position = holder.getBindingAdapterPosition();
					if (position == RecyclerView.NO_POSITION || position >= items.size()) {
						return;
					}
					// Index of the user among the users only (partner slots left out)
					int indice = 0;
					// Example: for items [user, user, partner, user], a tap at index 3 finds two
					// users before it, so indice is 2.
					for (int i = 0; i < position; i++) {
						if (items.get(i) instanceof User) {
							indice++;
						}
					}
					goToChatFragment(indice);
				}
			});
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			Object item = items.get(position);

			if (item instanceof PartnerUser) {
				final PartnerUser partnerUser = (PartnerUser) item;
				ImageAdViewHolder adViewHolder = (ImageAdViewHolder) holder;
				// A new ImageView is created on each bind and handed to bindAd.
				ImageView imageView = new ImageView(adViewHolder.itemView.getContext());
				partnerUser.updatePictureImageView(Constants.USERS_PICTURE_XSIZEDP, Constants.USERS_PICTURE_YSIZEDP, pictureLoader, imageView);
				adViewHolder.bindAd(imageView);
				partnerUser.updateLoginTextView((TextView) adViewHolder.itemView.findViewById(R.id.U_ad_text_login));
				partnerUser.updateLocationAndAgeTextView((TextView) adViewHolder.itemView.findViewById(R.id.U_ad_text_age));
				adViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The partner is captured from this bind, so a recycled cell opens the
						// link of the partner it now shows.
						ViewUtils.goToUrl(partnerUser.getLink(), UsersFragment.this);
					}
				});
				return;
			}

			User user = (User) item;
			UserViewHolder userViewHolder = (UserViewHolder) holder;
			// Cleared first, so a recycled cell never shows the previous user's picture
			userViewHolder.imageViewPicture.setImageDrawable(null);
			// With content, the profile picture is loaded at the size preloaded by loadUsers;
			// without it, the avatar is shown.
			if (user.getContent() != null) {
				UserUtils.updateProfilePictureImageView(user, Constants.USERS_PICTURE_XSIZEDP, Constants.USERS_PICTURE_YSIZEDP, pictureLoader, userViewHolder.imageViewPicture);
			} else {
				UserUtils.updateProfileWithAvatarImageView(user, userViewHolder.imageViewPicture);
			}
			// Set visible on every bind, whatever state a recycled cell was left in.
			userViewHolder.textViewPseudo.setVisibility(View.VISIBLE);
			UserUtils.updatePseudoTextView(user, userViewHolder.textViewPseudo);
			UserUtils.updateLocationAndAgeTextView(manager, user, userViewHolder.textViewAge);
		}
	}

	/**
	 * User cell
	 */
	public static class UserViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Looked up once per holder, so binding does no view search.
		 */
		ImageView imageViewPicture;
		TextView textViewPseudo;
		TextView textViewAge;

		UserViewHolder(View itemView) {
			super(itemView);
			imageViewPicture = itemView.findViewById(R.id.U_image_picture);
			textViewPseudo = itemView.findViewById(R.id.U_text_pseudo);
			textViewAge = itemView.findViewById(R.id.U_text_age);
			// The pseudo and age text views get the app typeface once, when the holder is created.
			ViewUtils.updateTypeFace(Arrays.asList(textViewPseudo, textViewAge));
		}
	}
}
