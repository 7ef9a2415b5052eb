/*
 * Runs RssCrawler.crawl against an HttpServer on a loopback port, using a parser that only counts
 * bytes. The server answers 304 with no body whenever the request carries If-Modified-Since.
 * Otherwise it sends a body of zero bytes with a Last-Modified header of MODIFIED. It records the
 * header it received and whether the whole body was written, and counts down served when it is
 * done. The tests cover a not-modified reply, a full read, and a parser that stops early.
 */
package com.sellevik.rss;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.utils.DateUtils;
import org.junit.After;
import org.junit.Test;

/** Plain JUnit against a server on loopback, which the default proxy settings leave direct. */
public class RssCrawlerTest {
	static final long MODIFIED = 1308091500000L;
	HttpServer server;
	volatile String ifModifiedSince;
	volatile boolean isBodyWritten;
	/**
	 * Counted down once in the handler's finally, even when a write fails, so a test can wait for
	 * the handler to finish.
	 */
	final CountDownLatch served = new CountDownLatch(1);

	/** Reads up to a byte count and stops there, as a parser does on a post it already has. */
	static class StoppingParser implements RssParser {
		final int stopAt;
		int read;
		boolean isFull = true;
		final SimpleRssFeed feed = new SimpleRssFeed();
		StoppingParser(int stopAt) { this.stopAt = stopAt; }
		public void parse(InputStream in) throws Exception {
			byte[] b = new byte[512];
			// Reads in 512-byte chunks. With stopAt 0 it reads to the end of the stream.
			for (int n; (n = in.read(b)) > 0;) {
				read += n;
				// Once the count reaches stopAt, the parser marks itself not full and returns
				// without reading further. For 4096 that is after at least eight reads.
				if (stopAt > 0 && read >= stopAt) { isFull = false; return; }
			}
		}
		public SimpleRssFeed getFeed() { return feed; }
		public void forceStop() {}
		public boolean isFullyDownloaded() { return isFull; }
	}

	String serve(final int bodySize) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					ifModifiedSince = ex.getRequestHeaders().getFirst("If-Modified-Since");
					if (ifModifiedSince != null) {
						// A length of -1 sends the 304 with no body.
						ex.sendResponseHeaders(304, -1);
					} else {
						ex.getResponseHeaders().set("Last-Modified", DateUtils.formatDate(new java.util.Date(MODIFIED)));
						// The length is declared up front, and the body is written as bodySize /
						// 8192 chunks of 8192 bytes, so each test passes a multiple of 8192.
						ex.sendResponseHeaders(200, bodySize);
						OutputStream out = ex.getResponseBody();
						byte[] chunk = new byte[8192];
						for (int i = 0; i < bodySize / chunk.length; i++) {
							out.write(chunk);
							out.flush();
						}
						out.close();
						// Set only after every chunk is written and the stream is closed. A client
						// that drops the connection makes a write throw, so the flag stays false.
						isBodyWritten = true;
					}
				} catch (Exception e) {
					// the client dropped the connection
				} finally {
					ex.close();
					served.countDown();
				}
			}
		});
		server.start();
		// Port 0 let the system pick a free port, which the URL reads back.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/search/bik?format=rss";
	}

	@After
	public void stop() {
		if (server != null) server.stop(0);
	}

	@Test
	public void notModifiedSinceTheLastCrawlGivesNoFeed() throws Exception {
		String url = serve(8192);
		// Passing MODIFIED makes the crawl send If-Modified-Since. The 304 reply gives a null
		// feed, and the header parses back to MODIFIED.
		assertNull(new RssCrawler().crawl(url, MODIFIED, new StoppingParser(0)));
		assertEquals(MODIFIED, DateUtils.parseDate(ifModifiedSince).getTime());
	}

	@Test
	public void wholeFeedKeepsLastModified() throws Exception {
		// Four chunks, 32768 bytes, all of which the parser reads.
		String url = serve(8192 * 4);
		StoppingParser parser = new StoppingParser(0);
		SimpleRssFeed feed = new RssCrawler().crawl(url, 0, parser);
		// A last-modified time of 0 sends no If-Modified-Since, so the server replies 200.
		assertNull(ifModifiedSince);
		assertTrue(feed.isFullyDownloaded);
		assertEquals(MODIFIED, feed.lastModifiedTime);
		assertEquals(8192 * 4, parser.read);
	}

	@Test
	public void parserStoppingEarlyDropsTheRestOfTheDownload() throws Exception {
		// 4096 chunks of 8192 bytes, 32 MiB, far more than the parser reads, so the server is
		// still writing when the parser stops.
		String url = serve(8192 * 4096);
		SimpleRssFeed feed = new RssCrawler().crawl(url, 0, new StoppingParser(4096));
		assertFalse(feed.isFullyDownloaded);
		// served is counted down even after a failed write. isBodyWritten staying false shows the
		// crawl dropped the connection instead of reading the rest of the body.
		assertTrue(served.await(10, TimeUnit.SECONDS));
		assertFalse(isBodyWritten);
	}
}
