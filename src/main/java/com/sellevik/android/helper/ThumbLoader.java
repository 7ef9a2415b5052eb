package com.sellevik.android.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Loads thumbnails for list rows on one worker thread. Each event downloads its own bytes; the
 * decoded drawable is kept in the shared cache under the event's url and handed to the event on
 * the UI handler. Rows are recycled, so a result is handed over only while the event still
 * shows the url that was downloaded.
 */
public class ThumbLoader
{
	public static int CACHE_MAXSIZE = 50;
	/**
	 * Shared by every loader, in access order so trimming drops the least recently used.
	 */
	public static Map<String, SoftReference<FastBitmapDrawable>> cache = Collections
			.synchronizedMap(new LinkedHashMap<String, SoftReference<FastBitmapDrawable>>(16, 0.75f, true));

	private final Handler uiHandler;
	private final LinkedList<ThumbEvent> queue = new LinkedList<ThumbEvent>();
	/** Events whose result is posted but not yet delivered. */
	private final Set<ThumbEvent> posted = new HashSet<ThumbEvent>();
	/** Urls whose download said a retry would not help. */
	private final Set<String> notRetryable = Collections.synchronizedSet(new HashSet<String>());
	private ThumbEvent running;
	private Thread worker;
	private boolean destroyed = false;

	public ThumbLoader(Handler uiHandler)
	{
		this.uiHandler = uiHandler;
	}

	static FastBitmapDrawable getCached(String url)
	{
		SoftReference<FastBitmapDrawable> ref = cache.get(url);
		return ref == null ? null : ref.get();
	}

	static void putCached(String url, FastBitmapDrawable d)
	{
		synchronized (cache) {
			cache.put(url, new SoftReference<FastBitmapDrawable>(d));
			Iterator<String> it = cache.keySet().iterator();
			while (cache.size() > CACHE_MAXSIZE && it.hasNext()) {
				it.next();
				it.remove();
			}
		}
	}

	/**
	 * Answers at once from the cache; otherwise queues the event, at the head when first is set
	 * so the rows just shown load before older ones. Call on the UI thread.
	 */
	public void pushEvent(ThumbEvent ev, boolean first)
	{
		String url = ev.getUrl();
		FastBitmapDrawable d = getCached(url);
		if (d != null || notRetryable.contains(url)) {
			ev.thumbnailLoaded(d);
			return;
		}
		synchronized (queue) {
			if (destroyed) return;
			queue.remove(ev);
			if (first) queue.addFirst(ev);
			else queue.addLast(ev);
			if (worker == null) {
				worker = new Thread(new Runnable() {
					public void run() {
						work();
					}
				}, "ThumbLoader");
				worker.start();
			}
			queue.notify();
		}
	}

	/**
	 * Drops the event from the queue; a download already running for it is not handed over.
	 */
	public void removeEvent(ThumbEvent ev)
	{
		synchronized (queue) {
			queue.remove(ev);
			posted.remove(ev);
			if (running == ev) running = null;
		}
	}

	public void destroy()
	{
		synchronized (queue) {
			destroyed = true;
			queue.clear();
			posted.clear();
			running = null;
			queue.notify();
		}
	}

	void work()
	{
		while (true) {
			final ThumbEvent ev;
			final String url;
			synchronized (queue) {
				while (queue.isEmpty() && !destroyed) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (destroyed) return;
				ev = queue.removeFirst();
				running = ev;
				url = ev.getUrl();
			}
			FastBitmapDrawable d = getCached(url);
			try {
				if (d == null) {
					DownloadResult res = ev.download(url);
					if (res != null && res.bytes != null) {
						BitmapFactory.Options opts = new BitmapFactory.Options();
						Compatibility.getCompatibility().setPurgeableOptions(opts);
						Bitmap bitmap = BitmapFactory.decodeByteArray(res.bytes, 0, res.bytes.length, opts);
						if (bitmap != null) {
							d = new FastBitmapDrawable(bitmap);
							putCached(url, d);
						}
					}
					if (d == null && res != null && res.isNotRetryable) notRetryable.add(url);
				}
			} catch (Exception e) {
				Log.e(Constants.TAG, "error loading thumbnail " + url, e);
			}
			synchronized (queue) {
				if (destroyed) return;
				if (running != ev) continue;
				running = null;
				posted.add(ev);
			}
			final FastBitmapDrawable result = d;
			uiHandler.post(new Runnable() {
				public void run() {
					boolean deliver;
					synchronized (queue) {
						deliver = posted.remove(ev);
					}
					String now = ev.getUrl();
					if (deliver && (url == null ? now == null : url.equals(now))) {
						ev.thumbnailLoaded(result);
					}
				}
			});
		}
	}

	public interface ThumbEvent
	{
		/** Runs on the worker thread. */
		public DownloadResult download(String url);

		public String getUrl();

		/** Runs on the UI thread; null when no image came. */
		public void thumbnailLoaded(FastBitmapDrawable d);
	}

	public static class DownloadResult
	{
		public byte[] bytes;
		public boolean isNotRetryable;
	}

	/**
	 * Draws its bitmap over its bounds; its intrinsic size is the bitmap's.
	 */
	public static class FastBitmapDrawable extends Drawable
	{
		private final Bitmap bitmap;
		private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		public FastBitmapDrawable(Bitmap bitmap)
		{
			this.bitmap = bitmap;
		}

		public Bitmap getBitmap()
		{
			return bitmap;
		}

		@Override
		public void draw(Canvas canvas)
		{
			canvas.drawBitmap(bitmap, null, getBounds(), paint);
		}

		@Override
		public int getIntrinsicWidth()
		{
			return bitmap.getWidth();
		}

		@Override
		public int getIntrinsicHeight()
		{
			return bitmap.getHeight();
		}

		@Override
		public int getOpacity()
		{
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(int alpha)
		{
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf)
		{
			paint.setColorFilter(cf);
		}
	}
}
