/*
 * Stand-in for the ad network SDK's banner view (outside code, not served by any registry). No
 * ad service is reachable here: the view stays empty and loadAd only logs the request.
 */
package com.google.ads;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {
	final AdSize adSize;
	final String adUnitId;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adSize = adSize;
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		Log.i("AdView", "ad request for " + adUnitId + " (" + adSize + "): " + request);
	}
}
