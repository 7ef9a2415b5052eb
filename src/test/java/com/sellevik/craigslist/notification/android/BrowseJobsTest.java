/*
 * Drives browsing from Home. The Browse header opens a region dialog; its neutral button starts
 * RegionEdit, and the returned region joins the list. The positive button starts BrowseCategories
 * with the regions joined by '#'. The category screen is then checked for its groups, a
 * whole-group entry before the subcategories, and the extras a click passes to
 * AnnounceHTMLListing. A second test checks the region header, and that a RegionEdit result
 * replaces the region while a cancel keeps it.
 */
package com.sellevik.craigslist.notification.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Browse: Home's Browse → region choice → category groups → a subcategory's live listing. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BrowseJobsTest {

	@Before
	public void user() {
		Jobs.returningUser(RuntimeEnvironment.getApplication());
	}

	/**
	 * Starts BrowseCategories straight from an intent without Home; regionId holds one or more
	 * regions joined by '#'.
	 */
	static BrowseCategories open(String regions) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BrowseCategories.class).putExtra("regionId", regions);
		return Robolectric.buildActivity(BrowseCategories.class, i).setup().get();
	}

	/**
	 * Expands the group with the given key, clicks one of its children and returns the intent the
	 * click started. Child 0 is the whole group, so subcategory i is child i + 1.
	 */
	static Intent clickChild(BrowseCategories b, String group, int child) {
		ExpandableListView list = (ExpandableListView) b.findViewById(R.id.browse_categories_list);
		// b.keys holds the group order, so a key's index is its group position.
		int g = java.util.Arrays.asList(b.keys).indexOf(group);
		list.expandGroup(g);
		// Open groups put their children between group rows, so the packed child position is
		// turned into a flat list position before the click.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, child)), 0);
		return shadowOf(b).getNextStartedActivity();
	}

	static String header(Activity a) {
		return ((TextView) a.findViewById(R.id.browse_categories_header_regions)).getText().toString();
	}

	@Test
	public void browseFromHomeWithAnAddedRegionToASubcategoryListing() {
		NotificationListing home = Robolectric.buildActivity(NotificationListing.class).setup().get();
		home.findViewById(R.id.notification_list_header_browse).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("SF bay area", d.getListView().getAdapter().getItem(0).toString());
		// Neutral adds a region through RegionEdit; the result handed back below must bring the
		// dialog to two rows.
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = shadowOf(home).getNextStartedActivity();
		assertEquals(RegionEdit.class.getName(), pick.getComponent().getClassName());
		// The result goes to Home, which shows the dialog again, so the latest dialog is fetched
		// anew.
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("regionId", "newyork"));
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, d.getListView().getCount());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(home).getNextStartedActivity();
		assertEquals("sfbay#newyork", i.getStringExtra("regionId"));

		BrowseCategories b = Robolectric.buildActivity(BrowseCategories.class, i).setup().get();
		ExpandableListAdapter ad = ((ExpandableListView) b.findViewById(R.id.browse_categories_list)).getExpandableListAdapter();
		int sss = java.util.Arrays.asList(b.keys).indexOf("sss");
		assertEquals("for sale", ad.getGroup(sss));
		// One child more than there are subcategories: the extra first child browses the whole
		// group.
		assertEquals(b.categories.get("sss").size() + 1, ad.getChildrenCount(sss));
		int bik = b.categories.get("sss").indexOf(com.sellevik.craigslist.notification.android.models.categories.Category.getCategory("bik"));
		// bicycles sits at its subcategory index plus one, after the whole-group entry.
		Intent l = clickChild(b, "sss", bik + 1);
		assertEquals(AnnounceHTMLListing.class.getName(), l.getComponent().getClassName());
		assertEquals("bik", l.getStringExtra("category"));
		assertEquals("bicycles", l.getStringExtra("title"));
		assertEquals("sfbay#newyork", l.getStringExtra("regionId"));
		assertEquals("sss", clickChild(b, "sss", 0).getStringExtra("category"));
	}

	/** The header shows the region browsed; its button changes it through RegionEdit, also when several were chosen. */
	@Test
	public void headerShowsAndChangesTheRegion() {
		// Two regions, the first with a subregion; the header and the edit button use only the
		// first.
		BrowseCategories b = open("sfbay/sfc#newyork");
		assertEquals("SF bay area - san francisco", header(b));
		b.findViewById(R.id.browse_categories_header_edit_region).performClick();
		Intent pick = shadowOf(b).getNextStartedActivity();
		assertEquals("sfbay/sfc", pick.getStringExtra("regionId"));
		RegionEdit edit = Robolectric.buildActivity(RegionEdit.class, pick).setup().get();
		assertFalse(edit.isFinishing());

		// A cancel carries no data and must leave the header as it was.
		shadowOf(b).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertEquals("SF bay area - san francisco", header(b));
		shadowOf(b).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("regionId", "newyork/mnh"));
		assertEquals("new york city - manhattan", header(b));
		// The new region also reaches the intents of later category clicks.
		assertEquals("newyork/mnh", clickChild(b, "sss", 0).getStringExtra("regionId"));
	}
}
