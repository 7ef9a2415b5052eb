/*
 * Checks Announce's database queries on a writable database opened before each test and closed
 * after it. Posts are added through post(), and titles() reads a listing in cursor order, so the
 * order assertions check how getAllForListing sorts. Lists are identified by plain numbers:
 * negative ids and the Notification constants mark the unread, favorite and browsed lists.
 * Flagging is checked against a local HTTP server that is set as the JVM's HTTP proxy.
 */
package com.sellevik.craigslist.notification.android.models;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellevik.android.helper.GAHelper;
import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AnnounceTest {
	SQLiteDatabase db;

	@Before
	public void open() {
		// Clearing the shared instance keeps getWritableDb from handing back a helper left over
		// from an earlier test.
		NotificationSQLiteHelper.instance = null;
		db = NotificationSQLiteHelper.getWritableDb(RuntimeEnvironment.getApplication());
	}

	@After
	public void close() {
		NotificationSQLiteHelper.close(db);
	}

	/**
	 * Builds and saves a post in list nid whose URL ends in the given id, with region sfbay and an
	 * empty body. The returned object carries the id that save assigns.
	 */
	Announce post(long nid, String url, long date, int props) {
		Announce a = new Announce();
		a.notificationId = nid;
		a.url = "http://sfbay.craigslist.org/sfc/bik/" + url + ".html";
		a.title = "Post " + url;
		a.date = date;
		a.props = props;
		a.regionId = "sfbay";
		a.body = "";
		a.save(db);
		return a;
	}

	ArrayList<String> titles(long nid) {
		ArrayList<String> r = new ArrayList<String>();
		// Column 1 of the listing cursor is the title.
		Cursor c = Announce.getAllForListing(db, nid);
		while (c.moveToNext()) r.add(c.getString(1));
		c.close();
		return r;
	}

	@Test
	public void searchListsItsPostsNewestFirstByPosition() {
		// Dates are inserted in the order 1000, 3000, 2000 and come back as 3, 2, 1, so the
		// listing is sorted by date, not insertion. Post 4 belongs to search 2 and is left out.
		// The real id is the last path part of the URL without .html.
		post(1, "1", 1000, 0);
		post(1, "3", 3000, 2);
		post(1, "2", 2000, 4);
		post(2, "4", 4000, 0);
		// The cursor columns read here are 1 title, 2 URL, 3 date, 4 props and 5 region.
		Cursor c = Announce.getAllForListing(db, 1);
		assertTrue(c.moveToFirst());
		assertEquals("Post 3", c.getString(1));
		assertEquals("http://sfbay.craigslist.org/sfc/bik/3.html", c.getString(2));
		assertEquals(3000, c.getLong(3));
		assertEquals(2, c.getInt(4));
		assertEquals("sfbay", c.getString(5));
		c.close();
		assertEquals(Arrays.asList("Post 3", "Post 2", "Post 1"), titles(1));
		assertEquals("3", Announce.getAnnounceRealId("http://sfbay.craigslist.org/sfc/bik/3.html"));
	}

	@Test
	public void aListHoldsAUrlOnce() {
		post(1, "1", 1000, 0);
		// Saving the same URL again in list 1 returns false, while the same URL in list 2 gets a
		// positive id.
		assertFalse(post(1, "1", 2000, 0).save(db));
		assertTrue(post(2, "1", 2000, 0).id > 0);
	}

	@Test
	public void favoritesGoUnderTheSearchAndAllFavorites() throws Exception {
		Announce a = post(3, "1", 1000, 0);
		Announce browsed = post(Notification.BYCATEGORY_ID, "2", 2000, 0);
		// setFavoriteAsync completes asynchronously, so the loop polls isFavorite up to 100 times
		// with 20 ms sleeps, about two seconds in all.
		a.setFavoriteAsync(db, true);
		browsed.setFavoriteAsync(db, true);
		for (int i = 0; i < 100 && !(a.isFavorite(db) && browsed.isFavorite(db)); i++) Thread.sleep(20);
		// The favorite of search 3 is listed under -3. FAVORITE_ID lists the favorites of every
		// list, the browsed-category post included, newest first.
		assertEquals(Arrays.asList("Post 1"), titles(-3));
		assertEquals(Arrays.asList("Post 2", "Post 1"), titles(Notification.FAVORITE_ID));
		a.setFavoriteAsync(db, false);
		for (int i = 0; i < 100 && a.isFavorite(db); i++) Thread.sleep(20);
		assertEquals(Arrays.asList("Post 2"), titles(Notification.FAVORITE_ID));
	}

	@Test
	public void unreadListHoldsUnreadPostsOfEverySearch() {
		// The unread list holds only Post 3 (props 2) and Post 1 (props 0). The posts with props 4
		// and 6, the copy in list -1 and the browsed-category post are all left out.
		Announce a = post(1, "1", 1000, 0);
		post(1, "2", 2000, 4);
		post(2, "3", 3000, 2);
		post(2, "4", 4000, 6);
		post(-1, "1", 1000, 0);
		post(Notification.BYCATEGORY_ID, "5", 5000, 0);
		assertEquals(Arrays.asList("Post 3", "Post 1"), titles(Notification.UNREAD_ID));
		assertEquals(2, Announce.getNotReadCount(Notification.UNREAD_ID, db));
		// Marking post a read is expected to zero the count of list -1 as well, which holds a copy
		// with the same URL.
		a.setAllAsRead(db);
		assertTrue(a.isRead());
		assertEquals(0, Announce.getNotReadCount(-1, db));
		assertEquals(0, Announce.getNotReadCount(1, db));
		// After markAllAsRead for search 2, the unread list is empty, yet the browsed-category
		// post still counts 1 unread.
		Announce.markAllAsRead(2, db);
		assertEquals(Collections.emptyList(), titles(Notification.UNREAD_ID));
		assertEquals(1, Announce.getNotReadCount(Notification.BYCATEGORY_ID, db));
	}

	@Test
	public void deletingUrlsKeepsFavoritesUnlessAsked() {
		// The same URL sits in search 1 and in list -1. With false only the search copy is
		// deleted, and with true the -1 copy goes too.
		Announce a = post(1, "1", 1000, 0);
		post(-1, "1", 1000, 0);
		HashSet<String> urls = new HashSet<String>(Arrays.asList(a.url));
		Announce.deleteByUrls(urls, false, db);
		assertTrue(titles(1).isEmpty());
		assertEquals(1, titles(-1).size());
		Announce.deleteByUrls(urls, true, db);
		assertTrue(titles(-1).isEmpty());
	}

	@Test
	public void regionsKeepTheirOwnAndSubAreaPosts() {
		post(1, "1", 1000, 0);
		post(1, "2", 2000, 0);
		post(1, "3", 3000, 0);
		// Post 2 gets a sub-area of sfbay and Post 3 another region. Deleting by the sfbay region
		// keeps Post 1 and Post 2 and removes Post 3.
		db.execSQL("UPDATE announce SET region_id = ? WHERE title = ?", new Object[] {"sfbay/sfc", "Post 2"});
		db.execSQL("UPDATE announce SET region_id = ? WHERE title = ?", new Object[] {"newyork", "Post 3"});
		ArrayList<Region> regions = new ArrayList<Region>();
		regions.add(new Region("united states", "california", "sfbay", "SF bay area"));
		Announce.deleteByNotificationIdRegions(1, regions, db);
		assertEquals(Arrays.asList("Post 2", "Post 1"), titles(1));
	}

	@Test
	public void deleteOldKeepsTheNewestPosts() {
		// The MAX_POSTS + 2 inserts share one transaction. Each date equals its index, so posts 0
		// and 1 are the oldest, and after deleteOld Post 2 is the oldest one left.
		db.beginTransaction();
		for (int i = 0; i < Announce.MAX_POSTS + 2; i++) post(1, String.valueOf(i), i, 0);
		db.setTransactionSuccessful();
		db.endTransaction();
		Announce.deleteOld(1, db);
		ArrayList<String> left = titles(1);
		assertEquals(Announce.MAX_POSTS, left.size());
		assertEquals("Post 2", left.get(left.size() - 1));
	}

	@Test
	public void detailsStepToNewerAndOlderPostsOfTheList() {
		post(1, "1", 1000, 0);
		Announce mid = post(1, "2", 2000, 0);
		post(1, "3", 3000, 0);
		// Search 2's post dated 2500 falls between them but is skipped, since stepping stays
		// within list 1. Nothing in list 1 is older than 1000.
		post(2, "4", 2500, 0);
		assertEquals("Post 3", Announce.getNewerByDate(1, mid.date, db).title);
		assertEquals("Post 1", Announce.getOlderByDate(1, mid.date, db).title);
		assertNull(Announce.getOlderByDate(1, 1000, db));
		assertEquals("Post 2", Announce.getById(mid.id, db).title);
	}

	@Test
	public void shareStringListsTheCheckedPosts() {
		Announce a = post(1, "1", 1000, 0);
		String s = Announce.getShareString(db, new HashSet<Long>(Arrays.asList(a.id)));
		// Each checked post appears as # and its number, then its title and its URL, separated by
		// dashes.
		assertTrue(s.contains("#1 - Post 1 - " + a.url));
	}

	@Test
	public void flagSendsTheChoiceToTheSiteAndTellsTheCaller() throws Exception {
		// Collects the request URIs that the local server receives. flag is expected to reach the
		// site through the proxy set below.
		final ArrayBlockingQueue<String> asked = new ArrayBlockingQueue<String>(4);
		// Port 0 lets the system pick a free port, which is read back for http.proxyPort.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				// Answers 200 with no body (length -1) and then records the URI.
				ex.sendResponseHeaders(200, -1);
				ex.close();
				asked.add(ex.getRequestURI().toString());
			}
		});
		proxy.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
		try {
			Activity act = Robolectric.buildActivity(Activity.class).setup().get();
			final String[] called = {null};
			Announce.flag(db, act, act.getLayoutInflater(),
					new HashSet<String>(Arrays.asList("http://sfbay.craigslist.org/sfc/bik/42.html")),
					new GAHelper(act, "test"), new Notification(), new Announce.FlagEvent() {
						public void onSpam() { called[0] = "spam"; }
						public void onProhibited() { called[0] = "prohibited"; }
						public void onMiscategorized() { called[0] = "miscategorized"; }
						public void onBest() { called[0] = "best"; }
					});
			AlertDialog di = (AlertDialog) ShadowDialog.getLatestDialog();
			// Dialog item 2 leads to onMiscategorized and to a request with flag code 28 for
			// posting 42, the id taken from the URL.
			di.getListView().performItemClick(null, 2, 2);
			// Idling runs the dialog's posted work before the callback is checked. The request
			// itself is awaited for up to ten seconds.
			ShadowLooper.idleMainLooper();
			assertEquals("miscategorized", called[0]);
			assertEquals("http://sfbay.craigslist.org/flag/?flagCode=28&postingID=42", asked.poll(10, TimeUnit.SECONDS));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			proxy.stop(0);
		}
	}
}
