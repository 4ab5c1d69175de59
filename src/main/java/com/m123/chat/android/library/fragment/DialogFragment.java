/*
 * Shows the dialogs in progress as a list and keeps it current through a broadcast receiver that
 * lives from onResume to onPause. A new-message event or a dialog-deleted event makes loadDialogs
 * refill listDialog, the same list the DialogAdapter reads, and notify the adapter. A row's delete
 * control sends the dialog's other user to the manager together with the SafeHandler. The handler
 * turns the answer into a package-only DialogDeletedEvent broadcast, which the same receiver
 * catches to reload. A row tap opens ChatPagerFrag on a copy of the list at the tapped position.
 */
package com.m123.chat.android.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.DialogAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.listener.CustomItemClickListener;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Conversations in progress (drawer item 3). Not an androidx DialogFragment: MenuActivity uses it
 * by its full name.
 */
public class DialogFragment extends Fragment implements CustomItemClickListener {

	private Manager manager;
	private PictureLoader pictureLoader;
	/**
	 * Final because DialogAdapter is given this very list. It is only cleared and refilled in
	 * place, and the adapter is notified afterwards.
	 */
	private final ArrayList<Dialog> listDialog = new ArrayList<>();
	private DialogAdapter dialogAdapter;
	private ListView listViewDialogs;
	private TextView textViewNoDialog;
	private SafeHandler handler;
	private ReceiverMessage receiverMessage;
	/**
	 * Keeps onResume from registering the receiver twice, and onPause from unregistering one that
	 * is not registered.
	 */
	private boolean isReceiverRegistered = false;

	public static DialogFragment newInstance() {
		return new DialogFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.manager = ChatApplication.getInstance().getManager();
		this.pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_dialogs, container, false);

		listViewDialogs = rootView.findViewById(R.id.listViewDialogs);
		textViewNoDialog = rootView.findViewById(R.id.textViewNoDialog);
		ViewUtils.updateTypeFace(textViewNoDialog);

		// The fragment is passed as the adapter's item listener, so a row's delete control lands
		// in onDeleteItemClick.
		dialogAdapter = new DialogAdapter(listDialog, getActivity(), manager, pictureLoader, this);
		listViewDialogs.setAdapter(dialogAdapter);
		listViewDialogs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A copy is passed, so a later reload of listDialog does not change the list the
				// pager pages through; position indexes that copy.
				ViewUtils.goToFragment(getActivity(), false, manager, DialogFragment.this,
						ChatPagerFrag.newInstance(new ArrayList<>(listDialog), position, "CHAT"), true);
			}
		});

		handler = new SafeHandler(this);

		return rootView;
	}

	private void loadDialogs() {
		// Emptied before the null check, so a null answer from the manager leaves an empty list
		// and shows the no-dialog text.
		listDialog.clear();
		ArrayList<Dialog> dialogs = manager.getDialogsInProgressOrderedByNewMessages();
		if (dialogs != null) {
			listDialog.addAll(dialogs);
		}
		// Null between onDestroyView and the next onCreateView, so a load then only refills the
		// list.
		if (dialogAdapter != null) {
			dialogAdapter.notifyDataSetChanged();
		}
		if (textViewNoDialog != null) {
			textViewNoDialog.setVisibility(listDialog.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onDeleteItemClick(View v, int position) {
		// The position is checked against the current list, which the receiver may have reloaded
		// since the row was bound.
		if (position >= 0 && position < listDialog.size() && listDialog.get(position).getOtherUser() != null) {
			// Answered with 999009 on the handler
			manager.deleteDialog(listDialog.get(position).getOtherUser(), handler);
		}
	}

	/**
	 * Messages are handled on the main looper, and dropped once the fragment is detached.
	 */
	public static final class SafeHandler extends Handler {

		/**
		 * Weak, so a queued answer from the manager does not keep a destroyed fragment in memory.
		 */
		private final WeakReference<DialogFragment> weakRef;

		private SafeHandler(DialogFragment fragment) {
			super(Looper.getMainLooper());
			weakRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			DialogFragment fragment = weakRef.get();
			// A message arriving after the fragment was detached, or while it is being removed, is
			// dropped.
			if (msg != null && fragment != null && fragment.isAdded() && !fragment.isRemoving()) {
				fragment.handleMessageOnUi(msg);
			}
		}
	}

	public void handleMessageOnUi(Message msg) {
		// The list reloads through this screen's own receiver.
		if (msg.what == Constants.NOTIFICATION_DIALOG_DELETED && getActivity() != null) {
			// Only the deletion answer is acted on; any other what value is ignored. setPackage
			// keeps the broadcast inside this app, matching the not-exported receiver.
			Intent deletedIntent = new Intent("com.m123.chat.android.library.DialogDeletedEvent");
			deletedIntent.putExtra("DIALOG", (Dialog) msg.obj);
			deletedIntent.setPackage(getActivity().getPackageName());
			getActivity().sendBroadcast(deletedIntent);
		}
	}

	private void registerReceiver() {
		if (getActivity() != null && !isReceiverRegistered) {
			receiverMessage = new ReceiverMessage();
			IntentFilter intentFilter = new IntentFilter("com.m123.chat.android.library.NewMessageEvent");
			intentFilter.addAction("com.m123.chat.android.library.DialogDeletedEvent");
			// With RECEIVER_NOT_EXPORTED, only broadcasts from this app reach the receiver.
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
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered. The flag is cleared anyway, so the next onResume registers afresh.
				e.printStackTrace();
			}
			isReceiverRegistered = false;
		}
	}

	public class ReceiverMessage extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both filter actions lead to the same reload; they are not told apart. isAdded stops
			// a late delivery from reloading a detached fragment.
			if (intent != null && !TextUtils.isEmpty(intent.getAction()) && isAdded()) {
				loadDialogs();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered before the first load, so an event sent during the load still triggers a
		// reload.
		registerReceiver();
		loadDialogs();
		if (getActivity() != null) {
			// The host activity must be a MenuActivity for this cast to succeed.
			MenuActivity menuActivity = (MenuActivity) getActivity();
			menuActivity.onResumeFragment(getClass().getSimpleName());
			// The dialogs come with the new messages poll, which ends with a NewMessageEvent
			menuActivity.forceUpdateNewMsgThread();
		}
	}

	@Override
	public void onPause() {
		// Undoes the registration made in onResume. While paused the list is not refreshed; the
		// next onResume reloads it.
		unregisterReceiver();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		if (handler != null) {
			// Drops a deletion answer still queued for this view.
			handler.removeCallbacksAndMessages(null);
		}
		if (listViewDialogs != null) {
			// Detaches the adapter, and the view fields are nulled, so loadDialogs skips its UI
			// steps until a new view exists.
			listViewDialogs.setAdapter(null);
		}
		dialogAdapter = null;
		listViewDialogs = null;
		textViewNoDialog = null;
		super.onDestroyView();
	}
}
