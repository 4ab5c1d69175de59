/*
 * Shows a list of album contents in a swipeable pager, one AlbumFragment per content, opening at a
 * chosen page, with a row of dots marking the current page when there is more than one content.
 * newInstance packs the list and position into the arguments, and onCreate reads them back.
 * onCreateView then builds the dots before wiring the pager, whose page callback keeps
 * currentPosition and the dots in step. onDestroyView releases the loaded pictures, and onDestroy
 * empties the lists.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.fragment.AlbumFragment;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.util.ArrayList;

public class AlbumDialogFragment extends DialogFragment {

	private ArrayList<Content> contentAlbums;
	/**
	 * Starting page taken from the arguments, then overwritten by every page selection.
	 */
	private int currentPosition;
    private ViewPager2 DFA_view_pager;
    private LinearLayout DFA_linear_dots;
    /**
     * One dot per content, indexed like the pager pages; stays null when there are one or fewer
     * contents, so the page callback skips repainting.
     */
    private ArrayList<View> dotViews;

    private PictureLoader pictureLoader;

	private void initComponents(View view) {
    	DFA_linear_dots = (LinearLayout) view.findViewById(R.id.DFA_linear_dots);
    	DFA_view_pager = (ViewPager2) view.findViewById(R.id.DFA_view_pager);
    	
		// Display dots if more than 1 page
    	if (contentAlbums.size() > 1) {
    		DFA_linear_dots.setVisibility(View.VISIBLE);
    		// Manage dots (number, position) of the view pager
    		initLayoutDot();
    	} else {
    		DFA_linear_dots.setVisibility(View.GONE);
    	}
    }
    
	private void initLayoutDot() {
    	dotViews = new ArrayList<View>();
    	
	    for (int i=0; i<contentAlbums.size(); i++) {
	    	View dot = new View(getActivity());
			// The cast truncates the density before multiplying, so a density of 2.75 gives 2 * 10
			// = 20 pixel square dots.
			int imageSize = (int) MobileUtils.getScreenDensity() * 10;
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
	        // Not first, add margin
		    if (i > 0) {
		    	// Only dots after the first get a left margin of five density units, spacing them
		    	// apart without indenting the row.
		    	params.setMargins((int) MobileUtils.getScreenDensity() * 5, 0, 0, 0);
		    }
		    dot.setLayoutParams(params);
		    // The first dot starts selected; the page callback repaints all dots once a page is
		    // selected.
		    dot.setBackgroundResource(i == 0 ? R.drawable.pageindicator_picture_selected : R.drawable.pageindicator_picture_normal);
		    
		    DFA_linear_dots.addView(dot);
	    	dotViews.add(dot);
	    }
    }
    
    private void initViewPager() {
    	// To show all ContentAlbums
    	AlbumPagerAdapter albumsPagerAdapter = new AlbumPagerAdapter(this);
    	
    	// Set the pager
    	DFA_view_pager.setAdapter(albumsPagerAdapter);
    	DFA_view_pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position) {
				currentPosition = position;
				
				// Active correct dot
				if (dotViews != null && !dotViews.isEmpty()) {
					// Every dot is repainted so that only the one matching the page stays
					// selected, e.g. with three contents and position 2, dots 0 and 1 become
					// normal and dot 2 selected.
					for (int i=0; i<dotViews.size(); i++) {
						// Active according to the current position
						dotViews.get(i).setBackgroundResource(i != position ? R.drawable.pageindicator_picture_normal : R.drawable.pageindicator_picture_selected);
					}
				}
			}
		});
		DFA_view_pager.setCurrentItem(currentPosition);
    }
    
    /**
     * The list and position travel in the arguments under LIST_ALBUM and POSITION, which onCreate
     * reads back.
     */
    public static AlbumDialogFragment newInstance(final ArrayList<Content> _contentAlbums, final int _currentPosition) {
        AlbumDialogFragment fragment = new AlbumDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("LIST_ALBUM", _contentAlbums);
        args.putInt("POSITION", _currentPosition);
        fragment.setArguments(args);
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
		if (getArguments() != null) {
			ArrayList<Content> argAlbums = getArguments().getParcelableArrayList("LIST_ALBUM");
			// Copied so the clear in onDestroy empties only this fragment's list, not the one
			// handed to newInstance.
			contentAlbums = argAlbums != null ? new ArrayList<Content>(argAlbums) : null;
			// getInt yields 0 when POSITION is absent, so the pager then opens on the first page.
			currentPosition = getArguments().getInt("POSITION");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// Remove title for the dialog
			if (getDialog() != null && getDialog().getWindow() != null) {
				getDialog().getWindow().requestFeature(DialogFragment.STYLE_NO_TITLE);
			}
		} catch (NullPointerException ex) {
			
		}

		// Load PagerView layout
		View view = inflater.inflate(R.layout.dialog_fragment_album, container);
	    
		// Must run before initViewPager, because it assigns the pager and the dot list that
		// initViewPager uses.
		initComponents(view);
		initViewPager();

		return view;
	}

    @Override
    public void onDestroy() {
    	if (contentAlbums != null) {
	    	contentAlbums.clear();
	    	contentAlbums = null;
    	}
    	
    	if (dotViews != null) {
	    	dotViews.clear();
	    	dotViews = null;
    	}
    	
    	super.onDestroy();
    }
	
    @Override
    public void onDestroyView() {
    	// Releases the pictures loaded at 200 by 288 while contentAlbums still holds them;
    	// onDestroy clears the list afterwards.
    	PictureUtils.removeContents(pictureLoader, contentAlbums, 200, 288);
    	
        DFA_view_pager = null;
    	DFA_linear_dots = null;

    	super.onDestroyView();
    }

	/**
	 * The adapter for the album contents, one AlbumFragment per content.
	 */
	public class AlbumPagerAdapter extends FragmentStateAdapter {
		
		public AlbumPagerAdapter(Fragment fragment) {
			super(fragment);
		}

		@Override
		public Fragment createFragment(int position) {
			// Reads the outer fragment's list directly, so a position maps to the content at the
			// same index.
			return AlbumFragment.create(contentAlbums.get(position));
		}

		@Override
		public int getItemCount() {
			// Reports no pages once onDestroy has set the list to null.
			if (contentAlbums != null) {
				return contentAlbums.size();
			}
			return 0;
		}
	}
}
