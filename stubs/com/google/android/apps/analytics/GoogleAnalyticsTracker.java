/*
 * Stand-in for the mobile analytics SDK's tracker (outside code, not served by any registry).
 * Nothing is sent anywhere: each call is logged, and dispatch logs how many hits it drops.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	static final String TAG = "GoogleAnalyticsTracker";
	private static GoogleAnalyticsTracker instance;

	String accountId;
	boolean debug;
	int pending;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null) instance = new GoogleAnalyticsTracker();
		return instance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
		pending = 0;
		Log.i(TAG, "session started for " + accountId + ", dispatch every " + dispatchPeriod + "s");
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void stopSession() {
		Log.i(TAG, "session stopped for " + accountId);
		accountId = null;
	}

	public void setCustomVar(int index, String name, String value, int scope) {
		log("custom var " + index + " " + name + "=" + value + " scope " + scope);
	}

	public void trackEvent(String category, String action, String label, int value) {
		pending++;
		log("event " + category + "/" + action + "/" + label + " " + value);
	}

	public void trackPageView(String page) {
		pending++;
		log("page view " + page);
	}

	public void dispatch() {
		log("dispatch: " + pending + " hits dropped, no analytics service here");
		pending = 0;
	}

	void log(String msg) {
		if (debug) Log.d(TAG, msg);
		else Log.v(TAG, msg);
	}
}
