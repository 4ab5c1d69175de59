/*
 * Reports network state through ConnectivityManager: whether a connected active network exists,
 * whether a VPN transport is up, and whether the active private DNS host is on a given blacklist.
 * isForbiddenDNS calls isConnectedAndAvailable, so a DNS check on an offline device shows the
 * no-internet alert and returns false.
 */
package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;

import java.util.List;
import java.util.Objects;

public class ConnectivityUtils {

	/**
	 * The activity only decides whether an alert is shown; the connectivity service comes from the
	 * application instance.
	 */
	public static boolean isConnectedAndAvailable(Activity activity) {		
		boolean isConnected = false;
		
		ConnectivityManager connectivityManager = (ConnectivityManager) ChatApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			// compareTo equal to 0 means the state is exactly CONNECTED, so CONNECTING or
			// SUSPENDED counts as offline.
			if (activeNetworkInfo != null && activeNetworkInfo.getState().compareTo(NetworkInfo.State.CONNECTED) == 0) {
				isConnected = true;
			}
		}
		if (!isConnected && activity != null )
			ViewUtils.alert(ChatApplication.getInstance().getResources().getString(R.string.noInternetAccessExplanation));
		return isConnected;
	}

	public static boolean isForbiddenDNS(Activity activity, List<String> dnsBlacklist) {
		// A null or empty blacklist returns false before connectivity is checked; private DNS
		// properties need API 28 (P) or later.
		if (dnsBlacklist != null && !dnsBlacklist.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isConnectedAndAvailable(activity)) {
			ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				String privateDnsServerName = null;
				boolean isPrivateDnsActive = false;
				try {
					// Null link properties throw here and are caught, leaving the server name
					// null, so the method returns false.
					privateDnsServerName = Objects.requireNonNull(connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork())).getPrivateDnsServerName();
					isPrivateDnsActive = Objects.requireNonNull(connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork())).isPrivateDnsActive(); // also true in automatic mode, so the server name is checked too
				} catch (NullPointerException ignored) {
				}
				if (!TextUtils.isEmpty(privateDnsServerName) && isPrivateDnsActive) {
					// List.contains uses exact, case-sensitive string equality against the
					// configured names.
					return dnsBlacklist.contains(privateDnsServerName);
				}
			}

		}
		return false;
	}


	/**
	 * Tries the active network's capabilities first, then the legacy TYPE_VPN network info; either
	 * one reporting a VPN returns true.
	 */
	public static boolean isVPNConnectionActivated(Activity activity){
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm != null){
			NetworkCapabilities   capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
			if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
				return true;
			}
			NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
			if (info != null && info.isConnected()) {
				return true;
			}
		}
		return false;
	}

}
