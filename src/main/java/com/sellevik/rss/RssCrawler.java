package com.sellevik.rss;

import java.net.ProxySelector;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Downloads a feed and hands its stream to a parser. One instance serves several threads at
 * once, so every request in flight is kept with its parser for forceStop.
 */
public class RssCrawler {

	static ThreadSafeClientConnManager cm;

	final HashMap<HttpGet, RssParser> running = new HashMap<HttpGet, RssParser>();

	/**
	 * Returns null when the server answers 304 to the If-Modified-Since sent for a lastModified
	 * above 0.
	 */
	public SimpleRssFeed crawl(String url, long lastModified, RssParser parser) throws Exception {
		HttpGet get = new HttpGet(url);
		if (lastModified > 0) {
			get.setHeader("If-Modified-Since", DateUtils.formatDate(new Date(lastModified)));
		}
		synchronized (running) {
			running.put(get, parser);
		}
		boolean isConsumed = false;
		try {
			HttpResponse resp = getGoodClient().execute(get);
			int status = resp.getStatusLine().getStatusCode();
			HttpEntity ent = resp.getEntity();
			if (status == 304) {
				EntityUtils.consume(ent);
				isConsumed = true;
				return null;
			}
			if (status != 200) {
				throw new RssCrawlException("HTTP " + status + " for " + url, null);
			}
			parser.parse(ent.getContent());
			SimpleRssFeed feed = parser.getFeed();
			feed.isFullyDownloaded = parser.isFullyDownloaded();
			if (feed.isFullyDownloaded) {
				EntityUtils.consume(ent);
				isConsumed = true;
			}
			Header lm = resp.getFirstHeader("Last-Modified");
			if (lm != null) {
				Date d = DateUtils.parseDate(lm.getValue());
				if (d != null) {
					feed.lastModifiedTime = d.getTime();
				}
			}
			return feed;
		} finally {
			if (!isConsumed) {
				// closing the stream of a request stopped early would read the rest of the body
				get.abort();
			}
			synchronized (running) {
				running.remove(get);
			}
		}
	}

	public void forceStop() {
		synchronized (running) {
			for (Map.Entry<HttpGet, RssParser> e : running.entrySet()) {
				e.getValue().forceStop();
				e.getKey().abort();
			}
		}
	}

	/**
	 * Clients share one pooled connection manager and go through the proxy the platform selects
	 * (http.proxyHost / http.proxyPort). No gzip is asked for: callers read Content-Encoding as a
	 * charset.
	 */
	public static DefaultHttpClient getGoodClient() {
		synchronized (RssCrawler.class) {
			if (cm == null) {
				HttpParams params = new BasicHttpParams();
				ConnManagerParams.setMaxTotalConnections(params, 20);
				ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
				cm = new ThreadSafeClientConnManager(params, schemeRegistry);
			}
		}
		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setTimeout(params, 20000);
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpClientParams.setRedirecting(params, true);
		DefaultHttpClient client = new DefaultHttpClient(cm, params);
		client.setRoutePlanner(new ProxySelectorRoutePlanner(cm.getSchemeRegistry(), ProxySelector.getDefault()));
		return client;
	}
}
