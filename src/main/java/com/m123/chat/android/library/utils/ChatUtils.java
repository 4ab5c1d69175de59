/*
 * Decides whether the device may enter the chat by running checks in a fixed order: activity-name
 * shortcut, VPN, forbidden private DNS, blocked mobile identifier, blocked IP address, then
 * country. Each check runs only while arg1 is still 0, so the first code set ends the chain, and
 * the Message is returned to the caller rather than sent.
 */
package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Message;
import android.text.TextUtils;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

import timber.log.Timber;

public class ChatUtils {
    // arg1 result codes: 0 = not decided yet, 202 = authorized, 153 = VPN, 154 = forbidden private DNS,
    // 159 = mobile id blocked, 155 = IP address blocked, 156 = country not allowed
    public  static Message checkChatAccessAuthorized(Activity activity, String currentActivityName ) {
        // arg1 starts at 0; each later block tests for 0 to decide whether it still has to run.
        Message messageReturn = new Message();

        Manager manager = ChatApplication.getInstance().getManager();

        // A case-insensitive match on this name marks access as done and skips all remaining
        // checks.
        if (!TextUtils.isEmpty(currentActivityName) && currentActivityName.equalsIgnoreCase("gappcheck")) {
            messageReturn.arg1 = Constants.HANDLER_MSG_TYPE_DONE_CHAT_ACCESS;
        }

        if (messageReturn.arg1 == 0) {
            // check VPN
            boolean isVpnEnabled = com.m123.chat.android.library.utils.ConnectivityUtils.isVPNConnectionActivated(activity);
            if (isVpnEnabled) {
                messageReturn.arg1 = Constants.HANDLER_MSG_TYPE_ERR_VPN_CONNECTION_ACTIVATED;
            } else {
                // The DNS check is skipped when the Manager has no configuration loaded yet.
                if (manager.getConfiguration() != null && com.m123.chat.android.library.utils.ConnectivityUtils.isForbiddenDNS(activity, manager.getConfiguration().getDnsBlacklist())) {
                    messageReturn.arg1 = Constants.HANDLER_MSG_TYPE_ERR_DNS_FORBIDDEN;
                }
            }
        }

        if (messageReturn.arg1 == 0) {
            // Any exception leaves arg1 at 0, so the IP check still runs; an empty identifier also
            // skips this check.
            try {
                String mobileIdentifier = MobileUtils.getMobileIdentifier();
                if(!TextUtils.isEmpty(mobileIdentifier)) {
                    boolean isMobileIdBlocked = manager.isIPAddressOrMobileIdBlocked(mobileIdentifier);
                    messageReturn.arg1 = isMobileIdBlocked ? Constants.HANDLER_MSG_TYPE_ERR_MOBILE_ID_BLOCKED : 0;
                    if (isMobileIdBlocked == false) {
                        // An unblocked result clears the stored appeal flag for the mobile
                        // identifier.
                        new AppPreferences(ChatApplication.getContext()).setBooleanPrefs("PREFS_APPEAL_MOBILEID", false);
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (messageReturn.arg1 == 0) {
            try {
                boolean isIPBlocked = manager.isIPAddressOrMobileIdBlocked();
                messageReturn.arg1 = isIPBlocked ? Constants.HANDLER_MSG_TYPE_ERR_ADDRESS_IP_BLOCKED : 0;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (messageReturn.arg1 == 0) {
            // check country
            try {

                // The location is refreshed before the redirect lookup in this order.
                manager.refreshLocation((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
                String[] result = manager.getUrlRedirectIfNotAllowed();
                // Only a result of exactly two strings means a redirect; they are joined as
                // "first,second" in obj. Null or any other length grants access.
                if (result != null && result.length == 2) {
                    messageReturn.arg1 = Constants.HANDLER_MSG_TYPE_ERR_REDIRECT_GOOGLE_PLAY;
                    messageReturn.obj = result[0] + "," + result[1];
                } else {
                    messageReturn.arg1 = Constants.HANDLER_MSG_TYPE_DONE_CHAT_ACCESS;
                }

            } catch (Exception e) {
                Timber.e("error on checkCountryAuthorized(): %s", e.getMessage());
                e.printStackTrace();
                // An error in the country check grants access instead of blocking.
                messageReturn.arg1 = Constants.HANDLER_MSG_TYPE_DONE_CHAT_ACCESS;
            }
        }
        return messageReturn;
    }

}
