/*
 * Shows a web page inside the app from URL, title and analytics screen name arguments, with
 * JavaScript enabled. A custom WebViewClient keeps links that match the host string checked below
 * inside the WebView and hands every other link to an external app through ACTION_VIEW. While
 * shown, it disables the overflow menu and reports its screen name and title to MenuActivity on
 * resume.
 */
package com.m123.chat.android.library.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;

/**
 * WebViewFragment to display any webpages in app
 */
public class WebViewFragment extends Fragment {

	private static final String ARG_URL = "ARG_URL";
	private static final String ARG_TITLE = "ARG_TITLE";
	private static final String ARG_ANALYTICS_SCREEN_NAME = "ARG_ANALYTICS_SCREEN_NAME";

	private String url;
	private String title;
	private String analyticsScreenName;

	/**
	 * The arguments go in a Bundle so onCreate can read them back when the fragment is recreated.
	 */
	public static WebViewFragment newInstance(final String url, final String title, final String analyticsScreenName) {
		final WebViewFragment wVFragment = new WebViewFragment();

		final Bundle args = new Bundle();
		args.putString(ARG_URL, url);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_ANALYTICS_SCREEN_NAME, analyticsScreenName);
		wVFragment.setArguments(args);

		return wVFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			url = getArguments().getString(ARG_URL);
			title = getArguments().getString(ARG_TITLE);
			analyticsScreenName = getArguments().getString(ARG_ANALYTICS_SCREEN_NAME);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		final ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_web_view, container, false);
		final WebView webView = viewGroup.findViewById(R.id.webview);

		// Enable javascript
		webView.getSettings().setJavaScriptEnabled(true);

		// Set new client for external url
		webView.setWebViewClient(new WebViewClientImpl(this));

		// Loading url
		webView.loadUrl(url);

		// Makes onPrepareOptionsMenu run so the overflow item gets disabled.
		setHasOptionsMenu(true);
		return viewGroup;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The cast assumes the host activity is a MenuActivity.
		if (getActivity() != null) {
			((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			((MenuActivity) getActivity()).onResumeFragment(analyticsScreenName, title, false);
		}
	}

	/**
	 * Holds the fragment only to start external activities from it.
	 */
	public static class WebViewClientImpl extends WebViewClient {

		private final Fragment fragment;

		public WebViewClientImpl(final Fragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load the URL itself. The match is a plain substring
			// test, so the string anywhere in the URL, even in a query, keeps it inside.
			if (url.contains("tchatche.com")) {
				return false;
			}

			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				fragment.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No installed app handles this URL; stay on the current page.
			}
			// Returning true stops the WebView from loading the URL, whether or not an external
			// app was found.
			return true;
		}
	}
}
