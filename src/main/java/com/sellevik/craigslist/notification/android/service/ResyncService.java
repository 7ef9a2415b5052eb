/*
 * Crawls the listings of one saved search across its regions, one page at a time, and broadcasts
 * START_EVENT and END_EVENT around each page so listeners can follow progress. execute puts the
 * search's id, category, name and serialized regions into an intent addressed to
 * ResyncAlarmReceiver. It passes that intent to startService and also schedules it as an alarm.
 * doWakefulWork reloads the search, resolves its regions and drives CraigslistCrawler page by
 * page, then in its finally block stores a fresh unread count and closes the database. The static
 * IS_RUNNING, IS_CANCELED and cc are shared with stopAll, which runs on another thread and is
 * checked by the worker after every page.
 */
package com.sellevik.craigslist.notification.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.sellevik.android.helper.WakefulIntentService;
import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Announce;
import com.sellevik.craigslist.notification.android.models.Notification;
import com.sellevik.craigslist.notification.android.models.Region;

import java.util.ArrayList;

public class ResyncService extends WakefulIntentService {
	/**
	 * The two action strings are built from the full class name, so END_EVENT is the class name
	 * followed by ".END". Receivers must match these exact strings.
	 */
	public static final String serviceName = ResyncService.class.getName();
	public static final String END_EVENT = serviceName + ".END";
	public static final String START_EVENT = serviceName + ".START";
	
	/**
	 * Volatile so that writes made by the worker thread are seen by stopAll on other threads. It
	 * is true from the start of a run until its finally block.
	 */
	public static volatile boolean IS_RUNNING = false;
	/**
	 * Set by stopAll or by the worker when the search disappears from the database. The worker
	 * tests it after each page.
	 */
	public static volatile boolean IS_CANCELED = false;	
		
	public ResyncService(){
		super("CraigsNotificaResyncService");
	}
	
