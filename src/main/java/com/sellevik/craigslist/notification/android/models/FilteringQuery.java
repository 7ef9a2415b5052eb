package com.sellevik.craigslist.notification.android.models;

import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Keywords of the post filtering options. Only plain words count: anything that is not a letter
 * or a digit separates words, so quotes and dashes are dropped. Words match whatever their case.
 */
public class FilteringQuery {

	/**
	 * The site's search skips terms shorter than this, as the 4 of 'iphone 4'.
	 */
	static final int MIN_SEARCHED_LENGTH = 3;

	public HashSet<String> keywords;

	public boolean hasValidKeywords;

	public boolean containsStopWords;

	/**
	 * Null for null or empty text.
	 */
	public static FilteringQuery parse(String query) {
		if (query == null || "".equals(query)) {
			return null;
		}
		FilteringQuery q = new FilteringQuery();
		q.keywords = getWords(query);
		q.hasValidKeywords = q.keywords.size() > 0;
		for (String k : q.keywords) {
			if (k.length() < MIN_SEARCHED_LENGTH) {
				q.containsStopWords = true;
			}
		}
		return q;
	}

	static HashSet<String> getWords(String text) {
		HashSet<String> words = new HashSet<String>();
		if (text != null) {
			for (String w : text.toLowerCase().split("[^\\p{L}\\p{Nd}]+")) {
				if (w.length() > 0) {
					words.add(w);
				}
			}
		}
		return words;
	}

	/**
	 * A post passes when its title holds every "in title" word and none of the "not in title"
	 * words, and its body (HTML) likewise for the body keywords.
	 */
	public static boolean isAccepted(Notification n, String title, String body) {
		if (!n.hasPostProcessingFilters()) {
			return true;
		}
		HashSet<String> titleWords = getWords(StringEscapeUtils.unescapeHtml(title));
		HashSet<String> bodyWords = getWords(body == null ? null : StringEscapeUtils.unescapeHtml(body.replaceAll("<[^>]*>", " ")));
		return isMatching(n.getInTitleKeywords(), titleWords, true) && isMatching(n.getNoTitleKeywords(), titleWords, false)
				&& isMatching(n.getInBodyKeywords(), bodyWords, true) && isMatching(n.getNoBodyKeywords(), bodyWords, false);
	}

	static boolean isMatching(String keywords, HashSet<String> words, boolean isIn) {
		FilteringQuery q = parse(keywords);
		if (q == null) {
			return true;
		}
		return isIn ? words.containsAll(q.keywords) : Collections.disjoint(words, q.keywords);
	}
}
