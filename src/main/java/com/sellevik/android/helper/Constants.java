/*
 * Compile-time settings shared by the helpers: the debug switch, the server endpoint, the log tag,
 * this app's package name and the analytics session parameters.
 */
package com.sellevik.android.helper;

public class Constants {

	public static final boolean IS_DEBUG = false;	
	public static final String HOST = "http://craigsnotifica.example/ads/get/announce.action?";
	public static final String TAG = "craigsnotifica";
	public static final String PACKAGE_NAME = "com.sellevik.craigslist.notification.android";
	public static final String GOOGLE_ANALYTICS_ID = "UA-XXXXXXXX-X";
	public static final int GOOGLE_ANALYTICS_DELAY = 900;

}
