/*
 * A worker thread that finds expired announces for the given searches by downloading each announce
 * URL and checking the page for a fixed marker, then deletes the matches. The constructor shows a
 * progress dialog on the UI thread and starts the thread from there. run collects every announce
 * id and URL, submits one download task per announce to a pool of HttpHelper.MAX_CONNECTIONS
 * threads, and reports progress as each task completes. It then deletes the matched ids, recounts
 * unread totals, and posts onPostExecute to the UI thread. Cancelling the dialog sets isCancel and
 * interrupts the thread.
 */
package com.sellevik.craigslist.notification.android.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellevik.craigslist.notification.android.R;
import com.sellevik.craigslist.notification.android.models.Announce;
import com.sellevik.craigslist.notification.android.models.Notification;
import com.sellevik.craigslist.notification.android.utils.HttpHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CleanExpiredPosts extends Thread {

	SQLiteDatabase db;
	Activity execContext;

	boolean isCancel;
	Dialog waitDialog;
	Cursor notificationList;

	int removedCounter = 0;
	int checkedCounter = 0;
	int total = 0;
	ArrayList<Long> idsToRemove;
	Collection<Long> notificationIds;

	/**
	 * Starting the thread inside runOnUiThread, after onPreExecute, means waitDialog exists before
	 * run publishes progress. The constructor can return before the thread starts.
	 */
	public CleanExpiredPosts(Activity execContext, SQLiteDatabase db, Collection<Long> notificationIds)
	{
		super();
		this.execContext = execContext;
		this.db = db;
		this.notificationIds = notificationIds;
		execContext.runOnUiThread(new Runnable() {
			public void run() {
				onPreExecute();
				CleanExpiredPosts.this.start();
			}
		});
	}

	public void run() {
		
		removedCounter = 0;
		total = 0;
		// A fixed pool caps concurrent downloads at HttpHelper.MAX_CONNECTIONS. Extra tasks wait
		// in the pool's queue.
		ExecutorService pool = Executors.newFixedThreadPool(HttpHelper.MAX_CONNECTIONS);
		try {
			CompletionService<Holder> ecs = new ExecutorCompletionService<Holder>(pool);
			ArrayList<Holder> list = new ArrayList<Holder>();
			
			// Collect the ids and urls of all announces first, so the total is known
			for (Long notifID : notificationIds)
			{
				Cursor c = Announce.getAllIdsFromNotificationId(db, notifID);
				total += c.getCount();
				while (c.moveToNext() && !isInterrupted()) {
					Holder h = new Holder();
					h.id = c.getLong(0);
					h.url = c.getString(1);
					list.add(h);
				}
				c.close();
			}
			
			publishProgress(total, 0);

			idsToRemove = new ArrayList<Long>();
			
			ArrayList<Future<Holder>> futures = new ArrayList<Future<Holder>>(); 
			
			for(Holder holder : list) {
				final Holder h = holder;
				Future<Holder> future = ecs.submit(new Callable<Holder>() {
					public Holder call() throws Exception {
						try {
							
							HttpHelper.HttpDownload result = HttpHelper.getFromUrl(h.url, 7 * 1024);

							if (result != null && result.status == 200)
							{
								// ISO-8859-1 maps every byte to one character, so decoding never
								// fails and the ASCII marker below can still be found.
								String receivedHtml = new String(result.result, "iso-8859-1");
								if (receivedHtml.indexOf("<h5>(The title on the listings page will be removed") > -1)
								{
									Log.i("craigsnotifica", "Expired post: " + h.url);
									addIdToRemove(h.id);
								}
							}
							
						} catch (Exception ex)
						{
							try
							{
								Log.i("craigsnotifica", "Canceled check for " + h.url);
							} catch (Exception ex2)
							{
								Log.e("craigsnotifica", "Error deleting expired", ex2);
							}
						}
						return h;
					}
				});
				futures.add(future);
			}
			
			int n = futures.size();
			// take() returns tasks in completion order and blocks until the next one finishes. An
			// interrupt while blocked raises InterruptedException (caught at 443); one seen
			// between takes raises the plain exception caught at 446.
			for (int i = 0; i < n; i++)
			{
				if (isInterrupted()) throw new Exception("Cancelled");
				ecs.take().get();
				reportWork(1);
			}
			
		} catch (InterruptedException e) {
			Log.i("craigsnotifica", "CleanExpiredPosts has been cancelled");
		}catch (Exception ex)
		{
			Log.e("craigsnotifica", "Error executing", ex);
		} finally {
			// don't let threads hang
			try {
				// shutdownNow interrupts running tasks and drops queued ones, so a cancel stops
				// further downloads.
				pool.shutdownNow();
			} catch (Exception ex)
			{
				Log.e("craigsnotifica", "Error shutting down", ex);
			}
			
			// This runs in finally, so announces matched before a cancel or error are still
			// deleted.
			if (idsToRemove != null && idsToRemove.size() > 0)
			{
				try
				{
					// Delete all removed announces from cache
					synchronized (Notification.cache)
					{
						for (Long notifID : notificationIds)
						{
							Notification.cache.remove(notifID);
						}
					}
					
					// tasks still running after shutdownNow may add to the list
					ArrayList<Long> ids;
					// Copies the list under the same monitor that addIdToRemove holds, so no pool
					// thread appends while it is copied.
					synchronized (this) {
						ids = new ArrayList<Long>(idsToRemove);
					}
					Announce.deleteByIds(ids, db);
					Notification.updateGlobalNotReadCount(db);
				} catch (Exception ex)
				{
					Log.e("craigsnotifica", "Error recounting", ex);
				}
			}
		}

		execContext.runOnUiThread(new Runnable() {
			public void run() {
				onPostExecute();
			}
		});
	}

	/**
	 * Synchronized on this thread object because several pool threads can report matches at once.
	 */
	synchronized private void addIdToRemove(Long announceId)
	{
		removedCounter++;
		idsToRemove.add(announceId);
	}

	synchronized private void reportWork(int amount) {
		checkedCounter += amount;
		publishProgress(total, checkedCounter);
	}

	/**
	 * Shows the summary only when the interrupt did not come from the dialog. Both cancel handlers
	 * set isCancel first, so a user cancel shows nothing.
	 */
	@Override
	public void interrupt() {
		if(!isCancel)
			showResult();
		super.interrupt();
	}

	protected void onPreExecute() {
		LayoutInflater li = (LayoutInflater) execContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.dialog_progress, null);

		waitDialog = new AlertDialog.Builder(execContext)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("Removing Expired")
		.setView(v)
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				isCancel = true;
				interrupt();
			}
		}).create();

		waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				isCancel = true;
				interrupt();
			}
		});

		waitDialog.show();
	}

	/**
	 * Does nothing until waitDialog is set. removedCounter is read when the posted runnable runs,
	 * not when it is posted.
	 */
	protected void publishProgress(final int max, final int progress) {
		if (waitDialog != null)
			execContext.runOnUiThread(new Runnable() {
				public void run() {
					((TextView) waitDialog.findViewById(R.id.message)).setText(Html.fromHtml("Found <b>"+removedCounter+"</b> expired ads"));
					((ProgressBar) waitDialog.findViewById(R.id.progressbar)).setMax(max);
					((ProgressBar) waitDialog.findViewById(R.id.progressbar)).setProgress(progress);
					((TextView) waitDialog.findViewById(R.id.counter)).setText("Checked " + String.valueOf(progress) + " from " + String.valueOf(max));
				}
			});
	}

	public void showResult() {
		new AlertDialog.Builder(execContext)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle("Finished Cleanup")
		.setMessage(Html.fromHtml("Checked "+checkedCounter+" from "+total+" ads<br/><br/>Removed <b>"+removedCounter+"</b> expired ads"))
		.setNeutralButton(R.string.ad_close, null)
		.show();
	}

	protected void onPostExecute() 
	{
		try
		{
			if (waitDialog != null && waitDialog.isShowing())
				waitDialog.dismiss();
			// a cancel during a wait clears the interrupt flag, so isCancel is asked too
			if (isCancel || this.isInterrupted())
			{
				Log.w("craigsnotifica", "CleanExpiredPosts cancelled, not continuing");
				return;
			}
			showResult();
		} catch (Exception ex) { Log.e("craigsnotifica", "error finishing clean expired posts", ex);}
	}

	/**
	 * One announce to check. The same object is returned from its task so the completion loop can
	 * take it.
	 */
	static class Holder {
		long id;
		String url;
	}
}
