/*
 * Applies one batch action, chosen by an int code, to saved searches (Notification rows) and their
 * announces: marking read, deleting, clearing, backing up to or restoring from external storage,
 * or moving announces after an edit. The caller's arguments reach the worker through static fields
 * that execute sets before it schedules a wake-up alarm one second later, aimed at
 * BatchCheckedReceiver. doWakefulWork snapshots those fields and then runs the chosen branch under
 * a class-wide lock with one readable and one writable database. It always closes both databases
 * and broadcasts INTENT_NAME with the affected ids when it ends, including on errors and early
 * returns.
 */
package com.sellevik.craigslist.notification.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sellevik.android.helper.Dbg;
import com.sellevik.android.helper.WakefulIntentService;
import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Announce;
import com.sellevik.craigslist.notification.android.models.Notification;
import com.sellevik.craigslist.notification.android.utils.SDHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class BatchCheckedService extends WakefulIntentService {

	/**
	 * Hand-off between execute and doWakefulWork. A second execute before the worker reads these
	 * fields replaces the first call's values.
	 */
	static HashSet<Long> selectedNotificationIds;
	static HashSet<String> announcesChecked;
	static int action;
	
	public String serviceName = "saveService";

	public static final int MARK_AS_READ = 0;
	public static final int DELETE = 1;
	public static final int DELETE_ONLY_FROM_THIS = 2;
	
	public static final int NOTIFICATION_CLEAN = 2;
	public static final int NOTIFICATION_READ = 3;
	public static final int NOTIFICATION_ALL_READ = 4;
	public static final int NOTIFICATION_DELETE = 5;
	public static final int MARK_AS_READ_NOTIFICATION = 6;
	public static final int NOTIFICATION_SAVE = 7;
	public static final int NOTIFICATION_LOAD = 8;
	public static final int NOTIFICATION_CLEAN_AFTER_EDIT = 9;
	
	public static final String NOTIFICATIONS_SD_FILE_NAME = "backup-searches.txt";

	public static String INTENT_NAME = "BatchCheckedService.updated";


	public BatchCheckedService()
	{
		super("BatchCheckedService");
	}

	/**
	 * Holds references to the caller's sets rather than copies, so doWakefulWork later clears
	 * checkedUrls in place. The alarm uses RTC_WAKEUP so it fires even if the device is asleep.
	 */
	public static void execute(Context context, HashSet<String> checkedUrls, HashSet<Long> selectedNotificationList, int action)
	{		
		BatchCheckedService.announcesChecked = checkedUrls;
		selectedNotificationIds = selectedNotificationList;
		BatchCheckedService.action = action;

		Log.i("craigsnotifica", "scheduling service");
		Intent batchIntent = new Intent(context, BatchCheckedReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, batchIntent, 0);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.SECOND, 1);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		
		// A LinkedHashSet keeps the caller's iteration order. NOTIFICATION_CLEAN_AFTER_EDIT,
		// MARK_AS_READ_NOTIFICATION, DELETE and MARK_AS_READ depend on which id comes first.
		HashSet<Long> notificationsIds = new LinkedHashSet<Long>();
		if (selectedNotificationIds != null) notificationsIds.addAll(selectedNotificationIds);

		HashSet<String> checkedUrls = new HashSet<String>();
		if (announcesChecked != null) {
			checkedUrls.addAll(announcesChecked);
			// Empties the set shared with the caller once it is copied, so the next batch starts
			// with no URLs.
			announcesChecked.clear();
		}
		checkedUrls.remove("");

		// A local copy, so an execute call during this run cannot switch the branch partway
		// through.
		int action = BatchCheckedService.action;

		Log.i("craigsnotifica", "BatchCheckedService started with " + action);

		// Batch runs that synchronize on this class execute one at a time.
		synchronized(BatchCheckedService.class)
		{
			SQLiteDatabase readableDb = null;
			SQLiteDatabase writableDb = null;
			
			long initialTime = System.currentTimeMillis();
			// This intent is sent from the finally block on every path. Actions only add extras to
			// it, such as closeWindow.
			Intent refreshIntent = new Intent(INTENT_NAME);
			try {
				readableDb = NotificationSQLiteHelper.getReadableDb(getApplication()); 
				writableDb = NotificationSQLiteHelper.getWritableDb(getApplication());
				
				refreshIntent.putExtra("notificationIds", notificationsIds);
				refreshIntent.putExtra("hideBatchButtonArea", true);
				
				if (action == MARK_AS_READ_NOTIFICATION)
				{
					// Only the first id is used. An empty set makes next() throw, which the outer
					// catch logs before the finally still broadcasts. The broadcast at 119
					// refreshes listeners before the slower marking of announces, and the finally
					// sends the intent a second time.
					Notification notification =
						Notification.getById(notificationsIds.iterator().next(), readableDb);
					notification.notReadCount = 0;
					notification.update(writableDb);
					sendBroadcast(refreshIntent);
						
					notification.markAllAnnouncesAsRead(writableDb);
					
				}
				else if (action == NOTIFICATION_DELETE)
				{
					// All notification rows are deleted first and their announces in a second
					// pass, and each pass is timed separately in the log.
					for (Long notificationId : notificationsIds)
					{
						Notification.deleteById(writableDb, notificationId);
					}
					Log.i("craigsnotifica", "Deleting " + notificationsIds.size() + " notifications took " +(System.currentTimeMillis()-initialTime));
					initialTime = System.currentTimeMillis();
					for (Long notificationId : notificationsIds)
					{
						Dbg.debug("Deleting announces from notificationId:" + notificationId);
						Announce.deleteByNotificationId(notificationId, writableDb);
					}
					Log.i("craigsnotifica", "Deleting " + notificationsIds.size() + " notifications announces took " +(System.currentTimeMillis()-initialTime));
				}
				else if (action == NOTIFICATION_ALL_READ)
				{
					// The inner catch keeps a failure here from reaching the outer catch, so the
					// cache is still cleared below.
					try {
						Notification.markAllAsRead(writableDb);
						Log.i("craigsnotifica", "Marking ALL notifications as read took " +(System.currentTimeMillis()-initialTime));
						initialTime = System.currentTimeMillis();
						Announce.markAllAsRead(writableDb);
						Log.i("craigsnotifica", "Marking ALL announces as read took " +(System.currentTimeMillis()-initialTime));
					} catch (Exception ex)
					{
						Log.e("craigsnotifica", "Error marking all as read: ", ex);
					}
				}
				else if (action == NOTIFICATION_READ)
				{
					for (Long id : notificationsIds)
					{
						Notification notification = Notification.getById(id, readableDb);
						notification.markAllAnnouncesAsRead(writableDb);
						notification.notReadCount = 0;
						notification.update(writableDb);
					}
				}
				else if (action == NOTIFICATION_CLEAN)
				{
					for (Long id : notificationsIds)
					{
						Notification notification = Notification.getById(id, readableDb);
						// The stored count is reset only for an id above 0, but the announces are
						// deleted for every id.
						if (notification.id > 0)
						{
							notification.notReadCount = 0;
							notification.update(writableDb);
						}
						notification.deleteAllAnnounces(writableDb);
					}
					refreshIntent.putExtra("closeWindow", true);
				}
				else if (action == DELETE)
				{
					// The boolean is true when the first selected id is below 1, for example 0 or
					// -1.
					Announce.deleteByUrls(checkedUrls, notificationsIds.iterator().next() < 1, writableDb);
					Notification.updateGlobalNotReadCount(writableDb);
				}
				else if (action == MARK_AS_READ)
				{
					Announce.setAllAsReadByUrl(checkedUrls, notificationsIds.iterator().next() < 1, writableDb);
					Notification.updateGlobalNotReadCount(writableDb);
				} 
				else if (action == NOTIFICATION_SAVE)
				{
					ObjectOutputStream objectStream = null;
					OutputStream sdCardFileStream = null;
					Cursor c = null;
					try
					{
						// Each row is reloaded through getById and written as one serialized
						// object. No count is stored, so loading reads objects until the stream
						// ends.
						c = Notification.getAll(readableDb);

						if (c.moveToFirst())
						{
							File dir = SDHandler.getExternalStorageDir();
							dir.mkdirs();
							File out = new File(dir, NOTIFICATIONS_SD_FILE_NAME);

							sdCardFileStream = new FileOutputStream(out);
							objectStream = new ObjectOutputStream(sdCardFileStream);
							do {
								Notification notification =
									Notification.getById(c.getLong(0), readableDb);
								objectStream.writeObject(notification);
							} while (c.moveToNext());
						}
						else
						{
							// nothing to back up
							return;
						}
					} catch (Exception ex)
					{
						Dbg.debugError("Saving searches to SD card", ex);
					} finally {
						if (c != null) c.close();
						try {
							if (objectStream != null) objectStream.close();
							sdCardFileStream.close();
						} catch (Exception ex) {
						}
					}
				} 
				else if (action == NOTIFICATION_LOAD)
				{
					FileInputStream in = null;
					ObjectInputStream objectStream = null;
					try
					{
						File fileIn = new File(SDHandler.getExternalStorageDir(), NOTIFICATIONS_SD_FILE_NAME);

						if (!fileIn.exists())
						{
							throw new Exception("Backup file didn't existed.");
						}

						in = new FileInputStream(fileIn);
						// Any app can write the card: only the classes of a saved search are read.
						objectStream = new ObjectInputStream(in) {
							@Override
							protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
								String name = desc.getName();
								// Any other class named in the stream throws
								// InvalidClassException. That ends the loop, and the searches
								// already saved before it stay saved.
								if (!name.equals(Notification.class.getName()) && !name.equals(String.class.getName())
										&& !name.equals(Boolean.class.getName()) && !name.equals(Hashtable.class.getName()))
									throw new InvalidClassException(name, "not part of a searches backup");
								return super.resolveClass(desc);
							}
						};

						// The loop normally ends when readObject throws at end of file, which the
						// catch below logs. A null object also stops it.
						do
						{
							Notification notification = (Notification)objectStream.readObject();
							if (notification != null)
							{
								// Since this will be new in the system, save it with all new data
								notification.id = -1;
								// The count and last-update time are reset along with the id, so
								// save stores the search as a new row.
								notification.notReadCount = 0;
								notification.lastUpdate = 0;
								notification.save(writableDb);
							}
							else
								break;
						} while(true);
					} catch (Exception ex)
					{
						Dbg.debugError("Loading searches from SD card", ex);
					} finally {
						try {
							if (objectStream != null) objectStream.close();
							in.close();
						} catch (Exception ex) {
						}
					}
				}
				else if (action == NOTIFICATION_CLEAN_AFTER_EDIT)
				{
					try {
						Iterator<Long> notificationIdsIterator = notificationsIds.iterator();
						// In the order the editor added them: the search saved again, then the old one.
						long userSentNotificationId = notificationIdsIterator.next();
						long notificationIdToRemove = notificationIdsIterator.next();

						Announce.deleteByNotificationId(notificationIdToRemove, writableDb);

						// Announces stored under the negated old id move to the negated new id.
						// For example, with new id 12 and old id 7, rows with notification_id -7
						// become -12.
						String SQL = "UPDATE announce SET notification_id = -"+ userSentNotificationId +
							" WHERE notification_id = -"+ notificationIdToRemove;
						Dbg.debug(SQL);
						writableDb.execSQL(SQL);
						Log.d("craigsnotifica", "Time to remove old data: " + (System.currentTimeMillis() - initialTime));
					} catch (Exception ex)
					{
						Log.e("craigsnotifica", "", ex);
					}
					// Returns before the cache clearing; the finally block still closes and
					// broadcasts.
					return;
				}
				if (checkedUrls != null) checkedUrls.clear();
				// Emptied after every action that reaches this point, so later reads do not see
				// entries from before the change.
				Notification.cache.clear();
			} catch (Exception ex)
			{
				Log.e("craigsnotifica", "error marking all as read", ex);
			} finally {
				NotificationSQLiteHelper.close(readableDb);
				NotificationSQLiteHelper.close(writableDb);
				// refreshIntent is never null here, so this broadcast runs on every path out of
				// the try.
				if (refreshIntent != null) sendBroadcast(refreshIntent);
			}
		}
	}

}
