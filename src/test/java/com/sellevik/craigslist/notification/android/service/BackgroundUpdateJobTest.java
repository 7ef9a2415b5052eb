/*
 * Drives the periodic update from end to end. scheduled() asks UpdateService to set its repeating
 * alarm. fire() sends that alarm's pending intent and idles the main looper so the receiver runs,
 * then builds and starts the service the receiver asked for and waits until the end broadcast
 * appears. The tests read the results back from the database, the broadcast actions and the posted
 * status-bar notifications. Each test starts from Jobs.returningUser, a database opened with the
 * second flag set to true, and polling periods stored in the default preferences.
 */
package com.sellevik.craigslist.notification.android.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sellevik.craigslist.notification.android.Jobs;
import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Announce;
import com.sellevik.craigslist.notification.android.models.Notification;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/** The repeating update: alarm, receiver, service, crawl of each search and region, stored posts and notices. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BackgroundUpdateJobTest {
	Application app;
	SQLiteDatabase db;
	AlarmManager am;

	@Before
	public void user() {
		app = RuntimeEnvironment.getApplication();
		Jobs.returningUser(app);
		db = NotificationSQLiteHelper.getWritableDb(app, true);
		am = app.getSystemService(AlarmManager.class);
		// Periods are stored as strings of milliseconds: 1800000 is 30 minutes and 600000 is 10.
		// The first test expects the 1800000 interval, the non-wifi one.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pool_time_nonwifi", "1800000")
				.putString("pool_time_wifi", "600000").commit();
	}

	@After
	public void close() {
		NotificationSQLiteHelper.close(db);
	}

	/**
	 * Regions are joined by '#', so "sfbay#toronto" makes one search over two regions. The tests
	 * then use the id the saved search holds.
	 */
	static Notification search(SQLiteDatabase db, String name, String cat, String regions) {
		Notification n = new Notification();
		n.name = name;
		n.category = cat;
		n.setSerializedRegions(regions);
		n.save(db);
		return n;
	}

	/** Fires the scheduled alarm and runs the service its receiver starts; returns the broadcasts the run sent. */
	List<Intent> fire(ScheduledAlarm alarm) throws Exception {
		// Clearing first means both the await and the returned list see only this run's
		// broadcasts.
		shadowOf(app).clearBroadcastIntents();
		alarm.operation.send();
		// Idling delivers the alarm broadcast to the receiver, which records a started service
		// instead of running it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		// Robolectric does not run a started service by itself, so the service is built here from
		// the recorded intent and given a start command with startId 1.
		Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
		// The run finishes after startCommand returns, so this polls until INTENT_UPDATE_END is
		// among the sent actions.
		Jobs.await(() -> actions().contains(UpdateService.INTENT_UPDATE_END));
		// Copied so that broadcasts sent later cannot change the list the caller holds.
		return new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
	}

	List<String> actions() {
		List<String> result = new ArrayList<String>();
		// Keeps only the app's own actions, those prefixed "craigslist-notifications.", and drops
		// those ending in "_SINGLE", so the checks see the start, update and end actions only. The
		// copy guards against broadcasts added during iteration.
		for (Intent i : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()))
			if (i.getAction() != null && i.getAction().startsWith("craigslist-notifications.")
					&& !i.getAction().endsWith("_SINGLE"))
				result.add(i.getAction());
		return result;
	}

	ScheduledAlarm scheduled() {
		// Each call reschedules, so the result reflects any preference change made since: with
		// is_enabled set to false it gives null.
		UpdateService.schedule(app);
		return shadowOf(am).getNextScheduledAlarm();
	}

	int count(long nid) {
		return Announce.getAllForListing(db, nid).getCount();
	}

	String ticker(int id) {
		// Reads the ticker text of the notification posted under the given id.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id).tickerText.toString();
	}

	@Test
	public void alarmStoresNewPostsOfEveryRegionAndNotifiesThem() throws Exception {
		Notification bike = search(db, "bike", "bik", "sfbay#toronto");
		Notification table = search(db, "table", "fuo", "sfbay");
		table.notificationOpts = 4; // its own alert: the status bar
		table.update(db);

		ScheduledAlarm alarm = scheduled();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// The non-wifi period set in user().
		assertEquals(1800000, alarm.interval);
		fire(alarm);
		// bike spans two regions and gets 5 posts across sfbay and toronto; table gets 1 in sfbay.
		// The combined alert below counts 6 = 5 + 1, and table, because of its own option, also
		// gets an alert whose id is offset by table's id.
		assertEquals(5, count(bike.id));
		assertEquals(1, count(table.id));
		assertEquals(5, Notification.getById(bike.id, db).notReadCount);
		List<String> sent = actions();
		assertEquals(UpdateService.INTENT_UPDATE_START, sent.get(0));
		assertTrue(sent.contains(UpdateService.INTENT_ANNOUNCE_UPDATED));
		assertEquals(UpdateService.INTENT_UPDATE_END, sent.get(sent.size() - 1));
		assertEquals("6 new posts!", ticker(33777123));
		assertEquals("1 new posts!", ticker(33777124 + (int) table.id));

		// nothing new: the feeds answer "not modified", or hold only posts already seen
		fire(scheduled());
		// The second run finds nothing new, so no update broadcast is sent.
		assertFalse(actions().contains(UpdateService.INTENT_ANNOUNCE_UPDATED));
		Notification n = Notification.getById(bike.id, db);
		// With sfbay's last-modified time set to 0, the next crawl asks for the whole sfbay feed
		// again. Its posts are already stored, so none is counted twice.
		n.setLastModifiedTime("sfbay", 0);
		n.update(db);
		// A new toronto post in category bik that only bike matches. bike's count goes from 5 to
		// 6, and the combined ticker reports just this 1 post.
		StandInServer.addPost("post id=2418000001 | region=toronto | sub=tor | cat=bik | title=Tandem bike | ask=900 | body=Two seats.");
		fire(scheduled());
		assertEquals(6, count(bike.id));
		assertEquals(6, Notification.getById(bike.id, db).notReadCount);
		assertEquals("1 new posts!", ticker(33777123));
	}

	@Test
	public void switchedOffUpdatesCancelTheAlarmButAForcedOneStillRuns() throws Exception {
		search(db, "couch", "zip", "sfbay");
		// Any saved search makes schedule set an alarm while updates are enabled.
		assertNotNull(scheduled());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_enabled", false).commit();
		// Turning updates off cancels the alarm, so none is found.
		assertNull(scheduled());

		// The forced schedule sets a one-shot alarm, interval 0, even with updates switched off.
		UpdateService.schedule(app, 20, true);
		ScheduledAlarm forced = shadowOf(am).getNextScheduledAlarm();
		assertEquals(0, forced.interval);
		fire(forced);
		// The forced run still crawls and stores posts, which sends the update broadcast.
		assertTrue(actions().contains(UpdateService.INTENT_ANNOUNCE_UPDATED));
	}

	@Test
	public void roamingWithRoamingUpdatesOffSkipsTheRun() throws Exception {
		Notification n = search(db, "bike", "bik", "sfbay");
		// A connected mobile network that is roaming. Wifi info is removed next, so mobile is the
		// only network.
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		mobile.setRoaming(true);
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_pool_on_roaming_enabled", false).commit();

		// fire still waits for the end broadcast, so the receiver and service start, but the crawl
		// is skipped.
		List<Intent> sent = fire(scheduled());
		assertEquals(0, count(n.id));
		// Because fire waited for INTENT_UPDATE_END, that is the only action sent, with no start
		// action. Its last broadcast carries isUpdateDisabledBecauseOfNetwork set to true.
		assertEquals(1, actions().size());
		assertTrue(sent.get(sent.size() - 1).getBooleanExtra("isUpdateDisabledBecauseOfNetwork", false));
	}
}
