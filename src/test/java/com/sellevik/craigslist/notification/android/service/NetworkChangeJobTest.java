/*
 * Sends the system connectivity broadcast and reads the alarm that the app's receiver schedules in
 * response. change() marks the wifi network as connected or disconnected, broadcasts
 * CONNECTIVITY_ACTION and idles the main looper so the receiver runs. It then returns the next
 * scheduled alarm and cancels it, so each change starts with no alarm pending. The receiver stores
 * the network state in the "app_network_state" preference, which these tests expect to be "wifi"
 * or "local".
 */
package com.sellevik.craigslist.notification.android.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The system's connectivity broadcast reaches the receiver of the manifest, which keeps the state and reschedules. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NetworkChangeJobTest {
	Application app;
	SharedPreferences prefs;
	AlarmManager am;

	@Before
	public void prefs() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("pool_time_nonwifi", "1800000").putString("pool_time_wifi", "600000").commit();
		am = app.getSystemService(AlarmManager.class);
	}

	ScheduledAlarm change(boolean isWifi) {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, isWifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		ScheduledAlarm a = shadowOf(am).getNextScheduledAlarm();
		// Cancelling the alarm means a later null shows that the change scheduled nothing new.
		if (a != null)
			am.cancel(a.operation);
		return a;
	}

	@Test
	public void aRealChangeIsStoredAndReschedulesWithThePeriodOfTheNewNetwork() {
		// The last update was 200000 ms ago and the wifi period is 600000, so the next poll is due
		// in about 400000 ms. The test allows down to 390000 because time passes between writing
		// the preference and reading the alarm.
		prefs.edit().putLong("last_global_update", System.currentTimeMillis() - 200000).commit();
		ScheduledAlarm wifi = change(true);
		assertEquals("wifi", prefs.getString("app_network_state", null));
		assertEquals(600000, wifi.interval);
		long delay = wifi.triggerAtTime - SystemClock.elapsedRealtime();
		assertTrue(delay > 390000 && delay <= 400000);

		// The same state a second time schedules no alarm.
		assertNull(change(true));

		// Disconnected wifi is stored as "local" and uses the 1800000 non-wifi period.
		ScheduledAlarm mobile = change(false);
		assertEquals("local", prefs.getString("app_network_state", null));
		assertEquals(1800000, mobile.interval);
	}

	@Test
	public void anOverduePollRunsAMinuteAfterTheChange() {
		// This test stores no last_global_update, so a poll is overdue and the alarm fires 60000
		// ms after the change.
		ScheduledAlarm a = change(true);
		assertEquals(60000, a.triggerAtTime - SystemClock.elapsedRealtime());
	}
}
