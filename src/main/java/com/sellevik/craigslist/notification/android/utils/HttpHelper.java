package com.sellevik.craigslist.notification.android.utils;

import android.util.Log;

import com.sellevik.rss.RssCrawler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

/**
 * Plain downloads through the shared pooled client of RssCrawler, so they are thread-safe, follow
 * redirects and use the platform proxy.
 */
public class HttpHelper {

	/**
	 * Parallel downloads a caller should run at most; the pool allows more per host.
	 */
	public static final int MAX_CONNECTIONS = 4;

	public static class HttpDownload {
		public int status;
		public byte[] result;
	}

	/**
	 * Reads at most maxBytes of the body (0 reads it all). On a network error the result is null
	 * and the status 0; other statuses keep their body.
	 */
	public static HttpDownload getFromUrl(String url, int maxBytes) {
		HttpDownload download = new HttpDownload();
		try {
			download = execute(new HttpGet(url), null, maxBytes);
		} catch (Exception e) {
			Log.w("craigsnotifica", "Error downloading " + url, e);
		}
		return download;
	}

	/**
	 * The body of a 2xx answer, cut at maxBytes when above 0; null on any other answer or error.
	 */
	public static byte[] getFromUrl(String url, HttpContext context, long maxBytes) {
		try {
			return getBody(execute(new HttpGet(url), context, maxBytes));
		} catch (Exception e) {
			Log.w("craigsnotifica", "Error downloading " + url, e);
		}
		return null;
	}

	/**
	 * Posts the pairs name1, value1, name2, value2... as a form.
	 */
	public static byte[] postFromUrl(String url, String... nameValuePairs) {
		try {
			ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
				pairs.add(new BasicNameValuePair(nameValuePairs[i], nameValuePairs[i + 1]));
			}
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			return getBody(execute(post, null, 0));
		} catch (Exception e) {
			Log.w("craigsnotifica", "Error posting to " + url, e);
		}
		return null;
	}

	static byte[] getBody(HttpDownload download) {
		if (download.status / 100 != 2) {
			Log.w("craigsnotifica", "HTTP " + download.status);
			return null;
		}
		return download.result;
	}

	static HttpDownload execute(HttpRequestBase request, HttpContext context, long maxBytes) throws IOException {
		HttpDownload download = new HttpDownload();
		boolean isComplete = false;
		try {
			HttpResponse resp = RssCrawler.getGoodClient().execute(request, context);
			download.status = resp.getStatusLine().getStatusCode();
			HttpEntity ent = resp.getEntity();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (ent != null) {
				InputStream in = ent.getContent();
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) > 0) {
					baos.write(buffer, 0, len);
					if (maxBytes > 0 && baos.size() >= maxBytes) {
						download.result = Arrays.copyOf(baos.toByteArray(), (int) maxBytes);
						return download;
					}
				}
				in.close();
			}
			isComplete = true;
			download.result = baos.toByteArray();
			return download;
		} finally {
			if (!isComplete) {
				// drops the connection instead of reading the rest of a capped body
				request.abort();
			}
		}
	}
}
