/*
 * Turns the device's current connectivity into a state string and decides whether background
 * updates may run. On a connectivity broadcast, onReceive compares the new state with the one
 * stored in preferences. When the state really changed, it stores the new one and schedules
 * UpdateService, timed from the last global update and the Wi-Fi or non-Wi-Fi interval.
 * isUpdaterEnabled reuses getNetworkState to permit updates on Wi-Fi and local networks, and on
 * roaming only when the preference allows.
 */
package com.sellevik.craigslist.notification.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;

import com.sellevik.android.helper.SharedPreferencesCompat;
import com.sellevik.craigslist.notification.android.utils.PreferencesHelper;

/**
 * Detects network changes and schedules an update if fine. 
 * Since it can fire multiple times, we keep the previous networkState
 * in the preferences so we can detect when there was a real network state change.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
	
	/**
	 * Class comment covers the repeat-firing logic. The new state is saved before anything else,
	 * so the next broadcast compares against it.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("craigsnotifica",
				"NetworkChangeReceiver -> arrived " + intent.getAction());

		PreferencesHelper prefs = new PreferencesHelper(context);
		String networkState = prefs.getNetworkState();
		String newNetworkState = getNetworkState(context);
		if(!newNetworkState.equals(networkState)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("app_network_state", newNetworkState);
			SharedPreferencesCompat.apply(editor);
			Log.i("craigsnotifica",
					"Network changed from '"+networkState+"' to '"
				+ newNetworkState + "'");
			// Losing connectivity records the state but schedules nothing.
			if("unknown".equals(newNetworkState)) {
				return;
			}
			long nowTime = System.currentTimeMillis();
			long lastUpdateTime = prefs.getLastGlobalUpdate();
			int poolTime = prefs.getPoolTimeNonWifi();
			if("wifi".equals(newNetworkState)) {
				poolTime = prefs.getPoolTimeWifi();
			}
			
			// poolTime is compared with a millisecond difference. If the interval has already
			// passed, the refresh runs in 60 s; otherwise it runs when the interval ends. For
			// example, with an interval of 1,800,000 and the last update 600,000 ago, the delay is
			// 1,200,000.
			long delayed = nowTime - lastUpdateTime;
			if(delayed >= poolTime) {
				delayed = 60*1000;
			} else {
				delayed = poolTime - delayed;
			}
			Log.i("craigsnotifica", 
					"Network changed. Scheduling next refresh with delay["+delayed+"]");
			UpdateService.schedule(context, delayed);
		}
	}
	
	public static String getNetworkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		String newNetworkState = "unknown";
		
		if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
				&& cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
						.isConnectedOrConnecting()) {
			newNetworkState = "wifi";
		} else if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
				&& cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
						.isConnectedOrConnecting()) {
			if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming()) {
				newNetworkState = "roaming";
			} else {
				newNetworkState = "local";
			}
		} else if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) != null
				&& cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX)
						.isConnectedOrConnecting()) {
			if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX)
					.isRoaming()) {
				newNetworkState = "roaming_4g";
			} else {
				newNetworkState = "local_4g";
			}
		} else {
			// Fallback scan of network type ids 0 to 99; the first connected or connecting type
			// wins. The warning is logged for every state reached here, including "unknown".
			for (int i = 0; i < 100; i++) {
				if (cm.getNetworkInfo(i) != null
						&& cm.getNetworkInfo(i).isConnectedOrConnecting()) {
					if (cm.getNetworkInfo(i).isRoaming()) {
						newNetworkState = "roaming_unknown";
					} else {
						newNetworkState = "local_unknown";
					}
					break;
				}
			}
			Log.w("craigsnotifica",
					"NetworkChangeReceiver -> " + newNetworkState + " network state!");
		}
		return newNetworkState;
	}

	public static NetworkState isUpdaterEnabled(Context ctx,
			PreferencesHelper prefs) {
		String newNetworkState = getNetworkState(ctx);
		boolean isUpdateEnabled = false;
		// "unknown" leaves updates disabled; roaming states depend on the user's preference.
		if ("wifi".equals(newNetworkState)) {
			isUpdateEnabled = true;
		} else if (newNetworkState.startsWith("local")) {
			isUpdateEnabled = true;
		} else if (newNetworkState.startsWith("roaming")) {
			isUpdateEnabled = prefs.isPoolOnRoamingEnabled();
		}
		NetworkState state = new NetworkState();
		state.isEnabled = isUpdateEnabled;
		state.state = newNetworkState;
		return state;
	}

	public static class NetworkState {
		public boolean isEnabled;
		public String state;
	}
}
