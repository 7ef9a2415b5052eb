/*
 * Runs the "clean expired" menu action of AnnounceListing on one search's stored posts and waits
 * for the dialog titled "Finished Cleanup". The test stores three posts, then checks that only the
 * removed post is deleted, that the search's unread count falls to the two left, and that the open
 * list shows two post rows.
 */
package com.sellevik.craigslist.notification.android.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.sellevik.craigslist.notification.android.AnnounceListing;
import com.sellevik.craigslist.notification.android.Jobs;
import com.sellevik.craigslist.notification.android.PostListJobsTest;
import com.sellevik.craigslist.notification.android.R;
import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Announce;
import com.sellevik.craigslist.notification.android.models.Notification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** "Clean expired" from a search's post list: each stored post's page is read from the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CleanExpiredJobTest {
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

	Announce post(long nid, String path) {
		// Stores one post for the search through PostListJobsTest.post, passing the path twice.
		return PostListJobsTest.post(db, nid, path, 0, 0, path);
	}

	@Test
	public void postsWhosePageTellsOfRemovalAreDeleted() throws Exception {
		Notification n = new Notification();
		n.name = "laptop";
		n.setSerializedRegions("sfbay");
		n.save(db);
		Announce removed = post(n.id, "sfc/sys/2410000006");
		Announce live = post(n.id, "sfc/bik/2410000001");
		// This third post stays after the cleanup as well: only the removed post is expected to
		// go, so the message reports 1 removed.
		Announce gone = post(n.id, "sfc/bik/2419999999");
		// Recomputes the count from the three stored posts before update writes it, so the later
		// value of 2 reflects the one removal.
		n.updateNotReadCount(db);
		n.update(db);

		// setup() takes the activity through create, start and resume so that its menu exists for
		// clickMenuItem. The activity is opened on the search through the notification_id extra.
		AnnounceListing a = Robolectric.buildActivity(AnnounceListing.class,
				new Intent(app, AnnounceListing.class).putExtra("notification_id", n.id)).setup().get();
		shadowOf(a).clickMenuItem(R.id.menu_announce_listing_clean);
		// The cleanup finishes after the click returns. Matching on the title keeps an earlier
		// dialog with a different title from ending the wait.
		Jobs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Finished Cleanup".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(result).getMessage().toString().contains("Removed 1 expired ads"));
		assertNull(Announce.getById(removed.id, db));
		assertNotNull(Announce.getById(live.id, db));
		assertNotNull(Announce.getById(gone.id, db));
		assertEquals(2, Notification.getById(n.id, db).notReadCount);
		ListView lv = (ListView) a.findViewById(R.id.lv_announces);
		// Header and footer views are subtracted so that only post rows are counted.
		assertEquals(2, lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
	}
}
