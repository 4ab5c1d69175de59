/*
 * Keeps the online status of each dialog's other user current in the background. Each pass copies
 * the manager's dialogs, looks up every other user by persistent id, and writes the connected flag
 * back into the manager's dialog. It then waits before the next pass. shutdown stops the loop and
 * interrupts any wait in progress.
 */
package com.m123.chat.android.library.business.thread;

import android.text.TextUtils;

import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;

import java.util.Hashtable;
import java.util.Map;

public class UserConnectedStatusThread extends Thread {
    private volatile boolean running = true;
    private Manager manager;

    public UserConnectedStatusThread() {
        setName("users-status-update");
        setDaemon(true);
        manager = ChatApplication.getInstance().getManager();
    }

    private void sleepSafely(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                // Iterates over a copy, so dialogs that the manager adds or removes during a pass
                // do not disturb this loop.
                Hashtable<String, Dialog> dialogs = new Hashtable<>(manager.getDialogs());

                if (!dialogs.isEmpty()) {
                    for (Map.Entry<String, Dialog> entry : dialogs.entrySet()) {
                        if (!running) break;

                        Dialog dialog = entry.getValue();
                        if (dialog != null) {
                            User otherUser = dialog.getOtherUser();
                            if (otherUser != null) {
                                String persistentId = otherUser.getPersistentId();
                                if (!TextUtils.isEmpty(persistentId)) {
                                    User connectedUser = manager.getUserToLive(persistentId);
                                    // A user that the manager does not return is marked as
                                    // disconnected.
                                    otherUser.setConnected(connectedUser != null && connectedUser.getConnected());
                                    Dialog dialogFromManager = manager.getDialog(entry.getKey());
                                    if (dialogFromManager != null) {
                                        dialogFromManager.setOtherUser(otherUser);
                                        manager.addDialog(persistentId, dialogFromManager);
                                    }
                                }
                            }
                        }
                        // One second between users spreads out the lookups; with 20 dialogs, a
                        // pass takes about 20 seconds plus the 30-second pause.
                        sleepSafely(1000);
                    }
                }

                if (running) {
                    // With more than 50 dialogs the pause is 60 seconds; otherwise it is 30
                    // seconds.
                    sleepSafely(dialogs.size() > 50 ? 60000 : 30000);
                }

            } catch (Exception e) {
                if (running) {
                    sleepSafely(60000);
                }
            }
        }
    }

    public void shutdown() {
        running = false;
        // The interrupt cuts short a sleep in sleepSafely, which swallows it; the loop then sees
        // running false and exits.
        interrupt();
    }
}
