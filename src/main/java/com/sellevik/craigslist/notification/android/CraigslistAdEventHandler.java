/*
 * Adapts the shared Advertisement component to this app. It supplies the ad server address,
 * request parameters built from the region preference, the announce and the notification, along
 * with animations and the unlock action. When a notification is attached, its extras replace the
 * default ones and ad data is saved by updating that notification's row. Otherwise, and once the
 * last global ad is reached, storage falls back to the base class.
 */
package com.sellevik.craigslist.notification.android;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.sellevik.android.helper.Advertisement;
import com.sellevik.android.helper.GAHelper;
import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Announce;
import com.sellevik.craigslist.notification.android.models.Notification;
import com.sellevik.craigslist.notification.android.models.Region;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

public class CraigslistAdEventHandler extends Advertisement.AdEventHandler {

	public CraigslistAdEventHandler(Activity context,
			Notification notification, Announce announce) {
		super(context);
		this.notification = notification;
		this.announce = announce;
	}

	Notification notification;
	Announce announce;

	@Override
	public String getHost() {
		// Query parameters follow the trailing "?": appendToRequestUrl adds the base class's
		// parameters first, then the ones built here.
		return "http://ads.notifier.example/ads/get/announce.action?";
	}

	@Override
	public int getBackgroundColor() {
		return 0;
	}

	@Override
	public Map<String, String> getExtras(String prefix,
			String globalCachePrefix) {
		// A notification supplies its own extras; the prefixes are used only by the base
		// implementation.
		return notification != null ? notification.getExtras() : super
				.getExtras(prefix, globalCachePrefix);
	}

	@Override
	public boolean isLastGlobalAd(String globalCachePrefix) {
		if (super.isLastGlobalAd(globalCachePrefix)) {
			// Clearing the notification makes getExtras, appendToRequestUrl and persistAdData take
			// the non-notification path for this handler from then on.
			notification = null;
			return true;
		}
		return false;
	}

	@Override
	public void appendToRequestUrl(StringBuilder url) {
		super.appendToRequestUrl(url);
		try {
			if (announce != null) {
				// r is the announce's region; sr, below, is the serialized region list from
				// preferences, encoded as UTF-8.
				url.append("&r=").append(URLEncoder.encode(announce.regionId));
			}
			url.append("&sr=").append(
					URLEncoder.encode(Region
							.getSerializedRegionsFromPreference(this.activity), "utf-8"));
			if (notification != null) {
				// The category goes in as is, while categoryExtras and the name are URL-encoded. q
				// is left out when the notification has no name.
				url.append("&c=").append(notification.category).append("&ce=")
						.append(URLEncoder.encode(notification.categoryExtras));
				if (notification.name != null) {
					url
							.append("&q=")
							.append(URLEncoder.encode(notification.name));
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("craigsnotifica", "Error", e);
		}
	}

	@Override
	public void persistAdData(Map<String, String> dates,
			Map<String, String> ads, String globalCachePrefix,
			boolean isLastGlobalAd) {
		if (notification == null || isLastGlobalAd) {
			super.persistAdData(dates, ads, globalCachePrefix, isLastGlobalAd);
		} else {
			// ad data of a notification is stored with the notification itself
			SQLiteDatabase db = NotificationSQLiteHelper
					.getWritableDb(activity.getApplication());
			// The update runs only when an open database was obtained; close is called in either
			// case.
			if (db != null && db.isOpen()) {
				notification.update(db);
			}
			NotificationSQLiteHelper.close(db);
		}
	}

	/**
	 * Resource ids of the animations for bringing an ad in; animsOut holds those for taking it
	 * out. Both arrays are static and are returned without copying.
	 */
	static final int[] anims = {
		android.R.anim.slide_in_left,
		android.R.anim.fade_in,
		R.anim.grow_from_bottom,
		R.anim.pump_bottom,
		R.anim.pump_top, 
		R.anim.shrink_from_bottomright_to_topleft,
		R.anim.shrink_from_bottomleft_to_topright
	};
	static final int[] animsOut = {
		android.R.anim.slide_out_right,
		android.R.anim.fade_out
	};
	
	@Override
	public ArrayAdapter<String> getUnlockingListArrayAdapter(
			ArrayList<String> captions) {
		return new SimpleRowAdapter(activity, captions);
	}

	@Override
	public int[] getAnimationsIn() {
		return anims;
	}
	
	@Override
	public int[] getAnimationsOut() {
		return animsOut;
	}
	
	
	@Override
	public void showUnlockDefaultAction(GAHelper ga) {
		// Opens the store page for the unlock. If no app handles market: URIs, startActivity
		// throws, and the catch logs a separate event and shows a toast instead.
		try {
			ga.trackClick("menu-donate");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent
					.setData(Uri
							.parse("market://details?id=com.sellevik.craigsnotifica.android&referrer=utm_source%3Dcraigsnotifica%26utm_medium%3Dbanner%26utm_campaign%3Dcraigsnotifica_unlock%26utm_term%3Dremove_ads%26utm_content%3Dcraigsnotifica_remove_ads_menu"));
			activity.startActivity(intent);
		} catch (Throwable t) {
			ga.trackClick("menu-donate-nomarket");
			Toast.makeText(activity,
					"No google market installed. Use paypal from the site.",
					Toast.LENGTH_LONG).show();
			Log.e("craigsnotifica", "error on donation: ", t);
		}
	}
}
