/*
 * Runs on the main looper and reacts to the outcome of sending a chat message. A sent notification
 * bumps the app-wide sent counter, appends the message and possibly a promotional message to the
 * manager's current dialog, refreshes the adapter, and then either shows a toast or broadcasts
 * that the recipient is disconnected. Other codes lead to an error toast, a dialog or a background
 * reconnect. Every fragment-facing step is skipped when the handler was built without a fragment.
 */
package com.m123.chat.android.library.handler;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.ChatMessagesAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.ChatFrag;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.utils.promotionalAdvantages.ChatMessage;
import com.m123.chat.android.library.utils.promotionalAdvantages.PromotionalMessage;
import com.m123.chat.android.library.view.alertDialog.Dialogs;

import java.util.ArrayList;

public class SendMessageHandler extends Handler {
	private final ChatMessagesAdapter chatMessagesAdapter;
	private final ChatFrag chatFragment;
	private final Manager manager;
	ChatFrag.SafeHandler chatHandler;
	
	/**
	 * Binding to the main looper lets handleMessage touch toasts, dialogs and the fragment's
	 * activity even when the message is posted from a worker thread.
	 */
	public SendMessageHandler(Manager manager, ChatFrag chatFrag, ChatMessagesAdapter adapter, ChatFrag.SafeHandler chatHandler) {
		super(Looper.getMainLooper());
		this.manager = manager;
		this.chatFragment = chatFrag;
		this.chatMessagesAdapter = adapter;	
		this.chatHandler = chatHandler;		
	}
	
	/**
	 * With no fragment or adapter, a sent notification still updates the manager's dialog model,
	 * but toasts, dialogs, broadcasts and adapter refreshes are all skipped.
	 */
	public SendMessageHandler(Manager manager) {
		super(Looper.getMainLooper());
		this.manager = manager;
		this.chatFragment = null;
		this.chatMessagesAdapter = null;
	}

