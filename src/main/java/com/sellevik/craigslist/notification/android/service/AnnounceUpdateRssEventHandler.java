/*
 * Turns RSS feed entries into Announce rows for one notification and region, skipping repeated
 * links and entries FilteringQuery rejects. flushCount chooses one of two write modes. Below 1,
 * onStart opens a single transaction, each entry is saved as it arrives, and onSuccess and then
 * onEnd close it. Otherwise entries are buffered and flushToUi writes them in batches,
 * broadcasting after each, and onEnd writes the remainder. onStart must come before processEntry,
 * and onEnd after the last entry.
 */
package com.sellevik.craigslist.notification.android.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Announce;
import com.sellevik.craigslist.notification.android.models.FilteringQuery;
import com.sellevik.craigslist.notification.android.models.Notification;
import com.sellevik.craigslist.notification.android.utils.PreferencesHelper;
import com.sellevik.rss.SimpleRssEntry;
import com.sellevik.rss.SimpleRssEventHandler;
import com.sellevik.rss.SimpleRssFeed;

import java.util.ArrayList;
import java.util.HashSet;

public class AnnounceUpdateRssEventHandler implements SimpleRssEventHandler {

	/**
	 * Holds every link accepted so far; its size is the inserted count used for flush timing, even
	 * while entries are only buffered.
	 */
	final HashSet<String> alreadyInsertedLinks = new HashSet<String>();
	int countDupe = 0;		
	int flushCount = 0;
	ArrayList<Announce> batchInsert = new ArrayList<Announce>();
	boolean isCacheEnabled = true;
	boolean isTransactionEverStarted = false;
	
	
	Context ctx;
	Notification n = null;
	String regionId = null;
	
	public AnnounceUpdateRssEventHandler(Context ctx, Notification n, String regionId, int flushCount) {
		this.ctx = ctx;
		this.n = n;
		this.regionId = regionId;
		this.flushCount = flushCount;
		PreferencesHelper prefs = new PreferencesHelper(ctx);
		// Bodies are cached only when the preference allows it and this is not the by-category
		// notification; otherwise empty bodies are stored.
		this.isCacheEnabled = prefs.isCacheBodyEnabled() && Notification.BYCATEGORY_ID != n.id;
	}
	
	@Override
	public int getCountDuplicates() {
		return countDupe;
	}
	
	@Override
	public Object getQueryObject() {
		return n;
	}
	
	@Override
	public SimpleRssEntry processEntry(SimpleRssEntry entry) {
		SimpleRssEntry result = entry;
		
		try {
			String link = entry.link;
			boolean isUniqueListed = !alreadyInsertedLinks.contains(link) && FilteringQuery.isAccepted(n, entry.title, entry.description);
	
			if (isUniqueListed) { 
				Announce a = new Announce();
				
				// ad body contains an image
				if (entry.description.indexOf("<img ") > -1) {
					a.props = 2;
				} 
				
				a.title = entry.title;
				
				if (isCacheEnabled) {
					a.body = entry.description;
				}
				else {
					a.body = "";
				}
				a.url = entry.link;
				if (entry.publishedDate != null) {
					a.date = entry.publishedDate.getTime();
				}
				a.notificationId = n.id;
				a.regionId = regionId;
				
				
				// In batch mode the link is marked accepted before any write, so it counts toward
				// the next flush; in transaction mode a failed save is counted as a duplicate and
				// the link is not marked.
				if (!isTransactionEverStarted) {
					batchInsert.add(a);
					alreadyInsertedLinks.add(link);
					flushToUi();
				}
				else {
					boolean isInserted = a.save(NotificationSQLiteHelper.instance);
					if (isInserted) {
						alreadyInsertedLinks.add(link);
						flushToUi();
					}
					else {
						result = null;
						countDupe++;
					}
				}
			}
			else {
				result = null;
			}
		}
		catch (Exception e) {
			// On an exception the original entry, not null, is returned.
			Log.e("craigsnotifica", "Error inserting ad " + entry.link, e);
		}
		
		return result;
	}

	@Override
	public boolean isValidEntry(SimpleRssEntry entry) {
		return alreadyInsertedLinks.contains(entry.link);
	}
	
	public void flushToUi() {
		// With flushCount 10, the tenth and twentieth accepted links each trigger a write, a pause
		// and a broadcast; in transaction mode flushCount is below 1, so nothing happens here.
		if (flushCount > 0 &&  (getInsertedCount() % flushCount == 0) ) {
			flushBatchInsert(500);
			//fire event for UI
			Intent broadcast = new Intent("craigslist-notifications.ANNOUNCE_UPDATED_SINGLE");
			broadcast.putExtra("notificationId", n.id);
			ctx.sendBroadcast(broadcast); 
		}
	}
	
	public void flushBatchInsert(int sleep) {
		if (batchInsert.size() > 0) {
			try {
				NotificationSQLiteHelper.instance.beginTransaction();
				for (Announce a : batchInsert) {
					a.save(NotificationSQLiteHelper.instance);
				}
				NotificationSQLiteHelper.instance.setTransactionSuccessful();
			}
			catch (Exception e) {
				Log.e("craigsnotifica", "error inserting", e);				
			}
			finally {
				NotificationSQLiteHelper.instance.endTransaction();
	
				// The batch is cleared even if a save threw, so failed rows are not retried.
				batchInsert.clear();
			}
			if (sleep > 0) { 
				try {
					Thread.sleep(sleep);
				} catch (InterruptedException e) {  }
			}
		}
	}
 
	@Override
	public int getInsertedCount() {
		return alreadyInsertedLinks.size();
	}

	@Override
	public void onEnd() {
		// The single transaction ends here; onSuccess is what marks it successful beforehand.
		if (isTransactionEverStarted) { 
					
			try {
				NotificationSQLiteHelper.instance.endTransaction();
			}
			catch (Exception e) {
				 Log.e("craigsnotifica", "Error commiting transaction", e);
			}
		}
		else {
			flushBatchInsert(0);
		}
		
	}

	@Override
	public void onStart() { 
		if (flushCount < 1) {
			isTransactionEverStarted = true;
			NotificationSQLiteHelper.instance.beginTransaction();
		}
		
	}

	@Override
	public void onSuccess(SimpleRssFeed feed) {
		if (isTransactionEverStarted) { 
			NotificationSQLiteHelper.instance.setTransactionSuccessful();
		}
	}
}
