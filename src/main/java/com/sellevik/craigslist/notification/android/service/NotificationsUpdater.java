/*
 * Crawls every non-paused notification in each of its regions in parallel on
 * UpdateService.mainThreadPool. It then waits for each result and merges counts per notification
 * into updatedNotifications. updateWhenConnected first checks the network through
 * NetworkChangeReceiver. update opens the database, broadcasts a start intent and one per-crawl
 * start intent, and then one announcement for each result with new entries. The database is closed
 * in the finally block after all futures have been read.
 */
package com.sellevik.craigslist.notification.android.service;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Notification;
import com.sellevik.craigslist.notification.android.models.Region;
import com.sellevik.craigslist.notification.android.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class NotificationsUpdater {
	public ArrayList<Response> updatedNotifications = new ArrayList<Response>();
	PreferencesHelper prefs;
	/**
	 * Stays true unless updateWhenConnected found the network usable.
	 */
	public boolean isUpdateDisabledBecauseOfNetwork = true;
	
	public NotificationsUpdater(PreferencesHelper prefs) {
		this.prefs = prefs;
	}
	
	public boolean updateWhenConnected(Application ctx) {
		boolean isUpdatingOK = true;
		NetworkChangeReceiver.NetworkState state = NetworkChangeReceiver.isUpdaterEnabled(ctx, prefs);
		if (state.isEnabled) {
			this.isUpdateDisabledBecauseOfNetwork = false;
			// A disabled network still returns true, because isUpdatingOK only changes when update
			// runs.
			isUpdatingOK = update(ctx);
		} else {
			Log.e("craigsnotifica",
					"Update was disabled for networking reasons: " + state.state);
			// Update is disabled either because of 
			// user preference or because of networking.
		}
		return isUpdatingOK;
	}
	
	/** update all notifications
	 * 
	 * @param ctx
	 * @return false if no notifications were found, true otherwise
	 */
	public boolean update(final Application ctx) {
		try {
			// Opens the database so that NotificationSQLiteHelper.instance can be used by the
			// queries and crawl tasks below.
			NotificationSQLiteHelper.getWritableDb(ctx);
			ArrayList<Notification> notificationList = Notification.getList(
					NotificationSQLiteHelper.instance);
			if(notificationList.size() < 1) {
				Log.e("craigsnotifica", "No notifications were found!");
				return false;
			}
			
			if(ctx != null) {
				Intent intent = new Intent("craigslist-notifications.UPDATE_START");
				ctx.sendBroadcast(intent);
			}
			ArrayList<Region> regionList = Region.getRegions();
			final ArrayList<Region> preferenceRegions = Region
					.getRegionsFromPreference(regionList, prefs);

			final String queryExtra = prefs.getNextQueryExtra();

			Log.i("craigsnotifica",
					"Updating[" + notificationList.size() + "] regions "
							+ preferenceRegions);

			ArrayList<Future<Response>> crawlerResponses = new ArrayList<Future<Response>>();
			for (int i = 0; i < notificationList.size(); i++) {
				final Notification n = notificationList.get(i);
				if (n.isPaused()) {
					Log.d("craigsnotifica",
							"Paused notification: " + n.name);
					continue;
				}
				// A notification's own regions replace the preferred regions, and duplicates are
				// removed before crawling.
				ArrayList<Region> rs = preferenceRegions;
				ArrayList<Region> notificationRegions = n.getRegions(regionList);
				if (notificationRegions.size() > 0) {
					rs = notificationRegions;
				}
				rs = Region.getUniqueRegions(rs);
				for (int j = 0; j < rs.size(); j++) {
					final Region r = rs.get(j);
					// Each crawler fetches the first RSS page; all crawlers in this run share the
					// same queryExtra.
					final CraigslistCrawler crawler = new CraigslistCrawler(ctx,
							r.country, r.regionId, r.subRegionId,
							r.getSelectedNeighborHoodIds(), n, 0, false,
							queryExtra);
					crawler.setFlushCount(4);
					Callable<Response> task = new Callable<Response>() {
						@Override
						public Response call() throws Exception {
							Response resp = new Response();
							try {
								// The notification is reloaded when the task runs. Any exception,
								// including one from a deleted notification, leaves resp empty,
								// and the merge loop skips it.
								crawler.n = Notification.getById(crawler.n.id,
										NotificationSQLiteHelper.instance);
								crawler.n.currentRegionUpdating = r.regionId;
								Intent startSingleIntent = new Intent(
										"craigslist-notifications.UPDATE_START_SINGLE");
								startSingleIntent.putExtra("notificationId",
										crawler.n.id);
								ctx.sendBroadcast(startSingleIntent);
								resp.crawlerResponse = crawler.update();
								crawler.n.currentRegionUpdating = null;
								resp.n = crawler.n;
							} catch (Exception e) {
								Log.e("craigsnotifica",
										"Networking error: " + e.getMessage());
							}
							return resp;
						}
					};
					crawlerResponses.add(UpdateService.mainThreadPool
							.submit(task));
				}
			}
			notificationList.clear();
			Log.i("craigsnotifica",
					"Scheduled " + crawlerResponses.size() + " updates");
			// f.get blocks, so results are read in submission order, and the database stays open
			// until every task has finished.
			for (int i = 0; i < crawlerResponses.size(); i++) {
				Future<Response> f = crawlerResponses
						.get(i);
				// reads all updates from all the regions
				Response r = f.get();
				if(r.crawlerResponse != null && r.crawlerResponse.entryCount > 0) {
					// adds or update the results
					int updatedCount = updatedNotifications.size();
					// Merges counts per notification. For example, id 7 with 3 entries in region A
					// and 2 in region B ends as one Response with 5, moved to the end of the list.
					// Breaking right after the remove avoids iterating a changed list.
					for (int j = 0; j < updatedCount; j++) {
						Response aux = updatedNotifications.get(j);
						if(aux.n.id == r.n.id) {
							updatedNotifications.remove(aux);
							r.crawlerResponse.entryCount += aux.crawlerResponse.entryCount;
							break;
						}
					}
					updatedNotifications.add(r);
					Intent intent = new Intent("craigslist-notifications.ANNOUNCE_UPDATED");
					intent.putExtra("notificationId", r.n.id);
					ctx.sendBroadcast(intent);
				}
			}
		} catch (Exception e) {
			Log.e("craigsnotifica",
					"Error updating notification", e);
		} finally {
			NotificationSQLiteHelper.close(NotificationSQLiteHelper.instance);
		}
		// Returns true even when an exception was logged above.
		return true;
	}
	
	static class Response {
		public CraigslistCrawler.CrawlerResult crawlerResponse;
		public Notification n;
	}
}
