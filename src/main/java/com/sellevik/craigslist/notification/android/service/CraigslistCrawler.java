/*
 * Builds a search URL for one notification in one region, then crawls it as an RSS feed and
 * records the outcome on the stored notification. The constructor computes the URL once through
 * createCompleteUrl, plus a log form with the query extra removed. update reloads the notification
 * from the database, reads its per-region last-modified times, and passes them to a
 * BandwidthSaverRssParser and the static RssCrawler shared by every instance. It then writes back
 * refresh times, the newest item time and unread counts. setFlushCount must be called before
 * update to reach the event handler, and forceStop on any instance stops the shared crawler.
 */
package com.sellevik.craigslist.notification.android.service;

import android.content.Context;
import android.util.Log;

import com.sellevik.android.helper.StringUtils;
import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Notification;
import com.sellevik.craigslist.notification.android.models.categories.Category;
import com.sellevik.rss.BandwidthSaverRssParser;
import com.sellevik.rss.RssCrawler;
import com.sellevik.rss.RssParser;
import com.sellevik.rss.SimpleRssFeed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

public class CraigslistCrawler {
	/**
	 * Static, so all crawlers in the process share one RssCrawler, and forceStop on one instance
	 * affects every running crawl.
	 */
	protected static RssCrawler rssCrawler = new RssCrawler();
	Context ctx;
	String logPrefix = "";
	int flushCount = 0;
	public boolean isHTML = false;
	String completeUrl, debugCompleteUrl;
	String country;
	String location;
	String city;
	Notification n;
	/**
	 * Paging offset: 0 is the first page; only the first page stores timestamps back on the
	 * notification.
	 */
	int start;
	HashSet<String> neighborHoods;
	String queryExtra;
	boolean hasForcedStop;
	
	public CraigslistCrawler(Context ctx,
			String country, String location, 
			String city, HashSet<String> neighborHoods, 
			Notification n,	int start, boolean isHTML, String queryExtra) {
		this.ctx = ctx;
		this.country = country;
		this.location = location;
		this.city = city;
		this.n = n;
		this.start = start;
		this.neighborHoods = neighborHoods;
		this.isHTML = isHTML;
		this.queryExtra = queryExtra;
		completeUrl = createCompleteUrl();
		debugCompleteUrl = completeUrl;
		// Only extras longer than one character are hidden; for example, extra "xyz" gives "[3]"
		// followed by the URL with "xyz" removed.
		if(queryExtra != null && queryExtra.length() > 1) {
			debugCompleteUrl = "["+queryExtra.length()+"]"+completeUrl.replace(queryExtra,"");
		}
	}
	
	public String getCompleteUrl() {
		return this.completeUrl;
	}

