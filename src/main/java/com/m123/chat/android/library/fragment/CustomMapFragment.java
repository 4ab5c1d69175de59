/*
 * Shows users as count markers on a blank area. Users come from the fragment arguments or, when
 * opened from the drawer, from a background load through the Manager, whose result returns to the
 * main thread as SafeHandler messages. placeMarkers rebuilds every marker from the users list and
 * runs again whenever the area changes size, since positions are scaled to its width and height. A
 * marker tap opens a PopupWindow listing that place's users; the popup is dismissed on hide,
 * pause, view destruction and every redraw.
 */
package com.m123.chat.android.library.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.MapUserAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.PixelUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Map of users. No map SDK is used: a plain area where each located user is placed by an
 * equirectangular projection over the bounds of the shown users. Users at the same place share one
 * marker, and a tap on a marker lists them in a popup (MapUserAdapter).
 */
public class CustomMapFragment extends Fragment {

	/**
	 * Values of Message.arg1 read by handleMessageOnUi: a toast text in obj, or the end of loading
	 * with the loaded list, or null, in obj.
	 */
	private static final int MSG_TYPE_TOAST = 0;
	private static final int MSG_TYPE_END_LOADING = 1;

	/**
	 * Width and height of each marker, converted to pixels with PixelUtils.dpToPx.
	 */
	private static final int MARKER_SIZE_DP = 32;

	private Manager manager;
	private PictureLoader pictureLoader;
	private SafeHandler handler;

	/** true from the drawer: the users near me are loaded **/
	private boolean fromMenu = false;
	/** false from a profile: the popup rows do not open the chat **/
	private boolean infoWindowClickable = true;

	/**
	 * Replaced by the arguments list in onCreate and by a loaded list at the end of loading;
	 * placeMarkers reads it.
	 */
	private ArrayList<User> users = new ArrayList<>();
	/**
	 * Keeps the no-user text hidden while a load runs, so an empty map is not reported before the
	 * answer arrives.
	 */
	private boolean loadingInProgress = false;

	/** UI **/
	private FrameLayout frameLayoutMap;
	private TextView textViewNoUser;
	private ProgressBar progressBarWait;
	private PopupWindow popupWindow;

	public CustomMapFragment() {
	}

