package com.sellevik.android.helper;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

public class WebViewHelper
{
	private static volatile String userAgent;

	/**
	 * The browser's user agent. A WebView can only be built on the main thread, so the value is
	 * read there once and kept; a call from another thread before that gets the platform's
	 * default http agent.
	 */
	public static String getUserAgentString(Context context)
	{
		if (userAgent == null) {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				return System.getProperty("http.agent");
			}
			WebView webView = new WebView(context);
			userAgent = webView.getSettings().getUserAgentString();
			webView.destroy();
		}
		return userAgent;
	}
}
