package com.sellevik.android.helper;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground on its own thread, with onPreExecute and onPostExecute on the UI thread.
 * execute must be called from the UI thread. A cancelled task never reaches onPostExecute.
 */
public abstract class MyAsyncTask<Params, Progress, Result>
{
	private volatile boolean cancelled = false;
	private volatile boolean finished = false;
	private Thread worker;

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute()
	{
	}

	protected void onPostExecute(Result result)
	{
	}

	public final MyAsyncTask<Params, Progress, Result> execute(final Params... params)
	{
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		onPreExecute();
		worker = new Thread(new Runnable() {
			public void run() {
				final Result result = doInBackground(params);
				uiHandler.post(new Runnable() {
					public void run() {
						finished = true;
						if (!cancelled) onPostExecute(result);
					}
				});
			}
		}, getClass().getSimpleName());
		worker.start();
		return this;
	}

	/**
	 * Keeps onPostExecute from running; with mayInterruptIfRunning the worker thread is
	 * interrupted too. False when the task had already finished or been cancelled.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning)
	{
		if (finished || cancelled) return false;
		cancelled = true;
		if (mayInterruptIfRunning && worker != null) worker.interrupt();
		return true;
	}

	public final boolean isCancelled()
	{
		return cancelled;
	}
}
