/*
 * Scrapes listing rows from a search results HTML page instead of a feed. It reads the whole
 * stream, splits the text at each row marker, and for rows starting with a span takes the first
 * link's URL and text as an entry for the event handler. It never stops early, keeps no entries in
 * the feed and always reports the download as complete.
 */
package com.sellevik.rss;

import com.sellevik.android.helper.Dbg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class CraigslistHtmlParser implements RssParser {

	static final String LINK_START = "<a href=\"";

	static final String FIRST_START = "<span";
	static final String IMG_END = "</SPAN>";
	static final String ROW_START = "<p class=\"row\">";
	static final int IMG_END_LENGTH = IMG_END.length();

	static final int LINK_START_LENGTH = LINK_START.length();
	SimpleRssFeed feed = new SimpleRssFeed();
	SimpleRssEventHandler eventHandler;
	long minTime;

	public CraigslistHtmlParser(long minTime, SimpleRssEventHandler eventHandler) {
		this.minTime = minTime;
		this.eventHandler = eventHandler;
	}

	@Override
	public void parse(InputStream currentUrlInputStream) throws Exception {
		byte[] buf = new byte[4096];
		int len;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(
				currentUrlInputStream.available());
		while ((len = currentUrlInputStream.read(buf)) > 0) {
			baos.write(buf, 0, len);
		}
		baos.flush();
		// Decoded with the platform default charset.
		String html = new String(baos.toByteArray());
		int start = html.indexOf(ROW_START);
		// A marker at index 0, or no marker at all, leaves the page unparsed.
		if (start > 0) {
			html = html.substring(start, html.length());
			// The text now starts with the marker, so the first piece is empty and fails the span
			// test below.
			String[] rows = html.split(ROW_START);
			
			for (String _row : rows) {
				String row = _row.trim();
				if (row.startsWith(FIRST_START)) {
					int i = row.indexOf(IMG_END) + IMG_END_LENGTH;
					int us = row.indexOf(LINK_START) + LINK_START_LENGTH;
					int es = row.indexOf("\"", us);
					String url = row.substring(us, es);
					int st = row.indexOf(">", es) + 1;
					// The title ends four characters before the first "</a>" in the row.
					int et = row.indexOf("</a>") - 4;
					String title = row.substring(st, et);
					Dbg.debug(url + " -> " + title);
					SimpleRssEntry sre = new SimpleRssEntry();
					sre.link = url;
					sre.title = title;
					sre.description = "";
					// Counted only when the handler keeps it, as BandwidthSaverRssParser counts.
					if (eventHandler.processEntry(sre) != null && eventHandler.isValidEntry(sre))
						feed.entryCount++;
				}
			}

		}

	}

	@Override
	public boolean isFullyDownloaded() {
		return true;
	}

	@Override
	public SimpleRssFeed getFeed() {
		return feed;
	}
	@Override
	public void forceStop() {
		
	}

}
