/*
 * Shows the user's followers in two lists, new followers and earlier ones. onCreateView reads and
 * resets the manager's new-follower count, then calls loadFollowers. loadFollowers fetches the
 * contacts on a background thread, splits off the first nbNewFollowers entries as new, and puts
 * connected users first in each group. It then posts an end-of-loading message, which SafeHandler
 * delivers on the main thread to handleMessageOnUi. That method either binds both lists through
 * AdapterListener or shows the empty text with an ad. A row click maps its position into the
 * combined followers list and opens the chat pager at that index.
 */
package com.m123.chat.android.library.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.ContactAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for displaying followers list
 */
public class FollowersFragment extends Fragment {

	/** Handler **/
	private SafeHandler handler = null;
	/**
	 * Put in Message.arg1 by the loading thread and compared in handleMessageOnUi.
	 */
	private static final int MSG_TYPE_END_LOADING = 0;

	/** Liste of followers **/
	private List<User> newFollowers = null;
	/**
	 * After loading, followers holds the new followers followed by the earlier ones, in list
	 * order, so click positions can index it directly.
	 */
	private List<User> lastFollowers = null;
	private List<User> followers = null;
	/**
	 * Copied from the manager in onCreateView before loading starts; the split and the click
	 * offset both depend on it.
	 */
	private int nbNewFollowers = 0;
	
	/** UI **/
	private TextView textViewNewFollowers = null;
	private TextView textViewNoContact = null;
	private ProgressBar progressBarFollowers = null;
	private FrameLayout frameLayoutAd = null;
	private LinearLayout linearLayoutNewFollowers = null;
	private LinearLayout linearLayoutFollowers = null;
	private ListView listViewNewFollowers = null;
	private ListView listViewLastFollowers = null;

	private PictureLoader pictureLoader = null;
	private Manager manager = null;

	/**
	 * Binds both adapters once. It binds at once when the fragment is at least CREATED; otherwise
	 * it waits for ON_CREATE after being registered as an observer. The started flag keeps a
	 * second call from rebinding.
	 */
	public class AdapterListener implements LifecycleObserver {
		private boolean started = false;

		public void initializeAdapter() {
			if (!started) {
				if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
					started = true;
					final BaseAdapter adapterNew = new ContactAdapter(newFollowers, getActivity(), manager, pictureLoader);
					final BaseAdapter adapterLast = new ContactAdapter(lastFollowers, getActivity(), manager, pictureLoader);
					listViewNewFollowers.setAdapter(adapterNew);
					listViewLastFollowers.setAdapter(adapterLast);

					adapterNew.notifyDataSetChanged();
					adapterLast.notifyDataSetChanged();
					textViewNoContact.setVisibility(View.GONE);
					// Each section is visible only when its list has entries, so an empty
					// new-followers group stays hidden.
					linearLayoutNewFollowers.setVisibility((newFollowers != null && !newFollowers.isEmpty()) ? View.VISIBLE : View.GONE );
					linearLayoutFollowers.setVisibility((lastFollowers != null && !lastFollowers.isEmpty()) ? View.VISIBLE : View.GONE );
					// The header text is only set when there are new followers; a count of 3 picks
					// the plural form for 3 and formats 3 into it.
					if(nbNewFollowers > 0){
						String stFollower = ChatApplication.getInstance().getResources().getQuantityString(R.plurals.newFollower_plurals, nbNewFollowers, nbNewFollowers);
						textViewNewFollowers.setText(stFollower);
					}
				}
			}
		}

