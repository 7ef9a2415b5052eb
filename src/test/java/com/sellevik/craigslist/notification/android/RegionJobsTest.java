/*
 * Robolectric tests drive the region list, reached through the "region" preference, and the
 * RegionEdit editor it starts. The editor's result is handed back with receiveResult, as the
 * system would return it. The list changes only in memory, and region_id in the default shared
 * preferences is checked after the activity is destroyed. Other tests cover the
 * at-least-one-region rule, remove-all, the first-run launch of the editor, and a zip lookup whose
 * result dialog adds regions. The last test checks that leaving drops stored posts of a removed
 * region from searches that use the default regions.
 */
package com.sellevik.craigslist.notification.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Announce;
import com.sellevik.craigslist.notification.android.models.Notification;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Regions: the list from the preferences, the editor, deleting, removing all, adding by zip code. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RegionJobsTest {

	SharedPreferences prefs;
	ActivityController<RegionList> list;
	RegionList rl;

	@Before
	public void openFromPreferences() {
		Jobs.returningUser(RuntimeEnvironment.getApplication());
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		PreferencesEdit p = Robolectric.buildActivity(PreferencesEdit.class).setup().get();
		Preference region = p.findPreference("region");
		region.getOnPreferenceClickListener().onPreferenceClick(region);
		// The list is built from the intent the preference click started, so it gets the extras
		// the screen put there.
		list = Robolectric.buildActivity(RegionList.class, shadowOf(p).getNextStartedActivity()).setup();
		rl = list.get();
	}

	static void pick(Spinner s, int pos) {
		s.setSelection(pos);
		// The listener is also invoked by hand, with a null view and pos as both position and id.
		s.getOnItemSelectedListener().onItemSelected(s, null, pos, pos);
	}

	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the editor the tap or button started, lets it choose, and hands its answer back. */
	void edit(Intent started, String region) {
		RegionEdit e = Robolectric.buildActivity(RegionEdit.class, started).setup().get();
		// Region ids are looked up by name in the editor's regionIds array to find the spinner
		// position.
		pick(e.rid, Arrays.asList(e.regionIds).indexOf(region));
		e.findViewById(R.id.region_edit_save).performClick();
		// The editor's result intent is delivered to the list as the answer to the intent that
		// started it.
		shadowOf(rl).receiveResult(started, Activity.RESULT_OK, shadowOf(e).getResultIntent());
	}

	Intent add() {
		rl.findViewById(R.id.region_list_btn_add).performClick();
		return shadowOf(rl).getNextStartedActivity();
	}

	void longPress(int pos) {
		ListView lv = rl.lvRegionList;
		// The long press passes a null view and uses pos as the id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
	}

	@Test
	public void addAndDeleteRegionsStoredOnLeaving() {
		assertEquals("SF bay area", rl.adapter.getItem(0).getCaption());
		edit(add(), "sacramento");
		assertEquals(2, rl.adapter.getCount());
		// After sacramento is added, long-pressing row 0 and confirming removes the initial SF bay
		// area region. Preferences are written only on destroy, leaving "sacramento" alone.
		longPress(0);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, rl.adapter.getCount());
		list.destroy();
		assertEquals("sacramento", prefs.getString("region_id", null));
	}

	@Test
	public void aRegionListedAlreadyOrACancelChangesNothing() {
		// Picking sfbay, which is already listed, adds nothing, and a cancelled editor changes
		// nothing. region_id is therefore never written.
		edit(add(), "sfbay");
		Intent started = add();
		RegionEdit e = Robolectric.buildActivity(RegionEdit.class, started).setup().get();
		e.findViewById(R.id.region_edit_cancel).performClick();
		shadowOf(rl).receiveResult(started, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		assertEquals(1, rl.adapter.getCount());
		list.destroy();
		assertFalse(prefs.contains("region_id"));
	}

	@Test
	public void tapReplacesTheRegionWithASubRegionAndNeighbourhoods() {
		rl.lvRegionList.performItemClick(null, 0, 0);
		Intent started = shadowOf(rl).getNextStartedActivity();
		assertEquals("sfbay", started.getStringExtra("regionId"));
		RegionEdit e = Robolectric.buildActivity(RegionEdit.class, started).setup().get();
		// The sub-region spinner holds one entry ahead of the ids, so the id's index is shifted by
		// one.
		pick(e.srid, Arrays.asList(e.subRegionIds).indexOf("sfc") + 1);
		e.nhid.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getListView().performItemClick(null, 0, 0);
		d.getListView().performItemClick(null, 1, 1);
		// Two neighbourhoods are ticked. Their stored order is not fixed, so the final value is
		// matched against both orders.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("2 neighborhoods selected", e.nhid.getText().toString());
		e.findViewById(R.id.region_edit_save).performClick();
		shadowOf(rl).receiveResult(started, Activity.RESULT_OK, shadowOf(e).getResultIntent());
		assertEquals(1, rl.adapter.getCount());
		assertEquals("SF bay area - san francisco + 2 nhoods", rl.adapter.getItem(0).getCaption());
		list.destroy();
		assertTrue(prefs.getString("region_id", "").matches("sfbay/sfc/(1,2|2,1)"));
	}

	@Test
	public void editorRebuildsStatesAndRegionsOnACountryChange() {
		rl.lvRegionList.performItemClick(null, 0, 0);
		RegionEdit e = Robolectric.buildActivity(RegionEdit.class, shadowOf(rl).getNextStartedActivity()).setup().get();
		// Choosing a country resets the state to the first state and the region to the first
		// region. For australia the state spinner is hidden.
		pick(e.country, e.countryAdapter.getPosition("canada"));
		assertEquals(e.stateAdapter.getItem(0), e.actualState);
		assertEquals(e.regionIds[0], e.actualRegion);
		pick(e.country, e.countryAdapter.getPosition("australia"));
		assertEquals(android.view.View.GONE, e.state.getVisibility());
		pick(e.rid, Arrays.asList(e.regionIds).indexOf("perth"));
		e.findViewById(R.id.region_edit_save).performClick();
		assertEquals("perth", shadowOf(e).getResultIntent().getStringExtra("regionId"));
	}

	@Test
	public void aLongPressOnlyAsksToDelete() {
		edit(add(), "sacramento");
		shadowOf(Looper.getMainLooper()).idle();
		// Row 1 is the region just added. Real touch events are sent: down, then two seconds on
		// the looper, longer than the platform's long-press timeout, then up.
		View row = rl.lvRegionList.getChildAt(1);
		int[] at = new int[2];
		row.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		float x = at[0] + row.getWidth() / 2, y = at[1] + row.getHeight() / 2;
		rl.lvRegionList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		rl.lvRegionList.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Remove selected region?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The long press must not also act as a tap, so no editor is started.
		assertNull(shadowOf(rl).getNextStartedActivity());
	}

	/** Opened for a first run, the list opens the editor once, not again when recreated. */
	@Test
	public void aFirstRunOpensTheEditorOnce() {
		ActivityController<RegionList> first = Robolectric.buildActivity(RegionList.class,
				new Intent(RuntimeEnvironment.getApplication(), RegionList.class).putExtra("isFirst", true)).setup();
		assertEquals(RegionEdit.class.getName(), shadowOf(first.get()).getNextStartedActivity().getComponent().getClassName());
		// After recreation, the first-run flag must not start the editor a second time.
		first.recreate();
		assertNull(shadowOf(first.get()).getNextStartedActivity());
	}

	@Test
	public void theLastRegionStaysAndRemoveAllKeepsTheFirst() {
		// With a single region, a long press refuses to delete and only shows a toast.
		longPress(0);
		assertEquals("It's mandatory to have at least one region", ShadowToast.getTextOfLatestToast());
		edit(add(), "sacramento");
		shadowOf(rl).clickMenuItem(R.id.menu_region_list_removeall);
		// Remove all keeps the first region, sfbay, and drops sacramento.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, rl.adapter.getCount());
		list.destroy();
		assertEquals("sfbay", prefs.getString("region_id", null));
	}

	/** Asks the zip service and waits for the list of regions it found. */
	AlertDialog zip(String code, String miles) throws Exception {
		rl.findViewById(R.id.region_list_btn_zip).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.region_list_zip_code)).setText(code);
		((EditText) d.findViewById(R.id.region_list_zip_miles)).setText(miles);
		press(AlertDialog.BUTTON_POSITIVE);
		// The lookup runs in the background, so the wait lasts until a new dialog has replaced the
		// input dialog and the progress dialog is closed.
		Jobs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != d && !rl.zipRegions.progressDialog.isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void zipAddsTheTickedRegions() throws Exception {
		AlertDialog d = zip("94110", "100");
		assertEquals("Loaded new 4 regions", ShadowToast.getTextOfLatestToast());
		ListView lv = (ListView) d.findViewById(R.id.notification_edit_region);
		assertEquals(4, lv.getAdapter().getCount());
		// All four results are ticked, then row 0 is clicked; the list ends with four regions,
		// which are stored joined by "#".
		d.findViewById(R.id.notification_edit_region_list_all).performClick();
		lv.getAdapter().getView(0, null, lv).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(4, rl.adapter.getCount());
		list.destroy();
		assertEquals(4, prefs.getString("region_id", "").split("#").length);
	}

	@Test
	public void fiveRegionsNeedTheWarningAccepted() throws Exception {
		AlertDialog d = zip("10001", "200");
		d.findViewById(R.id.notification_edit_region_list_all).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		// Ticking every result of a larger lookup shows a warning first, and declining it leaves
		// the single original region.
		assertEquals("Warning!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, rl.adapter.getCount());
	}

	@Test
	public void anUnknownZipAddsNothing() throws Exception {
		// An unknown code loads zero regions, and accepting the empty dialog adds nothing.
		zip("00000", "50");
		assertEquals("Loaded new 0 regions", ShadowToast.getTextOfLatestToast());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, rl.adapter.getCount());
	}

	@Test
	public void leavingDropsPostsOfRemovedRegionsFromSearchesOnTheDefaultRegions() {
		SQLiteDatabase db = NotificationSQLiteHelper.getWritableDb(rl.getApplication());
		Notification common = new Notification();
		Notification own = new Notification();
		// common has no region of its own; own carries the extra "r" = sacramento. Each gets one
		// post in sfbay/sfc and one in sacramento.
		own.addExtra("r", "sacramento");
		common.save(db);
		own.save(db);
		for (Notification n : new Notification[] {common, own}) {
			for (String r : new String[] {"sfbay/sfc", "sacramento"}) {
				Announce a = new Announce();
				a.notificationId = n.id;
				a.regionId = r;
				a.url = "http://" + r + "/" + n.id;
				a.save(db);
			}
		}
		// sacramento is added and sfbay removed; the posts are dropped on destroy.
		edit(add(), "sacramento");
		longPress(0);
		press(AlertDialog.BUTTON_POSITIVE);
		list.destroy();
		// common loses its sfbay/sfc post and keeps 1. own keeps both because it has its own
		// region.
		assertEquals(1, Announce.getNotReadCount(common.id, db));
		assertEquals(2, Announce.getNotReadCount(own.id, db));
	}
}
