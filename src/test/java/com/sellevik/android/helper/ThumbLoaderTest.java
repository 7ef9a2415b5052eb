/*
 * Checks ThumbLoader with list rows that download a small PNG. A pushed row gets its decoded
 * thumbnail through the main-looper handler. A later row for the same URL is answered from the
 * cache without downloading. A row whose URL changed while its download ran gets nothing, though
 * the bitmap is still cached under the old URL. The handler counts down posted on its first
 * message, so load waits for the worker before running the looper.
 */
package com.sellevik.android.helper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ThumbLoaderTest {
	final CountDownLatch posted = new CountDownLatch(1);
	/**
	 * sendMessage and post both end in sendMessageAtTime, so this override sees any result the
	 * loader hands to the main thread.
	 */
	final ThumbLoader loader = new ThumbLoader(new Handler(Looper.getMainLooper()) {
		public boolean sendMessageAtTime(Message m, long at) {
			boolean r = super.sendMessageAtTime(m, at);
			posted.countDown();
			return r;
		}
	});

	/** A list row: its url changes when the row is bound to another post. */
	static class Row implements ThumbLoader.ThumbEvent {
		String url, rebindTo;
		int downloads;
		List<ThumbLoader.FastBitmapDrawable> loaded = new ArrayList<ThumbLoader.FastBitmapDrawable>();
		Row(String url) { this.url = url; }
		public ThumbLoader.DownloadResult download(String u) {
			downloads++;
			ThumbLoader.DownloadResult r = new ThumbLoader.DownloadResult();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// A real 40x30 PNG, so the loader decodes an actual image, and the test can read back
			// the width 40.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			r.bytes = png.toByteArray();
			// Changing url during the download plays a row that was rebound to another post before
			// its thumbnail arrived.
			if (rebindTo != null) url = rebindTo;
			return r;
		}
		public String getUrl() { return url; }
		public void thumbnailLoaded(ThumbLoader.FastBitmapDrawable d) { loaded.add(d); }
	}

	@After
	public void stop() { loader.destroy(); }

	void load(Row row) throws Exception {
		loader.pushEvent(row, true);
		assertTrue(posted.await(5, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void thumbnailReachesItsRowAndLaterRowsFromCache() throws Exception {
		Row row = new Row("http://h/a.html");
		load(row);
		assertEquals(1, row.loaded.size());
		assertEquals(40, row.loaded.get(0).getMinimumWidth());

		Row again = new Row("http://h/a.html");
		loader.pushEvent(again, true);
		// No wait and no looper run here: a cached URL is answered at once on the calling thread,
		// with the very same drawable object.
		assertEquals(0, again.downloads);
		assertSame(row.loaded.get(0), again.loaded.get(0));
	}

	@Test
	public void recycledRowDoesNotGetTheOldThumbnail() throws Exception {
		Row row = new Row("http://h/b.html");
		row.rebindTo = "http://h/c.html";
		load(row);
		assertTrue(row.loaded.isEmpty());
		assertNotNull(ThumbLoader.cache.get("http://h/b.html").get());
	}
}
