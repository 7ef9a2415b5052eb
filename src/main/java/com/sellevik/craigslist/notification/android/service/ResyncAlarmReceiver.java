/*
 * Relays an alarm broadcast, with all its extras copied, to ResyncService through
 * WakefulIntentService.sendWakefulWork, so the resync work runs as wakeful work.
 */
package com.sellevik.craigslist.notification.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sellevik.android.helper.WakefulIntentService;

public class ResyncAlarmReceiver extends BroadcastReceiver {
	/**
	 * Handle incoming requests to run the auto-sync.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, ResyncService.class);
		service.putExtras(intent);
		WakefulIntentService.sendWakefulWork(context, service);
	}
}
