/*
 * Robolectric tests drive the PreferencesEdit screen and check three effects of it. One is how its
 * switches and periods reschedule the update alarm, found through ShadowAlarmManager. Another is
 * how preferences enable each other and what PreferencesHelper reads back. The last is backup and
 * restore of saved searches to external storage. Backup and restore run in two steps: click runs
 * the preference's click listener and confirms the dialog, which schedules an alarm. runBatch then
 * fires that alarm, runs BatchCheckedService and waits for its completion broadcast. External
 * storage is mounted before every test unless a test changes it.
 */
package com.sellevik.craigslist.notification.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Notification;
import com.sellevik.craigslist.notification.android.service.BatchCheckedService;
import com.sellevik.craigslist.notification.android.service.UpdateAlarmReceiver;
import com.sellevik.craigslist.notification.android.service.UpdateService;
import com.sellevik.craigslist.notification.android.utils.PreferencesHelper;
import com.sellevik.craigslist.notification.android.utils.SDHandler;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The preference screen: update switch and periods, notices, storage, and the backup of the searches. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PreferencesJobsTest {

	Application app;
	ShadowAlarmManager alarms;

	@Before
	public void returningUser() {
		app = RuntimeEnvironment.getApplication();
		Jobs.returningUser(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Alarms are read through the shadow, so no alarm ever fires on its own; tests send them.
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	static PreferencesEdit open() {
		return Robolectric.buildActivity(PreferencesEdit.class).setup().get();
	}

	static void check(PreferencesEdit p, String key, boolean on) {
		((CheckBoxPreference) p.findPreference(key)).setChecked(on);
	}

	/**
	 * Picks the alarm whose PendingIntent targets UpdateAlarmReceiver and ignores others, such as
	 * the batch one; returns null when there is no update alarm.
	 */
	ShadowAlarmManager.ScheduledAlarm updateAlarm() {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(UpdateAlarmReceiver.class.getName()))
				return a;
		return null;
	}

	@Test
	public void switchPeriodsAndRegionRescheduleTheUpdate() {
		Robolectric.buildActivity(NotificationListing.class, new Intent(Intent.ACTION_MAIN)).setup();
		PreferencesEdit p = open();
		check(p, "is_enabled", false);
		assertNull(updateAlarm());
		check(p, "is_enabled", true);
		// Re-enabling updates schedules an alarm repeating every 900000 ms (15 minutes).
		assertEquals(900000, updateAlarm().interval);
		((ListPreference) p.findPreference("pool_time_wifi")).setValue("3600000");
		((ListPreference) p.findPreference("pool_time_nonwifi")).setValue("3600000");
		// Both the wifi and the non-wifi period are set to one hour before the interval is
		// checked.
		assertEquals(3600000, updateAlarm().interval);
		// After the alarm is cancelled, changing region_id in the shared preferences alone must
		// schedule the update again.
		UpdateService.cancel(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("region_id", "sacramento").commit();
		assertNotNull(updateAlarm());
	}

	@Test
	public void ringtoneAndPeriodsFollowTheirSwitches() {
		PreferencesEdit p = open();
		// The ringtone picker is enabled only while the sound alert is on. Turning updates off
		// disables the period and roaming settings.
		assertFalse(p.findPreference("notification.ringtoneUri").isEnabled());
		check(p, "notification.sound_alert", true);
		assertTrue(p.findPreference("notification.ringtoneUri").isEnabled());
		check(p, "is_enabled", false);
		assertFalse(p.findPreference("pool_time_nonwifi").isEnabled());
		assertFalse(p.findPreference("is_pool_on_roaming_enabled").isEnabled());
	}

	@Test
	public void contactDataLoadsAlwaysWhenPostTextsAreNotKept() {
		PreferencesEdit p = open();
		// Contact data is still loaded with load_extra_data off while post bodies are not cached.
		// Once storage.cachebody is on, the off switch takes effect.
		check(p, "load_extra_data", false);
		assertTrue(new PreferencesHelper(p).isLoadExtraData());
		check(p, "storage.cachebody", true);
		assertFalse(new PreferencesHelper(p).isLoadExtraData());
	}

	static void click(PreferencesEdit p, String key) {
		Preference pr = p.findPreference(key);
		// The listener is called directly and the latest dialog's positive button is pressed. The
		// looper is idled so work posted by that click runs before the test goes on.
		pr.getOnPreferenceClickListener().onPreferenceClick(pr);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fires the alarm BatchCheckedService.execute set and runs the service its receiver starts. */
	void runBatch() throws Exception {
		// Older broadcasts are cleared so the wait below matches only the broadcast from this run.
		shadowOf(app).clearBroadcastIntents();
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver's started service intent is handed to BatchCheckedService, which is then
		// created and started by hand.
		Robolectric.buildService(BatchCheckedService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		Jobs.await(() -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> BatchCheckedService.INTENT_NAME.equals(i.getAction())));
	}

	static int searches(String name) {
		SQLiteDatabase db = NotificationSQLiteHelper.getReadableDb(RuntimeEnvironment.getApplication());
		// The name is bound as a query argument.
		Cursor c = db.rawQuery("SELECT count(1) FROM notification WHERE name = ?", new String[] {name});
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void backupWritesTheSearchesAndRestoreAddsThemBack() throws Exception {
		Notification n = new Notification();
		n.name = "bikes";
		n.save(NotificationSQLiteHelper.getWritableDb(app));
		PreferencesEdit p = open();
		Preference restore = p.findPreference("storage.backup.restore");
		// Restore stays disabled until a backup has been requested; it turns enabled right after
		// the save click, before the file exists.
		assertFalse(restore.isEnabled());
		click(p, "storage.backup.save");
		assertTrue(restore.isEnabled());
		runBatch();
		// The file appears only after the batch run. A newly opened screen also shows restore
		// enabled.
		assertTrue(new File(SDHandler.getExternalStorageDir(), "backup-searches.txt").exists());
		assertTrue(open().findPreference("storage.backup.restore").isEnabled());
		click(p, "storage.backup.restore");
		runBatch();
		// Restore adds the searches back next to the existing one, so "bikes" is counted twice.
		assertEquals(2, searches("bikes"));
	}

	@Test
	public void noSearchesWriteNoBackup() throws Exception {
		// With no saved searches, the save still runs its batch but writes no file.
		click(open(), "storage.backup.save");
		runBatch();
		assertFalse(new File(SDHandler.getExternalStorageDir(), "backup-searches.txt").exists());
	}

	@Test
	public void withoutACardNothingIsSavedAndAReadOnlyCardRestores() {
		// With the card removed, both actions show a failure toast and schedule nothing. A
		// read-only card is still enough for restore to be scheduled.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		PreferencesEdit p = open();
		click(p, "storage.backup.save");
		assertEquals("Failed! Your SDCard was not available.", ShadowToast.getTextOfLatestToast());
		click(p, "storage.backup.restore");
		assertEquals("Failed! Your SDCard wasn't available.", ShadowToast.getTextOfLatestToast());
		assertNull(alarms.getNextScheduledAlarm());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		click(p, "storage.backup.restore");
		assertNotNull(alarms.getNextScheduledAlarm());
	}
}
