/*
 * Smoke tests that reach each screen through the intent its caller really builds, then check that
 * the views the screen looks up exist. The callers are the home list's header and menu, the
 * Preferences entries, the wizard, the favorites list and category browsing. open asserts that the
 * intent targets the expected class before building the activity, so a wrong target fails at the
 * hand-off. Helpers chain these steps: home builds the launcher screen, and fromMenu, fromHeader
 * and fromPreference return whatever intent a click starts. Network fetches are routed once,
 * before the class runs, and the database helper is cleared before each test.
 */
package com.sellevik.craigslist.notification.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Announce;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** Each screen opens from the intent its caller builds, with the views its code looks up. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ScreensTest {

	/** Everything the screens fetch goes to the stand-in server on this machine. */
	@BeforeClass
	public static void localProxy() {
		// Set once for the whole class, before any screen is built.
		StandInServer.useAsProxy();
	}

	@Before
	public void freshDb() {
		// The helper instance is static; it is cleared before each test so no helper from an
		// earlier test carries over.
		NotificationSQLiteHelper.instance = null;
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		// Checking the component first makes a wrong target fail here, not as a confusing missing
		// view later.
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	static void has(Activity a, int... ids) {
		for (int id : ids) {
			// The view's resource name is the failure message, so a missing id is named in the
			// report.
			assertNotNull(a.getResources().getResourceEntryName(id), a.findViewById(id));
		}
	}

	static NotificationListing home() {
		return Robolectric.buildActivity(NotificationListing.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	static Intent fromMenu(int item) {
		NotificationListing home = home();
		// Discards whatever the home screen starts by itself on launch, such as the wizard, so the
		// intent returned is the one the click starts.
		next(home);
		assertTrue(shadowOf(home).clickMenuItem(item));
		return next(home);
	}

	static Intent fromHeader(int button) {
		NotificationListing home = home();
		next(home);
		home.findViewById(button).performClick();
		return next(home);
	}

	static FirstTimeWizard wizard() {
		// On launch, the home screen starts the wizard as its first activity; that intent opens it
		// here.
		return open(FirstTimeWizard.class, next(home()));
	}

	static PreferencesEdit preferences() {
		return open(PreferencesEdit.class, fromMenu(R.id.notification_listing_menu_preferences));
	}

	static Intent fromPreference(PreferencesEdit p, String key) {
		Preference pref = p.findPreference(key);
		// Calls the preference's click listener directly and returns the activity it starts.
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		return next(p);
	}

	/** The favorites list, holding one stored post. */
	static AnnounceListing favorites() {
		NotificationListing home = home();
		next(home);
		// The post is saved with no notification id; the favorites list shows it as its one row.
		Announce post = new Announce();
		post.regionId = "sfbay";
		post.title = "Road bike (downtown) $120";
		post.url = "http://sfbay.example.org/bik/4100000001.html";
		post.date = System.currentTimeMillis();
		post.body = "A red road bike.";
		// save reports success with true.
		assertTrue(post.save(NotificationSQLiteHelper.getWritableDb(RuntimeEnvironment.getApplication())));
		home.findViewById(R.id.notification_list_header_favorites).performClick();
		return open(AnnounceListing.class, next(home));
	}

	static BrowseCategories browse() {
		NotificationListing home = home();
		next(home);
		home.findViewById(R.id.notification_list_header_browse).performClick();
		// Browse asks first; pressing OK and idling lets the home screen start BrowseCategories.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return open(BrowseCategories.class, next(home));
	}

	/** On a 320 dp wide screen, with real text measures, each header label stays on one line. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void savedSearches() {
		NotificationListing a = home();
		// The width is asserted so that the line counts below are checked at 320 dp.
		assertEquals(320, a.getResources().getConfiguration().screenWidthDp);
		for (int id : new int[] {R.id.notification_list_header_add, R.id.notification_list_header_favorites,
				R.id.notification_list_header_browse, R.id.notification_list_header_post, R.id.ovl_refresh}) {
			// With native graphics, getLineCount uses real text measures, so a label that wraps
			// gives 2.
			assertEquals(1, ((Button) a.findViewById(id)).getLineCount());
		}
		has(a, R.id.lv_notifications, R.id.ads, R.id.notification_list_header_add, R.id.notification_list_header_favorites,
				R.id.notification_list_header_browse, R.id.notification_list_header_post, R.id.refresh_progress,
				R.id.ovl_refresh, R.id.notification_listing_header_warning, R.id.notification_listing_batch_button_area,
				R.id.notification_list_batch_read_button, R.id.notification_list_batch_clean_button,
				R.id.notification_list_batch_remove_button, R.id.notification_list_batch_pause_button,
				R.id.notification_list_batch_resume_button);
		assertEquals(a.getString(R.string.NotificationListing_title), a.getTitle().toString());
	}

	@Test
	public void firstTimeWizard() {
		FirstTimeWizard w = wizard();
		has(w, R.id.first_time_wizard_region);
		assertTrue(((TextView) w.findViewById(R.id.first_time_wizard_text)).getText().toString().contains("region"));
	}

	@Test
	public void regionEdit() {
		FirstTimeWizard w = wizard();
		w.findViewById(R.id.first_time_wizard_region).performClick();
		RegionEdit r = open(RegionEdit.class, next(w));
		has(r, R.id.region_edit_state, R.id.region_edit_regionid, R.id.region_edit_subregionid,
				R.id.region_edit_neighborhoodid, R.id.region_edit_warning_message, R.id.region_edit_save, R.id.region_edit_cancel);
		// The country spinner must be filled for the region form to be usable.
		assertTrue(((Spinner) r.findViewById(R.id.region_edit_country)).getCount() > 0);
	}

	@Test
	public void about() {
		About a = open(About.class, fromMenu(R.id.notification_listing_menu_about));
		has(a, R.id.about_txt, R.id.about_btn_email, R.id.about_btn_website);
		assertTrue(((TextView) a.findViewById(R.id.about_title)).getText().toString().startsWith(a.getString(R.string.app_name)));
	}

	@Test
	public void preferencesEdit() {
		PreferencesEdit p = preferences();
		for (String key : new String[] {"pool_time_wifi", "notification.ringtoneUri", "storage.backup.save", "is_enabled"}) {
			assertNotNull(key, p.findPreference(key));
		}
	}

	@Test
	public void regionList() {
		RegionList rl = open(RegionList.class, fromPreference(preferences(), "region"));
		has(rl, R.id.region_list_btn_add, R.id.region_list_btn_zip, R.id.region_list_btn_close);
		// A fresh install lists exactly one region in the preferences.
		assertEquals(1, ((ListView) rl.findViewById(R.id.region_list)).getCount());
	}

	@Test
	public void templateList() {
		TemplateList t = open(TemplateList.class, fromPreference(preferences(), "templates"));
		has(t, R.id.template_list, R.id.template_list_btn_add, R.id.template_list_btn_save);
	}

	@Test
	public void notificationEdit() {
		NotificationEdit e = open(NotificationEdit.class, fromHeader(R.id.notification_list_header_add));
		has(e, R.id.txt_notification_edit_query, R.id.notification_edit_help, R.id.notification_edit_category,
				R.id.notification_edit_subcategory, R.id.btn_notification_edit_category_extras,
				R.id.btn_notification_edit_category_region, R.id.chk_notification_edit_filter_title,
				R.id.chk_notification_edit_filter_images, R.id.chk_notification_edit_enable, R.id.btn_notification_edit_more_opts,
				R.id.txt_notification_edit_label, R.id.txt_notification_edit_in_body, R.id.btn_notification_edit_contribution_app,
				R.id.btn_notification_edit_save_new, R.id.btn_notification_edit_search, R.id.btn_notification_edit_delete);
		assertTrue(((Spinner) e.findViewById(R.id.notification_edit_category)).getCount() > 0);
	}

	@Test
	public void announceListing() {
		AnnounceListing l = favorites();
		has(l, R.id.announce_listing_header_edit, R.id.announce_listing_header_viewmode_thumbnail,
				R.id.announce_listing_header_filter, R.id.announce_listing_header_warning, R.id.announce_list_ovl_refresh,
				R.id.button_more, R.id.lbl_loading, R.id.announce_listing_batch_ignore_button);
		ListView lv = (ListView) l.findViewById(R.id.lv_announces);
		// The adapter count includes header and footer views, which are subtracted to leave the
		// one stored post.
		assertEquals(1, lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
	}

	@Test
	public void announceDetails() {
		AnnounceListing l = favorites();
		ListView lv = (ListView) l.findViewById(R.id.lv_announces);
		// Position 1 is the first post, below the list's header.
		lv.performItemClick(null, 1, lv.getItemIdAtPosition(1));
		AnnounceDetails d = open(AnnounceDetails.class, next(l));
		has(d, R.id.announce_details_webkit, R.id.announce_details_up_btn, R.id.announce_details_down_btn,
				R.id.announce_details_go_btn, R.id.announce_details_favorite, R.id.announce_details_email,
				R.id.announce_details_map, R.id.announce_details_progress, R.id.announce_details_sync_progress);
	}

	@Test
	public void browseCategories() {
		ExpandableListView list = (ExpandableListView) browse().findViewById(R.id.browse_categories_list);
		assertTrue(list.getExpandableListAdapter().getGroupCount() > 0);
	}

	@Test
	public void announceHtmlListing() {
		BrowseCategories b = browse();
		ExpandableListView list = (ExpandableListView) b.findViewById(R.id.browse_categories_list);
		// The first group is expanded before the click, so rows below its header exist at the
		// clicked position.
		list.expandGroup(0);
		list.performItemClick(null, 2, 0);
		AnnounceHTMLListing h = open(AnnounceHTMLListing.class, next(b));
		has(h, R.id.lv_announces, R.id.announce_listing_header_filter_button, R.id.ovl_filter, R.id.button_more,
				R.id.announce_listing_batch_close_button, R.id.ads);
	}
}