	/**
	 * The caller must ensure the current dialog is non-null, since it is read here without a
	 * check. An id is set only when positive, so promotional messages, which pass 0, keep the
	 * default id. Promotional messages are also marked read and never get priority 1, which
	 * otherwise goes to holders of either subscription.
	 */
	private void addMessageToDialog(int index, String text, long idMessage, Content content, boolean sendAutomatically, boolean promotionalAdvantage) {
		Message msg = new Message();
		if(idMessage > 0) {
			msg.setId(idMessage);
		}
		msg.setIndexInDialog(index);
		msg.setIsRead(promotionalAdvantage);
		if(sendAutomatically)
			msg.setPropertyMessageSendAuto(true);
		if(manager.getCurrentDialog().getOtherUser() != null) {
			msg.setRecipientPersistentIdentification(manager.getCurrentDialog().getOtherUser().getPersistentId());
		}
		if(manager.getUser() != null) {
			msg.setSenderPersistentIdentification(manager.getUser().getPersistentId());
		}
		msg.setText(text);
		if(content != null){
			ArrayList<Content> contents = new ArrayList<>();
			contents.add(content);
			msg.setContents(contents);
		}
		
		if((manager.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID)) || manager.isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID))) && !promotionalAdvantage) {
			msg.setPriority((short) 1);
		}
		// The message is stored only when the dialog has a list and a recipient, and the dialog is
		// then registered again under the recipient's persistent id.
		if(manager.getCurrentDialog().getMessages() != null && manager.getCurrentDialog().getOtherUser() != null) {
			manager.getCurrentDialog().getMessages().add(msg);
			manager.addDialog(manager.getCurrentDialog().getOtherUser().getPersistentId(), manager.getCurrentDialog());
		}
	}
	
	/**
	 * The promotional lookup uses the sent counter, which handleMessage has already incremented
	 * for this send. The promotional message goes one index after the user's message, so a user
	 * message at 4 puts it at 5. The drawable id travels as the content id in string form.
	 */
	private void sendPromotionalAdvantageMessage(int index) {
		if(manager.isAdvantageAvailableOnApp()) {
			PromotionalMessage promotionalMessage = ChatMessage.getPromotionalMessage(ChatApplication.getInstance().getCounterMsgSent(), manager);

			if(promotionalMessage != null){
				Content content = new Content();
				content.setId(""+promotionalMessage.getDrawableId());
				addMessageToDialog(index+1, promotionalMessage.getText(), 0, content, false, true);
			}
		}
	}
	
	private void updateView(String text, long idMessage, Content content, boolean sendAutomatically) {

		// The next index is one past the largest index in the dialog, so indexes 0, 3 and 2 give
		// 4. A null or empty list leaves 0, and null entries are skipped.
		int index = 0;
		if(manager.getCurrentDialog() != null){
			if (manager.getCurrentDialog().getMessages() != null && !manager.getCurrentDialog().getMessages().isEmpty()) {
				for (Message message : manager.getCurrentDialog().getMessages()) {
					if (message != null && message.getIndexInDialog() > index) {
						index = message.getIndexInDialog();
					}
				}
				index++;
			}
		}

		if(manager.getCurrentDialog() != null) {
			addMessageToDialog(index, text, idMessage, content, sendAutomatically, false);				
				// Promotional Advantage
				if (manager.getCurrentDialog().getMessages() != null && manager.getCurrentDialog().getOtherUser() != null) {
					sendPromotionalAdvantageMessage(index);
				}
		}

		if(chatMessagesAdapter != null) {
			chatMessagesAdapter.notifyDataSetChanged();
		}
		// The broadcast goes out only while the fragment is attached to an activity.
		Intent intent = new Intent("com.m123.chat.android.library.UpdateChatMessageAdapterEvent");

		if(chatFragment != null && chatFragment.getActivity() != null) {
			chatFragment.getActivity().sendBroadcast(intent);
		}
	}
	
	@Override
	public void handleMessage(android.os.Message msg) {
		try {
			if (msg != null) {
				switch (msg.what) {
				case Constants.NOTIFICATION_MESSAGE_SENT: {
					// The counter is incremented before updateView so the promotional lookup
					// counts this message.
					ChatApplication.getInstance().incrCounterMsgSent();
					long idMessage = msg.getData().getLong("messageId");
					this.updateView(
							msg.getData().getString("messageText"),
							idMessage,
							(Content) msg.getData().getParcelable("messageContents"),
							msg.getData().getBoolean("messageAutomatic"));
					User user = msg.getData().getParcelable("USER");

					// Feedback is chosen in order: subscribers get the priority toast, a connected
					// recipient gets nothing, an offline-capable configuration gets the offline
					// toast, and otherwise a broadcast carries the bundle's user, which may be
					// null.
					if(this.chatFragment != null) {
						if(manager.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID)) || manager.isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID))){
							ViewUtils.showPositiveToast(this.chatFragment.getActivity(), ChatApplication.getInstance().getResources().getString(R.string.priorityMsgSent));
						}
						else if(user != null && user.getConnected()){
							//Do nothing
						}
						else if(manager.getConfiguration() != null && manager.getConfiguration().isOfflineAllowed()){
							ViewUtils.showPositiveToast(this.chatFragment.getActivity(), ChatApplication.getInstance().getResources().getString(R.string.offlineMsgSent));
						}
						else {
							Intent intent = new Intent("com.m123.chat.android.library.RecipientDisconnectedEvent");
							intent.putExtra("USER_DISCONNECTED", user);
							if(this.chatFragment.getActivity() != null)
								this.chatFragment.getActivity().sendBroadcast(intent);
						}
					}
					break;
				}
				default: {
					if(this.chatFragment != null) {
						switch (msg.what) {
							case Constants.HTTP_RESPONSE_CODE_ERROR_SENDER_INHIBED: {
								String pseudoDest = msg.getData().getString("messageReceiverPseudo");
					
								// The toast is shown only when the display pseudo is non-empty,
								// and its text replaces the {pseudo} placeholder in the resource
								// string.
								if (!TextUtils.isEmpty(UserUtils.getPseudoToDisplay(pseudoDest))) {
									String message = (String) ChatApplication.getInstance().getString(R.string.senderInhibed).replace("{pseudo}", UserUtils.getPseudoToDisplay(pseudoDest));
									ViewUtils.showNegativeToast(this.chatFragment.getActivity(), message);
								}
								break;
							}
							case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_SUSPENDED: {
								Dialogs.messageSentFromInacDialog(chatFragment.getActivity());
								break;
							}
							case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED: {
								// Reconnection runs on a new thread to keep the call off the main
								// looper. An exception leaves result at 0, so the fragment's
								// handler is messaged only when reconnect returns the
								// censored-profile code.
								new Thread(new Runnable()
								{
									@Override
									public void run()
									{
										int result = 0;
										try {
											result = manager.reconnectUser(chatFragment.getActivity(), null);
										} catch (Exception e) {
											e.printStackTrace();
										}
										if(result == Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_CENSORED){
											android.os.Message msg = new android.os.Message();
											msg.what = 2096;
											chatFragment.getHandler().sendMessage(msg);
										}
									}
								}).start();
								break;
							}
						}
					}
				}
				}
				// This runs after every non-null message, whatever its code. A ClassCastException
				// from an activity that is not a MenuActivity is absorbed by the surrounding
				// catch.
				if(this.chatFragment != null)
					if(this.chatFragment.getActivity() != null)
						((MenuActivity) this.chatFragment.getActivity()).showDialogWidgetPermission();
			}
		}
		catch(Exception e){
			//Do nothing
		}
	}
}
