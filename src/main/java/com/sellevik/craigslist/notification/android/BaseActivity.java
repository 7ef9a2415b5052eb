/*
 * Base screen that loads an ad into the layout's R.id.ads container on resume. Subclasses opt in
 * by overriding isDefaultAdsEnabled, and can supply the notification, announce and ad position
 * that the ad request uses. The Advertisement is created on a worker thread the first time and
 * reused afterwards, with the open and first-visit flags copied into it before each refresh.
 */
package com.sellevik.craigslist.notification.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;

import com.sellevik.android.helper.Advertisement;
import com.sellevik.android.helper.GAHelper;
import com.sellevik.android.helper.WebViewHelper;
import com.sellevik.craigslist.notification.android.models.Announce;
import com.sellevik.craigslist.notification.android.models.Notification;

public class BaseActivity extends Activity {
	protected GAHelper ga;
	/**
	 * Copied into the Advertisement before every refresh; no code here sets these flags.
	 */
	protected boolean isOpen;
	protected boolean isFirstVisit;
	Advertisement ad;
	Thread adThread;
	boolean hasBeenResumed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected boolean isDefaultAdsEnabled() {
		return false;
	}

	@Override
	protected void onResume() {
		// Only subclasses that enable default ads get them here: hasBeenResumed is set inside this
		// branch alone, so the others, which load their own ad on each resume, get no second one.
		if (isDefaultAdsEnabled() || hasBeenResumed) {
			this.handleAds();
			hasBeenResumed = true;
		}
		super.onResume();
	}

	/**
	 * Returns this typed as BaseActivity, for use inside the anonymous Runnable, where "this" is
	 * the Runnable.
	 */
	public BaseActivity getActivity() {
		return this;
	}

	/**
	 * Returns null here, so the ad handler gets no notification unless a subclass overrides this.
	 */
	public Notification getNotification() {
		return null;
	}

	/**
	 * Returns null here as well; a subclass supplies the announce whose region goes into the ad
	 * request.
	 */
	public Announce getAnnounce() {
		return null;
	}

	public GAHelper getAnalytics() {
		return ga;
	}

	public String getAdPosition() {
		return "default";
	}

	public void handleAds() {
		LinearLayout adView = (LinearLayout) findViewById(R.id.ads);
		this.handleAds(this.getAdPosition(), adView);
	}

	protected void handleAds(final String position, final LinearLayout adView) {
		// Layouts without an R.id.ads view get no ad and start no thread.
		if (adView != null) {
			// new Handler() binds to the calling thread's Looper, which is the UI thread when this
			// runs from onResume, so the Advertisement can post UI work back through it.
			final Handler adHandler = new Handler();
			final String userAgent = WebViewHelper
					.getUserAgentString(getActivity());
			// the ad is fetched off the UI thread
			adThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (ad == null) {
							ad = new Advertisement(getActivity(),
									getAnalytics(), adHandler,
									new CraigslistAdEventHandler(getActivity(),
											getNotification(), getAnnounce()));
						}
						ad.isOpen = isOpen;
						ad.isFirstVisit = isFirstVisit;
						ad.refresh(position, userAgent, "sdkable");
						ad.setupAdBrowserContainer(adView);
					} catch (Exception e) {
						Log.e("craigsnotifica", "Error laoding ad", e);
					}
				}
			});
			adThread.start();
		}
	}
}
