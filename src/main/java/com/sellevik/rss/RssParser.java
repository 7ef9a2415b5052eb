/*
 * Contract for parsing a feed from an InputStream, with getFeed exposing the resulting
 * SimpleRssFeed.
 */
package com.sellevik.rss;

import java.io.InputStream;

public interface RssParser {

    public void parse(InputStream in) throws Exception;

    public SimpleRssFeed getFeed();

    public void forceStop();

    public boolean isFullyDownloaded();
}
