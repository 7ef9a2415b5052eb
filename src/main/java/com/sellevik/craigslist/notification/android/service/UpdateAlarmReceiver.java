/*
 * Handles the update alarm. If background updates are off in preferences, it cancels the repeating
 * alarm. It starts UpdateService as wakeful work when updates are on, or when the intent carries
 * isForcing, which UpdateService.schedule sets on its one-shot forced alarm.
 */
package com.sellevik.craigslist.notification.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sellevik.android.helper.WakefulIntentService;
import com.sellevik.craigslist.notification.android.utils.PreferencesHelper;

public class UpdateAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		PreferencesHelper helper = new PreferencesHelper(context);
		boolean isEnabled = helper.isBackgroundUpdatesEnabled();
		
		if (!isEnabled){
			UpdateService.cancel(context);
		}
		
		boolean isForcing = intent.getBooleanExtra("isForcing", false);
		if (isForcing){
			Log.w("craigsnotifica", "Forcing to execute update");
		}
		
		if (isEnabled || isForcing){
			WakefulIntentService.sendWakefulWork(context, UpdateService.class);
		}
	}
}
