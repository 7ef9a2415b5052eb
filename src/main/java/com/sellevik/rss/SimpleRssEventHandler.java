package com.sellevik.rss;

public interface SimpleRssEventHandler {
    public void onStart();
    public void onSuccess(SimpleRssFeed feed);
    public void onEnd();

    /**
     * Entries pass isValidEntry before processEntry; processEntry returns the entry to keep.
     */
    public boolean isValidEntry(SimpleRssEntry entry);
    public SimpleRssEntry processEntry(SimpleRssEntry entry);

    public int getCountDuplicates();
    public int getInsertedCount();
    public Object getQueryObject();
}
