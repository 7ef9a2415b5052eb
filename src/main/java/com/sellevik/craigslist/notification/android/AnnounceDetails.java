/*
 * Shows one stored listing inside a WebView running a bundled details page. The user can step to
 * the listing above or below it and can favorite, delete, share or flag it. setupBrowserTask loads
 * the page and starts upOrDown("load"), which reads the listing and its notification from the
 * database on a worker thread. It then posts reloadPaint, whose paint thread pushes title and body
 * through loadDetails and queues DownloadExtraTask and synchronousPaintAd on the main thread.
 * Content reaches the page only as javascript: calls to setAndExecute, made after
 * hasSetupBrowserLoaded is set or a 5-second wait runs out. Fields such as announce, notification,
 * email, map and replyCaptcha are written by worker threads and read on the UI thread.
 */
package com.sellevik.craigslist.notification.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sellevik.android.helper.Advertisement;
import com.sellevik.android.helper.AnimationHelper;
import com.sellevik.android.helper.Compatibility;
import com.sellevik.android.helper.Dbg;
import com.sellevik.android.helper.DialogHelper;
import com.sellevik.android.helper.GAHelper;
import com.sellevik.android.helper.ScreenNotPausedHandler;
import com.sellevik.android.helper.StringUtils;
import com.sellevik.android.helper.WebViewHelper;
import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Announce;
import com.sellevik.craigslist.notification.android.models.Notification;
import com.sellevik.craigslist.notification.android.service.BatchCheckedService;
import com.sellevik.craigslist.notification.android.service.NetworkChangeReceiver;
import com.sellevik.craigslist.notification.android.utils.HttpHelper;
import com.sellevik.craigslist.notification.android.utils.PreferencesHelper;
import com.sellevik.rss.RssCrawler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class AnnounceDetails extends BaseActivity {
	/**
	 * Matches the opening of each img tag, with any spaces after it. The scraped body rewrites
	 * each match so that loading the image calls jb.update(1).
	 */
	final static Pattern IMG_START = Pattern.compile("<img\\s*");
	/**
	 * Group 1 captures the text between "Date:" after an hr tag and the next br tag. sdf parses it
	 * only when the stored listing has no date.
	 */
	final static Pattern DATE_START = Pattern.compile("<hr>\\s*Date:(.*)<br>");
	/**
	 * Marks where the post's own text starts. The body substring begins right after this marker.
	 */
	final static String BODY_START = "<div id=\"userbody\">";
	/**
	 * The blurbs list is cut through the first closing list tag after its start.
	 */
	final static String UL = "</ul>";
	// Script that a post's html may bring (script elements, frames and objects, event handlers but the
	// page's own two, javascript: links), which loadDetails drops: the page's script can reach the jb bridge.
	final static Pattern POST_SCRIPT = Pattern.compile("<script\\b.*?(</script\\s*>|$)|</?(iframe|frame|object|embed)\\b[^>]*>"
			+ "|(?<=[\\s/\"'])on(?!load=\"(jb\\.update\\(1\\)|resizeMe\\(this\\));\")[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]*)"
			+ "|javascript:", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Keyword colors used in turn. With eleven keywords, the eleventh wraps back to "green".
	 */
	final static String[] highlight = new String[]{"green", "purple", "orange", "#137adb", "red", "blue", "aqua", "fuchsia", "maroon", "navy"};
	/**
	 * A word boundary placed after each keyword in keywordHighlight2. Query "bike" then matches
	 * "bike," but not "bikes".
	 */
	public final static String KEYWORDS_SEPARATORS_REGEX = "\\b";
	/**
	 * Placed before each keyword, so a keyword matches only as a whole word.
	 */
	public final static String KEYWORDS_SEPARATORS_REGEX_START = KEYWORDS_SEPARATORS_REGEX;

	/**
	 * Parses the post's date text, such as year-month-day, comma, hour:minute, am/pm marker and
	 * zone, with US month and marker names.
	 */
	protected static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd, h:mmaa z", Locale.US);
	/**
	 * Length added to the end index so the blurbs substring keeps its closing tag.
	 */
	final static int ULL = UL.length();
	/**
	 * The characters StringUtils.tokenize treats as separators between query keywords. They
	 * include whitespace, ASCII punctuation, curly quotes, guillemets, dashes, the ellipsis and
	 * the euro sign.
	 */
	public final static String TOPIC_TOKENIZER_SEPARATORS = " \u201c\u2018\u2019\u201d\u00bb\u00ab`~!@#$\u20ac%^&*()_+-\u2014\u2013=[]\\|}{;'\":,.\u2026/<>?\n\r\f\t";
	/**
	 * One thread, so ad refreshes run one at a time in submission order. onDestroy shuts it down,
	 * and after that refreshAds skips the submit.
	 */
	final ExecutorService adExecutor = Executors.newSingleThreadExecutor();
	/**
	 * The extra download for the listing on screen. paintInBrowserTask destroys it before the next
	 * listing is drawn.
	 */
	DownloadExtraTask actualDownloadExtraTask;
	/**
	 * The thread drawing the current listing. reloadPaintHeavy and onDestroy interrupt it while it
	 * is alive.
	 */
	Thread actualPaintInBrowserTask;
	/**
	 * Set by the please-wait dialog's cancel listener. The captcha callbacks check it and drop
	 * late results.
	 */
	boolean pleaseWaitCanceled = false;
	boolean isLeft = false;
	long announceId;
	/**
	 * Number of listings in the list being paged. When missing from the intent it defaults to 1. A
	 * delete lowers it by one.
	 */
	int count;
	/**
	 * Zero-based index of the shown listing within count. reloadPaint uses it to dim the up and
	 * down buttons.
	 */
	int position;
	int zoomLevel = 3;
	Announce announce;
	AlertDialog connectionErrorDialog;
	String email;
	String map;
	String trackId;
	Notification notification;
	SQLiteDatabase db;
	View loadingContainer;
	
	View toolbar;
	ProgressBar progressBar;
	ProgressBar syncProgress;
	ImageButton btnUp,btnDown, btnSync;
	ImageButton btnEmail, btnFavorite, btnMap,btnDelete;
	TextView goTxt;
	ImageButton go;
	SeekBar zoomSeekBar;
	private WebView browser;
	JavascriptBridge jsBridge;
	Advertisement ad;
	Future<Advertisement> adFuture;
	/**
	 * Becomes true once an ad has been pushed into the page. After that, an ad served from cache
	 * is not painted again.
	 */
	boolean isAdLoaded = false;
	/**
	 * Notification id from the intent. Notification.BYCATEGORY_ID switches paging to the broadcast
	 * lookup and hides delete.
	 */
	long nid;

	GAHelper ga;
	AlertDialog captchaDialog;
	AlertDialog pleaseWaitDialog;
	int loadPageCount = 0;
	/**
	 * Main-looper handler through which worker threads post UI updates. onDestroy sets its
	 * isPaused flag.
	 */
	ScreenNotPausedHandler handler;
	PreferencesHelper prefs;
	JSONArray unlockingPackages;
	/**
	 * Single worker shared by ad painting and the captcha network steps, so those tasks never run
	 * at the same time.
	 */
	ExecutorService tpe = Executors.newSingleThreadExecutor();
	boolean isPaused = false;
	/**
	 * Set by ChromeClient when the details page finishes loading. Every thread that pushes content
	 * polls it through waitForSetupBrowser. onDestroy sets it too, so any waiting thread stops
	 * waiting.
	 */
	boolean hasSetupBrowserLoaded = false;
	/**
	 * Local copy of the listing's favorite state. paintInBrowserTask reads it from the database,
	 * and the star button toggles it.
	 */
	boolean isFavorite;
	
	/**
	 * Reads the listing id, list position, notification id and count from the launching intent,
	 * and saved state overrides all but the notification id. It wires the toolbar buttons and
	 * registers the reply receiver. It ends with setupBrowserTask, which starts the first load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ga = new GAHelper(this, "details");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.announce_details);

		handler = new ScreenNotPausedHandler(Looper.getMainLooper());
		this.db = NotificationSQLiteHelper.getWritableDb(getApplication());
		prefs = new PreferencesHelper(this);

		// Missing extras give id 0. If either lookup then returns null, upOrDown("load") ends in
		// "finish" and closes the screen.
		announceId = getIntent().getLongExtra("announce_id", 0);
		position = getIntent().getIntExtra("position", 0);
		nid = getIntent().getLongExtra("notification_id", 0);
		count = getIntent().getIntExtra("count", 1);
		
		// The saved announceId is the listing the user paged to. Restoring it reopens that listing
		// rather than the one the intent named.
		if(savedInstanceState != null) {
			announceId = savedInstanceState.getLong("announce_id", announceId);
			position = savedInstanceState.getInt("position", position);
			count = savedInstanceState.getInt("count", count);
		}
		browser = (WebView) findViewById(R.id.announce_details_webkit);
		// A long press opens the context menu inflated in onCreateContextMenu, which offers text
		// selection.
		registerForContextMenu(browser);

		toolbar = findViewById(R.id.announce_details_toolbar);
		// Stays hidden until upOrDown first posts a "reload" result.
		toolbar.setVisibility(View.GONE);

		loadingContainer = findViewById(R.id.announce_details_loading);

		go = (ImageButton) findViewById(R.id.announce_details_go_btn);
		go.setOnClickListener(onClickGo);

		btnUp = (ImageButton) findViewById(R.id.announce_details_up_btn);
		btnUp.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				goUp();
			}
		});
		btnDown = (ImageButton) findViewById(R.id.announce_details_down_btn);
		btnDown.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				goDown();
			}
		});

		btnEmail = (ImageButton) findViewById(R.id.announce_details_email);
		btnMap = (ImageButton) findViewById(R.id.announce_details_map);
		btnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// map stays null until DownloadExtraTask scrapes a location, so a click does
				// nothing before then.
				if (map != null) {
					try {
						ga.trackPopupView("map/"+trackId);
						// A geo URI with coordinates 0,0 and an encoded query asks a map app to
						// search for the text. Without such an app, startActivity throws and the
						// toast shows instead.
						Uri uri = Uri.parse("geo:0,0?q=" + URLEncoder.encode(map));
						Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(myIntent);
					} catch (Exception e) {
						Log.e("craigsnotifica", "Error parsing location: ", e);
						Toast.makeText(AnnounceDetails.this, "No map app installed", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		btnDelete = (ImageButton) findViewById(R.id.announce_details_delete_btn);
		
		// Lists opened by category do not offer local deletion.
		if(nid != Notification.BYCATEGORY_ID) {
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The warning dialog's remember and dismiss callbacks both delete the
						// listing. Cancel keeps it.
						DialogHelper.showDismissAble(AnnounceDetails.this,
								"warning_delete_announce",
								"Are you sure?",
								"Deleting this ad from the local cache. Please, click OK if you're sure.",
								new DialogHelper.CustomWarningHandler() {
							
							@Override
							public void onRemember() {
								deleteCurrent();
							}
							
							@Override
							public void onDismiss() {
								deleteCurrent();
							}
							
							@Override
							public void onCancel() {
							}
						});
					} catch (Exception e) {
						Log.e("craigsnotifica", "Error favoriting location: ", e);
					}
				}
			});
		} else {
			btnDelete.setVisibility(View.GONE);
		}
		
		btnFavorite = (ImageButton) findViewById(R.id.announce_details_favorite);
		btnFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// announce is filled by the load worker, so early clicks only show a toast.
					if (announce == null) {
						Toast.makeText(AnnounceDetails.this, "Still loading..", Toast.LENGTH_SHORT).show();
					} else {
						ga.trackClick("favorite");
						// Flips the local flag first. Then it stores the new state without
						// blocking the UI thread and redraws the star from the flag.
						isFavorite = !isFavorite;
						announce.setFavoriteAsync(db, isFavorite);
						setupFavoriteButton();
						if(isFavorite) {
							Toast.makeText(AnnounceDetails.this, "Added to favorites", Toast.LENGTH_SHORT).show();
							ga.trackPopupView("favorite/add/" + trackId);
						} else {
							ga.trackPopupView("favorite/remove/" + trackId);
						}
					}
				} catch (Exception e) {
					Log.e("craigsnotifica", "Error favoriting location: ", e);
				}
			}
		});
		// announce is still null here, so the star shows the state of isFavorite's default, false.
		setupFavoriteButton();
		
		syncProgress = (ProgressBar) findViewById(R.id.announce_details_sync_progress);
		Compatibility.getCompatibility().setLayerTypeSoftware(syncProgress);
		btnSync = (ImageButton) findViewById(R.id.announce_details_sync);
		// When extra data loads by itself the button is not needed. paintInBrowserTask also
		// toggles it and the sync spinner for each listing.
		if (!prefs.isLoadExtraData()) {
			btnSync.setVisibility(View.VISIBLE);
			btnSync.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ga.trackClick("sync");
					actualDownloadExtraTask = new DownloadExtraTask();
					actualDownloadExtraTask.downloadExtra();
				}
			});
		}

		progressBar = (ProgressBar) findViewById(R.id.announce_details_progress);
		Compatibility.getCompatibility().setLayerTypeSoftware(progressBar);
		progressBar.setIndeterminate(false);

		// Receives the replies to the "UPorDOWN" broadcasts sent by getAdjacentByID. onDestroy
		// unregisters it.
		registerReceiver(receiverNextAnnounce, new IntentFilter("UPorDOWNResponse"));

		setupBrowserTask();
	}

	/**
	 * Shuts the screen down in order. Waiters are released and the pause flags set, then open
	 * dialogs are dismissed so none outlives the window. Next, worker threads are interrupted, the
	 * executors stopped and the WebView destroyed. The receiver and the database go last.
	 */
	@Override
	protected void onDestroy() {
		// Setting this ends any waitForSetupBrowser loop at once instead of letting it sleep out
		// its 5 seconds.
		hasSetupBrowserLoaded = true;
		handler.isPaused = true;
		isPaused = true;
		if (connectionErrorDialog != null && connectionErrorDialog.isShowing()) {
			connectionErrorDialog.dismiss();
		}
		if(pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
			pleaseWaitDialog.dismiss();
		}
		if(captchaDialog != null && captchaDialog.isShowing()) {
			captchaDialog.dismiss();
		}
		try {
			if(actualPaintInBrowserTask != null && actualPaintInBrowserTask.isAlive() ) {
				actualPaintInBrowserTask.interrupt();
			}
			Log.d("craigsnotifica", "closing details");
			if (actualDownloadExtraTask != null) {
				actualDownloadExtraTask.destroy();
				actualDownloadExtraTask = null;
			}
			adExecutor.shutdownNow();
			// shutdown refuses new mark-as-read tasks but still runs one already queued.
			setAllAsReadExecutor.shutdown();
			
			if (!tpe.isShutdown() && !tpe.isTerminated()) {
				tpe.shutdownNow();
			}

			if(isUpOrDownRunning()) {
				upOrDownThread.interrupt();
			}
			
			// Other threads check browser for null before touching it, so clearing it stops their
			// later page updates.
			if (browser != null) {
				browser.destroy();
				browser = null;
			}
		} catch (Exception e) {
			Log.e("craigsnotifica", "Error closing actualDownloadExtraTask:", e);
		}
		ga.destroy();

		unregisterReceiver(receiverNextAnnounce);
		NotificationSQLiteHelper.close(db);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// openCaptchaPopup does nothing while this is true.
		isPaused = false;
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		isPaused = true;
		super.onPause();
	}
	
	/**
	 * Shows an indeterminate, cancelable progress dialog. The flag is cleared first so a cancel
	 * from an earlier dialog does not suppress the new request.
	 */
	public void showPleaseWaitDialog(final String lblInitial, final String lblTitle) {
		pleaseWaitCanceled = false;
		pleaseWaitDialog = ProgressDialog.show(AnnounceDetails.this, lblInitial, lblTitle, true, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pleaseWaitCanceled = true;
			}
		});
		pleaseWaitDialog.show();
	}

	/**
	 * Saves the listing, position and count the user has paged to, which onCreate restores.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(outState != null) {
			outState.putLong("announce_id", announceId);
			outState.putInt("position", position);
			outState.putInt("count", count);
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Clears the previous ad, then builds and refreshes a new Advertisement on adExecutor.
	 * synchronousPaintAd later collects it through adFuture.get. The submit is skipped once the
	 * executor is shut down.
	 */
	protected void refreshAds() {
		try {
			if(!adExecutor.isShutdown()) {
				ad = null;
				adFuture = adExecutor.submit(new Callable<Advertisement>() {
					@Override
					public Advertisement call() throws Exception {
						Advertisement ad = new Advertisement(AnnounceDetails.this, ga, null, new CraigslistAdEventHandler(AnnounceDetails.this, notification, announce));
						ad.refresh("details", WebViewHelper.getUserAgentString(AnnounceDetails.this), "nonsdkable");
						return ad;
					}
				});
			}
		} catch (Exception e) {
			Log.e("craigsnotifica", "Error refreshing ad", e);
		}
	}

	/**
	 * On tpe, blocks until the pending ad is ready. It then waits for the page and pushes the ad
	 * content into the slot the ad names, "ad_bottom" when it names none.
	 */
	protected void synchronousPaintAd() {
		try {
			// Only logs. A submit to a shut-down executor throws, and the outer catch logs that.
			if (tpe.isShutdown()) {
				Log.w("craigsnotifica", "synchronousPaintAd was shutdown");
			}

			tpe.submit(new Runnable() {
				@Override
				public void run() {
					try {

						// get blocks this tpe thread until the refresh on adExecutor finishes.
						if (adFuture != null && !adFuture.isCancelled()) {
							ad = adFuture.get();
						}
						// A cached ad is skipped only after some ad has already been painted. The
						// first ad is painted even when it comes from cache.
						if (ad.isFromCache && isAdLoaded) {
							Dbg.debug("DETAILS AD FROM CACHE");
						} else if (ad != null && !"".equals(ad.content) && ad.content != null) {
							String pos = ad.position;
							if (pos == null || pos.equals("")) {
								pos = "ad_bottom";
							}

							// JSONArray.toString quotes and escapes the content so it can sit
							// inside the JavaScript call. For example, say "hi" becomes ["say
							// \"hi\""].
							JSONArray ja = new JSONArray();
							ja.put(ad.content);
							
							waitForSetupBrowser();
							final String cpos = pos;

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									isAdLoaded = true;
									
									if(browser != null) {
										// The position string goes into single quotes as it is.
										browser.loadUrl("javascript:setAndExecute(['" + cpos + "'], " + ja.toString() + ")");
									}
								}
							});
						} else {
							Dbg.debug("DETAILS AD FROM CACHE");
						}
					} catch (Exception e) {
						Dbg.debugError("error loading ad", e);
					}
				}
			});
		} catch (Exception e) {
			Log.e("craigsnotifica", "Error painting ad", e);
		}
	}

	/**
	 * Runs on the upOrDown worker before a new listing is painted. It interrupts a paint thread
	 * that is still running and stops the page load it started.
	 */
	protected void reloadPaintHeavy() {
		if(actualPaintInBrowserTask != null && actualPaintInBrowserTask.isAlive()) {
			actualPaintInBrowserTask.interrupt();
			browser.stopLoading();
		}
	}
	
	/**
	 * Setting alpha to 50 out of 255 dims a button at either end of the list. For example, with
	 * count 5, position 0 dims up and position 4 dims down.
	 */
	protected void reloadPaint() {
		try {
			if (position < 1) {
				btnUp.setAlpha(50);
			} else {
				btnUp.setAlpha(255);
			}
			if (position >= count - 1) {
				btnDown.setAlpha(50);
			} else {
				btnDown.setAlpha(255);
			}
			paintInBrowserTask();
		} catch (Exception e) {
			Log.e("craigsnotifica", "Error reload paint: ", e);
		}
	}

	/**
	 * Both loading-container helpers change visibility and run a 500 ms fade through
	 * AnimationHelper.
	 */
	protected void showLoadingContainer() {
		loadingContainer.setVisibility(View.VISIBLE);
		AnimationHelper.runFadeInAnimationOn(this, loadingContainer, 500);
	}

	protected void hideLoadingContainer() {
		loadingContainer.setVisibility(View.GONE);
		AnimationHelper.runFadeOutAnimationOn(this, loadingContainer, 500);
	}
	
	/**
	 * The volume keys page through listings. handled stays true for them, so the key is consumed.
	 * Back and all other keys go to the default handling, and so does any key whose handling
	 * throws.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		try {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				handled = super.onKeyDown(keyCode, event);
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				ga.trackClick("volume-down");
				goDown();
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				ga.trackClick("volume-up");
				goUp();
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		} catch (Exception e) {
			Log.e("craigsnotifica", "error " + keyCode, e);
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	/**
	 * Runs one action on a new thread and posts its outcome to the main thread. "load" reads the
	 * listing, "up" and "down" move to the neighbour, and "delete" shows the next older listing
	 * and deletes the current one. The outcome is a result string: "reload", "finish", "close",
	 * "failed", or a message shown as a toast.
	 */
	protected void upOrDown(final String action) {
		upOrDownThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays "failed" whenever an exception skips the assignments, so the user sees the
				// retry toast.
				String result = "failed";
				try {
					// Each lookup runs only for a field still null, and the result is "reload"
					// only when both are found.
					if ("load".equals(action)) {
						if (announce == null) {
							announce = Announce.getById(announceId, db);
						}
						
						if (notification == null) {
							notification = Notification.getById(nid, db);
						}
						
						if (notification != null && announce != null) {
							result = "reload";
						} else {
							result = "finish";
						}
						// Every action except delete refreshes the ad, so the ad can target the
						// new listing and notification.
						refreshAds();
					} else if ("up".equals(action)) {
						Announce tmp;
						// Ordinary lists move by date in the local database, and up means the
						// newer listing. Category lists ask another component through a broadcast,
						// passing the post's real id parsed from its URL.
						if(announce.notificationId != Notification.BYCATEGORY_ID) {
							tmp = Announce.getNewerByDate(notification.id, announce.date, db);
						} else {
							tmp = getAdjacentByID(notification.id, announce.id, Announce.getAnnounceRealId(announce.url), action);
						}
						if (tmp != null) {
							announce = tmp;
							announceId = announce.id;
							isLeft = true;
							position--;
							result = "reload";
							// Stops the previous listing's paint thread before the "reload" result
							// starts a new one.
							reloadPaintHeavy();
						} else {
							ga.trackClick("up-finish");
							result = "no newer element";
						}
						
						refreshAds();
					} else if ("down".equals(action)) {
						Announce tmp;
						if(notification.id != Notification.BYCATEGORY_ID) {
							tmp = Announce.getOlderByDate(notification.id, announce.date, db);
						} else {
							tmp = getAdjacentByID(notification.id, announce.id, Announce.getAnnounceRealId(announce.url), action);
						}
						if (tmp != null) {
							announce = tmp;
							announceId = announce.id;
							isLeft = false;
							position++;
							result = "reload";
							reloadPaintHeavy();
						} else {
							ga.trackClick("down-finish");
							result = "no older element";
						}
						
						refreshAds();
					} else if("delete".equals(action)) {
						HashSet<String> urls = new HashSet<String>();
						urls.add(announce.url);
						// showNext
						Announce tmp = Announce.getOlderByDate(announce.notificationId, announce.date, db);
						
						if (tmp != null) {
							announce = tmp;
							announceId = announce.id;
							isLeft = false;
							count--;
							result = "reload";
							reloadPaintHeavy();
						} else {
							result = "close";
						}
						
						HashSet<Long> nids = new HashSet<Long>();
						nids.add(notification.id);
						// The delete itself is handed to BatchCheckedService with this listing's
						// URL and the notification id, after the next listing has been chosen.
						BatchCheckedService.execute(AnnounceDetails.this, urls, nids, BatchCheckedService.DELETE);
					}
				} catch (Exception e) {
					Log.e("craigsnotifica", "error going up or down: " + e.getMessage(), e);
				}
				// The posted runnable runs on the main thread, where the views may be touched.
				final String res = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// browser is null after onDestroy, so a result arriving after the screen
						// closed changes nothing.
						if(AnnounceDetails.this != null && AnnounceDetails.this.browser != null) {
							if("close".equals(res)) {
								AnnounceDetails.this.finish();
							} else if ("reload".equals(res)) {
								reloadPaint();
								toolbar.setVisibility(View.VISIBLE);
							} else if("failed".equals(res)) {
								Toast.makeText(AnnounceDetails.this, "Failed to change ad, please retry", Toast.LENGTH_SHORT).show();
							} else if("finish".equals(res)) {
								Toast.makeText(AnnounceDetails.this, "Failed to fetch ad", Toast.LENGTH_SHORT).show();
								AnnounceDetails.this.finish();
							} else {
								Toast.makeText(AnnounceDetails.this, res, Toast.LENGTH_SHORT).show();
							}
							// Each new result shows the page from its top.
							AnnounceDetails.this.browser.scrollTo(0, 0);
						}
					}
				});
			}
		});
		upOrDownThread.start();
	}
	
	/**
	 * Builds a partial Announce from the reply's extras, with an empty body and empty extras. A
	 * missing or negative id means there is no neighbour, and the stored result becomes null.
	 */
	final private BroadcastReceiver receiverNextAnnounce = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Announce ret = new Announce();
			ret.id = intent.getLongExtra("announceid", -1);
			ret.notificationId = intent.getLongExtra("notificationid", -1);
			ret.title = intent.getStringExtra("announcetitle");
			ret.url = intent.getStringExtra("announceurl");
			ret.body = "";
			ret.extras = "";
			if (ret.id >= 0) {
				receivedAnnounce = ret;
			} else {
				receivedAnnounce = null;
			}
			
			// notify must be called while holding the receiver's monitor, the same one
			// getAdjacentByID waits on.
			synchronized (receiverNextAnnounce) {
				Log.i("craigsnotifica", "Received announce" + (ret.title != null ? ret.title : "null"));
				receiverNextAnnounce.notify();
			}
		}
	};
	Thread upOrDownThread;
	Announce receivedAnnounce;
	/**
	 * Broadcasts a request for the listing next to this one and waits up to 1000 ms for
	 * receiverNextAnnounce to answer. It returns null when no answer comes in time.
	 */
	protected Announce getAdjacentByID(long notificationid, long announceid, String realID, String action) {
		final Intent it = new Intent("UPorDOWN");
		it.putExtra("notificationid", notificationid);
		it.putExtra("announcerealid", realID);
		it.putExtra("announceid", announceid);
		it.putExtra("action", action);
		// The monitor is held from clearing the result until wait releases it. The receiver,
		// running on the main thread, cannot store and notify before this thread is waiting, so no
		// reply is lost.
		synchronized (receiverNextAnnounce){
			try {
				receivedAnnounce = null;
				sendBroadcast(it);
				receiverNextAnnounce.wait(1000);
			} catch (InterruptedException e) {
				Log.i("craigsnotifica", "While waiting for next Announce", e);
			}
		}
		return receivedAnnounce;
	}
	
	/**
	 * True while a previous up, down, load or delete thread is still running.
	 */
	public boolean isUpOrDownRunning() {
		return upOrDownThread != null && upOrDownThread.isAlive();
	}
	
	/**
	 * Ignored while another action runs, so quick presses cannot move position twice over the same
	 * listing.
	 */
	public void goUp() {
		try {
			if(!isUpOrDownRunning()) {
				upOrDown("up");
			}
		} catch (Exception e) {
			Log.e("craigsnotifica", "Error going up", e);
		}
	}
	
	public void goDown() {
		try {
			if(!isUpOrDownRunning()) {
				upOrDown("down");
			}
		} catch (Exception e) {
			Log.e("craigsnotifica", "Error going down", e);
		}
	}
	
	/**
	 * Sets up the WebView clients, exposes jsBridge to the page as "jb" and enables JavaScript. It
	 * then loads the bundled details page and starts reading the listing in parallel.
	 */
	public void setupBrowserTask() {
		browser.setVerticalScrollbarOverlay(true);
		browser.setHorizontalFadingEdgeEnabled(true);
		browser.setHorizontalScrollBarEnabled(true);
		browser.setWebChromeClient(new ChromeClient());
		browser.setWebViewClient(new CraigsnotificaWebAppClient());
		jsBridge = new JavascriptBridge();
		// Page scripts can call jb.update, the only method JavascriptBridge declares.
		browser.addJavascriptInterface(jsBridge, "jb");

		WebSettings webSettings = browser.getSettings();
		// Zoom controls are shown only when the screen is in landscape at setup time.
		boolean showZoomControls = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)?true:false;
		Compatibility.getCompatibility().setupZoomControls(webSettings, showZoomControls);
		
		// Matches the ISO-8859-1 default DownloadExtraTask uses to decode post pages.
		webSettings.setDefaultTextEncodingName("iso-8859-1");
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSaveFormData(false);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setJavaScriptEnabled(true);
		Compatibility.getCompatibility().setWebSettingsCache(webSettings);
		
		// Unless the user allows images off wifi, any other network state blocks network images
		// for this WebView.
		if(!prefs.isLoadImagesNonWifi()) {
			String networkState = NetworkChangeReceiver.getNetworkState(this);
			if(!"wifi".equals(networkState)) {
				ga.trackEvent("details", "config", "images-disabled", 1);
				webSettings.setBlockNetworkImage(true);
				Log.w("craigsnotifica", "images disabled for "+networkState);
			}
		}
		
		
		try {
			// The page load and the database read run at the same time. loadDetails waits for the
			// page before calling into it.
			browser.loadUrl("file:///android_asset/details.html");
			upOrDown("load");
		} catch (Exception e) {
			Log.e("craigsnotifica", "Error preparing setup of the browser: ", e);
		}
	}

	/**
	 * Resets the scraped reply path and expired message for the new listing and sets the sync
	 * button or spinner according to the preference. It then draws on a background thread: marks
	 * the listing read, pushes title and body, and builds trackId. Afterwards, on the main thread,
	 * it may start the extra download and then redraws the star and paints the ad.
	 */
	@SuppressWarnings("deprecation")
	protected void paintInBrowserTask() {
		// Resets the per-listing scraped state, so a reply path or expiry note from the previous
		// listing cannot leak into the buttons.
		loadPageCount = 0;
		replyCaptcha = null;
		postExpiredMessage = null;
		unlockingPackages = null;
		
		if(prefs.isLoadExtraData()) {
			btnSync.setVisibility(View.GONE);
			syncProgress.setVisibility(View.VISIBLE);
		} else {
			syncProgress.setVisibility(View.GONE);
			btnSync.setVisibility(View.VISIBLE);
		}
		btnEmail.setVisibility(View.GONE);
		btnMap.setVisibility(View.GONE);
		
		// Until the page has reported loading, stopping it would cancel the bundled page itself.
		if (hasSetupBrowserLoaded && browser != null) {
			browser.stopLoading();
		}
		
		actualPaintInBrowserTask = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A download still running for the previous listing is cancelled before this
					// listing is drawn.
					if(actualDownloadExtraTask != null) {
						actualDownloadExtraTask.destroy();
						actualDownloadExtraTask = null;
					}
					if (browser != null) {
						Log.d("craigsnotifica", "n:"+notification.id + " a:"+announce.id + " p:"+announce.props +" = " + announce.title);
						
						// Reads the favorite state on this thread. The star is redrawn from it
						// later on the main thread.
						isFavorite = announce.isFavorite(db);

						// The stored read flag is written on its own single-thread executor, while
						// the in-memory unread count drops at once.
						if (!announce.isRead()) {
							setAllAsReadExecutor.execute(new Runnable() {
								@Override
								public void run() {
									try {
										announce.setAllAsRead(db);
									} catch (Exception e) {
										Log.e("craigsnotifica", "Error setting all as read", e);
									}
								}
							});
							notification.notReadCount--;
						}

						// A destroyed screen ends the thread here, which also skips the extra
						// download and the ad.
						if (AnnounceDetails.this == null || AnnounceDetails.this.browser == null) {
							return;
						}
						
						String body = null;
						// With body caching on, the stored body shows at once. Otherwise a spinner
						// placeholder stands in until the download replaces it.
						if(prefs.isCacheBodyEnabled()) {
							body = announce.body;
						} else {
							body = "<center><img src=\"ajax-loader.gif\" class=\"loader\"/> Loading data from internet..</center><br/>";
						}
						
						loadDetails(announce.title, announce.date, body);
						
						// Built as region/category/encoded notification name, so a name of red
						// bike becomes red+bike.
						trackId = announce.regionId + "/"+ notification.category + "/" + URLEncoder.encode(notification.name);
						ga.trackPopupView("view/"+trackId);
					}
				} catch (Exception e) {
					Log.e("craigsnotifica", "Error drawing in the browser: ", e);
				}
				// Runs even when drawing failed, so the star and the ad still update.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (prefs.isLoadExtraData()) {
							// A second post starts the download on a later turn of the main loop,
							// after setupFavoriteButton and synchronousPaintAd below have run.
							handler.post(new Runnable() {
								@Override
								public void run() {
									actualDownloadExtraTask = new DownloadExtraTask();
									actualDownloadExtraTask.downloadExtra();
								}
							});
						}
						setupFavoriteButton();
						synchronousPaintAd();
					}
				});
			}
		});
		actualPaintInBrowserTask.start();
	}

	/**
	 * One thread, so mark-as-read writes run in the order they were queued.
	 */
	ExecutorService setAllAsReadExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Shows the star on or off according to isFavorite. The button is hidden for a listing whose
	 * notificationId is below 1 and above BYCATEGORY_ID.
	 */
	protected void setupFavoriteButton() {
		if(btnFavorite != null) {
			if((announce != null) && (announce.notificationId < 1 && announce.notificationId > Notification.BYCATEGORY_ID)) {
				btnFavorite.setVisibility(View.GONE);
			} else {
				if (isFavorite) {
					btnFavorite.setImageResource(android.R.drawable.btn_star_big_on);
				} else {
					btnFavorite.setImageResource(android.R.drawable.btn_star_big_off);
				}
			}
		}
	}
	
	public void showErrorToast() {
		Toast.makeText(this, "Ops! Something weird happend. Please contact developer.", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Disables the favorite item while no listing is loaded, or when the listing's notificationId
	 * is 0 or less and the list is neither by category nor unread.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this.getApplication());
		inflater.inflate(R.menu.announce_detail, menu);
		
		if ((announce == null) || (announce.notificationId <= 0 && nid != Notification.BYCATEGORY_ID && nid != Notification.UNREAD_ID)) {
			menu.findItem(R.id.menu_announce_detail_favorite).setEnabled(false);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Unlike goUp and goDown, delete does not check for a running action before starting its
	 * thread.
	 */
	public void deleteCurrent() {
		upOrDown("delete");
	}
	
	/**
	 * Favorite always sets the state to favorite, unlike the star button, which toggles. A spam,
	 * prohibited or miscategorized flag also deletes the listing locally, while "best" keeps it.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			if(item.getItemId() == R.id.menu_announce_detail_favorite) {
				ga.trackClick("menu-favorite");
				ga.trackPopupView("favorite/add/"+trackId);
				announce.setFavoriteAsync(db, true);
				isFavorite = true;
				setupFavoriteButton();
				return true;
			} else if(item.getItemId() == R.id.menu_announce_detail_delete) {
				ga.trackClick("menu-delete");
				deleteCurrent();
				return true;
			} else if(item.getItemId() == R.id.menu_announce_detail_share) {
				ga.trackClick("menu-share");
				announce.shareGeneric(this, ga);
				return true;
			} else if(item.getItemId() == R.id.menu_announce_detail_flag) {
				ga.trackClick("menu-flag");
				HashSet<String> ar = new HashSet<String>();
				ar.add(this.announce.url);
				Announce.flag(db, this, getLayoutInflater(), ar, ga, notification, new Announce.FlagEvent() {
					@Override
					public void onSpam() {
						deleteCurrent();
					}
					@Override
					public void onProhibited() {
						deleteCurrent();
					}
					@Override
					public void onMiscategorized() {
						deleteCurrent();
					}
					@Override
					public void onBest() {
						
					}
				});
			} else if(item.getItemId() == R.id.menu_announce_detail_selecttext) {
				ga.trackClick("menu-selecttext");
				emulateShiftHeld((WebView) findViewById(R.id.announce_details_webkit));
				return true;
			} 
		} catch(Exception e) {
			Log.e("craigsnotifica", "Error loading menu stuff", e);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * On a new thread, waits for the page. Then on the UI thread it sends the WebView a synthetic
	 * left-shift key-down and prompts the user to select text.
	 */
	private void emulateShiftHeld(WebView view) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					waitForSetupBrowser();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							KeyEvent shiftPressEvent = new KeyEvent(0,0,KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SHIFT_LEFT,0,0);
							shiftPressEvent.dispatch(view);
							Toast.makeText(AnnounceDetails.this, "Select text Now", Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
					
					Log.e("dd", "Exception in emulateShiftHeld()", e);
				}
			}
		}).start();
		
	}
	
	/**
	 * Path of the post's reply form, scraped by DownloadExtraTask. When set and no email was
	 * found, the email button opens the captcha flow.
	 */
	String replyCaptcha;
	/**
	 * Expiry text scraped from the post. It switches the email button to the expired dialog.
	 */
	String postExpiredMessage;
	/**
	 * Fetches the post's reply form and takes the first value attribute as the reply key. It then
	 * fetches a captcha challenge and image and shows them in a dialog. Reply posts the answer and
	 * key back to the form URL. A mailto in the response opens an email intent, and another value
	 * attribute means a wrong answer, which reopens the popup. If anything fails, the form URL
	 * opens in a browser.
	 */
	public void openCaptchaPopup() {
		showPleaseWaitDialog("Captcha protected", "Loading, please wait..");
		final LayoutInflater inflater = getLayoutInflater();
		final View cv = inflater.inflate(R.layout.captcha, null);
		final ImageView captchaImage = (ImageView) cv.findViewById(R.id.captcha_img);
		final EditText txt = (EditText) cv.findViewById(R.id.captcha_txt);
		tpe.submit(new Runnable() {
			@Override
			public void run() {
				String baseUrl = null;
				// Nothing is fetched while the screen is paused.
				if(!isPaused) {
				boolean isOk = false;
					try {
				    // Loading the captcha
					baseUrl = announce.url;
					// The first "." lies in the host, and the next "/" after it ends the host. The
					// substring keeps only scheme and host, and the scraped path and "?a=y" are
					// then appended.
					baseUrl = baseUrl.substring(0, baseUrl.indexOf("/", baseUrl.indexOf(".")));
					baseUrl += replyCaptcha + "?a=y";
					String challenge = null;
					String replyKey = null;
					
				    Dbg.debug("Loading captcha: " + baseUrl);
				    
				    byte[] replyBytes = HttpHelper.getFromUrl(baseUrl, null, 0);
					String replyResp = new String(replyBytes);
					// The reply key is the text between the first value=" and the next quote.
					// Without it no captcha is requested and isOk stays false.
					int idxKey = replyResp.indexOf("value=\"");
					if(idxKey > 0) {
						idxKey+="value=\"".length();
						replyKey = replyResp.substring(idxKey, replyResp.indexOf("\"", idxKey));
						
						String recaptchaResp = new String(HttpHelper.getFromUrl("http://www.google.com/recaptcha/api/challenge?k=RECAPTCHA_PUBLIC_KEY&ajax=1&cachestop=0.8715727043902184", null, 0));
						// The JSON is cut from the first "{" to the first "};", keeping the
						// closing brace.
						int idxJson = recaptchaResp.indexOf("{");
						if(idxJson > 0) {
							String json = recaptchaResp.substring(idxJson, recaptchaResp.indexOf("};")+1);
							
							JSONObject jo = new JSONObject(json);
							challenge = jo.getString("challenge");
							String server = jo.getString("server");
							// The image comes from the server the JSON names, with the challenge
							// as parameter c.
							byte[] img = HttpHelper.getFromUrl(server+"image?c="+challenge, null, 0);
							Drawable captchaDrawable = Drawable.createFromStream(new ByteArrayInputStream(img), "captcha");
							captchaImage.setBackgroundDrawable(captchaDrawable);
							isOk = true;
						}
					}
					
					final String burl = baseUrl;
					final String cl = challenge;
					final String rk = replyKey;
					
					// The dialog is built on the main thread. Nothing is shown if the wait dialog
					// was cancelled or the executor stopped in the meantime.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (pleaseWaitCanceled || tpe.isShutdown()) {
							} else {
								pleaseWaitDialog.dismiss();
								captchaDialog = new AlertDialog.Builder(AnnounceDetails.this)
								.setCancelable(true)
								.setTitle("Captcha")
								.setView(cv)
										.setNegativeButton("Dismiss", null)
										.setPositiveButton("Reply",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,
															int which) {
														showPleaseWaitDialog(
																"Captcha check",
																"Authenticating, please wait...");
														// The answer is posted on tpe, off the main thread,
														// together with the challenge and reply key captured
														// above.
														tpe.submit(new Runnable() {

															@Override
															public void run() {
																try {
																	String txtResp = txt
																			.getText()
																			.toString();
																	String emailResp = new String(
																			HttpHelper
																					.postFromUrl(
																							burl,
																							"a",
																							"y",
																							"recaptcha_challenge_field",
																							cl,
																							"recaptcha_response_field",
																							txtResp,
																							"replyKey",
																							rk));
																	// A cancel during the post drops the response
																	// without touching the dialogs.
																	if (pleaseWaitCanceled) {
																		return;
																	}
																	handler.post(new Runnable() {
																		@Override
																		public void run() {
																			if (tpe.isShutdown()) {
																			} else {
																				pleaseWaitDialog.dismiss();

																				// Finding
																				// the
																				// mailTo
																				int idx = emailResp
																						.indexOf("mailto:");
																				// The email is the text after mailto: up to the next
																				// "?".
																				if (idx > 0 && !pleaseWaitCanceled) {
																					idx += "mailto:"
																							.length();
																					String email = emailResp
																							.substring(
																									idx,
																									emailResp
																											.indexOf(
																													"?",
																													idx));
																					announce.startEmailIntent(getLayoutInflater(),
																							email);
																				} else {
																					// Finding the captcha id, meaning error.
																					int idxKey = emailResp
																							.indexOf("value=\"");
																					// The form coming back with a value attribute means
																					// the answer was rejected. The popup closes and a
																					// fresh challenge is requested.
																					if (idxKey > 0 && !pleaseWaitCanceled) {
																						captchaDialog.dismiss();
																						Toast.makeText(
																								AnnounceDetails.this,
																								"You have not entered the verification words correctly. Please try again.",
																								Toast.LENGTH_LONG)
																								.show();
																						openCaptchaPopup();
																					}
																				}
																			}
																		}
																	});
																} catch (Exception e) {
																	Log.e(
																			"craigsnotifica",
																			"Error captcha",
																			e);
																	handler.post(new Runnable() {
																		@Override
																		public void run() {
																			if (tpe.isShutdown()) {
																			} else {
																				Toast.makeText(
																						AnnounceDetails.this,
																						"Connection failed. Please try on CL directly.",
																						Toast.LENGTH_LONG)
																						.show();
																			}
																		}
																	});
																}
															}
														});
													}
												}).create();
								captchaDialog.show();
							}
						}
					});
					} catch (Exception e) {
						Log.e("craigsnotifica", "Error captcha", e);
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(AnnounceDetails.this,
									"Failed fetching the captcha. Please try on CL directly." ,
									Toast.LENGTH_LONG)
									.show();
							}
						});
					}
				    
				    // Runs after the try, so both a failed fetch and a page without a key or
				    // challenge JSON fall back to opening the reply form in a browser.
				    if(!isOk && baseUrl != null) {
				    	ga.trackPopupView("captcha/browser/"+trackId);
				    	Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(baseUrl));
						startActivity(intent);
				    }
				}
			}
		});
	}

	/**
	 * Wraps each keyword of three or more characters in a bold colored font tag where it stands
	 * between two spaces, case-insensitively. For example, "a red bike here" with query "red"
	 * becomes "a <font ...green...>red</font> bike here". If a step throws, the body is returned
	 * with the keywords done so far.
	 */
	public static String keywordHighlight(String body, String query) {
		ArrayList<String> keywords = StringUtils.tokenize(query, TOPIC_TOKENIZER_SEPARATORS);

		int ci = 0;
		try {
			int hlen = highlight.length;
			for (String k : keywords) {
				// Shorter tokens are skipped and do not use up a color.
				if (!"".equals(k) && k.length() >= 3) {
					if (ci == hlen) {
						ci = 0;
					}

					String color = highlight[ci];
					ci++;
					
					k = k.trim();
					StringBuilder sb = new StringBuilder(" <font style=\"color:");
					sb.append(color).append(";font-weight:bold\">").append(k).append("</font> ");
					// The keyword is compiled into the pattern as it is, so a keyword at the very
					// start or end of the body, or next to punctuation, is not matched.
					Pattern pattern = Pattern.compile(" " + k + " ", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
					// The replacement keeps a space on each side, so the next keyword can still
					// match right after a highlighted one.
					body = pattern.matcher(body).replaceAll(sb.toString());
				}
			}
			return body;
		} catch (Exception e) {
			Log.e("craigsnotifica", "error making syntax highlight", e);
		}
		return body;
	}
	
	/**
	 * Builds one pattern of whole-word alternatives from keywords of two or more characters and
	 * walks the matches once, copying the gaps and wrapping each match in its keyword's color. For
	 * example, "Red Bike!" with query "red bike" gives a green Red and a purple Bike. An empty
	 * query returns the body unchanged, and an empty or null body with a query returns "".
	 */
	public static String keywordHighlight2(String body, String query) {

		if (query != null && !"".equals(query.trim())) {
			if (body != null && body.length() != 0) {
				ArrayList<String> keywords = StringUtils.tokenize(query, TOPIC_TOKENIZER_SEPARATORS);
				HashMap<String, String> keyColor = new HashMap<String, String>();
				if (!keywords.isEmpty()) {
					try {
						int blen = body.length();
						StringBuilder bodyWithColors = new StringBuilder(blen+100);
						int idx = 0;
						StringBuilder regEx = new StringBuilder();
						int kcount = 0;
						for (String k : keywords) {
							k = k.trim();
							// Each kept keyword takes the next color. A repeated keyword takes a
							// new color and overwrites its earlier entry in keyColor.
							if (!"".equals(k) && k.length() >= 2) {
								if(regEx.length() == 0) {
									regEx.append(AnnounceDetails.KEYWORDS_SEPARATORS_REGEX_START);
								} else {
									regEx.append("|").append(AnnounceDetails.KEYWORDS_SEPARATORS_REGEX_START);
								}
								regEx.append(k).append(AnnounceDetails.KEYWORDS_SEPARATORS_REGEX);
								kcount ++;
								// Colors are looked up by the lowercased match, so every casing of
								// a keyword shares one color.
								keyColor.put(k.toLowerCase(), AnnounceDetails.highlight[idx++]);
								if (idx >= AnnounceDetails.highlight.length) {
									idx = 0;
								}
							}
						}
						
						if(kcount != 0) {
							// Alternatives are tried left to right, so a keyword listed earlier
							// wins over a later one at the same position.
							Pattern pattern = Pattern.compile(regEx.toString(), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
							Matcher m = pattern.matcher(body);
							int startIndex = 0;
							while(m.find()) {
								final String match = m.group(0).trim();
								MatchResult mr = m.toMatchResult();
								bodyWithColors.append(body.subSequence(startIndex, mr.start()));
								bodyWithColors.append("<font style=\"color:").append(keyColor.get(match.toLowerCase())).append(";font-weight:bold\">").append(match).append("</font>");
								startIndex = mr.end();
							}
							// Appends the text after the last match, or the whole body when
							// nothing matched.
							bodyWithColors.append(body.subSequence(startIndex, body.length()));
							body = bodyWithColors.toString();
						}
					} catch (Exception e) {
						Log.e("craigsnotifica", "error making syntax highlight", e);
					}
				}
			} else {
				// A query with an empty or null body yields "", not the original body.
				body = "";
			}
		}
		return body;
	}
	
	/**
	 * Builds two HTML parts, a header from announce.title with the date and the body with trailing
	 * line breaks. It strips POST_SCRIPT matches from each, waits for the page, then sets both
	 * containers in one setAndExecute call on the UI thread. It may run on the paint thread or the
	 * download thread.
	 */
	protected void loadDetails(String title, long date, final String details) throws InterruptedException {

		final JSONArray ja = new JSONArray();
		StringBuilder html = new StringBuilder();

		html.append("<h2>").append(announce.title).append("</h2>");
		// A date of 0 means unknown and leaves the label empty. Any other value prints through
		// Date.toString.
		if (date > 0) {
			html.append("<font style=\"color:gray\"> Date: " + new Date(date)+"</font>");
		} else {
			html.append("<font style=\"color:gray\"> Date: </font>");
		}
		// Each part is filtered on its own, so a match cannot run from the header into the body.
		ja.put(POST_SCRIPT.matcher(html).replaceAll(""));
		html.replace(0, html.length(), "");

		// details is either the cached body, the loading placeholder or the page DownloadExtraTask
		// built.
		html.append(details);
		html.append("<br clear=\"all\"/><br clear=\"all\"/><br clear=\"all\"/><br clear=\"all\"/><br clear=\"all\"/>");
		html.append("<br clear=\"all\"/><br clear=\"all\"/>");

		ja.put(POST_SCRIPT.matcher(html).replaceAll(""));

		// Waits on the calling thread, not the UI thread, so the UI stays responsive while the
		// page loads.
		if (browser != null) {
			waitForSetupBrowser();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(browser != null) {
						// a javascript: url is percent-decoded, so each % goes as %25 and a post's "%3Cscript" stays text
						browser.loadUrl("javascript:setAndExecute(['announce_title_container', 'announce_container'], " + ja.toString().replace("%", "%25") + ")");
					}
				}
			});
		}
	}
	
	// Polls until the details page reports it has loaded, giving up after about 5 seconds.
	protected void waitForSetupBrowser() throws InterruptedException {
		// The counter adds 100 per sleep, so the loop stops after the 51st sleep, when it reaches
		// 5100, and callers proceed even if the page never reported ready.
		int count=0;
		while(!hasSetupBrowserLoaded) {
			Thread.sleep(100);
			count+=100;
			if(count > 5000) {
				break;
			}
		}
	}
	
	/**
	 * Text selection works through shift emulation only up to GINGERBREAD_MR1. Newer versions get
	 * a toast instead.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		if(item.getItemId() == R.id.menu_announce_detail_selecttext) {
			if(Compatibility.getCompatibility().getSDKVersion() > Build.VERSION_CODES.GINGERBREAD_MR1) {
				Toast.makeText(this, "Copy and Paste not supported on tablets. We're working on this.", Toast.LENGTH_LONG).show();
			} else {
				emulateShiftHeld(browser);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.announce_detail_context, menu);
	}

	/**
	 * Opens the post's URL in an outside app. Before the listing loads, the null access throws and
	 * is logged.
	 */
	private final android.view.View.OnClickListener onClickGo = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				ga.trackPopupView("outgoing/" + trackId);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(announce.url)));
			} catch (Exception e) {
				Log.e("craigsnotifica", "Error, go to cl", e);
			}
		}
	};
	
	/**
	 * Fetches the live post page for the listing on screen and scrapes the email, images, map
	 * locations, blurbs, reply-form path and date from it. It then rebuilds the shown page and the
	 * email and map buttons. Results go into the activity's fields.
	 */
	class DownloadExtraTask {
		public HttpGet extraGet;
		/**
		 * Set by destroy. It is checked before each UI step so a task replaced by a newer listing
		 * leaves the screen alone.
		 */
		boolean isExtraClosed = false;
		
		Thread downloadThread;
		
		/**
		 * Marks the task closed, aborts the HTTP request so a blocked read fails, and interrupts
		 * the thread.
		 */
		public void destroy() {
			this.isExtraClosed = true;
			if(extraGet != null) {
				extraGet.abort();
			}
			
			if(downloadThread != null && downloadThread.isAlive()){
				try {
					downloadThread.interrupt();
				} catch (Throwable t) {
					Log.e("craigsnotifica", "DownloadExtraTask Error preExecute the painting", t);
				}
			}
		}
		
		/**
		 * Clears the previous email and map and shows the spinner on the calling thread. It then
		 * does the network work on a new thread and posts the button setup to the main thread when
		 * done.
		 */
		protected void downloadExtra() {
			if (!isExtraClosed) {
				email = null;
				btnEmail.setVisibility(View.GONE);
				map = null;
				btnMap.setVisibility(View.GONE);
				btnSync.setVisibility(View.GONE);
				syncProgress.setVisibility(View.VISIBLE);
			}
			
			// One thread per call. destroy reaches it through downloadThread.
			downloadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					InputStream in = null;
					boolean streamState = false;
					try {
						final DefaultHttpClient client = RssCrawler.getGoodClient();
						// Aborts a request this task already has open before starting another.
						if(extraGet != null) {
							extraGet.abort();
						}
						if (!isExtraClosed) {
							extraGet = new HttpGet(announce.url);
							extraGet.setHeader("Accept-Charset", "ISO-8859-1,UTF-8;q=0.7,*;q=0.7");
	
							HttpResponse resp = client.execute(extraGet);
							final HttpEntity ent = resp.getEntity();
	
							final ByteArrayOutputStream baos = new ByteArrayOutputStream();
							if (!isExtraClosed) {
								in = ent.getContent();
								streamState = true;
								final byte[] buffer = new byte[2048];
					
								// Reads the whole page into memory in 2048-byte chunks until read
								// reports the end.
								for (int len = in.read(buffer); len > 0; len = in.read(buffer)) {
									baos.write(buffer, 0 , len);
								}
					
								baos.flush();
								in.close();
								streamState = false;
								in = null;
					
								// consume the content
								ent.consumeContent();
								baos.close();
								baos.flush();
	
								// The entity's Content-Encoding value, when present, is used as
								// the charset name. Otherwise ISO-8859-1 is used.
								String enc = "ISO-8859-1";
								if(ent!=null &&ent.getContentEncoding() != null && ent.getContentEncoding().getValue() != null) {
									enc = ent.getContentEncoding().getValue();
								}
								final String originalHtml = new String(baos.toByteArray(), enc);
								final String keywordStr = AnnounceDetails.this.notification.name;
	
								// The email is the mailto target up to the closing quote, with any
								// query removed. For example, "name?subject=Hi" gives "name".
								int idxMailTo = originalHtml.indexOf("<a href=\"mailto:");
								if (idxMailTo > 0) {
									idxMailTo += ("<a href=\"mailto:").length();
									String mail = originalHtml.substring(idxMailTo, originalHtml.indexOf("\"", idxMailTo));
	
									int idxInt = mail.indexOf("?");
									if(idxInt > -1) {
										mail = mail.substring(0, idxInt);
									}
									email = mail;
								} else if(originalHtml.contains("will be removed in just a few minutes.)")) {
									final int s = originalHtml.indexOf("<h2>");
									if(s > 0) {
										final int e = originalHtml.indexOf(".", s);
										if(e > 0) {
											postExpiredMessage = originalHtml.substring(s+4, e+1);
											final String body = "<font color=\"red\">" + postExpiredMessage + "</font><br/><br/>"+ announce.body;
											loadDetails(announce.title, announce.date, body);
										}
									}
								}
								
	
								// Each pass finds the next image-host prefix after the previous
								// hit and takes the path up to the next quote. The loop ends when
								// indexOf returns -1.
								int idxImage = 0;
								final StringBuilder images = new StringBuilder();
								int lastIdxImage = 0;
								int numberOfItems = 0;
								do {
									lastIdxImage = idxImage;
									idxImage = originalHtml.indexOf("images.craigslist.org/", lastIdxImage);
									if (idxImage > 0) {
										idxImage += "images.craigslist.org/".length();
										String image = originalHtml.substring(idxImage, originalHtml.indexOf("\"", idxImage)).trim();
										// Thumbnail paths are skipped. A full URL already in the
										// builder is logged as a duplicate and not added again.
										if (!"".equals(image) && !image.startsWith("thumb/")) {
											Dbg.debug("DownloadExtraTask addImage:" +image);
											image = "http://images.craigslist.org/" + image;
											if(images.indexOf(image) > -1) {
												Dbg.debug("DownloadExtraTask duplicatedImage:" +image);
											} else {
												images.append("<div class=\"oneimage\"><a href=\"").append(image).append("\"><img src=\"").append(image).append("\" alt=\"preview\" onload=\"resizeMe(this);\" /></a></div>");
												numberOfItems++;
											}
										}
									}
								} while (idxImage > lastIdxImage);
	
								lastIdxImage = 0;
								idxImage = 0;
								final StringBuilder mapList = new StringBuilder();
								final ArrayList<String> maps = new ArrayList<String>();
								do {
									lastIdxImage = idxImage;
									// Same scan for map links. Each location is URL-decoded, so
									// "a%2Cb" becomes "a,b".
									idxImage = originalHtml.indexOf("http://maps.google.com/?q=loc%3A", lastIdxImage);
									if (idxImage > 0) {
										idxImage += "http://maps.google.com/?q=loc%3A".length();
										String map = originalHtml.substring(idxImage, originalHtml.indexOf("\"", idxImage)).trim();
										if (!"".equals(map)) {
											map = URLDecoder.decode(map).trim();
											mapList.append("<li>").append(map).append("</li>");
											maps.add(map);
										}
									}
								} while (idxImage > lastIdxImage);
	
								final int idxBlurbs = originalHtml.indexOf("<ul class=\"blurbs");
								// The search lands on "action", so the first quote after it opens
								// the attribute value. replyCaptcha becomes the path from
								// "/reply/" up to the closing quote.
								int idxCaptcha = originalHtml.indexOf("action=\"/reply/");
								if(idxCaptcha > 0) {
									int idxStart = originalHtml.indexOf("\"", idxCaptcha)+1;
									replyCaptcha = originalHtml.substring(idxStart, originalHtml.indexOf("\"", idxStart));
								}
								
								// Images count only when images are allowed off wifi. For example,
								// with that preference off and only images found, the page is not
								// rebuilt and keeps the cached body.
								if((prefs.isLoadImagesNonWifi() && (images.length() > 0) || mapList.length() > 0 || idxBlurbs > 0) && !isExtraClosed) {
									StringBuilder html = new StringBuilder();
									html.append("<h2>").append(keywordHighlight(announce.title, keywordStr)).append("</h2>");
									final String title = html.toString();
									html.replace(0, html.length(), "");
									if (maps.size() > 0) {
										html.append("<div><ul>").append(mapList.toString()).append("</ul></div>");
										// The first location becomes the map button's query.
										map = maps.get(0);
									}
	
									if (images.length() > 0) {
										html.append("<div id=\"cl_images\">").append(images.toString()).append("</div>");
									}
	
									String body = null;
	
									// The body ends at the first of three end markers found. If
									// none is found, body stays null and the stored body is used.
									final int s = originalHtml.indexOf(BODY_START);
									if (s > 0) {
										int e = originalHtml.indexOf("<div class=\"iw\">", s);
										if (e < 0) {
											e = originalHtml.indexOf("<!-- START CLTAGS -->", s);
											if (e < 0) {
												Log.w("craigsnotifica", "No cltag");
												e = originalHtml.indexOf("<ul class=\"blurbs\">");
											}
										}
										if (e > 0) {
											body = originalHtml.substring(BODY_START.length() + s, e);
										}
									}
	
									// A newly scraped body replaces the in-memory body of the
									// listing.
									if (body != null && !"".equals(body)) {
										announce.body = body;
									} else {
										body = announce.body;
									}
									
									
									// Every img tag in the body is rewritten to report its load to
									// jb.update. numberOfItems counts these body images together
									// with the gallery entries.
									Matcher imagesMatcher = IMG_START.matcher(body);
									
									if (imagesMatcher.find()) {
										StringBuffer sbBody = new StringBuffer(body.length());
										do {
											numberOfItems++;
											imagesMatcher.appendReplacement(sbBody, "<img onload=\"jb.update(1);\" ");
										} while (imagesMatcher.find());
										imagesMatcher.appendTail(sbBody);
										body = sbBody.toString();
									}
									
									if(numberOfItems > 0 && jsBridge != null) {
										// The bar starts at 1 out of items plus 1, matching the
										// bridge's counter, which also starts at 1.
										final int max = numberOfItems+1;
										
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if(progressBar != null) {
													progressBar.setMax(max);
													progressBar.setProgress(1);
													progressBar.setVisibility(View.VISIBLE);
												}
											}
										});
									}
	
									html.append(keywordHighlight(body, keywordStr));
									if (idxBlurbs > 0) {
										// The blurbs list is appended after the body, cut through
										// its first closing list tag.
										final String blurbs = originalHtml.substring(idxBlurbs, originalHtml.indexOf(UL, idxBlurbs) + ULL);
										html.append("<br clear=\"all\"/><br/>").append(blurbs);
	
									}
	
									// Parsing only when the date is unknown. A failed parse leaves
									// it at 0.
									if (announce.date == 0) {
										try {
											Matcher mDate = DATE_START.matcher(originalHtml);
											if(mDate.find()) {
												announce.date = sdf.parse(mDate.group(1).trim()).getTime();
											}
										} catch (Exception e) {
											Log.i("craigsnotifica", "DownloadExtraTask Parsing announce date details", e);
										}
									}
	
									// Checked once more so a task destroyed during scraping does
									// not overwrite the next listing.
									if (!isExtraClosed) {
										waitForSetupBrowser();
										AnnounceDetails.this.loadDetails(title, announce.date, html.toString());
									}
								}
							} else {
								// The task was closed before reading began, so the request is
								// dropped unread.
								extraGet.abort();
							}
						}
					} catch (final ConnectTimeoutException cte) {
						Log.w("craigsnotifica", "DownloadExtraTask failed to connect: ", cte);
						showConnectionError();
					} catch (final InterruptedIOException ie) {
						Log.w("craigsnotifica", "DownloadExtraTask IIOE. changed the post too fast: " + ie.getMessage());
					} catch (final UnknownHostException uhe) {
						Log.w("craigsnotifica", "DownloadExtraTask failed to connect: ", uhe);
						showConnectionError();
					} catch (final HttpHostConnectException hhce) {
						Log.w("craigsnotifica", "DownloadExtraTask failed to connect: ", hhce);
						showConnectionError();
					} catch (final SocketException ske) {
						Log.w("craigsnotifica", "DownloadExtraTask failed to connect: ", ske);
						showConnectionError();
					} catch (final IOException ioe) {
						Log.w("craigsnotifica", "DownloadExtraTask IOE. changed the post too fast: " + ioe.getMessage());
					} catch (Throwable e) {
						Log.e("craigsnotifica", "DownloadExtraTask error parsing announce, probably the post expired", e);
					} finally {
						// streamState is true only while the content stream is open, so a read cut
						// off midway still gets closed.
						try {
							extraGet = null;
							if (streamState) {
								in.close();
							}
						} catch (Exception e) {
							Log.e("craigsnotifica", "DownloadExtraTask error closing stream");
						}
					}
					// Runs after success and failure alike. A closed task leaves the buttons to
					// the current listing.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!isExtraClosed) {
								syncProgress.setVisibility(View.GONE);
								btnEmail.setVisibility(View.VISIBLE);
								// The email button has four modes, tried in order: a scraped email
								// opens the email intent, a reply path opens the captcha popup, an
								// expiry notice offers deletion, and otherwise a dialog explains
								// why no email was found.
								if((email != null) && !"".equals(email)) {
									btnEmail.setImageResource(R.drawable.ic_dialog_email);
									btnEmail.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (email != null) {
												ga.trackClick("email");
												ga.trackPopupView("email/intent/"+trackId);
												announce.startEmailIntent(getLayoutInflater(), email);
											}
										}
									});
								} else if(replyCaptcha != null) {
									// The captcha mode is recorded as a separate event.
									ga.trackEvent("details", "refresh", "email-captcha", 1);
									btnEmail.setImageResource(R.drawable.ic_dialog_email_cap);
									btnEmail.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											openCaptchaPopup();
										}
									});
								} else if(postExpiredMessage != null) {
									// The dialog shows the scraped expiry text and offers to
									// delete the listing locally.
									btnEmail.setImageResource(R.drawable.ic_dialog_email_na);
									btnEmail.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											ga.trackPopupView("email/expired/"+trackId);
											new AlertDialog.Builder(AnnounceDetails.this)
											.setCancelable(true)
											.setTitle("Expired")
											.setMessage(postExpiredMessage)
											.setPositiveButton("delete", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													ga.trackClick("email-expired-remove");
													deleteCurrent();
												}
											}).setNegativeButton("ignore", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface arg0,
														int arg1) {
													ga.trackClick("email-expired-ignore");
												}
											}).create().show();
										}
									});
								} else {
									// Offers delete, opening the post externally through the go
									// button, or ignore.
									btnEmail.setImageResource(R.drawable.ic_dialog_email_na);
									btnEmail.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											ga.trackPopupView("email/invalid/"+trackId);
											new AlertDialog.Builder(AnnounceDetails.this)
											.setCancelable(true)
											.setTitle("Email is empty")
											.setMessage("When this happens there are three possibilities:\n* the post has been removed\n* the poster has not provided it\n* your networking is down\n\nIf you are not sure, check on craigslists via browser.")
											.setPositiveButton("delete", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													ga.trackClick("email-empty-remove");
													deleteCurrent();
												}
											}).setNeutralButton("check CL", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface arg0,
														int arg1) {
													ga.trackClick("email-empty-check");
													go.performClick();
												}
											}).setNegativeButton("ignore", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface arg0,
														int arg1) {
													ga.trackClick("email-empty-ignore");
												}
											}).create().show();
										}
									});
								}
								
								// The map button only appears when a location was scraped.
								if((map != null) && !"".equals(map)) {
									ga.trackEvent("details", "refresh", "map-valid", 1);
									btnMap.setVisibility(View.VISIBLE);
								}
							}
						}
					});
				}
			});
			downloadThread.start();
		}
		
		/**
		 * Ignored once the task is closed. Otherwise it writes the error into the page and shows a
		 * dialog: Retry starts a fresh download, Close finishes the screen, and Ignore leaves
		 * things as they are.
		 */
		public void showConnectionError() {
			if (isExtraClosed) {
				Log.w("craigsnotifica", "DownloadExtraTask Should show error report, but ignoring");
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					browser.loadUrl("javascript:setErrorMessage(\"Couldn't connect to the internet. Please check your connection and try again.\")");
					connectionErrorDialog = new AlertDialog.Builder(AnnounceDetails.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Can't connect")
							.setMessage("Couldn't connect to the internet. Please check your connection and try again.")
							.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									ga.trackClick("connection-error-retry");
									// Retry replaces the current task with a new one for the same
									// listing.
									actualDownloadExtraTask = new DownloadExtraTask();
									actualDownloadExtraTask.downloadExtra();
								}
							})
							.setNegativeButton("Close", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									ga.trackClick("connection-error-close");
									finish();
								}
							}).setNeutralButton("Ignore", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									ga.trackClick("connection-error-ignore");
								}
							}).create();
	
					connectionErrorDialog.show();
				}
			});
		}
	}
	
	/**
	 * Marks the details page ready, which waitForSetupBrowser polls for.
	 */
	private class ChromeClient extends WebChromeClient {
		
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// Full progress counts as loaded even when the page never sends its own signal.
			if(progress == 100) {
				hasSetupBrowserLoaded = true;
			}
		}
		
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			boolean handled = true;
			// The page signals readiness through a confirm with this text. It is answered true
			// without showing any dialog.
			if("finish_loading".equals(message)) {
				hasSetupBrowserLoaded = true;
				result.confirm();
			} else {
				handled = super.onJsAlert(view, url, message, result);
			}
			return handled;
		}
	}
	
	/**
	 * Handles every link in the page itself. shouldOverrideUrlLoading always returns true, so the
	 * WebView never navigates away from the details page.
	 */
	private class CraigsnotificaWebAppClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null) {
				String lu = url.toLowerCase();
				// Unlock links show the ad's unlock options. This branch runs before the null
				// check on ad below.
				if(lu.startsWith("adunlockpopup://")) {
					ad.trackClick(ga, url);
					ad.showUnlockPossibilities(AnnounceDetails.this, null);
				} else if (ad != null && ad.content != null && ad.content.toLowerCase().contains(lu)) {
					// A link counts as an ad click when the lowercased URL appears inside the
					// lowercased ad content. It opens in an outside app.
					ad.trackClick(ga, url);
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						Log.e("craigsnotifica", "Error opening AD intent", e);
					}
				} else if (lu.startsWith("mailto:")) {
					// The address is the text after mailto: up to the first "?".
					ga.trackClick("web-click-email");
					ga.trackPopupView("email/intent/"+trackId);
					int lastIdx = url.length();
					if (url.contains("?")) {
						lastIdx = url.indexOf("?");
					}
					String email = url.substring("mailto:".length(), lastIdx);
					announce.startEmailIntent(getLayoutInflater(), email);
				} else if (lu.startsWith("tel:")) {
					ga.trackClick("web-click-phone");
					// Dashes and spaces are removed, so tel:12-34 5 becomes 12345.
					final String tel = url.substring("tel:".length()).replaceAll("-", "").replaceAll(" ", "");

					AlertDialog.Builder builder = new AlertDialog.Builder(AnnounceDetails.this)
							.setCancelable(true)
							.setTitle("Phone number action")
							.setNegativeButton("close", null);

					// The chosen item index picks dial, SMS or another app.
					builder.setItems(new String[] { "Phone", "SMS", "Other" }, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								try {
									ga.trackPopupView("phone/intent/"+trackId);
									Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
									startActivity(Intent.createChooser(intent, "Dial application"));
								} catch (Exception e) {
									Log.e("appdev", "Error trying to share phone stuff");
								}
								break;
							case 1:
								try {
									ga.trackPopupView("sms/intent/"+trackId);
									announce.startSmsIntent(getLayoutInflater(), tel, false);
								} catch (Exception e) {
									Log.e("appdev", "Error trying to share phone stuff");
								}
								break;
							case 2:
								try {
									ga.trackPopupView("sms-other/intent/"+trackId);
									announce.startOtherIntent(getLayoutInflater(), tel, false);
								} catch (Exception e) {
									Log.e("appdev", "Error trying to share phone stuff");
								}
								break;
							default:
								break;
							}
						}
					});
					AlertDialog di = builder.create();
					di.show();
				} else if (lu.equals("http://market.android.com")) {
					// Only this exact market URL is tracked separately, and it opens in an outside
					// app.
					ga.trackClick("web-click-market");
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else {
					// Any other link opens in an outside app.
					ga.trackClick("web-click-unknown");
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						Log.e("craigsnotifica", "Error opening intent", e);
					}
				}
			}
			return true;
		}

		/**
		 * Counts page loads for the current listing. paintInBrowserTask resets the count.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loadPageCount++;
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, final String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
	}
	
	/**
	 * Called from page JavaScript when a body image loads. Such calls run off the UI thread, so
	 * the counter is guarded by the activity's monitor and view changes are posted to the UI
	 * thread.
	 */
	final class JavascriptBridge {
		/**
		 * Starts at 1, matching the progress value set when the bar is shown.
		 */
		int loadedImages = 1;
		
		public int update(final Integer jsid) {
			synchronized(AnnounceDetails.this) {
				// Each call moves the counter up by one, so the second image load reports 3.
				final int progresstoreport = ++loadedImages;
				if(progressBar != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Progress only moves forward, so a late smaller value does not pull
							// the bar back.
							if (progresstoreport > progressBar.getProgress()) {
								progressBar.setProgress(progresstoreport);
							}
							// Once progress reaches the max, the bar fades out and is hidden when
							// the animation ends.
							if (progressBar.getProgress() >= progressBar.getMax()) {
								Animation fadeOut = AnimationUtils.loadAnimation(AnnounceDetails.this, android.R.anim.fade_out);
								fadeOut.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
									}
									@Override
									public void onAnimationRepeat(Animation animation) {
									}
									@Override
									public void onAnimationEnd(Animation animation) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												progressBar.setVisibility(View.GONE);
											}
										});
									}
								});

								// Resets the counter for the next listing's images.
								loadedImages = 1;
								progressBar.startAnimation(fadeOut);
							}
						}
					});
				}
			}
			return 0;
		}
	}
}
