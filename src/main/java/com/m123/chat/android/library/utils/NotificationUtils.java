package com.m123.chat.android.library.utils;

import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

/**
 * Keeps the server registration of the Firebase Messaging token in line with the notification
 * setting of the device.
 */
public class NotificationUtils {

    /**
     * With notifications enabled, the current token is sent to the server. With notifications
     * disabled, the token is removed from the server, but only when one was registered, which the
     * saved token preference tells. The server calls run on a new thread.
     */
    public static void manageNotifications() {
        final Manager manager = ChatApplication.getInstance().getManager();
        boolean notificationsEnabled = NotificationManagerCompat.from(ChatApplication.getContext()).areNotificationsEnabled();

        if (notificationsEnabled) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    final String token = task.getResult();
                    if (!TextUtils.isEmpty(token)) {
                        new Thread(() -> manager.sendFCMRegistrationTokenToServer(token)).start();
                    }
                }
            });
        } else {
            AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
            if (!TextUtils.isEmpty(appPreferences.getStringPrefs("PREFERENCES_NOTIFICATIONS_TOKEN_ID"))) {
                new Thread(() -> manager.sendFCMRegistrationTokenToServer(null)).start();
            }
        }
    }

}
