/*
 * Runs each batch action the way the app starts it. BatchCheckedService.execute schedules an
 * alarm, sending the alarm's pending intent reaches the receiver on the main looper, and the
 * service that receiver records is built and started by hand. run() waits for the service's
 * refresh broadcast. It then clears Notification.cache so later getById calls read the database
 * rather than objects cached during the run. Before each test, data() sets up two searches in
 * sfbay: bike with two unread posts and table with one.
 */
package com.sellevik.craigslist.notification.android.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.sellevik.craigslist.notification.android.Jobs;
import com.sellevik.craigslist.notification.android.PostListJobsTest;
import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Announce;
import com.sellevik.craigslist.notification.android.models.Notification;

import java.util.ArrayList;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The batch actions on whole searches, each through BatchCheckedService.execute, its alarm and receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BatchActionsJobTest {
	Application app;
	SQLiteDatabase db;
	/**
	 * Set by data() before each test; each search's notReadCount equals its number of posts.
	 */
	Notification bike, table;

	@Before
	public void data() {
		app = RuntimeEnvironment.getApplication();
		Jobs.returningUser(app);
		db = NotificationSQLiteHelper.getWritableDb(app, true);
		bike = search("bike", "sfc/bik/2410000001", "eby/bik/2410000002");
		table = search("table", "sfc/fuo/2410000005");
	}

	@After
	public void close() {
		NotificationSQLiteHelper.close(db);
	}

	/**
	 * Stores each path as a post through PostListJobsTest.post, then sets the search's
	 * notReadCount to the number of paths, 2 for bike.
	 */
	Notification search(String name, String... paths) {
		Notification n = new Notification();
		n.name = name;
		n.setSerializedRegions("sfbay");
		n.save(db);
		for (String p : paths) {
			PostListJobsTest.post(db, n.id, p, 0, 0, p);
		}
		n.notReadCount = paths.length;
		n.update(db);
		return n;
	}

	/** Runs one action as the app starts it, and waits for the service's refresh broadcast. */
	Intent run(int action, Notification... searches) throws Exception {
		// Collects the ids to act on. The actions over all searches (all-read, save and load) are
		// run with no searches, which gives an empty set.
		HashSet<Long> ids = new HashSet<Long>();
		for (Notification n : searches)
			ids.add(n.id);
		shadowOf(app).clearBroadcastIntents();
		BatchCheckedService.execute(app, null, ids, action);
		// Fires the scheduled alarm at once instead of waiting for its trigger time.
		shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		// The service is built from the recorded intent and started by hand, since Robolectric
		// does not run it by itself.
		Robolectric.buildService(BatchCheckedService.class, service).create().startCommand(0, 1);
		// Polls until the service's refresh broadcast appears.
		Jobs.await(() -> refresh() != null);
		synchronized (BatchCheckedService.class) {
			// the service may send its refresh before its last writes: this waits for them
		}
		// Without this, getById could return objects cached before the run instead of the rows the
		// service wrote.
		Notification.cache.clear();
		return refresh();
	}

	Intent refresh() {
		// Returns the first broadcast with BatchCheckedService.INTENT_NAME, or null until the
		// service has sent one, which is what the await polls for.
		for (Intent i : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()))
			if (BatchCheckedService.INTENT_NAME.equals(i.getAction()))
				return i;
		return null;
	}

	int unread(Notification n) {
		// Counted from the stored posts, so the tests check both this count and the search's
		// stored notReadCount.
		return Announce.getNotReadCount(n.id, db);
	}

	@Test
	public void marksOneSomeOrAllSearchesRead() throws Exception {
		// Only bike is marked read; table keeps its 1 unread post.
		run(BatchCheckedService.MARK_AS_READ_NOTIFICATION, bike);
		assertEquals(0, unread(bike));
		assertEquals(0, Notification.getById(bike.id, db).notReadCount);
		assertEquals(1, unread(table));

		// NOTIFICATION_READ gives the same result for table.
		run(BatchCheckedService.NOTIFICATION_READ, table);
		assertEquals(0, unread(table));
		assertEquals(0, Notification.getById(table.id, db).notReadCount);

		// chair is created after data(), so the all-read action has to reach searches that are not
		// named in any id set.
		Notification chair = search("chair", "sfc/fuo/2410000017");
		run(BatchCheckedService.NOTIFICATION_ALL_READ);
		assertEquals(0, unread(chair));
		assertEquals(0, Notification.getById(chair.id, db).notReadCount);
	}

	@Test
	public void cleansOrDeletesSearches() throws Exception {
		// Clean removes a search's posts but keeps the search itself, and its refresh broadcast
		// has closeWindow set to true.
		Intent done = run(BatchCheckedService.NOTIFICATION_CLEAN, bike);
		assertTrue(done.getBooleanExtra("closeWindow", false));
		assertEquals(0, Announce.getAllForListing(db, bike.id).getCount());
		assertNotNull(Notification.getById(bike.id, db));

		// Delete removes both the search and its posts.
		run(BatchCheckedService.NOTIFICATION_DELETE, table);
		assertNull(Notification.getById(table.id, db));
		assertEquals(0, Announce.getAllForListing(db, table.id).getCount());
	}

	@Test
	public void backupAndRestoreTheSearchesFile() throws Exception {
		// A non-default option value, to check that it survives the save and load.
		table.notificationOpts = 8;
		table.update(db);
		// Save with no ids writes every search to the file. The delete that follows empties the
		// search table, so the load has to restore both searches.
		run(BatchCheckedService.NOTIFICATION_SAVE);
		run(BatchCheckedService.NOTIFICATION_DELETE, bike, table);
		assertEquals(0, Notification.getList(db).size());

		run(BatchCheckedService.NOTIFICATION_LOAD);
		ArrayList<Notification> back = Notification.getList(db);
		assertEquals(2, back.size());
		for (Notification n : back) {
			// Loaded searches get new ids above any used before and an unread count of 0, but keep
			// their name, regions and options.
			assertTrue(n.id > table.id);
			assertEquals(0, n.notReadCount);
			assertEquals("sfbay", n.getSerializedRegions());
			if ("table".equals(n.name))
				assertEquals(8, n.notificationOpts);
		}
	}
}
