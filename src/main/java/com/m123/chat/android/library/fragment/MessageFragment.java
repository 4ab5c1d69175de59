/*
 * Lists the dialogs that have new messages, as filtered by the manager's saved message filters,
 * and refreshes the list on new-message and dialog-deleted broadcasts while resumed. loadDialogs
 * refills listDialog in place, the list its DialogAdapter reads, and toggles the empty-list text.
 * onResume registers the receiver, loads once and asks MenuActivity to poll for new messages. The
 * options menu shows a search item that opens MessageFilteringFragment. The item is hidden again
 * when this fragment is hidden.
 */
package com.m123.chat.android.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.DialogAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.util.ArrayList;

/**
 * New messages (drawer item 2): the dialogs with unread messages, filtered by the saved message
 * filters. The search menu item opens the filters form.
 */
public class MessageFragment extends Fragment {

	private Manager manager;
	private PictureLoader pictureLoader;
	/**
	 * Final and given by reference to DialogAdapter. It is only cleared and refilled, then the
	 * adapter is notified.
	 */
	private final ArrayList<Dialog> listDialog = new ArrayList<>();
	private DialogAdapter dialogAdapter;
	private ListView listViewMessages;
	private TextView textViewNoMessage;
	private ReceiverMessage receiverMessage;
	/**
	 * Keeps a repeated onResume from registering twice, and onPause from unregistering a receiver
	 * that was never registered.
	 */
	private boolean isReceiverRegistered = false;

	public static MessageFragment newInstance() {
		return new MessageFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.manager = ChatApplication.getInstance().getManager();
		this.pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_message, container, false);

		listViewMessages = rootView.findViewById(R.id.listViewMessages);
		textViewNoMessage = rootView.findViewById(R.id.textViewNoMessage);
		ViewUtils.updateTypeFace(textViewNoMessage);

		// No delete button on these rows
		dialogAdapter = new DialogAdapter(listDialog, getActivity(), manager, pictureLoader, null);
		listViewMessages.setAdapter(dialogAdapter);
		listViewMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The pager gets a copy, so a reload triggered by a broadcast does not change the
				// list it pages through; position indexes that copy.
				ViewUtils.goToFragment(getActivity(), false, manager, MessageFragment.this,
						ChatPagerFrag.newInstance(new ArrayList<>(listDialog), position, "CHAT"), true);
			}
		});

		// Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called.
		setHasOptionsMenu(true);

		return rootView;
	}

	private void loadDialogs() {
		// Cleared first, so a null answer from the manager leaves the list empty and shows
		// textViewNoMessage.
		listDialog.clear();
		ArrayList<Dialog> dialogs = manager.getDialogsFilteredWithNewMessages();
		if (dialogs != null) {
			listDialog.addAll(dialogs);
		}
		// Null after onDestroyView, in which case only the list is refilled.
		if (dialogAdapter != null) {
			dialogAdapter.notifyDataSetChanged();
		}
		if (textViewNoMessage != null) {
			textViewNoMessage.setVisibility(listDialog.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onPrepareOptionsMenu(@NonNull Menu menu) {
		// The search item opens the messages filters
		if (getActivity() != null) {
			((MenuActivity) getActivity()).manageMenu(R.id.menu_search, true);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// Only the search item is handled here; returning false for other items leaves them to the
		// activity or other fragments.
		if (item.getItemId() == R.id.menu_search) {
			ViewUtils.goToFragment(getActivity(), false, manager, this, MessageFilteringFragment.newInstance(), true);
			return true;
		}
		return false;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The search item belongs to this list only
		if (hidden && getActivity() != null) {
			((MenuActivity) getActivity()).showHideMenu(R.id.menu_search, false);
		}
	}

	private void registerReceiver() {
		if (getActivity() != null && !isReceiverRegistered) {
			receiverMessage = new ReceiverMessage();
			IntentFilter intentFilter = new IntentFilter("com.m123.chat.android.library.NewMessageEvent");
			intentFilter.addAction("com.m123.chat.android.library.DialogDeletedEvent");
			// Not exported: only broadcasts sent from this app are delivered.
			getActivity().registerReceiver(receiverMessage, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			isReceiverRegistered = true;
		}
	}

	private void unregisterReceiver() {
		if (isReceiverRegistered && receiverMessage != null && getActivity() != null) {
			try {
				getActivity().unregisterReceiver(receiverMessage);
			}
			catch (IllegalArgumentException e) {
				// Thrown when the receiver is not registered. The flag is still cleared, so the
				// next onResume registers a new receiver.
				e.printStackTrace();
			}
			isReceiverRegistered = false;
		}
	}

	public class ReceiverMessage extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions reload the same way. isAdded stops a delivery arriving after detachment
			// from touching the fragment.
			if (intent != null && !TextUtils.isEmpty(intent.getAction()) && isAdded()) {
				loadDialogs();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered before the load, so an event fired while loading still reloads the list.
		registerReceiver();
		loadDialogs();
		if (getActivity() != null) {
			// The host activity must be a MenuActivity for this cast to succeed.
			MenuActivity menuActivity = (MenuActivity) getActivity();
			menuActivity.onResumeFragment(getClass().getSimpleName());
			// The new messages poll ends with a NewMessageEvent, which reloads the list
			menuActivity.forceUpdateNewMsgThread();
		}
	}

	@Override
	public void onPause() {
		// Undoes the registration made in onResume. No reload happens while paused; onResume loads
		// again.
		unregisterReceiver();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		if (listViewMessages != null) {
			// Unhooks the adapter from the destroyed list view. The nulled fields make loadDialogs
			// skip its UI steps until onCreateView runs again.
			listViewMessages.setAdapter(null);
		}
		dialogAdapter = null;
		listViewMessages = null;
		textViewNoMessage = null;
		super.onDestroyView();
	}
}
