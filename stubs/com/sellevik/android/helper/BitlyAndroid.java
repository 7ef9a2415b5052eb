/*
 * Stand-in for the URL-shortening client library the app used (outside code, not served by any
 * registry). It calls the shortening service's shorten method over HTTP; here that service is
 * answered by the stand-in server, reached through the http.proxyHost/http.proxyPort setting.
 */
package com.sellevik.android.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class BitlyAndroid {

	static final String API_URL = "http://api.bit.ly/shorten";

	/** The short domain the service answers with; shared by every client. */
	public static BitlyService service = BitlyService.BITLY;

	public enum BitlyService {
		JMP("j.mp"), BITLY("bit.ly");

		final String domain;

		BitlyService(String domain) {
			this.domain = domain;
		}
	}

	final String login;
	final String apiKey;

	public BitlyAndroid(String login, String apiKey) {
		this.login = login;
		this.apiKey = apiKey;
	}

	public BitlyReply getBitlyReply(String longUrl) throws JSONException, IOException {
		String query = "?domain=" + URLEncoder.encode(service.domain, "UTF-8")
				+ "&login=" + URLEncoder.encode(login, "UTF-8")
				+ "&apiKey=" + URLEncoder.encode(apiKey, "UTF-8")
				+ "&longUrl=" + URLEncoder.encode(longUrl, "UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(API_URL + query).openConnection();
		try {
			int status = conn.getResponseCode();
			InputStream in = status == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
			String body = in == null ? "" : read(in);
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("shortening failed with status " + status + ": " + body);
			}
			JSONObject json = new JSONObject(body);
			if (json.has("error")) {
				throw new IOException(json.getString("error"));
			}
			return new BitlyReply(json.getString("short_url"));
		} finally {
			conn.disconnect();
		}
	}

	static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			return bos.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public static class BitlyReply {
		final String shortUrl;

		BitlyReply(String shortUrl) {
			this.shortUrl = shortUrl;
		}

		public String getShortUrl() {
			return shortUrl;
		}
	}
}
