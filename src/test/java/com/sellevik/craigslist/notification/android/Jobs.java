package com.sellevik.craigslist.notification.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sellevik.android.helper.PackageHelper;
import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Notification;

import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.Callable;

import standin.StandInServer;

/** What the job tests share: the stand-in server as proxy, a returning user, and waiting for the app's threads. */
public final class Jobs {

	private Jobs() {
	}

	/**
	 * The stand-in server as the proxy, room on the data partition, a user who has run the app before,
	 * and the database of this test (the app keeps its connection and its searches in static fields, which
	 * outlive a test).
	 */
	public static void returningUser(Context ctx) {
		NotificationSQLiteHelper.instance = null;
		Notification.cache.clear();
		StandInServer.useAsProxy();
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("uid", "test-user")
				.putString("appVersion", PackageHelper.getVersion(ctx)).commit();
	}

	/** Runs the main looper and waits (20 s at most) until the condition holds, as the app's threads finish. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
