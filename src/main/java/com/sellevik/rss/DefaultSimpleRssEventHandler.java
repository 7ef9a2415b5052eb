/*
 * Takes every entry unchanged, calls every entry valid and reports zero inserted and zero
 * duplicate counts, so BandwidthSaverRssParser never stops on duplicates with it and ends with
 * entryCount 0.
 */
package com.sellevik.rss;

public class DefaultSimpleRssEventHandler implements SimpleRssEventHandler {

	@Override
	public SimpleRssEntry processEntry(SimpleRssEntry entry) {
		return entry;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onSuccess(SimpleRssFeed feed) {
	}

	@Override
	public void onEnd() {
	}

	@Override
	public int getInsertedCount() {
		return 0;
	}

	@Override
	public int getCountDuplicates() {
		return 0;
	}

	@Override
	public Object getQueryObject() {
		return null;
	}

	@Override
	public boolean isValidEntry(SimpleRssEntry item) {
		return true;
	}

}
