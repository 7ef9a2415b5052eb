/*
 * Shows the stored posts of one saved search, or of a temporary category or filter search, as a
 * cursor-backed list, and lets the user read, select, delete, flag and share them. onCreate works
 * out which notification to show from the intent extras, opens the cursor, wires the header,
 * footer and batch toolbar, and may start ResyncService at once. Broadcast receivers then requery
 * the cursor when ResyncService reports progress or BatchCheckedService finishes. Selection lives
 * in two paired sets (urls and row ids) that the row checkboxes, batch buttons and select-all all
 * edit. Each row's wrapper splits price, age and location out of the title and, in thumbnail mode,
 * fetches the post page through ThumbLoader to find an image and to spot posts about to be
 * removed.
 */
package com.sellevik.craigslist.notification.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import com.sellevik.android.helper.Advertisement;
import com.sellevik.android.helper.Compatibility;
import com.sellevik.android.helper.GAHelper;
import com.sellevik.android.helper.MyAsyncTask;
import com.sellevik.android.helper.ScreenNotPausedHandler;
import com.sellevik.android.helper.SharedPreferencesCompat;
import com.sellevik.android.helper.StringUtils;
import com.sellevik.android.helper.ThumbLoader;
import com.sellevik.android.helper.WebViewHelper;
import com.sellevik.craigslist.notification.android.browse.BrowserHelper;
import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Announce;
import com.sellevik.craigslist.notification.android.models.Notification;
import com.sellevik.craigslist.notification.android.models.Region;
import com.sellevik.craigslist.notification.android.models.categories.Category;
import com.sellevik.craigslist.notification.android.service.BatchCheckedService;
import com.sellevik.craigslist.notification.android.service.CleanExpiredPosts;
import com.sellevik.craigslist.notification.android.service.NetworkChangeReceiver;
import com.sellevik.craigslist.notification.android.service.ResyncService;
import com.sellevik.craigslist.notification.android.utils.HttpHelper;
import com.sellevik.craigslist.notification.android.utils.PreferencesHelper;
import com.sellevik.craigslist.notification.android.utils.SafeActionThread;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.apache.commons.lang.StringEscapeUtils;

public class AnnounceListing extends BaseActivity {

	/**
	 * Title colors used by populateFrom: UNREAD_COLOR with a bold face for unread rows, READ_COLOR
	 * with the default face for rows counted as read.
	 */
	public static final int UNREAD_COLOR = Color.parseColor("#0000ee");
	public static final int READ_COLOR = Color.parseColor("#7f79b8");

	Handler handler;

	Notification notification = null;
	SQLiteDatabase db = null;
	Cursor cursorAnnounces = null;
	AnnounceCursorAdapter adapterLvAnnounces;
	ListView lvAnnounces;
	String title;
	View adsContainer;
	RefreshAdTask refreshAdTask;
	Advertisement ad;

	GAHelper ga;
	AlertDialog dialog;
	/**
	 * Holds ids from Announce.getAnnounceRealId. It is loaded in onCreate, reloaded on every
	 * resume after the first, and saved asynchronously in onPause. A row whose id is in this set
	 * is drawn as read even when its database property bit is not set.
	 */
	protected HashSet<String> announcesRead;

	boolean isMultiRegion = false;
	/**
	 * Fixed when the activity is constructed, so every row's relative time is measured against the
	 * same instant and does not advance while the screen stays open.
	 */
	final long curTime = System.currentTimeMillis();

	/**
	 * Urls of the checked posts, which are handed to the batch services. announcesIdsChecked below
	 * keeps their row ids, which restore checkbox state on rebind and feed sharing. Every path
	 * that clears one of these sets also clears the other.
	 */
	HashSet<String> announcesChecked = new HashSet<String>();
	HashSet<Long> announcesIdsChecked = new HashSet<Long>();
	LinearLayout batchButtonArea = null;
	TextView warning;
	RadioGroup viewMode;
	ImageButton ovlRefresh;

	/**
	 * Set first thing in onDestroy. Background threads and posted runnables check it before
	 * touching views or the cursor.
	 */
	boolean isFinished = false;
	/**
	 * isThumbnailEnabled and isCheckboxEnabled are kept as opposites by setupViewMode, and
	 * populateFrom reads both when it picks what each row shows.
	 */
	boolean isThumbnailEnabled = false;
	boolean isCheckboxEnabled = true;
	boolean isFirst;
	boolean isFromNotificationEdit = false;
	boolean isFromCategory = false;
	boolean isPaused = false;
	boolean isFromBottomButton;

	View header;

	long lastItemClicked;
	/**
	 * Counts the urls added to flaggedUrls. populateFrom checks it before doing the set lookup,
	 * thumbnailLoaded shows the delete overlay only while it is positive, and the overlay's delete
	 * resets it to zero.
	 */
	int flaggedSize = 0;
	/**
	 * Synchronized because download adds to it on ThumbLoader's worker thread while the UI thread
	 * reads it and the overlay's delete thread clears it.
	 */
	Set<String> flaggedUrls = Collections.synchronizedSet(new HashSet<String>());

	Button flagButton;

	/**
	 * Static and shared by every instance: post pages that loaded with status 200 and non-empty
	 * content but had no image link. download returns null for these at once, for as long as the
	 * process lives. All access synchronizes on the set itself.
	 */
	static protected HashSet<String> notEvenTryTheseThumbnailUrls = new HashSet<String>();
	/**
	 * When onActivityResult sees this value as both the request code and the result code, the list
	 * closes.
	 */
	protected static final int DELETE_CODE = 666;
	boolean isSelectAllMode = false;
	boolean isEditEnabled = false;
	/**
	 * Only the most recently started background job is kept here. onDestroy interrupts it if it is
	 * still alive.
	 */
	Thread actionThread;

	ProgressDialog pleaseWaitDialog;
	QuickAction qa;
	ThumbLoader thumbLoader;
	ScreenNotPausedHandler screenOnHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ga = new GAHelper(this, "announce-listing");
		handler = new Handler(Looper.getMainLooper());

		// CACHE_MAXSIZE is set through the class, so the change applies to every ThumbLoader in
		// the process, not just the one created next.
		ThumbLoader.CACHE_MAXSIZE = 25;

		thumbLoader = new ThumbLoader(handler);

		// Every receiver registered here is unregistered in onDestroy, so any receiver added here
		// needs a matching unregisterReceiver there.
		registerReceiver(receiverStarted, new IntentFilter(ResyncService.START_EVENT));
		registerReceiver(receiverResync, new IntentFilter(ResyncService.END_EVENT));
		registerReceiver(receiverAnnounceUpdated, new IntentFilter("craigslist-notifications.ANNOUNCE_UPDATED"));
		registerReceiver(receiverAnnounceUpdatedSingle, new IntentFilter(
				"craigslist-notifications.ANNOUNCE_UPDATED_SINGLE"));
		registerReceiver(receiverBatchUpdated, new IntentFilter(BatchCheckedService.INTENT_NAME));

