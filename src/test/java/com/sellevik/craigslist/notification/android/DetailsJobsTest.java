/*
 * Drives AnnounceDetails, the screen of one stored post. The fixture makes a "bike" search with
 * three posts; each test opens one post, plays the page's load signal, and waits for what the app
 * sends to the page. Tests cover the rendered post and its map, browser and reply buttons, script
 * removed from a stored body, and moving between posts. They also cover favourites, deleting and
 * rotating, stopping the painting thread on close, phone and mail links, a captcha-guarded reply
 * and an expired post. Requested URLs are gathered from the HTTP client's header log.
 */
package com.sellevik.craigslist.notification.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Announce;
import com.sellevik.craigslist.notification.android.models.Notification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** A post read from the list: its page from the site, moving between posts, favourite, delete, reply. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DetailsJobsTest {
	/** Every URL the app's HTTP clients ask for, from their request lines. */
	static final List<String> asked = new CopyOnWriteArrayList<String>();
	/**
	 * Apache HttpClient writes each outgoing request line to this logger after ">> ", so listening
	 * here records the URL of each request it sends.
	 */
	static final Logger wire = Logger.getLogger("org.apache.http.headers");

	static {
		// The header log is written at debug level, which maps to FINE; at the default level the
		// handler would receive nothing.
		wire.setLevel(Level.FINE);
		wire.addHandler(new Handler() {
			public void publish(LogRecord r) {
				// Keeps what follows ">> " and splits on spaces. A request line such as "GET /x
				// HTTP/1.1" gives three parts with the version last, and only its target is kept.
				// A response line "<< HTTP/1.1 200 OK" keeps its prefix and gives four parts, so
				// it is skipped.
				String[] line = r.getMessage().replaceFirst("^.*>> ", "").split(" ");
				if (line.length == 3 && line[2].startsWith("HTTP/")) {
					asked.add(line[1]);
				}
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	/**
	 * Set fresh by data before each test; AdsJobTest reads them through its own instance.
	 */
	Application app;
	SQLiteDatabase db;
	Notification search;
	Announce road, kids, rack;

	@Before
	public void data() {
		app = RuntimeEnvironment.getApplication();
		Jobs.returningUser(app);
		db = NotificationSQLiteHelper.getWritableDb(app, true);
		search = PostListJobsTest.search(db, "bike", "bik");
		// The navigation test moves through these posts in the order road, kids, rack.
		road = PostListJobsTest.post(db, search.id, "sfc/bik/2410000001", 35, 0, "Road bike 56cm (mission district) $250");
		kids = PostListJobsTest.post(db, search.id, "eby/bik/2410000002", 180, 0, "Kids bike with training wheels (berkeley) $40");
		rack = PostListJobsTest.post(db, search.id, "pen/bik/2410000004", 2880, 0, "Bike rack for two bikes (san mateo) $30");
		// Cleared after setup, so only requests made by the screen under test are seen.
		asked.clear();
	}

	@After
	public void close() {
		NotificationSQLiteHelper.close(db);
	}

	/**
	 * position 0 of count 3 puts the post first in a list of three, so moving up from it finds no
	 * newer post.
	 */
	static ActivityController<AnnounceDetails> details(Announce a, int position, int count) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AnnounceDetails.class).putExtra("announce_id", a.id)
				.putExtra("notification_id", a.notificationId).putExtra("position", position).putExtra("count", count);
		return Robolectric.buildActivity(AnnounceDetails.class, i).setup();
	}

	static WebView web(AnnounceDetails d) {
		return (WebView) d.findViewById(R.id.announce_details_webkit);
	}

	/** Plays details.html: it tells the app it has loaded. */
	static void pageLoaded(AnnounceDetails d) {
		WebView w = web(d);
		assertEquals("file:///android_asset/details.html", shadowOf(w).getLastLoadedUrl());
		// The page signals readiness with a confirm whose message is finish_loading, and the
		// painting thread waits for that signal; the app must consume it by returning true.
		assertTrue(shadowOf(w).getWebChromeClient().onJsConfirm(w, "file:///android_asset/details.html", "finish_loading",
				new JsResult(r -> {})));
	}

	/** Runs the main looper a task at a time until the app hands the page a URL holding the text. */
	static String awaitJs(WebView w, String part) throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Runs one main-looper task at a time, so it stops at the first URL holding the text,
		// before a later load replaces it. An empty looper sleeps 20 ms so background threads can
		// post more. It gives up after 20 seconds.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			String url = shadowOf(w).getLastLoadedUrl();
			if (url != null && url.contains(part)) {
				return url;
			}
			if (main.isIdle()) {
				Thread.sleep(20);
			} else {
				main.runOneTask();
			}
		}
		throw new AssertionError("the page never got " + part);
	}

	/**
	 * Dial, mail and share go through a chooser; this asserts the chooser and returns the intent
	 * it wraps.
	 */
	static Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/**
	 * peek only checks, then get takes the intent, so each call consumes one started activity, in
	 * order.
	 */
	static Intent next(AnnounceDetails d) throws Exception {
		Jobs.await(() -> shadowOf(d).peekNextStartedActivity() != null);
		return shadowOf(d).getNextStartedActivity();
	}

	/**
	 * Also waits until no up or down move is running, so the next action starts from a settled
	 * screen.
	 */
	static void at(AnnounceDetails d, Announce a) throws Exception {
		Jobs.await(() -> d.announce != null && d.announce.id == a.id && !d.isUpOrDownRunning());
	}

	static boolean shown(AnnounceDetails d, int id) {
		return d.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void thePostPageFromTheSiteWithItsMapBrowserAndReplyButtons() throws Exception {
		AnnounceDetails d = details(road, 0, 3).get();
		pageLoaded(d);
		String page = awaitJs(web(d), "Lightly used road bike");
		// The post's text must reach the title and body containers, and its images must get
		// resizeMe on load.
		assertTrue(page, page.contains("setAndExecute(['announce_title_container', 'announce_container']"));
		assertTrue(page.contains("3k1a2b.jpg") && page.contains("onload=\\\"resizeMe(this);\\\""));
		Jobs.await(() -> shown(d, R.id.announce_details_email) && shown(d, R.id.announce_details_map));
		// Showing the post must also mark it read in the database.
		assertTrue(Announce.getById(road.id, db).isRead());

		d.findViewById(R.id.announce_details_map).performClick();
		// The map button opens a geo: query built from the post's address, with spaces written as
		// '+'.
		assertEquals("geo:0,0?q=2000+Mission+St+San+Francisco+CA", next(d).getData().toString());
		d.findViewById(R.id.announce_details_go_btn).performClick();
		assertEquals(road.url, next(d).getDataString());
		d.findViewById(R.id.announce_details_email).performClick();
		Intent mail = chosen(next(d));
		assertEquals("mailto:sale-2410000001@example.test", mail.getDataString());
		assertEquals("Road bike 56cm (mission district) $250", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** The page's script can call the app, so a post's own script never reaches it. */
	@Test
	public void aStoredBodyIsShownWithoutItsScript() throws Exception {
		// With these settings the test expects the body stored below to be what reaches the page.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("storage.cachebody", true)
				.putBoolean("load_extra_data", false).commit();
		// The body carries script three ways: a script tag, an onerror attribute and a
		// percent-encoded tag. The page URL is decoded before the check, so the encoded tag is
		// caught too.
		db.execSQL("UPDATE announce SET body = ? WHERE _id = " + road.id, new Object[] {
				"Good bike<script>jb.getClass()</script><img src=\"a.jpg\" onerror=\"jb.getClass()\">%3Cscript%3Ejb.getClass()%3C/script%3E call me" });
		AnnounceDetails d = details(road, 0, 3).get();
		pageLoaded(d);
		String page = Uri.decode(awaitJs(web(d), "call me"));
		assertTrue(page, page.contains("a.jpg") && !page.contains("<script") && !page.contains("onerror"));
	}

	@Test
	public void upDownAndVolumeKeysMoveBetweenNewerAndOlderPosts() throws Exception {
		AnnounceDetails d = details(road, 0, 3).get();
		pageLoaded(d);
		at(d, road);
		// Down and volume down move to older posts; volume up and up move back toward newer ones.
		d.findViewById(R.id.announce_details_down_btn).performClick();
		at(d, kids);
		d.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		at(d, rack);
		assertEquals(2, d.position);
		awaitJs(web(d), "Bike rack for two bikes");
		d.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		at(d, kids);
		d.findViewById(R.id.announce_details_up_btn).performClick();
		at(d, road);
		d.findViewById(R.id.announce_details_up_btn).performClick();
		// The post at position 0 has no newer one, so this third up only shows a toast.
		Jobs.await(() -> "no newer element".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void favouriteTogglesACopyInTheSearchFavourites() throws Exception {
		AnnounceDetails d = details(road, 0, 3).get();
		pageLoaded(d);
		// the painting thread reads the favourite state: a click before it ends would be overwritten
		Jobs.await(() -> d.actualPaintInBrowserTask != null && !d.actualPaintInBrowserTask.isAlive());
		d.findViewById(R.id.announce_details_favorite).performClick();
		// isFavorite reads the database, so the second click must remove what the first click
		// added.
		Jobs.await(() -> road.isFavorite(db));
		d.findViewById(R.id.announce_details_favorite).performClick();
		Jobs.await(() -> !road.isFavorite(db));
	}

	@Test
	public void deleteMovesToTheOlderPostWhichARotationKeeps() throws Exception {
		ActivityController<AnnounceDetails> c = details(road, 0, 3);
		AnnounceDetails d = c.get();
		pageLoaded(d);
		Jobs.await(() -> d.announce != null);
		d.findViewById(R.id.announce_details_delete_btn).performClick();
		// Confirming the delete moves on to kids, the next older post.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Jobs.await(() -> d.announce.id == kids.id);
		// The test expects the deleted row to leave the database only after the batch has run.
		PostListJobsTest.runBatch(app);
		Jobs.await(() -> Announce.getById(road.id, db) == null);

		// recreate plays a rotation; the new screen must show kids, not finish because road is
		// gone.
		AnnounceDetails turned = c.recreate().get();
		Jobs.await(() -> turned.announce != null || turned.isFinishing());
		assertFalse(turned.isFinishing());
		assertEquals(kids.id, turned.announce.id);
	}

	@Test
	public void closingStopsThePaintingThread() throws Exception {
		ActivityController<AnnounceDetails> c = details(road, 0, 3);
		// the page has not loaded, so the painting thread waits for it
		Jobs.await(() -> c.get().actualPaintInBrowserTask != null
				&& c.get().actualPaintInBrowserTask.getState() == Thread.State.TIMED_WAITING);
		// Kept in a local, so it can still be joined after the activity is destroyed.
		Thread paint = c.get().actualPaintInBrowserTask;
		c.pause().stop().destroy();
		paint.join(5000);
		boolean interrupted = false;
		// The painting thread logs its InterruptedException under the app tag, so finding one
		// shows that closing interrupted its wait.
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("craigsnotifica")) {
			interrupted |= l.throwable instanceof InterruptedException;
		}
		assertTrue(interrupted);
	}

	@Test
	public void phoneAndMailLinksOfThePage() throws Exception {
		// Two reply templates separated by <#ts>; picking row 1 of the selector later must put the
		// second one into the mail text.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("templates", "Is it still available?<#ts>Would you take less?").commit();
		AnnounceDetails d = details(road, 0, 3).get();
		pageLoaded(d);
		Jobs.await(() -> d.announce != null);
		WebView w = web(d);
		// The app takes a tel: link and offers a menu. Row 0 dials, row 1 starts a message to the
		// number, and row 2 shares text that ends with the post URL. Dashes are dropped from the
		// number each time.
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "tel:415-555-0100"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent dial = chosen(next(d));
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4155550100", dial.getDataString());
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "tel:415-555-0100");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("4155550100", next(d).getStringExtra("address"));
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "tel:415-555-0100");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(chosen(next(d)).getStringExtra("sms_body").endsWith("Read on:\n" + road.url));

		// A mailto: link opens the template selector, and the mail's data keeps the address
		// without the query part.
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "mailto:sale-2410000001@example.test?subject=Road");
		Jobs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.template_selector_list) != null);
		ListView templates = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.template_selector_list);
		templates.performItemClick(null, 1, 1);
		Intent mail = chosen(next(d));
		assertEquals("mailto:sale-2410000001@example.test", mail.getDataString());
		assertEquals("Would you take less?", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void replyBehindACaptchaAsksAgainOnAWrongAnswer() throws Exception {
		// This post's reply sits behind a captcha; a wrong answer must bring a new dialog and a
		// toast.
		Announce mtb = PostListJobsTest.post(db, search.id, "sby/bik/2410000003", 1560, 0, "Mountain bike full suspension (mountain view) $600");
		AnnounceDetails d = details(mtb, 0, 1).get();
		pageLoaded(d);
		Jobs.await(() -> d.replyCaptcha != null && shown(d, R.id.announce_details_email));
		d.findViewById(R.id.announce_details_email).performClick();
		Jobs.await(() -> d.captchaDialog != null && d.captchaDialog.isShowing());
		AlertDialog first = d.captchaDialog;
		((EditText) first.findViewById(R.id.captcha_txt)).setText("00000");
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Jobs.await(() -> d.captchaDialog != first && d.captchaDialog != null && d.captchaDialog.isShowing());
		assertEquals("You have not entered the verification words correctly. Please try again.", ShadowToast.getTextOfLatestToast());

		// The last image?c= request in the log holds the challenge that is shown now, since a
		// wrong answer loads a new one; the code after that prefix is kept.
		String challenge = null;
		for (String u : asked) {
			if (u.contains("image?c=")) {
				challenge = u.substring(u.indexOf("image?c=") + 8);
			}
		}
		((EditText) d.captchaDialog.findViewById(R.id.captcha_txt)).setText(StandInServer.answerFor(challenge));
		d.captchaDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("mailto:sale-2410000003@example.test", chosen(next(d)).getDataString());
	}

	@Test
	public void anExpiredPostSaysSoAndOffersToDeleteIt() throws Exception {
		Announce laptop = PostListJobsTest.post(db, search.id, "sfc/sys/2410000006", 5000, 0, "Laptop 13 inch 8GB RAM (soma) $400");
		AnnounceDetails d = details(laptop, 0, 1).get();
		pageLoaded(d);
		// An expired post sets postExpiredMessage, and the page shows it in red. The reply button
		// then offers an "Expired" dialog whose positive button closes the screen, and the post is
		// gone once the batch runs.
		Jobs.await(() -> d.postExpiredMessage != null && shown(d, R.id.announce_details_email));
		awaitJs(web(d), "color=\\\"red\\\"");
		d.findViewById(R.id.announce_details_email).performClick();
		AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Expired", shadowOf(expired).getTitle().toString());
		expired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Jobs.await(() -> d.isFinishing());
		PostListJobsTest.runBatch(app);
		Jobs.await(() -> Announce.getById(laptop.id, db) == null);
	}
}
