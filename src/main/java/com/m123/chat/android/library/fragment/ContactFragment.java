/*
 * Shows one contact list (its type comes from the TYPE_CONTACT argument), loading it on a worker
 * thread and handing the result to the UI thread through SafeHandler. A long click enters a
 * selection mode in which the delete panel shows a count of flagged users. Confirming asks the
 * manager to remove each one, and each deletion notification comes back through the same handler
 * to update the list. A broadcast receiver, registered while the fragment is resumed, reloads the
 * list on update events. A tap opens a chat pager over the contacts' dialogs.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.applovin.mediation.ads.MaxAdView;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.ContactAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.listener.OnCustomItemClickListener;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ContactFragment extends Fragment implements OnCustomItemClickListener {
	private final static int MSG_TYPE_END_LOADING = 0;

	/**
	 * Replaced by each completed load with a list of clones built on the worker thread, and shrunk
	 * in place by deletion notifications.
	 */
	private ArrayList<User> listContact;

	private Manager manager;
	private PictureLoader pictureLoader;
	private Button buttonDelete, buttonCancel;
	private ContactAdapter contactAdapter;
	private TextView textViewCount, textViewNoContact;
	private RelativeLayout relativeLayoutDelete;
	private ReceiverMessage receiverMessage;
	private ProgressBar progressBarWait;
	private ListView listViewContact;
	private FrameLayout frameLayoutAd;
	private MaxAdView adView_MREC;
	private int typeContact;
	/**
	 * Set to the number of users sent for deletion; each deletion notification counts it down
	 * until the selection mode ends.
	 */
	private int nbUserToDelete = 0;
	private SafeHandler handler;

	private Action actionInProgress = Action.NO_ACTION;
	public enum Action {
		LONG_CLICK, NO_ACTION
	}

	/**
	 * L'état du receiver
	 */
	private boolean isReceiverRegistered = false;

	/**
	 * Counts only non-null users flagged for deletion, e.g. 2 of 5 flagged gives "selected"
	 * formatted with 2, so the panel always reflects the current flags.
	 */
	private void countNbUserToDelete() {
		int count = 0;
		for (User user : listContact) {
			if (user != null && user.isSelectedForDeletionByLongClick()) {
				count+=1;
			}
		}
		textViewCount.setText(ChatApplication.getInstance().getResources().getString(R.string.selected, count));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.manager = ChatApplication.getInstance().getManager();
		this.pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
		// Without arguments typeContact stays 0.
		if (getArguments() != null) {
			this.typeContact = getArguments().getInt("TYPE_CONTACT");
		}
	}

	private void initComponents(ViewGroup rootView) {
		// L'UI de suppression d'un contact (par long clic)
		relativeLayoutDelete = rootView.findViewById(R.id.relativeLayoutDelete);
		buttonDelete = rootView.findViewById(R.id.buttonDelete); 
		buttonCancel = rootView.findViewById(R.id.buttonCancel);
		textViewCount = rootView.findViewById(R.id.textViewCount);
		textViewNoContact = rootView.findViewById(R.id.textViewNoContact);
		progressBarWait = rootView.findViewById(R.id.progressBarWait);
		frameLayoutAd = rootView.findViewById(R.id.frameLayoutAd);

		ArrayList<TextView> listTextView = new ArrayList<>();
		listTextView.add(textViewNoContact);
		listTextView.add(textViewCount);
		ViewUtils.updateTypeFace(listTextView);
	}

	private void initListView(ViewGroup rootView) {
		// Initialisation de la ListView
		listViewContact = (ListView) rootView.findViewById(R.id.listViewContact);
		// Returning true consumes the long click so the plain item click is not fired as well.
		listViewContact.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				startLongClickAction();
				updateSelectedItem(position);
				return true;
			}
		});
		listViewContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Contacts with no dialog are skipped, so the pager receives only existing
				// dialogs, and the clicked position is passed unchanged.
				ArrayList<Dialog> listDialog = new ArrayList<>();
				for (User user : listContact) {
					Dialog dialog = manager.getDialog(user);
					if (dialog != null) {
						listDialog.add(dialog);
					}
				}

				Fragment fragChat = ChatPagerFrag.newInstance(listDialog, position, "PROFILE");
				if (getActivity() != null) {
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					if (fragChat.isAdded()) {
						return;
					}
					// commit throws IllegalStateException once the activity has saved its state.
					try {
						fragmentManager.beginTransaction()
							.hide(ContactFragment.this)
							.add(R.id.content_frame, fragChat)
							.addToBackStack(null).commit();
					}
					catch (IllegalStateException e) {
						// In that case the pager is added with commitAllowingStateLoss, without
						// hiding this fragment.
						fragmentManager.beginTransaction()
							.add(R.id.content_frame, fragChat)
							.addToBackStack(null).commitAllowingStateLoss();
					}
					((MenuActivity) getActivity()).incrCounterAction();
				}
			}
		});
	}

	private void onClickListener() {
		// Initialisation des gestionnaires d'événements
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopLongClickAction(true);
			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopLongClickAction(false);
			} 
		});
	}

	private void updateSelectedItem(int position) {
		// Guards against a position past the end or a null entry; the count and the adapter are
		// refreshed either way.
		if (listContact != null && position < listContact.size() && listContact.get(position) != null) {
			listContact.get(position).setSelectedForDeletionByLongClick(true);
		}
		countNbUserToDelete();
		contactAdapter.notifyDataSetChanged();
	}

	private void registerReceiver() {
		if (getActivity() != null && !isReceiverRegistered) {
			receiverMessage = new ReceiverMessage();
			// The flag prevents a second registration if onResume runs again before onPause has
			// unregistered.
			getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.UpdateBuddyEvent"), Context.RECEIVER_EXPORTED);
			isReceiverRegistered = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_contact, container, false);

		initComponents(rootView);
		initListView(rootView);
		// Created before loadContact because the worker thread posts its result through this
		// handler, and sendMessage drops messages while it is null.
		handler = new SafeHandler(this);
		onClickListener();
		loadContact();

		if (getActivity() != null) {
			((MenuActivity) getActivity()).incrCounterAction();
		}

		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		// Drops pending messages so no queued load or deletion result touches the views nulled
		// below.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if (buttonDelete != null) {
			buttonDelete.setOnClickListener(null);
		}
		if (buttonCancel != null) {
			buttonCancel.setOnClickListener(null);
		}
		if (listViewContact != null) {
			listViewContact.setAdapter(null);
		}
		if (listContact != null) {
			listContact.clear();
		}
		contactAdapter = null;

		relativeLayoutDelete = null;
		textViewCount = null;
		textViewNoContact = null;
		buttonDelete = null;
		buttonCancel = null;
		progressBarWait = null;
		listViewContact = null;
		frameLayoutAd = null;
		adView_MREC = null;
		super.onDestroyView();
	}

	/**
	 * Passe en mode sélection des contacts à supprimer (par long clic)
	 */
	private void startLongClickAction() {
		// Only the first long click opens the panel; later ones just flag more users.
		if (actionInProgress == Action.NO_ACTION) {
			actionInProgress = Action.LONG_CLICK;
			relativeLayoutDelete.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Supprime les contacts sélectionnés ou annule la sélection
	 * @param bValid TRUE : validé ; FALSE : annulé
	 */
	private void stopLongClickAction(Boolean bValid) {
		if (actionInProgress == Action.LONG_CLICK) {
			// On confirm the panel and mode stay active; they are reset later by the deletion
			// notifications in handleMessageOnUi.
			if (bValid) {
				ViewUtils.activeProgressBar(progressBarWait, true);
				ArrayList<User> listUser = new ArrayList<>();
				for (User user : listContact) {
					if (user != null && user.isSelectedForDeletionByLongClick()) {
						listUser.add(user);
					}
				}
				// Used as a countdown: one notification is expected per removeContact call.
				nbUserToDelete = listUser.size();
				for (User user : listUser) {
					manager.removeContact(typeContact, user, handler, Constants.NOTIFICATION_BUDDY_DELETED);
					if (getActivity() != null) {
						((MenuActivity)getActivity()).incrCounterAction(); 
					}
				}
			}
			else {
				// Cancel clears every flag and leaves selection mode at once.
				for (User user : listContact) {
					if (user != null) {
						user.setSelectedForDeletionByLongClick(false);
					}
				}
				if (contactAdapter != null) {
					contactAdapter.notifyDataSetChanged();
				}
				relativeLayoutDelete.setVisibility(View.GONE);
				actionInProgress = Action.NO_ACTION;
			}
		}
	}

	private void loadContact() {
		ViewUtils.activeProgressBar(progressBarWait, true);

		// The contact list is rebuilt on a worker thread and handed to the UI thread in the
		// END_LOADING message posted at the end of run(), where it is assigned to listContact.
		Thread t = new Thread(new Runnable() {
			public void run() {
				ArrayList<User> newList = null;
				try {
					// Runs off the UI thread; only listContact on the UI thread is touched by the
					// result.
					ArrayList<User> contactList = manager.getContacts(typeContact);
					if (contactList != null && !contactList.isEmpty()) {
						newList = new ArrayList<>();
						for (User user : contactList) {
							if (user != null && user.getNickname() != null) {
								// Connected users are inserted at the head, so they come first in
								// reverse input order: A(online), B(offline), C(online) gives C,
								// A, B.
								if (user.getConnected()) {
									newList.add(0, (User)user.clone());
								}
								else {
									newList.add((User)user.clone());
								}
							}
						}

						// Chargement des images
						PictureUtils.preLoadProfilePicture(pictureLoader, newList, Constants.USERS_PICTURE_XSIZEDP, Constants.USERS_PICTURE_YSIZEDP);
					}
					else {
						// When the manager returns null or an empty list, an empty list is
						// passed on so END_LOADING shows the empty state.
						newList = new ArrayList<>();
					}
				}
				catch (Exception e) {
					// After an exception newList stays null, so END_LOADING keeps the previous
					// listContact.
					e.printStackTrace();
				}

				Message msg = new Message();
				msg.arg1 = MSG_TYPE_END_LOADING;
				msg.obj = newList;
				sendMessage(msg);
			}
		});
		t.start();
	}

	@Override
	public void OnDeleteItemClick(View view, int position) {
		// Utile pour le CustomItemClickListener
	}

	/**
	 * Runs on the main looper and holds the fragment weakly, so queued messages neither keep it
	 * alive nor reach it once it is detached or being removed.
	 */
	public static final class SafeHandler extends Handler {

		private final WeakReference<ContactFragment> weakRef;

		private SafeHandler(ContactFragment fragment) {
			super(Looper.getMainLooper());
			weakRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg == null) {
				return;
			}
			final ContactFragment fragment = weakRef.get();
			if (fragment == null) {
				return;
			}
			if (!fragment.isAdded() || fragment.isRemoving()) {
				// La fenetre courante n'est plus visible : on arrête le traitement !
				return;
			}
			fragment.handleMessageOnUi(msg);
		}
	}

	public void handleMessageOnUi(Message msg) {
		if (msg == null) {
			return;
		}

		// A deletion notification carries the removed user in obj; every entry equal to it is
		// dropped from the current list.
		if (msg.what > 0
			&& msg.what == Constants.NOTIFICATION_BUDDY_DELETED) {
			if (listContact != null && !listContact.isEmpty()) {
				User user = (User) msg.obj;
				// Suppression du contact
				Iterator<User> iterator = listContact.iterator();
				while (iterator.hasNext()) {
					try {
						User ctact = iterator.next();
						if (ctact != null) {
							if (ctact.equals(user)) {
								iterator.remove();
							}
						}
					}
					catch (Exception ignored) {}
				}
				if (contactAdapter != null) {
					contactAdapter.notifyDataSetChanged();
				}
				// During a confirmed deletion of 3 users the first two notifications count 3 down
				// to 1, and the third closes the panel, resets the mode and reloads.
				if (actionInProgress == Action.LONG_CLICK) {
					if (nbUserToDelete > 1) {
						nbUserToDelete -= 1;
					}
					else {
						relativeLayoutDelete.setVisibility(View.GONE);
						actionInProgress = Action.NO_ACTION;
						nbUserToDelete = 0;
						loadContact();
					}
				}
				else {
					loadContact();
				}
				ViewUtils.activeProgressBar(progressBarWait, false);
			}
		}
		// Not chained with else, so any message whose arg1 is 0 reaches this branch; obj replaces
		// listContact only when it is an ArrayList.
		if (msg.arg1 == MSG_TYPE_END_LOADING) {
			if (msg.obj instanceof ArrayList) {
				listContact = (ArrayList<User>) msg.obj;
			}
			ViewUtils.activeProgressBar(progressBarWait, false);
			// The empty state shows a message chosen by contact type and places the activity's
			// MREC ad in its frame.
			if (listContact == null || listContact.isEmpty()) {
				textViewNoContact.setText(typeContact == Constants.TYPE_CONTACT_BUDDY ? ChatApplication.getInstance().getString(R.string.contactNoBuddy)
						: ChatApplication.getInstance().getString(R.string.contactNoBlocked));
				textViewNoContact.setVisibility(View.VISIBLE);
				listViewContact.setVisibility(View.GONE);
				if (getActivity() != null) {
					AdvertisingUtils.addMRECView(((MenuActivity) getActivity()).getMRECAd(), frameLayoutAd);
				}
			}
			else {
				frameLayoutAd.setVisibility(View.GONE);

				// Each completed load builds a new adapter. initializeAdapter runs immediately,
				// and the observer is only registered if the adapter was not started then.
				AddAdapterListener listener = new AddAdapterListener();
				listener.initializeAdapter();
				if (!listener.started) getLifecycle().addObserver(listener);
			}
		}
	}

	/**
	 * Builds the adapter at most once per instance, and only once the fragment's lifecycle is at
	 * least CREATED; otherwise ON_CREATE triggers it later.
	 */
	public class AddAdapterListener implements LifecycleObserver {

		private boolean started = false;

		/**
		 * Initialize the adapter after the Fragment has been created.
		 */
		public void initializeAdapter() {
			// The started flag makes the direct call and the ON_CREATE callback mutually
			// exclusive.
			if (started || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
				// Ensure we aren't trying to initialize the adapter twice and only initialize if in the right
				// Lifecycle state.
				return;
			}
			started = true;

			textViewNoContact.setVisibility(View.GONE);
			listViewContact.setVisibility(View.VISIBLE);

			contactAdapter = new ContactAdapter(listContact, getActivity(), manager, pictureLoader);
			listViewContact.setAdapter(contactAdapter);
			if (contactAdapter != null) {
				contactAdapter.notifyDataSetChanged();
			}
		}

		@OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
		public void onCreate() {
			initializeAdapter();
		}
	}

	/**
	 * Fonction de désenregistrement du receiver
	 */
	private void unregisterReceiver() {
		// The flag is cleared only on success; an IllegalArgumentException from an unregistered
		// receiver is logged and the flag stays set.
		if (isReceiverRegistered && receiverMessage != null && getActivity() != null) {
			try {
				getActivity().unregisterReceiver(receiverMessage);
				isReceiverRegistered = false;
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPause() {
		unregisterReceiver();
		super.onPause();
	}


	public class ReceiverMessage extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only intents with a non-empty action equal to the update event trigger a reload.
			String action = "";
			if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
				action = intent.getAction();
				if(action.equals("com.m123.chat.android.library.UpdateBuddyEvent")) {
					loadContact();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver();
		if (getActivity() != null) {
			((MenuActivity) getActivity()).onResumeFragment(getClass().getSimpleName(), false);
		}
	}

	/**
	 * Called from the worker thread; Handler.sendMessage queues the message for the main looper.
	 */
	public void sendMessage(Message msg) {
		if (handler != null) {
			handler.sendMessage (msg);
		}
	}
}
