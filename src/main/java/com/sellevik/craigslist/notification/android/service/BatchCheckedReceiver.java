package com.sellevik.craigslist.notification.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sellevik.android.helper.WakefulIntentService;

/**
 * Fired by the one-shot alarm of BatchCheckedService.execute; runs the batch as wakeful work.
 */
public class BatchCheckedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		WakefulIntentService.sendWakefulWork(context, BatchCheckedService.class);
	}
}
