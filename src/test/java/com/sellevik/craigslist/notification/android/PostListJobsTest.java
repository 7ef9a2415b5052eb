/*
 * Robolectric tests drive the post list screen (AnnounceListing) against a real SQLite database
 * that setup seeds with one saved search and three posts of different ages and read flags. Each
 * test opens the activity for a listing id, reads rows straight from its adapter, clicks views or
 * menu items, and then checks the started intents, the database and the adapter count. Deletes and
 * batch reads are not applied at click time. runBatch fires the scheduled alarm, lets the main
 * looper deliver the broadcast and then starts BatchCheckedService by hand, so tests call it after
 * the click and before waiting on the database. The database opened in setup is closed after each
 * test.
 */
package com.sellevik.craigslist.notification.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sellevik.android.helper.ThumbLoader;
import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Announce;
import com.sellevik.craigslist.notification.android.models.Notification;
import com.sellevik.craigslist.notification.android.service.BatchCheckedService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** The posts of a search, the favourites and the unread list, from the list screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PostListJobsTest {
	/**
	 * Prefix of every post URL: the path "sfc/bik/2410000001" becomes SITE + path + ".html".
	 */
	static final String SITE = "http://sfbay.craigslist.org/";
	Application app;
	SQLiteDatabase db;
	Notification search;
	/**
	 * Post ages are 35, 180 and 2880 minutes, so newest-first order is road, kids, rack. kids gets
	 * props 4, which the tests treat as read: its row shows READ_COLOR and the unread list holds
	 * only the other two.
	 */
	Announce road, kids, rack;

	/** A saved search "bike" in sfbay with three of the stand-in's posts, the middle one read. */
	@Before
	public void data() {
		app = RuntimeEnvironment.getApplication();
		Jobs.returningUser(app);
		// Both thumbnail caches are static, so they are cleared to keep an earlier test's entries
		// from deciding whether a row loads or skips its thumbnail.
		ThumbLoader.cache.clear();
		AnnounceListing.notEvenTryTheseThumbnailUrls.clear();
		db = NotificationSQLiteHelper.getWritableDb(app, true);
		// The search is saved first so that its generated id can own the posts.
		search = search(db, "bike", "bik");
		road = post(db, search.id, "sfc/bik/2410000001", 35, 0, "Road bike 56cm (mission district) $250");
		kids = post(db, search.id, "eby/bik/2410000002", 180, 4, "Kids bike with training wheels (berkeley) $40");
		rack = post(db, search.id, "pen/bik/2410000004", 2880, 0, "Bike rack for two bikes (san mateo) $30");
	}

	@After
	public void close() {
		NotificationSQLiteHelper.close(db);
	}

	/**
	 * Saves a search with empty category extras and the single region "sfbay"; save gives n.id its
	 * value, which callers then use as the owner of posts.
	 */
	static Notification search(SQLiteDatabase db, String name, String cat) {
		Notification n = new Notification();
		n.name = name;
		n.category = cat;
		n.categoryExtras = "";
		n.setSerializedRegions("sfbay");
		n.save(db);
		return n;
	}

	/**
	 * date is now minus minutesAgo in milliseconds, e.g. 35 minutes gives now − 2,100,000; the
	 * 60000L literal keeps the product in long. nid may be negative, and a test uses that to store
	 * a favourite of a search.
	 */
	public static Announce post(SQLiteDatabase db, long nid, String path, int minutesAgo, int props, String title) {
		Announce a = new Announce();
		a.notificationId = nid;
		a.regionId = "sfbay";
		a.url = SITE + path + ".html";
		a.title = title;
		a.date = System.currentTimeMillis() - minutesAgo * 60000L;
		a.props = props;
		a.body = "Stored body of " + title;
		a.extras = "";
		a.save(db);
		return a;
	}

	/**
	 * setup() runs the activity through create, start and resume. nid is a search id, its negation
	 * for that search's favourites, or the UNREAD_ID and FAVORITE_ID constants.
	 */
	static AnnounceListing list(long nid) {
		return Robolectric.buildActivity(AnnounceListing.class,
				new Intent(RuntimeEnvironment.getApplication(), AnnounceListing.class).putExtra("notification_id", nid))
				.setup().get();
	}

	/**
	 * Passing null as the view to reuse means the row is built from the adapter's current data at
	 * call time, so tests call row again after a change instead of keeping an older row.
	 */
	static View row(AnnounceListing a, int i) {
		ListView lv = (ListView) a.findViewById(R.id.lv_announces);
		return a.adapterLvAnnounces.getView(i, null, lv);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Runs what BatchCheckedService.execute scheduled: its alarm, the receiver, then the service. */
	static void runBatch(Application app) throws Exception {
		AlarmManager am = (AlarmManager) app.getSystemService(AlarmManager.class);
		// The alarm may be scheduled from background work, so the helper waits until one exists
		// before taking it.
		Jobs.await(() -> shadowOf(am).peekNextScheduledAlarm() != null);
		shadowOf(am).getNextScheduledAlarm().operation.send();
		// Sending the PendingIntent only queues the broadcast; idling the main looper runs the
		// receiver, whose startService call the shadow records.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(BatchCheckedService.class.getName(), service.getComponent().getClassName());
		// Flags 0 and start id 1 are passed to onStartCommand.
		Robolectric.buildService(BatchCheckedService.class, service).create().startCommand(0, 1);
	}

	int count(long nid) {
		return Announce.getAllForListing(db, nid).getCount();
	}

	@Test
	public void postsNewestFirstWithThumbnailsAndTapOpensDetails() throws Exception {
		AnnounceListing a = list(search.id);
		assertEquals("Posts: bike", a.getTitle().toString());
		assertEquals(3, a.adapterLvAnnounces.getCount());
		final View first = row(a, 0);
		TextView title = (TextView) first.findViewById(R.id.announce_row_title);
		// The place in parentheses leaves the title: "Road bike 56cm (mission district) $250" is
		// shown as "Road bike 56cm - $250", and "(mission district)" moves into the description
		// after the age.
		assertEquals("Road bike 56cm - $250", title.getText().toString());
		// The minute count depends on the clock at run time, so only its shape is matched.
		assertTrue(text(first, R.id.announce_row_desc).matches("\\d+ minutes ago - \\(mission district\\)"));
		assertEquals(AnnounceListing.UNREAD_COLOR, title.getCurrentTextColor());
		assertEquals(Typeface.DEFAULT_BOLD, title.getTypeface());
		// Row 1 is kids, the post seeded with props 4.
		assertEquals(AnnounceListing.READ_COLOR, ((TextView) row(a, 1).findViewById(R.id.announce_row_title)).getCurrentTextColor());
		assertTrue(text(row(a, 2), R.id.announce_row_title).startsWith("Bike rack"));
		// the thumbnail comes from the post page's first image on the stand-in image host
		Jobs.await(() -> first.findViewById(R.id.announce_row_thumbnail).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, first.findViewById(R.id.announce_row_progress).getVisibility());

		ListView lv = (ListView) a.findViewById(R.id.lv_announces);
		// ListView positions are one more than adapter indexes here: click position 1 opens road,
		// and the details intent carries index 0 and the total of 3.
		lv.performItemClick(first, 1, road.id);
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(AnnounceDetails.class.getName(), details.getComponent().getClassName());
		assertEquals(road.id, details.getLongExtra("announce_id", 0));
		assertEquals(0, details.getIntExtra("position", -1));
		assertEquals(3, details.getIntExtra("count", 0));
	}

	@Test
	public void rowsCacheOnWhite() {
		assertEquals(Color.WHITE, row(list(search.id), 0).getDrawingCacheBackgroundColor());
	}

	@Test
	public void unreadAndFavouriteListsAreTitledAndShowTheirPosts() {
		// The unread list spans searches: road and rack are unread and kids is not, which gives
		// the count of 2.
		AnnounceListing unread = list(Notification.UNREAD_ID);
		assertEquals("All unread", unread.getTitle().toString());
		assertEquals(2, unread.adapterLvAnnounces.getCount());

		// A favourite is stored as a post whose notificationId is the negated search id; this adds
		// a favourite copy of road.
		post(db, -search.id, "sfc/bik/2410000001", 35, 4, road.title);
		AnnounceListing fav = list(-search.id);
		assertEquals("bike favorites", fav.getTitle().toString());
		assertEquals(1, fav.adapterLvAnnounces.getCount());
		RoboMenu menu = new RoboMenu(fav);
		fav.onCreateOptionsMenu(menu);
		// A favourites list offers no edit item but still offers select-all.
		assertNull(menu.findItem(R.id.menu_announce_listing_edit));
		assertNotNull(menu.findItem(R.id.menu_announce_listing_selectall));

		assertEquals("Posts: Favorites", list(Notification.FAVORITE_ID).getTitle().toString());
	}

	@Test
	public void longPressMarksReadAndDeletes() throws Exception {
		AnnounceListing a = list(search.id);
		ListView lv = (ListView) a.findViewById(R.id.lv_announces);
		// Long press on list position 1 (road) opens a popup whose R.id.tracks group holds four
		// actions. The first marks the post read in the database at once, without the batch
		// service.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(a, 0), 1, road.id);
		ViewGroup actions = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		assertEquals(4, actions.getChildCount());
		actions.getChildAt(0).performClick();
		assertTrue(Announce.getById(road.id, db).isRead());
		assertEquals(AnnounceListing.READ_COLOR, ((TextView) row(a, 0).findViewById(R.id.announce_row_title)).getCurrentTextColor());

		lv.getOnItemLongClickListener().onItemLongClick(lv, row(a, 2), 3, rack.id);
		((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tracks)).getChildAt(1).performClick();
		runBatch(app);
		Jobs.await(() -> Announce.getById(rack.id, db) == null && a.adapterLvAnnounces.getCount() == 2);
	}

	@Test
	public void batchBarReadsDeletesAndIgnores() throws Exception {
		AnnounceListing a = list(search.id);
		a.setupViewMode(false);
		View bar = a.findViewById(R.id.announce_listing_batch_button_area);
		// Checking two rows shows the batch bar. Ignore then hides it and empties the selection
		// without touching the database.
		row(a, 0).findViewById(R.id.announce_row_checkbox).performClick();
		row(a, 2).findViewById(R.id.announce_row_checkbox).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		a.findViewById(R.id.announce_listing_batch_ignore_button).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		assertTrue(a.announcesChecked.isEmpty());

		row(a, 0).findViewById(R.id.announce_row_checkbox).performClick();
		// Batch read is queued, so both the read flag and the hidden bar are awaited after
		// runBatch.
		a.findViewById(R.id.announce_listing_batch_read_button).performClick();
		runBatch(app);
		Jobs.await(() -> Announce.getById(road.id, db).isRead() && bar.getVisibility() == View.GONE);

		row(a, 2).findViewById(R.id.announce_row_checkbox).performClick();
		a.findViewById(R.id.announce_listing_batch_delete_button).performClick();
		runBatch(app);
		// Deleting rack leaves road and kids in both the database and the adapter.
		Jobs.await(() -> count(search.id) == 2 && a.adapterLvAnnounces.getCount() == 2);
	}

	@Test
	public void headerEditsTheSearchAndCategoryAddKeepsItsRegions() {
		AnnounceListing a = list(search.id);
		a.findViewById(R.id.announce_listing_header_edit).performClick();
		assertNotNull(shadowOf(a).getNextStartedActivity());

		// Opened from a category browse there is no saved search, so the edit button is hidden.
		// Add opens NotificationEdit with BYFILTER_ID and passes the browsed region on as
		// "regions".
		Intent browse = new Intent(app, AnnounceListing.class).putExtra("isFromCategory", true).putExtra("category", "bik")
				.putExtra("regionId", "sfbay/sfc");
		AnnounceListing c = Robolectric.buildActivity(AnnounceListing.class, browse).setup().get();
		assertEquals(View.GONE, c.findViewById(R.id.announce_listing_header_edit).getVisibility());
		c.findViewById(R.id.announce_listing_header_add).performClick();
		Intent edit = shadowOf(c).getNextStartedActivity();
		assertEquals(NotificationEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals(Notification.BYFILTER_ID, edit.getLongExtra("notification_id", 0));
		assertEquals("sfbay/sfc", edit.getStringExtra("regions"));
	}

	@Test
	public void optionsMenuSelectsAllAndAsksBeforeDeleting() throws Exception {
		AnnounceListing a = list(search.id);
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_announce_listing_selectall));
		// The test polls until all three ids are checked rather than asserting at once. The flag
		// button stays hidden on this list.
		Jobs.await(() -> a.announcesIdsChecked.size() == 3);
		assertEquals(View.VISIBLE, a.findViewById(R.id.announce_listing_batch_button_area).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.announce_listing_batch_flag_button).getVisibility());

		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_announce_listing_delete));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm title quotes the search name. Accepting closes the screen first; the posts
		// go only when the batch service runs.
		assertEquals("Confirm delete posts of 'bike'?", shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Jobs.await(() -> a.isFinishing());
		runBatch(app);
		Jobs.await(() -> count(search.id) == 0);
	}

	/** A check made before the service has marked the earlier ones read is the only one deleted. */
	@Test
	public void afterAllAreMarkedReadDeleteTakesOnlyTheNewCheck() throws Exception {
		AnnounceListing a = list(search.id);
		shadowOf(a).clickMenuItem(R.id.menu_announce_listing_selectall);
		Jobs.await(() -> a.announcesIdsChecked.size() == 3);
		// Read is clicked with all three checked; after runBatch only rack is gone, so the later
		// delete acted only on the row checked after the read.
		a.findViewById(R.id.announce_listing_batch_read_button).performClick();
		row(a, 2).findViewById(R.id.announce_row_checkbox).performClick();
		a.findViewById(R.id.announce_listing_batch_delete_button).performClick();
		runBatch(app);
		Jobs.await(() -> Announce.getById(rack.id, db) == null);
		assertEquals(2, count(search.id));
	}

	@Test
	public void markAllReadClosesTheList() throws Exception {
		AnnounceListing a = list(search.id);
		// The list finishes at once, but the unread count reaches 0 only after the queued batch
		// runs.
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_announce_listing_mark_read));
		assertTrue(a.isFinishing());
		runBatch(app);
		Jobs.await(() -> Announce.getNotReadCount(search.id, db) == 0);
	}

	@Test
	public void cleanRemovesThePostsTheSiteNoLongerHas() throws Exception {
		// A fourth, newer post is added; clean must remove it and keep the three seeded posts, so
		// the adapter returns to 3.
		Announce laptop = post(db, search.id, "sfc/sys/2410000006", 10, 0, "Laptop 13 inch 8GB RAM (soma) $400");
		AnnounceListing a = list(search.id);
		shadowOf(a).clickMenuItem(R.id.menu_announce_listing_clean);
		Jobs.await(() -> Announce.getById(laptop.id, db) == null && a.adapterLvAnnounces.getCount() == 3);
	}

	@Test
	public void footerLoadsTheLiveListingOfTheSearchRegions() throws Exception {
		AnnounceListing a = list(search.id);
		a.findViewById(R.id.button_more).performClick();
		AlertDialog regions = ShadowAlertDialog.getLatestAlertDialog();
		regions.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The live listing may be started from background work after the region dialog is
		// accepted, hence the wait.
		Jobs.await(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent live = shadowOf(a).getNextStartedActivity();
		assertEquals(AnnounceHTMLListing.class.getName(), live.getComponent().getClassName());
	}

	@Test
	public void overlayDeletesPostsTheSiteIsRemoving() throws Exception {
		Announce laptop = post(db, search.id, "sfc/sys/2410000006", 10, 0, "Laptop 13 inch 8GB RAM (soma) $400");
		AnnounceListing a = list(search.id);
		View ovl = a.findViewById(R.id.announce_list_ovl_refresh);
		View first = row(a, 0);
		// The overlay appears only after background work, so it is awaited. Row 0 is the laptop
		// (10 minutes old, the newest), and it shows the delete marker.
		Jobs.await(() -> ovl.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, first.findViewById(R.id.announce_row_delete).getVisibility());
		ovl.performClick();
		Jobs.await(() -> Announce.getById(laptop.id, db) == null && a.adapterLvAnnounces.getCount() == 3);
	}
}