	/**
	 * Host rule: "united states" (except location "puertorico") uses location + ".craigslist.org",
	 * "canada" uses ".craigslist.ca", and anything else uses ".en.craigslist.org"; for example,
	 * "toronto" in "canada" gives "toronto.craigslist.ca".
	 */
	public String createCompleteUrl() {
		String host = location;
		if("united states".equals(country) && !"puertorico".equals(location)) {
			host += ".craigslist.org";
		} else if("canada".equals(country)) {
			host += ".craigslist.ca";
		} else {
			host += ".en.craigslist.org";
		}
		
		Category category = Category.getCategory(n.category);
		String abbreviation = category.abbreviation;
		
		// The order of these three remaps matters: outside "newyork", abo/nfb/fee/aiv/aap all end
		// as "apa"; in "newyork", "apa" becomes "aap".
		if(!"newyork".equals(location) 
				&& ("abo".equals(abbreviation)
				|| "nfb".equals(abbreviation)
				|| "fee".equals(abbreviation)
				|| "aiv".equals(abbreviation))) {
			abbreviation = "apa";
		}
		
		if("newyork".equals(location) && "apa".equals(abbreviation)) {
			abbreviation = "aap";
		}
		
		if(!"newyork".equals(location) && "aap".equals(abbreviation)) {
			abbreviation = "apa";
		}
		
		StringBuffer pathSb = new StringBuffer(40);
		pathSb.append("/search/").append(abbreviation);
		if(city != null && !"".equals(city)) {
			pathSb.append("/").append(city);
		}
		String path = pathSb.toString();
		// Extra options are kept as a string and later parsed into key/value pairs by
		// StringUtils.optionString2Hash.
		StringBuffer categoryExtras = new StringBuffer(this.n.categoryExtras);
		if(n.isFilterImagesEnabled) {
			if(categoryExtras.length()>0) categoryExtras.append("&");
			categoryExtras.append("&hasPic=").append("1");
		}
		if(n.isFilterTitleEnabled) {
			if(categoryExtras.length()>0) categoryExtras.append("&");
			categoryExtras.append("&srchType=").append("T");
		}
		
		// build query string
		String query;
		// A LinkedHashMap keeps insertion order, so parameters appear in the query string in the
		// order they are put here.
		HashMap<String, String> queryParams = new LinkedHashMap<String, String>();
		query = n.name;
		// Category-only notifications send no text query, and the null query lets the listing-path
		// branch below apply.
		if(Notification.BYCATEGORY_ID != n.id) {
			queryParams.put("query", query+this.queryExtra);
		} else {
			query = null;
		}
		queryParams.put("catAbbreviation", abbreviation);
		if(categoryExtras.length() > 0) {
			queryParams.putAll(StringUtils.optionString2Hash(categoryExtras.toString()));
		}
		if(!isHTML) {
			queryParams.put("format", "rss");
		}
		if(start > 0) {
			queryParams.put("s",String.valueOf(start));
		}
		
		String fullQuery = "?"+StringUtils.optionHash2String(queryParams);
		// Neighborhoods become repeated nh parameters. With no neighborhoods, no query and no
		// extras, the search URL is replaced by a plain listing path; for example, city "brk",
		// abbreviation "apa" and start 100 give "/brk/apa/index.rss?start=100" for RSS and
		// "/brk/apa/index100.html" for HTML.
		if(neighborHoods != null && neighborHoods.size() > 0) {
			for (String nh : neighborHoods) {
				fullQuery += "&nh="+nh;
			}
		} else if((query == null ||"".equals(query)) 
				&& categoryExtras.length() < 1) {
			fullQuery = "";
			path = "/"+ abbreviation+"/";
			if(!isHTML) {
				path += "index.rss";
			}
			if(city != null && !"".equals(city)) {
				path = "/"+city+path;
			}
			if(start > 0) {
				if(!isHTML) {
					fullQuery = "?start="+start;
				} else {
					path += "index"+start+".html";
				}
			}
		}
		
		return "http://"+host+path+fullQuery;
	}

	public void setFlushCount(int flushCount) {
		this.flushCount = flushCount;
	}

