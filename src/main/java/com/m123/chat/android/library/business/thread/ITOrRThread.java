/*
 * Posts an interstitial refresh message to the UI handler after a set delay, then stays paused
 * until setPause(false) re-arms it. run loops while running, waiting timer seconds and then
 * calling refresh. refresh sends the message and sets pause, so only one message goes out per
 * cycle.
 */
package com.m123.chat.android.library.business.thread;

import android.os.Handler;
import android.os.Message;

import com.m123.chat.android.library.Constants;

public class ITOrRThread extends Thread {

	private volatile boolean running = true;
	private volatile boolean pause = false;
	private Handler handler = null;
	private int timer;
	
	private ITOrRThread() {
		setName("ITOrRThread");
        setDaemon(true);
        timer = 0;
	}
	
	public ITOrRThread(Handler handlerUi, int seconds) {
		this();
		handler = handlerUi;
		
		timer = seconds;
	}

	// sleep
	private void sleep(int time) {
		try {
			synchronized (this) {
				// A timer of 0 still waits one second, and any other value waits that many
				// seconds; for example, 30 waits 30000 ms.
				if(time == 0) {
					this.wait(1000);
				}
				else {
					this.wait(1000L * time);	
				}
			}
		} catch (InterruptedException e) {
			shutdown();
		}
	}

	// refresh
	private void refresh() {
		if (running && !pause && (handler != null)) {
			// Setting pause here is what stops the loop from sending again until the caller
			// unpauses it.
			pause = true;
			
			// action
			Message msgUi = new Message();
			msgUi.what = Constants.NOTIFICATION_REFRESH_INTERSTITIEL;
			handler.sendMessage(msgUi);
		}
	}

	public int getTimer() {
		return timer;
	}

	public boolean isPause() {
		return pause;
	}

	@Override
	public synchronized void run() {
		while (running) {
			if (!pause) {
				sleep(timer);
				refresh();
			}
		}
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	// shutdown
	public void shutdown() {
		running = false;
		pause = true;
	}

	@Override
	public synchronized void start() {
		super.start();
		running = true;
		pause = false;
	}

}
