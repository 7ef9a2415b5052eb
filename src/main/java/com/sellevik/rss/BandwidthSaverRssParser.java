/*
 * Streams an RSS 1.0 (RDF) feed in small character chunks and, rather than parsing the whole
 * document, cuts out one item at a time, wraps it in a fixed RDF header and footer, and feeds that
 * small document to a SAX reader whose callbacks fill item and feed. The text before the first
 * item is parsed once as the feed header. Each parsed item goes to the event handler. Reading
 * stops early on an item no newer than minTime, on more than one duplicate, on a header error or
 * on forceStop, and each of these marks the feed as not fully downloaded; onEnd runs on every
 * path.
 */
package com.sellevik.rss;

import android.util.Log;

import com.sellevik.android.helper.Dbg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class BandwidthSaverRssParser extends DefaultHandler implements
		RssParser {
	protected SAXParser sp;
	XMLReader xr;

	/**
	 * Items dated at or before this time end the download.
	 */
	final long minTime;
	/**
	 * Set by forceStop and checked after each read, before that read's text is kept.
	 */
	boolean hasForcedStop;
	protected int bufferSize;

	public BandwidthSaverRssParser(long minTime, SimpleRssEventHandler eventHandler) {
		this(minTime, eventHandler, DEFAULT_BUFFER_SIZE);
	}

	public BandwidthSaverRssParser(long minTime,
			SimpleRssEventHandler eventHandler, int bufferSize) {
		this.minTime = minTime;
		this.eventHandler = eventHandler;
		this.bufferSize = bufferSize;
		try {
			// The factory is static and shared, so these settings are applied again on each
			// construction; namespace awareness lets endElement match local names such as date
			// from dc:date.
			spf.setValidating(false);
			spf.setNamespaceAware(true);
			sp = spf.newSAXParser();
			xr = sp.getXMLReader();
			xr.setContentHandler(this);
			xr.setErrorHandler(new ErrorHandler() {

				@Override
				public void warning(SAXParseException e) throws SAXException {
					Dbg.debugError("error parsing", e);
				}

				@Override
				public void fatalError(SAXParseException e) throws SAXException {
					Dbg.debugError("error parsing", e);

				}

				@Override
				public void error(SAXParseException e) throws SAXException {
					Dbg.debugError("error parsing", e);
				}
			});
			// never resolve external entities from downloaded feeds
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
	}

	/**
	 * Header and footer wrap each cut-out item so that it forms a complete document with the
	 * feed's namespaces declared.
	 */
	protected static final String RSS_FOOTER = "\n</items>\n</rdf:RDF>";
	protected static final String ITEM_END = "</item>";
	protected static final int ITEM_END_LEN = ITEM_END.length();
	protected static final int DEFAULT_BUFFER_SIZE = 64;
	protected static final String RSS_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" "
			+ "xmlns=\"http://purl.org/rss/1.0/\" xmlns:ev=\"http://purl.org/rss/1.0/modules/event/\" "
			+ "xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:taxo=\"http://purl.org/rss/1.0/modules/taxonomy/\" "
			+ "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:syn=\"http://purl.org/rss/1.0/modules/syndication/\" "
			+ "xmlns:dcterms=\"http://purl.org/dc/terms/\" xmlns:admin=\"http://webns.net/mvcb/\">\n<items>\n";

	private SimpleRssEntry item;
	private SimpleRssFeed feed = new SimpleRssFeed();
	private final StringBuilder text = new StringBuilder();
	private boolean imgStatus;
	SimpleRssEventHandler eventHandler;

	private long lastTimeCheck = 0L;
	private boolean isFullyDownloaded = true;
	protected static final SAXParserFactory spf = SAXParserFactory
			.newInstance();
	protected static final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ssZ");
	static {
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Taken once at construction; later dates are clamped to it in endElement.
	 */
	private final Date curTime = new Date();
	/**
	 * While true, accepted entries are counted but not kept in feed.entries.
	 */
	public boolean isDiscardingEntries = true;

	@Override
	public SimpleRssFeed getFeed() {
		return feed;
	}

	public SimpleRssEntry getLastEntry() {
		return item;
	}

	@Override
	public void parse(InputStream urlInputStream) throws Exception {
		parsePartial(urlInputStream);
	}

	public void parsePartial(InputStream urlInputStream) throws Exception {
		try {
			StringBuilder sb = new StringBuilder(2048);
			// idxOfOpen is the start of the pending "<item " or -1; each read either looks for an
			// opening tag or, once one is found, for its closing tag, so at most one item is cut
			// per read.
			int idxOfOpen = -1;
			int itemCount = 0;
			StringBuilder itemDoc = new StringBuilder(256);
			char[] buf = new char[bufferSize];
			Reader reader = new InputStreamReader(urlInputStream, "UTF-8");
			int len;
			// Counts chars appended since the last item was cut off the front of sb.
			int lenBuffer = 0;
			// scan start positions for the next "<item " and "</item>" lookups
			int openSearchStart = 0;
			int closeSearchStart = 0;
			while ((len = reader.read(buf)) > 0) {
				if (hasForcedStop) {
					Log.w("craigsnotifica", "Forcing resync to stop");
					setFullyDownloaded(false);
					break; // finish even when stopped forcefully
				}
				sb.append(buf, 0, len);
				lenBuffer += len;
				if (idxOfOpen >= 0) {
					int idxOfClose = sb.indexOf(ITEM_END, closeSearchStart);
					// The next close search restarts 8 chars before lenBuffer rather than at 0, a
					// margin longer than "</item>".
					closeSearchStart = lenBuffer - 8;
					if (idxOfClose > 0) {
						closeSearchStart = 0;
						if (itemCount == 0) {
							// header
							String feedstr = sb.substring(0, idxOfOpen)
									+ "\n</rdf:RDF>";
							// With no item handled yet, everything before the first "<item " plus
							// a closing root tag is parsed as the header, setting the feed's
							// title, link and description; a failure there ends the download.
							try {
								eventHandler.onStart();
								parseItem(new ByteArrayInputStream(feedstr
										.getBytes("UTF-8")));
							} catch (Exception e) {
								Log.e("craigsnotifica",
										"Error parsing feed: ", e);
								setFullyDownloaded(false);
								break;
							}
						}
						itemCount++;
						// Cut the item out through its closing tag and drop it, and all text
						// before it, from sb.
						int idxEnd = idxOfClose + ITEM_END_LEN;
						// found a complete rss item, process it
						itemDoc.replace(0, itemDoc.length(), "");

						itemDoc.append(RSS_HEADER);
						itemDoc.append(sb.substring(idxOfOpen, idxEnd));
						itemDoc.append(RSS_FOOTER);
						sb.replace(0, idxEnd, "");
						lenBuffer = 0;

						idxOfOpen = -1;
						// Cleared so that only an item created by this parse is seen; startElement
						// creates it on the item tag.
						item = null;
						try {
							parseItem(new ByteArrayInputStream(itemDoc.toString()
									.getBytes("UTF-8")));
						} catch (Exception e) {
							Log.e("craigsnotifica",
									"Error parsing craigslist rss entry: ", e);
							try {
								// try another way of processing;
								item = new SimpleRssEntry();
								// Fallback when SAX fails: fields are pulled by plain string
								// search, where 16, 6 and 9 are the lengths of "<title><![CDATA[",
								// "<link>" and "<dc:date>"; any missing tag throws and the item is
								// dropped.
								item.title = itemDoc.substring(
										itemDoc.indexOf("<title><![CDATA[") + 16,
										itemDoc.indexOf("]]></title>"));
								item.link = itemDoc.substring(
										itemDoc.indexOf("<link>") + 6,
										itemDoc.indexOf("</link>"));
								String d = itemDoc.substring(
										itemDoc.indexOf("<dc:date>") + 9,
										itemDoc.indexOf("</dc:date>"));
								// The colon in the zone offset is removed for the Z pattern, so
								// -07:00 becomes -0700.
								int idx = d.lastIndexOf(":");
								item.publishedDate = sdf.parse(d.substring(0, idx) + d.substring(idx + 1));
								item.description = "";
							} catch (Exception e2) {
								item = null;
								Log.e("craigsnotifica",
										"Error in error parsing craigslist rss entry: ",
										e2);
							}
						}
						// Items without a parsed date are neither counted nor passed to the
						// handler.
						if (item != null) {
							if (item.publishedDate != null) {
								long time = item.publishedDate.getTime();
								if (itemCount == 1) {
									feed.firstEntryTime = time;
								}
								setLastTimeCheck(time);
								if (time <= minTime) {// same time means already
														// processed
									setFullyDownloaded(false);
									break;
								}
								SimpleRssEntry toInsert = eventHandler
										.processEntry(item);
								// This running count is replaced by the handler's inserted count
								// after the loop.
								if (eventHandler.isValidEntry(item))
									feed.entryCount++;

								if (toInsert != null) {
									// if we are not needing these data...lets
									// save a little memory
									if (!isDiscardingEntries) {
										feed.entries.add(item);
									}
								} else {
									// A null from processEntry means the entry was not taken; once
									// the handler reports more than one duplicate the rest of the
									// feed is skipped.
									int dupeCount = eventHandler
											.getCountDuplicates();
									if (dupeCount > 1) {
										setFullyDownloaded(false);
										Log.e("craigsnotifica",
												"Breaking reload by too many dupes on "
														+ feed.url);
										break;
									}
								}

							}

							item = null;
						}

					}
					continue;
				}
				// While looking for an item start, a miss moves the next search to 8 chars before
				// lenBuffer, longer than "<item ".
				idxOfOpen = sb.indexOf("<item ", openSearchStart);
				if (idxOfOpen < 0) {
					if (lenBuffer > 8) {
						openSearchStart = lenBuffer - 8;
					}
					continue;
				} else {
					// The close search starts where the open search did, and the open search is
					// reset for the next item.
					closeSearchStart = openSearchStart;
					openSearchStart = 0;
				}
			}

			// Also reached after a break, so onSuccess follows an early stop too.
			feed.entryCount = eventHandler.getInsertedCount();
			Log.d("craigsnotifica", "crawled with " + itemCount + " elements");
			eventHandler.onSuccess(feed);
		} catch (Exception e) {
			Log.d("craigsnotifica", "error parsing RSS" + e.getMessage());
			throw new Exception("Error parsing RSS", e);
		} finally {
			eventHandler.onEnd();
		}

	}

	public void parseItem(InputStream is) throws ParserConfigurationException,
			SAXException, IOException {
		// text left over from an item that failed to parse
		text.setLength(0);
		xr.parse(new InputSource(is));
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// A channel element replaces the feed object, so only feed fields set after it survive.
		if (localName.equalsIgnoreCase("channel")) {
			feed = new SimpleRssFeed();
		}
		if (localName.equalsIgnoreCase("item")) {
			if (feed != null) {
				item = new SimpleRssEntry();
			}
		}
		if (localName.equalsIgnoreCase("image")) {
			if (feed != null)
				imgStatus = true;
		}
		
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (feed == null)
			return;
		if (localName.equalsIgnoreCase("image")) {
			imgStatus = false;
		}
		if (localName.equals("date")) {
			if (item != null) {
				try {
					// drop the colon of the timezone offset so that
					// the Z pattern can parse it
					String d = text.toString().trim();
					// With no colon, lastIndexOf gives -1 and substring throws; the error is
					// swallowed and the item keeps no date.
					int idx = d.lastIndexOf(":");
					d = d.substring(0, idx) + d.substring(idx + 1, d.length());
					Date actualDate = sdf.parse(d);
					if (actualDate != null) {
						if (actualDate.getTime() > curTime.getTime())
							actualDate = curTime;
					}
					item.publishedDate = actualDate;
				} catch (Throwable e) {
				}
			}
		}

		// text holds everything since the previous end tag, whitespace included, hence the trim;
		// with no current item the value belongs to the feed.
		if (localName.equalsIgnoreCase("title")) {
			if (item != null) {
				item.title = text.toString().trim();
			} else {
				feed.title = text.toString().trim();
			}
		}
		if (localName.equalsIgnoreCase("link")) {
			if (item != null) {
				item.link = text.toString().trim();
			} else {
				// A link inside the feed's image element sets both feed.link and feed.url.
				if (imgStatus) {
					feed.link = feed.url = text.toString().trim();
				} else {
					feed.link = text.toString().trim();
				}
			}
		}
		if (localName.equalsIgnoreCase("description")) {
			if (item != null) {
				item.description = text.toString().trim();
			} else {
				feed.description = text.toString().trim();
			}
		}
		// Clearing after every end tag keeps one element's text from running into the next.
		text.setLength(0);
	}

	@Override
	public void characters(char ch[], int start, int length) {
		text.append(ch, start, length);
	}

	public void setFullyDownloaded(boolean isFullyDownloaded) {
		this.isFullyDownloaded = isFullyDownloaded;
	}

	@Override
	public boolean isFullyDownloaded() {
		return isFullyDownloaded;
	}

	public void setLastTimeCheck(long lastTimeCheck) {
		this.lastTimeCheck = lastTimeCheck;
	}

	public long getLastTimeCheck() {
		return lastTimeCheck;
	}
	/**
	 * Takes effect at the next read: that chunk is discarded and the feed is marked not fully
	 * downloaded.
	 */
	public void forceStop() {
		this.hasForcedStop = true;
	}
}
