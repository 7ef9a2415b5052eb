/*
 * Wraps the app's default SharedPreferences in typed getters, each pairing a fixed key with its
 * default, and keeps one process-wide list of read announce ids that all instances share.
 * getReadAnnounces hands out a copy of that list, loading it from the stored comma-joined string
 * on first use. storeReadAnnounces, or its async form, merges new ids into the list and persists
 * either an appended tail or a rewritten, trimmed string. The list's own lock orders every access
 * to it, and async stores run one at a time on a single shared thread.
 */
package com.sellevik.craigslist.notification.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sellevik.android.helper.PackageHelper;
import com.sellevik.android.helper.SharedPreferencesCompat;
import com.sellevik.craigslist.notification.android.R;
import com.sellevik.craigslist.notification.android.service.UpdateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PreferencesHelper {

	private static final String READ_ANNOUNCES = "read_announces";
	/**
	 * Cap on ids kept both in memory and in the stored string; past it the oldest ids go first.
	 */
	private static final int MAX_STORED_ANNOUNCES = 2000;
	public static final String IS_ENABLED = "is_enabled";
	public static final String REGION_ID = "region_id";
	
	/**
	 * Ids of read announces in insertion order, oldest first; loaded from storage once, then kept
	 * in step with each store.
	 */
	private static final ArrayList<String> globalReadAnnounces = new ArrayList<String>();
	private static final Character SEPARATOR = ',';
	
	Context context;
	SharedPreferences prefs;
	
	public PreferencesHelper(Context ctx) {
		context = ctx;
		prefs  = PreferenceManager.getDefaultSharedPreferences(ctx);
		
	}
	
	
	public SharedPreferences getSharedPreferences() {
		return prefs;
	}
	public boolean isCacheBodyEnabled() {
			return prefs.getBoolean("storage.cachebody", false);
		}
		/**
		 * Only adds the write to the caller's editor, so nothing is saved until the caller commits
		 * or applies it; an upgrade from a version parsed below 287 with no stored choice gets
		 * body caching turned on, and an existing choice is left alone.
		 */
		public void fixCacheBodyPreference(String oldAppVersion, Editor edit) {
			// installs older than version 287 keep body caching enabled
			if (PackageHelper.parseAppVersion(oldAppVersion) < 287 && !prefs.contains("storage.cachebody")) {
				edit.putBoolean("storage.cachebody", true);
			}
		}
		public boolean isBackgroundUpdatesEnabled() {
			return prefs.getBoolean(IS_ENABLED, true);
		}
		public boolean isLoadImagesNonWifi() {
			return prefs.getBoolean("load_images_nonwifi", true);
		}
		
		/**
		 * True whenever body caching is off, whatever the stored flag says.
		 */
		public boolean isLoadExtraData() {
			return  prefs.getBoolean("load_extra_data", true) || !isCacheBodyEnabled();
		}
		public boolean isPoolOnRoamingEnabled() {
			return prefs.getBoolean("is_pool_on_roaming_enabled", true);
		}
		public boolean isNotificationEnabled() {
			return prefs.getBoolean("notification.is_enabled", true);
		}
		public boolean isNotificationVibrateEnabled() {
			return prefs.getBoolean("notification.is_vibrate_enabled", false);
		}
		public boolean isNotificationLedEnabled() {
			return prefs.getBoolean("notification.is_led_enabled", false);
		}
		public boolean isShowNotificationCountEnabled() {
			return prefs.getBoolean("notification.show_count", false);
		}
		public boolean isNotificationSoundEnabled() {
			return prefs.getBoolean("notification.sound_alert", false);
		}
		public String getNotificationSound() {
			return prefs.getString("notification.ringtoneUri", null);
		}
		public boolean isListCheckboxEnabled() {
			return prefs.getBoolean("isCheckboxEnabled", true);
		}
		public boolean isListThumbnailEnabled() {
			return prefs.getBoolean("load_thumbnails", true);
		}
		public String getSerializedTemplates() {
			return prefs.getString("templates", "");
		}
		public String getUserId() {
			return prefs.getString("uid", null);
		}
		public String getAppVersion() {
			return prefs.getString("appVersion", "1.40");
		}
		public String getRegionId() {
			return prefs.getString(REGION_ID, context.getString(R.string.default_region_id));
		}
		
		public String getNetworkState() {
			return prefs.getString("app_network_state", null);
		}
		public long getLastDatabaseClean() {
			return prefs.getLong("last_clean", 0);
		}
		public long getNextAdShow() {
			return prefs.getLong("next_ad_show", 0);
		}
		public long getLastGlobalUpdate() {
			return prefs.getLong("last_global_update", 0);
		}
		/**
		 * The period is stored as a string, so a stored value that is not a decimal integer makes
		 * parseInt throw NumberFormatException; with nothing stored the update service's default
		 * period is used.
		 */
		public int getPoolTimeNonWifi() {
			return Integer.parseInt(prefs.getString("pool_time_nonwifi", String.valueOf(UpdateService.getDefaultPeriod())));
		}

		public int getPoolTimeWifi() {
			return Integer.parseInt(prefs.getString("pool_time_wifi", String.valueOf(UpdateService.getDefaultPeriod())));
		}
		public Editor edit() {
			return prefs.edit();
		}
		

		public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
			prefs.registerOnSharedPreferenceChangeListener(listener);
		}
		
		
		public boolean isNotificationListActiveWarningDismissed() {
			return prefs.getBoolean("dismissAble.warning_actives", false);
		}

		/**
		 * Global memory cached list for read announces
		 */
		public static synchronized void warmupGlobalReadAnnounces(SharedPreferences prefs) {
			synchronized (globalReadAnnounces) {
			// An empty list means not loaded yet, so loading happens at most once per process; an
			// empty stored value splits into one empty string, which still makes the list
			// non-empty, and split drops the trailing empty piece left by the comma after each id.
			if (globalReadAnnounces.size() == 0) {
				String announces = prefs.getString(PreferencesHelper.READ_ANNOUNCES, "");
				globalReadAnnounces.addAll(Arrays.asList(announces.split(SEPARATOR.toString())));
			}
			}
		}

		/**
		 * Gets the read announces
		 */
		public synchronized HashSet<String> getReadAnnounces() {
			// Returns a copy the caller may change freely, or null if loading or copying throws.
			HashSet<String> readAnnounces = null;
			try {
				warmupGlobalReadAnnounces(prefs);
				synchronized (globalReadAnnounces) {
					readAnnounces = new HashSet<String>(globalReadAnnounces);

				}
			}catch (Exception e) {
				Log.i("craigsnotifica", "Unserializing read announce list", e);
			}
			return readAnnounces;
		}
		/**
		 * A single thread, shared by every helper, runs stores one after another in submission order.
		 */
		static final Executor storeReadExecutor = Executors.newSingleThreadExecutor();
		
		/**
		 * The set goes to the worker thread, where storeReadAnnounces removes known ids from it,
		 * so the caller should not use it afterward.
		 */
		public void storeReadAnnouncesAsync(final HashSet<String> readAnnounces) {
			storeReadExecutor.execute(new Runnable() {
				@Override
				public void run() {
					storeReadAnnounces(readAnnounces);
				}
			});
		}
		/**
		 * Store the read announces back
		 */
		public synchronized boolean storeReadAnnounces(HashSet<String> readAnnounces) {
			boolean isOk = true;
			// the list is shared by every helper: its lock guards it, as in getReadAnnounces
			synchronized (globalReadAnnounces) {
			try {
				// Leaves only ids not yet recorded, changing the caller's set; if none remain
				// nothing is written.
				readAnnounces.removeAll(globalReadAnnounces);
				if (readAnnounces.size() > 0) {
					String sAnnounces = prefs
							.getString(READ_ANNOUNCES, "");
					StringBuffer sbAnnounces = new StringBuffer(sAnnounces);
					globalReadAnnounces.addAll(readAnnounces);
					// Example: 1999 ids held plus 3 new ones gives 2002, so diff is 2, the two
					// oldest are removed and all 2000 are written again.
					int diff = globalReadAnnounces.size() - MAX_STORED_ANNOUNCES;
					if (diff > 0) {
						// drop the oldest entries
						for (int i=0;i<diff;i++) {
							globalReadAnnounces.remove(0);
						}
						sbAnnounces = new StringBuffer();
						for (String id : globalReadAnnounces) {
							sbAnnounces.append(id).append(SEPARATOR);
						}
						
					} else {
						// Under the cap only the new ids are appended, each followed by a comma,
						// so "a,b," plus c becomes "a,b,c,"; HashSet iteration decides their
						// order.
						for (String id : readAnnounces) 
							sbAnnounces.append(id).append(SEPARATOR); 
					}
					Editor edit = prefs.edit();
					edit.putString(READ_ANNOUNCES, sbAnnounces.toString());
					SharedPreferencesCompat.apply(edit);
					
				}
			} catch (Exception e) {
				isOk =false;
				Log.i("craigsnotifica", "Serializing read announce list", e);
	
			}
			}
			return isOk;
		}
		/**
		 * When the named package is absent nothing is stored and "" is returned. Otherwise each
		 * call adds one space to the stored value: from nothing the calls return "", " ", two
		 * spaces and so on up to 15 spaces, then 16 exceeds the limit, null is stored, "" is
		 * returned and the cycle restarts.
		 */
		public String getNextQueryExtra() {
			String fix = null;
			if (!PackageHelper.isPackageInstalled(context, "com.sellevik.craigsnotifica.android")) {
				
				
			} else {
				fix = prefs.getString("queryExtra",null);
				if (fix != null) {
					fix = fix + " ";
					if (fix.length() > 15)
						fix = null;
				} else fix = "";
				Editor edit = edit();
				edit.putString("queryExtra", fix);
				SharedPreferencesCompat.apply(edit);

			}
			if (fix == null)
				fix = "";
			return fix;
		}
}
