package com.m123.chat.android.library.fragment.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.adapter.AlbumContentAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.m123.chat.android.library.view.alertDialog.Dialogs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Dialog to select a content from the user's album.
 */
public class AlbumContentSelectDialogFragment extends DialogFragment
{	
	/**
	 * Message type travels in arg1 rather than what; handleMessageOnUi switches on arg1, so any
	 * new type must be set there too.
	 */
	private static final int MSG_LOAD_DATA_CONTENTS = 1;
	
	// Ref. to main wrapper
	private View view;
	// Circle for activity
	private ProgressBar albumContent_progressbar;
	// Ref. to handler for UI thread
	private SafeHandler handler;
	
	private PictureLoader pictureLoader;

	private Manager manager;
	private User user;
	
	
	/**
	 * Display the album contents, or the empty album dialog when there are none
	 */
	private void displayContents()
	{
		// A null user shows nothing; the progress circle has already been hidden.
		if (user != null) {
			if (user.getContentsAlbums() != null && !user.getContentsAlbums().isEmpty()) {
				final GridView gridView = (GridView) view.findViewById(R.id.albumContent_grid);
				
				AlbumContentAdapter adapter = new AlbumContentAdapter(user.getContentsAlbums(), getActivity(), pictureLoader);
				gridView.setAdapter(adapter);
				
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> a, View v, int position, long id) {
						// Store the selected content and notify by broadcast
						Intent intent = new Intent("com.m123.chat.android.library.AlbumContentSelectedEvent");
						ArrayList<Content> listContentUpload = new ArrayList<Content>();
						// The position indexes the same list that was given to the adapter.
						listContentUpload.add(user.getContentsAlbums().get(position));
						manager.setContentsUploaded(listContentUpload);
				    	
						if (getActivity() != null) {
							getActivity().sendBroadcast(intent);
						}

						// The dialog is dismissed whether or not removing the cached contents
						// throws.
						try {
							// Remove contents
							PictureUtils.removeContents(pictureLoader, user.getContentsAlbums(), 200, 200);
							// Dismiss the dialog
							dismiss();
						} catch (Exception ex) {
							// Dismiss the dialog
							dismiss();
						}
					}
				});
			} else {
				// A null or empty album list shows the empty album dialog instead of the grid.
				Dialogs.emptyAlbumDialog(getActivity(), this);
			}
		}
	}
	
	/**
	 * Handle Message on UI thread
	 * 
	 * @param _msg
	 */
	private void handleMessageOnUi(final Message _msg)
	{		
		if (_msg != null) {
			switch (_msg.arg1) {
				case MSG_LOAD_DATA_CONTENTS:
					// Disable circle
					ViewUtils.activeProgressBar(albumContent_progressbar, false);
					if (_msg.obj != null) {
						ViewUtils.showNegativeToast(getActivity(), (String) _msg.obj);
					}
					// Display album contents
					displayContents();
					break;
			}
		}
	}

	/**
	 * Create an instance
	 *
	 * @return AlbumContentSelectDialogFragment
	 */
	public static AlbumContentSelectDialogFragment newInstance() {
		return new AlbumContentSelectDialogFragment();
	}

	/**
	 * Update list of contents
	 */
	private void updateContents() {
		// Enable circle
		ViewUtils.activeProgressBar(albumContent_progressbar, true);
	
		// Thread to retrieve the list of Contents
		final Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					if (manager.isVIPUser()) {
						// The user is assigned on the worker thread and read on the UI thread in
						// displayContents; the message is only sent after this assignment.
						user = manager.getProfileInformations(manager.getUser());
					} else {
						user = manager.getUser();
					}
					
					final Message msg = new Message();
					msg.arg1 = MSG_LOAD_DATA_CONTENTS;
					// When a Manager call throws, the catch below sends the same message with an
					// error text, so the progress circle is still disabled and the error shown.
					sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					final Message msg = new Message();
					msg.arg1 = MSG_LOAD_DATA_CONTENTS;
					msg.obj = ChatApplication.getInstance().getString(R.string.httpFailure);
					sendMessage(msg);
				}
			}
		});
		// Run thread
		thread.start();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		manager = ChatApplication.getInstance().getManager();
		pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// Remove title for the dialog
    		if (getDialog() != null && getDialog().getWindow() != null) {
    			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    		}
		} catch (NullPointerException ex) {
			
		}
    
		// The handler must exist before updateContents below, because sendMessage silently drops
		// messages while the handler is null.
		handler = new SafeHandler(this);
		
    	view = inflater.inflate(R.layout.dialog_fragment_albumcontent, container);
	    
		// Loading progress bar
		albumContent_progressbar = (ProgressBar) view.findViewById(R.id.albumContent_progressbar);
		
		// Runs on every view creation, so each one starts a new background load and shows the
		// progress circle again.
		updateContents();
		
		return view;
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

    @Override
	public void onDestroyView() {
    	// Drops a pending load message so displayContents never runs against the view nulled
    	// below.
    	if (handler != null) {
        	// Remove all callbacks & messages on UI thread
        	handler.removeCallbacksAndMessages(null);
    	}
    	
    	// Circle for activity
    	albumContent_progressbar = null;
    	// Ref. to main wrapper
    	view = null;
    	
    	super.onDestroyView();
    }

	/**
	 * Send a message to the UI thread
	 * 
	 * @param msg
	 */
	public void sendMessage(final Message msg) {
		if (handler != null) {
			handler.sendMessage(msg);
		}
    }
	
	/**
	 * Handler for the UI thread
	 */
	public static final class SafeHandler extends Handler {

		private final WeakReference<AlbumContentSelectDialogFragment> weakRef;

		private SafeHandler(final AlbumContentSelectDialogFragment parent) {
			// Bound to the main looper, so handleMessage runs on the UI thread even though
			// messages come from the worker thread.
			super(Looper.getMainLooper());
			weakRef = new WeakReference<AlbumContentSelectDialogFragment>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				AlbumContentSelectDialogFragment parent = weakRef.get();
	
				// Skips messages that arrive after the fragment is detached or being removed, when
				// the view may already be null.
				if (parent != null && parent.isAdded() && !parent.isRemoving()) {
					parent.handleMessageOnUi(msg);
				}
			}
		}
	}
}
