/*
 * Shows the saved searches stored in the local SQLite database as a list and runs every action
 * started from that home screen. onCreate opens the database and a listing cursor, wires the
 * header buttons, handles first run and upgrades, and registers broadcast receivers. The update,
 * batch and resync services report progress through those broadcasts, and the receivers requery
 * the cursor so NotificationCursorAdapter rebinds each row through NotificationWrapper. Ticked row
 * checkboxes fill checkedIds, which the bottom batch bar acts on, and a long press opens a
 * per-search quick-action menu. isPaused, shared by the receivers and the lifecycle methods, skips
 * most refreshes while the screen is hidden, and onDestroy undoes what onCreate registered.
 */
package com.sellevik.craigslist.notification.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellevik.android.helper.Advertisement;
import com.sellevik.android.helper.Dbg;
import com.sellevik.android.helper.DialogHelper;
import com.sellevik.android.helper.GAHelper;
import com.sellevik.android.helper.MyAsyncTask;
import com.sellevik.android.helper.PackageHelper;
import com.sellevik.android.helper.ScreenNotPausedHandler;
import com.sellevik.android.helper.SdcardUtils;
import com.sellevik.android.helper.SharedPreferencesCompat;
import com.sellevik.android.helper.StringUtils;
import com.sellevik.android.helper.WebViewHelper;
import com.sellevik.craigslist.notification.android.browse.BrowserHelper;
import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Notification;
import com.sellevik.craigslist.notification.android.models.Region;
import com.sellevik.craigslist.notification.android.models.categories.Category;
import com.sellevik.craigslist.notification.android.service.BatchCheckedService;
import com.sellevik.craigslist.notification.android.service.CleanExpiredPosts;
import com.sellevik.craigslist.notification.android.service.ResyncService;
import com.sellevik.craigslist.notification.android.service.UpdateService;
import com.sellevik.craigslist.notification.android.utils.PreferencesHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class NotificationListing extends BaseActivity {

	/**
	 * Title colors for rows with and without unread posts; populateFrom picks one from
	 * notReadCount.
	 */
	public static final int UNREAD_COLOR = Color.parseColor("#0000ee");
	public static final int READ_COLOR = Color.parseColor("#7f79b8");
	/**
	 * One empty map handed to Category.drawListRow for every search whose categoryExtras is null
	 * or empty, which skips parsing; since this single instance serves all rows, nothing should
	 * put entries into it.
	 */
	final static HashMap<String, String> cextrasEmptyCache = new HashMap<String, String>();
	ListView lvNotifications = null;
	NotificationCursorAdapter adapterLvNotifications = null;
	SQLiteDatabase db = null;
	Cursor cursorNotifications = null;
	/**
	 * Ids of the rows whose checkboxes are ticked, filled and emptied by the checkbox listener in
	 * NotificationWrapper and read by the batch bar buttons when clicked; populateFrom reads it to
	 * restore checkbox state when a recycled row view is rebound. It is cleared after pause,
	 * resume and each batch-service completion.
	 */
	HashSet<Long> checkedIds = new HashSet<Long>();
	/**
	 * Subset of checkedIds whose status Notification.isPaused reported as paused when ticked; it
	 * is emptied together with checkedIds.
	 */
	HashSet<Long> checkedPausedIds = new HashSet<Long>();

	LinearLayout batchButtonArea = null;

	QuickAction qa;

	RefreshAdTask refreshAdTask;
	View refreshProgress;
	View overlayRefresh;
	View overlayAddNotification;
	View overlayContainer;
	View resume;
	View header;
	TextView warn;
	LinearLayout adsContainer;
	CraigslistAdEventHandler adEventHandler;
	Advertisement ad;

	GAHelper ga;

	/**
	 * Most recent expired-post cleanup started from the menu or the batch bar; onDestroy
	 * interrupts it if it is still alive.
	 */
	CleanCheckedNotification cleanThread;
	/**
	 * Callback of the region selector opened by openBrowse; onActivityResult also feeds returned
	 * regions into it.
	 */
	BrowserHelper.RegionSelectEvent regionSelectEvent;
	String actualVersion;
	PreferencesHelper prefs;
	/**
	 * Single slot for whichever progress dialog is current, from showPleaseWaitDialog or returned
	 * by NotificationEdit.openNotificationEdit; hidePleaseWaitDialog and onDestroy dismiss only
	 * the one held here.
	 */
	ProgressDialog pleaseWaitDialog;
	/**
	 * When false, the next onResume skips its open-view tracking once and sets this back to true;
	 * onCreate clears it on first run and when launched to open a specific search, so those
	 * launches are not counted as plain opens.
	 */
	boolean isTrackingResume = true;
	/**
	 * True from onCreate until the first RefreshAdTask copies it into the Advertisement and clears
	 * it, so only the first ad refresh after creation reports an open.
	 */
	boolean isOpen = false;
	/**
	 * Set in onPause and cleared in onResume; the receivers and the warning click check it so row
	 * repaints and cursor requeries are skipped while the screen is not in front.
	 */
	boolean isPaused = false;
	/**
	 * Set on first run and handed to the first RefreshAdTask in onResume, which is then the only
	 * task to see true.
	 */
	boolean isFirstVisit = false;
	/**
	 * Saved together with lastSearchClicked in onSaveInstanceState.
	 */
	int isMsgDisabledNetworkVisible = View.GONE;

	ScreenNotPausedHandler screenOnHandler;
	/**
	 * Last dialog opened from a warning click or the region selector; onDestroy dismisses it if it
	 * is still showing.
	 */
	AlertDialog di;
	/**
	 * String resource id of the warning shown in the header, or 0 before setWarning has run;
	 * resource ids are never 0, so hideWarningIfId cannot match, and touch warn, until a warning
	 * has been set.
	 */
	int warningId;
	/**
	 * Id of the row tapped last; populateFrom gives that row its own background, and the value is
	 * written out in onSaveInstanceState.
	 */
	long lastSearchClicked;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putLong("lastSearchClicked", lastSearchClicked);
		outState.putInt("isMsgDisabledNetworkVisible",
				isMsgDisabledNetworkVisible);
		super.onSaveInstanceState(outState);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Consumed by the first RefreshAdTask; see the isOpen field.
		this.isOpen = true;

		// Handler on the main looper whose isPaused flag onResume and onPause keep in step with
		// the activity's own; it is passed to the Advertisement.
		this.screenOnHandler = new ScreenNotPausedHandler(
				Looper.getMainLooper());

		this.ga = new GAHelper(this, "notification-listing");

		Log.d("craigslist-notification", "Starting NotificationListing..");

		this.setTitle(this.getString(R.string.NotificationListing_title));

		// --[ DATABASE ]-------------------------------------------------------------
		db = NotificationSQLiteHelper.getWritableDb(this.getApplication(), true);
		// Without a database nothing below can work, so the activity shows a toast, finishes and
		// returns before any view is set or receiver registered. onDestroy still runs afterwards,
		// and its try block absorbs the unregisterReceiver calls for receivers that were never
		// registered.
		if (db == null) {

			Toast.makeText(this,
					"Oops! An unexpected error happend when opening the craigslist app. Please try again.",
					Toast.LENGTH_LONG).show();
			finish();

			this.ga.trackEvent("error", "unexpected",
					"null_db_notificationlisting_oncreate", 1);
			return;
		}

		// This cursor backs the list for the whole life of the activity: requeried on refresh
		// broadcasts and in onResume, closed only in onDestroy.
		cursorNotifications = Notification.getAllForListing(db);

		// --[ STARTUP ]--------------------------------------------------------------
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// requestWindowFeature just above must run before setContentView or Android throws; the
		// indeterminate spinner it enables is later toggled by setRefreshing and unsetRefreshing.
		setContentView(R.layout.notification_list);
		// Inflated without a parent and attached with addHeaderView further down, so every header
		// button is looked up on header rather than through the activity's findViewById.
		header = getLayoutInflater().inflate(R.layout.notification_list_header,
				null);

		adsContainer = ((LinearLayout) findViewById(R.id.ads));

		// --[ LISTENER CONFIG ]------------------------------------------------------

		overlayContainer = findViewById(R.id.ovl_container);
		overlayAddNotification = header
				.findViewById(R.id.notification_list_header_add);
		overlayAddNotification.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				NotificationListing.this.ga.trackClick("overlay-add");

				// Id 0 asks NotificationEdit to create a new search; the returned dialog is kept
				// in pleaseWaitDialog so it can be dismissed later.
				pleaseWaitDialog = NotificationEdit.openNotificationEdit(
						NotificationListing.this, 0l);
			}
		});

		View overlayFavorites = header
				.findViewById(R.id.notification_list_header_favorites);
		overlayFavorites.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				NotificationListing.this.ga.trackClick("favorites");
				Intent i = new Intent(NotificationListing.this,
						AnnounceListing.class);
				// Id 0 opens the favorites listing rather than a saved search; the long-press menu
				// uses negative ids for one search's favorites.
				i.putExtra("notification_id", Notification.FAVORITE_ID);
				startActivity(i);
			}
		});

		View browse = header
				.findViewById(R.id.notification_list_header_browse);
		browse.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ga.trackClick("browse");
				openBrowse();
			}
		});

		View post = header.findViewById(R.id.notification_list_header_post);
		post.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ga.trackClick("post");
				openPost();
			}
		});

		refreshProgress = header.findViewById(R.id.refresh_progress);
		overlayRefresh = header.findViewById(R.id.ovl_refresh);
		overlayRefresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				NotificationListing.this.ga.trackClick("overlay-refresh");
				// Schedules an update with the arguments 20 and true and shows the refreshing
				// state at once, without waiting for the UPDATE_START broadcast.
				UpdateService.schedule(NotificationListing.this, 20, true);
				setRefreshing();
			}
		});

		prefs = new PreferencesHelper(this);
		actualVersion = PackageHelper.getVersion(this);

		// An empty or missing user id means the app has never run: a random 20-character id and
		// the running version are stored, first-visit is set, resume tracking is skipped once and
		// the first-time wizard opens.
		String uid = prefs.getUserId();
		if (uid == null || "".equals(uid)) {
			isTrackingResume = false;

			uid = StringUtils.randomString(20);
			Editor e = prefs.edit();
			e.putString("uid", uid);
			e.putString("appVersion", actualVersion);
			SharedPreferencesCompat.apply(e);

			this.isFirstVisit = true;
			openFirstTimePopup();
		} else {
			// A stored version that differs from the running one means an upgrade: the stored
			// version is replaced, the changelog shown, cache preferences adjusted for the old
			// version and the category rename run, with all preference edits applied through one
			// editor at the end.
			String appVersion = prefs.getAppVersion();
			if (!appVersion.equals(actualVersion)) {
				Log.w("craigslist-notification", "just updated from "
						+ appVersion + " to " + actualVersion);

				Editor e = prefs.edit();
				e.putString("appVersion", actualVersion);

				openChangelogPopup();

				Log.w("craigsnotifica", "Upgrading recipes-search from "
						+ appVersion + " to " + actualVersion);
				this.ga.trackPageView("/upgrade/" + actualVersion + "-"
						+ appVersion);
				prefs.fixCacheBodyPreference(appVersion, e);

				// Rewrites saved searches with category tio to tix when upgrading from a version
				// below 311; the UPDATE only touches rows still holding tio, so running it again
				// changes nothing already renamed.
				if (PackageHelper.parseAppVersion(appVersion) < 311) {
					db.execSQL("UPDATE notification SET category = 'tix' WHERE category = 'tio'");
				}

				SharedPreferencesCompat.apply(e);
			}
		}

		long freeSpace = SdcardUtils.getInternalFreeSpace();
		Log.i("craigsnotifica", "Free Memory Space: " + freeSpace);

		// The value compared with 4096 is the same one the dialog reports in KB; the try block
		// keeps a failure while tracking or showing the dialog from aborting onCreate.
		if (freeSpace < 4096)
			try {
				this.getAnalytics().trackPageView("/event/low-memory/popup/");
				new AlertDialog.Builder(this)
						.setTitle("Warning")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(
								"You only have "
										+ freeSpace
										+ "KB of internal memory.\n\n"
										+ "Unfortunately it can cause this app to misbehave.\n\n"
										+ "Please, consider releasing some memory.")
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										getAnalytics().trackClick(
												"low-memory-ok");
									}
								}).create().show();
			} catch (Exception e) {
				Log.e("craigsnotifica", "error initializing GA", e);
			}

		batchButtonArea = (LinearLayout) findViewById(R.id.notification_listing_batch_button_area);

		// Changes to region_id, is_enabled or any key starting with pool_time make prefListener
		// schedule an update at once.
		prefs.registerOnSharedPreferenceChangeListener(prefListener);

		lvNotifications = (ListView) findViewById(R.id.lv_notifications);
		// Header and footer are added before setAdapter, which older ListView versions require;
		// the list then wraps the adapter and reports ids below 1 for those rows, which both click
		// handlers ignore.
		lvNotifications.addFooterView(getLayoutInflater().inflate(
				R.layout.notification_list_footer, null));
		lvNotifications.addHeaderView(header);

		// With more than 8 active searches, and unless the user dismissed it earlier, the header
		// shows a warning whose click opens a dismissable dialog.
		if (Notification.getActiveCount(db) > 8
				&& !prefs.isNotificationListActiveWarningDismissed()) {
			this.setWarning(R.string.notification_list_warning_actives);
		}
		adapterLvNotifications = new NotificationCursorAdapter(
				cursorNotifications);
		lvNotifications.setAdapter(adapterLvNotifications);
		lvNotifications.setOnItemClickListener(onLvNotificationClick);
		lvNotifications.setOnItemLongClickListener(onRowLongClick);

		// Every receiver registered here is unregistered in onDestroy; the four plain string
		// actions have no shared constant, so they must match what the senders broadcast exactly.
		registerReceiver(receiverAnnounceUpdateStart, new IntentFilter(
				"craigslist-notifications.UPDATE_START"));
		registerReceiver(receiverAnnounceUpdateStartSingle, new IntentFilter(
				"craigslist-notifications.UPDATE_START_SINGLE"));
		registerReceiver(receiverAnnounceUpdateEnd, new IntentFilter(
				"craigslist-notifications.UPDATE_END"));
		registerReceiver(receiverAnnounceUpdated, new IntentFilter(
				"craigslist-notifications.ANNOUNCE_UPDATED"));
		registerReceiver(receiverBatchUpdated, new IntentFilter(
				BatchCheckedService.INTENT_NAME));
		registerReceiver(receiverResyncEnd,
				new IntentFilter(ResyncService.END_EVENT));

		// Starts in the idle header state, clears any pending status-bar notification and
		// schedules background updates.
		unsetRefreshing();
		UpdateService.removeNotification(this);
		UpdateService.schedule(this);

		// A launch carrying an open_notification_id above 0 jumps straight to that search's
		// listing and skips the next resume tracking.
		long onid = getIntent().getLongExtra("open_notification_id", 0);
		if (onid > 0) {
			isTrackingResume = false;
			ga.trackPopupView("open/notification/" + actualVersion);
			Intent i = new Intent(this, AnnounceListing.class);
			i.putExtra("notification_id", onid);
			startActivity(i);
		}

		this.adEventHandler = new CraigslistAdEventHandler(this, null, null);

		this.adEventHandler.setNextAdShow(0);

		this.ga.trackRetention(this);

		// Runs off the main thread; nothing waits for it to finish.
		Thread warmupGlobalReadAnnounces = new Thread(new Runnable() {
			public void run() {
				PreferencesHelper.warmupGlobalReadAnnounces(prefs
						.getSharedPreferences());
			}
		});
		warmupGlobalReadAnnounces.start();
	}

	/**
	 * Stores the id so a click and hideWarningIfId know which warning is up, then shows the header
	 * text with that string; a later call replaces the warning shown before.
	 */
	public void setWarning(int warningId) {
		this.warningId = warningId;
		warn = ((TextView) header.findViewById(R.id.notification_listing_header_warning));
		warn.setOnClickListener(onWarningClick);
		warn.setText(warningId);
		warn.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the warning only when it is the given one, so starting a refresh clears the network
	 * warning without hiding the active-count warning.
	 */
	public void hideWarningIfId(int warningId) {
		if (this.warningId == warningId) {
			warn.setVisibility(View.GONE);
		}
	}

	/**
	 * Ignored while paused. The active-count warning is hidden and replaced by a dialog keyed
	 * warning_actives; the network warning asks UpdateService to schedule with 0 and stays visible
	 * until setRefreshing hides it. Any exception is only logged.
	 */
	OnClickListener onWarningClick = new OnClickListener() {
		public void onClick(View arg0) {
			if (NotificationListing.this.isPaused) {
				return;
			}

			try {
				switch (NotificationListing.this.warningId) {
				case R.string.notification_list_warning_actives:
					warn.setVisibility(View.GONE);
					NotificationListing.this.di = DialogHelper.showDismissAble(
							NotificationListing.this, "warning_actives",
							"Warning",
							getString(NotificationListing.this.warningId), null);
					break;
				case R.string.notification_list_warning_update_disabled_network:
					UpdateService.schedule(NotificationListing.this, 0);
					break;
				}
			} catch (Exception e) {
				Log.e("craigsnotifica", "error clicking in warning", e);
			}
		}
	};

	private final AdapterView.OnItemClickListener onLvNotificationClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Recorded before the id check, so a header or footer tap (id below 1) leaves no row
			// highlighted on the next bind.
			lastSearchClicked = id;

			if (id < 1) {
				Log.w("craigsnotifica", "clicked id:" + id + " footer");
			} else {
				Intent i = new Intent(NotificationListing.this,
						AnnounceListing.class);
				i.putExtra("notification_id", id);
				startActivity(i);
			}
		}
	};

	/**
	 * UPDATE_START switches the header to the refreshing state even while paused, so the screen is
	 * already right when it returns.
	 */
	private final BroadcastReceiver receiverAnnounceUpdateStart = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.d("craigslist-notification",
					"received broadcast receiverAnnounceUpdateStart "
							+ "isPaused:" + isPaused);
			setRefreshing();
		}
	};

	/**
	 * Id of the search named by the previous UPDATE_START_SINGLE, 0 before the first one; its row
	 * is repainted when the service moves on to the next search.
	 */
	long lastSingleUpdateNotificationId = 0;

	private final BroadcastReceiver receiverAnnounceUpdateStartSingle = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.d("craigslist-notification",
					"received broadcast receiverAnnounceUpdateStartSingle "
							+ "isPaused:" + isPaused);
			if (!isPaused) {
				try {
					long notificationId = intent.getExtras().getLong(
							"notificationId");

					// Walks only the visible children: getChildAt returns null past the last
					// visible row, and views with no NotificationWrapper tag, such as the header,
					// are skipped.
					int len = lvNotifications.getCount();
					int updatedSize = 0;
					// updatedSize counts repainted rows and the loop stops at 2. On the first
					// broadcast there is no previous row, so it starts at 1 and stops after the
					// current row; later, with previous 5 and current 7, rows 5 and 7 are both
					// repainted, dropping row 5's updating background and giving it to row 7.
					if (lastSingleUpdateNotificationId == 0) {
						// no previously refreshed row, only the current one needs an update
						updatedSize = 1;
					}

					for (int i = 0; i < len; i++) {
						View v = lvNotifications.getChildAt(i);
						if (v == null) {
							continue;
						}

						NotificationWrapper wrapper = (NotificationWrapper) v
								.getTag();
						if (wrapper == null) {
							continue;
						}

						long id = wrapper.id;
						if (id == notificationId
								|| id == lastSingleUpdateNotificationId) {
							// Reloads from the database instead of requerying the whole cursor, so
							// only these rows pick up currentRegionUpdating.
							Notification n = Notification.getById(id, db);
							wrapper.populateFrom(n);

							// get to the updating one by the service, and also
							// the last refreshed one
							updatedSize++;

							if (updatedSize == 2) {
								// no more to refresh
								break;
							}
						}
					}

					// Remembered even when neither row was visible, so the next broadcast still
					// repaints it if it has scrolled into view.
					lastSingleUpdateNotificationId = notificationId;
				} catch (Exception e) {
					Log.e("craigsnotifica", "Error refreshing view", e);
				}
			}
		}
	};

	private final BroadcastReceiver receiverAnnounceUpdateEnd = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.d("craigslist-notification",
					"received broadcast receiverAnnounceUpdateEnd "
							+ "isPaused:" + isPaused);
			// UPDATE_END always resets the header; the cursor is requeried only while visible,
			// since onResume requeries on return anyway.
			unsetRefreshing();

			if (cursorNotifications != null && !cursorNotifications.isClosed()) {
				if (!isPaused) {
					cursorNotifications.requery();
				}

				// The service can report that the update was skipped because of the network; the
				// header then shows a warning whose click schedules another update.
				boolean isUpdateDisabledBecauseOfNetwork = intent
						.getBooleanExtra("isUpdateDisabledBecauseOfNetwork",
								false);
				if (isUpdateDisabledBecauseOfNetwork) {
					NotificationListing.this
							.setWarning(R.string.notification_list_warning_update_disabled_network);
				}
			}
		}
	};

	private final BroadcastReceiver receiverAnnounceUpdated = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.d("craigslist-notification",
					"received broadcast receiverAnnounceUpdated "
							+ "isPaused:" + isPaused);
			// Requeries only while visible; the closed check avoids requerying a cursor onDestroy
			// has already closed.
			if (!isPaused) {
				if (cursorNotifications != null
						&& !cursorNotifications.isClosed()) {
					cursorNotifications.requery();
				}
			}
		}
	};

	private final BroadcastReceiver receiverBatchUpdated = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.d("craigslist-notification",
					"received broadcast receiverBatchUpdated " + "isPaused:"
							+ isPaused);
			// Batch job finished: the selection and batch bar are reset before the requery so
			// rebinding rows does not tick boxes again, then the wait dialog closes. While paused
			// all of this, including closing the dialog, is skipped.
			if (!isPaused) {
				if (cursorNotifications != null
						&& !cursorNotifications.isClosed()) {
					checkedIds.clear();
					checkedPausedIds.clear();
					batchButtonArea.setVisibility(View.GONE);

					cursorNotifications.requery();
					hidePleaseWaitDialog();
				}
			}
		}
	};

	private final BroadcastReceiver receiverResyncEnd = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.d("craigslist-notification",
					"received broadcast receiverResyncEnd " + "isPaused:"
							+ isPaused);

			// Unlike the other receivers, this one requeries after a resync even while paused.
			if (cursorNotifications != null && !cursorNotifications.isClosed()) {
				cursorNotifications.requery();
			}
		}
	};

	// listen to preferences updates
	private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		// Any matching key schedules UpdateService with 0; every other key is ignored.
		public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
				String key) {
			if ("region_id".equals(key)) {
				UpdateService.schedule(NotificationListing.this, 0);
			} else if ("is_enabled".equals(key)) {
				UpdateService.schedule(NotificationListing.this, 0);
			} else {
				if (key.startsWith("pool_time")) {
					UpdateService.schedule(NotificationListing.this, 0);
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		Log.d("craigslist-notification", "destroyed NotificationListing");

		// Dialogs are dismissed before teardown; receivers, preference listener, cursor and cleanup
		// thread share one try, so a failure in any step skips the rest of that block but not the
		// database close below.
		try {
			if (di != null && di.isShowing()) {
				di.dismiss();
			}
			hidePleaseWaitDialog();

			unregisterReceiver(receiverAnnounceUpdateStart);
			unregisterReceiver(receiverAnnounceUpdateStartSingle);
			unregisterReceiver(receiverAnnounceUpdateEnd);
			unregisterReceiver(receiverAnnounceUpdated);
			unregisterReceiver(receiverBatchUpdated);
			unregisterReceiver(receiverResyncEnd);
			prefs.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefListener);

			if (cursorNotifications != null) {
				cursorNotifications.close();
			}

			if (cleanThread != null && cleanThread.isAlive()) {
				cleanThread.interrupt();
			}
		} catch (Exception e) {
			Log.e("craigslist-notification", "Error destroying components", e);
		}

		NotificationSQLiteHelper.close(db);

		this.ga.destroy();

		if (qa != null) {
			qa.dismiss();
		}

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Dbg.debug("NotificationList.onResume");
		// Clears the pause flags shared with the receivers and the ad handler before anything else
		// in onResume.
		this.isPaused = false;
		this.screenOnHandler.isPaused = false;

		if (this.isTrackingResume) {
			this.ga.trackPopupView("open/view/"
					+ PackageHelper.getVersion(this));
		} else {
			this.isTrackingResume = true;
		}

		UpdateService.removeNotification(this);

		// A new ad task each resume; only the first one after first run gets the first-visit flag.
		// onPause cancels it.
		this.refreshAdTask = new RefreshAdTask(this.isFirstVisit);
		this.refreshAdTask.execute();
		this.isFirstVisit = false;

		// Invalidating and requerying make every row rebind, so changes made in other screens
		// while this one was hidden, such as read counts, show up.
		adapterLvNotifications.notifyDataSetInvalidated();
		lvNotifications.refreshDrawableState();

		cursorNotifications.requery();
	}

	/**
	 * Loads an ad off the main thread. The Advertisement is created once and reused by later
	 * tasks; the task passes its first-visit flag and the activity's isOpen, then clears both, so
	 * only the first refresh after creation or first run reports them.
	 */
	class RefreshAdTask extends MyAsyncTask<String, String, Advertisement> {
		boolean isFirstVisit;
		String userAgent;

		public RefreshAdTask(boolean isFirstVisit) {
			this.isFirstVisit = isFirstVisit;

			this.userAgent = WebViewHelper.getUserAgentString(NotificationListing.this);
		}
		
		@Override
		protected Advertisement doInBackground(String... params) {
			try {
				if (ad == null) {
					ad = new Advertisement(NotificationListing.this, ga,
							screenOnHandler, adEventHandler);
				}

				ad.isFirstVisit = this.isFirstVisit;
				ad.isOpen = isOpen;
				this.isFirstVisit = false;
				isOpen = false;

				// Skipped when the layout has no ads container; errors are logged and the task
				// still returns whatever ad exists.
				if (adsContainer != null) {
					ad.refresh("nlist", this.userAgent, "sdkable");

					ad.setupAdBrowserContainer(adsContainer);
				}
			} catch (Exception e) {
				Log.e("craigslist-notification", "error loading ad", e);
			}
			return ad;
		}

		@Override
		protected void onPostExecute(Advertisement result) {
		}
	}

	@Override
	protected void onPause() {
		Dbg.debug("NotificationList.onPause");

		this.screenOnHandler.isPaused = true;
		this.isPaused = true;
		// Cancels with interruption allowed so an ad refresh still running in the background stops
		// when the screen leaves.
		if (refreshAdTask != null && !refreshAdTask.isCancelled()) {
			this.refreshAdTask.cancel(true);
		}

		super.onPause();
	}

	private void openFirstTimePopup() {
		ga.trackPopupView("first-time");
		Intent i = new Intent(this, FirstTimeWizard.class);
		startActivity(i);
	}

	/**
	 * Two lists start from the regions stored in preferences: regionsPopup is what the selector
	 * offers, selectedPopup what it shows as chosen. The callback either grows both lists with
	 * extra regions and reopens the selector, or starts BrowseCategories with the chosen regions.
	 */
	public void openBrowse() {
		Intent i = new Intent(this, BrowseCategories.class);
		final ArrayList<Region> regionsPopup = Region.getRegionsFromPreference(
				Region.getRegions(), prefs);
		final ArrayList<Region> selectedPopup = new ArrayList<Region>(
				regionsPopup);

		this.regionSelectEvent = new BrowserHelper.RegionSelectEvent() {
			public void onSelect(ArrayList<Region> regions, boolean other) {
				// other=true means regions are being added, as onActivityResult does; they join
				// both lists and the selector opens again with the same callback.
				if (other) {
					if (regions != null) {
						regionsPopup.addAll(regions);
						selectedPopup.addAll(regions);
					}

					di = BrowserHelper.openRegionSelector(ga,
							NotificationListing.this, regionsPopup,
							selectedPopup, regionSelectEvent, true);
				} else {
					if (regions != null) {
						// Duplicates are dropped before serializing; an empty result shows a toast
						// and the browse screen is not opened, and a null list does nothing at
						// all.
						regions = Region.getUniqueRegions(regions);
						if (regions.size() > 0) {
							i.putExtra("regionId", Region
									.getSerializedStringFromRegions(regions));
							startActivity(i);
						} else {
							Toast.makeText(NotificationListing.this,
									"Please, select at least one region.", Toast.LENGTH_LONG)
									.show();
						}
					}
				}
			}
		};

		di = BrowserHelper.openRegionSelector(this.ga, this, regionsPopup,
				selectedPopup, regionSelectEvent, true);
	}

	/**
	 * Shows the spinner and refreshing title, swaps the refresh button for the progress view, and
	 * hides the network warning if that is the one showing, since a refresh is now under way.
	 */
	protected void setRefreshing() {
		this.setProgressBarIndeterminateVisibility(true);
		refreshProgress.setVisibility(View.VISIBLE);
		overlayRefresh.setVisibility(View.GONE);
		this.setTitle(this.getString(R.string.NotificationListing_title)
				+ ". Refreshing...");

		this.hideWarningIfId(R.string.notification_list_warning_update_disabled_network);
	}

	/**
	 * Reverses setRefreshing but leaves any warning as it is.
	 */
	protected void unsetRefreshing() {
		this.setProgressBarIndeterminateVisibility(false);
		this.setTitle(this.getString(R.string.NotificationListing_title));
		refreshProgress.setVisibility(View.GONE);
		overlayRefresh.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this.getApplication());
		inflater.inflate(R.menu.notification_listing, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The first five items are handled here and report true; the remaining ones also fall
		// through to the superclass and return its result.
		boolean rc = true;
		if (item.getItemId() == R.id.notification_listing_menu_add) {
			ga.trackClick("menu-add");
			pleaseWaitDialog = NotificationEdit.openNotificationEdit(this, 0l);
		} else if (item.getItemId() == R.id.notification_listing_menu_preferences) {
			ga.trackClick("menu-preferences");
			Intent i = new Intent(this, PreferencesEdit.class);
			startActivity(i);
		} else if (item.getItemId() == R.id.notification_listing_menu_favorites) {

			ga.trackClick("menu-favorites");
			Intent i = new Intent(this, AnnounceListing.class);
			i.putExtra("notification_id", Notification.FAVORITE_ID);
			startActivity(i);
		} else if (item.getItemId() == R.id.notification_listing_menu_about) {

			ga.trackClick("menu-about");
			Intent i = new Intent(this, About.class);
			startActivity(i);
		} else if (item.getItemId() == R.id.notification_listing_menu_browse) {
			ga.trackClick("menu-browse");
			openBrowse();

		} else {
			if (item.getItemId() == R.id.notification_listing_mark_read) {
				ga.trackClick("menu-mark-read");

				// Mark-all asks for confirmation, then starts BatchCheckedService with no id set
				// and NOTIFICATION_ALL_READ; receiverBatchUpdated closes the wait dialog when the service
				// broadcasts back.
				new AlertDialog.Builder(this)
						.setCancelable(true)
						.setTitle("Mark all as read?")
						.setPositiveButton("yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										showPleaseWaitDialog("Please wait",
												"Marking all as read..");
										BatchCheckedService.execute(
												NotificationListing.this, null,
												null, BatchCheckedService.NOTIFICATION_ALL_READ);
									}
								}).setNegativeButton("no", null).create().show();

			} else if (item.getItemId() == R.id.notification_listing_menu_donate) {
				ga.trackClick("menu-donate");
				// Builds a fresh Advertisement rather than using the ad field, which stays null
				// until a RefreshAdTask has run.
				Advertisement ad = new Advertisement(NotificationListing.this, ga,
						screenOnHandler, adEventHandler);

				ad.showUnlockPossibilitiesFromPreferences(NotificationListing.this,
						ga, adsContainer);
			} else if (item.getItemId() == R.id.notification_listing_menu_post) {
				ga.trackClick("menu-post");
				openPost();
			} else if (item.getItemId() == R.id.notification_listing_menu_unread) {
				ga.trackClick("menu-unread");
				Intent i = new Intent(this, AnnounceListing.class);
				i.putExtra("notification_id", Notification.UNREAD_ID);
				startActivity(i);
			} else if (item.getItemId() == R.id.menu_announce_listing_clean) {
				ga.trackClick("menu-clean-expired-all");
				
				// Collects the id of every saved search and hands them to
				// CleanCheckedNotification, whose showResult refreshes the list.
				ArrayList<Long> aux = new ArrayList<Long>();
				for (Notification n : Notification.getList(db)) {
					aux.add(n.id);
				}
				cleanThread = new CleanCheckedNotification(aux);
			}
			rc = super.onOptionsItemSelected(item);
		}
		return (rc);
	}

	/**
	 * Runs on every checkbox tick, rebinding all button listeners and showing the bar. The
	 * listeners read checkedIds when clicked, so they act on the selection at that moment rather
	 * than at tick time.
	 */
	public void showBatchBar() {
		Button read = (Button) findViewById(R.id.notification_list_batch_read_button);
		read.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ga.trackClick("bottom-read");

				// BatchCheckedService gets the live checkedIds set and NOTIFICATION_READ; the selection
				// is cleared only when its broadcast reaches receiverBatchUpdated.
				showPleaseWaitDialog("Please wait", "Marking "
						+ checkedIds.size() + " notifications as read.");
				BatchCheckedService.execute(NotificationListing.this, null,
						checkedIds, BatchCheckedService.NOTIFICATION_READ);
			}
		});

		Button clean = (Button) findViewById(R.id.notification_list_batch_clean_button);
		clean.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ga.trackClick("bottom-clean");

				// Three choices: All runs BatchCheckedService with NOTIFICATION_CLEAN on the selection,
				// Expired runs CleanCheckedNotification on it, Cancel only tracks the click.
				new AlertDialog.Builder(NotificationListing.this)
						.setCancelable(true)
						.setTitle("Please choose")
						.setMessage(
								"Do you want to remove All posts or remove only Expired posts?")
						.setPositiveButton("All",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										ga.trackClick("bottom-clean-all");
										showPleaseWaitDialog("Please wait",
												"Cleaning " + checkedIds.size()
														+ " notifications.");
										BatchCheckedService.execute(
												NotificationListing.this, null,
												checkedIds, BatchCheckedService.NOTIFICATION_CLEAN);
									}
								})
						.setNeutralButton(
								"Expired",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
										ga.trackClick("bottom-clean-expired");
										// This path keeps the selection; after the cleanup,
										// showResult requeries and populateFrom ticks the same
										// rows again.
										cleanThread = new CleanCheckedNotification(
												checkedIds);
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										ga.trackClick("bottom-clean-cancel");
									}
								}).create().show();
			}
		});

		Button remove = (Button) findViewById(R.id.notification_list_batch_remove_button);
		remove.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The confirmation title shows the selection size; yes starts BatchCheckedService
				// with NOTIFICATION_DELETE and opens the wait dialog that receiverBatchUpdated closes.
				new AlertDialog.Builder(NotificationListing.this)
						.setCancelable(true)
						.setTitle(
								"Confirm removal of " + checkedIds.size()
										+ " notifications?")
						.setPositiveButton("yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										ga.trackClick("bottom-delete-yes");
										ga.trackClick("long-delete-yes");
										showPleaseWaitDialog("Please wait",
												"Removing " + checkedIds.size()
														+ " notifications.");
										BatchCheckedService.execute(
												NotificationListing.this, null,
												checkedIds, BatchCheckedService.NOTIFICATION_DELETE);
									}
								})
						.setNegativeButton("no",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
										ga.trackClick("bottom-delete-no");
									}
								}).create().show();
			}
		});

		// Pause and resume write each ticked search's status directly on the main thread, skipping
		// ids that no longer load, then requery, empty the selection and hide the bar.
		ImageButton pause = (ImageButton) findViewById(R.id.notification_list_batch_pause_button);
		pause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ga.trackClick("bottom-pause");
				Notification n;

				for (Long id : checkedIds) {
					n = Notification.getById(id, db);
					if (n != null) {
						// Status 2 is written for every ticked search, whatever status it had
						// before.
						n.status = 2;
						n.update(db);
					}
				}

				cursorNotifications.requery();
				checkedIds.clear();
				checkedPausedIds.clear();

				batchButtonArea.setVisibility(View.GONE);
			}
		});

		resume = findViewById(R.id.notification_list_batch_resume_button);
		resume.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ga.trackClick("bottom-resume");

				Notification n;
				for (Long id : checkedIds) {
					n = Notification.getById(id, db);
					if (n != null) {
						// Status 0 is written here, and resume also schedules an update at once
						// and shows the refreshing state.
						n.status = 0;
						n.update(db);
					}
				}

				cursorNotifications.requery();
				checkedIds.clear();
				checkedPausedIds.clear();

				batchButtonArea.setVisibility(View.GONE);

				UpdateService.schedule(NotificationListing.this, 0);
				setRefreshing();
			}
		});

		batchButtonArea.setVisibility(View.VISIBLE);
	}

	/**
	 * Overwrites the reference in pleaseWaitDialog, so a dialog opened earlier and still showing
	 * is no longer reachable by hidePleaseWaitDialog.
	 */
	public void showPleaseWaitDialog(String title, String message) {
		this.pleaseWaitDialog = ProgressDialog.show(this, title, message, true);
		this.pleaseWaitDialog.show();
	}

	public void hidePleaseWaitDialog() {
		if (this.pleaseWaitDialog != null && this.pleaseWaitDialog.isShowing()) {
			this.pleaseWaitDialog.dismiss();
		}
	}

	/**
	 * Tries to launch the separate posting app through its explicit launcher component; if
	 * starting it throws, for example because it is not installed, the error is logged and the
	 * store page for that app opens instead.
	 */
	protected void openPost() {
		ga.trackPageView("/post/browser/");

		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setComponent(ComponentName
					.unflattenFromString("com.sellevik.craigslist.android.post/com.sellevik.craigslist.android.post.MainActivity"));
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			Log.i("craigsnotifica", "no CraigsPost", e);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri
					.parse("market://details?id=com.sellevik.craigslist.android.post&referrer=utm_source%3Dcraigsnotifica%26utm_medium%3Dbanner%26utm_campaign%3Dcl_menu%26utm_term%3Dcraigsnotifica_menu%26utm_content%3Dpost_app"));
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for request code 6667 carrying a serialized region is looked up among all
		// regions and passed to the current regionSelectEvent as an added region, which puts it in
		// the selector lists and reopens the selector. With no pending callback the result is
		// ignored.
		if (data != null && requestCode == 6667) {
			if (this.regionSelectEvent != null) {
				String serialized = data.getStringExtra("regionId");
				Region result = Region.getRegionFromSerializedString(
						Region.getRegions(), serialized);
				this.regionSelectEvent
						.onSelect(
								new ArrayList<Region>(Arrays.asList(new Region[] { result })),
								true);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows the static notice and release notes in a cancelable dialog. The dialog lives in a
	 * local variable that shadows the di field, so onDestroy does not dismiss it.
	 */
	public void openChangelogPopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setTitle("Changelog")
				.setMessage(
						"ATTENTION: This application is not affiliated nor have any relation with the craigslist.org website." +
								" All trademarks are owned by their respective owner." +
								" This is just an advanced RSS reader interface, it was developed to make easier android access of feeds from craigslist.org." +
								" Use it at your own risk." +

								"\n\n* 3.28 (current):" +
								"- Fixed duplicated images bug." +
								"\n- Added Nicaragua region." +
								"\n- Added major city housing categories." +

								"\n\n* 3.27 (current):" +
								"- Better icons for high resolution devices." +
								"\n- Flag button back for manually selected ads. Removed from 'Select all' button." +

								"\n\n* 3.26:" +
								"\n- Changed First-time text." +
								"\n- Fixed toolbar not showing in 'select all' on search results." +
								"\n- Removed flag from search result list toolbar." +

								"\n\n* 3.25:" +
								"\n- Fixed search results toolbar in android 1.5." +

								"\n\n* 3.24:" +
								"\n- Faster notifications. (Testing this with contribution users only)" +
								"\n- Fixed force close in some devices." +
								"\n- Fixed zipcode ALL selection." +
								"\n- Showing html characters in search results." +

								"\n\n* 3.23:" +
								"\n- Added missing \"by dealer\" and \"by owner\" categories." +
								"\n- Fixed toolbar not showing in some devices." +

								"\n\n* 3.22:" +
								"\n- Fixed force close when previewing posts." +

								"\n\n* 3.21:" +
								"\n- Compatibility with android 4." +
								"\n- Fixed toolbar not hiding on result list." +

								"\n\n* 3.20:" +
								"\n- Fixed toolbar not showing in homepage. Special christmas fix!" +

								"\n\n* 3.19:" +
								"\n- Show extra space for listing when in landscape." +
								"\n- Removed the count in the notification as default. To re-enable please go to notification preferences." +

								"\n\n* 3.18:" +
								"\n- Added new updated posts count in notification bar." +
								"\n- Fixed deleted posts returning." +

								"\n\n* 3.17:" +
								"\n- Fixed force-close when adding something from the browse section." +
								"\n- Added search only option, without saving." +

								"\n\n* 3.16:" +
								"\n- Fixed searches in Canada not working." +

								"\n\n* 3.15:" +
								"\n- Now it's possible to change the ringtone sound for the app." +

								"\n\n* 3.14:" +
								"\n- Improved expired detection." +
								"\n- Added button in the bottom of the results list, for browsing the web results." +

								"\n\n* 3.13:" +
								"\n- Better browsing functionality. Added filters and multiple region support." +

								"\n\n* 3.12:" +
								"\n- Fixed browse crash in some phones. Sorry to those who experienced this." +

								"\n\n* 3.11" +
								"\n- Browse categories button with pagination." +
								"\n- Pagination menu button in saved searches." +
								"\n- Improved read/unread persistence. Now even if you redo your search, your read items will be saved." +

								"\n\n* 3.10:" +
								"\n- Copy and Paste functionality." +
								"\n- Fixed tickets by owner section." +
								"\n- Improved expired removal." +
								"\n- Remove expired in favorites." +

								"\n\n* 3.09:" +
								"\n- Menu button to clean expired posts globaly and in the listings." +
								"\n- When in browse mode you can set search filters and save the search." +

								"\n\n* 3.08:" +
								"\n- Fixed link to go directly to posting app." +
								"\n- Renamed delete confirmation popup." +

								"\n\n* 3.07:" +
								"\n- Added a confirmation button when removing the posts." +
								"\n- Improved the green update status in homepage." +

								"\n\n* 3.06:" +
								"\n- Fixed force close when adding a new search." +

								"\n\n* 3.05:" +
								"\n- Added main buttons to the header of the listing." +
								"\n- Fixed posts not showing in a couple of devices." +
								"\n- Change browse regions." +
								"\n- New icon." +

								"\n\n* 3.04:" +
								"\n- Fixed slow preview on some devices. Let me know if it's better." +

								"\n\n* 3.03:" +
								"\n- Added link to the CraigsPost app. Download it for free, now! Sell stuff on craigslists with photo upload! Help us by sending feedback." +

								"\n\n* 3.02:" +
								"\n- Direct go to craigslist website from a saved search. Press 'menu -> open in browser' to try it out." +
								"\n- Less purple title." +

								"\n\n* 3.01:" +
								"\n- Purple title and other design changes." +
								"\n- Enabled thumbnails by default." +

								"\n\n* 3.00:" +
								"\n- Fixed a couple of force-closes reported by some users. Thanks for the feedback." +

								"\n\n* 2.99:" +
								"\n- *FINALLY* (praying..) Fixed issues on honeycomb." +

								"\n\n* 2.98:" +
								"\n- Fixed infinite \"loading details..\" on honeycomb." +

								"\n\n* 2.97:" +
								"\n- Fixed thumbnails in the search result list." +

								"\n\n* 2.96:" +
								"\n- Fixed blank ad preview on XOOM and other devices." +

								"\n\n* 2.95:" +
								"\n- Fixed xoom tablet viewing ads with WIFI." +
								"\n- Fixed sharing appending entire post." +

								"\n\n* 2.93:" +
								"\n- Fixed xoom tablet viewing ads. Please let me know if the issue is still there." +
								"\n- Sorry guys, but I don't have that device so this was a very difficult one." +

								"\n\n* 2.92:" +
								"\n- Fixed thumbnails on personals and housing category." +
								"\n- Tried to fix xoom tabled. " +

								"\n\n* 2.91:" +
								"\n- Tried to fix android xoom tablet issues when opening the posts. Unfortunately had to remove the zoom controls until android is fixed." +

								"\n\n* 2.90:" +
								"\n- Fixed force close issues for people with many saved searches." +

								"\n\n* 2.89:" +
								"\n- Fixed issue with ad preview being blank, for users with HTC sense UI. Thank you Alex for the logs." +

								"\n\n* 2.88:" +
								"\n- Showing refresh button for people with Background updates disabled." +

								"\n\n* 2.87:" +
								"\n- Fixed app not updating in some phones." +
								"\n- Show refresh button when background updates are not enabled." +

								"\n\n* 2.86:" +
								"\n- Fixed issues with phones on SDK 1.6, G1 and others. Sorry for who didn't had this issue." +

								"\n\n* 2.85:" +
								"\n- Added refresh button for those with background updates disabled." +
								"\n- Highlighting the saved search that is currently refreshing." +

								"\n\n* 2.84:" +
								"\n- Fixed force close when marking all searches as read." +
								"\n- Showing expired post message." +

								"\n\n* 2.83:" +
								"\n- Fixed browse categories." +
								"\n- Added storage preferences for memory saving." +

								"\n\n* 2.82:" +
								"\n- Added Vancouver sub regions." +
								"\n- Added top regions button." +
								"\n- Fixed loading of listing." +

								"\n\n* 2.81:" +
								"\n- Fixed posts coming back after deleted." +

								"\n\n* 2.80:" +
								"\n- Fixed crash when previewing." +
								"\n- Improved performance of updates." +
								"\n- Improved mark as read. Now It's async and may look slower, but it's faster :)" +

								"\n\n* 2.76:" +
								"\n- Fancy long tap action menu." +
								"\n- Optimizations on the category browse." +

								"\n\n* 2.73:" +
								"\n- Browse by category. Press menu -> more -> Browse." +
								"\n- Fixed one force close issues." +



								"\n\n* 2.72:" +
								"\n- Fixed ocasional force closes on some devices. Thanks for the feedback." +



								"\n\n* 2.71:" +
								"\n- fixed force close when long tap on listing." +



								"\n\n* 2.70:" +
								"\n- Status icon on notification list (paused/playing)." +
								"\n- Much faster post preview." +
								"\n- Lines separator." +
								"\n- Performance warning when > 8 notifications." +



								"\n\n* 2.65:" +
								"\n- Search caption can be changed." +
								"\n- Fixed ocasional bug when exiting the post preview." +
								"\n- Added per notification configuration of vibrate, sound, blink." +



								"\n\n* 2.63:" +
								"\n- Button to show/hide checkboxes." +
								"\n- Display last refreshed time." +
								"\n- Checkbox clickability." +



								"\n\n* 2.62:" +
								"\n- Moved ads to the bottom." +
								"- Added date to the post details." +
								"\n- Fixed force close on edit page." +



								"\n\n* 2.61:" +
								"\n- Fixed various force close issues. Thanks Sam for the logs." +



								"\n\n* 2.60:" +
								"\n- Fixed thumbnails not loading." +
								"\n- Fixed vancouver city missing." +
								"\n- Faster app."+


								"\n\n* 2.57:" +
								"\n- Download is faster." +
								"\n- Optimized first time experience." +
								"\n- OR searches fixed for EVO." +



								"\n\n* 2.55:" +
								"\n- Fix force close on < 1.6 devices." +



								"\n\n* 2.54:" +
								"\n- Fixed issues for some people loosing data on low memory cases." +



								"\n\n* 2.53:" +
								"\n- Highlight price and neighborhood on listing." +
								"\n- Performance improvements." +
								"\n- Fixed neighborhoods." +
								"\n- Fixed various force-close issues." +
								"\n- Feedback when images are loading." +



								"\n\n* 2.51:" +
								"\n- Fixed errors when replying to ads due to site's change to response code." +
								"\n- Neighborhood filtering." +



								"\n\n* 2.48:" +
								"\n- Fixed force close on add page." +



								"\n\n* 2.47:" +
								"\n* Fixed not problems with updates on some devices." +
								"\n* Fixed repetitive force-close issues with some devices." +
								"\n* Optimized memory footprint." +
								"\n* Added \"delete expired\" button when image loading is enabled in the list." +



								"\n\n* 2.41:" +
								"\n- Regions button on search criteria." +



								"\n\n* 2.40:" +
								"\n- Captcha on personals category." +



								"\n\n* 2.32:" +
								"\n- 4G wimax issue fixed." +
								"\n- Faster 'mark all as read'."


								+ "\n\nThanks & give feedback on the about page."

						)
				.setPositiveButton("close", null);
		AlertDialog di = builder.create();
		
		ga.trackPopupView("changelog-popup");
		di.show();		
	}

	/**
	 * Expired-post cleanup over a given collection of search ids; the work itself lives in
	 * CleanExpiredPosts, and this subclass only adds a list refresh after the base showResult.
	 */
	class CleanCheckedNotification extends CleanExpiredPosts {
		public CleanCheckedNotification(Collection<Long> notificationIds) {
			super(NotificationListing.this, db, notificationIds);
		}

		@Override
		public void showResult() {
			super.showResult();

			// Notifies the adapter and requeries so every row rebinds and shows the new counts.
			adapterLvNotifications.notifyDataSetChanged();
			adapterLvNotifications.notifyDataSetInvalidated();
			lvNotifications.refreshDrawableState();
			cursorNotifications.requery();
		}
	}

	/**
	 * Adapter over cursorNotifications that uses only column 0, the search id; each row's
	 * Notification is loaded by that id in NotificationWrapper.populateFrom.
	 */
	class NotificationCursorAdapter extends CursorAdapter {
		NotificationCursorAdapter(Cursor c) {
			super(NotificationListing.this, c);
		}

		/**
		 * Reads column 0 at the position, and that value becomes the id passed to both click
		 * handlers; moving the cursor here is a side effect callers share.
		 */
		public long getItemId(int position) {
			long id = -1;

			Cursor c = getCursor();
			c.moveToPosition(position);
			id = c.getLong(0);

			return id;
		}

		/**
		 * Exceptions thrown while creating or binding a row are logged with its position instead
		 * of propagating.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			try {
				view = super.getView(position, convertView, parent);
			} catch (Exception e) {
				Log.e("craigsnotifica", "Error getting view " + position, e);
			}

			return view;
		}

		/**
		 * Rows come only from newView, which tags each with a wrapper. If the search can no longer
		 * be loaded by its id, for example after deletion, the cursor is requeried so the row
		 * drops out.
		 */
		@Override
		public void bindView(View row, Context ctxt, Cursor c) {
			NotificationWrapper wrapper = (NotificationWrapper) row.getTag();
			boolean populated = wrapper.populateFrom(c);
			if (!populated) {
				cursorNotifications.requery();
			}
		}

		/**
		 * Each row gets a low-quality drawing cache and carries its wrapper as the view tag, so
		 * bindView and the single-update receiver can reach it.
		 */
		@Override
		public View newView(Context ctxt, Cursor c, ViewGroup parent) {
			RelativeLayout row = null;

			try {
				row = (RelativeLayout) getLayoutInflater().inflate(
						R.layout.notification_list_row, null);

				row.setAlwaysDrawnWithCacheEnabled(true);
				row.setDrawingCacheEnabled(true);
				row.setDrawingCacheBackgroundColor(Color.WHITE);
				row.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);

				NotificationWrapper wrapper = new NotificationWrapper(row);
				row.setTag(wrapper);
			} catch (Exception e) {
				Log.e("craigslist-notification",
						"Error inflating notification view", e);
			}

			return row;
		}
	}

	/**
	 * Holds one row's views plus the id and status of the search last bound to it; row views are
	 * recycled, so both fields are overwritten on every populateFrom and read by the checkbox
	 * listener.
	 */
	class NotificationWrapper {
		private RelativeLayout row = null;
		private ImageView pause = null;
		private TextView name = null;
		private TextView description = null;
		private ImageView photoIcon = null;
		/**
		 * Reused on every bind of this row to build the grey status line without allocating a new
		 * builder.
		 */
		private final SpannableStringBuilder sbDescription = new SpannableStringBuilder();
		private long id;
		private int status;
		CheckBox checkbox;

		NotificationWrapper(RelativeLayout row) {
			this.row = row;
			this.pause = ((ImageView) row
					.findViewById(R.id.notification_row_pause_icon));
			this.name = (TextView) row
					.findViewById(R.id.notification_row_name);
			this.description = (TextView) row
					.findViewById(R.id.notification_row_desc);
			this.photoIcon = (ImageView) row
					.findViewById(R.id.notification_row_photo_icon);
			this.checkbox = (CheckBox) row
					.findViewById(R.id.notification_row_checkbox);
			// Ticking adds the row's current id to checkedIds, and to checkedPausedIds when its
			// status is paused, and shows the batch bar; unticking removes it and hides the bar
			// once nothing is left. The sets ignore an id that is added twice.
			this.checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						checkedIds.add(id);
						if (Notification.isPaused(status)) {
							checkedPausedIds.add(id);
						}

						showBatchBar();
					} else {
						checkedIds.remove(id);
						checkedPausedIds.remove(id);
						if (checkedIds.size() < 1) {
							batchButtonArea.setVisibility(View.GONE);
						}
					}
				}
			});
		}

		@Override
		public String toString() {
			return "id:" + id + " name:" + name.getText().toString();
		}

		/**
		 * Loads the search by the id in column 0 instead of reading other cursor columns; returns
		 * false when it no longer exists.
		 */
		boolean populateFrom(Cursor cursor) {
			Notification n = Notification.getById(cursor.getLong(0), db);

			return (populateFrom(n));
		}

		boolean populateFrom(Notification n) {
			if (n == null) {
				return false;
			}

			// id and status must be set before setChecked below, because setChecked fires the
			// listener whenever the state changes and it reads these fields. Example: a view that
			// showed ticked search 4 is rebound to unticked search 9; setChecked(false) removes 9,
			// which is absent, and 4 stays ticked. Set afterwards, 4 would be dropped from the
			// selection.
			this.id = n.id;
			SpannableStringBuilder sbDescription = this.sbDescription;
			sbDescription.clear();
			this.status = n.status;

			this.checkbox.setChecked(checkedIds.contains(this.id));

			// A search counts as read when notReadCount is below 1; unread rows show the count, a
			// bold unread title color and a black description.
			boolean isRead = n.notReadCount < 1;
			int backgroundResource = 0;
			if (!isRead) {
				StringBuffer description = new StringBuffer(14);
				description.append(n.notReadCount).append(" unread");
				this.description.setText(description.toString());

				backgroundResource = R.drawable.default_row_selector;
				this.name.setTypeface(Typeface.DEFAULT_BOLD);
				this.name.setTextColor(UNREAD_COLOR);
				this.description.setTextColor(Color.BLACK);
			} else {
				this.description.setText("");

				backgroundResource = R.drawable.default_row_selector_read;
				this.name.setTypeface(Typeface.DEFAULT);
				this.name.setTextColor(READ_COLOR);
			}

			// Background precedence: the read or unread selector first, then the last-tapped row,
			// then a search currently updating, each later one overriding the earlier.
			if (this.id == lastSearchClicked) {
				backgroundResource = R.drawable.default_row_selector_last_clicked;
			}

			// INVISIBLE rather than GONE keeps the icon's space, so the row text does not shift
			// between searches.
			if (n.isFilterImagesEnabled) {
				photoIcon.setVisibility(View.VISIBLE);
			} else {
				photoIcon.setVisibility(View.INVISIBLE);
			}

			String name = n.name;
			String category = n.category;

			Category cat = Category.getCategory(category);
			String label = n.label;

			// The title falls back from label to name to the category's name, and finally to fixed
			// text when the category id is unknown.
			if (label != null && !"".equals(label)) {
				this.name.setText(label);
			} else if (!"".equals(name)) {
				this.name.setText(name);
			} else if (cat != null) {
				this.name.setText(cat.name);
			} else {
				this.name.setText("invalid category");
			}

			Map<String, String> cextras;
			if (n.categoryExtras == null || "".equals(n.categoryExtras)) {
				cextras = cextrasEmptyCache;
			} else {
				cextras = n.getCategoryExtras();
			}

			// Both category-specific views are hidden on every bind so a recycled row does not
			// keep them from another category; cat.drawListRow then gets the chance to show the
			// ones its category uses.
			View pr = row.findViewById(R.id.price_range);
			pr.setVisibility(View.GONE);
			row.findViewById(R.id.cat_personals_row_txt).setVisibility(View.GONE);

			if (cat != null) {
				cat.drawListRow(row, cextras);
			}

			if (n.isPaused()) {
				this.pause.setImageResource(R.drawable.button_grey_pause2);
			} else {
				this.pause.setImageResource(R.drawable.button_grey_play);
			}

			// start is the length of the text already in the description view, so the span below
			// greys only what is appended after it. Example: 3 unread leaves '3 unread' (8 chars);
			// the builder gets '3 unread - ' plus the refresh status, and characters 8 onward, ' -
			// ' included, turn grey while the count keeps its black color.
			int start = this.description.length();
			sbDescription.append(
					"".equals(this.description.getText()) ? ""
							: this.description.getText() + " - ");
			// A non-null currentRegionUpdating means the service is updating this search now; the
			// row names that region and takes the updating background. Otherwise the relative time
			// since lastUpdate is appended, or a never-refreshed text when lastUpdate is 0.
			if (n.currentRegionUpdating != null) {
				backgroundResource = R.drawable.default_row_selector_updating;

				sbDescription.append("refreshing now: "
						+ n.currentRegionUpdating);
			} else {
				sbDescription.append("refreshed: ");

				if (n.lastUpdate != 0) {
					StringUtils.calculateRelativeTime(sbDescription,
							System.currentTimeMillis(), n.lastUpdate, false);
				} else {
					sbDescription.append("never refreshed");
				}
			}

			sbDescription.setSpan(
					new ForegroundColorSpan(Color.parseColor("#bbbbbb")),
					start, sbDescription.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			this.description.setText(sbDescription);

			if (backgroundResource != 0) {
				row.setBackgroundResource(backgroundResource);
			}

			// Always true once a Notification was given; only the null case returns false, which
			// makes bindView requery.
			return (true);
		}
	}

	/**
	 * A long press on a saved search opens a QuickAction menu to go to its listing, edit, delete
	 * or see its favorites. Ids below 1 belong to the header or footer rows and only log.
	 */
	protected final AdapterView.OnItemLongClickListener onRowLongClick = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, final View view,
				final int pos, final long id) {
			if (id < 1) {
				Log.w("craigsnotifica", "long clicked id:" + id + " footer");
			} else {
				final Notification n = Notification.getById(id, db);
				if (n == null) {
					Toast.makeText(NotificationListing.this,
							"Failed to get saved search. Missing?",
							Toast.LENGTH_SHORT).show();
				} else {
					// The title used for tracking: label if set, else name, else the category's
					// name when the name is empty and the category is known.
					String title;
					if (n.label != null && !"".equals(n.label)) {
						title = n.label;
					} else {
						title = n.name;
					}

					String catId = n.category;
					if ("".equals(title)) {
						Category cat = Category.getCategory(catId);
						if (cat != null) {
							title = cat.name;
						}
					}

					// The title is URL-encoded because it becomes part of a tracked path.
					NotificationListing.this.ga.trackPopupView("long-view/"
							+ catId + "/" + URLEncoder.encode(title));

					// Kept in the qa field so each action can dismiss it and onDestroy can close a
					// menu still open.
					qa = new QuickAction(view);

					ActionItem ai = new ActionItem();
					ai.setTitle("Go to Listing");
					ai.setIcon(getResources().getDrawable(
							android.R.drawable.ic_menu_view));
					ai.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							ga.trackClick("long-list");
							Intent i = new Intent(NotificationListing.this,
									AnnounceListing.class);
							i.putExtra("notification_id", n.id);
							startActivity(i);

							qa.dismiss();
						}
					});
					qa.addActionItem(ai);

					ai = new ActionItem();
					ai.setTitle("Edit");
					ai.setIcon(getResources().getDrawable(
							android.R.drawable.ic_menu_edit));
					ai.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							ga.trackClick("long-edit");
							pleaseWaitDialog = NotificationEdit
									.openNotificationEdit(
											NotificationListing.this, n.id);
							qa.dismiss();
						}
					});
					qa.addActionItem(ai);

					ai = new ActionItem();
					ai.setTitle("Delete");
					ai.setIcon(getResources().getDrawable(
							android.R.drawable.ic_menu_delete));
					ai.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							ga.trackClick("long-delete");
							new AlertDialog.Builder(NotificationListing.this)
									.setCancelable(true)
									.setTitle(
											"Confirm deletion of this notification?")
									.setPositiveButton(
											"yes",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													ga.trackClick("long-delete-yes");
													// Deletion reuses the batch service with a
													// one-element set and the same NOTIFICATION_DELETE as the batch
													// remove button; no wait dialog opens here, and
													// receiverBatchUpdated requeries when the service
													// finishes.
													HashSet<Long> id = new HashSet<Long>();
													id.add(n.id);

													BatchCheckedService
															.execute(
																	NotificationListing.this,
																	null, id, BatchCheckedService.NOTIFICATION_DELETE);

												}
											})
									.setNegativeButton(
											"no",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface arg0,
														int arg1) {
													ga.trackClick("long-delete-no");
												}
											}).create().show();
							// The menu closes at once while the confirmation dialog stays up on
							// its own.
							qa.dismiss();
						}
					});
					qa.addActionItem(ai);

					ai = new ActionItem();
					ai.setTitle("See Favorites");
					ai.setIcon(getResources().getDrawable(
							R.drawable.ic_menu_star));
					ai.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							ga.trackClick("long-favorites");
							Intent i = new Intent(NotificationListing.this,
									AnnounceListing.class);
							// negative id means a favorites list for the given
							// notification
							i.putExtra("notification_id", (n.id * -1));
							startActivity(i);

							qa.dismiss();
						}
					});
					qa.addActionItem(ai);

					qa.show();
				}
			}
			// Returning true consumes the long press, so the row's click does not also open it.
			return (true);
		}
	};	
}
