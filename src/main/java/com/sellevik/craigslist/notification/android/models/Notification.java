/*
 * Models one saved search as a row of the SQLite "notification" table, with its alert flags packed
 * into the notificationOpts bitmask, its pause state in the status bitmask, and everything else
 * (keywords, regions, per-region timestamps, sound URI) in the extras option string. getExtras
 * parses that string once into extrasCache; from then on setters edit the cached map, and
 * getContentValuesToPersist turns it back into a string for save or update. getById serves
 * instances from a static soft-reference cache and makes in-memory entries for the sentinel ids.
 * Announce cleanup and unread counts are handed to Announce.
 */
package com.sellevik.craigslist.notification.android.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sellevik.android.helper.Dbg;
import com.sellevik.android.helper.StringUtils;
import com.sellevik.craigslist.notification.android.models.categories.Category;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class Notification implements Serializable {

	private static final long serialVersionUID = -5342802635237123381L;
	
	/**
	 * Soft references let the garbage collector reclaim entries; getById fills this map for
	 * database-backed ids and deleteById removes them. Callers share the cached instance, so a
	 * change made through one caller is seen by the others until the entry is reclaimed.
	 */
	public static Hashtable<Long, SoftReference<Notification>> cache = new Hashtable<Long, SoftReference<Notification>>();
	
	/**
	 * Sentinel ids that getById checks before querying. Each one yields a new, uncached
	 * Notification with only id and name set.
	 */
	public static long BYCATEGORY_ID = -99999999L;
	
	public static long UNREAD_ID = -9999999L;
	
	public static long FAVORITE_ID = 0L;
	
	public static long BYFILTER_ID = -999999999L;
	
	
	public long id;
	
	public String name;

	public boolean isFilterImagesEnabled;
	
	public boolean isFilterTitleEnabled;
	
	public Boolean isFilterTitleForcedEnabled = null;
	
	public int notReadCount;
	
	public String category = "sss";
	
	public String categoryExtras = "";
	
	public String extras;
	
	public int status;
	
	public long lastUpdate;
	
	public String label;
	
	
	/**
	 * Bitmask: 2 means use the global settings, 4 bar notification, 8 vibrate, 16 LED, 32 sound.
	 * The default of 2 starts with only the global-settings bit set.
	 */
	public int notificationOpts = 2;
	
	public int daysOldLimit = -1;
	
	public String currentRegionUpdating = null;
	
	/**
	 * Null until getExtras parses extras. Once it is set, this map is the authoritative copy and
	 * the extras field goes stale until getSerializedExtras rebuilds the string.
	 */
	private Hashtable<String, String> extrasCache;
		
	/**
	 * A null value removes the key rather than storing it, because Hashtable rejects null values.
	 * A null key is ignored.
	 */
	public void addExtra(String key, String value) {
		if (key != null) {
			Map<String,String> extras = getExtras();

			if (value == null) {
				extras.remove(key);
			} else {
				extras.put(key, value);
			}
		}
	}
	
	/**
	 * Reads without forcing a parse: until the cache exists, the key is looked up directly in the
	 * raw option string.
	 */
	public String getExtra(String key) {
		if (extrasCache != null) {
			return extrasCache.get(key);
		} else {
			return StringUtils.getSingleOption(this.extras, key);
		}
	}
	
	
	public void setNotTitleKeywords(String keywords) {
		addExtra("not_title", keywords);
	}
	
	public void setNotBodyKeywords(String keywords) {
		addExtra("not_body" , keywords);
	}
	
	public void setInTitleKeywords(String keywords) {
		addExtra("in_title", keywords);
	}
	
	public void setInBodyKeywords(String keywords) {
		addExtra("in_body", keywords);
	}
	
	/**
	 * These getters return "" instead of null, so callers test for absence with "".equals.
	 */
	public String getNoTitleKeywords() {
		String k = getExtras().get("not_title");
		if (k == null) { k ="";};
		return k;
	}
	
	public String getInTitleKeywords() {
		String k = getExtras().get("in_title");
		if (k == null) { k = "";};
		return k;
	}
	
	public String getNoBodyKeywords() {
		String k = getExtras().get("not_body");
		if (k == null) { k = "";};
		return k;
	}
	
	public String getInBodyKeywords() {
		String k = getExtras().get("in_body");
		if (k == null) { k = "";};
		return k;
	}
	
	/**
	 * For example, an empty label with name "Bikes" gives "Bikes". With no label, name or category
	 * the result stays "?", and an unknown category code gives "invalid category".
	 */
	public String getDisplayName() {
		String label = "?";
		
		
		// Fallback order is label, then name, then category name.
		if (this.label != null && !"".equals(this.label)) {
			label = this.label;
		} else if (this.name != null && !"".equals(this.name)) {
			label = this.name;
		} else if (this.category != null) {
			Category cat = Category.getCategory(this.category);
			
			if (cat != null) {
				label = cat.name;
			} else {
				label = "invalid category";
			}
		}
		
		return label;
	}
	
	public Category getCategory() {
		return Category.getCategory(this.category);
	}
	
	public Map<String,String> getCategoryExtras() {
		return StringUtils.optionString2Hash(this.categoryExtras);
	}
	
	/**
	 * Returns the live cached map, so a put or remove on it changes what the next save or update
	 * writes.
	 */
	public Map<String,String> getExtras() {
		if (extrasCache != null) {
			return extrasCache;
		} else {
			extrasCache = new Hashtable<String, String>(StringUtils.optionString2Hash(extras));
			return extrasCache;
		}
	}
	
	public String getSerializedExtras() {
		if (extrasCache != null) {
			return StringUtils.optionHash2String(new HashMap<String, String>(extrasCache));
		} else {
			return this.extras;
		}
	}
	
	/**
	 * The add or subtract is guarded by the bit test so it never carries into other bits. For
	 * example, opts 6 (2|4) stays 6 when enabled and becomes 4 when disabled.
	 */
	public void setEnableNotificationGlobalSettings() {
		if (!isNotificationGlobalSettingsEnabled()) {
			this.notificationOpts += 2;
		}
	}
	
	public void setDisableNotificationGlobalSettings() {
		if (isNotificationGlobalSettingsEnabled()) {
			this.notificationOpts -= 2;
		}
	}
	
	public boolean isNotificationGlobalSettingsEnabled() {
		return isNotificationGlobalSettingsEnabled(this.notificationOpts);
	}
	
	/**
	 * The static forms test a raw mask, such as a value read straight from a cursor column.
	 */
	public static boolean isNotificationGlobalSettingsEnabled(int status) {
		boolean result = false;
		
		if ((status & 2) == 2) {
			result = true;
		}
		
		return result;
	}
	
	public void setEnableBarNotification() {
		if (!isBarNotificationEnabled()) {
			this.notificationOpts += 4;
		}
	}
	
	public void setDisableBarNotification() {
		if (isBarNotificationEnabled()) {
			this.notificationOpts -= 4;
		}
	}
	
	public boolean isBarNotificationEnabled() {
		return isBarNotificationEnabled(this.notificationOpts);
	}
	
	public static boolean isBarNotificationEnabled(int status) {
		boolean result = false;
		
		if ((status & 4) == 4) {
			result = true;
		}
		
		return result;
	}
	
	public void setVibrate() {
		if (!isVibrateEnabled()) {
			this.notificationOpts += 8;
		}
	}
	
	public void setVibrateOff() {
		if (isVibrateEnabled()) {
			this.notificationOpts -= 8;
		}
	}
	
	public boolean isVibrateEnabled() {
		return isVibrateEnabled(this.notificationOpts);
	}
	
	public static boolean isVibrateEnabled(int status) {
		boolean result = false;
		
		if ((status & 8) == 8) {
			result = true;
		}
		
		return result;
	}
	
	public void setBlinkLed() {
		if (!isBlinkLedEnabled()) {
			this.notificationOpts += 16;
		}
	}
	
	public void setBlinkLedOff() {
		if (isBlinkLedEnabled()) {
			this.notificationOpts -= 16;
		}
	}
	
	public boolean isBlinkLedEnabled() {
		return isBlinkLedEnabled(this.notificationOpts);
	}
	
	public static boolean isBlinkLedEnabled(int status) {
		boolean result = false;
		
		if ((status & 16) == 16) {
			result = true;
		}
		
		return result;
	}
	
	public void setSoundAlert() {
		if (!isSoundAlertEnabled()) {
			this.notificationOpts += 32;
		}
	}
	
	public void setSoundAlertOff() {
		if (isSoundAlertEnabled()) {
			this.notificationOpts -= 32;
		}
	}
	
	public boolean isSoundAlertEnabled() {
		return isSoundAlertEnabled(this.notificationOpts);
	}
	
	public static boolean isSoundAlertEnabled(int status) {
		boolean result = false;
		
		if ((status & 32) == 32) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Bit 2 of status means paused. getActiveCount counts only status = 0, so any set bit makes a
	 * notification inactive there.
	 */
	public void setPaused() {
		if (!isPaused()) {
			this.status += 2;
		}
	}
	
	public void setUnpaused() {
		if (isPaused()) {
			this.status -= 2;
		}
	}
	
	public boolean isPaused() {
		return isPaused(this.status);
	}
	
	public static boolean isPaused(int status) {
		boolean result = false;
		
		if ((status & 2) == 2) {
			result = true;
		}
		
		return result;
	}
		
	public void setRegions(ArrayList<Region> regions) {
		String r = Region.getSerializedStringFromRegions(regions);
		setSerializedRegions(r);
	}
	
	/**
	 * A null or empty string removes the "r" key instead of storing an empty value.
	 */
	public void setSerializedRegions(String r) {
		Map<String,String> extras = getExtras();
		if (r != null && !"".equals(r)) {
			extras.put("r", r);
		} else {
			extras.remove("r");
		}
	}
	
	public String getSerializedRegions() {
		return getExtras().get("r");
	}
	
	public ArrayList<Region> getRegions(ArrayList<Region> regions) {
		return Region.getRegionsFromSerializedString(regions, getExtras().get("r"));
	}
		
	/**
	 * The key is the region followed by "_lmi", so region "x" uses "x_lmi". A missing or empty
	 * value gives 0, and Long.parseLong throws on a non-numeric value.
	 */
	public long getLastModifiedItem(String region) {
		
		String key = region + "_lmi";
		String lmt = getExtras().get(key);
		
		long result = 0;
		if (lmt != null && !"".equals(lmt)) {
			result = Long.parseLong(lmt);
		}
		
		return result;
	}
	
	/**
	 * A value of zero or less removes the key, so the getter then returns 0.
	 */
	public void setLastModifiedItem(String region, long lmt) {
		Map<String,String> extras = getExtras();
		String key = region + "_lmi";
		
		if (lmt > 0) {
			extras.put(key, String.valueOf(lmt));
		} else {
			extras.remove(key);
		}
	}
	
	
	
	
	public long getLastModifiedTime(String region) {
		String key = region + "_lmt";
		Map<String,String> extras = getExtras();
		String lmt = extras.get(key);
		
		long result = 0;
		if (lmt != null && !"".equals(lmt)) {
			result = Long.parseLong(lmt);
		}
		
		return result;
	}
	
	public void setLastModifiedTime(String region, long lmt) {
		Map<String,String> extras = getExtras();
		String key = region + "_lmt";
		
		if (lmt > 0) {
			extras.put(key, String.valueOf(lmt));
		} else {
			extras.remove(key);
		}
	}
	
	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate =  lastUpdate;
	}
	
	public long getLastUpdate() {
		return this.lastUpdate;
	}
	
	/**
	 * Iterates over a copy so entries can be removed without a ConcurrentModificationException.
	 * Holding the Hashtable's own lock keeps the copy and the removals atomic with respect to
	 * other Hashtable calls.
	 */
	public void resetLastModifiedTimes() {
		Map<String, String> extras = getExtras();
		synchronized (extras) {
			Map<String,String> oldExtras = new HashMap<String, String>(getExtras());
			for (String key : oldExtras.keySet()) {
				if (key.endsWith("_lmt") || key.endsWith("_lmi")) {
					extras.remove(key);
				}
			}
		}
	}
	
	/**
	 * Each id is resolved through getById, so cached instances are reused. Rows come in ascending
	 * last_update order, and on any exception the error is logged and the partial list returned.
	 */
	public static ArrayList<Notification> getList(SQLiteDatabase db) {
		ArrayList<Notification> result = new ArrayList<Notification>();
		
		Cursor c = null;
		try {
			c = getAll(db);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Notification n = Notification.getById(c.getLong(0), db);
				result.add(n);
				c.moveToNext();
			}
		} catch (Exception e) {
			Log.e("craigsnotifica", "Error getList", e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		
	
		return result;
	}
	
	public static Cursor getAll(SQLiteDatabase db) {
		return db.rawQuery("SELECT _id FROM notification ORDER BY last_update ASC", null);
	}
	
	/**
	 * Orders by status ascending, so active rows come first, then rows with unread items, then by
	 * lbl || name. In SQLite a NULL lbl makes that key NULL.
	 */
	public static Cursor getAllForListing(SQLiteDatabase db) {
		return db.rawQuery("SELECT _id, (notread_count > 0) as nrc, (lbl || name) AS lblo FROM notification ORDER BY status ASC, nrc DESC, lblo ASC", null);
	}
	
	public static int getActiveCount(SQLiteDatabase db) {
		int result = 0;
 		
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT count(1) FROM notification WHERE status = 0", null);
			

			if (c.getCount() > 0) {
				c.moveToFirst();
				result = c.getInt(0);
			}
		} catch (Throwable t) {
			Log.e("craigsnotifica", "Error trying getActiveCount ", t);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Checks the soft cache first, then the sentinel ids, and only then queries the database.
	 */
	public static Notification getById(long id, SQLiteDatabase db) {

		Notification result = null;
		
		SoftReference<Notification> cachedRef = cache.get(id);
		if (cachedRef != null) {
			result = cachedRef.get();
		}
		
		if (result == null) { 
		
			boolean isCachingEnabled = false;
			
			if (id == BYCATEGORY_ID) {
				result = new Notification();
				result.id = id;
				result.name = "By Category";

			} else if (id == UNREAD_ID) {
				result = new Notification();
				result.id = id;
				result.name = "Unread";
				
			} else if (id == BYFILTER_ID) {
				result = new Notification();
				result.id = id;
				result.name = "By Filter";
				
			} else if (id == FAVORITE_ID) {
				result = new Notification();
				result.id = FAVORITE_ID;
				result.name = "Favorites";
			} else {
				isCachingEnabled = true;
				Cursor c = null;
	
				// a negative id loads the stored row of its positive counterpart but keeps the negative id
				long realId = (id < 0) ? -id : id;
				try {
					c = db.rawQuery("SELECT _id, name, filter_images, filter_title, notread_count, category, category_extras, extras, status, last_update, lbl, notification_opts FROM notification WHERE _id = ?", new String[] {String.valueOf(realId)});
					// When no row matches, result stays null, yet a reference to null is still
					// cached. Its get() returns null, so the next call queries again.
					if (c.getCount() > 0) {
						c.moveToFirst();
						result = loadFrom(c);
						result.id = id;
						
					}
				} catch (Throwable t) {
					Log.e("craigsnotifica", "Error trying to load " + id, t);
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
			// Only database-backed results are cached; sentinel objects are rebuilt on every call.
			if (isCachingEnabled) {
				SoftReference<Notification> newRef = new SoftReference<Notification>(result);
				cache.put(id, newRef);
			}
		}
		
		return result;
	}
	
	/**
	 * The column order must match the SELECT in getById. Flag columns count as true only when they
	 * equal 1.
	 */
	public static Notification loadFrom(Cursor c) {
		Notification n = new Notification();
		n.id = c.getLong(0);
		n.name = c.getString(1);
		n.isFilterImagesEnabled = c.getInt(2) == 1;
		n.isFilterTitleEnabled = c.getInt(3) == 1;
		n.notReadCount = c.getInt(4);
		n.category = c.getString(5);
		n.categoryExtras = c.getString(6);
		n.extras = c.getString(7);
		n.status = c.getInt(8);
		n.lastUpdate = c.getLong(9);
		n.label = c.getString(10);
		n.notificationOpts = c.getInt(11);
		
		return n;
	}
	
	/**
	 * usingTitle comes from isFilterTitleEnabled, but for an unnamed notification it is inferred
	 * from whichever query has valid keywords. The result is true when keywords target the other
	 * field (for example, title mode with in_body "red"), or when the keywords for the field in
	 * use contain stop words according to FilteringQuery.
	 */
	public boolean needsPostProcessing() {
		boolean result = false;
		
		if (hasPostProcessingFilters()) {
			FilteringQuery inTitleQuery = FilteringQuery.parse(getInTitleKeywords());
			FilteringQuery inBodyQuery = FilteringQuery.parse(getInBodyKeywords());
			
			boolean usingTitle = this.isFilterTitleEnabled;
			
			if ("".equals(this.name)) {
				if (inTitleQuery != null && inTitleQuery.hasValidKeywords) {
					usingTitle = true;
				} else if (inBodyQuery != null && inBodyQuery.hasValidKeywords) {
					usingTitle = false;
				}
			}
			
			if (usingTitle && (!"".equals(this.getInBodyKeywords()) || !"".equals(this.getNoBodyKeywords()))) {
				result = true;
			} else if (!usingTitle && (!"".equals(this.getInTitleKeywords()) || !"".equals(this.getNoTitleKeywords()))) {
				result = true;
			} else if (usingTitle && !"".equals(this.getInTitleKeywords()) && inTitleQuery.containsStopWords) {
				result = true;
			} else {
				if (usingTitle && !"".equals(this.getNoTitleKeywords())) {
					FilteringQuery q = FilteringQuery.parse(this.getNoTitleKeywords());
					if (q.containsStopWords) {
						return true;
					}
				}
				
				if (!usingTitle && !"".equals(this.getInBodyKeywords()) && inBodyQuery.containsStopWords) {
					result = true;
				} else if (!usingTitle && !"".equals(this.getNoBodyKeywords())) {
					FilteringQuery q = FilteringQuery.parse(this.getNoBodyKeywords());
					if (q.containsStopWords) {
						result = true;
					}
				}
			}
			
		}
		return result;
	}
	
	/**
	 * True when any of the four keyword extras is non-empty.
	 */
	public boolean hasPostProcessingFilters() {
		return !"".equals(this.getNoTitleKeywords()) || !"".equals(this.getNoBodyKeywords()) || !"".equals(this.getInTitleKeywords()) || !"".equals(this.getInBodyKeywords());
	}
	
	/**
	 * SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value becomes
	 * this.id. The new object is not added to the cache.
	 */
	public long save(SQLiteDatabase db) {
		this.id = db.insert("notification", "name", this.getContentValuesToPersist());
		return this.id;
	}
	
	/**
	 * Only ids of 1 or more are written, so unsaved objects, sentinels and negative ids are
	 * skipped.
	 */
	public void update(SQLiteDatabase db) {
		if (id >= 1) {
			db.update("notification", this.getContentValuesToPersist(), "_id=?", new String[] { String.valueOf(this.id) });
		}
	}
	
	/**
	 * Extras go through getSerializedExtras so that edits held only in the cache are persisted.
	 */
	public ContentValues getContentValuesToPersist() {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("lbl", label);
		cv.put("filter_images", isFilterImagesEnabled == true ? 1 : 0);
		cv.put("filter_title", isFilterTitleEnabled ? 1 : 0);
		cv.put("notread_count", notReadCount);
		cv.put("category", category);
		cv.put("category_extras", categoryExtras);
		cv.put("extras", getSerializedExtras());
		cv.put("status", status);
		cv.put("last_update", lastUpdate);
		cv.put("notification_opts", notificationOpts);
		
		return cv;
	}
	
	public void delete(SQLiteDatabase db) {
		deleteById(db, this.id);
	}
	
	/**
	 * Also drops the cache entry, so a later getById queries again. Only the notification row is
	 * deleted here; orphaned announces are left for deleteTrashedData.
	 */
	public static void deleteById(SQLiteDatabase db, long id) {
		String SQL = "DELETE FROM notification WHERE _id = " + id;
		Dbg.debug(SQL);
		db.execSQL(SQL);
		cache.remove(id);
	}
	
	/**
	 * Builds a quoted, comma-separated list of every notification id, for example ids 1 and 3 give
	 * "'1','3'". It then deletes announces whose notification_id is positive and not in that list,
	 * so announces with an id of zero or below are kept.
	 */
	public static void deleteTrashedData(SQLiteDatabase db) {
		Cursor cids = null;
		try {
			cids = db.rawQuery("SELECT DISTINCT _id FROM notification", null);
			
			StringBuilder ids = new StringBuilder();
			cids.moveToFirst();
			while (!cids.isAfterLast()) {
				if (ids.length() > 0) {
					ids.append(",");
				}
				ids.append("'").append(cids.getLong(0)).append("'");
				cids.moveToNext();
			}
			
			String DSQL = "DELETE FROM announce WHERE notification_id NOT IN (" + ids.toString() + ") " + "AND notification_id > 0";
			db.execSQL(DSQL);
			
		} catch (Exception e) {
			Log.e("craigsnotifica", "Error deleting trashed announces", e);
		} finally {
			if (cids != null) {
				cids.close();
			}
		}
	}
	
	public void deleteAllAnnounces(SQLiteDatabase db) {
		Announce.deleteByNotificationId(this.id, db);
	}
	
	public void deleteAllNonRegionAnnounces(Context ctx, SQLiteDatabase db, ArrayList<Region> regionList) {
		ArrayList<Region> regions = Region.getRegionsFromPreference(regionList, ctx);
		deleteAllNonRegionAnnounces(ctx, db, regionList, regions);
	}
	
	/**
	 * When the notification has no regions of its own, the application regions are used. The
	 * in-memory unread count is then refreshed but not persisted.
	 */
	public void deleteAllNonRegionAnnounces(Context ctx, SQLiteDatabase db, ArrayList<Region> regionList, ArrayList<Region> appRegions) {		
		ArrayList<Region> myRegions = this.getRegions(regionList);
		if (myRegions.size() < 1) {
			myRegions = appRegions;
		}
		Announce.deleteByNotificationIdRegions(this.id, myRegions, db);
		updateNotReadCount(db);
	}
	
	public void markAllAnnouncesAsRead(SQLiteDatabase db) {
		Announce.markAllAsRead(this.id, db);
	}
	
	/**
	 * First zeroes the in-memory counts of the instances that getList returns (cached ones where
	 * present), then clears the column for every row in one update.
	 */
	public static void markAllAsRead(SQLiteDatabase db) {
		for (Notification n : Notification.getList(db)) {
			n.notReadCount = 0;
		}
		
		ContentValues cv = new ContentValues();
		cv.put("notread_count", 0);
		db.update("notification", cv, "notread_count > 0 ", null);
		
	}
	
	public void deleteOldAnnounces(SQLiteDatabase db) {
		Announce.deleteOld(this.id, db);
	}
	
	/**
	 * Updates only the field; a later update(db) is needed to store it.
	 */
	public void updateNotReadCount(SQLiteDatabase db) {
		notReadCount = Announce.getNotReadCount(this.id, db);
	}
	
	public static void updateGlobalNotReadCount(SQLiteDatabase db) {
		// Recomputes every row's count as the number of its announces whose props is below 6 and
		// not equal to 4.
		db.execSQL("UPDATE notification SET notread_count = (SELECT count(1) FROM announce WHERE announce.notification_id = notification._id AND props NOT IN (4,6) AND props < 6)");
		
	}
	
	/**
	 * Stamps the row with the current time in milliseconds.
	 */
	public static void updateLastRefreshDate(SQLiteDatabase db, long id) {
		long start = System.currentTimeMillis();
		
		String SQL = "UPDATE notification SET last_update = " + start + " WHERE _id = " + id;
		db.execSQL(SQL);
	}
	
	/**
	 * A null uri removes the key, so getSoundAlertUri returns null.
	 */
	public void setSoundAlertUri(String uri) {
		Map<String,String> extras = getExtras();
		if (uri != null) {
			extras.put("sounduri", uri);
		} else {
			extras.remove("sounduri");
		}
	}
	
	public String getSoundAlertUri() {
		Map<String, String> extras = getExtras();
		return extras.get("sounduri");
	}
}
