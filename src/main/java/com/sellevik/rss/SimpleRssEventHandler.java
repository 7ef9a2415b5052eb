package com.sellevik.rss;

public interface SimpleRssEventHandler {
    public void onStart();
    public void onSuccess(SimpleRssFeed feed);
    public void onEnd();

    /**
     * processEntry returns the entry to keep, or null; isValidEntry, asked after it, tells whether
     * the entry counts.
     */
    public boolean isValidEntry(SimpleRssEntry entry);
    public SimpleRssEntry processEntry(SimpleRssEntry entry);

    public int getCountDuplicates();
    public int getInsertedCount();
    public Object getQueryObject();
}
