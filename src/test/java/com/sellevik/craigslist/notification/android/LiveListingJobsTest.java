/*
 * Robolectric tests of AnnounceHTMLListing, the live listing built from the site's HTML pages.
 * Before each test, Jobs.returningUser routes HTTP through StandInServer and stores a uid and the
 * current version. open starts the listing as a category browse would: notification_id 0,
 * isFromCategory, and regions joined by "#", each optionally followed by "/area". It returns once
 * the adapter exists or an error dialog has appeared, and loaded then waits for the load to end
 * with an exact row count. The tests cover rows from two regions, paging with "more", filter and
 * options reruns, retry after a failed connection, adding a saved search, opening a row and its
 * neighbours, the long-press popup and the batch bar. The last three tests call the private
 * parseHtml of LoadAnnounces through reflection, with a fixed reading date, and check title,
 * price, location, image and year handling.
 */
package com.sellevik.craigslist.notification.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Announce;
import com.sellevik.craigslist.notification.android.models.Notification;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The live listing: the site's HTML pages of the chosen regions as rows, paging, filters and row actions. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LiveListingJobsTest {

	static final String ROW1 = "<p class=\"row\"><span class=\"ih\" id=\"images:3k1a2b.jpg\">&nbsp;</span> Jun 14 - <a href=\"http://sfbay.craigslist.org/sfc/bik/1.html\">Road bike</a> - $250<font size=\"-1\"> (mission district)</font> <span class=\"p\"> img</span></p>";

	@Before
	public void user() {
		// Resets the static database helper and the search cache. The stored current version keeps
		// both the wizard and the changelog away.
		Jobs.returningUser(RuntimeEnvironment.getApplication());
	}

	/** The listing a subcategory of BrowseCategories opens, once its first load has ended. */
	static AnnounceHTMLListing open(String category, String regions) throws Exception {
		// "regionId" carries the regions; "sfbay#newyork" loads two regions, and "sfbay/sfc" loads
		// one area of sfbay.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AnnounceHTMLListing.class).putExtra("notification_id", 0L)
				.putExtra("title", category).putExtra("category", category).putExtra("isFromCategory", true).putExtra("regionId", regions);
		AnnounceHTMLListing h = Robolectric.buildActivity(AnnounceHTMLListing.class, i).setup().get();
		// The await also ends when an error dialog appears, so a failed first load returns with
		// the dialog instead of timing out.
		Jobs.await(() -> h.lvAnnounceAdapter != null || ShadowAlertDialog.getLatestAlertDialog() != null);
		return h;
	}

	static void loaded(AnnounceHTMLListing h, int rows) throws Exception {
		// Requiring the progress footer to be GONE means the load in flight has ended, so a count
		// of 0 after a filter is a real result rather than a page still loading.
		Jobs.await(() -> h.footerProgress.getVisibility() == View.GONE && h.lvAnnounceAdapter != null && h.lvAnnounceAdapter.getCount() == rows);
	}

	static View row(AnnounceHTMLListing h, int i) {
		// A null convertView builds a fresh row, so each call shows the adapter's current state,
		// such as the read colour or a changed date.
		return h.lvAnnounceAdapter.getView(i, null, (ListView) h.findViewById(R.id.lv_announces));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * The click starts a new load; callers follow it with loaded.
	 */
	static void filter(AnnounceHTMLListing h, String text) {
		((EditText) h.findViewById(R.id.announce_listing_header_filter)).setText(text);
		h.findViewById(R.id.announce_listing_header_filter_button).performClick();
	}

	static View popupItem(String title) {
		// Looks only at the app's latest popup window, so call it right after the long press that
		// opened the popup.
		ViewGroup tracks = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		for (int i = 0; i < tracks.getChildCount(); i++) {
			if (title.equals(text(tracks.getChildAt(i), R.id.title)))
				return tracks.getChildAt(i);
		}
		// The title that was not found becomes the failure message.
		throw new AssertionError(title);
	}

	@Test
	public void rowsOfEachChosenRegionFromTheSite() throws Exception {
		AnnounceHTMLListing h = open("bik", "sfbay#newyork");
		// Two regions give 6 rows, and row 5 belongs to newyork.
		loaded(h, 6);
		Announce a = h.lvAnnounceAdapter.getItem(0);
		assertEquals("Road bike 56cm (mission district) $250", a.title);
		assertEquals("http://sfbay.craigslist.org/sfc/bik/2410000001.html", a.url);
		assertEquals("http://images.craigslist.org/3k1a2b.jpg", a.imageURL);
		assertTrue(a.isImageInside);
		assertEquals("newyork", h.lvAnnounceAdapter.getItem(5).regionId);
		View v = row(h, 0);
		// The stored title puts location and price at the end, while the row shows "title - price"
		// and ends its description with region and location.
		assertEquals("Road bike 56cm - $250", text(v, R.id.announce_row_title));
		assertTrue(text(v, R.id.announce_row_desc).endsWith(" - sfbay - (mission district)"));
		// The thumbnail shows only after its image loads on another thread.
		Jobs.await(() -> v.findViewById(R.id.announce_row_thumbnail).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, h.footerMoreContainer.getVisibility());

		// The adapter returns the same object, so moving its date to five minutes ago makes a
		// freshly built row start with "today".
		a.date = System.currentTimeMillis() - 5 * 60000;
		assertTrue(text(row(h, 0), R.id.announce_row_desc).startsWith("today - sfbay"));
	}

	/** "more" loads the next 100 rows of the region while the count found has some left. */
	@Test
	public void moreLoadsTheNextPageUntilTheLast() throws Exception {
		for (int n = 0; n < 200; n++)
			StandInServer.addPost("post id=" + (2419000000L + n) + " | region=boston | cat=bks | age=" + (n + 1) + "m | title=Book " + n + " | ask=5");
		AnnounceHTMLListing h = open("bks", "boston");
		// The first page holds 100 of the 200 rows, so "more" stays visible; after the second page
		// nothing is left and it hides.
		loaded(h, 100);
		assertEquals(View.VISIBLE, h.footerMoreContainer.getVisibility());
		h.footerMore.performClick();
		loaded(h, 200);
		assertEquals("Book 199 $5", h.lvAnnounceAdapter.getItem(199).title);
		assertEquals(View.GONE, h.footerMoreContainer.getVisibility());
	}

	/** The filter field and the category's options dialog rerun the search; none found says so. */
	@Test
	public void filterAndOptionsRerunTheSearch() throws Exception {
		AnnounceHTMLListing h = open("bik", "sfbay");
		loaded(h, 4);
		filter(h, "bike");
		// "bike" matches all 4 sfbay rows.
		loaded(h, 4);
		h.findViewById(R.id.announce_listing_header_filter_options).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) d.findViewById(R.id.cat_forsale_maxask)).setText("500");
		((CheckBox) d.findViewById(R.id.chk_notification_edit_filter_images)).setChecked(true);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A maximum ask of 500 together with images only leaves one row, the road bike.
		loaded(h, 1);
		assertEquals("Road bike 56cm (mission district) $250", h.lvAnnounceAdapter.getItem(0).title);
		filter(h, "unicycle");
		loaded(h, 0);
		// A search that finds nothing leaves 0 rows and shows the "Empty result" toast.
		assertEquals("Empty result", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void siteFailureOffersRetry() throws Exception {
		// Binding port 0 obtains a free port, and closing it leaves a port that refuses
		// connections; pointing http.proxyPort there makes the site request fail.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		AnnounceHTMLListing h = open("bik", "sfbay");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("There was an error communicating with craigslist website.", shadowOf(d).getMessage().toString());
		// Routes requests through StandInServer again before the retry, so the rerun load brings 4
		// rows.
		Jobs.returningUser(h);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		loaded(h, 4);
	}

	@Test
	public void addOpensANewSavedSearchWithTheFilter() throws Exception {
		AnnounceHTMLListing h = open("bik", "sfbay/sfc");
		// The "sfbay/sfc" area alone holds 1 row.
		loaded(h, 1);
		filter(h, "road");
		loaded(h, 1);
		h.findViewById(R.id.announce_listing_header_add).performClick();
		Intent i = shadowOf(h).getNextStartedActivity();
		// The editor opened by add receives the filter text as query, the category, and the
		// regions string as the "r" extra.
		assertEquals(Notification.BYFILTER_ID, i.getLongExtra("notification_id", 0));
		NotificationEdit e = Robolectric.buildActivity(NotificationEdit.class, i).setup().get();
		assertEquals("road", ((EditText) e.findViewById(R.id.txt_notification_edit_query)).getText().toString());
		assertEquals("bik", e.notification.category);
		assertEquals("sfbay/sfc", e.notification.getExtra("r"));
	}

	/** A tapped row opens its details, whose up and down ask the listing for the rows beside it. */
	@Test
	public void tapOpensTheRowThenItsNeighboursWithoutTouchingStoredPosts() throws Exception {
		// A stored post with id 1 under search 7; after a row is opened it must still belong to
		// search 7.
		SQLiteDatabase db = NotificationSQLiteHelper.getWritableDb(RuntimeEnvironment.getApplication());
		Announce stored = new Announce();
		stored.id = 1;
		stored.notificationId = 7;
		stored.url = "http://sfbay.craigslist.org/sfc/bik/2400000001.html";
		stored.saveWithID(db);
		AnnounceHTMLListing h = open("bik", "sfbay");
		loaded(h, 4);
		ListView lv = (ListView) h.findViewById(R.id.lv_announces);
		// The list has a header at position 0, so position 2 is adapter item 1, the row the
		// details then show.
		lv.performItemClick(null, 2, lv.getItemIdAtPosition(2));
		Intent i = shadowOf(h).getNextStartedActivity();
		assertEquals(Notification.BYCATEGORY_ID, i.getLongExtra("notification_id", 0));
		assertEquals(7, Announce.getById(1, db).notificationId);
		Announce opened = Announce.getById(i.getLongExtra("announce_id", -1), db);
		assertEquals(h.lvAnnounceAdapter.getItem(1).url, opened.url);

		AnnounceDetails d = Robolectric.buildActivity(AnnounceDetails.class, i).setup().get();
		WebView w = (WebView) d.findViewById(R.id.announce_details_webkit);
		// Answers the details page's "finish_loading" confirm, as its script does when loading
		// ends, so the activity loads the announce and shows its toolbar.
		shadowOf(w).getWebChromeClient().onJsConfirm(w, "file:///android_asset/details.html", "finish_loading", new JsResult(r -> {}));
		Jobs.await(() -> d.announce != null && d.toolbar.getVisibility() == View.VISIBLE);
		d.findViewById(R.id.announce_details_down_btn).performClick();
		// Down asks the listing for item 2, and the wait until no up or down is running lets the
		// next press start cleanly.
		Jobs.await(() -> h.lvAnnounceAdapter.getItem(2).url.equals(d.announce.url) && !d.isUpOrDownRunning());
		d.findViewById(R.id.announce_details_up_btn).performClick();
		// Up goes back to item 1, the row that was first opened.
		Jobs.await(() -> opened.url.equals(d.announce.url));
		NotificationSQLiteHelper.close(db);
	}

	@Test
	public void longPressMarksReadFlagsAndShares() throws Exception {
		AnnounceHTMLListing h = open("bik", "sfbay");
		loaded(h, 4);
		ListView lv = (ListView) h.findViewById(R.id.lv_announces);
		// Position 1 with id 0 is row 0 once the header is counted.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(h, 0), 1, 0);
		popupItem("Mark as Read").performClick();
		// Mark as Read redraws the row's title in READ_COLOR.
		assertEquals(AnnounceListing.READ_COLOR, ((TextView) row(h, 0).findViewById(R.id.announce_row_title)).getCurrentTextColor());
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(h, 1), 2, 1);
		popupItem("Flag This!").performClick();
		assertEquals("Flag as", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(h, 1), 2, 1);
		popupItem("Share").performClick();
		assertEquals("Share..", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** Checked rows bring up the batch bar; share sends their links, read marks them. */
	@Test
	public void batchBarSharesAndMarksTheCheckedRows() throws Exception {
		AnnounceHTMLListing h = open("bik", "sfbay");
		loaded(h, 4);
		// The view-mode checkbox shows a checkbox on each row.
		h.findViewById(R.id.announce_listing_header_viewmode_checkbox).performClick();
		View bar = h.findViewById(R.id.announce_listing_batch_button_area);
		((CheckBox) row(h, 0).findViewById(R.id.announce_row_checkbox)).setChecked(true);
		((CheckBox) row(h, 2).findViewById(R.id.announce_row_checkbox)).setChecked(true);
		assertEquals(View.VISIBLE, bar.getVisibility());
		h.findViewById(R.id.announce_listing_batch_share_button).performClick();
		Jobs.await(() -> shadowOf(h).peekNextStartedActivity() != null);
		Intent send = shadowOf(h).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Rows 0 and 2 are checked, so the subject counts "#2" links and the text holds row 2's
		// URL; after the share the bar hides.
		assertEquals("#2 shared links from Craigsnotifica", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(h.lvAnnounceAdapter.getItem(2).url));
		assertEquals(View.GONE, bar.getVisibility());

		((CheckBox) row(h, 3).findViewById(R.id.announce_row_checkbox)).setChecked(true);
		h.findViewById(R.id.announce_listing_batch_read_button).performClick();
		// Read stores the real id taken from each checked row's URL in announcesRead, then hides
		// the bar.
		assertTrue(h.announcesRead.contains(Announce.getAnnounceRealId(h.lvAnnounceAdapter.getItem(3).url)));
		assertEquals(View.GONE, bar.getVisibility());
	}

	/** parseHtml of a page read on the given day. */
	@SuppressWarnings("unchecked")
	static ArrayList<Announce> parse(String html, int year, int month, int day) throws Exception {
		// A LoadAnnounces on a bare AnnounceHTMLListing that Robolectric never set up. curDate is
		// noon of the given day, with a 0-based month, so dates without a year resolve against it.
		AnnounceHTMLListing.LoadAnnounces t = new AnnounceHTMLListing().new LoadAnnounces(0);
		t.curDate = new GregorianCalendar(year, month, day, 12, 0);
		Method m = AnnounceHTMLListing.LoadAnnounces.class.getDeclaredMethod("parseHtml", String.class, String.class);
		m.setAccessible(true);
		// The HTML is wrapped in a body and parsed as region "sfbay".
		return (ArrayList<Announce>) m.invoke(t, "<html><body>" + html + "</body></html>", "sfbay");
	}

	static Calendar day(long millis) {
		// Reads the millis in the default time zone, the same zone the parser's GregorianCalendar
		// uses.
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(millis);
		return c;
	}

	@Test
	public void rowsGiveLinkTitleThumbnailImageFlagPriceAndLocation() throws Exception {
		// Read on 20 June 2011. The second row has no image span and its price leads the link
		// text: "$40" moves to the end and &amp; becomes "&".
		ArrayList<Announce> r = parse(ROW1 + "<p class=\"row\"><a href=\"http://sfbay.craigslist.org/eby/bik/2.html\">$40 Kids bike &amp; helmet</a> - <font size=\"-1\"> (oakland)</font></p>", 2011, 5, 20);
		assertEquals(2, r.size());
		Announce a = r.get(0);
		assertEquals("http://sfbay.craigslist.org/sfc/bik/1.html", a.url);
		assertEquals("Road bike (mission district) $250", a.title);
		assertEquals("$250", a.price);
		assertEquals("mission district", a.location);
		assertEquals("http://images.craigslist.org/3k1a2b.jpg", a.imageURL);
		assertTrue(a.isImageInside);
		a = r.get(1);
		assertEquals("Kids bike & helmet (oakland) $40", a.title.trim());
		assertEquals("$40", a.price);
		assertNull(a.imageURL);
		assertFalse(a.isImageInside);
	}

	/** Bare <p> rows: one holding no link is passed over, not parsed again or thrown on. */
	@Test
	public void plainParagraphsWithoutALinkAreSkipped() throws Exception {
		// Of the three paragraphs only the middle one holds a link, so one row results, dated the
		// 14th from "Jun 14".
		ArrayList<Announce> r = parse("<p>No new postings in this area today.</p><p> Jun 14 - <a href=\"http://sfbay.craigslist.org/sfc/bik/3.html\">Lamp</a> - $15 </p><p>x</p>", 2011, 5, 20);
		assertEquals(1, r.size());
		assertEquals("Lamp $15", r.get(0).title);
		assertEquals(14, day(r.get(0).date).get(Calendar.DAY_OF_MONTH));
	}

	/** Read in January, December dates of rows and of headings fall in the year before. */
	@Test
	public void datesWithoutYearNeverLieInTheFuture() throws Exception {
		// Read on 5 January 2012, the heading "Sat Dec 31" dates the undated row A, and the rows
		// dated Dec 30 and Jan 03 carry their own dates.
		ArrayList<Announce> r = parse("<h4 class=\"ban\">Sat Dec 31</h4><p class=\"row\"><a href=\"http://x.test/bik/1.html\">A</a></p>"
				+ "<p class=\"row\"><span class=\"ih\" id=\"images:a.jpg\">&nbsp;</span> Dec 30 - <a href=\"http://x.test/bik/2.html\">B</a></p>"
				+ "<p class=\"row\"><span class=\"ih\" id=\"images:b.jpg\">&nbsp;</span> Jan 03 - <a href=\"http://x.test/bik/3.html\">C</a></p>", 2012, 0, 5);
		// Months are 0-based: the December dates fall in 2011 and January 3 stays in 2012.
		int[][] want = {{2011, 11, 31}, {2011, 11, 30}, {2012, 0, 3}};
		for (int i = 0; i < 3; i++) {
			Calendar c = day(r.get(i).date);
			assertArrayEquals(want[i], new int[] {c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)});
		}
	}
}
