/*
 * Hosts two tabs in a FragmentTabHost built from child fragments: a buddy list backed by
 * ContactFragment and a follower list backed by FollowersFragment, each given its type in the
 * TYPE_CONTACT argument. The follower tab is selected first when the manager reports new
 * followers. On resume it sets the activity title and banner, and it clears the picture caches
 * when the back key is released.
 */
package com.m123.chat.android.library.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.view.PictureLoader;

public class ContactTabBarFragment extends Fragment {

    private FragmentTabHost fragmentTabHost;

    private ViewGroup rootView;
    private PictureLoader pictureLoader;
    private Manager manager;
    
    /**
     * The bundle's TYPE_CONTACT is what the tab's fragment reads in onCreate to pick its list.
     */
    private void addTab(int type, String tabTag, int titleId) {
		Bundle bundle = new Bundle();
		bundle.putInt("TYPE_CONTACT", type);

		if (getActivity() == null) {
			return;
		}

		// Only the follower type maps to FollowersFragment; any other type gets ContactFragment.
		if (type == Constants.TYPE_CONTACT_FOLLOWER) {
			fragmentTabHost.addTab(fragmentTabHost.newTabSpec(tabTag)
					.setIndicator(createTabView(getActivity(), getString(titleId))), FollowersFragment.class, bundle);
		}
		else {
			fragmentTabHost.addTab(fragmentTabHost.newTabSpec(tabTag)
					.setIndicator(createTabView(getActivity(), getString(titleId))), ContactFragment.class, bundle);
		}
    }

    private View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_tab_header, null);
        TextView textView = (TextView) view.findViewById(R.id.textViewTitle);
        // The title string is parsed as HTML, so markup in the resource is rendered in the tab
        // header.
        textView.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
        return view;
    }

    public static ContactTabBarFragment newInstance() {
		return new ContactTabBarFragment();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.manager = ChatApplication.getInstance().getManager();
		this.pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = (ViewGroup) inflater.inflate(R.layout.fragment_contact_tab_bar, container, false);
        setHasOptionsMenu(true);
        initTabHost();
        return rootView;
    }

    private void initTabHost() {
		fragmentTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
		if (getActivity() != null) {
			if (fragmentTabHost != null) {
				fragmentTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
			}

			addTab(Constants.TYPE_CONTACT_BUDDY, "favoris", R.string.buddytitle);
			addTab(Constants.TYPE_CONTACT_FOLLOWER, "followers", R.string.followertitle);

			// Tabs are indexed in the order added: 0 is buddies, 1 is followers, so any nonzero
			// new-follower count opens followers.
			int selectedTabId = 0;
			if (manager.getNbNewFollowers() != 0) {
				selectedTabId = 1;
			}
			fragmentTabHost.setCurrentTab(selectedTabId);
		}
    }

    @Override
	public void onDestroyView() {
    	this.rootView = null;
    	this.fragmentTabHost = null;
		super.onDestroyView();
	}
    
	/**
	 * Disables the activity's overflow menu item while this fragment contributes to the options
	 * menu.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (getActivity() != null) {
			((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
		}
		super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
			((MenuActivity) getActivity()).manageBannerAdVisibility();
			getActivity().setTitle(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.contactFragementTitle),
								   HtmlCompat.FROM_HTML_MODE_LEGACY));
		}
		if (getView() != null) {
			getView().setFocusableInTouchMode(true);
			getView().requestFocus();
			// The view takes focus so it receives key events; on back release both caches are
			// cleared, and returning false lets normal back handling proceed.
			getView().setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							pictureLoader.clearAlbumCache();
							pictureLoader.clearPictureCache();
						}
					}
					return false;
				}
			} );
		}
    }
}
