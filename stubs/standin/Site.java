/*
 * Part of the stand-in for the outside web hosts (see StandInServer): the classified-ad site's
 * region hosts ({region}.craigslist.org, .craigslist.ca, .en.craigslist.org). It answers search
 * feeds (RSS 1.0), listing pages, post pages and the reply/captcha flow from the posts of the data
 * file, filtered by region, sub-area, category, query and the search options of the request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class Site {
	static final int LISTING_PAGE = 100;
	static final String[] TAG_OPTIONS = { "addOne", "addTwo", "addThree", "addFour", "addFive" };

	final StandInServer data;

	Site(StandInServer data) {
		this.data = data;
	}

	void handle(HttpExchange ex, String host, String path, Map<String, String> q) throws IOException {
		String region = host.substring(0, host.indexOf('.'));
		List<String> dirs = new ArrayList<String>(Arrays.asList(path.substring(1).split("/")));
		String file = dirs.isEmpty() ? "" : dirs.get(dirs.size() - 1);
		if (dirs.size() == 2 && "reply".equals(dirs.get(0))) {
			reply(ex, region, file, q);
			return;
		}
		if (file.matches("\\d+\\.html")) {
			post(ex, region, file.substring(0, file.length() - 5));
			return;
		}
		boolean isSearch = "search".equals(dirs.get(0));
		boolean isRss;
		int start;
		String abbr, sub;
		if (isSearch && (dirs.size() == 2 || dirs.size() == 3)) {
			abbr = dirs.get(1);
			sub = dirs.size() == 3 ? dirs.get(2) : null;
			isRss = "rss".equals(q.get("format"));
			start = number(q.containsKey("s") ? q.get("s") : q.get("start"), 0);
		} else if (!isSearch && file.length() > 0 && (path.endsWith("/") ? dirs.size() <= 2 : dirs.size() >= 2 && dirs.size() <= 3 && file.matches("index(\\d*\\.html|\\.rss)"))) {
			if (!path.endsWith("/")) {
				dirs.remove(dirs.size() - 1);
			}
			abbr = dirs.get(dirs.size() - 1);
			sub = dirs.size() == 2 ? dirs.get(0) : null;
			isRss = file.equals("index.rss");
			start = isRss ? number(q.get("start"), 0) : number(file.replaceAll("\\D", ""), 0);
		} else {
			StandInServer.send(ex, 404, "text/html", "<html><body><h2>Page not found</h2></body></html>");
			return;
		}
		List<Map<String, String>> found = search(region, sub, abbr, q);
		if (isRss) {
			long lastModified = found.isEmpty() ? 0 : Long.parseLong(found.get(0).get("at"));
			if (lastModified > 0) {
				String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
				if (since != null && lastModified <= httpDate(since)) {
					StandInServer.send(ex, 304, "application/rss+xml", "");
					return;
				}
				ex.getResponseHeaders().set("Last-Modified", httpDate(lastModified));
			}
			int size = Integer.parseInt(data.all("feed").get(0).get("size"));
			StandInServer.send(ex, 200, "application/rss+xml; charset=ISO-8859-1",
					rss("http://" + host + path + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()), host, abbr, q, found.subList(Math.min(start, found.size()), Math.min(start + size, found.size()))));
		} else {
			StandInServer.send(ex, 200, "text/html; charset=ISO-8859-1", listing(host, region, abbr, found, start));
		}
	}

	/** The posts of the region that match the search, newest first. */
	List<Map<String, String>> search(String region, String sub, String abbr, Map<String, String> q) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		String[] words = words(q.get("query"));
		boolean isTitleOnly = "T".equals(q.get("srchType"));
		for (Map<String, String> p : data.all("post")) {
			if (!region.equals(p.get("region")) || (sub != null && !sub.equals(p.get("sub")))
					|| !inCategory(p.get("cat"), abbr)) {
				continue;
			}
			List<String> text = Arrays.asList(words(p.get("title") + (isTitleOnly ? "" : " " + p.get("body"))));
			boolean isMatch = text.containsAll(Arrays.asList(words))
					&& within(p.get("ask"), q.get("minAsk"), q.get("maxAsk"))
					&& within(p.get("br"), q.get("bedrooms"), null)
					&& within(p.get("sqft"), q.get("minSqft"), q.get("maxSqft"))
					&& (!"1".equals(q.get("hasPic")) || p.containsKey("img"))
					&& (q.get("nh") == null || Arrays.asList(q.get("nh").split(",")).contains(p.get("nh")));
			for (String option : TAG_OPTIONS) {
				if (q.get(option) != null && q.get(option).length() > 0) {
					isMatch &= p.containsKey("tags") && Arrays.asList(p.get("tags").split(",")).contains(q.get(option));
				}
			}
			if (isMatch) {
				result.add(p);
			}
		}
		result.sort((a, b) -> Long.compare(Long.parseLong(b.get("at")), Long.parseLong(a.get("at"))));
		return result;
	}

	/** The category is the abbreviation or one of the categories its group holds. */
	boolean inCategory(String cat, String abbr) {
		if (abbr.equals(cat)) {
			return true;
		}
		Map<String, String> group = data.find("group", abbr);
		if (group != null) {
			for (String member : group.get("cats").split(",")) {
				if (inCategory(cat, member)) {
					return true;
				}
			}
		}
		return false;
	}

	static String[] words(String text) {
		text = text == null ? "" : text.toLowerCase().replaceAll("[^a-z0-9]+", " ").trim();
		return text.length() == 0 ? new String[0] : text.split(" ");
	}

	/** A bound asked for needs the value, and the value within it. */
	static boolean within(String value, String min, String max) {
		long v = number(value, -1);
		return (number(min, 0) <= 0 || (v >= 0 && v >= number(min, 0))) && (number(max, 0) <= 0 || (v >= 0 && v <= number(max, 0)));
	}

	static int number(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	String rss(String url, String host, String abbr, Map<String, String> q, List<Map<String, String>> items) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
		sb.append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n");
		sb.append("<channel rdf:about=\"").append(escape(url)).append("\">\n<title>").append(escape((host + " " + abbr + " " + (q.get("query") == null ? "" : q.get("query"))).trim()))
				.append("</title>\n<link>").append(escape(url)).append("</link>\n<description>").append(items.size()).append(" results</description>\n</channel>\n");
		for (Map<String, String> p : items) {
			String link = link(host, p);
			sb.append("<item rdf:about=\"").append(link).append("\">\n<title><![CDATA[").append(p.get("title"));
			if (isPersonal(p) && p.containsKey("ask")) {
				sb.append(" - ").append(p.get("ask"));
			}
			if (p.containsKey("loc")) {
				sb.append(" (").append(p.get("loc")).append(")");
			}
			if (!isPersonal(p) && p.containsKey("ask")) {
				sb.append(" $").append(p.get("ask"));
			}
			sb.append("]]></title>\n<link>").append(link).append("</link>\n<description><![CDATA[").append(body(p));
			sb.append("]]></description>\n<dc:date>").append(feedDate(p)).append("</dc:date>\n</item>\n");
		}
		return sb.append("</rdf:RDF>\n").toString();
	}

	String listing(String host, String region, String abbr, List<Map<String, String>> found, int start) {
		StringBuilder sb = new StringBuilder("<html><head><title>").append(escape(region + " " + abbr)).append("</title></head><body>\n");
		int end = Math.min(start + LISTING_PAGE, found.size());
		sb.append("<div id=\"toc\"><b>Found: ").append(found.size()).append(" Displaying: ").append(Math.min(start + 1, end)).append(" - ").append(end).append("</b></div>\n");
		String day = null;
		TimeZone tz = zone(region);
		for (Map<String, String> p : found.subList(Math.min(start, end), end)) {
			Date at = new Date(Long.parseLong(p.get("at")));
			String d = format("EEE MMM dd", tz, at);
			if (!d.equals(day)) {
				sb.append("<h4 class=\"ban\">").append(d).append("</h4>\n");
				day = d;
			}
			sb.append("<p class=\"row\"><span class=\"ih\"");
			if (p.containsKey("img")) {
				sb.append(" id=\"images:").append(p.get("img").split(",")[0]).append("\"");
			}
			sb.append(">&nbsp;</span> ").append(format("MMM dd", tz, at)).append(" - <a href=\"").append(link(host, p)).append("\">")
					.append(escape(p.get("title")));
			if (isPersonal(p) && p.containsKey("ask")) {
				sb.append(" - ").append(p.get("ask"));
			}
			sb.append("</a> -");
			if (!isPersonal(p) && p.containsKey("ask")) {
				sb.append(" $").append(p.get("ask"));
			}
			if (p.containsKey("loc")) {
				sb.append("<font size=\"-1\"> (").append(escape(p.get("loc"))).append(")</font>");
			}
			sb.append(p.containsKey("img") ? " <span class=\"p\"> img</span>" : "").append(" </p>\n");
		}
		if (end < found.size()) {
			sb.append("<div align=\"center\"><a href=\"index").append(end).append(".html\">next 100 postings</a></div>\n");
		}
		return sb.append("</body></html>\n").toString();
	}

	void post(HttpExchange ex, String region, String id) throws IOException {
		Map<String, String> p = live(ex, region, id);
		if (p == null) {
			return;
		}
		StringBuilder sb = new StringBuilder("<html><head><title>").append(escape(p.get("title"))).append("</title></head><body>\n<h2>")
				.append(escape(p.get("title")));
		if (p.containsKey("ask")) {
			sb.append(isPersonal(p) ? " - " : " - $").append(p.get("ask"));
		}
		if (p.containsKey("loc")) {
			sb.append(" (").append(escape(p.get("loc"))).append(")");
		}
		sb.append("</h2>\n<hr>\nReply to: ");
		if (p.containsKey("captcha")) {
			sb.append("<form action=\"/reply/").append(id).append("\" method=\"get\"><input type=\"hidden\" name=\"a\" value=\"y\">")
					.append("<input type=\"hidden\" name=\"replyKey\" value=\"").append(key(id)).append("\"><input type=\"submit\" value=\"reply to this post\"></form>\n");
		} else {
			sb.append(mailto(p)).append("<br>\n");
		}
		sb.append("<hr>\nDate: ").append(format("yyyy-MM-dd, h:mma z", zone(region), new Date(Long.parseLong(p.get("at"))))).append("<br>\n");
		sb.append("<div id=\"userbody\">\n").append(body(p)).append("<br>\n");
		if (p.containsKey("img")) {
			for (String img : p.get("img").split(",")) {
				sb.append("<img src=\"http://images.craigslist.org/").append(img).append("\">\n");
			}
		}
		sb.append("<!-- START CLTAGS -->\n</div>\n<ul class=\"blurbs\">\n");
		if (p.containsKey("loc")) {
			sb.append("<li> Location: ").append(escape(p.get("loc"))).append("</li>\n");
		}
		sb.append("<li> Posting ID: ").append(id).append("</li>\n</ul>\n");
		if (p.containsKey("map")) {
			sb.append("<small><a href=\"http://maps.google.com/?q=loc%3A+").append(URLEncoder.encode(p.get("map"), "UTF-8")).append("\">google map</a></small>\n");
		}
		StandInServer.send(ex, 200, "text/html; charset=ISO-8859-1", sb.append("</body></html>\n").toString());
	}

	/** The post's own body, with the picture that it shows itself (bodyimg); uploaded pictures (img) are not part of it. */
	static String body(Map<String, String> p) {
		String body = escape(p.get("body"));
		return p.containsKey("bodyimg") ? body + "<br><img src=\"http://images.craigslist.org/" + p.get("bodyimg") + "\">" : body;
	}

	/** The region's post of that id, or null once a missing or removed post has been answered. */
	Map<String, String> live(HttpExchange ex, String region, String id) throws IOException {
		Map<String, String> p = data.find("post", id);
		if (p == null || !region.equals(p.get("region"))) {
			StandInServer.send(ex, 404, "text/html", "<html><body><h2>Page not found</h2></body></html>");
			return null;
		}
		if (p.containsKey("removed")) {
			removed(ex, p);
			return null;
		}
		return p;
	}

	void removed(HttpExchange ex, Map<String, String> p) throws IOException {
		StandInServer.send(ex, 200, "text/html; charset=ISO-8859-1", "<html><head><title>" + escape(p.get("title"))
				+ "</title></head><body>\n<h2>This posting has been " + escape(p.get("removed")) + ".</h2>\n"
				+ "<h5>(The title on the listings page will be removed in just a few minutes.)</h5>\n</body></html>\n");
	}

	/**
	 * GET gives the reply form with its key (or the address when no captcha guards it); POST
	 * with the key and the right answer to the challenge gives the address, else the form again.
	 */
	void reply(HttpExchange ex, String region, String id, Map<String, String> q) throws IOException {
		Map<String, String> p = live(ex, region, id);
		if (p == null) {
			return;
		}
		boolean isAsked = p.containsKey("captcha");
		boolean isPost = "POST".equals(ex.getRequestMethod());
		if (isAsked && isPost) {
			String challenge = q.get("recaptcha_challenge_field"), answer = q.get("recaptcha_response_field");
			isAsked = !(key(id).equals(q.get("replyKey")) && challenge != null && answer != null
					&& data.challenges.remove(challenge) && StandInServer.answerFor(challenge).equals(answer.trim()));
		}
		StringBuilder sb = new StringBuilder("<html><head><title>reply to ").append(escape(p.get("title"))).append("</title></head><body>\n");
		if (isAsked) {
			sb.append(isPost ? "<p><b>The words you typed did not match the picture. Please try again.</b></p>\n" : "")
					.append("<form action=\"/reply/").append(id).append("?a=y\" method=\"post\">\n<input type=\"hidden\" name=\"replyKey\" value=\"")
					.append(key(id)).append("\">\n<script type=\"text/javascript\" src=\"http://www.google.com/recaptcha/api/challenge?k=standin\"></script>\n")
					.append("<input type=\"text\" name=\"recaptcha_response_field\">\n<input type=\"submit\" value=\"continue\">\n</form>\n");
		} else {
			sb.append("<p>Reply to this post: ").append(mailto(p)).append("</p>\n");
		}
		StandInServer.send(ex, 200, "text/html; charset=ISO-8859-1", sb.append("</body></html>\n").toString());
	}

	String key(String id) {
		return Long.toString((id + data.salt).hashCode() & 0xffffffffL, 36);
	}

	static String mailto(Map<String, String> p) throws IOException {
		return "<a href=\"mailto:" + p.get("reply") + "?subject=" + URLEncoder.encode(p.get("title"), "UTF-8").replace("+", "%20") + "\">"
				+ p.get("reply") + "</a>";
	}

	static String link(String host, Map<String, String> p) {
		return "http://" + host + (p.containsKey("sub") ? "/" + p.get("sub") : "") + "/" + p.get("cat") + "/" + p.get("id") + ".html";
	}

	boolean isPersonal(Map<String, String> p) {
		return inCategory(p.get("cat"), "ppp");
	}

	TimeZone zone(String region) {
		Map<String, String> r = data.find("region", region);
		return TimeZone.getTimeZone(r == null ? "UTC" : r.get("tz"));
	}

	/** yyyy-MM-ddTHH:mm:ss with the offset of the region as +hh:mm, also for zero. */
	String feedDate(Map<String, String> p) {
		long at = Long.parseLong(p.get("at"));
		TimeZone tz = zone(p.get("region"));
		int offset = tz.getOffset(at) / 60000;
		return format("yyyy-MM-dd'T'HH:mm:ss", tz, new Date(at)) + (offset < 0 ? "-" : "+")
				+ String.format("%02d:%02d", Math.abs(offset) / 60, Math.abs(offset) % 60);
	}

	static String format(String pattern, TimeZone tz, Date date) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(tz);
		return f.format(date);
	}

	static String httpDate(long time) {
		return format("EEE, dd MMM yyyy HH:mm:ss 'GMT'", TimeZone.getTimeZone("GMT"), new Date(time));
	}

	static long httpDate(String text) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			return f.parse(text).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