	/**
	 * Exceptions inside are caught and logged, so a failed crawl returns a CrawlerResult with its
	 * defaults of zero entries and not fully downloaded.
	 */
	public CrawlerResult update() throws Exception {
		CrawlerResult result = new CrawlerResult();
		
		try {
			long timeToSync = System.currentTimeMillis();
			// regionId, such as "location/city/nh1,nh2", is the key under which the notification
			// keeps its per-region timestamps.
			String regionId = location;
			if(city != null && !"".equals(city)) {
				regionId += "/"+city;
			}
			if(neighborHoods != null && neighborHoods.size() > 0) {
				regionId += "/"+StringUtils.listToString(neighborHoods, ",");
			}
			
			Notification previous = n;
			// The notification is reloaded so that a deletion or edit made since construction is
			// seen; a deleted one yields an empty result.
			n = Notification.getById(n.id, NotificationSQLiteHelper.instance);
			if(n == null) {
				Log.w("craigsnotifica",
						"Notification[" + regionId + "] " +"id " + previous.id + " has been deleted. Skipping.");
				return result;
			}
			long olm = n.getLastModifiedTime(regionId);
			long olmi = n.getLastModifiedItem(regionId);
			long lmi = olmi;
			
			AnnounceUpdateRssEventHandler eventHandler = 
					new AnnounceUpdateRssEventHandler(ctx, n, regionId, flushCount);
			
			// paged requests ignore the cached modification times
			if(this.start > 0) {
				olm = lmi = 0;
			}
			RssParser parser = new BandwidthSaverRssParser(lmi, eventHandler);
			SimpleRssFeed feed = rssCrawler.crawl(completeUrl, olm, parser);
			timeToSync = System.currentTimeMillis() - timeToSync;
	
			// A null feed is treated as unchanged since the cached time, so only the refresh date
			// is stored.
			if(feed == null) {
				Log.d("craigsnotifica",
						"Feed["+this.start+"] from lastupdate cache " 
						+ "timeToSync('"+timeToSync+"') "
						+ "olm["+olm+"] olmi["+olmi+"] lmi["+lmi+"] : "
						+ debugCompleteUrl);
				n = Notification.getById(n.id, NotificationSQLiteHelper.instance);
				if(n != null) {
					n.lastUpdate = System.currentTimeMillis();
					Notification.updateLastRefreshDate(
							NotificationSQLiteHelper.instance, n.id);
				}
			} else {
				result.isFullyDownloaded = feed.isFullyDownloaded;
				n = Notification.getById(n.id, NotificationSQLiteHelper.instance);
				if(n == null) {
					return result;
				}
				n.lastUpdate = System.currentTimeMillis();
				// Later pages must not overwrite the first page's timestamps.
				if(this.start == 0) {
					n.setLastModifiedTime(regionId, feed.lastModifiedTime);
				}
				if(feed.entryCount > 0) {
					result.entryCount = feed.entryCount;
					if(this.start == 0) {
						lmi = feed.firstEntryTime;
						n.setLastModifiedItem(regionId, feed.firstEntryTime);
					}
					n.notReadCount += result.entryCount;
					n.update(NotificationSQLiteHelper.instance);
					Log.i("craigsnotifica",
							"Feed["+this.start+"] updated " 
									+ "timeToSync('"+timeToSync+"') "
									+ "entries('"+feed.entryCount+"') "
									+ "olm["+olm+"] olmi["+olmi+"] lmi["+lmi+"] : "
									+ debugCompleteUrl);
				} else {
					Log.d("craigsnotifica",
							"Feed["+this.start+"] NOT updated " 
									+ "timeToSync['"+timeToSync+"'] "
									+ "olm["+olm+"] olmi["+olmi+"] lmi["+lmi+"] "
									+ "-> "+ debugCompleteUrl);
					// lastModifiedTime was set on n above, so a full update persists the new
					// value; otherwise only the refresh date is written.
					if(olm !=  feed.lastModifiedTime) {
						Log.d("craigsnotifica", 
								"Updating lastmodified to "+feed.lastModifiedTime+" from "+olm);
						n.update(NotificationSQLiteHelper.instance);
					} else {
						Notification.updateLastRefreshDate(
								NotificationSQLiteHelper.instance, n.id);
					}
				}
			}
		} catch(Exception e) {
			Log.e("craigsnotifica", 
					"Error while crawling ('"+debugCompleteUrl+"'): ", e);
		}
		return result;
	}
	
	/**
	 * Defaults are what callers see when a crawl is skipped or fails.
	 */
	static class CrawlerResult {
		public int entryCount = 0;
		public boolean isFullyDownloaded = false;
	}

	public void setLogPrefix(String prefix) {
		logPrefix = prefix;
	}

	public void forceStop() {
		hasForcedStop = true;
		if(rssCrawler != null) {
			rssCrawler.forceStop();
		}
	}
}
