/*
 * Robolectric tests that drive the saved-search editor, NotificationEdit, the way a user would,
 * then check the stored rows and the intent the editor starts. Each test opens the editor from the
 * home listing. It fills in fields and dialogs, then saves or deletes. Before each test, the
 * static Notification cache is emptied, the returning-user state is set up through Jobs, and one
 * writable database is opened into db. Every helper and assertion shares that database. search and
 * post seed rows directly and count reads them back. save waits for the editor's background save,
 * while fire and resync replay the alarm, receiver and service path inside the test.
 * SearchListJobsTest reuses these helpers through an instance of this class.
 */
package com.sellevik.craigslist.notification.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Notification;
import com.sellevik.craigslist.notification.android.service.BatchCheckedReceiver;
import com.sellevik.craigslist.notification.android.service.BatchCheckedService;
import com.sellevik.craigslist.notification.android.service.ResyncAlarmReceiver;
import com.sellevik.craigslist.notification.android.service.ResyncService;
import com.sellevik.craigslist.notification.android.service.UpdateAlarmReceiver;
import com.sellevik.craigslist.notification.android.service.UpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

/** Create, edit and delete a saved search in NotificationEdit. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SavedSearchJobsTest {
	/**
	 * Set fresh before each test; fire reads its alarm manager and the services it was asked to
	 * start.
	 */
	Application app;
	/**
	 * Opened only after Jobs.returningUser has run, so it holds that state; every helper reads and
	 * writes through it.
	 */
	SQLiteDatabase db;

	@Before
	public void returningUser() {
		// The cache is static, so it keeps its entries across tests unless it is emptied here,
		// before any search is saved or read.
		Notification.cache.clear();
		app = RuntimeEnvironment.getApplication();
		Jobs.returningUser(app);
		db = NotificationSQLiteHelper.getWritableDb(app, true);
	}

	/**
	 * Stores a saved search straight into the database and returns the id that save gives it;
	 * name, category and label may be null or empty, as the tests pass them.
	 */
	long search(String name, String category, String label) {
		Notification n = new Notification();
		n.name = name;
		n.category = category;
		n.label = label;
		// Two unread posts is what editingTheLabelKeepsThePosts expects to survive an edit, and
		// what the home list shows as "2 unread".
		n.notReadCount = 2;
		return n.save(db);
	}

	/**
	 * Stores one post in the announce table under the given notification id, always in region
	 * sfbay; tests pass a negated search id to store a favorite of that search.
	 */
	void post(long nid, String title) {
		ContentValues cv = new ContentValues();
		cv.put("notification_id", nid);
		cv.put("region_id", "sfbay");
		cv.put("title", title);
		// The url comes from the title's hash, so the same title gives the same url.
		cv.put("url", "http://sfbay.craigslist.org/sfc/bik/" + Math.abs(title.hashCode()) + ".html");
		db.insert("announce", null, cv);
	}

	/**
	 * Counts the posts stored under one id; the id goes in as a string bind argument, so negated
	 * favorite ids work too, and the cursor is closed before the count is returned.
	 */
	int count(long nid) {
		Cursor c = db.rawQuery("SELECT count(1) FROM announce WHERE notification_id = ?", new String[] {"" + nid});
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** Opens the editor as the home screen does (header add for 0, quick-action edit otherwise). */
	NotificationEdit editor(long id) {
		NotificationListing home = Robolectric.buildActivity(NotificationListing.class, new Intent(Intent.ACTION_MAIN))
				.setup().get();
		// openNotificationEdit returns a wait dialog only while a resync runs, as
		// editorWaitsForARunningResync shows; null here means the editor was started at once, so
		// its intent is the home screen's next started activity.
		assertNull(NotificationEdit.openNotificationEdit(home, id));
		return Robolectric.buildActivity(NotificationEdit.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	/** Presses a save button and returns the listing the editor opens once its save thread ends. */
	static Intent save(NotificationEdit e, View button) throws Exception {
		// A null button serves a caller that has already clicked through a confirmation dialog and
		// only needs to wait for the result.
		if (button != null)
			button.performClick();
		// A one-element array lets the lambda hand back the intent, since it cannot assign a local
		// variable.
		Intent[] next = new Intent[1];
		Jobs.await(() -> (next[0] = shadowOf(e).getNextStartedActivity()) != null);
		// The editor finishes itself when it hands off to the listing, so a save that did not
		// finish fails here.
		assertTrue(e.isFinishing());
		assertEquals(AnnounceListing.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Fires the alarm aimed at the receiver and runs the service it starts, as the system would. */
	void fire(Class<?> receiver, Class<? extends Service> service) {
		AlarmManager am = app.getSystemService(AlarmManager.class);
		// Looks through every scheduled alarm for the one whose PendingIntent targets the receiver
		// class; only the first match is sent.
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (i.getComponent() != null && receiver.getName().equals(i.getComponent().getClassName())) {
				try {
					// send delivers the broadcast; its checked exception is rethrown as an
					// AssertionError so the test fails with the cause.
					a.operation.send();
				} catch (Exception ex) {
					throw new AssertionError(ex);
				}
				// Cancelling the alarm takes it off the scheduled list, so a later fire for the
				// same receiver finds only an alarm set after this one.
				am.cancel(a.operation);
				break;
			}
		}
		// Idling the main looper runs the receiver, which asks for the service; the service list
		// is read after this, even if no alarm matched.
		shadowOf(Looper.getMainLooper()).idle();
		// Drains the started-service queue until the wanted service turns up, dropping any others,
		// then runs it with flags 0 and start id 1.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (service.getName().equals(i.getComponent().getClassName())) {
				Robolectric.buildService(service, i).create().startCommand(0, 1);
				return;
			}
		}
		// Reached when the queue ran dry without the wanted service.
		fail("no " + service.getSimpleName());
	}

	/** Opens the listing the editor started; it resyncs the search from the stand-in site. */
	AnnounceListing resync(Intent toListing, long id) throws Exception {
		// Opening the listing from the editor's intent is what schedules the resync alarm fired on
		// the next line.
		AnnounceListing a = Robolectric.buildActivity(AnnounceListing.class, toListing).setup().get();
		fire(ResyncAlarmReceiver.class, ResyncService.class);
		// Waits until posts are stored for the search and the service's static running flag has
		// dropped, so callers see a finished resync.
		Jobs.await(() -> count(id) > 0 && !ResyncService.IS_RUNNING);
		return a;
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idling after the click lets handlers posted by the dialog run before the next assertion.
	 */
	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void createASearchStoresItAndFetchesItsPosts() throws Exception {
		// Id 0 opens the editor in add mode, whose title is "Search Craigslist".
		NotificationEdit e = editor(0);
		assertEquals("Search Craigslist", e.getTitle().toString());
		e.query.setText("Bike");
		FirstRunJobTest.pick(e, R.id.notification_edit_subcategory, "bicycles");
		// The extras dialog for bicycles has min and max ask fields; OK turns them into the
		// summary shown on the button.
		e.btnCategoryExtras.performClick();
		((TextView) dialog().findViewById(R.id.cat_forsale_minask)).setText("100");
		((TextView) dialog().findViewById(R.id.cat_forsale_maxask)).setText("500");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("price range from 100 to 500", e.btnCategoryExtras.getText().toString());
		e.chkFilterTitle.setChecked(true);
		// Surrounding spaces in the title keywords are trimmed on save, as the "road" assertion
		// below checks.
		e.inTitle.setText(" road ");

		// The saved query "Bike" comes back as "bike", and category "bik" comes from the picked
		// subcategory.
		Intent toListing = save(e, e.btnSaveNew);
		long id = toListing.getLongExtra("notification_id", 0);
		Notification n = Notification.getById(id, db);
		assertEquals("bike", n.name);
		assertEquals("bik", n.category);
		assertEquals("100", n.getCategoryExtras().get("minAsk"));
		assertTrue(n.isFilterTitleEnabled);
		assertEquals("road", n.getInTitleKeywords());
		// The listing gets this extra from the editor, and with it shows the refine warning
		// checked below.
		assertTrue(toListing.getBooleanExtra("isFromNotificationEdit", false));

		AnnounceListing listing = resync(toListing, id);
		assertEquals(View.VISIBLE, listing.warning.getVisibility());
		assertEquals("Press Edit if you want to refine this search.", listing.warning.getText().toString());
		Cursor c = db.rawQuery("SELECT title FROM announce WHERE notification_id = ?", new String[] {"" + id});
		// resync has already waited for at least one post, so this loop checks every fetched title
		// against the title filter.
		while (c.moveToNext()) {
			assertTrue(c.getString(0).startsWith("Road bike 56cm"));
		}
		c.close();
	}

	/** A blank query over several regions asks first; Cancel saves nothing. */
	@Test
	public void blankQueryOverManyRegionsAsksBeforeSaving() throws Exception {
		NotificationEdit e = editor(0);
		e.btnRegions.performClick();
		AlertDialog regions = dialog();
		// The top choice in the regions dialog selects 13 regions, shown as "region (13)".
		regions.findViewById(R.id.notification_edit_region_list_top).performClick();
		press(regions, AlertDialog.BUTTON_POSITIVE);
		assertEquals("region (13)", e.btnRegions.getText().toString());

		// A blank query over many regions asks for confirmation first; Cancel leaves the editor
		// open with no row saved.
		e.btnSaveNew.performClick();
		AlertDialog warning = dialog();
		assertEquals("Are you sure? Warning!!", shadowOf(warning).getTitle().toString());
		press(warning, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(e.isFinishing());
		assertEquals(0, Notification.getList(db).size());

		// Confirming this time saves; save is given null because the click was already made.
		e.btnSaveNew.performClick();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		Intent toListing = save(e, null);
		Notification n = Notification.getById(toListing.getLongExtra("notification_id", 0), db);
		assertEquals("", n.name);
		assertEquals(13, n.getRegions(e.allRegions).size());
	}

	/** None follows the regions of the preferences; Add goes through RegionEdit and is saved. */
	@Test
	public void regionsDialogFollowsThePreferencesOrAddsThroughRegionEdit() throws Exception {
		long id = search("bike", "bik", null);
		NotificationEdit e = editor(id);
		e.btnRegions.performClick();
		AlertDialog regions = dialog();
		// None clears the search's own regions: the button counts the one region from the
		// preferences and nothing is serialized.
		regions.findViewById(R.id.notification_edit_region_list_none).performClick();
		press(regions, AlertDialog.BUTTON_POSITIVE);
		assertEquals("region (1)", e.btnRegions.getText().toString());
		assertNull(e.notification.getSerializedRegions());

		e.btnRegions.performClick();
		regions = dialog();
		// Add starts RegionEdit with its own save caption; receiveResult plays back RegionEdit
		// returning sacramento.
		regions.findViewById(R.id.notification_edit_region_list_add).performClick();
		Intent toRegion = shadowOf(e).getNextStartedActivity();
		assertEquals("Add to search", toRegion.getStringExtra("saveCaption"));
		shadowOf(e).receiveResult(toRegion, Activity.RESULT_OK, new Intent().putExtra("regionId", "sacramento"));
		press(regions, AlertDialog.BUTTON_POSITIVE);
		assertEquals("region (2)", e.btnRegions.getText().toString());
		// Save Edit keeps the same row id, and the regions are serialized with '#', the preference
		// region first.
		assertEquals(id, save(e, e.btnSaveEdit).getLongExtra("notification_id", 0));
		assertEquals("sfbay#sacramento", Notification.getById(id, db).getSerializedRegions());
	}

	/** Cancel in the regions dialog keeps the search's own regions. */
	@Test
	public void cancellingTheRegionsDialogKeepsTheSearchRegions() throws Exception {
		// The search is given two regions of its own before the editor opens.
		Notification n = Notification.getById(search("bike", "bik", null), db);
		n.setSerializedRegions("sfbay#sacramento");
		n.update(db);
		NotificationEdit e = editor(n.id);
		e.btnRegions.performClick();
		// Cancel must leave those regions in place, so the dialog reopened with OK still counts
		// two.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		e.btnRegions.performClick();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("region (2)", e.btnRegions.getText().toString());
		assertEquals("sfbay#sacramento", e.notification.getSerializedRegions());
	}

	/** Zip asks the zip service for the regions near a zip code and adds the ones picked. */
	@Test
	public void zipAddsTheRegionsNearAZipCode() throws Exception {
		NotificationEdit e = editor(0);
		e.btnRegions.performClick();
		// The neutral button opens the zip dialog, whose OK asks the zip service for nearby
		// regions.
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		AlertDialog zip = dialog();
		((TextView) zip.findViewById(R.id.region_list_zip_code)).setText("95814");
		((TextView) zip.findViewById(R.id.region_list_zip_miles)).setText("10");
		press(zip, AlertDialog.BUTTON_POSITIVE);
		// The lookup runs in the background; the test polls until the "Regions to add" dialog is
		// on top.
		Jobs.await(() -> "Regions to add".equals(String.valueOf(shadowOf(dialog()).getTitle())));
		dialog().findViewById(R.id.notification_edit_region_list_all).performClick();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// After the picked regions are added, the regions dialog is still open and needs its own
		// OK to store them.
		assertTrue(e.regionDialog.isShowing());
		press(e.regionDialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("sfbay#sacramento", e.notification.getSerializedRegions());
	}

	/** While a resync runs the editor waits behind a dialog; Back cancels the resync and opens it. */
	@Test
	public void editorWaitsForARunningResync() {
		NotificationListing home = Robolectric.buildActivity(NotificationListing.class, new Intent(Intent.ACTION_MAIN))
				.setup().get();
		// IS_RUNNING is static, so the finally block resets it and later tests do not see a
		// running resync.
		ResyncService.IS_RUNNING = true;
		try {
			// While a resync runs, no activity starts and only the wait dialog shows.
			android.app.ProgressDialog wait = NotificationEdit.openNotificationEdit(home, 0);
			assertTrue(wait.isShowing());
			assertNull(shadowOf(home).getNextStartedActivity());
			// Cancelling the wait sets the resync's cancel flag and then starts the editor.
			wait.cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ResyncService.IS_CANCELED);
			assertEquals(NotificationEdit.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		} finally {
			ResyncService.IS_RUNNING = false;
		}
	}

	/** Label and retyped query of a search in a subcategory: same row, posts and unread count kept. */
	@Test
	public void editingTheLabelKeepsThePosts() throws Exception {
		long id = search("road bike", "bik", null);
		post(id, "Road bike 56cm");
		post(id, "Bike rack");
		NotificationEdit e = editor(id);
		assertEquals("Edit Saved Search: road bike", e.getTitle().toString());
		// "Road Bike " differs from "road bike" only in case and a trailing space, so it counts as
		// the same query: the row, both posts and the unread count of 2 are kept.
		e.query.setText("Road Bike ");
		e.label.setText("Mine");
		Intent toListing = save(e, e.btnSaveEdit);
		assertEquals(id, toListing.getLongExtra("notification_id", 0));
		assertEquals(2, count(id));
		Notification n = Notification.getById(id, db);
		assertEquals("Mine", n.label);
		assertEquals(2, n.notReadCount);
	}

	/** A new query saves the search again: old posts go, favorites move, the new posts stay. */
	@Test
	public void changingTheQueryClearsAndRefetchesThePosts() throws Exception {
		long id = search("table", "bik", null);
		post(id, "Old table");
		// The favorite is stored under the negated id, the way this test file marks favorites of a
		// search.
		post(-id, "Favorite table");
		NotificationEdit e = editor(id);
		// A different query makes the editor replace the search: it reports DELETE_RESULT and
		// hands the listing a new id, and the old row is gone.
		e.query.setText("road");
		Intent toListing = save(e, e.btnSaveEdit);
		assertEquals(NotificationEdit.DELETE_RESULT, shadowOf(e).getResultCode());
		long newId = toListing.getLongExtra("notification_id", 0);
		assertNull(Notification.getById(id, db));

		resync(toListing, newId);
		// The count is taken before the batch service runs, to prove that its clean-up leaves the
		// new posts alone.
		int fetched = count(newId);
		fire(BatchCheckedReceiver.class, BatchCheckedService.class);
		// The old posts go first, then the favorites move: wait for both.
		Jobs.await(() -> count(id) == 0 && count(-id) == 0);
		assertEquals(fetched, count(newId));
		// The single favorite now sits under the negated new id.
		assertEquals(1, count(-newId));
	}

	@Test
	public void deletingFromTheEditorRemovesTheSearchAndItsPosts() {
		long id = search("bike", "bik", null);
		post(id, "Road bike 56cm");
		NotificationEdit e = editor(id);
		// Delete asks first; after OK the search and its posts are gone and the editor finishes
		// with DELETE_RESULT.
		e.btnDelete.performClick();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(NotificationEdit.DELETE_RESULT, shadowOf(e).getResultCode());
		assertTrue(e.isFinishing());
		assertNull(Notification.getById(id, db));
		assertEquals(0, count(id));
	}

	/** A search saved without a query is named after its category. */
	@Test
	public void searchWithoutNameIsTitledByItsCategory() {
		// With a null name and an empty label, the title falls back to the name of category "sss",
		// "for sale".
		NotificationEdit e = editor(search(null, "sss", ""));
		assertEquals("Edit Saved Search: for sale", e.getTitle().toString());
	}

	/** Each category's extras dialog stores its own options; a category without extras drops them. */
	@Test
	public void categoryExtrasDialogsStoreTheirOptions() {
		NotificationEdit e = editor(0);
		// Before any extras are set, the button reads "filters".
		assertEquals("filters", e.btnCategoryExtras.getText().toString());
		FirstRunJobTest.pick(e, R.id.notification_edit_category, "housing");
		e.btnCategoryExtras.performClick();
		((Spinner) dialog().findViewById(R.id.cat_housing_bedrooms)).setSelection(2);
		((CheckBox) dialog().findViewById(R.id.cat_hosing_cats)).setChecked(true);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("2", e.notification.getCategoryExtras().get("bedrooms"));
		assertEquals("purrr", e.notification.getCategoryExtras().get("addTwo"));
		// Reopening the dialog shows the stored choices; Cancel leaves them as they are.
		e.btnCategoryExtras.performClick();
		assertTrue(((CheckBox) dialog().findViewById(R.id.cat_hosing_cats)).isChecked());
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);

		// Switching category replaces all the extras, so after jobs the string holds only its one
		// option and no housing keys.
		FirstRunJobTest.pick(e, R.id.notification_edit_category, "jobs");
		e.btnCategoryExtras.performClick();
		((CheckBox) dialog().findViewById(R.id.cat_jobs_telecommuting)).setChecked(true);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("addOne=telecommuting", e.notification.categoryExtras);

		FirstRunJobTest.pick(e, R.id.notification_edit_category, "personals");
		e.btnCategoryExtras.performClick();
		((TextView) dialog().findViewById(R.id.cat_personals_minask)).setText("30");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("minimum age of 30 years", e.btnCategoryExtras.getText().toString());

		// A category with no extras dialog clears the string to "" and hides the button.
		FirstRunJobTest.pick(e, R.id.notification_edit_category, "community");
		assertEquals("", e.notification.categoryExtras);
		assertEquals(View.GONE, e.btnCategoryExtras.getVisibility());
	}

	/** With the contribution app, a new search follows the Preferences' alerts until it is given its own, which an update then uses. */
	@Test
	public void newSearchUsesThePreferencesAlertsUntilGivenItsOwn() throws Exception {
		// Installing a package with this name stands for the contribution app being present, which
		// unlocks the alert options.
		PackageInfo unlocking = new PackageInfo();
		unlocking.packageName = "com.sellevik.craigsnotifica.android";
		unlocking.applicationInfo = new ApplicationInfo();
		shadowOf(app.getPackageManager()).installPackage(unlocking);
		NotificationEdit e = editor(0);
		// A new search starts out following the Preferences, with its own notification and vibrate
		// boxes hidden; unticking that box shows them.
		assertTrue(e.chkGlobalSettingsEnabled.isChecked());
		assertEquals(View.GONE, e.chkNotificationsEnabled.getVisibility());
		assertEquals(View.GONE, e.chkVibrateEnabled.getVisibility());
		e.chkGlobalSettingsEnabled.performClick();
		e.chkNotificationsEnabled.performClick();
		e.chkVibrateEnabled.performClick();
		e.query.setText("Bike");
		FirstRunJobTest.pick(e, R.id.notification_edit_subcategory, "bicycles");
		long id = save(e, e.btnSaveNew).getLongExtra("notification_id", 0);
		// The ticked options are stored as this bit value on the row.
		assertEquals(12, Notification.getById(id, db).notificationOpts);

		// Schedules an update and runs it through its alarm and receiver, as the system would.
		UpdateService.schedule(app, 0, true);
		fire(UpdateAlarmReceiver.class, UpdateService.class);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// The notification id is a fixed base plus the search id; the test waits for it, then
		// checks the vibrate pattern the search's own options produced.
		Jobs.await(() -> shadowOf(nm).getNotification(33777124 + (int) id) != null);
		assertArrayEquals(new long[] {100, 200}, shadowOf(nm).getNotification(33777124 + (int) id).vibrate);
	}

	/** Without the contribution app the alert options stay locked. */
	@Test
	public void alertOptionsAreLockedWithoutTheContributionApp() {
		NotificationEdit e = editor(0);
		// Without the package, a message about the paid version shows and each of the five alert
		// boxes is disabled.
		assertEquals(View.VISIBLE, e.findViewById(R.id.notification_edit_msg_paid_version).getVisibility());
		for (CheckBox c : new CheckBox[] {e.chkGlobalSettingsEnabled, e.chkNotificationsEnabled, e.chkVibrateEnabled,
				e.chkBlinkEnabled, e.chkSoundAlertEnabled}) {
			assertFalse(c.isEnabled());
		}
	}
}
