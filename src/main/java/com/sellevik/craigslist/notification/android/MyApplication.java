/*
 * Application subclass that logs start and stop. On low memory it logs the sizes of the
 * notification and thumbnail caches and then empties both. getInstance casts an activity's
 * application to this type, which works only when the manifest names this class as the
 * application.
 */
package com.sellevik.craigslist.notification.android;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.sellevik.android.helper.ThumbLoader;
import com.sellevik.craigslist.notification.android.models.Notification;

public class MyApplication extends Application {

	public static MyApplication getInstance(Activity activity) {
		return (MyApplication) activity.getApplication();
	}

	@Override
	public void onCreate() {
		Log.i("craigsnotifica", "application started");
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		Log.i("craigsnotifica", "application finished");
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		Log.w("craigsnotifica", "LOW MEMORY DETECTED! n["
				+ Notification.cache.size() + "] tl["
				+ ThumbLoader.cache.size() + "]");
		// The sizes are logged before clearing, so the log shows how much was dropped.
		ThumbLoader.cache.clear();
		Notification.cache.clear();
		super.onLowMemory();
	}
}