	/**
	 * The list and flags are stored in the arguments, so they are restored with the fragment;
	 * onCreate reads them back.
	 */
	public static CustomMapFragment newInstance(ArrayList<User> users, boolean fromMenu, boolean infoWindowClickable) {
		CustomMapFragment fragment = new CustomMapFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList(Constants.BUNDLE_DATA_LIST_USER, users);
		args.putBoolean(Constants.BUNDLE_DATA_FROM_MENU, fromMenu);
		args.putBoolean(Constants.BUNDLE_DATA_INFO_WINDOW_CLICKABLE, infoWindowClickable);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = ChatApplication.getInstance().getManager();
		pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
		if (getArguments() != null) {
			ArrayList<User> argUsers = getArguments().getParcelableArrayList(Constants.BUNDLE_DATA_LIST_USER);
			if (argUsers != null) {
				// A missing list keeps the empty one, so placeMarkers never iterates null.
				users = argUsers;
			}
			fromMenu = getArguments().getBoolean(Constants.BUNDLE_DATA_FROM_MENU, false);
			// These defaults match the field initializers when a key is absent.
			infoWindowClickable = getArguments().getBoolean(Constants.BUNDLE_DATA_INFO_WINDOW_CLICKABLE, true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_custom_map, container, false);
		setHasOptionsMenu(true);
		initComponents(rootView);
		// Created before the load starts, because the worker thread delivers its result through
		// it.
		handler = new SafeHandler(this);

		if (fromMenu) {
			loadUsersNearMe();
		} else {
			// If the area has no size yet, nothing is drawn here; the layout listener draws the
			// markers once it does.
			placeMarkers();
		}

		if (getActivity() != null) {
			((MenuActivity) getActivity()).incrCounterAction();
		}
		return rootView;
	}

	private void initComponents(ViewGroup rootView) {
		frameLayoutMap = rootView.findViewById(R.id.Map_frame_area);
		textViewNoUser = rootView.findViewById(R.id.Map_text_no_user);
		progressBarWait = rootView.findViewById(R.id.Map_progress_wait);

		textViewNoUser.setVisibility(View.GONE);
		ViewUtils.updateTypeFace(textViewNoUser);

		// Markers are placed again whenever the map area changes size
		frameLayoutMap.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Only a change of size redraws, since positions depend only on width and height.
				// Posting runs placeMarkers after the current layout pass rather than adding
				// children during it.
				if ((right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop)) {
					v.post(new Runnable() {
						@Override
						public void run() {
							placeMarkers();
						}
					});
				}
			}
		});
	}

	/**
	 * Loads the users near me in background
	 */
	private void loadUsersNearMe() {
		// Set before the thread starts, so a redraw in the meantime does not show the no-user
		// text.
		loadingInProgress = true;
		ViewUtils.activeProgressBar(progressBarWait, true);
		// Taken on the main thread while the fragment is attached, for the reconnectUser call on
		// the worker.
		final Activity activity = getActivity();

		final CriteriaUser criteriaUser = new CriteriaUser();
		criteriaUser.setDistanceMin(Constants.DISTANCE_MIN);
		criteriaUser.setDistanceMax(Constants.DISTANCE_MAX);

		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<User> loadedUsers = null;
				String txt = "";
				try {
					// A blocking call, hence the worker thread. Status 0 means success, and the
					// profiles are then copied out of the manager, so later changes to the
					// manager's list do not alter this list.
					int status = manager.getProfiles(0, criteriaUser);
					switch (status) {
						case 0:
							if (manager.getProfilesByCriteria() != null) {
								loadedUsers = new ArrayList<>(manager.getProfilesByCriteria());
							}
							break;
						// An empty result and a reconnection both end with no new list and no
						// toast.
						case Constants.USER_LIST_EMPTY:
							break;
						case Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID:
						case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED:
							manager.reconnectUser(activity, pictureLoader);
							break;
						default:
							// Any other status shows the generic failure text.
							txt = ChatApplication.getInstance().getString(R.string.httpFailure);
							break;
					}
				} catch (Exception e) {
					// An exception leaves loadedUsers null, and the end message is still sent, so
					// the progress bar is hidden.
					e.printStackTrace();
				}

				// The toast message is sent before the end message on the same handler, so it is
				// handled first.
				if (!txt.isEmpty()) {
					Message toast = new Message();
					toast.arg1 = MSG_TYPE_TOAST;
					toast.obj = txt;
					sendMessage(toast);
				}
				Message message = new Message();
				message.arg1 = MSG_TYPE_END_LOADING;
				// A null list here keeps the current users in handleMessageOnUi.
				message.obj = loadedUsers;
				sendMessage(message);
			}
		}).start();
	}

	/**
	 * Groups the located users by place and draws one marker per place
	 */
	private void placeMarkers() {
		if (frameLayoutMap == null) {
			return;
		}
		// The popup would otherwise list users of markers that are about to be removed.
		hidePopupWindow();
		frameLayoutMap.removeAllViews();

		// Users at the same place (about 1 km) share a marker
		LinkedHashMap<String, ArrayList<User>> places = new LinkedHashMap<>();
		// The bounds start as opposites, so the first located user sets all four.
		double minLatitude = Double.MAX_VALUE, maxLatitude = -Double.MAX_VALUE;
		double minLongitude = Double.MAX_VALUE, maxLongitude = -Double.MAX_VALUE;
		for (User user : users) {
			double latitude, longitude;
			try {
				// Users without GPS coordinates, or with coordinates that do not parse, are left
				// off the map.
				if (user == null || !user.isGpsCoordinate()) {
					continue;
				}
				latitude = Double.parseDouble(user.getLatitude());
				longitude = Double.parseDouble(user.getLongitude());
			} catch (NumberFormatException e) {
				continue;
			}
			// Rounding to two decimals groups users: 48.8566;2.3522 and 48.8612;2.3488 both give
			// the key 48.86;2.35. Locale.US keeps the dot separator on any device locale.
			String key = String.format(Locale.US, "%.2f;%.2f", latitude, longitude);
			ArrayList<User> placeUsers = places.get(key);
			if (placeUsers == null) {
				placeUsers = new ArrayList<>();
				places.put(key, placeUsers);
			}
			placeUsers.add(user);
			minLatitude = Math.min(minLatitude, latitude);
			maxLatitude = Math.max(maxLatitude, latitude);
			minLongitude = Math.min(minLongitude, longitude);
			maxLongitude = Math.max(maxLongitude, longitude);
		}

		// Shown only when no user can be placed and no load is running.
		textViewNoUser.setVisibility(places.isEmpty() && !loadingInProgress ? View.VISIBLE : View.GONE);

		int width = frameLayoutMap.getWidth();
		int height = frameLayoutMap.getHeight();
		// Drawn once the area has its size (see the layout listener)
		if (places.isEmpty() || width == 0 || height == 0) {
			return;
		}

		int markerSize = PixelUtils.dpToPx(MARKER_SIZE_DP);
		double latitudeSpan = maxLatitude - minLatitude;
		double longitudeSpan = maxLongitude - minLongitude;

		for (Map.Entry<String, ArrayList<User>> place : places.entrySet()) {
			final ArrayList<User> placeUsers = place.getValue();
			User firstUser = placeUsers.get(0);
			// The marker takes its first user's exact position, not the rounded key.
			double latitude = Double.parseDouble(firstUser.getLatitude());
			double longitude = Double.parseDouble(firstUser.getLongitude());

			// Equirectangular projection; a single place is drawn at the centre
			double x = longitudeSpan > 0 ? (longitude - minLongitude) / longitudeSpan : 0.5;
			// Latitude is inverted because screen y grows downward, so the northernmost place gets
			// y = 0, at the top. With longitudes from 2.0 to 4.0, a place at 3.0 gets x = 0.5.
			double y = latitudeSpan > 0 ? (maxLatitude - latitude) / latitudeSpan : 0.5;

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(markerSize, markerSize);
			// Scaling by the size minus markerSize keeps the whole marker inside the area. For
			// example, width 1000 px, marker 84 px and x = 0.5 give leftMargin 458.
			params.leftMargin = (int) Math.round(x * (width - markerSize));
			params.topMargin = (int) Math.round(y * (height - markerSize));

			final TextView marker = new TextView(frameLayoutMap.getContext());
			marker.setGravity(Gravity.CENTER);
			marker.setTextColor(Color.WHITE);
			// The marker text is the number of users at that place.
			marker.setText(String.valueOf(placeUsers.size()));
			GradientDrawable background = new GradientDrawable();
			background.setShape(GradientDrawable.OVAL);
			background.setColor(ContextCompat.getColor(frameLayoutMap.getContext(), R.color.primary_color));
			background.setStroke(PixelUtils.dpToPx(2), Color.WHITE);
			marker.setBackground(background);
			// Labels the marker for accessibility services; a shared marker uses only its first
			// user's nickname.
			marker.setContentDescription(firstUser.getNickname());
			marker.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPopupWindow(placeUsers);
				}
			});

			frameLayoutMap.addView(marker, params);
		}
	}

	/**
	 * Shows the users of a marker in a popup list
	 */
	private void showPopupWindow(ArrayList<User> placeUsers) {
		// Reached from a marker click, which may arrive after the view or activity is gone.
		if (getActivity() == null || frameLayoutMap == null) {
			return;
		}
		hidePopupWindow();

		ListView listView = new ListView(getActivity());
		listView.setBackgroundColor(Color.WHITE);
		MapUserAdapter adapter;
		if (infoWindowClickable) {
			adapter = new MapUserAdapter(placeUsers, getActivity(), manager, pictureLoader, this);
		} else {
			// From a profile: the rows only show the users
			adapter = new MapUserAdapter(placeUsers, getActivity(), manager, pictureLoader, this) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View rowView = super.getView(position, convertView, parent);
					// Applied to every row, recycled ones included, after super.getView, so no row
					// and no message icon reacts to taps.
					rowView.setOnClickListener(null);
					rowView.setClickable(false);
					View imageViewMessage = rowView.findViewById(R.id.imageViewMessage);
					imageViewMessage.setOnClickListener(null);
					imageViewMessage.setVisibility(View.GONE);
					return rowView;
				}
			};
		}
		listView.setAdapter(adapter);

		int margin = PixelUtils.dpToPx(16);
		// Spans the map area's width less 16 dp on each side. Focusable, so a back press or an
		// outside touch dismisses it.
		popupWindow = new PopupWindow(listView, frameLayoutMap.getWidth() - 2 * margin, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(frameLayoutMap, Gravity.CENTER, 0, 0);
	}

	/**
	 * Hides the marker popup, if shown
	 */
	public void hidePopupWindow() {
		if (popupWindow != null) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			// Cleared so a later call does nothing and the window is not kept.
			popupWindow = null;
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (getActivity() instanceof MenuActivity) {
			// No menu item on the map
			((MenuActivity) getActivity()).manageMenu(R.id.menu_overflow, false);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			hidePopupWindow();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			MenuActivity menuActivity = (MenuActivity) getActivity();
			// The title depends on the source: the near-me title from the drawer, the map title
			// otherwise.
			menuActivity.onResumeFragment(getClass().getSimpleName(), false);
			menuActivity.setTitle(ViewUtils.getBoldAndUpperCaseScreenTitle(ChatApplication.getInstance().getString(fromMenu ? R.string.nearMeFragmentTitle : R.string.mapFragmentTitle)));
		}
	}

	@Override
	public void onPause() {
		hidePopupWindow();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		if (handler != null) {
			// Drops messages already queued. placeMarkers and showPopupWindow return early once
			// frameLayoutMap is null.
			handler.removeCallbacksAndMessages(null);
		}
		hidePopupWindow();
		if (frameLayoutMap != null) {
			frameLayoutMap.removeAllViews();
		}
		// The views are released so the fragment does not hold the destroyed hierarchy.
		frameLayoutMap = null;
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
		// Before onCreateView the handler is null and the message is dropped.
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
		// Other arg1 values are ignored.
		switch (msg.arg1) {
			case MSG_TYPE_TOAST:
				String txt = (String) msg.obj;
				if (!TextUtils.isEmpty(txt)) {
					ViewUtils.showNegativeToast(getActivity(), txt);
				}
				break;
			case MSG_TYPE_END_LOADING:
				// Cleared before placeMarkers, so the no-user text can appear if the result is
				// empty.
				loadingInProgress = false;
				ViewUtils.activeProgressBar(progressBarWait, false);
				ArrayList<User> loadedUsers = (ArrayList<User>) msg.obj;
				if (loadedUsers != null) {
					// A null list, from a failure, an empty answer or a reconnection, keeps the
					// previous users.
					users = loadedUsers;
				}
				placeMarkers();
				break;
		}
	}

	/**
	 * Handler on the main looper, holding the fragment weakly
	 */
	public static final class SafeHandler extends Handler {

		/**
		 * Weak, so a queued message does not keep a closed fragment in memory.
		 */
		private final WeakReference<CustomMapFragment> weakRef;

		private SafeHandler(CustomMapFragment fragment) {
			// Bound to the main looper, so handleMessageOnUi runs on the UI thread even for
			// messages sent from the worker.
			super(Looper.getMainLooper());
			weakRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				CustomMapFragment fragment = weakRef.get();
				// Skips the message once the fragment is collected, detached or being removed.
				if (fragment != null && fragment.isAdded() && !fragment.isRemoving()) {
					fragment.handleMessageOnUi(msg);
				}
			}
		}
	}
}