	public static void execute(Context context, Notification n, boolean isFirstTime){	
		
		Intent intent = new Intent(context, ResyncAlarmReceiver.class);
		intent.putExtra("notification_id", n.id);
		intent.putExtra("category", n.category);
		if (n.name != null && n.name.trim().length() > 0){
			intent.putExtra("name", n.name);
		}
		intent.putExtra("category", n.category);		
		intent.putExtra("regionId", n.getSerializedRegions());
		intent.putExtra("is_first_time", isFirstTime);
		
		context.startService(intent);
		
		// The same intent is also scheduled as a wakeup broadcast 500 ms later. The request code is
		// the search's id, so with FLAG_UPDATE_CURRENT a later call for the same search replaces the
		// extras of a pending one, and another search gets an alarm of its own.
		PendingIntent pi = PendingIntent.getBroadcast(context, (int) n.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);        
        AlarmManager mgr=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 500, pi);
	}
	
    /**
     * Holds the crawler only while a page is being fetched, so stopAll can force it to stop. It is
     * null between pages.
     */
    static CraigslistCrawler cc;
    
	@Override
	protected void doWakefulWork(Intent intent) {
		 // The class lock keeps two resyncs from overlapping. A second intent waits here until the
		 // running one releases the lock.
		 synchronized (ResyncService.class) {	
			 long nid = 0;
			 Notification n = null;
			 try {
		   	IS_RUNNING = true;
		   	// Because the flag is cleared here, a cancel requested before this run reaches this
		   	// point does not carry into the run.
		   	IS_CANCELED = false;
		   		   	
				NotificationSQLiteHelper.getWritableDb(getApplication());				
				// If the extra is missing, nid is 0. When no search matches, the exception on the
				// next line goes to the catch, which broadcasts a failure.
				nid = intent.getLongExtra("notification_id", 0);
				String category = intent.getStringExtra("category");
				Log.i("craigsnotifica", "searching for " + nid);
				n = Notification.getById(nid, NotificationSQLiteHelper.instance);
				if (n == null) throw new Exception("Notification id is invalid: " + nid); 
				// These intent values only override the loaded row in memory. The finally block
				// reloads the row before saving, so the overrides are never written back.
				n.category = category;
				if (n.id == Notification.BYFILTER_ID){
					if (intent.getStringExtra("name") != null){
						n.name = intent.getStringExtra("name");
					}
				}
				String regionId = intent.getStringExtra("regionId");
				n.setSerializedRegions(regionId);
				
				final ArrayList<Region> rc = Region.getRegions();				
				// Uses the search's own regions and falls back to the regions from preferences
				// when it has none, then removes duplicates.
				ArrayList<Region> regions = n.getRegions(rc);
				if (regions.size() < 1){
					regions = Region.getRegionsFromPreference(rc, this);
				}	
				regions = Region.getUniqueRegions(regions);
				
				for (int i = 0; i < regions.size(); i++){				
					Region region = regions.get(i);
					// start is the result offset handed to the crawler and grows by each page's
					// entry count. For pages of 25 and 25, the starts are 0, 25 and then 50.
					int start = 0;
					int page = 0;
					int previousEntryCount = 0;
					boolean isContinuing = false;
					do {	
						Intent updateStart = new Intent(START_EVENT);
						updateStart.putExtra("notificationId", n.id);
						updateStart.putExtra("regionId", region.regionId);
						updateStart.putExtra("isLastRegion", (i+1) == regions.size());
						updateStart.putExtra("page", page);
						sendBroadcast(updateStart);
						
						cc = new CraigslistCrawler(this, region.country, 
								region.regionId, region.subRegionId,
								region.getSelectedNeighborHoodIds(), 
								n, start, false, "");
						cc.isHTML = true;
						cc.setFlushCount(6);
						
						CraigslistCrawler.CrawlerResult cr = cc.update();
						// Cleared right after the fetch so that stopAll only force-stops a crawler
						// that is still fetching.
						cc = null;
	
						start += cr.entryCount;
						page++;
						
						// Keeps paging only while the page fully downloaded, was non-empty and
						// under 100 entries, the running total stays 100 below Announce.MAX_POSTS,
						// page is under 16 (Announce.MAX_POSTS/30 in integer math), the name is not empty and
						// fewer than 3 regions are searched. cr is dereferenced above, so
						// the null check here never decides the result.
						if (cr != null && cr.isFullyDownloaded && cr.entryCount * page < Announce.MAX_POSTS - 100 && page < (Announce.MAX_POSTS/30) && cr.entryCount > 0 && cr.entryCount < 100 && !"".equals(n.name) && regions.size() < 3){
							isContinuing = true;
						} else {
							isContinuing = false;
						}
						
						// From the second page on, paging stops when a page's count differs from
						// the previous page's count. For example, 25 then 25 continues, but 25
						// then 12 stops.
						if (page > 1 && cr.entryCount != previousEntryCount){
							isContinuing = false;
						}
						
						// Only fully downloaded pages add to the in-memory unread count. The
						// finally block replaces it with the count from the database.
						if (cr.isFullyDownloaded){							
							n.notReadCount += cr.entryCount;
						}
						
						Intent i2 = new Intent(END_EVENT);
						i2.putExtra("page", page);
						i2.putExtra("cnt", cr.entryCount);
						i2.putExtra("notification_id", n.id);
						i2.putExtra("is_continuing", isContinuing);
						i2.putExtra("isLastRegion", (i+1) == regions.size());
						sendBroadcast(i2);
						
						previousEntryCount = cr.entryCount;
						
						// A positive id means a stored search. It is re-read after each page so
						// that deleting the search mid-run cancels the resync.
						if (n.id > 0){
							Notification n2 = Notification.getById(n.id, NotificationSQLiteHelper.instance);
							if (n2 == null){
								IS_CANCELED = true;
				        		Log.w("craigsnotifica", "Notification resync " + n.name + " was deleted. Stopping resync.");					
							}
						}
						
						// Cancelling ends paging in the current region, and the break after the
						// loop skips the remaining regions.
						if (IS_CANCELED){
							isContinuing = false;
			        		Log.w("craigsnotifica", "Notification resync " + n.name + " was canceled!");	
						}
												
						Log.i("craigsnotifica", "Resync p[" + page + "] nid[" + n.id + "] ic[" + isContinuing + "] ec[" + previousEntryCount + "]");

					} while (isContinuing);
					
					if (IS_CANCELED) break;
				 }
			 } catch (Exception e){
				 Log.e("craigsnotifica", "Error in resync. ", e);
				 // nid is still 0 here if the failure happened before the extra was read.
				 Intent i2 = new Intent(END_EVENT);
				 i2.putExtra("notification_id", nid);
				 i2.putExtra("fail", true);	
				 sendBroadcast(i2);
			 } finally { 
			 	IS_RUNNING = false;
			 	
		    	// n is null only when the lookup failed. In that case no cleanup is done and no
		    	// final END_EVENT is sent.
		    	if (n != null){
		    		long time = System.currentTimeMillis();
		    		n.deleteOldAnnounces(NotificationSQLiteHelper.instance);
					// Counts unread posts in the database after old posts have been deleted, so
					// the stored count matches the remaining rows.
					int notReadCount = Announce.getNotReadCount(n.id, NotificationSQLiteHelper.instance);
					n = Notification.getById(n.id, NotificationSQLiteHelper.instance);
					if (n != null){
						n.notReadCount = notReadCount;
						n.update(NotificationSQLiteHelper.instance);
				
						Log.i("craigsnotifica", "Time to update notification status " + (System.currentTimeMillis() - time));
					}
					
					Intent i2 = new Intent(END_EVENT);
					// notification_id 0 marks the end of the whole run, unlike the per-page
					// events, which carry the search id.
					i2.putExtra("notification_id", 0l);
					sendBroadcast(i2);
		    	}
		    	NotificationSQLiteHelper.close(NotificationSQLiteHelper.instance);
			 }
		 }
	}

	/**
	 * Sets the cancel flag only while a run is active, and force-stops the crawler if a page is
	 * being fetched.
	 */
	public static void stopAll() {
	   // read once: the worker clears cc between pages
	   CraigslistCrawler cc = ResyncService.cc;
	   if (IS_RUNNING){
	   	IS_CANCELED = true;
	   }
	   if (cc != null){
		   cc.forceStop();
	   }
	}
	
}
