/*
 * Drives the post details and post list screens under Robolectric to check flagging and sharing.
 * Before each test it copies the application, the database and two saved posts from a
 * DetailsJobsTest fixture, and it closes that fixture afterward. It learns which URLs were
 * requested from the shared DetailsJobsTest.asked collection. Screens are opened through
 * DetailsJobsTest and PostListJobsTest helpers, and dialogs are answered through the latest shadow
 * AlertDialog. Background work is waited for with Jobs.await before the test checks requested
 * URLs, rows or started intents.
 */
package com.sellevik.craigslist.notification.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sellevik.android.helper.ShareHelper;
import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Announce;
import com.sellevik.craigslist.notification.android.models.Notification;
import com.sellevik.craigslist.notification.android.service.ResyncJobTest;
import com.sellevik.craigslist.notification.android.service.ResyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** Flagging posts to the site and sharing them, from the details and list screens. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ShareFlagJobsTest {
	/**
	 * Fixture reused only for its setup. Its data() and close() run around every test, so the
	 * database and the posts road and kids exist while the test runs.
	 */
	final DetailsJobsTest base = new DetailsJobsTest();
	Application app;
	SQLiteDatabase db;
	Announce road, kids;

	@Before
	public void data() {
		// This must run first, because the fields copied below are filled by base.data().
		base.data();
		app = base.app;
		db = base.db;
		road = base.road;
		kids = base.kids;
	}

	@After
	public void close() {
		base.close();
	}

	/**
	 * True once a request for exactly this URL, query included, has been recorded in the shared
	 * DetailsJobsTest.asked collection.
	 */
	boolean asked(String url) {
		return DetailsJobsTest.asked.contains(url);
	}

	@Test
	public void flaggingFromDetailsTellsTheSiteAndMovesOn() throws Exception {
		// The menu is used only after the page has loaded and the screen holds its announce.
		AnnounceDetails d = DetailsJobsTest.details(road, 0, 3).get();
		DetailsJobsTest.pageLoaded(d);
		Jobs.await(() -> d.announce != null);
		shadowOf(d).clickMenuItem(R.id.menu_announce_detail_flag);
		AlertDialog flag = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Flag as", shadowOf(flag).getTitle().toString());
		// Item 0 is the first flag choice. The test expects a request for road's posting id and
		// expects the screen to move on to kids.
		shadowOf(flag).clickOnItem(0);
		Jobs.await(() -> asked("http://sfbay.craigslist.org/flag/?flagCode=15&postingID=2410000001") && d.announce.id == kids.id);
		// The batch run is expected to remove road from the database, and the last await waits for
		// getById to return null.
		PostListJobsTest.runBatch(app);
		Jobs.await(() -> Announce.getById(road.id, db) == null);
	}

	@Test
	public void flaggingCheckedPostsAsBestKeepsThem() throws Exception {
		// The view mode is switched with false before the checkboxes of the first two rows are
		// clicked.
		AnnounceListing a = PostListJobsTest.list(base.search.id);
		a.setupViewMode(false);
		PostListJobsTest.row(a, 0).findViewById(R.id.announce_row_checkbox).performClick();
		PostListJobsTest.row(a, 1).findViewById(R.id.announce_row_checkbox).performClick();
		a.findViewById(R.id.announce_listing_batch_flag_button).performClick();
		// Item 3 is the choice that keeps posts. Both checked posts are sent with the same flag
		// code, the batch button area is hidden, and the list still has three rows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Jobs.await(() -> asked("http://sfbay.craigslist.org/flag/?flagCode=9&postingID=2410000001")
				&& asked("http://sfbay.craigslist.org/flag/?flagCode=9&postingID=2410000002"));
		assertEquals(View.GONE, a.findViewById(R.id.announce_listing_batch_button_area).getVisibility());
		assertEquals(3, a.adapterLvAnnounces.getCount());
	}

	/**
	 * Clicks the share menu, picks the given dialog item and returns the next started intent. The
	 * assertTrue fails if the menu item is not handled.
	 */
	Intent share(AnnounceDetails d, int item) throws Exception {
		assertTrue(shadowOf(d).clickMenuItem(R.id.menu_announce_detail_share));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return DetailsJobsTest.next(d);
	}

	@Test
	public void aPostSharedByEmailSmsTwitterFacebookAndOther() throws Exception {
		AnnounceDetails d = DetailsJobsTest.details(road, 0, 3).get();
		DetailsJobsTest.pageLoaded(d);
		Jobs.await(() -> d.announce != null);
		// Items 0 and 4 pass through DetailsJobsTest.chosen before their extras are read. Items 1
		// to 3 are read as returned.
		Intent mail = DetailsJobsTest.chosen(share(d, 0));
		assertEquals("text/html", mail.getType());
		assertEquals(road.title, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(road.url));

		Intent sms = share(d, 1);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// The text message body is the title, a blank line, then the URL.
		assertEquals(road.title + "\n\n" + road.url, sms.getStringExtra("sms_body"));

		String tweet = share(d, 2).getStringExtra("com.twidroidpro.extra.MESSAGE");
		// The tweet is the title, a shortened link in parentheses, a hashtag and a signature. The
		// pattern leaves the link code and the signature text open.
		assertTrue(tweet, tweet.matches("Road bike 56cm \\(mission district\\) \\$250 \\(http://j\\.mp/\\w+\\) #Craigslist Sent from .*"));

		// Item 3 gives a view URL whose query holds the post URL and the title form-encoded, with
		// spaces as plus signs.
		assertEquals("http://m.facebook.com/sharer.php?u=http%3A%2F%2Fsfbay.craigslist.org%2Fsfc%2Fbik%2F2410000001.html"
				+ "&t=Road+bike+56cm+%28mission+district%29+%24250", share(d, 3).getDataString());

		Intent other = DetailsJobsTest.chosen(share(d, 4));
		assertEquals(road.url, other.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void longPressShareOfAListedPostAttachesItsThumbnail() throws Exception {
		// External storage is marked mounted before sharing, because the shared intent is expected
		// to carry a stream extra.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AnnounceListing a = PostListJobsTest.list(base.search.id);
		View first = PostListJobsTest.row(a, 0);
		// Waits for the row's thumbnail to show, so an image exists before the share.
		Jobs.await(() -> first.findViewById(R.id.announce_row_thumbnail).getVisibility() == View.VISIBLE);
		ListView lv = (ListView) a.findViewById(R.id.lv_announces);
		// Calls the long-click listener directly with position 1 and road's id. The fourth child
		// of the popup's tracks container opens the share dialog, and item 4 is the other-app
		// choice.
		lv.getOnItemLongClickListener().onItemLongClick(lv, first, 1, road.id);
		((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tracks)).getChildAt(3).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		Intent other = DetailsJobsTest.chosen(shadowOf(a).getNextStartedActivity());
		// With a thumbnail, the type is a PNG image and the text reads title, then "on", then the
		// URL.
		assertEquals("image/png", other.getType());
		assertNotNull(other.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(road.title + " on " + road.url, other.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** From the feed, posts with uploaded pictures get their thumbnail from the image host, which their MMS attaches; a body showing a picture gets the photo icon. */
	@Test
	public void feedPostsShowTheirPicturesAndTheMmsAttachesOne() throws Exception {
		// Resyncs a new search and waits until two posts are stored and ResyncService.IS_RUNNING
		// has cleared, so the listing reads finished data.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Notification homes = PostListJobsTest.search(db, "", "apa");
		ResyncJobTest.resync(app, homes);
		Jobs.await(() -> Announce.getAllForListing(db, homes.id).getCount() == 2 && !ResyncService.IS_RUNNING);

		AnnounceListing a = PostListJobsTest.list(homes.id);
		View sunny = PostListJobsTest.row(a, 0), studio = PostListJobsTest.row(a, 1);
		// The second row shows the photo marker and hides its thumbnail container. For the first
		// row, the test waits for the thumbnail and expects its image URL to have been requested.
		assertEquals(View.VISIBLE, studio.findViewById(R.id.announce_row_photo).getVisibility());
		assertEquals(View.GONE, studio.findViewById(R.id.announce_row_checkthumb_container).getVisibility());
		Jobs.await(() -> sunny.findViewById(R.id.announce_row_thumbnail).getVisibility() == View.VISIBLE);
		assertTrue(asked("http://images.craigslist.org/4p8r6s.jpg"));
		// Starts the other-app share of the first listed post with a phone number and false. The
		// chosen intent must carry a stream extra.
		Announce.getById(a.adapterLvAnnounces.getItemId(0), db).startOtherIntent(a.getLayoutInflater(), "415-555-0100", false);
		Intent mms = DetailsJobsTest.chosen(shadowOf(a).getNextStartedActivity());
		assertNotNull(mms.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void checkedPostsAreSharedAsOneMessage() throws Exception {
		// The two checked rows are shared as one intent. Its subject counts the links and its text
		// holds both URLs, and the checked set is empty afterward.
		AnnounceListing a = PostListJobsTest.list(base.search.id);
		a.setupViewMode(false);
		PostListJobsTest.row(a, 0).findViewById(R.id.announce_row_checkbox).performClick();
		PostListJobsTest.row(a, 1).findViewById(R.id.announce_row_checkbox).performClick();
		a.findViewById(R.id.announce_listing_batch_share_button).performClick();
		Jobs.await(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent text = DetailsJobsTest.chosen(shadowOf(a).getNextStartedActivity());
		assertEquals("#2 shared links from Craigsnotifica", text.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains(road.url));
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains(kids.url));
		assertTrue(a.announcesChecked.isEmpty());
	}

	@Test
	public void anMmsKeepsTitleDescriptionAndLinkWithinItsLimit() {
		// Each pass appends 35 characters, so the loop stops after 12 passes at 420 characters,
		// long enough that the MMS body has to be cut.
		StringBuilder description = new StringBuilder();
		while (description.length() < 400) {
			description.append("Lightly used road bike, new tires. ");
		}
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		new ShareHelper(screen, road.title, road.url, description.toString(), null).startMmsIntent(screen);
		Intent mms = DetailsJobsTest.chosen(shadowOf(screen).getNextStartedActivity());
		String body = mms.getStringExtra("sms_body");
		// The body is cut to exactly 250 characters. It keeps the title, a line starting with a
		// tilde and the description, then an ellipsis and the read-on link, so only the
		// description is shortened.
		assertEquals(250, body.length());
		assertTrue(body.startsWith(road.title + "\n~ Lightly used"));
		assertTrue(body.endsWith("...\n\nRead on:\n" + road.url));
	}

	@Test
	public void aTweetWithALongSignatureKeepsOnlyItsLink() {
		String signature = "Sent from my android, where I keep my saved searches and read every new post the day it shows up.";
		// These options give a signature of about 100 characters and two tags. They give no
		// shortening credentials, preview image URL or temp file.
		ShareHelper.ShareOptions opts = new ShareHelper.ShareOptions() {
			public String getSignature() { return signature; }
			public String[] getTags() { return new String[] {"cycling", "road bike"}; }
			public String[] getBitlyCredentials() { return null; }
			public String getPreviewImageUrl() { return null; }
			public File getPreviewTempFile() { return null; }
		};
		String tweet = new ShareHelper(app, road.title, road.url, "", opts).createTwitterMessage("http://j.mp/x");
		// To fit the long signature, the title is replaced by an ellipsis and the link is kept.
		// Tags are capitalised and their spaces removed, so road bike becomes #RoadBike.
		assertEquals("... (http://j.mp/x) #Cycling #RoadBike " + signature, tweet);
	}
}
