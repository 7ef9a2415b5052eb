/*
 * Checks MyAsyncTask under Robolectric. onPreExecute runs at once inside execute, doInBackground
 * runs away from the main looper, and onPostExecute arrives only when the main looper is run. Each
 * test logs callbacks into calls and holds the worker on the go latch, so every step can be
 * asserted in order. A cancel(true) breaks the worker's wait, skips onPostExecute, and makes a
 * second cancel return false.
 */
package com.sellevik.android.helper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MyAsyncTaskTest {
	final List<String> calls = new ArrayList<String>();
	final CountDownLatch go = new CountDownLatch(1);

	class Task extends MyAsyncTask<String, String, String> {
		protected void onPreExecute() { calls.add("pre"); }
		protected String doInBackground(String... p) {
			// The five-second cap keeps a test from hanging if go is never counted down; in the
			// cancel test, the interrupt ends this wait and logs "interrupted".
			try { go.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { calls.add("interrupted"); }
			return p[0] + (Looper.myLooper() == Looper.getMainLooper() ? " on ui" : " off ui");
		}
		protected void onPostExecute(String r) { calls.add(r); }
	}

	/** Waits for the worker to post its result, then runs the UI thread. */
	void finish() throws Exception {
		// Polls up to 500 times, 10 ms apart (about five seconds), until the worker has posted
		// something, because idling an empty looper would return before the result arrives.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void runsInBackgroundAndPostsResultOnUiThread() throws Exception {
		new Task().execute("x");
		assertEquals("[pre]", calls.toString());
		go.countDown();
		finish();
		assertEquals("[pre, x off ui]", calls.toString());
	}

	@Test
	public void cancelledTaskSkipsOnPostExecute() throws Exception {
		Task t = new Task();
		t.execute("x");
		assertTrue(t.cancel(true));
		assertTrue(t.isCancelled());
		finish();
		assertEquals("[pre, interrupted]", calls.toString());
		assertFalse(t.cancel(true));
	}
}
