/*
 * Warns the UI when the user's account is not activated, either at once or after a configured
 * delay. run first tests the profile state bitmask, and if bit 0x200 is set it posts the
 * activation alert to the handler and shuts down. Otherwise it waits on its own monitor for the
 * configured number of seconds, rechecks the state through UserUtils, posts the alert if the
 * account is still non-activated, and ends. shutdown clears running and wakes that wait early.
 */
package com.m123.chat.android.library.business.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.UserUtils;

public class ActivationAccountCheckThread extends Thread {

    private boolean running = false;
    private Handler handler = null;

    private ActivationAccountCheckThread() {
        setName("activation-account-check");
        setDaemon(true);
    }

    public ActivationAccountCheckThread(Handler handlerUi) {
        this();
        this.handler = handlerUi;
    }

    // sleep
    private void sleep(int time) {
        try {
            synchronized (this) {
                this.wait(1000L * time);
            }
        } catch (InterruptedException e) {
            shutdown();
        }
    }

    // run
    public void run() {

        synchronized (this) {
            running = true;
        }

        // user info
        Manager manager = ChatApplication.getInstance().getManager();
        int profileState = manager.getMyProfileState();
        // A state of 0 is skipped at both checks, so it never produces an alert.
        if(0 != profileState) {
            if ((profileState & 0x200) == 512) {
                Message msgUi = new Message();
                msgUi.what = Constants.NOTIFICATION_ACTIVATION_ALERT_DIALOG;
                msgUi.setData(new Bundle());
                running = false;
                handler.sendMessage(msgUi);
                shutdown();
            }
        }

        // running ?
        if (running) {
            try {
                // If reading the configured delay throws, the wait falls back to 140 seconds.
                sleep(ChatApplication.getInstance().getManager().getConfiguration().getCheckStateAfterConnectionTime());
            } catch (Exception e) {
                // 2 min 20
                sleep(140);
            }
            running = false;

            // user info
            profileState = ChatApplication.getInstance().getManager().getMyProfileState();
            if(0 != profileState) {
                if (UserUtils.isNonActivated(profileState)) {
                    Message msgUi = new Message();
                    msgUi.what = Constants.NOTIFICATION_ACTIVATION_ALERT_DIALOG;
                    msgUi.setData(new Bundle());
                    handler.sendMessage(msgUi);
                }
            }
            shutdown();
        }
    }

    // shutdown
    public void shutdown() {
        synchronized (this) {
            running = false;
            notifyAll();
        }
    }

    @Override
    public synchronized void start() {
        super.start();
        running = true;
    }

}
