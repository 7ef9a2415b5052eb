/*
 * Plain JUnit checks of FilteringQuery.parse, and of isAccepted, which matches a Notification's
 * title and body keywords against a post's title and body.
 */
package com.sellevik.craigslist.notification.android.models;

import static org.junit.Assert.*;

import org.junit.Test;

public class FilteringQueryTest {

	@Test
	public void emptyTextHasNoQuery() {
		assertNull(FilteringQuery.parse(""));
		assertNull(FilteringQuery.parse(null));
	}

	@Test
	public void specialCharactersOnlySeparateWords() {
		// Quotes and the hyphen only split words and the case is lowered, giving road, bike and
		// 56cm. Text made only of such signs has no valid keywords.
		FilteringQuery q = FilteringQuery.parse("\"Road-BIKE\" 56cm");
		assertTrue(q.hasValidKeywords);
		assertEquals(3, q.keywords.size());
		assertTrue(q.keywords.contains("road") && q.keywords.contains("bike") && q.keywords.contains("56cm"));
		assertFalse(q.containsStopWords);
		assertFalse(FilteringQuery.parse("- \"\"").hasValidKeywords);
	}

	@Test
	public void shortTermsAreStopWords() {
		// The one-character term 4 is enough for the query to count as containing stop words.
		assertTrue(FilteringQuery.parse("iphone 4").containsStopWords);
	}

	@Test
	public void titleNeedsEveryWordWhateverTheCase() {
		Notification n = new Notification();
		n.setInTitleKeywords("iphone 4");
		assertTrue(FilteringQuery.isAccepted(n, "IPhone 4 16GB $200", ""));
		// iPhone 4S fails because 4S is not the word 4. Every word must match whole, with case
		// ignored.
		assertFalse(FilteringQuery.isAccepted(n, "iPhone 4S (oakland) $250", ""));
	}

	@Test
	public void anyExcludedWordDropsThePost() {
		Notification n = new Notification();
		n.setNotTitleKeywords("ferrari porsche");
		n.setNotBodyKeywords("salvage");
		assertTrue(FilteringQuery.isAccepted(n, "Honda civic", "Clean title"));
		assertFalse(FilteringQuery.isAccepted(n, "Porsche 911", "Clean title"));
		// An excluded body word is still found when it sits between tags, as SALVAGE does inside
		// bold markup.
		assertFalse(FilteringQuery.isAccepted(n, "Honda civic", "<b>SALVAGE</b> title"));
	}

	@Test
	public void bodyWordsAreReadOutsideTheTags() {
		Notification n = new Notification();
		n.setInBodyKeywords("img");
		// img inside a tag is not counted as a body word, while img in the text is, even next to
		// an entity.
		assertFalse(FilteringQuery.isAccepted(n, "Bike", "Nice bike<br><img src=\"http://images.craigslist.org/a.jpg\">"));
		assertTrue(FilteringQuery.isAccepted(n, "Bike", "see img &amp; more"));
	}
}
