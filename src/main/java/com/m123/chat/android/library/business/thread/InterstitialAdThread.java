package com.m123.chat.android.library.business.thread;

import android.os.Handler;
import android.os.Message;

import com.m123.chat.android.library.Constants;

public class InterstitialAdThread extends Thread {

	private volatile boolean running;
	private volatile boolean pause;
	private Handler handler;
	private int timer;

	private InterstitialAdThread() {
		this.running = true;
		this.pause = false;
		this.handler = null;
		this.timer = 0;
		setName("interstitial-ad");
		setDaemon(true);
	}

	public InterstitialAdThread(Handler handler, int timer) {
        this();
        this.handler = handler;
        this.timer = timer;
    }

	@Override
	public synchronized void start() {
		super.start();
		this.running = true;
		this.pause = false;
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

	/**
	 * Send through the message regarding the refresh of the different data.
	 */
	private void refresh() {
		if (running) {
			if (pause == false) {// Ensure that is not in pause (Thread was shut down).
				// Pausing after each send yields one message per interval until setPause(false)
				// resumes.
				pause = true;

				Message message = new Message();
				message.what = Constants.NOTIFICATION_REFRESH_INTERSTITIEL;
				handler.sendMessage(message);
			}
		}
	}

	private void sleep(int sec) {
		try {
			// Timer is in seconds; 0 falls back to one second, and 30 waits 30000 ms.
			if (sec == 0) {
				wait(1000);
			} else {
				wait(1000 * sec);
			}
		} catch (InterruptedException e) {
			// An interrupt ends the loop without sending.
			shutdown();
		}
	}

	/**
	 * Stop and pause flag to true to prevent thread from running.
	 */
	public void shutdown() {
		running = false;
		pause = true;
	}

	public boolean isPause() {
		return pause;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	public int getTimer() {
		return timer;
	}
}
