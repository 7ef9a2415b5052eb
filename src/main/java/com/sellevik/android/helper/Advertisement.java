/*
 * Fetches a list of ads for a named placement over HTTP and caches the JSON reply and its fetch
 * time in shared preferences. It picks one ad at random and renders it inside a given
 * LinearLayout, either as an AdMob banner or as HTML in a WebView. Callers run refresh first,
 * which blocks on the network and sets content, campaign, name and position. They then call
 * setupAdBrowserContainer, which posts the view building to the Handler. ChromeClient reveals the
 * WebView once loading reaches 100%, and WebAppClient routes clicks to intents, the unlock dialog
 * and tracking. AdEventHandler supplies the host, colours and animations plus all persisted state,
 * and an ad whose "up" list names an installed package is not shown.
 */
package com.sellevik.android.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Advertisement {

    /**
     * Set as the view id of the WebView built in setupAdBrowserContainer; ADMOB_AD_VIEW_ID is set
     * on the AdMob view built there.
     */
    public static final int WEBVIEW_AD_VIEW_ID = 1666;
    public static final int ADMOB_AD_VIEW_ID = 666;
    public static final int GOOGLE_AD_VIEW_ID = 999;
    public static final boolean IS_DEBUG_ADS = false;
    public static final boolean IS_DEBUG_ADS_INSTALL = false;
    public static final boolean IS_DEBUG_ADS_UNLOCK = false;
    /**
     * Cache lifetime in milliseconds (60 s) that refresh uses when the stored per-placement ttl is
     * missing or not a number.
     */
    public static final long DEFAULT_AD_RELOAD_TTL = 60000;

    /**
     * Holds the placement exactly as passed to refresh, before any swap to the last global
     * placement, and names the "ads-campaigns-" tracking categories.
     */
    public String placement;

    /**
     * Set from the chosen ad's "c", "n" and "pos" keys, and only when both "c" and "n" exist;
     * otherwise these keep the previous ad's values.
     */
    public String campaign;
    public String name;
    public String position;
    /**
     * HTML body, or a JSON spec holding ADMOB_AD_VIEW_TRIGGER, of the chosen ad. It is null while
     * ads are paused by next_ad_show, and it is read on the handler thread by
     * setupAdBrowserContainer and ChromeClient.
     */
    public String content;

    /**
     * Set by callers. In refresh, isFirstVisit adds fv=true, while isOpen adds io=true at most
     * once per 30-minute session and is cleared when that window has not passed.
     */
    public boolean isOpen;
    public boolean isFirstVisit;
    /**
     * True only when the latest refresh served stored ads instead of making a request;
     * setupAdBrowserContainer uses it to skip rebuilding views.
     */
    public boolean isFromCache;
    /**
     * Set after a network reply parses and not reset in this class, so from then on ChromeClient
     * fades the ad in on each reveal.
     */
    boolean isRefreshed;
    /**
     * The last view placed in the container. Refresh hides it while ads are paused, and it is
     * cleared when views are rebuilt or an unlock option is chosen.
     */
    View currentAd;

    /**
     * The "up" array of the last chosen ad. Each entry is an object read for "p" (package), "c"
     * (caption), "u" (url) and "t" (pause length in ms).
     */
    public JSONArray unlockingPackages;
    
    /**
     * Starts true so the first setupAdBrowserContainer call builds views. Refresh sets it again
     * when the cache has expired or the content changed, and a rebuild clears it.
     */
    boolean isCacheRedrawingEnabled = true;

    Activity activity;
    WebView browser;
    GAHelper ga;
    Handler handler;
    AdEventHandler eventHandler;
    /**
     * Created by the first getClient call and shared by every client returned afterwards, so the
     * pool limits and timeouts set then apply to all requests.
     */
    static ThreadSafeClientConnManager cm;

    final StringBuilder url = new StringBuilder();
    /**
     * Fetch time of the ads last used, taken from the network or from the cache; 0 until the first
     * refresh reaches that point.
     */
    long oldLastModified = 0;
    

    /**
     * Default hooks and preference-backed state for Advertisement; subclasses override the getters
     * that return null, 0 or "" here.
     */
    public static class AdEventHandler {

		protected Activity activity;
		SharedPreferences prefs;

        /**
         * Animation resource ids to choose from at random; null makes runFadeInAnimation do
         * nothing.
         */
        public int[] getAnimationsIn() {
            return null;
        }

        public int[] getAnimationsOut() {
            return null;
        }

        /**
         * ARGB colour given to the WebView background; 0 is fully transparent.
         */
        public int getBackgroundColor() {
            return 0;
        }

        public AdEventHandler(Activity activity) {
			this.activity = activity;
			prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        }

        public Activity getActivity() {
        	return this.activity;
        }

        /**
         * Called by refresh after the device and screen parameters and before the fv/io flags, so
         * overrides can add their own "&key=value" pairs.
         */
        public void appendToRequestUrl(StringBuilder url) {

        }

        /**
         * Refresh appends parameters that begin with '&' straight after this string, so it is
         * expected to already hold the query part of the URL.
         */
        public String getHost() {
            return "";
        }

        /**
         * Keys in the returned map carry no prefix. For placement "nlist" they are "nlistads_lmt",
         * "nlistad_reload_ttl" and "nlistads", read from "ad.extras.nlist.nlistads_lmt" and so on.
         * Values are null when nothing has been stored yet.
         */
        public Map<String, String> getExtras(final String prefix, final String placement) {
			
			Map<String,String> extras = new HashMap<String,String>();
			
			extras.put(placement + "ads_lmt", getAdsLastModifiedTime(prefix, placement));
			extras.put(placement + "ad_reload_ttl", getAdsReloadTimeToLive(prefix, placement));
			extras.put(placement + "ads", getAds(prefix, placement));
			
			return extras;
		}

		public String getUserId() {
			return prefs.getString("uid", null);
		}

		/**
		 * Stores the current time on the first call, so the value returned is the time of that
		 * first call and stays fixed afterwards.
		 */
		public long getInstallTime() {
			long time = prefs.getLong("install_time", 0);
			
			if (time < 1) {
				time = System.currentTimeMillis();
				
				SharedPreferences.Editor e = prefs.edit();
				e.putLong("install_time", time);
				SharedPreferencesCompat.apply(e);
			}
			
			return time;
		}

		/**
		 * No-op by default; showUnlockPossibilitiesFromPreferences calls it when no stored unlock
		 * list can be shown.
		 */
		public void showUnlockDefaultAction(GAHelper ga) {}

		/**
		 * isUnlocked(Context) and the static isUnlocked check whether this package is installed.
		 */
		public String getDefaultContributionPackage() {
			return "com.sellevik.craigsnotifica.android";
		}

        /**
         * True when a non-empty global placement is stored under this prefix; refresh then loads
         * that placement instead of the one it was given.
         */
        public boolean isLastGlobalAd(String globalCachePrefix) {
            return (!"".equals(getLastGlobalPlacement(globalCachePrefix)));
        }

        public String getLastGlobalPlacement(String globalCachePrefix)
        {
            // The key ends with globalCachePrefix, so each prefix keeps its own last global
            // placement; the default "" means none.
            String globalPlacement = prefs.getString("ad.extras.last_global_placement." +globalCachePrefix, "");
            return globalPlacement;
        }

		/**
		 * The key is prefix + placement + suffix, which matches how persistAdData writes each
		 * extras entry as prefix + map key.
		 */
		public String getAdsLastModifiedTime(String prefix, String placement) {
			return prefs.getString(prefix + placement + "ads_lmt", null);
		}

		public String getAdsReloadTimeToLive(String prefix, String placement) {
			return prefs.getString(prefix + placement + "ad_reload_ttl", null);
		}

		public String getAds(String prefix, String placement) {
			return prefs.getString(prefix + placement + "ads", null);
		}
		
		/**
		 * The default "" makes new JSONArray throw, which is how
		 * showUnlockPossibilitiesFromPreferences falls back to the default action.
		 */
		public String getSerializedLastAdsUnlockingPackages() {
			return prefs.getString("last_unlocking_packages", "");
		}

		public void setSerializedLastUnlockingPackages(String serialized) {
			SharedPreferences.Editor e = prefs.edit();
	    	e.putString("last_unlocking_packages", serialized);
	    	SharedPreferencesCompat.apply(e);
		}

		public ArrayAdapter<String> getUnlockingListArrayAdapter(ArrayList<String> captions) {
			return null;
		}

		/**
		 * Epoch milliseconds before which refresh skips ads. The default 0 means ads are never
		 * paused.
		 */
		public long getNextAdShow() {
			return prefs.getLong("next_ad_show", 0);
		}

		public void setNextAdShow(long nextAdShow) {
			SharedPreferences.Editor edit = prefs.edit();
	    	edit.putLong("next_ad_show", nextAdShow);
	    	SharedPreferencesCompat.apply(edit);
		}

		/**
		 * Time at which refresh last sent io=true.
		 */
		public long getLastSession() {
            return prefs.getLong("last_session", 0);
        }

        public void setLastSession(long cur) {
            SharedPreferences.Editor e = prefs.edit();
            e.putLong("last_session", cur);
            SharedPreferencesCompat.apply(e);
        }

        /**
         * Globals are written under their own keys and extras under prefix + key. A null value
         * removes the key, which is how a null global clears the stored last placement. All
         * changes go through one editor and are applied once.
         */
        public void persistAdData(Map<String, String> globals, 
                Map<String, String> extras, String prefix, boolean isGlobal) {
            SharedPreferences.Editor e = prefs.edit();
            
            for (String key : globals.keySet()) {
                String value = globals.get(key);
                if (value != null) {
                    e.putString(key, value);
                } else {
                    e.remove(key);
                }
            }
            
            for (String key : extras.keySet()) {
                String nk = prefix + key;
                String value = extras.get(key);
                if (value != null) {
                    e.putString(nk, value);
                } else {
                    e.remove(nk);
                }
            }
            SharedPreferencesCompat.apply(e);
		}
		
	}

    
    /**
     * setupAdBrowserContainer and ChromeClient post view changes to handler, so it is expected to
     * run on the thread that owns the container views.
     */
    public Advertisement(Activity activity, GAHelper ga, Handler handler, AdEventHandler eventHandler) {
        this.ga = ga;
        this.activity = activity;
        this.handler = handler;
        this.eventHandler = eventHandler;
    }
    
	/**
	 * Each call returns a new client over the shared pooled manager. The pool allows 10
	 * connections and waits 5 s for a free one, and connect and read timeouts are 5 s each.
	 */
	public static DefaultHttpClient getClient(String ua) {
		if (cm == null) {
			HttpParams params = new BasicHttpParams();
			ConnManagerParams.setMaxTotalConnections(params, 10);
			ConnManagerParams.setTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 5000);
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setTcpNoDelay(params, true);
			HttpConnectionParams.setLinger(params, 0);
			HttpConnectionParams.setSocketBufferSize(params, 1024);
			HttpConnectionParams.setStaleCheckingEnabled(params, false);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(
			    new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		}
		

		// Per-client params carry only the user agent (default when ua is null) and redirect
		// following; pool settings stay on the manager.
		HttpParams params = new BasicHttpParams();
		if (ua != null)
			HttpProtocolParams.setUserAgent(params, ua);
		HttpClientParams.setRedirecting(params, true);
		DefaultHttpClient result = new DefaultHttpClient(cm, params);
		// Routes through the system default ProxySelector so device proxy settings apply to ad
		// requests.
		result.setRoutePlanner(new org.apache.http.impl.conn.ProxySelectorRoutePlanner(cm.getSchemeRegistry(), java.net.ProxySelector.getDefault()));

		// Asks for gzip unless the request already names an encoding; the response interceptor
		// below undoes the compression.
		result.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(HttpRequest request, HttpContext context)
					throws HttpException, IOException {
				if (!request.containsHeader("Accept-Encoding")) {
					request.addHeader("Accept-Encoding", "gzip");
				}
			}
		});

		// Wraps the entity in GzipDecompressingEntity when Content-Encoding lists gzip; the return
		// after the first match keeps it from being wrapped twice.
		result.addResponseInterceptor(new HttpResponseInterceptor() {
			public void process(HttpResponse response, HttpContext context)
					throws HttpException, IOException {

				HttpEntity entity = response.getEntity();
				Header ceheader = entity != null ? entity.getContentEncoding() : null;
				if (ceheader != null) {
					HeaderElement[] codecs = ceheader.getElements();
					for (HeaderElement codec : codecs) {
						if (codec.getName().equalsIgnoreCase("gzip")) {
							Dbg.debug("ADS: using GZIP");
							response.setEntity(new GzipDecompressingEntity(
									response.getEntity()));
							return;
						}
					}
				}
			}

		});

		// With both cookie interceptors removed, the client neither sends nor stores cookies.
		result.removeRequestInterceptorByClass(RequestAddCookies.class);
		result.removeResponseInterceptorByClass(ResponseProcessCookies.class);
		
		// Every response is treated as reusable, whatever its Connection header says.
		result.setReuseStrategy(
				new ConnectionReuseStrategy() {
	                public boolean keepAlive(HttpResponse resp, HttpContext ctx) {
	                    return true;
	                }
		});

		// The duration is in milliseconds, so a pooled connection counts as reusable for only 5 ms
		// after a response.
		result.setKeepAliveStrategy(
	        new ConnectionKeepAliveStrategy() {
	            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
	                return 5;
	            }
	        });
		return result;
	}

    /**
     * client.execute blocks, so this runs off the UI thread; the resulting fields are then
     * rendered by setupAdBrowserContainer on the handler.
     */
    public void refresh(String placement, String ua, final String globalCachePrefix) {
    	
    	// Cleared first so the flag describes only this call; only the cache branch sets it again.
    	isFromCache = false;
    	
        try {
        	this.placement = placement;
        	
        	// if next_ad_show is greater than current system time, omit request
        	if (System.currentTimeMillis() < eventHandler.getNextAdShow()) {
        		// With content null, a later setupAdBrowserContainer clears the container and
        		// shows nothing.
        		content = null;
    			if (currentAd != null) {
    				currentAd.setVisibility(View.GONE);
    			}
        	} else {
        		
        		// Collects keys written outside the placement prefix; persistAdData stores them as
        		// given.
        		final Map<String, String> globals = new HashMap<String, String>();  
        		
    			// Only the local placement changes here; this.placement keeps the argument for
    			// tracking.
    			if (eventHandler.isLastGlobalAd(globalCachePrefix)) {
        		    placement = eventHandler.getLastGlobalPlacement(globalCachePrefix);
        		}
	        	
	    		// For placement "details" the prefix is "ad.extras.details.".
	    		final String prefix = "ad.extras." + placement + ".";
	    		Map<String, String> extras = eventHandler.getExtras(prefix, placement);
	    		long reloadTtl = DEFAULT_AD_RELOAD_TTL; 
	    			
	    		// A null or non-numeric stored ttl throws NumberFormatException, leaving the 60000
	    		// default.
	    		try {
	    			reloadTtl = Long.parseLong(
	    					extras.get(placement + "ad_reload_ttl"));
	    		} catch (Exception ex) {
	    			Log.d("craigsnotifica", "reseting info ttl");
	    		}

				long cur = System.currentTimeMillis();
				long lastModified = 0;

				String adLastModified = extras.get(placement + "ads_lmt");
				
				// With no stored fetch time, lastModified stays 0, which is always older than cur
				// - ttl and forces a request.
				if (adLastModified != null && !"".equals(adLastModified)) {
					lastModified = Long.parseLong(adLastModified);
				}
				
				// With oldLastModified 1,000,000, ttl 60,000 and cur 1,070,000, the check
				// 1,000,000 < 1,010,000 holds, so views are rebuilt even when this call is served
				// from cache.
				if (oldLastModified > 0 && oldLastModified < (cur - reloadTtl)) {
					isCacheRedrawingEnabled = true;
				}

				JSONArray ads = null;
				
				// With a stored time of 1,000,000 and ttl 60,000, the cache is used at cur
				// 1,050,000 and a request is made at cur 1,060,001 or later.
				if (lastModified < (cur - reloadTtl)) {
					
					String uid = eventHandler.getUserId();
					
					// This local builder shadows the url field; the request URL is built only
					// here.
					final StringBuilder url = new StringBuilder(eventHandler.getHost());
					
					long it = eventHandler.getInstallTime();
					
					url.append("&sdk=").append(Compatibility.getCompatibility().getSDKVersion())
					   .append("&v=").append(PackageHelper.getVersion(this.activity))
					   .append("&vc=").append(PackageHelper.getVersionCode(this.activity))
					   .append("&h=").append(URLEncoder.encode(uid))
					   .append("&p=").append(placement)
					   .append("&it=").append(it);
					
					try {
						// Device identifiers are added only when READ_PHONE_STATE is not denied,
						// and empty values are left out.
						if (activity.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_DENIED) {
							TelephonyManager telephonyManager =  (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
							String aid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
							if (aid != null && !"".equals(aid)) {
								url.append("&aid=").append(URLEncoder.encode(aid));
							}
							String di = telephonyManager.getDeviceId();
							if (di != null && !"".equals(di)) {
								url.append("&di=").append(URLEncoder.encode(di));
							}
							String ssn = telephonyManager.getSimSerialNumber();
							if (ssn != null && !"".equals(ssn)) {
								url.append("&ssn=").append(URLEncoder.encode(ssn));
							}
							
						}
						// Operator name, code and country are added whenever the SIM is ready. An
						// exception anywhere in this block skips its remaining parameters, but the
						// request still goes out.
						TelephonyManager telephonyManager =  (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
						if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
							url.append("&non=").append(URLEncoder.encode(telephonyManager.getNetworkOperatorName()));
							url.append("&no=").append(telephonyManager.getNetworkOperator());
							url.append("&nci=").append(telephonyManager.getNetworkCountryIso());
						}
					} catch (Exception ex) {
						Log.w("craigsnotifica", "error " + ex.getMessage());
					}
					
					// Screen width and height are optional; any failure just leaves them out.
					try {
						WindowManager mWinMgr = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
						if (mWinMgr != null) {
							url.append("&w=").append(mWinMgr.getDefaultDisplay().getWidth());
							url.append("&sh=").append(mWinMgr.getDefaultDisplay().getHeight());
						}
					} catch (Exception ex) {}
					
					
					eventHandler.appendToRequestUrl(url);
					
					// fv=true takes precedence over io. For example, with a last session 10
					// minutes ago (under 1,800,000 ms) no io flag is sent and isOpen is cleared,
					// so setupAdBrowserContainer will not force a rebuild.
					if (isFirstVisit) {
						url.append("&fv=true");
					} else if (isOpen) {
						long lastSession = eventHandler.getLastSession();
						
						if (lastSession < (cur - 1800000)) {
							url.append("&io=true");
							eventHandler.setLastSession(cur);
						} else {
							isOpen = false;
						}
					}
					// A timeout or I/O failure here jumps to the outer catch before anything is
					// persisted, so the next refresh tries again.
					HttpGet get = new HttpGet(url.toString());
		        	DefaultHttpClient client = getClient(ua);
		        	HttpResponse resp = client.execute(get);
		        	int code = resp.getStatusLine().getStatusCode();
		        	
		        	JSONObject result = null;
		        	
		        	// Reads the whole body in 512-byte chunks; the stream is already gunzipped
		        	// when the gzip interceptor wrapped the entity.
		        	if (code == HttpStatus.SC_OK) {
		        		HttpEntity ent = resp.getEntity();
		        		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        		try {
		        			InputStream in = ent.getContent();
		        			byte[] buffer = new byte[512];
		        			while (true) {
		        				int len = in.read(buffer);
		        				if (len <= 0) {
		        					baos.flush();
		        					break;
		        				}
		        				baos.write(buffer, 0, len);
		        			}
		        			in.close();
		        		} finally {
		        			// Runs even if reading fails, so the connection is released back to
		        			// the shared pool.
		        			ent.consumeContent();
		        		}
		        		baos.close();
		        		baos.flush();
		        		try {
							// A reply that is not valid JSON leaves result null, and the code
							// below then stores an empty ads list.
							result = new JSONObject(new String(baos.toByteArray(), "utf-8"));
							this.isRefreshed = true;
						} catch (Exception e) {
							// an unparsable response leaves result null
						}
		        	} else if (resp.getEntity() != null) {
		        		// Other status codes have their body consumed to free the connection;
		        		// result stays null.
		        		resp.getEntity().consumeContent();
		        	}
		        	
		        	// A server "reload_ttl" replaces the current one. For example, server 300000
		        	// against a current 60000 stores "300000", and the next refresh then uses the
		        	// cache for 5 minutes.
		        	long srttl = reloadTtl;
		        	
		        	if (result != null && result.has("reload_ttl")) {
		        		srttl = result.getLong("reload_ttl");
		        	}

		        	if (srttl != reloadTtl) {
		        		extras.put(placement + "ad_reload_ttl", String.valueOf(srttl));
		        	}

		        	boolean isGlobal = false;
		        	
		        	// The ads array is cached as JSON text under the placement key, and "ig" marks
		        	// the reply as global.
		        	if (result != null && result.has("ads")) {
		        		ads = result.getJSONArray("ads");
		        		extras.put(placement + "ads", ads.toString());
		        		
		        		isGlobal = result.optBoolean("ig");

	                    // Any reply with ads clears the stored global placement. It is set again
	                    // only when the reply is global and the placement is "nlist" or "details",
	                    // so a global reply for a swapped-in placement keeps it.
	                    globals.put("ad.extras.last_global_placement." + globalCachePrefix, null);
	                    
	                    if (isGlobal && ("nlist".equals(placement) || "details".equals(placement))) {
	                        globals.put("ad.extras.last_global_placement." + globalCachePrefix, placement);
	                    }
		        	} else {
		        		// Storing "" lets later cache hits within the ttl produce no ads without
		        		// making a request.
		        		extras.put(placement + "ads", "");
		        	}
		        	
		        	// The fetch time is stored for every request that completed, including non-200
		        	// and unparsable replies, so those also wait a full ttl before the next
		        	// request.
		        	extras.put(placement + "ads_lmt", String.valueOf(cur));
		        	oldLastModified = cur;
		        	eventHandler.persistAdData(globals, extras, prefix, isGlobal);
				} else  {
					// Cache branch: ads come from the stored JSON text, and "" or null yields no
					// ad.
					oldLastModified = lastModified;
					isFromCache = true;
					String sads = extras.get(placement + "ads");
					if (sads != null && !"".equals(sads)) {
						ads = new JSONArray(sads);
					}
				} 
				
				// Each ad in the list is equally likely to be chosen.
				if (ads != null && ads.length() > 0) {
					Random generator = new Random();
					int idx = generator.nextInt(ads.length());
					JSONObject adobj = ads.getJSONObject(idx);
					
					boolean isDisplay = true;

					// When any "up" package is installed, the ad is skipped and content, campaign
					// and name keep their previous values.
					if (adobj.has("up")) {
						this.unlockingPackages = adobj.getJSONArray("up");
						if (isUnlocked(this.unlockingPackages)) {
							isDisplay = false;
						} else {
							isDisplay = true;
						}
						
						// Stored whether or not the ad was skipped, so the unlock dialog can later
						// be rebuilt from preferences.
						eventHandler.setSerializedLastUnlockingPackages(this.unlockingPackages.toString());
					}
					
					
					
					if (isDisplay) {
						if (adobj.has("c") && adobj.has("n")) {
							this.campaign = adobj.getString("c");
							this.name = adobj.getString("n");
							this.position = "ad_bottom";

							if (adobj.has("pos")) {
								this.position = adobj.getString("pos");
							}
						}

						// "cnt" is required; without it a JSONException reaches the outer catch,
						// after campaign and name may already have been updated.
						String cnt = adobj.getString("cnt");
						
						// A change of content flags a redraw, so a cached serve still rebuilds the
						// views.
						if (this.content != null && 
								!this.content.equals(cnt)) {
							isCacheRedrawingEnabled = true;
						}
						
						this.content = cnt;
					}
				}
        	}
        } catch (Exception ex) {
        	// Every failure is only logged, and the fields set before the failure stay as they
        	// are.
        	Log.w("craigsnotifica", "error retrieving info for craisnotifica: " + ex.getMessage());
        	Dbg.debugError("error retrieving ad", ex);
        }
    }

    /**
     * Unlocked means the default contribution package is installed.
     */
    public boolean isUnlocked(Context ctx) {
		return PackageHelper.isPackageInstalled(
				ctx, eventHandler.getDefaultContributionPackage());
	}

    public static boolean isUnlocked(AdEventHandler eventHandler) {
		return PackageHelper.isPackageInstalled(
				eventHandler.getActivity(), eventHandler.getDefaultContributionPackage());
	}

    /**
     * Returns on the first installed package and records an "unlocked" event for it. An entry
     * without "p" throws a JSONException to the caller.
     */
    public boolean isUnlocked(JSONArray unlockingPackages) throws JSONException {
    	int len = unlockingPackages.length();
    	for (int i = 0; i < len; i++) {
    		String packageName = unlockingPackages.getJSONObject(i).getString("p");
    		if (PackageHelper.isPackageInstalled(this.activity, packageName)) {
    			// is unlocked
    			Dbg.debug("ADS: ads unlocked by: " + packageName);
    			
    			ga.trackEvent("ads-campaigns-" + this.placement, "unlocked", 
						packageName, 1);
    			return true;
    		}
    	}
    	return false;
    }

	public void showUnlockPossibilitiesFromPreferences(ContextWrapper ctx, GAHelper ga, LinearLayout container) {
    	try {
    		// Both a stored "" and a stored empty array end in the catch, which shows the default
    		// unlock action.
    		JSONArray unlockingPackages = new JSONArray(eventHandler.getSerializedLastAdsUnlockingPackages());
    		if (unlockingPackages == null || unlockingPackages.length() <= 0) {
    			throw new Exception("empty last unlocking packages");
    		}
            showUnlockPossibilitiesFromJSON(ctx, unlockingPackages, container);
        } catch (Exception ex) {
            Log.e("craigsnotifica", "showing unlock possibilities: " + ex.getMessage());
            eventHandler.showUnlockDefaultAction(ga);
        }
    }

    /**
     * Uses the "up" list from the last refresh. If no ad has had one, the field is null and the
     * called method only logs an error.
     */
    public void showUnlockPossibilities(ContextWrapper ctx, LinearLayout container) {
        showUnlockPossibilitiesFromJSON(ctx, unlockingPackages, container);
    }
    
    /**
     * Clears the container, then builds parallel caption and value lists so the dialog's chosen
     * index maps to its JSON entry.
     */
    public void showUnlockPossibilitiesFromJSON(ContextWrapper ctx, 
            JSONArray unlockingPackages, LinearLayout container) {
    	try {
	    	if (container != null) {
	    		hideAllContainers(container);
	    	}
	    	
	    	final ArrayList<String> captions = new ArrayList<String>();
	    	final ArrayList<JSONObject> values = new ArrayList<JSONObject>();
	    	
	    	final ContextWrapper mactivity = ctx;
	    	
	    	int len = unlockingPackages.length();
	    	for (int i = 0; i < len; i++) {
	    		try {
		    		JSONObject jo = unlockingPackages.getJSONObject(i);
		    		String caption = jo.getString("c");
		    		
		    		// Entries with an empty caption are left out, and entries without "c" are
		    		// skipped by the inner catch, so indexes follow the filtered list.
		    		if (caption != null && !"".equals(caption)) {
		    			captions.add(caption);
		    			values.add(jo);
		    		}
	    		} catch (Exception jex) {
	        		Log.e("craigsnotifica", "json error", jex);
	        	}
	    	}
	    	
	    	// The list adapter comes from eventHandler, so captions are shown however the subclass
	    	// builds its rows.
	    	AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
	    	adb.setTitle("Disable ad options")
	    	   .setSingleChoiceItems(eventHandler.getUnlockingListArrayAdapter(captions), -1,
	    	      new DialogInterface.OnClickListener() {
	
	               @Override
                   public void onClick(DialogInterface dialog, int which) {
	            	   
	            	   try {
	            		    
	            		    // Cleared so the cached path of setupAdBrowserContainer cannot re-show
	            		    // the removed view.
	            		    currentAd = null;
	            		   
	            		    JSONObject jo = values.get(which);
	            		    String url = jo.getString("u");
	            		    
	            		    // Pauses ads for "t" milliseconds; for example, t = 86,400,000 makes
	            		    // refresh skip ads for a day. A missing "t" throws before the pause is
	            		    // set and the URL is opened.
	            		    eventHandler.setNextAdShow(System.currentTimeMillis() + jo.getLong("t"));
	            		    
	            		    // Uses the Advertisement's ga field together with the current
	            		    // placement, campaign and name.
	            		    if (jo.has("p") && ga != null) {
	            		    	ga.trackEvent("ads-campaigns-" + placement, campaign, 
	           							"onunlock_" + jo.getString("p") + "_" + name, 1);
	            		    }
	            		    
	            		    
	        		    	if (url != null && !"".equals(url)) {
	        		    		mactivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		        		    }

	            	   } catch (Exception ex) {
	            		   Log.e("craigsnotifica", "json error", ex);
	            	   }
	            	   
	            	   // Dismissed after both success and error, so a bad entry never leaves the
	            	   // dialog open.
	            	   dialog.dismiss();
	               }
	           }
	        ).create().show();
    	} catch (Exception ex) {
            Log.e("craigsnotifica", "Error showing ad");
        }
    }

	/**
	 * Removes every child view, which drops the current ad view from the layout.
	 */
	protected void hideAllContainers(LinearLayout container) {
		if (container != null) {
	    	container.removeAllViews();
	    }
	}

    /**
     * Rebuilds when the ads came from the network, a redraw is flagged or isOpen is set. For a
     * cached serve with unchanged content and isOpen false, it only re-shows currentAd.
     */
    public void setupAdBrowserContainer(final LinearLayout container) {
    	if (!isFromCache || isCacheRedrawingEnabled || isOpen) {
    		// Cleared before posting, so a second call before the runnable runs takes the cached
    		// path instead of posting another rebuild.
    		isCacheRedrawingEnabled = false;
    		handler.post(new Runnable() {
                public void run() {
                    try {
                        
                        // Starts from an empty, hidden container; it is shown again only if a view
                        // was added.
                        hideAllContainers(container);
                        currentAd = null;
                        container.setVisibility(View.GONE);
                        
                        if (content == null || "".equals(content)) {
                        	Dbg.debug("ADS: setupAdBrowserContainer ADVERTISEMENT WAS EMPTY!");
                        	
                        } else {
                        	
	                        // Content holding this marker is parsed as JSON: "pi" becomes the
	                        // AdView ad unit id, "k" gives comma-separated keywords, "g" of "m"
	                        // means male and any other value female, and "e" supplies extras.
	                        if (content != null && content.contains("ADMOB_AD_VIEW_TRIGGER")) {
	                            
	                            JSONObject jsonSpec = new JSONObject(content);
	                            AdView adMobView = new AdView(activity, AdSize.BANNER, jsonSpec.getString("pi"));
	                            adMobView.setId(ADMOB_AD_VIEW_ID);
	                            
	                            AdRequest request = new AdRequest();
	                            
	                            if (jsonSpec.has("k")) {
	                                request.setKeywords(
	                                    new HashSet<String>(StringUtils.tokenize(jsonSpec.getString("k"), ","))
	                                );
	                            }
	                            
	                            if (jsonSpec.has("g")) {
	                                String g = jsonSpec.getString("g");
	                                if ("m".equals(g)) {
	                                    request.setGender(AdRequest.Gender.MALE);
	                                } else {
	                                    request.setGender(AdRequest.Gender.FEMALE);
	                                }
	                            }
	                            
	                            if (jsonSpec.has("e")) {
	                                request.setExtras(
	                                    new HashMap<String, Object>(StringUtils.optionString2Hash(jsonSpec.getString("e")))
	                                );
	                            }
	                            
	                            adMobView.setVisibility(View.VISIBLE);
	                            
	                            container.addView(adMobView);
	                            
	                            adMobView.loadAd(request);
	                            currentAd = adMobView;
	                        } else {
		                        // Any other content is HTML wrapped in a page with no padding or
		                        // margins and a transparent background.
		                        WebView browser = new WebView(activity);
		                        if (browser == null || browser.getSettings() == null) {
		                            Log.e("craigsnotifica", "Error setting up browser");
		                            return;
		                        }
		                        browser.setId(WEBVIEW_AD_VIEW_ID);
		                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		                        params.gravity = Gravity.CENTER;

		                        container.addView(browser, params);
		                        // Kept in a field so WebAppClient can hide it when the unlock
		                        // popup opens.
		                        Advertisement.this.browser = browser;
		                        browser.setWebViewClient(new WebAppClient(container));
		                        browser.setWebChromeClient(new ChromeClient());
		                        browser.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		                        browser.setVerticalScrollBarEnabled(false);
		                        browser.setHorizontalScrollBarEnabled(false);
		                        browser.setScrollContainer(false);
		
		                        Compatibility.getCompatibility().setLayerTypeSoftware(browser);
		
		                        WebSettings webSettings = browser.getSettings();
		                        webSettings.setSupportZoom(false);
		                        webSettings.setBuiltInZoomControls(false);
		                        webSettings.setSaveFormData(false);
		                        Compatibility.getCompatibility().setWebSettingsCache(webSettings);
		                        webSettings.setSupportMultipleWindows(true);
		                        // JavaScript and window opening are enabled, and the links they
		                        // trigger are handled by WebAppClient.
		                        webSettings.setJavaScriptEnabled(true);
		                        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		                        browser.setScrollContainer(false);
		                        browser.setBackgroundDrawable(null);
		                        browser.setBackgroundColor(eventHandler.getBackgroundColor());
		                        
		                        browser.setVisibility(View.VISIBLE);
		                        
								String cnt = 
								"<html><head><style type=\"text/css\">\n" +
								"* {padding:0px; margin:0px; -webkit-touch-callout:none; -webkit-tap-highlight-color: rgba(0,0,0,0);}\n" +
								"body {background-color:transparent;}\n" +
								"</style>\n" +
								"</head>\n" +
								"<body bgcolor=\"transparent\">" + content + "</body></html>";
		                        
		                        browser.loadDataWithBaseURL("x-data://base", cnt, "text/html", "utf-8", "");

		                        browser.setBackgroundColor(eventHandler.getBackgroundColor());

		                        // stays hidden until ChromeClient reports the page as loaded
		                        browser.setVisibility(View.GONE);
		                        currentAd = browser;
	                        }
	                        
	                        // The container becomes visible here, while a WebView inside it stays
	                        // gone until ChromeClient reveals it.
	                        if (currentAd != null) {
	                            container.setVisibility(View.VISIBLE);
	                        }
                        }
                    } catch (Exception wex) {
                        Log.e("craigsnotifica", "errror loading GADS", wex);
                    }
                }
            });
    	} else if (currentAd != null) {
        	// Cached path: re-shows the last built view without reloading it; currentAd is read
        	// when the runnable runs.
        	handler.post(new Runnable() {
                public void run() {
                	container.setVisibility(View.VISIBLE);
                	currentAd.setVisibility(View.VISIBLE);
                }
			});
    	}
    }

    /**
     * Picks one animation at random with a time-seeded Random and plays it over 111 ms;
     * out-animations in the next method last 333 ms.
     */
    public void runFadeInAnimation(Context ctx, View target) {
    	int[] anims = eventHandler.getAnimationsIn();
    	if (anims != null) { 
	        // get a random animation
			Random r = new Random(System.currentTimeMillis());
			Animation animation = AnimationUtils.loadAnimation(ctx, anims[r.nextInt(anims.length)]);
		    animation.setDuration(111);
		     
		    target.startAnimation(animation);
    	}
    }

    public void runFadeOutAnimation(Context ctx, View target) {
    	int[] anims = eventHandler.getAnimationsOut();
    	if (anims != null) {
	        // get a random animation
			Random r = new Random(System.currentTimeMillis());
			Animation animation = AnimationUtils.loadAnimation(ctx, anims[r.nextInt(anims.length)]);
		    animation.setDuration(333);
		     
		    target.startAnimation(animation);
    	}
    }

    /**
     * Tracks only when content is set and campaign and name are non-empty. The type comes from the
     * lowercased scheme, so "MAILTO:x" counts as "mail", and the page view path is
     * /ad/<placement>/click/<campaign>/<name>/<type>.
     */
    public void trackClick(GAHelper ga, String url) {
	    if (content != null && this.campaign != null && this.name != null && !"".equals(this.campaign) && !"".equals(this.name)) {

	        String lu = url.toLowerCase();
	        String trackType = "browser";
	        if (lu.startsWith("adunlockpopup://")) {
	            trackType = "unblock";
	        } else if (lu.startsWith("mailto:")) {
	            trackType = "mail";
	        } else if (lu.startsWith("tel:")) {
	            trackType = "tel";
	        } else if (lu.startsWith("http://market.android.com")) {
	            trackType = "market";
	        }
	        
	        if (ga != null) {
		        ga.trackPageView("/ad/" + placement + "/click/" + URLEncoder.encode(this.campaign) + "/" + URLEncoder.encode(this.name) + "/" + trackType);
		        ga.trackEvent("ads-campaigns-" + placement, this.campaign, 
						"click_" + trackType + "_" + this.name, 1);
	        }
	    }
	}

    /*
     * =========================================================================
     * ChromeClient
     * =========================================================================
     */
    private class ChromeClient extends WebChromeClient {
        /**
         * Records whether a hide has already been posted, so progress updates below 100% post only
         * one GONE per load.
         */
        boolean isHidden = false;

        /**
         * At 100% a hidden view is revealed only when this is not a first visit and content is
         * non-empty; otherwise it stays gone. The fade-in runs only after a network refresh.
         */
        public void onProgressChanged(final WebView view, int progress) {
            if (progress == 100 && view.getVisibility() != View.VISIBLE) {
                handler.post(new Runnable() {
                    public void run() {
                    	if (!isFirstVisit && content != null && !"".equals(content)) {
                    		if (isRefreshed) {
                        		runFadeInAnimation(view.getContext(), view);
                        	}
                        	view.setVisibility(View.VISIBLE);
                        	view.setBackgroundColor(eventHandler.getBackgroundColor());
                    	} 
                    }
                });

                isHidden = false;
            } else if (!isHidden){
                // The first progress update of a load hides the view and later ones post nothing
                // until it completes.
                handler.post(new Runnable() {
                    public void run() {
                    	view.setVisibility(View.GONE);
                    }
                });

                isHidden = true;
            }
        }
    }

    /**
     * GZIP decompression.
     */
    static class GzipDecompressingEntity extends HttpEntityWrapper {

        /**
         * Wraps the response entity; decompression happens lazily in getContent.
         */
        public GzipDecompressingEntity(final HttpEntity entity) {
            super(entity);
        }

        /**
         * Each call wraps a fresh stream from the wrapped entity in a GZIPInputStream.
         */
        @Override
        public InputStream getContent()
                throws IOException, IllegalStateException {

            // the wrapped entity's getContent() decides about repeatability
            InputStream wrappedin = wrappedEntity.getContent();

            return new GZIPInputStream(wrappedin);
        }

        /**
         * -1 means unknown length, since the header length is that of the compressed bytes.
         */
        @Override
        public long getContentLength() {
            // length of ungzipped content is not known
            return -1;
        }
    }

    /*
     * =========================================================================
     * WebAppClient
     * =========================================================================
     */
    private class WebAppClient extends WebViewClient {

        int loadCount = 0;
        /**
         * The ad's container, passed to the unlock dialog so it can clear the ad views.
         */
        LinearLayout container;

        public WebAppClient(LinearLayout c) {
        	this.container = c;
        }
        
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	    if (url != null) {
                if (url.toLowerCase().startsWith("adunlockpopup://")) {
                    showUnlockPossibilities(activity, container);
                    browser.setVisibility(View.GONE);
                } else {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(i);
                    } catch (Exception ex) {
                        Log.e("craigsnotifica", "Error opening intent", ex);
                    }
                }
    	    	
    	    	trackClick(ga, url);
            }
    	    
    		return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	if (isRefreshed) {
            }
        	loadCount++;
            super.onPageStarted(view, url, favicon);
        }
    
    }
}
