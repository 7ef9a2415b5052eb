/*
 * Runs the background update of all saved searches and posts status-bar alerts for new posts.
 * schedule installs a repeating alarm to UpdateAlarmReceiver, using the wifi or non-wifi interval
 * from preferences. When background updates are off, schedule cancels that alarm and, if forcing,
 * sets a one-shot alarm instead. doWakefulWork hands crawling to NotificationsUpdater. For
 * searches with unread posts, it posts one combined notification plus separate notifications for
 * searches that use their own settings. It then records the update and cleanup times in
 * preferences and always broadcasts INTENT_UPDATE_END. notificationToRemove keeps the ids of the
 * separate notifications so removeNotification can cancel them along with the combined one.
 */
package com.sellevik.craigslist.notification.android.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.sellevik.android.helper.SharedPreferencesCompat;
import com.sellevik.android.helper.WakefulIntentService;
import com.sellevik.craigslist.notification.android.NotificationListing;
import com.sellevik.craigslist.notification.android.R;
import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Notification;
import com.sellevik.craigslist.notification.android.models.categories.Category;
import com.sellevik.craigslist.notification.android.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateService extends WakefulIntentService {
	/**
	 * 15 minutes in milliseconds (1000*60*15 = 900000), returned by getDefaultPeriod. schedule
	 * itself uses the intervals from preferences.
	 */
	private static final int DEFAULT_PERIOD = 1000 * 60 * 15;
	
	/**
	 * 30 seconds. isMinTimePassed compares it with last_global_update, which doWakefulWork writes
	 * at the end of each update.
	 */
	private static final int MIN_TIME_BEFORE_REFRESHING = 1000 * 30;
	
	public final static String INTENT_UPDATE_START = "craigslist-notifications.UPDATE_START";
	public final static String INTENT_UPDATE_START_SINGLE = "craigslist-notifications.UPDATE_START_SINGLE";
	public final static String INTENT_ANNOUNCE_UPDATED_SINGLE = "craigslist-notifications.ANNOUNCE_UPDATED_SINGLE";
	public final static String INTENT_ANNOUNCE_UPDATED = "craigslist-notifications.ANNOUNCE_UPDATED";
	public final static String INTENT_UPDATE_END = "craigslist-notifications.UPDATE_END";
	
	/**
	 * Created once when the class loads. A single-thread executor runs submitted tasks one at a
	 * time in submission order.
	 */
	final static public ExecutorService mainThreadPool;
	static {
		 mainThreadPool = Executors.newSingleThreadExecutor();
	}
	
	/**
	 * Grows with each update that posts separate notifications and is emptied only by
	 * removeNotification.
	 */
	private final static ArrayList<Integer> notificationToRemove = new ArrayList<Integer>();
	
	public static  int getDefaultPeriod() {
		return DEFAULT_PERIOD;
	}

	public UpdateService(){
		super("CraigsNotificaUpdateService");
	}

	/**
	 * The gap must be strictly greater than 30 s. For example, a last update at 1,000,000 ms and
	 * now at 1,020,000 ms gives 20,000, which returns false.
	 */
	static protected boolean isMinTimePassed(Context context){
		PreferencesHelper helper = new PreferencesHelper(context);
		long lastGlobalUpdate = helper.getLastGlobalUpdate();
		long now = System.currentTimeMillis();
		return (now - lastGlobalUpdate) > MIN_TIME_BEFORE_REFRESHING;		
	}
	
	/**
	 * A delay of 0 makes the first alarm fire immediately, after which it repeats.
	 */
	static public void schedule(Context context){
		schedule(context, 0, false);
	}

	static public void schedule(Context context, long time){
		schedule(context, time, false);
	}	

	/**
	 * time is the delay in milliseconds before the first alarm. isForcing matters only when
	 * background updates are disabled.
	 */
	static public void schedule(Context context, long time, boolean isForcing) {
		PreferencesHelper helper = new PreferencesHelper(context);
		Intent i = new Intent(context, UpdateAlarmReceiver.class);
		AlarmManager mgr=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		boolean isEnabled = helper.isBackgroundUpdatesEnabled();
		
		if (isEnabled){
			// Starts from the non-wifi interval and switches to the wifi interval only when
			// getNetworkState returns "wifi".
			int poolTime = helper.getPoolTimeNonWifi();
			String connType = NetworkChangeReceiver.getNetworkState(context);
			if ("wifi".equals(connType)){
				poolTime = helper.getPoolTimeWifi();
			}
			Log.i("craigsnotifica", "Scheduling[" + time + "] for " + poolTime);
			// Request code 0 with the same intent gives an equal PendingIntent each time, so
			// scheduling again replaces the existing alarm instead of adding a second one.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);        
			mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, poolTime, pi);
		} else {
			Log.w("craigsnotifica", "Background processing is disabled.");
			cancel(context);	
			// The extra is updated onto the same PendingIntent through FLAG_UPDATE_CURRENT. When
			// forcing, a one-shot alarm fires 500 ms later, and the receiver sees isForcing and
			// runs the update even though updates are disabled.
			i.putExtra("isForcing", true);
			PendingIntent pif = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);	
			if (isForcing){
				Log.w("craigsnotifica", "Background processing is disabled. But forcing triggered.");
				mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 500, pif);
			}
		}
	}
	
	static public void cancel(Context context){
		// Builds an intent equal to the one schedule uses, with the same receiver and request code
		// 0. Extras are not part of the match, so this also matches the forced alarm's intent.
		Intent i = new Intent(context, UpdateAlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		if (pi != null){
			AlarmManager mgr=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			mgr.cancel(pi);
		}
	}

	/**
	 * Cancels the combined notification and every separate one recorded in notificationToRemove.
	 * Any exception while doing so is ignored.
	 */
	public static void removeNotification(Context ctx) {
		final NotificationManager mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(33777123);
		
		try {
			Iterator<Integer> iToRemove = notificationToRemove.iterator();
			while(iToRemove.hasNext()){
				Integer nId = iToRemove.next();
				if (nId != null) mNotificationManager.cancel(nId);
			}
			notificationToRemove.clear();
		} catch (Exception e) {}
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		NotificationsUpdater updater = null;
		try {
			Log.i("craigsnotifica", "Started update service... ");

			NotificationSQLiteHelper.getWritableDb(getApplication());
			PreferencesHelper helper = new PreferencesHelper(this);
			
			updater = new NotificationsUpdater(helper);
			
			// When updateWhenConnected returns false, the repeating alarm is cancelled, but the
			// rest of the method still runs.
			if (!updater.updateWhenConnected(getApplication())){
				UpdateService.cancel(this);
			}

			int globalNewElementsCount = 0;

			if (updater.updatedNotifications.size() > 0){
				Intent ni = new Intent(this, NotificationListing.class).setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP
				).putExtra("isFromNotification", true);

				ArrayList<Notification> toNotify = new ArrayList<Notification>();

				Cursor c = null;
				try {
					// Walks all stored searches, reloading each by the id in column 0, and keeps
					// those with unread posts. A failure is only logged, and the cursor is always
					// closed.
					c = Notification.getAll(NotificationSQLiteHelper.instance);
					c.moveToFirst();

					while(!c.isAfterLast()){
						Notification n = Notification.getById(c.getLong(0), NotificationSQLiteHelper.instance);
						if (n.notReadCount > 0){
							toNotify.add(n);
						}

						c.moveToNext();
					}
				} catch (Throwable t) {
					Log.e("craigsnotifica", "error loading all notifications not read", t);
				} finally {
					if (c != null) c.close();
				}

				//delete old announces and count the new ones
				Iterator<NotificationsUpdater.Response> it = updater.updatedNotifications.iterator();
				while(it.hasNext()){
					NotificationsUpdater.Response elem = it.next();

					elem.n.deleteOldAnnounces(NotificationSQLiteHelper.instance);
					
					// Sums the entries found in this update, not the stored unread counts. Two
					// searches finding 3 and 5 entries give "8 new posts!".
					globalNewElementsCount += elem.crawlerResponse.entryCount;
				}
				if (updater.updatedNotifications.size() > 0) {
					// Recomputes the global unread count and clears Notification.cache so later
					// reads reflect the deletions above.
					Notification.updateGlobalNotReadCount(NotificationSQLiteHelper.instance);
					Notification.cache.clear();
				}

				// When exactly one search has unread posts, the listing is told to open that
				// search directly.
				if (toNotify.size() == 1) {
					ni.putExtra("open_notification_id", toNotify.get(0).id);
				}

				// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so this update's extras
				// take effect.
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, ni, PendingIntent.FLAG_CANCEL_CURRENT);

				int icon = R.drawable.icon_statusbar;
				CharSequence tickerText = globalNewElementsCount + " new posts!";
				long when = System.currentTimeMillis();

				final NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				android.app.Notification notification = new android.app.Notification(icon, tickerText, when);
				notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;

				StringBuffer sb = new StringBuffer();
				boolean notificationEnabled = false;
				boolean vibrateEnabled = false;
				boolean blinkLedEnabled = false;
				boolean soundAlertEnabled = false;
				boolean isShowNotificationCountEnabled = helper.isShowNotificationCountEnabled();
				//used when we want to process custom  settings per notification
				ArrayList<android.app.Notification> notifToDisplay = new ArrayList<android.app.Notification>();
				ArrayList<Long> notifIDToDisplay = new ArrayList<Long>();

				Iterator<Notification> nit = toNotify.iterator();
				while(nit.hasNext()){
					Notification elem = nit.next();
					// A search with its own settings and its bar notification enabled gets a
					// separate notification. Every other search is merged into the combined one,
					// and each alert option is switched on by the first merged search that needs
					// it.
					if (!elem.isNotificationGlobalSettingsEnabled() && elem.isBarNotificationEnabled()){
						//now if we have a custom ringtone or vibration activated we have to display a new status bar notification!
						android.app.Notification notif = new android.app.Notification(icon, elem.notReadCount + " new posts!", when);
						notif.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
						if (elem.isVibrateEnabled()){
							notif.defaults |= android.app.Notification.DEFAULT_VIBRATE;
    		                notif.vibrate = new long[] { 100, 200};
						}
						if (elem.isBlinkLedEnabled()){
							notif.ledARGB = 0xFFFF00FF;	
	    	            	notif.ledOnMS = 300;
	    	            	notif.ledOffMS = 2000;
						    notif.flags |= android.app.Notification.FLAG_SHOW_LIGHTS;
						}
						if (elem.isSoundAlertEnabled()){
							if (elem.getSoundAlertUri() != null){
								notif.sound = Uri.parse(elem.getSoundAlertUri());
							}
						}
						StringBuffer sbNotif = new StringBuffer();
						if (!"".equals(elem.name)){
			        		sbNotif.append(elem.name);
			        	} else {
			        		sbNotif.append(Category.getCategory(elem.category).name);
			        	}
						sbNotif.append("(").append(elem.notReadCount).append(")");
						notif.setLatestEventInfo(this, elem.notReadCount + " new posts! custom", sbNotif.toString(), contentIntent);
						notif.number = elem.notReadCount;
						notifToDisplay.add(notif);
						notifIDToDisplay.add(new Long(elem.id));
					} else {
						if (!notificationEnabled && (
								(!elem.isNotificationGlobalSettingsEnabled() && elem.isBarNotificationEnabled())
								||
								(elem.isNotificationGlobalSettingsEnabled() && helper.isNotificationEnabled())
							)){
							notificationEnabled = true;
						}
						if (!vibrateEnabled && (
								(!elem.isNotificationGlobalSettingsEnabled() && elem.isVibrateEnabled())
								||
								(elem.isNotificationGlobalSettingsEnabled() && helper.isNotificationVibrateEnabled())
							)){
							notification.defaults |= android.app.Notification.DEFAULT_VIBRATE;
    		                notification.vibrate = new long[] { 100, 200};
    		                vibrateEnabled = true;			

						}
						if (!blinkLedEnabled && (
								(!elem.isNotificationGlobalSettingsEnabled() && elem.isBlinkLedEnabled())
								||
								(elem.isNotificationGlobalSettingsEnabled() && helper.isNotificationLedEnabled())
							)){
							notification.ledARGB = 0xFFFF00FF;	
	    	            	notification.ledOnMS = 300;
	    	            	notification.ledOffMS = 2000;
						    notification.flags |= android.app.Notification.FLAG_SHOW_LIGHTS;
						    blinkLedEnabled = true;
						}
						if (!soundAlertEnabled && (
								(!elem.isNotificationGlobalSettingsEnabled() && elem.isSoundAlertEnabled())
								||
								(elem.isNotificationGlobalSettingsEnabled() && helper.isNotificationSoundEnabled())
							)){
							// Without a chosen sound, the combined notification uses the system
							// default notification sound URI.
							if (helper.getNotificationSound() != null){
								notification.sound = Uri.parse(helper.getNotificationSound());
							} else {
								notification.sound = Uri.parse("content://settings/system/notification_sound");
							}
							soundAlertEnabled = true;
						}

						// Builds text such as "bikes(3), cars(5)". A search with an empty name is
						// shown by its category name.
						if (sb.length() > 0) sb.append(", ");
						if (!"".equals(elem.name)){
							sb.append(elem.name);
						} else {
							sb.append(Category.getCategory(elem.category).name);
						}
						sb.append("(").append(elem.notReadCount).append(")");
					}
				}

				// The combined notification is posted only if some merged search enables it. Its
				// number is set only when counting is on and the total is positive.
				if (notificationEnabled){
					notification.setLatestEventInfo(this, globalNewElementsCount + " new posts!", sb.toString(), contentIntent);
					if (isShowNotificationCountEnabled){
						if (globalNewElementsCount > 0){
							notification.number = globalNewElementsCount;
						}
					}
					mNotificationManager.notify(33777123, notification);
				}

				for (int i = 0; i < notifToDisplay.size(); i++){
					int nId;
					// The id is 33777124 plus the search id, so search 7 uses 33777131 and a later
					// update replaces that search's previous notification.
					nId = (33777124 + (notifIDToDisplay.get(i) != null?notifIDToDisplay.get(i).intValue():i));
					notificationToRemove.add(new Integer(nId));
					mNotificationManager.notify(nId, notifToDisplay.get(i));
				}
			}

			final SharedPreferences.Editor editor = helper.edit();

			long now = System.currentTimeMillis();
			editor.putLong("last_global_update", now);

			//clear if needed
			if (now - 172800000L > helper.getLastDatabaseClean()){
				editor.putLong("last_clean", now);
				Notification.deleteTrashedData(NotificationSQLiteHelper.instance);
			}

			// Both last_global_update and, when a cleanup ran, last_clean are saved together here.
			SharedPreferencesCompat.apply(editor);
		} catch (Exception e){
			Log.e("craigsnotifica", "error on UpdateService", e);
		} finally {
			// Runs after success or failure. It closes the database and always sends
			// INTENT_UPDATE_END, adding the network flag only if the updater was created.
			NotificationSQLiteHelper.close(NotificationSQLiteHelper.instance);
			Log.i("craigsnotifica", "Update ended");
			Intent it = new Intent(INTENT_UPDATE_END);
			if (updater != null){
				it.putExtra("isUpdateDisabledBecauseOfNetwork", updater.isUpdateDisabledBecauseOfNetwork);
			}
			sendBroadcast(it);
		}
	}
}
