/*
 * Tests the home list of saved searches, reusing SavedSearchJobsTest's helpers through an instance
 * of that class. Its returningUser is called by hand, because JUnit runs @Before only on the test
 * class itself. Each test starts from two searches. "bike" has one post, 2 unread and a refresh
 * five minutes earlier. "couch", labelled "Sofa", has no unread posts and status 2. The tests then
 * tap, long-press, tick boxes, press buttons and send broadcasts, and check the database and the
 * next started intent. Batch work is run through s.fire and waited on, because it happens in a
 * service.
 */
package com.sellevik.craigslist.notification.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sellevik.craigslist.notification.android.models.Notification;
import com.sellevik.craigslist.notification.android.service.BatchCheckedReceiver;
import com.sellevik.craigslist.notification.android.service.BatchCheckedService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The saved-search list: rows, taps, quick actions, batch bar, header, menu and warnings. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SearchListJobsTest {
	/**
	 * Used only for its helpers and shared db, whose set-up is called from twoSearches.
	 */
	final SavedSearchJobsTest s = new SavedSearchJobsTest();
	long bike, sofa;
	NotificationListing home;
	ListView lv;

	@Before
	public void twoSearches() {
		s.returningUser();
		bike = s.search("bike", "bik", null);
		s.post(bike, "Road bike 56cm");
		Notification n = Notification.getById(bike, s.db);
		// A last update five minutes back gives the "refreshed: 5 minutes ago" text; sofa's is
		// never set, so it shows "never refreshed".
		n.lastUpdate = System.currentTimeMillis() - 5 * 60000;
		n.update(s.db);
		sofa = s.search("couch", "fuo", "Sofa");
		n = Notification.getById(sofa, s.db);
		n.notReadCount = 0;
		n.status = 2;
		n.update(s.db);
		// Built after the rows are stored, so its list shows both searches.
		home = Robolectric.buildActivity(NotificationListing.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		lv = home.lvNotifications;
	}

	/** List row i (after the header), laid out by the list. */
	View row(int i) {
		// Idling lets the list lay out its rows; the + 1 skips the header view at child 0.
		shadowOf(Looper.getMainLooper()).idle();
		return lv.getChildAt(i + 1);
	}

	Intent next() {
		return shadowOf(home).getNextStartedActivity();
	}

	void quickAction(int row, int item) {
		// Calls the long-click listener directly with adapter position row + 1, which accounts for
		// the header, then clicks the item-th entry in the popup's tracks container.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(row), row + 1, lv.getItemIdAtPosition(row + 1));
		PopupWindow qa = shadowOf(home.getApplication()).getLatestPopupWindow();
		assertTrue(qa.isShowing());
		((ViewGroup) qa.getContentView().findViewById(R.id.tracks)).getChildAt(item).performClick();
		// A click on any entry closes the popup.
		assertFalse(qa.isShowing());
	}

	static void yes() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void batch() throws Exception {
		s.fire(BatchCheckedReceiver.class, BatchCheckedService.class);
		// The home screen shows a please-wait dialog while the batch service runs; its closing
		// marks the work as done.
		Jobs.await(() -> !home.pleaseWaitDialog.isShowing());
	}

	@Test
	public void rowsShowUnreadCountsAndLastUpdateAndOpenTheirPosts() {
		View first = row(0);
		TextView name = (TextView) first.findViewById(R.id.notification_row_name);
		assertEquals("bike", name.getText().toString());
		assertEquals(NotificationListing.UNREAD_COLOR, name.getCurrentTextColor());
		// Both the unread count and the time since the last refresh go into the row's description.
		assertEquals("2 unread - refreshed: 5 minutes ago",
				((TextView) first.findViewById(R.id.notification_row_desc)).getText().toString());
		assertEquals("for sale -> bicycles", ((TextView) first.findViewById(R.id.cat_default_txt)).getText().toString());
		View second = row(1);
		assertEquals("Sofa", ((TextView) second.findViewById(R.id.notification_row_name)).getText().toString());
		assertEquals("refreshed: never refreshed", ((TextView) second.findViewById(R.id.notification_row_desc)).getText().toString());

		// Position 1 is the first search row, below the header.
		lv.performItemClick(first, 1, lv.getItemIdAtPosition(1));
		Intent i = next();
		assertEquals(AnnounceListing.class.getName(), i.getComponent().getClassName());
		assertEquals(bike, i.getLongExtra("notification_id", 0));
	}

	@Test
	public void quickActionsOpenListingEditorAndFavoritesAndDelete() throws Exception {
		quickAction(0, 0);
		assertEquals(bike, next().getLongExtra("notification_id", 0));
		quickAction(0, 1);
		Intent edit = next();
		assertEquals(NotificationEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals(bike, edit.getLongExtra("notification_id", 0));
		// Entry 3 opens the favorites of that search, so the listing gets the negated sofa id.
		quickAction(1, 3);
		assertEquals(-sofa, next().getLongExtra("notification_id", 0));

		// Entry 2 deletes after a confirmation; the batch service removes the row and its posts,
		// and the adapter drops one entry.
		quickAction(0, 2);
		yes();
		s.fire(BatchCheckedReceiver.class, BatchCheckedService.class);
		Jobs.await(() -> lv.getAdapter().getCount() == 3);
		assertNull(Notification.getById(bike, s.db));
		assertEquals(0, s.count(bike));
	}

	/** A held row opens its quick actions only, not its posts as well. */
	@Test
	public void aLongPressOpensOnlyTheQuickActions() {
		View r = row(0);
		int[] at = new int[2];
		r.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		// The touch point is the row's centre in window coordinates, which are what the list
		// receives.
		float x = at[0] + r.getWidth() / 2, y = at[1] + r.getHeight() / 2;
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding for two seconds passes the long-press timeout, so the list fires its long click
		// before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(home.getApplication()).getLatestPopupWindow().isShowing());
		// No activity was started, so the lift did not also count as a tap.
		assertNull(next());
	}

	/** A search with no name or label, of a category the app does not know, still gets them. */
	@Test
	public void aSearchOfAnUnknownCategoryOpensItsQuickActions() {
		long odd = s.search("", "zzz", "");
		// The home screen is rebuilt so its list includes the new search, which is held at
		// position 1.
		home = Robolectric.buildActivity(NotificationListing.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		lv = home.lvNotifications;
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(0), 1, odd);
		assertTrue(shadowOf(home.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void batchBarMarksReadPausesAndResumesTheTickedSearches() throws Exception {
		((CheckBox) row(0).findViewById(R.id.notification_row_checkbox)).setChecked(true);
		assertEquals(View.VISIBLE, home.batchButtonArea.getVisibility());
		// Mark read runs in the batch service; once it ends, bike has no unread posts and the
		// ticked set is cleared.
		home.findViewById(R.id.notification_list_batch_read_button).performClick();
		batch();
		assertEquals(0, Notification.getById(bike, s.db).notReadCount);
		assertTrue(home.checkedIds.isEmpty());

		((CheckBox) row(0).findViewById(R.id.notification_row_checkbox)).setChecked(true);
		// Pause takes effect at once without the service, and the batch bar hides because no box
		// is ticked after it.
		home.findViewById(R.id.notification_list_batch_pause_button).performClick();
		assertTrue(Notification.getById(bike, s.db).isPaused());
		assertEquals(View.GONE, home.batchButtonArea.getVisibility());

		((CheckBox) row(0).findViewById(R.id.notification_row_checkbox)).setChecked(true);
		((CheckBox) row(1).findViewById(R.id.notification_row_checkbox)).setChecked(true);
		// Resume works on both ticked searches and starts a refresh, shown by the progress view.
		home.findViewById(R.id.notification_list_batch_resume_button).performClick();
		assertFalse(Notification.getById(bike, s.db).isPaused());
		assertFalse(Notification.getById(sofa, s.db).isPaused());
		assertEquals(View.VISIBLE, home.refreshProgress.getVisibility());
	}

	@Test
	public void batchBarCleansAndRemovesTheTickedSearches() throws Exception {
		((CheckBox) row(0).findViewById(R.id.notification_row_checkbox)).setChecked(true);
		// Clean deletes bike's posts but keeps the search; remove deletes sofa itself.
		home.findViewById(R.id.notification_list_batch_clean_button).performClick();
		yes();
		batch();
		assertEquals(0, s.count(bike));
		assertNotNull(Notification.getById(bike, s.db));

		((CheckBox) row(1).findViewById(R.id.notification_row_checkbox)).setChecked(true);
		home.findViewById(R.id.notification_list_batch_remove_button).performClick();
		yes();
		batch();
		assertNull(Notification.getById(sofa, s.db));
		assertEquals(3, lv.getAdapter().getCount());
	}

	@Test
	public void headerButtonsAddShowFavoritesBrowseAndRefresh() {
		home.findViewById(R.id.notification_list_header_add).performClick();
		Intent add = next();
		assertEquals(NotificationEdit.class.getName(), add.getComponent().getClassName());
		// Add starts the editor with no id extra, which is its add mode.
		assertFalse(add.hasExtra("notification_id"));
		home.findViewById(R.id.notification_list_header_favorites).performClick();
		// Favorites are listed under id 0.
		assertEquals(0, next().getLongExtra("notification_id", -1));

		home.findViewById(R.id.notification_list_header_browse).performClick();
		yes();
		Intent browse = next();
		assertEquals(BrowseCategories.class.getName(), browse.getComponent().getClassName());
		// After the confirmation, browsing starts with the preference region, sfbay.
		assertEquals("sfbay", browse.getStringExtra("regionId"));

		home.findViewById(R.id.ovl_refresh).performClick();
		assertEquals(View.VISIBLE, home.refreshProgress.getVisibility());
		assertEquals("Saved Searches. Refreshing...", home.getTitle().toString());
		// The broadcast that ends an update hides the progress view once the main looper has run
		// the receiver.
		home.sendBroadcast(new Intent("craigslist-notifications.UPDATE_END"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, home.refreshProgress.getVisibility());
	}

	@Test
	public void menuOpensScreensAndMarksAllRead() throws Exception {
		Object[][] opens = {{R.id.notification_listing_menu_add, NotificationEdit.class},
				{R.id.notification_listing_menu_preferences, PreferencesEdit.class},
				{R.id.notification_listing_menu_about, About.class},
				{R.id.notification_listing_menu_favorites, AnnounceListing.class}};
		for (Object[] o : opens) {
			shadowOf(home).clickMenuItem((Integer) o[0]);
			assertEquals(((Class<?>) o[1]).getName(), next().getComponent().getClassName());
		}
		shadowOf(home).clickMenuItem(R.id.notification_listing_menu_unread);
		// The unread view uses the Notification.UNREAD_ID constant as its id.
		assertEquals(Notification.UNREAD_ID, next().getLongExtra("notification_id", 0));

		// Mark all read asks first, then runs in the batch service.
		shadowOf(home).clickMenuItem(R.id.notification_listing_mark_read);
		yes();
		batch();
		assertEquals(0, Notification.getById(bike, s.db).notReadCount);
	}

	/** Remove expired asks the site about every stored post and drops the removed ones. */
	@Test
	public void menuCleansExpiredPosts() throws Exception {
		s.post(sofa, "Laptop");
		ContentValues cv = new ContentValues();
		// Gives the laptop post this url; the site reports it as removed, while bike's post stays.
		cv.put("url", "http://sfbay.craigslist.org/sfc/sys/2410000006.html");
		s.db.update("announce", cv, "title = ?", new String[] {"Laptop"});
		shadowOf(home).clickMenuItem(R.id.menu_announce_listing_clean);
		Jobs.await(() -> s.count(sofa) == 0);
		assertEquals(1, s.count(bike));
	}

	@Test
	public void warningsForManyActiveSearchesAndNoNetwork() {
		// With eight more searches, the number of active searches is enough to show the warning.
		for (int i = 0; i < 8; i++) {
			s.search("s" + i, "sss", null);
		}
		home = Robolectric.buildActivity(NotificationListing.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		TextView warn = (TextView) home.findViewById(R.id.notification_listing_header_warning);
		assertEquals(View.VISIBLE, warn.getVisibility());
		assertEquals(home.getString(R.string.notification_list_warning_actives), warn.getText().toString());
		// Tapping the warning hides it and opens a dialog titled "Warning".
		warn.performClick();
		assertEquals(View.GONE, warn.getVisibility());
		assertEquals("Warning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// An update that ends with the network flag puts the network warning in the same view, and
		// a refresh tap hides it again.
		home.sendBroadcast(new Intent("craigslist-notifications.UPDATE_END").putExtra("isUpdateDisabledBecauseOfNetwork", true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(home.getString(R.string.notification_list_warning_update_disabled_network), warn.getText().toString());
		home.findViewById(R.id.ovl_refresh).performClick();
		assertEquals(View.GONE, warn.getVisibility());
	}
}
