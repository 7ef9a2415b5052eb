/*
 * Robolectric tests of the first launch and of the upgrade of a returning user. With no "uid"
 * stored, a NotificationListing launched by ACTION_MAIN writes a 20-character uid and starts
 * FirstTimeWizard. The wizard's region button starts RegionEdit with isFirst, and the saved result
 * comes back to the wizard, which finishes and starts NotificationEdit in its first-time form.
 * Other tests cover a cancelled region step, a kept default region, an old appVersion that brings
 * the changelog and a category rename, and a schema-5 database that the helper upgrades. The tests
 * share the default SharedPreferences and the static Notification.cache, so the cache is cleared
 * before each test.
 */
package com.sellevik.craigslist.notification.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Notification;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** First run: home → wizard → region → first search; and the upgrade of a returning user. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FirstRunJobTest {
	/**
	 * The app's default preferences, fetched again before each test; the tests read them to check
	 * what the activities wrote.
	 */
	SharedPreferences prefs;

	@Before
	public void room() {
		Notification.cache.clear();
		// Registers block counts for the data directory, so StatFs queries on it report free and
		// available space.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Selects the first position whose adapter item equals item, then calls the spinner's listener
	 * itself so the activity reacts to the choice before the next pick. The position is passed as
	 * both position and id. Fails with the item as the message when no entry matches.
	 */
	static void pick(Activity a, int spinner, String item) {
		Spinner s = (Spinner) a.findViewById(spinner);
		for (int i = 0; i < s.getCount(); i++) {
			if (item.equals(s.getItemAtPosition(i))) {
				s.setSelection(i);
				s.getOnItemSelectedListener().onItemSelected(s, null, i, i);
				return;
			}
		}
		fail(item);
	}

	/** Wizard started by a click, run to its result; returns the intent the wizard started next. */
	static Intent wizardToRegion(FirstTimeWizard w, String state, String region, String area) {
		// getNextStartedActivity takes the intent off the queue, so the call at the end returns
		// only what the wizard starts after the result.
		w.findViewById(R.id.first_time_wizard_region).performClick();
		Intent toRegion = shadowOf(w).getNextStartedActivity();
		assertEquals(RegionEdit.class.getName(), toRegion.getComponent().getClassName());
		assertTrue(toRegion.getBooleanExtra("isFirst", false));
		// Built from the wizard's own intent, so the isFirst extra reaches RegionEdit and its save
		// button reads "Create My First Search".
		RegionEdit r = Robolectric.buildActivity(RegionEdit.class, toRegion).setup().get();
		assertEquals("Create My First Search", ((Button) r.findViewById(R.id.region_edit_save)).getText().toString());
		// A null state leaves all three spinners at their defaults;
		// keepingTheDefaultRegionStoresNothing relies on this. State is picked before region and
		// region before area.
		if (state != null) {
			pick(r, R.id.region_edit_state, state);
			pick(r, R.id.region_edit_regionid, region);
			pick(r, R.id.region_edit_subregionid, area);
		}
		r.findViewById(R.id.region_edit_save).performClick();
		assertTrue(r.isFinishing());
		// Hands RegionEdit's result to the wizard as the answer to toRegion's request; the wizard
		// then finishes and starts the next activity, which is returned.
		shadowOf(w).receiveResult(toRegion, Activity.RESULT_OK, shadowOf(r).getResultIntent());
		assertTrue(w.isFinishing());
		return shadowOf(w).getNextStartedActivity();
	}

	@Test
	public void firstRunGoesFromWizardThroughRegionToTheFirstSearch() {
		NotificationListing home = Robolectric.buildActivity(NotificationListing.class, new Intent(Intent.ACTION_MAIN))
				.setup().get();
		// The launch found no uid, so it wrote a new 20-character one and queued the wizard.
		assertEquals(20, prefs.getString("uid", "").length());
		Intent toWizard = shadowOf(home).getNextStartedActivity();
		FirstTimeWizard w = Robolectric.buildActivity(FirstTimeWizard.class, toWizard).setup().get();
		assertTrue(((TextView) w.findViewById(R.id.first_time_wizard_text)).getText().toString().startsWith("Welcome!"));

		Intent toEdit = wizardToRegion(w, "illinois", "chicago", "city of chicago");
		// Illinois, Chicago and "city of chicago" are stored as "chicago/chc", the region and the
		// area joined by a slash.
		assertEquals("chicago/chc", prefs.getString("region_id", null));
		assertEquals(NotificationEdit.class.getName(), toEdit.getComponent().getClassName());
		NotificationEdit e = Robolectric.buildActivity(NotificationEdit.class, toEdit).setup().get();
		assertEquals("See Search Results", ((Button) e.findViewById(R.id.btn_notification_edit_save_new)).getText().toString());
		assertTrue(e.findViewById(R.id.notification_edit_first_time_help).isShown());
		// The first-time editor already counts the chosen region, so its region button reads
		// "region (1)".
		assertEquals("region (1)", ((Button) e.findViewById(R.id.btn_notification_edit_category_region)).getText().toString());
	}

	@Test
	public void keepingTheDefaultRegionStoresNothing() {
		// A uid is stored beforehand, and the wizard is built directly rather than reached from
		// the listing.
		prefs.edit().putString("uid", "x").commit();
		FirstTimeWizard w = Robolectric.buildActivity(FirstTimeWizard.class).setup().get();
		Intent toEdit = wizardToRegion(w, null, null, null);
		// Keeping the defaults writes no region_id key, yet the next intent still marks the editor
		// as first-time.
		assertFalse(prefs.contains("region_id"));
		assertTrue(toEdit.getBooleanExtra("isFirst", false));
	}

	@Test
	public void returningFromRegionWithoutAnswerKeepsTheWizardOpen() {
		FirstTimeWizard w = Robolectric.buildActivity(FirstTimeWizard.class).setup().get();
		w.findViewById(R.id.first_time_wizard_region).performClick();
		// A cancelled result with null data leaves the wizard open and starts nothing.
		shadowOf(w).receiveResult(shadowOf(w).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertFalse(w.isFinishing());
		assertNull(shadowOf(w).getNextStartedActivity());
	}

	/** An upgrade from below 3.11 renames the old tickets category and shows the changelog. */
	@Test
	public void upgradeFromAnOldVersionRenamesTicketSearches() {
		// A stored uid makes this a returning user, and appVersion "3.10" lies below 3.11, which
		// triggers the upgrade steps on launch.
		prefs.edit().putString("uid", "x").putString("appVersion", "3.10").commit();
		SQLiteDatabase db = NotificationSQLiteHelper.getWritableDb(RuntimeEnvironment.getApplication(), true);
		ContentValues cv = new ContentValues();
		cv.put("name", "concert");
		cv.put("category", "tio");
		// The row is written straight into the table with the old category "tio".
		db.insert("notification", "name", cv);
		// Closed so that the listing opens the database by itself.
		NotificationSQLiteHelper.close(db);

		NotificationListing home = Robolectric.buildActivity(NotificationListing.class, new Intent(Intent.ACTION_MAIN))
				.setup().get();
		assertEquals("Changelog", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// After the changelog is shown, the stored version moves to "3.20".
		assertEquals("3.20", prefs.getString("appVersion", null));
		Cursor c = home.db.rawQuery("SELECT category FROM notification", null);
		c.moveToFirst();
		assertEquals("tix", c.getString(0));
		c.close();
		// Because the uid exists, no wizard is started.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	/** A database of schema 5 gets every column a search is stored with. */
	@Test
	public void upgradeFromAnOldSchemaKeepsSearchesStorable() {
		// The file at the helper's default path is written by plain SQLiteDatabase calls as a
		// version-5 schema, with none of the columns that later schemas add.
		File f = RuntimeEnvironment.getApplication().getDatabasePath(NotificationSQLiteHelper.DEFAULT_DATABASE_NAME);
		f.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(f, null);
		old.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, filter_images INTEGER(1) DEFAULT '0',"
				+ " filter_title INTEGER(1) DEFAULT '0', notread_count INTEGER(1) DEFAULT '0', category TEXT DEFAULT 'sss', category_extras TEXT, extras TEXT)");
		old.execSQL("CREATE TABLE announce (_id INTEGER PRIMARY KEY, region_id TEXT, notification_id INTEGER, title TEXT, url TEXT,"
				+ " posted_on INTEGER DEFAULT '0', body TEXT, props INTEGER DEFAULT '0', extras TEXT)");
		old.setVersion(5);
		old.close();
		// Clearing the static instance makes the helper open the file again and upgrade it from
		// version 5.
		NotificationSQLiteHelper.instance = null;
		SQLiteDatabase db = NotificationSQLiteHelper.getWritableDb(RuntimeEnvironment.getApplication(), true);
		Notification n = new Notification();
		n.name = "bike";
		n.label = "Mine";
		// The save returns a positive id only if the upgraded table took every column, and the
		// read-back display name is the label "Mine", not the name "bike".
		assertTrue(n.save(db) > 0);
		assertEquals("Mine", Notification.getById(n.id, db).getDisplayName());
		NotificationSQLiteHelper.close(db);
	}
}
