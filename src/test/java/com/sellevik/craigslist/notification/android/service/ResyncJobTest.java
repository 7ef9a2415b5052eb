/*
 * Covers the resync of one search. search() adds 25 posts to StandInServer and saves a search in
 * seattle. resync() then calls ResyncService.execute, fires the alarm that call sets, and builds
 * and starts each ResyncService the receiver recorded. The service then runs by itself, and the
 * tests read its START_EVENT and END_EVENT broadcasts, waiting with Jobs.await for the one that
 * ends the whole resync. ResyncService.IS_RUNNING and stopAll are static, so the test polls and
 * stops the running service through them.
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

import standin.StandInServer;

/** Resync of one search: the one-shot alarm, its receiver, and the service paging each region's feed. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ResyncJobTest {
	Application app;
	SQLiteDatabase db;

	@Before
	public void user() {
		app = RuntimeEnvironment.getApplication();
		Jobs.returningUser(app);
		db = NotificationSQLiteHelper.getWritableDb(app, true);
	}

	@After
	public void close() {
		NotificationSQLiteHelper.close(db);
	}

	/** A search of 25 posts in seattle, three feed pages of 10, 10 and 5. */
	Notification search(String cat, long firstId) throws Exception {
		// The ids run from firstId to firstId + 24, and each post has its own age of i + 1
		// minutes.
		for (int i = 0; i < 25; i++)
			StandInServer.addPost("post id=" + (firstId + i) + " | region=seattle | cat=" + cat
					+ " | age=" + (i + 1) + "m | title=Old lamp " + i + " | body=Brass lamp.");
		Notification n = new Notification();
		n.name = "lamp";
		n.category = cat;
		n.setSerializedRegions("seattle");
		n.save(db);
		resync(app, n);
		return n;
	}

	/** Starts a resync of the search through ResyncService.execute, its alarm and the service it starts. */
	public static void resync(Application app, Notification n) throws Exception {
		ResyncService.execute(app, n, true);
		// Broadcasts are cleared after execute, so the lists the tests read hold only what
		// follows.
		shadowOf(app).clearBroadcastIntents();
		AlarmManager am = app.getSystemService(AlarmManager.class);
		shadowOf(am).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// Drains every recorded started service but runs only the ResyncService ones.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			if (ResyncService.class.getName().equals(i.getComponent().getClassName()))
				Robolectric.buildService(ResyncService.class, i).create().startCommand(0, 1);
	}

	List<Intent> sent(String action) {
		List<Intent> result = new ArrayList<Intent>();
		for (Intent i : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()))
			if (action.equals(i.getAction()))
				result.add(i);
		return result;
	}

	boolean isEnded() {
		// Among the END_EVENT broadcasts, the one whose notification_id extra is 0 marks the end
		// of the whole resync; the first test expects three further ends, one per page.
		for (Intent i : sent(ResyncService.END_EVENT))
			if (i.getLongExtra("notification_id", -1) == 0)
				return true;
		return false;
	}

	@Test
	public void pagesThroughTheFeedWhilePagesKeepTheirSize() throws Exception {
		Notification n = search("atq", 2417000000L);
		Jobs.await(this::isEnded);
		assertEquals(25, Announce.getAllForListing(db, n.id).getCount());
		assertEquals(25, Notification.getById(n.id, db).notReadCount);
		List<Intent> starts = sent(ResyncService.START_EVENT);
		// 25 posts in pages of 10, 10 and 5 give 3 starts. The third start has page 2, so pages
		// are counted from 0.
		assertEquals(3, starts.size());
		assertEquals("seattle", starts.get(2).getStringExtra("regionId"));
		assertEquals(2, starts.get(2).getIntExtra("page", 0));
		List<Intent> ends = sent(ResyncService.END_EVENT);
		// Four ends: one per page plus the final one. The second page ends with cnt 10 and
		// is_continuing true. The third ends with cnt 5, short of a full page, and is_continuing
		// false.
		assertEquals(4, ends.size());
		assertEquals(10, ends.get(1).getIntExtra("cnt", 0));
		assertTrue(ends.get(1).getBooleanExtra("is_continuing", false));
		assertEquals(5, ends.get(2).getIntExtra("cnt", 0));
		assertFalse(ends.get(2).getBooleanExtra("is_continuing", true));
	}

	@Test
	public void stopAllEndsTheResyncBeforeItsLastPage() throws Exception {
		// A different category and id range from the other test, so the two searches' posts stay
		// apart.
		Notification n = search("bks", 2417000100L);
		long end = System.currentTimeMillis() + 20000;
		// Spins for up to 20 seconds until the service reports that it is running.
		while (!ResyncService.IS_RUNNING && System.currentTimeMillis() < end)
			Thread.yield();
		// stopAll is called again on each pass until IS_RUNNING reads false.
		while (ResyncService.IS_RUNNING)
			ResyncService.stopAll();
		Jobs.await(this::isEnded);
		// Fewer than 3 page starts and fewer than 25 stored posts show the stop took effect before
		// the last page.
		assertTrue(sent(ResyncService.START_EVENT).size() < 3);
		assertTrue(Announce.getAllForListing(db, n.id).getCount() < 25);
		assertFalse(ResyncService.IS_RUNNING);
	}
}