		@OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
		public void onCreate() {
			initializeAdapter();
		}
	}


	/**
	 * Handler
	 */
	public static final class SafeHandler extends Handler{

		/**
		 * A weak reference lets a queued message outlive the fragment without keeping it in
		 * memory.
		 */
		private WeakReference<FollowersFragment> weakRef;

		private SafeHandler(FollowersFragment instance){
			// Bound to the main looper, so the loading thread's message is handled on the UI
			// thread, where views may be touched.
			super(Looper.getMainLooper());
			weakRef = new WeakReference<>(instance);
		}

		@Override
		public void handleMessage(Message msg){
			if(msg != null){
				FollowersFragment instance = weakRef.get();
				// Messages that arrive after the fragment is detached or while it is being removed
				// are dropped.
				if(instance != null && instance.isAdded() && !instance.isRemoving()){
					instance.handleMessageOnUi(msg);
				}
			}
		}
	}


	/**
	 * Go to chat fragment
	 * 
	 * @param indice position of the selected dialog
	 */
	private void goToChatFragment(int indice){
		// Dialogs are gathered in the combined followers order; a user with no dialog adds nothing
		// to the list.
		ArrayList<Dialog> listDialog = new ArrayList<>();

		for(User user : followers){
			Dialog dialog = manager.getDialog(user);
			if(dialog!=null){
				listDialog.add(dialog);
			}
		}

		Fragment chatPagerFrag = ChatPagerFrag.newInstance(listDialog, indice, "PROFILE");
		if(getActivity() != null){
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			if(!chatPagerFrag.isAdded()){
				// A commit after the activity state is saved throws IllegalStateException. The
				// fallback then adds the chat pager with commitAllowingStateLoss, without hiding
				// this fragment.
				try{
					fragmentManager.beginTransaction().hide(this).add(R.id.content_frame, chatPagerFrag).addToBackStack(null).commit();
				}catch(IllegalStateException e){
					fragmentManager.beginTransaction().add(R.id.content_frame, chatPagerFrag).addToBackStack(null).commitAllowingStateLoss();
				}
				((MenuActivity)getActivity()).incrCounterAction();
			}
		}
	}


	/**
	 * Init components
	 */
	private void initComponents(ViewGroup viewLayout){

		//Layout
		linearLayoutNewFollowers = viewLayout.findViewById(R.id.linearLayoutNewFollowers);
		linearLayoutFollowers = viewLayout.findViewById(R.id.linearLayoutFollowers);
		textViewNoContact = viewLayout.findViewById(R.id.textViewNoContact);
		listViewNewFollowers = viewLayout.findViewById(R.id.listViewNewFollowers);
		listViewLastFollowers = viewLayout.findViewById(R.id.listViewFollowers);
		//Follower
		textViewNewFollowers = viewLayout.findViewById(R.id.textViewNewFollowers);
		TextView textViewFollowers = viewLayout.findViewById(R.id.textViewFollowers);
		//Loading progress bar
		progressBarFollowers = viewLayout.findViewById(R.id.progressBarFollowers);
		//Ad 
		frameLayoutAd = viewLayout.findViewById(R.id.frameLayoutAd);

		// Both sections stay hidden until loading finishes and handleMessageOnUi decides what to
		// show.
		linearLayoutNewFollowers.setVisibility(View.GONE);
		linearLayoutFollowers.setVisibility(View.GONE);

		// Update fonts
		ArrayList<TextView> textViews = new ArrayList<>();
		textViews.add(textViewNoContact);
		textViews.add(textViewNewFollowers);
		textViews.add(textViewFollowers);
		ViewUtils.updateTypeFace(textViews);
	}


	/**
	 * Init listView
	 */
	private void initListView(){
		listViewNewFollowers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				goToChatFragment(position);
			}
		});
		listViewLastFollowers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Maps a row of the earlier-followers list into the combined list. With 3 new
				// followers, position 1 becomes index 4.
				int offset = (nbNewFollowers > 0 ? newFollowers.size() : 0);
				int indicePos = position + offset;
				goToChatFragment(indicePos);
			}
		});
	}


	/**
	 * Load followers and create the adapter
	 */
	private void loadFollowers(){
		// Fresh empty lists are set before the thread starts, so the thread fills new objects
		// rather than ones from an earlier load.
		progressBarFollowers.setVisibility(View.VISIBLE);

		followers = new ArrayList<>();
		newFollowers = new ArrayList<>();
		lastFollowers = new ArrayList<>();
		
		// Load followers in background
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{				
					// Get followers
					followers = manager.getContacts(Constants.TYPE_CONTACT_FOLLOWER);
					List<User> newFollowersTmp = new ArrayList<>();
					List<User> lastFollowersTmp;
					// Load pictures
					if(followers!=null && !followers.isEmpty()) {						
						// Pictures are preloaded at 200 wide by 200*72/50 = 288 high, using
						// integer arithmetic.
						PictureUtils.preLoadProfilePicture(pictureLoader, followers, 200, 200*72/50);
						// Devide new and old followers
						if(nbNewFollowers > 0 && nbNewFollowers <= followers.size()) {
							newFollowersTmp = followers.subList(0, nbNewFollowers);
							lastFollowersTmp = followers.subList(nbNewFollowers, followers.size());							
						}else {
							lastFollowersTmp = followers;
						}
						// The field gets a new list; the two subList views stay backed by the
						// fetched list and are only read from here.
						followers = new ArrayList<>();

						// Sort new followers (connexion)
						if(!newFollowersTmp.isEmpty()) {
							for(User user : newFollowersTmp) {
								if(user.getConnected()) {
									// Connected users go to the front and others to the back, so
									// A(on), B(off), C(on) becomes C, A, B. New followers are
									// cloned, but earlier followers are not.
									newFollowers.add(0, (User) user.clone());
								}else {
									newFollowers.add((User) user.clone());
								}
							}
							followers.addAll(newFollowers);
						}
						// Sort last followers (connexion)
						if(!lastFollowersTmp.isEmpty()) {
							for(User user : lastFollowersTmp) {
								if(user.getConnected()) {
									lastFollowers.add(0, user);
								}else {
									lastFollowers.add(user);
								}
							}
							followers.addAll(lastFollowers);
						}
					}

				}catch(Exception e){
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.arg1 = MSG_TYPE_END_LOADING;
				sendMessage(msg);
			}
		}).start();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = ChatApplication.getInstance().getManager();
		pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceStates) {
		ViewGroup viewLayout = (ViewGroup) inflater.inflate(R.layout.fragment_followers, container, false);
		initComponents(viewLayout);
		initListView();
		handler = new SafeHandler(this);
		// The manager's count is reset once it is read, so a later view of this screen shows no
		// one as new.
		nbNewFollowers = manager.getNbNewFollowers();
		manager.setNbNewFollowers(0);
		loadFollowers();
		if(getActivity() != null){
			((MenuActivity)getActivity()).incrCounterAction();
		}
		return viewLayout;
	}
	@Override
	public void onDestroy() {
		// The lists are emptied and released; handleMessageOnUi treats a null followers list as
		// empty.
		if(newFollowers!=null){
			newFollowers.clear();
			newFollowers = null;
		}
		if(lastFollowers!=null){
			lastFollowers.clear();
			lastFollowers = null;
		}
		if(followers!=null){
			followers.clear();
			followers = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		if(handler!= null){
			// Discards a pending end-of-loading message, and a later one until a new view makes a
			// new handler, since the views it uses are cleared below.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		// Adapters are detached so the list views drop their references to the data and the
		// loader.
		if(listViewNewFollowers != null){
			listViewNewFollowers.setAdapter(null);
		}
		if(listViewLastFollowers != null){
			listViewLastFollowers.setAdapter(null);
		}
		
		//Clear UI
		linearLayoutNewFollowers = null;
		linearLayoutFollowers = null;
		listViewNewFollowers = null;
		listViewLastFollowers = null;
		textViewNoContact = null;
		frameLayoutAd = null;
		//Follower
		textViewNewFollowers = null;
		progressBarFollowers = null;
		super.onDestroyView();
	}


	@Override
	public void onResume() {
		super.onResume();
		// Reports this fragment's class name to the hosting activity each time it resumes.
		if(getActivity() != null){
			((MenuActivity)getActivity()).onResumeFragment(getClass().getSimpleName(), false);
		}
	}
	

	/**
	 * Send message to handle
	 * 
	 * @param msg message to send
	 */
	public void sendMessage(Message msg){
		// After onDestroyView sets the handler to null, the loading thread's message is silently
		// dropped.
		if(handler!= null){
			handler.sendMessage(msg);
		}
	}


	/**
	 * Handle message on UI
	 * 
	 * @param msg message
	 */
	public void handleMessageOnUi(Message msg){
		if(msg == null){
			return;
		}

		if (msg.arg1 == MSG_TYPE_END_LOADING){
			// The progress bar is hidden in both the loaded and the empty outcome.
			progressBarFollowers.setVisibility(View.GONE);
			if(followers != null && !followers.isEmpty()){
				//Hide ad
				frameLayoutAd.setVisibility(View.GONE);
				
				// The observer is added only when initializeAdapter did not bind at once, so
				// ON_CREATE can finish the job later.
				final AdapterListener listAdapterListener = new AdapterListener();
				listAdapterListener.initializeAdapter();
				// Register the LifecycleObserver with the fragment's lifecycle, only if the adapter
				// was not started then
				if (!listAdapterListener.started) getLifecycle().addObserver(listAdapterListener);
			}else {
				textViewNoContact.setText(ChatApplication.getInstance().getString(R.string.contactNoFollower));
				textViewNoContact.setVisibility(View.VISIBLE);
				linearLayoutNewFollowers.setVisibility(View.GONE);
				linearLayoutFollowers.setVisibility(View.GONE);

				if(getActivity() != null){
					// The MREC ad is placed only when there are no followers; when there are
					// followers its frame is hidden instead.
					AdvertisingUtils.addMRECView(((MenuActivity)getActivity()).getMRECAd(), frameLayoutAd);
				}
			}
		}
	}
}
