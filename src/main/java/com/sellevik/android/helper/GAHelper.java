/*
 * Wraps one analytics tracker that every helper instance shares and that starts on first use. Each
 * tracking call queues a task on one static single-thread executor, so tracker calls run off the
 * caller's thread in submission order. Most tasks first sleep three seconds. All calls except
 * trackRetention count events, and the 200th queues a dispatch. Construction counts helpers, and
 * destroy queues a decrement that stops the session at zero.
 */
package com.sellevik.android.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GAHelper 
{
	/**
	 * checkDispatch compares against this threshold: the 200th counted event since the last
	 * dispatch queues a flush and resets the count.
	 */
	final static int MAX_EVENTS_BEFORE_DISPATCH = 200;
	
	/**
	 * Static, so all instances share one session; it is null until getTracker first needs it and
	 * becomes null again after the last helper is destroyed.
	 */
	private static GoogleAnalyticsTracker tracker;

	/**
	 * Live helper count, changed only while holding the class lock; destroy stops the session when
	 * the count drops to zero.
	 */
	static int instanceCount = 0;
	static int eventCount = 0;
	/**
	 * A single worker thread, so queued tracking tasks never overlap and reach the tracker in the
	 * order they were submitted.
	 */
	static final ExecutorService tpe = Executors.newSingleThreadExecutor();
	
	// fields
    String activity;
	long start;
    Context context;

    public GAHelper(Context context, String activity)
    {
	    this.activity = activity;
		// Keeping the application context instead of the caller's activity lets the helper and its
		// queued tasks outlive that activity without holding on to it.
		this.context = context.getApplicationContext();
		synchronized (GAHelper.class) {
			instanceCount ++;
		}
    }
    
	protected static void instantiate(Context context)
	{
		Log.i(Constants.TAG, "starting GA");
		
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession(Constants.GOOGLE_ANALYTICS_ID, Constants.GOOGLE_ANALYTICS_DELAY, context);
        tracker.setDebug(Constants.IS_DEBUG); 			
	}

	public void onResume()
	{
		trackPageView("/" + activity);		
	}

	public synchronized void destroy()
	{		
		// Queued behind earlier tasks, so events already submitted reach the tracker before the
		// session can be stopped.
		tpe.submit(new Runnable() {
			
			@Override
			public void run() {
				synchronized (GAHelper.class) {
					if (--instanceCount <= 0)
					{
						Log.i(Constants.TAG, "destroying GA");
						if (tracker != null) 
						{
							tracker.stopSession();
							tracker = null;
							context = null;
						}
						// Resets the count to zero so that extra destroy calls cannot drive it
						// negative.
						instanceCount = 0;		
					}
				}
			}
		});		
	}

	public void setCustomSessionVariable(final int slot, final String name,
			final String value) {
		checkDispatch();
		tpe.submit(new Runnable() {

			public void run() {
				try {
					start = System.currentTimeMillis();
					getTracker().setCustomVar(slot, name, value, 1);
				} catch (Exception e) {
					Log.e(Constants.TAG, "GA Error tracking", e);
				}
			}
		});
	}

	protected void tick() throws InterruptedException
	{
		// Spaces consecutive tracker calls at least three seconds apart; because the executor has
		// one thread, a burst of 10 events takes about 30 seconds to drain.
		Thread.sleep(3000);
		start = System.currentTimeMillis();
	}

	public  void log(String message) 
	{
	}
	

	public void trackClick(final String button) 
	{
		checkDispatch();
		tpe.submit(new Runnable() {

			public void run() {
				try {
					tick();
					// The category is always clicks and the action is the screen name plus
					// -button; spaces in the label become +, so Save Item is sent as Save+Item.
					getTracker().trackEvent("clicks",
							activity + "-button", button.replace(" ", "+"), 1);					

					log("trackClick:" + button );

				} catch (Exception e) {
					Log.e(Constants.TAG, "GA Error tracking", e);
				}
			}
		});
	}

	public void trackEvent(final String category, final String action,
			final String label, final int value) {
		
		checkDispatch();
		tpe.submit(new Runnable() {

			public void run() {
				try {
					tick();
					// The label is prefixed with the screen name, and the tracker always receives
					// a fixed value of 1.
					getTracker().trackEvent(category, action, activity + "-" + label.replace(" ", "+"), 1);

					log("trackEvent:" + category + "#" + action + "#" + label + "#" + value);

				} catch (Exception e) {
					Log.e(Constants.TAG, "GA Error tracking " + category + action + label, e);
				}
			}
		});
	}

	public void trackPopupView(final String popup) {
		checkDispatch();
		tpe.submit(new Runnable() {

			public void run() {
				try {
					tick();
					String path = "/"+activity+"/"+popup;
					getTracker().trackPageView(path.replace(" ", "+"));

					log("trackPageView:" + path);

				} catch (Exception e) {
					Log.e(Constants.TAG, "GA Error tracking", e);
				}
			}
		});
	}

	public void trackPageView(final String page) {
		checkDispatch();
		tpe.submit(new Runnable() {

			public void run() {
				try {
					tick();
					// Collapses a doubled slash and encodes spaces, so onResume on a screen named
					// /home sends /home instead of //home.
					String path = page.replace("//", "/").replace(" ", "+");
					getTracker().trackPageView(path);

					log("trackPageView:" + path);

				} catch (Exception e) {
					Log.e(Constants.TAG, "GA Error tracking: "+page, e);
				}
			}
		});
	}

	public void checkDispatch()
	{		
		eventCount++;
		if (eventCount>= MAX_EVENTS_BEFORE_DISPATCH)
		{
			dispatch();			
		}
	}
	
	public void dispatch()
	{
		eventCount = 0;
		tpe.submit(new Runnable() {

			public void run() {
				try {
					tick();
					getTracker().dispatch();
					log("dispatched");

				} catch (Exception e) {
					Log.e(Constants.TAG, "GA Error dispatching", e);
				}
			}
		});		
	}
	
	public void trackRetention(final Context context)
	{
		tpe.submit(new Runnable() {
		
			public void run() {
				try 
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					String lastDay = prefs.getString("ga.retention.last_day", null);
					SimpleDateFormat sdfd = new SimpleDateFormat("yyyyMMdd");
					Calendar c1 = Calendar.getInstance();
					String curDay = sdfd.format(c1.getTime());					
					
					// Runs at most once per calendar day, because the stored yyyyMMdd string must
					// differ from today's.
					if (lastDay == null || (curDay.equals(lastDay) == false))
					{
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
						String retention = prefs.getString("ga.retention", null);
						String lastMonth = null;
						int monthlyVisits = 0;
						
						if (retention != null)
						{
							// The value is stored as month#visits. For example, a stored count of
							// 5 for the current month becomes 6 and the path ends in /6; a stored
							// different month resets the count, so the path ends in /1.
							String[] spl = retention.split("#");
							monthlyVisits = Integer.parseInt(spl[1]);
							lastMonth = spl[0];
						} 
						
						String curMonth = sdf.format(c1.getTime());
						
						if (lastMonth == null || (lastMonth.equals(curMonth) == false))
						{
							// First time this month. Reset retention!
							monthlyVisits = 0;
							lastMonth = curMonth;
						}
						
						monthlyVisits ++;
						getTracker().trackPageView("/stats/retention/" + lastMonth + "/" + monthlyVisits);
						
						SharedPreferences.Editor edit = prefs.edit();
						edit.putString("ga.retention.last_day", curDay);
						edit.putString("ga.retention", curMonth + "#" + monthlyVisits);
						SharedPreferencesCompat.apply(edit);
					}
				} catch (Exception e) {
					Log.e(Constants.TAG, "GA Error tracking retention" , e);
				}
			}
		});
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}
	
	protected GoogleAnalyticsTracker getTracker() {
		if (tracker == null)
		{
			instantiate(context);
		}
		return tracker;
	}


}