		try {
			db = NotificationSQLiteHelper.getReadableDb(getApplication());
			// The prefs field is filled here. The view-mode listener, resync handling, openBrowse
			// and onPause all use it later.
			prefs = new PreferencesHelper(this);
			announcesRead = prefs.getReadAnnounces();
		} catch (Exception e) {
			Log.e("craigsnotifica", "failed to get db", e);
			Toast.makeText(this, "Failed to get db. Try again.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// notification_id picks a saved search from the database. isFromCategory replaces the
		// loaded result with a temporary notification built from the category and regionId extras.
		isFirst = getIntent().getBooleanExtra("isFirst", false);
		notificationId = getIntent().getLongExtra("notification_id", 0);
		notification = Notification.getById(notificationId, db);
		isFromNotificationEdit = getIntent().getBooleanExtra("isFromNotificationEdit", false);
		isFromCategory = getIntent().getBooleanExtra("isFromCategory", false);

		// Category mode: a temporary notification under BYCATEGORY_ID. Rows left under that id
		// from an earlier visit are deleted first, so the list starts empty and fills from the
		// resync started at the end of onCreate.
		if (isFromCategory) {
			notification = new Notification();
			notification.id = Notification.BYCATEGORY_ID;
			notificationId = Notification.BYCATEGORY_ID;
			notification.category = getIntent().getStringExtra("category");
			String regionId = getIntent().getStringExtra("regionId");
			notification.setSerializedRegions(regionId);
			trackId = notification.category + "/";
			Announce.deleteByNotificationId(Notification.BYCATEGORY_ID, db);
		} else if (notification == null) {
			Toast.makeText(this, "failed to fetch notification", Toast.LENGTH_SHORT).show();
			finish();
			return;
		} else {
			// trackId becomes the analytics path. For example, category "abc" and name "red bike"
			// give "abc/red+bike", because URLEncoder turns spaces into '+'.
			trackId = notification.category + "/" + URLEncoder.encode(notification.name);
		}

		// An explicit title extra always wins. Otherwise the unread and other non-positive ids get
		// a suffix, and saved searches get the formatted display name.
		if (getIntent().getStringExtra("title") != null) {
			title = getIntent().getStringExtra("title");
		} else if (notificationId == Notification.UNREAD_ID) {
			title = "All unread";
		} else if (notificationId < 0) {
			title = notification.getDisplayName() + " favorites";
		} else {
			title = String.format(getString(R.string.AnnounceListing_title), notification.getDisplayName());
		}

		// The cursor is opened on the UI thread, and populateFrom reads its columns by position,
		// so the column order of getAllForListing matters.
		cursorAnnounces = Announce.getAllForListing(db, notification.id);
		Log.i("craigsnotifica", "Displaying[" + notification.id + "] " + cursorAnnounces.getCount() + " posts: "
				+ notification.name);
		// Regions come from the notification's "r" extra, else from the preferred region. A '#'
		// after the first character marks more than one region: "a#b" gives index 1, which turns
		// on the region suffix in each row. A '#' at index 0 is not counted.
		String regions = notification.getExtra("r");
		if (regions == null) {
			regions = prefs.getRegionId();
		}
		if (regions != null && regions.indexOf("#") > 0) {
			isMultiRegion = true;
		}

		// requestWindowFeature must run before setContentView, or Android throws. This feature
		// drives setProgressBarIndeterminateVisibility in setLoading.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.announce_listing);

		View header = getLayoutInflater().inflate(R.layout.announce_listing_header, null);

		warning = (TextView) header.findViewById(R.id.announce_listing_header_warning);
		screenOnHandler = new ScreenNotPausedHandler(Looper.getMainLooper());

		adsContainer = findViewById(R.id.ads);

		ovlRefresh = (ImageButton) findViewById(R.id.announce_list_ovl_refresh);
		// mutate gives this button its own drawable state, so the setAlpha below does not change
		// other users of the same drawable resource.
		ovlRefresh.getDrawable().mutate();
		batchButtonArea = (LinearLayout) findViewById(R.id.announce_listing_batch_button_area);

		// Rebuilds the checked selection, view mode, flagged urls, last clicked row and network
		// warning from the values stored under these keys. The toolbar is shown again when a
		// checked list was stored.
		if (savedInstanceState != null) {
			ArrayList<String> ac = savedInstanceState.getStringArrayList("announces_checked");
			ArrayList<String> aic = savedInstanceState.getStringArrayList("announces_ids_checked");
			if (ac != null) {
				for (String string : ac) {
					announcesChecked.add(string);
				}
				for (String string : aic) {
					announcesIdsChecked.add(Long.parseLong(string));
				}
				showToolbar(false);
			}

			// When the key is absent, the thumbnail mode is used.
			isThumbnailEnabled = savedInstanceState.getBoolean("load_thumbnails", true);
			isCheckboxEnabled = !isThumbnailEnabled;

			if (savedInstanceState.containsKey("flaggedUrls")) {
				HashSet<String> restoredFlaggedUrls = new HashSet<String>(savedInstanceState.getStringArrayList("flaggedUrls"));
				if (restoredFlaggedUrls != null) {
					flaggedUrls = restoredFlaggedUrls;
					// flaggedSize is synced to the restored set so populateFrom and
					// thumbnailLoaded act on it.
					flaggedSize = flaggedUrls.size();
				}
			}

			lastItemClicked = savedInstanceState.getLong("lastItemClicked", 0);

			setVisibilityMessageNetworkStatus(savedInstanceState.getInt("isNetworkMsgVisible", View.GONE));
		} else {
			isThumbnailEnabled = prefs.isListThumbnailEnabled();
			isCheckboxEnabled = prefs.isListCheckboxEnabled();
		}

		ovlRefresh.setAlpha(110);
		// The overlay button deletes every flagged url on a new thread. The requery and the dialog
		// dismissal are sent back to the UI thread, and the global unread count is updated after
		// the local counters are reset. The second argument to deleteByUrls is true for lists
		// whose id is below 1.
		ovlRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showPleaseWaitDialog(null, "Deleting expired posts..");
				(new Thread(new Runnable() {

					@Override
					public void run() {

						try {
							Announce.deleteByUrls(flaggedUrls, (notification.id < 1), db);
							flaggedUrls.clear();
							flaggedSize = 0;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									cursorAnnounces.requery();
									pleaseWaitDialog.dismiss();
								}
							});
							Notification.updateGlobalNotReadCount(db);
						} catch (Exception e) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									pleaseWaitDialog.dismiss();
									Toast.makeText(AnnounceListing.this, "error deleting", Toast.LENGTH_SHORT).show();
								}
							});
							Log.e("craigsnotifica", "Error deleting flagged", e);
						}
					}

				})).start();

			}
		});

		lvAnnounces = (ListView) findViewById(R.id.lv_announces);
		lvAnnounces.addHeaderView(header);
		Button edit = (Button) header.findViewById(R.id.announce_listing_header_edit);

		// Category mode hides Edit and shows the filter and Add. Add opens NotificationEdit. For
		// negative ids it passes BYFILTER_ID plus the filter text, region and category as extras;
		// otherwise it passes the current id alone.
		if (isFromCategory) {
			edit.setVisibility(View.GONE);
			header.findViewById(R.id.ovl_filter).setVisibility(View.VISIBLE);
			Button add = (Button) header.findViewById(R.id.announce_listing_header_add);
			add.setVisibility(View.VISIBLE);
			add.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TextView filter = (TextView) findViewById(R.id.announce_listing_header_filter);
					Intent i = new Intent(AnnounceListing.this, NotificationEdit.class);
					if (notificationId < 0) {
						i.putExtra("notification_id", Notification.BYFILTER_ID);
					} else {
						i.putExtra("notification_id", notificationId);
					}
					if (notificationId < 0) {
						if (filter.getText() != null && filter.getText().length() > 0) {
							i.putExtra("name", filter.getText().toString());
						}
						i.putExtra("regions", notification.getExtra("r"));
						i.putExtra("category", notification.category);
					}
					startActivity(i);
				}
			});
		} else {
			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only saved searches with a positive id can be edited. The static cancel flag
					// is raised before opening the editor.
					if (notification != null && notification.id > 0) {
						ResyncService.IS_CANCELED = true;
						NotificationEdit.openNotificationEditNow(AnnounceListing.this, notification.id);
					}
				}
			});

		}

		viewMode = (RadioGroup) header.findViewById(R.id.announce_listing_header_viewmode);
		// Called before the change listener below is attached, so checking the radio button that
		// matches the loaded mode does not write to preferences.
		setupViewMode(true);

		viewMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any id other than the checkbox button falls to thumbnail mode. The choice is
				// stored under "load_thumbnails" and the rows are rebound, so populateFrom applies
				// the new mode.
				switch (checkedId) {
				case R.id.announce_listing_header_viewmode_checkbox:
					isThumbnailEnabled = false;
					break;
				case R.id.announce_listing_header_viewmode_thumbnail:
				default:
					isThumbnailEnabled = true;
					break;
				}
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("load_thumbnails", isThumbnailEnabled);
				SharedPreferencesCompat.apply(edit);

				if (adapterLvAnnounces != null) {
					setupViewMode(false);
					adapterLvAnnounces.notifyDataSetChanged();
				}
			}
		});

		lvAnnounces.setOnItemClickListener(onLvAnnounceClick);

		if (isFromNotificationEdit) {
			warning.setVisibility(View.VISIBLE);
			warning.setText("Press Edit if you want to refine this search.");
			if (isFirst) {
				warning.setText(warning.getText()
						+ " Press the phone Back Button for the homepage, where you can add more searches.");
			}
		}

		adapterLvAnnounces = new AnnounceCursorAdapter(AnnounceListing.this, cursorAnnounces);
		lvAnnounces.setAdapter(adapterLvAnnounces);
		lvAnnounces.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				setupActionItem(view, id);
				return true;
			}
		});

		// Keyboard or trackball selection shows a preview of the post body under the selected row.
		// Tags are stripped with a non-greedy regex and newlines are removed. A 300-character
		// result is cut to its first 250 characters plus " ...".
		lvAnnounces.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				lvAnnounces.setSelection(pos);
				// A single TextView is created lazily, placed below the row's extra container, and
				// reused for every row.
				if (preview == null) {
					RelativeLayout.LayoutParams lpr = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lpr.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					lpr.addRule(RelativeLayout.BELOW, R.id.announce_row_extra_container);
					preview = new TextView(AnnounceListing.this);
					preview.setLayoutParams(lpr);
				}
				// The preview is removed from the row that held it before it is added to a new
				// one, because a View can have only one parent.
				if (lastPreviewContainer != null) {
					lastPreviewContainer.row.removeView(preview);
				}

				Announce announce = Announce.getById(id, db);
				if (announce != null && announce.body != null) {
					String txt = announce.body.replaceAll("\\<.*?\\>", "").replaceAll("\n", "");
					if (txt.length() > 250) {
						txt = txt.substring(0, 250) + " ...";
					}
					preview.setText(txt);
					preview.setTextColor(Color.BLACK);
					lastPreviewContainer = (AnnounceCursorAdapter.AnnounceWrapper) v.getTag();
					lastPreviewContainer.row.addView(preview);
					ga.trackEvent("usability", "announce-list", "fast-preview", 1);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The checked urls go into announcesRead at once, so rows draw as read before the service
		// finishes. The service call passes code 0 and only this notification's id.
		// receiverBatchUpdated later dismisses the dialog and the toolbar.
		Button read = (Button) findViewById(R.id.announce_listing_batch_read_button);
		read.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isFromBottomButton = true;
				ga.trackClick("bottom-mark-as-read");
				showPleaseWaitDialog("Setting as read", "Updating on all listings..");
				for (String url : announcesChecked) {
					announcesRead.add(Announce.getAnnounceRealId(url));
				}

				HashSet<Long> nids = new HashSet<Long>();
				nids.add(notification.id);
				BatchCheckedService.execute(AnnounceListing.this, new HashSet<String>(announcesChecked), nids, BatchCheckedService.MARK_AS_READ);
				announcesChecked.clear();
				announcesIdsChecked.clear();
			}
		});

		// Sends a copy of the checked urls with code 1 for this notification and clears the
		// selection; the dialog stays up until receiverBatchUpdated hides it.
		Button delete = (Button) findViewById(R.id.announce_listing_batch_delete_button);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isFromBottomButton = true;
				ga.trackClick("bottom-delete");
				showPleaseWaitDialog("Deleting", "Deleting posts on all listings..");

				HashSet<Long> nids = new HashSet<Long>();
				nids.add(notification.id);
				BatchCheckedService.execute(AnnounceListing.this, new HashSet<String>(announcesChecked), nids, BatchCheckedService.DELETE);
				announcesChecked.clear();
				announcesIdsChecked.clear();
			}
		});

		flagButton = (Button) findViewById(R.id.announce_listing_batch_flag_button);
		flagButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ga.trackClick("bottom-flag");
				// The selection is copied before it is cleared below, so the flag callbacks, which
				// may run later, still delete the right urls. Spam, prohibited and miscategorized
				// delete them locally; onBest keeps them.
				final HashSet<String> tmp = new HashSet<String>();
				tmp.addAll(announcesChecked);
				Announce.flag(db, AnnounceListing.this, getLayoutInflater(), tmp, ga, notification, new Announce.FlagEvent() {

					@Override
					public void onSpam() {
						deleteByUrls(tmp);
					}

					@Override
					public void onProhibited() {
						deleteByUrls(tmp);
					}

					@Override
					public void onMiscategorized() {
						deleteByUrls(tmp);
					}

					@Override
					public void onBest() {

					}
				});
				announcesChecked.clear();
				adapterLvAnnounces.refresh();
				dismissToolbar();
				announcesIdsChecked.clear();
			}
		});

		Button share = (Button) findViewById(R.id.announce_listing_batch_share_button);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ga.trackClick("bottom-share");
				ga.trackPopupView("share-all/" + trackId);
				shareAllChecked();
			}
		});

		Button ignore = (Button) findViewById(R.id.announce_listing_batch_ignore_button);
		ignore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ga.trackClick("bottom-ignore");
				// Drops the whole selection and rebinds the rows, so every checkbox is unchecked
				// and the toolbar closes.
				announcesChecked.clear();
				announcesIdsChecked.clear();
				adapterLvAnnounces.refresh();
				dismissToolbar();
			}
		});

		EditText filter = (EditText) findViewById(R.id.announce_listing_header_filter);
		final Button filterButton = (Button) findViewById(R.id.announce_listing_header_filter_button);
		// Pressing the keyboard's action key in the filter field does the same as the filter
		// button.
		filter.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				filterButton.performClick();
				return true;
			}
		});
		filterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText filter = (EditText) findViewById(R.id.announce_listing_header_filter);
				// Empty filter text does nothing. Otherwise the notification is replaced by a
				// temporary BYFILTER_ID one named after the text, rows stored under both temporary
				// ids are deleted, and a new cursor is opened for the filter.
				if (filter.getText() != null && filter.getText().length() != 0) {
					notification = new Notification();
					notificationId = notification.id = Notification.BYFILTER_ID;
					notification.category = getIntent().getStringExtra("category");
					String regionId = getIntent().getStringExtra("regionId");
					notification.setSerializedRegions(regionId);
					notification.name = filter.getText().toString();

					// clear cache
					Announce.deleteByNotificationId(Notification.BYCATEGORY_ID, db);
					Announce.deleteByNotificationId(Notification.BYFILTER_ID, db);

					cursorAnnounces = Announce.getAllForListing(db, notification.id);
					// The ListView wraps its adapter once header or footer views are added, so the
					// CursorAdapter is unwrapped before its cursor is swapped. The field
					// cursorAnnounces now points at the new cursor, so later requeries use it.
					if (lvAnnounces.getAdapter() instanceof WrapperListAdapter) {
						((CursorAdapter) ((WrapperListAdapter) lvAnnounces.getAdapter()).getWrappedAdapter())
								.changeCursor(cursorAnnounces);
					} else {
						((CursorAdapter) lvAnnounces.getAdapter()).changeCursor(cursorAnnounces);
					}
					adapterLvAnnounces.refresh();
					// Fetches posts for the new filter, then hides the soft keyboard.
					ResyncService.execute(AnnounceListing.this, notification, false);
					InputMethodManager inputManager = (InputMethodManager) AnnounceListing.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});

		// The footer's button opens openBrowse. setLoading swaps that button for the loading label
		// and progress bar.
		View footer = getLayoutInflater().inflate(R.layout.announce_listing_footer, null);
		footerMoreContainer = footer.findViewById(R.id.announce_listing_footer_more_container);
		footerMore = (Button) footer.findViewById(R.id.button_more);
		footerMore.setText(Html.fromHtml("Load results from website. Has all pages and sometimes <i>nearby</i> items."));
		loadingLabel = footer.findViewById(R.id.lbl_loading);
		footerMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openBrowse();
			}
		});
		footerProgress = (ProgressBar) footer.findViewById(R.id.progress);
		Compatibility.getCompatibility().setLayerTypeSoftware(footerProgress);
		lvAnnounces.addFooterView(footer);
		setLoading(false);

		// The title is set directly only for an active saved search opened normally. A search just
		// edited, a paused one, or category mode starts a resync in place, with the footer showing
		// loading. The network warning is hidden, except after a save, whose hint shares its view.
		if (!isFromNotificationEdit && !notification.isPaused() && !isFromCategory) {
			setTitle(title);
		} else {
			Log.d("craigslists-notification", "Resync on " + notification.id + " in place");
			if (!isFromNotificationEdit)
				setVisibilityMessageNetworkStatus(View.GONE);
			setLoading(true);
			ResyncService.execute(this, notification, false);
		}

	}

	/**
	 * Opens the details screen with the post's index among the rows below the header: with one
	 * header view, position 3 is sent as 2. The row is recorded as last clicked, so it gets the
	 * last-clicked background on its next bind, and is added to announcesRead after the details
	 * screen starts.
	 */
	private final AdapterView.OnItemClickListener onLvAnnounceClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			lastItemClicked = id;
			Intent i = new Intent(AnnounceListing.this, AnnounceDetails.class);
			i.putExtra("announce_id", id);
			i.putExtra("notification_id", notificationId);
			i.putExtra("position", position - lvAnnounces.getHeaderViewsCount());
			i.putExtra("count", cursorAnnounces.getCount());
			startActivity(i);
			try {
				announcesRead.add(Announce.getAnnounceRealId((Announce.getById(id, db)).url));
			} catch (Exception e) {
				// the post may no longer be in the database
			}
		}
	};

	/**
	 * Acts only when the broadcast is about the notification on screen. The cursor is always
	 * requeried. While the screen is visible, the notification is reloaded by notificationId and a
	 * toast with its name is shown on the UI thread.
	 */
	private final BroadcastReceiver receiverAnnounceUpdated = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			long nid = intent.getLongExtra("notificationId", 0);

			if (notification != null && notification.id == nid) {
				if (cursorAnnounces != null && !cursorAnnounces.isClosed()) {
					cursorAnnounces.requery();
				}

				if (!isPaused) {
					if (db.isOpen())
						notification = Notification.getById(notificationId, db);

					if (notification != null && cursorAnnounces != null && !cursorAnnounces.isClosed()) {

						final String txt = String.format(getString(R.string.al_updated), notification.name);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (adapterLvAnnounces != null) {
									adapterLvAnnounces.refresh();
									Toast.makeText(AnnounceListing.this, txt, Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}
			}
		}
	};

	/**
	 * A lighter update for a single post: it requeries the matching list and shows no toast.
	 */
	private final BroadcastReceiver receiverAnnounceUpdatedSingle = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			long nid = intent.getLongExtra("notificationId", 0);

			if (notification != null && notification.id == nid) {
				if (cursorAnnounces != null) {
					cursorAnnounces.requery();
				}
			}
		}
	};

	/**
	 * Shows loading in the footer and a progress title. The page extra counts from zero: page 2
	 * gives "Updating <region> p3. <title>", and page 0 adds no page part.
	 */
	private final BroadcastReceiver receiverStarted = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			long nid = intent.getLongExtra("notificationId", 0);

			if (notification != null && notification.id == nid && cursorAnnounces != null) {
				String regionId = intent.getStringExtra("regionId");

				setLoading(true);
				String page = "";
				int p = intent.getIntExtra("page", 0);
				if (p > 0) {
					page = " p" + (p + 1);
				}
				setTitle("Updating " + regionId + page + ". " + title);
			}
		}
	};

	/**
	 * This end event carries its id under "notification_id", unlike the start and update events,
	 * which use "notificationId". The work is posted to the main-looper handler because it touches
	 * views.
	 */
	private final BroadcastReceiver receiverResync = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {
			final long nid = intent.getLongExtra("notification_id", 0);

			if (notification == null || notification.id != nid) {
				return;
			}

			handler.post(new Runnable() {

				@Override
				public void run() {

					// finished loading, update UI
					if (!isFinished) {
						setLoading(false);
						// A missing isLastRegion counts as true, so the normal title comes back.
						boolean isLastRegion = intent.getBooleanExtra("isLastRegion", true);
						if (isLastRegion) {
							setTitle(title);
						}
						// Read before hidePleaseWaitDialog runs below, so a resync that ends while
						// a batch dialog is open shows neither the failure toast nor the page
						// toast.
						boolean isPleaseWaitOpen = pleaseWaitDialog != null && pleaseWaitDialog.isShowing();
						if (intent.getBooleanExtra("fail", false) && !isPleaseWaitOpen) {
							Toast.makeText(AnnounceListing.this, "Failed to sync with craigslists. Check connection.",
									Toast.LENGTH_LONG).show();

						} else {
							// A closed database or cursor ends the screen instead of requerying.
							if (!db.isOpen() || cursorAnnounces == null || cursorAnnounces.isClosed()) {
								Log.w("craigsnotifica", "database was closed");
								Toast.makeText(AnnounceListing.this, "database was closed. try later.", Toast.LENGTH_LONG)
										.show();
								finish();
							} else {
								cursorAnnounces.requery();
								hidePleaseWaitDialog();

								int cnt = intent.getIntExtra("cnt", 0);
								int page = intent.getIntExtra("page", 0);
								boolean isContinuing = intent.getBooleanExtra("is_continuing", false);
								// When more pages or regions are still coming, the footer goes
								// back to loading right after the requery.
								if (isContinuing || !isLastRegion) {
									AnnounceListing.this.setLoading(true);
								}
								if (!isPaused && !isPleaseWaitOpen) {
									// A first page with no posts checks whether updates can run on
									// the current network and shows the network warning if they
									// cannot. Otherwise a toast reports the page, for example
									// "Page 2 - Loaded 15 posts".
									if (page == 1 && cnt < 1) {
										NetworkChangeReceiver.NetworkState ns = NetworkChangeReceiver.isUpdaterEnabled(
												AnnounceListing.this, prefs);
										if (!ns.isEnabled) {
											AnnounceListing.this.setVisibilityMessageNetworkStatus(View.VISIBLE);
											Log.e("craigsnotifica", "Tried resync on invalid networking state: " + ns.state);
										}
									} else {
										Toast.makeText(AnnounceListing.this, "Page " + page + " - Loaded " + cnt + " posts",
												Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
					}
				}
			});

		}
	};

	String trackId;

	private ProgressBar footerProgress;

	private Button footerMore;

	private View loadingLabel;

	private View footerMoreContainer;

	PreferencesHelper prefs;

	/**
	 * Kept equal to notification.id by onCreate and the filter button. The receivers reload the
	 * notification by this value.
	 */
	long notificationId;

	/**
	 * Acts only when the service's set of notification ids includes the one on screen. It
	 * requeries, and when the hideBatchButtonArea extra is set it closes the toolbar and the
	 * dialog. On the UI thread it rebinds the rows and finishes if closeWindow is set.
	 * isFromBottomButton is reset after every batch broadcast, matching or not.
	 */
	private final BroadcastReceiver receiverBatchUpdated = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {
			HashSet<Long> nids = (HashSet<Long>) intent.getSerializableExtra("notificationIds");

			if (notification != null && nids != null && nids.contains(notification.id)) {
				cursorAnnounces.requery();

				if (intent.getBooleanExtra("hideBatchButtonArea", false)) {
					Log.i("craigsnotifica", "batch update finished");
					dismissToolbar();
					hidePleaseWaitDialog();
				}

				if (db.isOpen()) {
					notification = Notification.getById(notificationId, db);
				}

				if (cursorAnnounces != null && !cursorAnnounces.isClosed()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapterLvAnnounces.refresh();
							if (intent.getBooleanExtra("closeWindow", false)) {
								finish();
							}
						}
					});
				}
			}
			isFromBottomButton = false;
		}
	};

	protected void onResume() {
		ga.trackPopupView("view/" + trackId);

		// On every resume but the first, the read set is reloaded from preferences and the cursor
		// is requeried, so changes stored while the screen was paused show up. A new ad task
		// starts on each resume and onPause cancels it.
		if (!isFirstResume) {
			announcesRead = prefs.getReadAnnounces();
			cursorAnnounces.requery();
		}
		isFirstResume = false;
		super.onResume();

		isPaused = false;

		refreshAdTask = new RefreshAdTask();
		refreshAdTask.execute();
	};

	boolean isFirstResume = true;

	protected void onPause() {
		isPaused = true;
		if (refreshAdTask != null && !refreshAdTask.isCancelled()) {
			refreshAdTask.cancel(true);
		}
		// Stores the in-memory read set asynchronously, so the next onResume reload and other
		// screens see it.
		if (!(prefs == null && announcesRead == null)) {
			prefs.storeReadAnnouncesAsync(announcesRead);
		}
		super.onPause();
	};

	protected void onDestroy() {
		// isFinished is set first, so runnables already queued by background threads or receivers
		// skip their UI work while teardown proceeds.
		isFinished = true;
		if (dialog != null) {
			dialog.dismiss();
		}
		Log.d("craigsnotifica", "Destroy AnnounceListing");
		// The cursor is no longer managed by the activity before it is closed here.
		if (cursorAnnounces != null) {
			stopManagingCursor(cursorAnnounces);
			cursorAnnounces.close();
		}
		unregisterReceiver(receiverStarted);
		unregisterReceiver(receiverResync);
		unregisterReceiver(receiverAnnounceUpdated);
		unregisterReceiver(receiverAnnounceUpdatedSingle);
		unregisterReceiver(receiverBatchUpdated);
		if (actionThread != null && actionThread.isAlive()) {
			actionThread.interrupt();
		}
		hidePleaseWaitDialog();
		thumbLoader.destroy();
		ga.destroy();
		ResyncService.stopAll();

		// In category mode the temporary rows of both ad-hoc ids are deleted on a new thread, and
		// the database is closed on that same thread after the deletes. Otherwise it is closed
		// here at once.
		if (isFromCategory) {

			(new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Announce.deleteByNotificationId(Notification.BYCATEGORY_ID, db);
						Announce.deleteByNotificationId(Notification.BYFILTER_ID, db);
						NotificationSQLiteHelper.close(db);
					} catch (Exception e) {
						Log.e("craigsnotifica", "Error deleting category stuff", e);
					}
				}
			})).start();
		} else {
			NotificationSQLiteHelper.close(db);
		}
		if (qa != null)
			qa.dismiss();
		super.onDestroy();
	}

	/**
	 * The footer container is always made visible. Loading hides the "load more" button and shows
	 * the label and progress bar; idle does the reverse. The window's indeterminate progress
	 * follows the same flag.
	 */
	public void setLoading(boolean isLoading) {
		footerMoreContainer.setVisibility(View.VISIBLE);
		if (isLoading) {
			footerMore.setVisibility(View.GONE);
			loadingLabel.setVisibility(View.VISIBLE);
			footerProgress.setVisibility(View.VISIBLE);
		} else {
			footerMore.setVisibility(View.VISIBLE);
			loadingLabel.setVisibility(View.GONE);
			footerProgress.setVisibility(View.GONE);
		}
		setProgressBarIndeterminateVisibility(isLoading);
	}

	/**
	 * refresh requeries the adapter's current cursor, which refreshes the rows bound to it.
	 */
	class AnnounceCursorAdapter extends CursorAdapter {
		AnnounceCursorAdapter(Context ctx, Cursor c) {
			super(ctx, c);
		}

		void refresh() {
			getCursor().requery();
		}

		/**
		 * Ids come from the cursor's row ids, which stay the same across requeries.
		 */
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public void bindView(View row, Context ctxt, Cursor c) {
			// Rows are recycled. If this row holds the preview, the preview is removed so it does
			// not appear under a different post.
			AnnounceWrapper wrapper = (AnnounceWrapper) row.getTag();
			if (wrapper != null) {
				if (wrapper == lastPreviewContainer) {
					lastPreviewContainer.row.removeView(preview);
					lastPreviewContainer = null;
				}
				wrapper.populateFrom(c);
			}
		}

		@Override
		public View newView(Context ctxt, Cursor c, ViewGroup parent) {
			// Each new row gets a wrapper stored as its tag, and bindView uses that tag to fill
			// it. If inflating fails, this returns null.
			RelativeLayout row = null;
			try {
				row = (RelativeLayout) getLayoutInflater().inflate(R.layout.announce_row, null);
				row.setAlwaysDrawnWithCacheEnabled(true);
				row.setDrawingCacheEnabled(true);
				row.setDrawingCacheBackgroundColor(Color.WHITE);
				row.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
				row.setMinimumHeight(60);
				AnnounceWrapper wrapper = new AnnounceWrapper(row);
				row.setTag(wrapper);
			} catch (Exception e) {
				Log.e("craigsnotifica", "Error inflating announce view", e);
			}

			return (row);
		}

		/**
		 * Holds one row's views and acts as its ThumbLoader event. id and url are replaced on
		 * every bind, so the checkbox listener and download always act on the post currently shown
		 * in the row.
		 */
		class AnnounceWrapper implements ThumbLoader.ThumbEvent {
			private TextView title = null;
			private TextView description = null;
			private ImageView photoIcon = null;
			private ImageView deleteIcon = null;
			private CheckBox checkBox = null;
			private RelativeLayout row = null;
			View checkThumbContainer = null;
			private final SpannableStringBuilder sbDescription = new SpannableStringBuilder();
			private long id;
			private String url;
			boolean isFlagged = false;
			boolean hasImage;
			View thumbnailContainerView;
			ImageView thumbnailView;
			ProgressBar progress;
			private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

			AnnounceWrapper(RelativeLayout row) {
				this.row = row;
				title = (TextView) row.findViewById(R.id.announce_row_title);
				description = (TextView) row.findViewById(R.id.announce_row_desc);
				photoIcon = (ImageView) row.findViewById(R.id.announce_row_photo);
				checkBox = (CheckBox) row.findViewById(R.id.announce_row_checkbox);
				checkThumbContainer = row.findViewById(R.id.announce_row_checkthumb_container);
				thumbnailContainerView = row.findViewById(R.id.announce_row_thumb_container);
				thumbnailView = (ImageView) row.findViewById(R.id.announce_row_thumbnail);
				progress = (ProgressBar) row.findViewById(R.id.announce_row_progress);
				deleteIcon = (ImageView) row.findViewById(R.id.announce_row_delete);

				// Built once per wrapper and reads the wrapper's current id and url when it fires.
				// CheckBox fires it only on a real state change, including the setChecked in
				// populateFrom. The first check shows the toolbar, and unchecking the last one
				// hides it.
				onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						long id = AnnounceWrapper.this.id;
						if (isChecked) {
							announcesChecked.add(AnnounceWrapper.this.url);
							announcesIdsChecked.add(id);
							if (announcesChecked.size() > 0) {
								showToolbar(false);
							}
						} else {
							announcesChecked.remove(AnnounceWrapper.this.url);
							announcesIdsChecked.remove(id);
							if (announcesChecked.size() < 1) {
								dismissToolbar();
							}
						}
					}
				};
				checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
			}

			void populateFrom(Cursor c) {
				SpannableStringBuilder sb = sbDescription;
				sb.clear();
				TextView title = this.title;

				// Columns by position: 0 id, 1 title, 2 url, 3 time, 4 property bits, 5 region.
				url = c.getString(2);
				id = c.getLong(0);

				// When nothing has been flagged, the set lookup is skipped.
				if (flaggedSize <= 0 || !flaggedUrls.contains(url)) {
					isFlagged = false;
					deleteIcon.setVisibility(View.GONE);
				} else {
					isFlagged = true;
					deleteIcon.setVisibility(View.VISIBLE);
				}

				thumbnailContainerView.setVisibility(View.GONE);
				// The title is split from its end. First a final token ending in "yr" is taken off
				// as the age. Then everything from the last '$' is the price, and one character
				// before the '$' is cut. Then a trailing parenthesised part is the location.
				String t = c.getString(1);
				t = StringEscapeUtils.unescapeHtml(t);
				int tlen = t.length();
				int dolar;

				String years = null;
				// Example: "Car $900 12yr" gives years "12yr" and leaves "Car $900" for the price
				// step. A title with no space before "yr" is left as it is.
				if (t.endsWith("yr")) {

					int y = t.lastIndexOf(" ");
					if (y > 0 && y + 1 < tlen) {
						years = t.substring(y + 1, tlen);
						t = t.substring(0, y);
						tlen = y;
					}
				}

				String price = null;
				dolar = t.lastIndexOf("$");
				// A '$' at index 0 is not treated as a price. Example: "Road bike (downtown) $120"
				// gives price "$120", leaves "Road bike (downtown)", and dolar is 21.
				if (dolar > 0) {
					price = t.substring(dolar, tlen);
					t = t.substring(0, dolar - 1);
					tlen = dolar - 1;
				}

				String loc = null;
				int loclen = 0;
				int idx = t.lastIndexOf("(");
				if (idx > 0) {
					int end = t.indexOf(")", idx);
					// The location is taken only when its ')' is the last character left.
					// Continuing the example: loc is "(downtown)", t is "Road bike", loclen is 10,
					// and dolar moves from 21 to 11, so it indexes into the shortened title.
					if (end == tlen - 1) {
						loc = t.substring(idx, end + 1);
						t = t.substring(0, idx - 1);
						loclen = (end + 1 - idx);
						dolar = dolar - loclen;
					}
				}

				sb.append(t);
				// The price and the age are each appended after " - ", and a black span is placed
				// over them, starting at dolar for the price and at the last years.length()
				// characters for the age.
				if (dolar > 0) {
					sb.append(" - ").append(price);
					tlen = sb.length();
					sb.setSpan(new ForegroundColorSpan(Color.BLACK), dolar, tlen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (years != null) {
					sb.append(" - ").append(years);
					tlen = sb.length();
					sb.setSpan(new ForegroundColorSpan(Color.BLACK), tlen - years.length(), tlen,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				title.setText(sb);
				sb.clear();

				int props = c.getInt(4);
				// bit 4 marks a read post, bit 2 a post with an image
				boolean isRead = (((props & 4) == 4) || (props > 6));
				// The checkbox is restored from the id set, so a recycled row shows the checked
				// state of the post it now holds.
				checkBox.setChecked(announcesIdsChecked.contains(id));
				hasImage = (props & 2) == 2;
				if (hasImage) {
					photoIcon.setVisibility(View.VISIBLE);
				} else {
					photoIcon.setVisibility(View.GONE);
				}

				// In thumbnail mode, rows without the image bit get a thumbnail slot with a
				// spinner and are queued on ThumbLoader. Any pending event for this wrapper is
				// removed first, because the wrapper may now show another post. Rows with the bit
				// hide the slot. Checkbox mode shows the checkbox instead.
				if (isThumbnailEnabled) {
					if (!hasImage) {
						checkThumbContainer.setVisibility(View.VISIBLE);
						checkBox.setVisibility(View.GONE);
						thumbLoader.removeEvent(this);
						thumbnailView.setVisibility(View.GONE);
						thumbnailContainerView.setVisibility(View.VISIBLE);
						progress.setVisibility(View.VISIBLE);
						thumbLoader.pushEvent(this, true);
					} else {
						checkThumbContainer.setVisibility(View.GONE);
					}
				} else if (isCheckboxEnabled) {
					checkThumbContainer.setVisibility(View.VISIBLE);
					checkBox.setVisibility(View.VISIBLE);
				} else {
					checkThumbContainer.setVisibility(View.GONE);
				}

				// The reused builder now holds the second line: relative time against curTime,
				// then " - region" when several regions are shown.
				StringUtils.calculateRelativeTime(sb, curTime, c.getLong(3), true);
				if (isMultiRegion) {
					int len = sb.length();
					sb.append(" - ").append(String.valueOf(c.getString(5)));
					sb.setSpan(new ForegroundColorSpan(0xff828282), len, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// With a location, the time and region part gets one color first, then " - " and
				// the location get another. The span length loclen + 3 covers the separator and,
				// for example, all 13 characters of " - (downtown)".
				if (loc != null) {
					int len = sb.length();
					sb.setSpan(new ForegroundColorSpan(0xff606060), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					sb.append(" - ").append(loc);
					sb.setSpan(new ForegroundColorSpan(0xff929292), len, len + loclen + 3,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				description.setText(sb);
				int backgroundResource;
				// Read comes from the property bits or from announcesRead. The last clicked row
				// gets its own background but keeps the read or unread text style.
				if (isRead || announcesRead.contains(Announce.getAnnounceRealId(url))) {
					backgroundResource = R.drawable.default_row_selector_read;
					title.setTypeface(Typeface.DEFAULT);
					title.setTextColor(READ_COLOR);
				} else {
					backgroundResource = R.drawable.default_row_selector;
					title.setTypeface(Typeface.DEFAULT_BOLD);
					title.setTextColor(UNREAD_COLOR);
				}
				if (lastItemClicked == id) {
					backgroundResource = R.drawable.default_row_selector_last_clicked;
				}
				if (backgroundResource != 0)
					row.setBackgroundResource(backgroundResource);
			}

			/**
			 * Runs on ThumbLoader's worker with the post page url. Pages in the skip set return
			 * null without a fetch. A fetched page is marked not retryable unless an image link is
			 * found in it.
			 */
			@Override
			public ThumbLoader.DownloadResult download(String url) {
				ThumbLoader.DownloadResult res = new ThumbLoader.DownloadResult();

				try {

					synchronized (notEvenTryTheseThumbnailUrls) {
						if (notEvenTryTheseThumbnailUrls.contains(url)) {
							return null;
						}
					}

					String image = null;
					HttpHelper.HttpDownload download = HttpHelper.getFromUrl(url, 0);
					if (download.result != null) {
						res.isNotRetryable = true;

						String result = new String(download.result);
						if (!hasImage) {

							int idxImage = result.indexOf("images.craigslist.org/");
							if (idxImage > 0) {
								image = "http://" + result.substring(idxImage, result.indexOf("\"", idxImage)).trim();
								Category cat = Category.getCategory(notification.category);
								if ("sss".equals(cat.abbreviation) || "sss".equals(cat.father)) {
									image = image.replace("craigslist.org/", "craigslist.org/thumb/");
								}
								res.isNotRetryable = false;
							} else if (result != null && !"".equals(result) && download.status == 200) {
								synchronized (notEvenTryTheseThumbnailUrls) {
									notEvenTryTheseThumbnailUrls.add(url);
								}
							}
							if (image != null) {
								res.bytes = HttpHelper.getFromUrl(image, null, 20000);
								return res;
							}
						}

						// Pages containing the removal notice are recorded as flagged from this
						// worker thread. The rebind is posted through screenOnHandler, so it runs
						// on the main looper.
						int idxFlag = result.indexOf("will be removed in just a few minutes.)");
						if (idxFlag > 0) {
							isFlagged = true;
							synchronized (flaggedUrls) {
								flaggedUrls.add(url);
								flaggedSize++;
							}
							screenOnHandler.post(new Runnable() {
								public void run() {
									adapterLvAnnounces.notifyDataSetChanged();
								}
							});
						}
					}
				} catch (Exception e) {
					Log.e("craigsnotifica", "error downloading " + url, e);
				}

				return res;
			}

			@Override
			public String getUrl() {
				return url;
			}

			@Override
			public void thumbnailLoaded(ThumbLoader.FastBitmapDrawable thumbnail) {
				// Drawables 10 pixels or smaller in either dimension count as no image, and the
				// slot is hidden. The delete overlay and this row's delete icon follow flaggedSize
				// and isFlagged after each load.
				if (thumbnail != null && thumbnail.getMinimumWidth() > 10 && thumbnail.getMinimumHeight() > 10) {
					checkThumbContainer.setVisibility(View.VISIBLE);
					thumbnailView.setImageDrawable(thumbnail);
					progress.setVisibility(View.GONE);
					thumbnailView.setVisibility(View.VISIBLE);
				} else {
					checkThumbContainer.setVisibility(View.GONE);
					if (thumbnail == null) {
						Log.e("craigsnotifica", "null drawable");
					}
				}

				if (flaggedSize > 0) {
					ovlRefresh.setVisibility(View.VISIBLE);
					if (isFlagged) {
						deleteIcon.setVisibility(View.VISIBLE);
					}
				} else {
					ovlRefresh.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The one preview view and the row that currently holds it, shared by the selection listener
	 * and bindView.
	 */
	TextView preview;
	AnnounceCursorAdapter.AnnounceWrapper lastPreviewContainer;

	/**
	 * Normalizes the two mode flags so they are always opposites. With isForce, the matching radio
	 * button is checked too, which fires the mode listener once that listener is attached.
	 */
	public void setupViewMode(boolean isForce) {

		if (isThumbnailEnabled) {
			isThumbnailEnabled = true;
			isCheckboxEnabled = false;
			if (isForce) {
				RadioButton thumbButton = (RadioButton) findViewById(R.id.announce_listing_header_viewmode_thumbnail);
				thumbButton.setChecked(true);
			}
		} else {
			isCheckboxEnabled = true;
			isThumbnailEnabled = false;

			if (isForce) {
				RadioButton checkButton = (RadioButton) findViewById(R.id.announce_listing_header_viewmode_checkbox);
				checkButton.setChecked(true);
			}
		}

	}

	/**
	 * ProgressDialog.show already displays the dialog. Only the latest dialog is kept in the
	 * field, and hidePleaseWaitDialog dismisses only that one.
	 */
	public void showPleaseWaitDialog(String title, String message) {
		pleaseWaitDialog = ProgressDialog.show(this, title, message, true);
		pleaseWaitDialog.show();
	}

	public void hidePleaseWaitDialog() {
		if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
			pleaseWaitDialog.dismiss();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A result with request code 6667 is handled only while a region selection callback is
		// pending. Its serialized region is turned into a one-element list and passed with isFromRegionChooser
		// set to true.
		if (DELETE_CODE == requestCode && DELETE_CODE == resultCode) {
			Log.i("cragslist-notification", "deleted notification, closing list");
			finish();
		} else if (data != null && requestCode == 6667 && regionSelectEvent != null) {
			String serialized = data.getStringExtra("regionId");
			Region result = Region.getRegionFromSerializedString(Region.getRegions(), serialized);
			regionSelectEvent.onSelect(new ArrayList<Region>(Arrays.asList(result)), true);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Passes the current notification id as the only id to CleanExpiredPosts. When its showResult
	 * runs, the cursor is requeried and the list invalidated so the rows match the database.
	 */
	class MyCleanExpiredPosts extends CleanExpiredPosts {

		public MyCleanExpiredPosts() {
			super(AnnounceListing.this, AnnounceListing.this.db, Arrays.asList(AnnounceListing.this.notification.id));
		}

		@Override
		public void showResult() {
			super.showResult();
			cursorAnnounces.requery();
			adapterLvAnnounces.notifyDataSetInvalidated();
			lvAnnounces.refreshDrawableState();
		}
	}

	/**
	 * The set holds post urls, as its callers fill it with announce.url. The delete and the unread
	 * count update run on a SafeActionThread, and the requery is sent to the UI thread only if the
	 * screen is not finished.
	 */
	public void deleteByUrls(final HashSet<String> urls) {
		actionThread = new SafeActionThread(new Runnable() {

			@Override
			public void run() {

				Announce.deleteByUrls(urls, (notification.id < 1), db);
				if (!isFinished) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							cursorAnnounces.requery();
						}
					});
				}

				Notification.updateGlobalNotReadCount(db);
			}
		});
		actionThread.start();
	}

	/**
	 * Always sets the network failure text, then the given visibility. Does nothing before the
	 * header's warning view exists.
	 */
	private void setVisibilityMessageNetworkStatus(int visibility) {
		if (warning != null) {
			warning.setText("Failed to connect to the internet. Please check your network status and try again.");
			warning.setVisibility(visibility);
		}
	}

	/**
	 * Select-all passes true to hide the flag button. dismissToolbar always shows the flag button
	 * again.
	 */
	public void showToolbar(boolean isFlagHidden) {
		if (isFlagHidden) {
			flagButton.setVisibility(View.GONE);
		}
		batchButtonArea.setVisibility(View.VISIBLE);
	}

	public void dismissToolbar() {
		batchButtonArea.setVisibility(View.GONE);
		flagButton.setVisibility(View.VISIBLE);
	}

	public boolean onCreateOptionsMenu(Menu menu) {

		// Positive ids get the full menu. Other ids get the favorites menu, except category mode,
		// which gets no menu of its own.
		if (notification != null && notificationId > 0) {
			new MenuInflater(getApplication()).inflate(R.menu.announce_listing, menu);
		} else if (Notification.BYCATEGORY_ID != notificationId) {
			new MenuInflater(getApplication()).inflate(R.menu.favorite_listing, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		if (item.getItemId() == R.id.menu_announce_listing_mark_read) {
			ga.trackClick("menu-mark-as-read");
			// Mark-all-read and delete-all are allowed only under 300 posts. They send a null url
			// set with codes 6 and 2 for this notification, and the screen then finishes.
			if (cursorAnnounces != null && cursorAnnounces.getCount() < 300) {
				HashSet<Long> nids = new HashSet<Long>();
				nids.add(notification.id);
				BatchCheckedService.execute(this, null, nids, BatchCheckedService.MARK_AS_READ_NOTIFICATION);
				finish();
			} else {
				Toast.makeText(AnnounceListing.this, "Too many posts to mark as read.", Toast.LENGTH_LONG).show();
			}

			handled = true;
		} else if (item.getItemId() == R.id.menu_announce_listing_delete) {
			ga.trackClick("menu-delete");
			if (cursorAnnounces != null && cursorAnnounces.getCount() < 300) {
				dialog = (new AlertDialog.Builder(AnnounceListing.this)).setCancelable(true)
						.setTitle("Confirm delete posts of '" + notification.name + "'?")
						.setPositiveButton("yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								HashSet<Long> nids = new HashSet<Long>();
								nids.add(notification.id);
								BatchCheckedService.execute(AnnounceListing.this, null, nids, BatchCheckedService.NOTIFICATION_CLEAN);
								finish();
							}
						}).setNegativeButton("no", null).create();

				dialog.show();
			} else {
				if (ga != null)
					ga.trackClick("menu-delete-toomany");
				Toast.makeText(AnnounceListing.this, "Too many posts to delete.", Toast.LENGTH_LONG).show();
			}
			handled = true;
		} else if (item.getItemId() == R.id.menu_announce_listing_edit) {
			ga.trackClick("menu-edit");
			if (notification == null) {
				Toast.makeText(AnnounceListing.this, "Waiting to load saved search..", Toast.LENGTH_LONG).show();
			} else if (notification.id > 0) {
				pleaseWaitDialog = NotificationEdit.openNotificationEdit(this, notification.id);
			} else {
				ga.trackClick("menu-edit-error");
				Toast.makeText(AnnounceListing.this, "Not an editable notification.", Toast.LENGTH_LONG).show();
			}
			handled = true;
		} else if (item.getItemId() == R.id.menu_announce_listing_browser) {
			ga.trackClick("menu-select-browser");
			// If no region is chosen, the region chooser opens. onActivityResult feeds its result
			// back through this same callback.
			regionSelectEvent = new BrowserHelper.RegionSelectEvent() {

				@Override
				public void onSelect(ArrayList<Region> region, boolean isFromRegionChooser) {
					if (region == null || region.size() <= 0 || region.get(0) == null) {
						BrowserHelper.openRegionChooser(AnnounceListing.this);
					} else {
						BrowserHelper.openInBrowser(AnnounceListing.this, notification, region.get(0));
					}
				}
			};
			dialog = BrowserHelper.openRegionSelectorFromNotification(ga, this, notification, regionSelectEvent, false);
		} else if (item.getItemId() == R.id.menu_announce_listing_selectall) {

			ga.trackClick("menu-select-all");
			// Select-all is allowed only under 500 posts. It switches to checkbox mode first, so
			// the checks become visible. Every id and url of the notification then replaces the
			// selection on a background thread, and the rows are rebound on the UI thread.
			if (cursorAnnounces != null && cursorAnnounces.getCount() < 500) {

				isSelectAllMode = true;

				if (!isCheckboxEnabled) {
					isThumbnailEnabled = false;
					setupViewMode(false);
					adapterLvAnnounces.notifyDataSetInvalidated();
				}
				showToolbar(true);
				actionThread = new SafeActionThread(new Runnable() {

					@Override
					public void run() {
						Cursor cursorAnnounceIds = Announce.getAllIdsFromNotificationId(db, notification.id);
						cursorAnnounceIds.moveToFirst();
						announcesChecked.clear();
						announcesIdsChecked.clear();
						while (!cursorAnnounceIds.isAfterLast()) {
							long id = cursorAnnounceIds.getLong(0);
							String url = cursorAnnounceIds.getString(1);
							announcesIdsChecked.add(id);
							announcesChecked.add(url);
							cursorAnnounceIds.moveToNext();
						}
						cursorAnnounceIds.close();

						if (!isFinished) {
							runOnUiThread(new Runnable() {
								public void run() {
									if (announcesChecked.size() > 0) {
										adapterLvAnnounces.refresh();
									}
								};
							});
						}
					}
				});
				actionThread.start();
			} else {
				Toast.makeText(AnnounceListing.this, "Too many posts to select.", Toast.LENGTH_LONG).show();
			}
			handled = true;
		} else if (item.getItemId() == R.id.menu_announce_listing_clean) {
			ga.trackClick("menu-clean-expired");
			new MyCleanExpiredPosts();
		} else if (item.getItemId() == R.id.menu_announce_listing_browse) {
			ga.trackClick("menu-browse-html");
			openBrowse();
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;

	}

	/**
	 * Set by the browser menu item or by openBrowse, and called from onActivityResult when a
	 * region chooser returns.
	 */
	BrowserHelper.RegionSelectEvent regionSelectEvent;

	public void openBrowse() {
		if (notification == null) {
			Log.e("craigsnotifica", "notification is null");
		} else {
			// The notification's regions are used, or the preferred ones when it has none, and all
			// of them start selected. With isFromRegionChooser set, the chosen regions are added to both lists
			// and the selector reopens with this same callback. Otherwise unique regions open the
			// HTML listing, and an empty choice shows a toast.
			ArrayList<Region> allRegions = Region.getRegions();
			final ArrayList<Region> regionsPopup = notification.getRegions(allRegions);
			if (regionsPopup.size() < 1) {
				regionsPopup.addAll(Region.getRegionsFromPreference(allRegions, prefs));
			}
			final ArrayList<Region> selectedPopup = new ArrayList<Region>(regionsPopup);

			regionSelectEvent = new BrowserHelper.RegionSelectEvent() {

				@Override
				public void onSelect(ArrayList<Region> regions, boolean isFromRegionChooser) {
					if (isFromRegionChooser) {
						if (regions != null) {
							regionsPopup.addAll(regions);
							selectedPopup.addAll(regions);
						}
						dialog = BrowserHelper.openRegionSelector(ga, AnnounceListing.this, regionsPopup, selectedPopup,
								regionSelectEvent, true);
					} else if (regions != null) {
						ArrayList<Region> uniqueRegions = Region.getUniqueRegions(regions);
						if (uniqueRegions == null || uniqueRegions.size() <= 0) {
							Toast.makeText(AnnounceListing.this, "Please, select at least one region.", Toast.LENGTH_LONG)
									.show();
						} else {
							BrowserHelper.openHTMLListing(AnnounceListing.this, prefs, notification, uniqueRegions);
						}
					}
				}
			};
			dialog = BrowserHelper.openRegionSelector(ga, this, regionsPopup, selectedPopup, regionSelectEvent, true);
		}
	}

	public void shareAllChecked() {

		showPleaseWaitDialog("Loading Links", "Please, wait..");
		actionThread = new SafeActionThread(new Runnable() {
			@Override
			public void run() {

				// The count comes from the url set before the selection is cleared, so three
				// checked posts give "#3 shared links from Craigsnotifica". The share text is
				// built from the id set.
				int idx = announcesChecked.size();
				final String text = Announce.getShareString(db, announcesIdsChecked);

				// clean up
				announcesChecked.clear();
				announcesIdsChecked.clear();

				final Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT, "#" + idx + " shared links from Craigsnotifica");
				i.putExtra(Intent.EXTRA_TEXT, text);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissToolbar();
						adapterLvAnnounces.refresh();
						hidePleaseWaitDialog();
						startActivity(Intent.createChooser(i, "Select application"));
					}
				});
			}
		});
		actionThread.start();
	}

	protected void setupActionItem(View view, long announceId) {

		// Long press shows quick actions for one post. If the post is gone from the database, the
		// list is requeried and a toast shown instead.
		qa = new QuickAction(view);
		final Announce announce = Announce.getById(announceId, db);

		if (announce == null) {
			cursorAnnounces.requery();
			Toast.makeText(this, "Refreshing..", Toast.LENGTH_SHORT).show();
		} else {

			ActionItem actionMarkRead = new ActionItem();
			actionMarkRead.setTitle("Mark as Read");
			actionMarkRead.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_view));
			actionMarkRead.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ga.trackClick("action-read");
					// Only an unread post is marked. The in-memory unread count of the
					// notification drops by one, and the rows are rebound.
					if (announce != null && !announce.isRead()) {
						ga.trackClick("long-read");
						announce.setAllAsRead(db);
						notification.notReadCount--;
						adapterLvAnnounces.refresh();
					} else {
						ga.trackClick("action-read-already");
					}

					qa.dismiss();
				}
			});
			qa.addActionItem(actionMarkRead);

			ActionItem actionDelete = new ActionItem();
			actionDelete.setTitle("Delete");
			actionDelete.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_delete));
			actionDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						isFromBottomButton = true;
						ga.trackClick("action-delete");
						showPleaseWaitDialog("Deleting", "Deleting posts on all listings..");
						HashSet<Long> nids = new HashSet<Long>();
						nids.add(notification.id);

						HashSet<String> announceUrls = new HashSet<String>();
						announceUrls.add(announce.url);

						// Deletes this one url through the batch service with code 1, and its
						// checked id is removed.
						BatchCheckedService.execute(AnnounceListing.this, announceUrls, nids, BatchCheckedService.DELETE);
						announcesIdsChecked.remove(announce.id);
						qa.dismiss();
					} catch (Exception e) {
						Log.e("craigsnotifica", "Error long click delete", e);
					}
				}
			});
			qa.addActionItem(actionDelete);

			ActionItem actionFlag = new ActionItem();
			actionFlag.setTitle("Flag This!");
			actionFlag.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_myplaces));
			actionFlag.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ga.trackClick("action-flag");
					// Flags this one url the same way as the batch flag button, then removes it
					// from the selection and closes the toolbar.
					final HashSet<String> tmp = new HashSet<String>();
					tmp.add(announce.url);
					Announce.flag(db, AnnounceListing.this, getLayoutInflater(), tmp, ga, notification, new Announce.FlagEvent() {

						@Override
						public void onSpam() {
							deleteByUrls(tmp);
						}

						@Override
						public void onProhibited() {
							deleteByUrls(tmp);
						}

						@Override
						public void onMiscategorized() {
							deleteByUrls(tmp);
						}

						@Override
						public void onBest() {

						}
					});
					announcesChecked.remove(announce.url);
					adapterLvAnnounces.refresh();
					dismissToolbar();
					announcesIdsChecked.remove(announce.id);
					qa.dismiss();
				}
			});
			qa.addActionItem(actionFlag);

			ActionItem actionShare = new ActionItem();
			actionShare.setTitle("Share");
			actionShare.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_share));
			actionShare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ga.trackClick("action-share");
					announce.shareGeneric(AnnounceListing.this, ga);
					qa.dismiss();
				}
			});
			qa.addActionItem(actionShare);

			qa.show();
		}
	}

	/**
	 * The user agent is read when the task is constructed in onResume, on the UI thread. The
	 * Advertisement is created once per activity and reused, with its flags reset and a refresh
	 * run in the background only when the ads container exists.
	 */
	class RefreshAdTask extends MyAsyncTask<String, String, Advertisement> {

		String userAgent = WebViewHelper.getUserAgentString(AnnounceListing.this);

		public RefreshAdTask() {
		}

		@Override
		protected Advertisement doInBackground(String... params) {
			try {
				if (ad == null) {
					ad = new Advertisement(AnnounceListing.this, ga, screenOnHandler, new CraigslistAdEventHandler(
							AnnounceListing.this, notification, null));
				}
				ad.isFirstVisit = false;
				ad.isOpen = false;
				if (adsContainer != null) {
					ad.refresh("alist", userAgent, "sdkable");
					ad.setupAdBrowserContainer((LinearLayout) adsContainer);
				}
			} catch (Exception e) {
				Log.e("craigsnotifica", "error loading ad", e);
			}
			return ad;
		}

		@Override
		protected void onPostExecute(Advertisement ad) {
		}
	}

}
