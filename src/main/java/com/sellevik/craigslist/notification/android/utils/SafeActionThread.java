package com.sellevik.craigslist.notification.android.utils;

import android.util.Log;

/**
 * A thread whose failures are logged instead of taking the process down.
 */
public class SafeActionThread extends Thread {

	public SafeActionThread(Runnable action) {
		super(action);
	}

	@Override
	public void run() {
		try {
			super.run();
		} catch (Throwable t) {
			Log.e("craigsnotifica", "Error in action thread", t);
		}
	}
}
