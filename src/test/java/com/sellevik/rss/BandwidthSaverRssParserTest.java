/*
 * Feeds hand-built RSS 1.0 documents as a byte stream to BandwidthSaverRssParser and collects
 * every entry it passes to the handler. Each call gives a minimum time, a read buffer size and the
 * expected value of isFullyDownloaded, so every test checks both the entries and whether the
 * parser read to the end. The tests list items newest first.
 */
package com.sellevik.rss;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BandwidthSaverRssParserTest {
	/**
	 * Declares the rdf, default RSS 1.0 and dc namespaces and a channel. Items are appended after
	 * it, and each test closes the document with </rdf:RDF>.
	 */
	static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" "
			+ "xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
			+ "<channel rdf:about=\"http://sfbay.craigslist.org/search/bik\"><title>bikes</title></channel>\n";

	static String item(int id, String title, String body, String date) {
		// Title and description sit in CDATA, so text such as "<br>" or "$" passes through
		// unparsed. The link is built from the id, and dc:date is in ISO form with an offset.
		return "<item rdf:about=\"http://sfbay.craigslist.org/sfc/bik/" + id + ".html\">\n<title><![CDATA[" + title
				+ "]]></title>\n<link>http://sfbay.craigslist.org/sfc/bik/" + id + ".html</link>\n<description><![CDATA[" + body
				+ "]]></description>\n<dc:date>" + date + "</dc:date>\n</item>";
	}

	/** Keeps what the parser hands on, as the app's handler does. */
	static class Kept extends DefaultSimpleRssEventHandler {
		final ArrayList<SimpleRssEntry> entries = new ArrayList<SimpleRssEntry>();

		/**
		 * Returning the entry rather than null keeps it, the way the app's handler does for
		 * entries it accepts.
		 */
		public SimpleRssEntry processEntry(SimpleRssEntry e) {
			entries.add(e);
			return e;
		}
	}

	static Kept parse(String feed, long minTime, int bufferSize, boolean isFull) throws Exception {
		Kept h = new Kept();
		BandwidthSaverRssParser p = new BandwidthSaverRssParser(minTime, h, bufferSize);
		p.parse(new ByteArrayInputStream(feed.getBytes("UTF-8")));
		// The expected flag is checked on every parse, not only where a test names it.
		assertEquals(isFull, p.isFullyDownloaded());
		return h;
	}

	@Test
	public void readsEveryFieldOfEachItem() throws Exception {
		Kept h = parse(HEAD + item(2, "Road bike $250", "light<br>", "2011-06-14T15:45:00-07:00") + "\n"
				+ item(1, "Kids bike", "small", "2011-06-14T09:30:00-07:00") + "\n</rdf:RDF>", 0, 64, true);
		assertEquals(2, h.entries.size());
		SimpleRssEntry e = h.entries.get(0);
		assertEquals("Road bike $250", e.title);
		assertEquals("http://sfbay.craigslist.org/sfc/bik/2.html", e.link);
		assertEquals("light<br>", e.description);
		// The dc:date with its -07:00 offset is parsed to the epoch instant 1308091500000 ms.
		assertEquals(1308091500000L, e.publishedDate.getTime());
	}

	@Test
	public void keepsNonAsciiTextSplitAcrossReads() throws Exception {
		String many = "caf\u00e9 \u00e0 \u00e9t\u00e9 \u00fcber \u00f1and\u00fa \u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9";
		// With a buffer size of 1, every multi-byte UTF-8 character is split across reads: é takes
		// 2 bytes and € takes 3. Each text must still decode whole at both sizes.
		for (int size : new int[] { 1, 64 }) {
			Kept h = parse(HEAD + item(2, "Caf\u00e9 chair", many, "2011-06-14T15:45:00-07:00") + "\n"
					+ item(1, "\u20ac 5 stool", "na\u00efve", "2011-06-14T09:30:00-07:00") + "\n</rdf:RDF>", 0, size, true);
			assertEquals(2, h.entries.size());
			assertEquals("Caf\u00e9 chair", h.entries.get(0).title);
			assertEquals(many, h.entries.get(0).description);
			assertEquals("\u20ac 5 stool", h.entries.get(1).title);
		}
	}

	@Test
	public void takesItemsWithNothingBetweenThem() throws Exception {
		// The items have no whitespace between them, so one item's end and the next item's start
		// share a read.
		Kept h = parse(HEAD + item(3, "a", "x", "2011-06-14T15:45:00-07:00") + item(2, "b", "y", "2011-06-14T15:44:00-07:00")
				+ item(1, "c", "z", "2011-06-14T15:43:00-07:00") + "</rdf:RDF>", 0, 64, true);
		assertEquals(3, h.entries.size());
		assertEquals("c", h.entries.get(2).title);
	}

	@Test
	public void brokenItemFallsBackToItsTitleLinkAndDate() throws Exception {
		// The CDATA body is replaced by a bare '&', which is not well-formed XML. The test expects
		// the item still to yield its title, link and date, and parsing to go on to the next item.
		String broken = item(2, "Road bike", "x", "2011-06-14T15:45:00-07:00").replace("<![CDATA[x]]>", "bread & butter");
		Kept h = parse(HEAD + broken + "\n" + item(1, "Kids bike", "small", "2011-06-14T09:30:00-07:00") + "\n</rdf:RDF>", 0, 64, true);
		assertEquals(2, h.entries.size());
		assertEquals("Road bike", h.entries.get(0).title);
		assertEquals("http://sfbay.craigslist.org/sfc/bik/2.html", h.entries.get(0).link);
		assertEquals(1308091500000L, h.entries.get(0).publishedDate.getTime());
		assertEquals("Kids bike", h.entries.get(1).title);
	}

	@Test
	public void stopsAtTheFirstItemNotNewerThanMinTime() throws Exception {
		Kept h = parse(HEAD + item(3, "new", "x", "2011-06-14T15:45:00-07:00") + "\n" + item(2, "seen", "y", "2011-06-14T09:30:00-07:00")
				+ "\n" + item(1, "old", "z", "2011-06-13T09:30:00-07:00") + "\n</rdf:RDF>", 1308069000000L, 64, false);
		assertEquals(1, h.entries.size());
		assertEquals("new", h.entries.get(0).title);
	}
}
