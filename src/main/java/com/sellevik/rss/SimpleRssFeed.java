/*
 * Public mutable holder for a feed's metadata, entries, categories, timestamps and counters; both
 * lists start empty rather than null, so callers can add to them directly.
 */
package com.sellevik.rss;

import java.util.ArrayList;

public class SimpleRssFeed {
    public String title, description, link, url;
    public ArrayList<SimpleRssEntry> entries = new ArrayList<SimpleRssEntry>();
    public ArrayList<String> categories = new ArrayList<String>();
    public long lastModifiedTime,firstEntryTime;
    public int entryCount=0;
    public boolean isFullyDownloaded=false;
}
