/*
 * Checks that the RSS event handler for one search filters entries by keywords before it stores
 * them. The test calls onStart, then processEntry once per entry, then onSuccess and onEnd, in the
 * order a crawl would, and then reads the stored posts back from the database. processEntry
 * returns the entry when it keeps it and null when it rejects it.
 */
package com.sellevik.craigslist.notification.android.service;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Announce;
import com.sellevik.craigslist.notification.android.models.Notification;
import com.sellevik.rss.SimpleRssEntry;
import com.sellevik.rss.SimpleRssFeed;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AnnounceUpdateRssEventHandlerTest {

	/**
	 * Builds an entry whose link ends in the given id, so each id gives a distinct post. Every
	 * entry shares one fixed published time, so only the keyword rules separate them.
	 */
	static SimpleRssEntry entry(String id, String title, String body) {
		SimpleRssEntry e = new SimpleRssEntry();
		e.link = "http://sfbay.craigslist.org/sfc/cto/" + id + ".html";
		e.title = title;
		e.description = body;
		e.publishedDate = new Date(1308091500000L);
		return e;
	}

	@Test
	public void updateStoresOnlyPostsPassingTheKeywords() {
		SQLiteDatabase db = NotificationSQLiteHelper.getWritableDb(RuntimeEnvironment.getApplication());
		try {
			Notification n = new Notification();
			n.id = 7;
			n.setNotTitleKeywords("ferrari");
			n.setInBodyKeywords("clean title");
			AnnounceUpdateRssEventHandler h = new AnnounceUpdateRssEventHandler(RuntimeEnvironment.getApplication(), n, "sfbay", 0);
			h.onStart();
			// Kept: the test expects the "clean title" body match to ignore case and the bold tags
			// between the words, and the title has no excluded word.
			assertNotNull(h.processEntry(entry("1", "Honda civic", "CLEAN <b>title</b>, runs great")));
			// Rejected because the title holds the excluded word in another case, even though the
			// body matches.
			assertNull(h.processEntry(entry("2", "FERRARI 458", "clean title")));
			// Rejected because the body lacks the required phrase.
			assertNull(h.processEntry(entry("3", "Toyota", "salvage title")));
			h.onSuccess(new SimpleRssFeed());
			h.onEnd();
			// Only the first entry is inserted, and there are no duplicates because no entry's
			// link was stored before.
			assertEquals(1, h.getInsertedCount());
			assertEquals(0, h.getCountDuplicates());
			Cursor c = Announce.getAllForListing(db, 7);
			assertEquals(1, c.getCount());
			c.moveToFirst();
			// The title is read from cursor column 1.
			assertEquals("Honda civic", c.getString(1));
			c.close();
		} finally {
			NotificationSQLiteHelper.close(db);
		}
	}
}
