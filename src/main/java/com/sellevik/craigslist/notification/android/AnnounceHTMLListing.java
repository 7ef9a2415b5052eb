/*
 * Shows a browsable list of classified postings. It downloads the listing HTML for each selected
 * region, cuts it into Announce objects by string searching, and shows them in a ListView that has
 * a filter and view-mode header and a "more" footer. onCreate builds the views and a Notification
 * that describes the query from the intent extras, then starts a LoadAnnounces task on a plain
 * thread; populateUI runs on the UI thread and either replaces the adapter (page 0) or appends to
 * it. The read set announcesRead is loaded from PreferencesHelper and stored back there, and the
 * checked sets drive the batch button bar. A broadcast receiver answers up/down requests by
 * replying with the neighbouring announce.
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
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellevik.android.helper.Advertisement;
import com.sellevik.android.helper.Compatibility;
import com.sellevik.android.helper.Dbg;
import com.sellevik.android.helper.DialogHelper;
import com.sellevik.android.helper.GAHelper;
import com.sellevik.android.helper.ImageHelper;
import com.sellevik.android.helper.MyAsyncTask;
import com.sellevik.android.helper.ScreenNotPausedHandler;
import com.sellevik.android.helper.SharedPreferencesCompat;
import com.sellevik.android.helper.StringUtils;
import com.sellevik.android.helper.ThumbLoader;
import com.sellevik.android.helper.WebViewHelper;
import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Announce;
import com.sellevik.craigslist.notification.android.models.Notification;
import com.sellevik.craigslist.notification.android.models.Region;
import com.sellevik.craigslist.notification.android.models.categories.Category;
import com.sellevik.craigslist.notification.android.service.CraigslistCrawler;
import com.sellevik.craigslist.notification.android.utils.HttpHelper;
import com.sellevik.craigslist.notification.android.utils.PreferencesHelper;
import com.sellevik.craigslist.notification.android.utils.SafeActionThread;
import com.sellevik.rss.RssCrawler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class AnnounceHTMLListing extends BaseActivity {
  public static final String READ_ANNOUNCES = "read_announces";
  /**
   * Static, so every instance of this screen shares it; download() checks it while holding the
   * set's own lock and returns null for any URL it contains.
   */
  protected static HashSet<String> notEvenTryTheseThumbnailUrls = new HashSet<String>();
  /**
   * Parses per-row dates such as "Jan 05" with US month names. The pattern has no year, so
   * parseHtml fills in the year itself.
   */
  static final DateFormat format = new SimpleDateFormat("MMM dd", Locale.US);
  /**
   * Parses day banner headers such as "Mon Jan 05" that appear between groups of rows.
   */
  static final DateFormat listingDateformat = new SimpleDateFormat(
      "EEE MMM dd", Locale.US);
  /**
   * Matches a title that ends in " - " followed by two or more digits, e.g. "Alex - 34". For the
   * ppp categories parseHtml then appends "yr", and populateFromAnnounce splits "34yr" back out
   * into its own styled part.
   */
  static final Pattern pYears = Pattern.compile("\\s-\\s\\d{2,}$");

  /**
   * The loader most recently started; the filter button and onStop cancel it, and each "more" or
   * retry replaces it.
   */
  private LoadAnnounces currentTask;
  /**
   * Writable database opened in onCreate and closed in onDestroy, sometimes on a background
   * thread.
   */
  private SQLiteDatabase db;
  /**
   * In-memory query description (category, regions, filter name, extras, title/image filters)
   * handed to CraigslistCrawler to build each URL; its id switches between BYCATEGORY_ID and
   * BYFILTER_ID.
   */
  private Notification notification;
  private String category;
  /**
   * Serialized region string from the intent; parsed into selectedRegions and re-applied to
   * notification on each filter.
   */
  private String regionId;
  /**
   * Category plus "/" used as the suffix of the tracked view and popup names.
   */
  private String trackId;
  private ListView lvAnnounces;
  private QuickAction qa;
  private GAHelper ga;
  private ThumbLoader thumbLoader;
  private LinearLayout batchButtonArea;
  private Handler handler;
  private SafeActionThread actionThread;

  private ProgressDialog pleaseWaitDialog;
  protected boolean isFromBottomButton;
  /**
   * One download is made per entry on every page request, and index i here lines up with pages[i]
   * and page[i].
   */
  private ArrayList<Region> selectedRegions;
  public View footerMoreContainer;
  /**
   * Marker that precedes the total posting count in the listing HTML; loadAnnounces reads the
   * number up to the next space.
   */
  String PAGINATION_PREFIX = "<b>Found: ";
  /**
   * URLs of checked rows. It is kept in step with announcesIdsChecked by the row check-box
   * listener, and every batch action clears both.
   */
  HashSet<String> announcesChecked = new HashSet<String>();
  /**
   * Ids of checked rows, which are adapter positions because populateFromAnnounce sets each id to
   * its position.
   */
  HashSet<Long> announcesIdsChecked = new HashSet<Long>();
  /**
   * Real ids (from Announce.getAnnounceRealId) of postings shown as read. It is replaced from
   * prefs in onCreate and onResume and stored in onPause and by the receiver.
   */
  HashSet<String> announcesRead = new HashSet<String>();
  /**
   * Per region, the index of the last 100-posting page available, filled by loadAnnounces; null
   * until the first load, and reset to null by the filter.
   */
  int[] pages = null;
  /**
   * Per region, the page index last requested; isLastPage compares it with pages.
   */
  int[] page = null;
  /**
   * Page for the next request; the footer button pre-increments it, so the first "more" asks for
   * page 1, offset 100.
   */
  int curpage = 0;
  int level = 0;
  /**
   * Id of the last row opened. Starts at -1; onDestroy deletes the stored browse rows only when it
   * is above zero.
   */
  protected long lastItemClicked = -1;
  Button footerMore;
  ProgressBar footerProgress;
  TextView loadingLabel;
  Advertisement ad;

  /**
   * Swaps the footer between the "more" button and the loading label with spinner, and drives the
   * title-bar spinner requested in onCreate.
   */
  public void setLoading(boolean isLoading) {
    setProgressBarIndeterminateVisibility(isLoading);
    if (isLoading) {
      footerMore.setVisibility(View.GONE);
      loadingLabel.setVisibility(View.VISIBLE);
      footerProgress.setVisibility(View.VISIBLE);
    } else {
      footerMore.setVisibility(View.VISIBLE);
      loadingLabel.setVisibility(View.GONE);
      footerProgress.setVisibility(View.GONE);
    }
  }

  TextView warning;
  public AnnounceAdapter lvAnnounceAdapter;
  /**
   * ListView positions include the header view, so each use subtracts getHeaderViewsCount(); the
   * bounds check ignores taps on the header and footer.
   */
  private final AdapterView.OnItemClickListener onLvAnnounceClick = new AdapterView.OnItemClickListener() {

    public void onItemClick(AdapterView<?> parent, View view, int position,
        long id) {
      lastItemClicked = id;

      if (lvAnnounceAdapter != null
          && position - lvAnnounces.getHeaderViewsCount() >= 0
          && position - lvAnnounces.getHeaderViewsCount() <= lvAnnounceAdapter
              .getCount() - 1) {

        final Announce a = lvAnnounceAdapter.getItem(position
            - lvAnnounces.getHeaderViewsCount());
        // The id passed in is the ArrayAdapter's item id, which is the adapter index, so it
        // matches the id populateFromAnnounce gave the row.
        a.id = id;
        a.notificationId = Notification.BYCATEGORY_ID;
        // The row is saved with its list position as the id, replacing any earlier browse row with
        // that id, so AnnounceDetails can load it by announce_id; a stored post holding that id
        // keeps it and the row gets a new one.
        db.delete("announce", "_id = ? AND notification_id = ?", new String[] {
            String.valueOf(a.id), String.valueOf(Notification.BYCATEGORY_ID) });
        if (!a.saveWithID(db)) {
          a.save(db);
        }

        // Marks every stored row for this URL as read off the UI thread, while the details screen
        // starts.
        Thread toRun = new Thread(new Runnable() {
          public void run() {
            Announce.setAllAsRead(db, a.url);
          }
        });
        toRun.start();
        Intent i = new Intent(AnnounceHTMLListing.this, AnnounceDetails.class);
        i.putExtra("announce_id", a.id);
        i.putExtra("notification_id", a.notificationId);
        // Position and count both exclude the header and footer. For example, with one header, one
        // footer and 50 postings the adapter count is 52 and "count" is 50.
        i.putExtra("position", position
            - lvAnnounces.getHeaderViewsCount());
        i.putExtra("count", lvAnnounces.getAdapter()
            .getCount()
            - lvAnnounces.getHeaderViewsCount() - lvAnnounces.getFooterViewsCount());

        startActivity(i);

        // Updates the in-memory read set so the row repaints as read right away; it reaches prefs
        // in onPause.
        announcesRead.add(Announce.getAnnounceRealId(a.url));
        a.setRead();
        if (lvAnnounceAdapter != null) {
          lvAnnounceAdapter.notifyDataSetChanged();
        }

        Notification.cache.clear();
      }
    }
  };

  /**
   * Builds the category's edit view and adds the cat_options layout to it. Confirm saves the edits
   * into notification through category.save, and setupOptions then copies the two filter
   * checkboxes and reloads the list. Any dialog still open from an earlier call is dismissed
   * first.
   */
  private void openOptions() {
    if (optionsDialog != null) {
      optionsDialog.dismiss();
    }
    final Category category = getCategory();
    View vi = category.drawEdit(getLayoutInflater(), notification);
    if (vi instanceof ScrollView) {
      // A ScrollView holds a single direct child, so the last child is its content view, and the
      // extra options are appended inside it.
      ViewGroup body = (ViewGroup) ((ScrollView) vi).getChildAt(((ScrollView) vi).getChildCount() - 1);
      View iv = getLayoutInflater().inflate(R.layout.cat_options, null);
      body.addView(iv);
    } else {
      // Inflating with a root attaches the layout to that root and returns the root, so vi still
      // refers to the category view.
      vi = getLayoutInflater().inflate(R.layout.cat_options, (ViewGroup) vi);
    }
    // Converts 5 dp to pixels so the padding scales with screen density.
    int p = ImageHelper.dipToPixel(this, 5);
    vi.setPadding(p, p, p, p);
    final View vif = vi;

    ((Checkable) vif.findViewById(R.id.chk_notification_edit_filter_title))
        .setChecked(notification.isFilterTitleEnabled);
    ((Checkable) vif.findViewById(R.id.chk_notification_edit_filter_images))
        .setChecked(notification.isFilterImagesEnabled);

    String title = String.format(
        getString(R.string.notification_edit_category_extra),
        category.name);
    
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setCancelable(true)
        .setTitle(title)
        .setPositiveButton("confirm",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog,
                  int which) {
                ga.trackClick("browse-extras-confirm");
                category.save(vif, notification);
                setupOptions(vif, notification);
              }
            })
        .setNegativeButton("cancel",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog,
                  int which) {
                ga.trackClick("browse-extras-cancel");
                // do nothing
              }
            });

    builder.setView(vif);
    optionsDialog = builder.create();
    optionsDialog.show();
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ga = new GAHelper(this, "announce-browsing");

    handler = new Handler(Looper.getMainLooper());
    // This static cap is set before the loader is built and applies to every ThumbLoader.
    ThumbLoader.CACHE_MAXSIZE = 25;
    thumbLoader = new ThumbLoader(handler);
    // If opening the database fails, prefs stays null; later reads of prefs in this class check
    // for null.
    try {
      db = NotificationSQLiteHelper.getWritableDb(getApplication());
      prefs = new PreferencesHelper(this);
    } catch (Exception e) {
      Log.e("craigsnotifica", "failed to get db", e);
      Toast.makeText(this, "Failed to get db. Try again.", Toast.LENGTH_LONG)
          .show();
      finish();
    }

    // Window features have to be requested before setContentView, or the platform throws.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setContentView(R.layout.announce_html_listing);
    lvAnnounces = (ListView) findViewById(R.id.lv_announces);
    View header = getLayoutInflater().inflate(R.layout.announce_listing_header,
        null);
    warning = (TextView) header
        .findViewById(R.id.announce_listing_header_warning);
    // The header is added before any adapter is set, because older platform versions reject
    // addHeaderView after setAdapter.
    lvAnnounces.addHeaderView(header);

    // Returning true consumes the long press, so no normal item click follows the quick-action
    // popup.
    lvAnnounces.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

      public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
          long id) {
        setupActionItem(view, position);
        return true;

      }

    });
    screenOnHandler = new ScreenNotPausedHandler(
        Looper.getMainLooper());
    adsContainer = findViewById(R.id.ads);
    batchButtonArea = (LinearLayout) findViewById(R.id.announce_listing_batch_button_area);
    // Restores the checked selection saved under these keys. The id list is read only when the URL
    // list exists, so both are expected together, and the batch bar is shown whenever they were
    // saved.
    if (savedInstanceState != null) {
      ArrayList<String> ac = savedInstanceState
          .getStringArrayList("announces_checked");
      ArrayList<String> aic = savedInstanceState
          .getStringArrayList("announces_ids_checked");
      if (ac != null) {
        for (String string : ac) {
          announcesChecked.add(string);
        }
        for (String string : aic) {
          announcesIdsChecked.add(Long.parseLong(string));
        }
        batchButtonArea.setVisibility(View.VISIBLE);
      }
      // A saved view mode wins over prefs, and checkbox mode is set to the inverse of thumbnail
      // mode.
      isThumbnailEnabled = savedInstanceState.getBoolean("load_thumbnails",
          true);
      isCheckboxEnabled = !isThumbnailEnabled;
      lastItemClicked = savedInstanceState.getLong("lastItemClicked", 0);
    } else {
      isThumbnailEnabled = prefs.isListThumbnailEnabled();
      isCheckboxEnabled = prefs.isListCheckboxEnabled();
    }
    viewMode = (RadioGroup) header
        .findViewById(R.id.announce_listing_header_viewmode);
    // Forces the radio button to match the mode. The listener is attached afterwards, so this
    // forced check does not write back to prefs.
    setupViewMode(true);
    // Any checked id other than the checkbox option means thumbnail mode. The choice is stored
    // under "load_thumbnails" and rows are redrawn, with setupViewMode(false) leaving the radio
    // group alone.
    viewMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
        case R.id.announce_listing_header_viewmode_checkbox:
          isThumbnailEnabled = false;
          break;
        default:
          isThumbnailEnabled = true;
        }

        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("load_thumbnails",
            isThumbnailEnabled);
        SharedPreferencesCompat.apply(edit);

        if (lvAnnounceAdapter != null) {
          setupViewMode(false);
          lvAnnounceAdapter.notifyDataSetChanged();
        }
      }
    });

    String title = null;
    if (getIntent().getStringExtra("title") != null) {
      title = getIntent().getStringExtra("title");
    } else {
      title = getString(R.string.AnnounceListing_title);
    }
    setTitle(title);

    category = getIntent().getStringExtra("category");
    regionId = getIntent().getStringExtra("regionId");
    String name = getIntent().getStringExtra("filter");

    // The browse query lives only in memory with BYCATEGORY_ID; a missing extras string becomes ""
    // so later use needs no null check.
    notification = new Notification();
    notification.id = Notification.BYCATEGORY_ID;
    notification.category = category;
    notification.setSerializedRegions(regionId);
    notification.categoryExtras = getIntent().getStringExtra("categoryextras");
    if (notification.categoryExtras == null) {
      notification.categoryExtras = "";
    }
    notification.isFilterImagesEnabled = getIntent().getBooleanExtra(
        "categoryimgfilter", false);
    notification.isFilterTitleEnabled = getIntent().getBooleanExtra(
        "categorytitlefilter", false);
    selectedRegions = Region
        .getRegionsFromSerializedString(Region.getRegions(), regionId);
    trackId = category + "/";
    if (prefs != null) {
      announcesRead = prefs.getReadAnnounces();
    }
    EditText filter = (EditText) findViewById(R.id.announce_listing_header_filter);
    // A non-empty filter name from the intent turns this into a filter query (BYFILTER_ID) and
    // pre-fills the box.
    if (name != null && name.length() > 0) {
      notification.name = name;
      notification.id = Notification.BYFILTER_ID;
      filter.setText(name);
    }

    View footer = getLayoutInflater().inflate(R.layout.announce_listing_footer,
        null);
    footerMoreContainer = footer
        .findViewById(R.id.announce_listing_footer_more_container);
    footerMore = (Button) footer.findViewById(R.id.button_more);
    loadingLabel = (TextView) footer.findViewById(R.id.lbl_loading);
    // Each press loads the next page of 100 per region and appends it; see populateUI.
    footerMore.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        currentTask = new LoadAnnounces(++curpage);
        currentTask.processInBackground();
      }
    });

    footerProgress = (ProgressBar) footer.findViewById(R.id.progress);
    Compatibility.getCompatibility().setLayerTypeSoftware(footerProgress);
    lvAnnounces.addFooterView(footer);
    // The first load starts at offset 0, which makes populateUI create the adapter.
    currentTask = new LoadAnnounces(0);
    currentTask.processInBackground();

    // Removes browse rows stored by earlier visits to this screen.
    Announce.deleteByNotificationId(Notification.BYCATEGORY_ID, db);

    Button edit = (Button) header
        .findViewById(R.id.announce_listing_header_edit);
    edit.setVisibility(View.GONE);

    View filterOverlay = header.findViewById(R.id.ovl_filter);
    filterOverlay.setVisibility(View.VISIBLE);

    Button add = (Button) header.findViewById(R.id.announce_listing_header_add);
    add.setVisibility(View.VISIBLE);
    // Opens NotificationEdit pre-filled with the current query, regions, extras and filter flags,
    // so it can be saved as a notification.
    add.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        TextView filter = (TextView) findViewById(R.id.announce_listing_header_filter);
        Intent i = new Intent(AnnounceHTMLListing.this, NotificationEdit.class);
        i.putExtra("notification_id", Notification.BYFILTER_ID);
        if (filter.getText() != null && filter.getText().length() > 0) {
          i.putExtra("name", filter.getText().toString());
        }
        i.putExtra("regions", notification.getExtra("r"));
        i.putExtra("category", notification.category);
        i.putExtra("categoryextras", notification.categoryExtras);
        i.putExtra("categoryimgfilter",
            notification.isFilterImagesEnabled);
        i.putExtra("categorytitlefilter",
            notification.isFilterTitleEnabled);
        startActivity(i);
      }
    });

    final Button filterButton = (Button) findViewById(R.id.announce_listing_header_filter_button);
    // Any editor action on the filter box, such as the keyboard's done key, runs the filter
    // button. Returning false lets the default handling go on.
    filter.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        filterButton.performClick();
        return false;
      }
    });

    // Starts a fresh filtered search. It clears the selection, the list and the stored browse and
    // filter rows, and cancels the running task so its results are dropped. It then resets the
    // pagination arrays and curpage before loading page 0, and finally hides the keyboard.
    filterButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        announcesChecked.clear();
        batchButtonArea.setVisibility(View.GONE);
        announcesIdsChecked.clear();

        EditText filter = (EditText) findViewById(R.id.announce_listing_header_filter);
        notification.id = Notification.BYFILTER_ID;
        notification.category = category;
        notification.setSerializedRegions(regionId);
        notification.name = filter.getText().toString().trim();
        if (lvAnnounceAdapter != null) {
          lvAnnounceAdapter.clear();
        }
        Announce.deleteByNotificationId(Notification.BYCATEGORY_ID, db);
        Announce.deleteByNotificationId(Notification.BYFILTER_ID, db);
        if (currentTask != null) {
          currentTask.cancel(true);
        }
        setLoading(true);
        page = null;
        pages = null;
        curpage = 0;
        currentTask = new LoadAnnounces(0);
        currentTask.processInBackground();

        filter.clearFocus();
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(v.getWindowToken(),
            InputMethodManager.HIDE_NOT_ALWAYS);
      }
    });

    Button extrasButton = (Button) findViewById(R.id.announce_listing_header_filter_options);
    extrasButton.setVisibility(View.VISIBLE);
    extrasButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        openOptions();
      }
    });

    // The read marks go into announcesRead at once. The database update runs on a thread using a
    // copy, because announcesChecked is cleared right after.
    Button read = (Button) findViewById(R.id.announce_listing_batch_read_button);
    read.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        isFromBottomButton = true;
        ga.trackClick("bottom-mark-as-read");
        showPleaseWaitDialog("Setting as read", "Updating on all listings..");
        for (Iterator<String> iterator = announcesChecked.iterator(); iterator
            .hasNext();) {
          String url = iterator.next();
          announcesRead.add(Announce.getAnnounceRealId(url));
        }
        if (announcesChecked.size() > 0) {
          final HashSet<String> toPersist = new HashSet<String>(
              announcesChecked);
          if (db != null) {
            Thread toRun = new Thread(new Runnable() {
              public void run() {
                try {
                  Announce.setAllAsReadByUrl(toPersist, false, db);
                  Notification.updateGlobalNotReadCount(db);
                } catch (Exception e) {
                  Log.e("craigsnotifica", "error setting as read", e);
                }
              }
            });
            toRun.start();
          }
          Notification.cache.clear();
        }
        announcesChecked.clear();
        batchButtonArea.setVisibility(View.GONE);
        announcesIdsChecked.clear();
        lvAnnounceAdapter.notifyDataSetChanged();
        hidePleaseWaitDialog();
      }
    });

    Button close = (Button) findViewById(R.id.announce_listing_batch_close_button);
    close.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        announcesChecked.clear();
        batchButtonArea.setVisibility(View.GONE);
        announcesIdsChecked.clear();
        lvAnnounceAdapter.notifyDataSetChanged();
      }
    });

    Button flag = (Button) findViewById(R.id.announce_listing_batch_flag_button);
    flag.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        ga.trackClick("bottom-flag");
        HashSet<String> tmp = new HashSet<String>();
        // Copies the selection so that clearing it below does not empty the set handed to
        // Announce.flag.
        tmp.addAll(announcesChecked);
        Announce.flag(db, AnnounceHTMLListing.this, getLayoutInflater(), tmp,
            ga, notification, new Announce.FlagEvent() {

              public void onSpam() {

              }

              public void onProhibited() {

              }

              public void onMiscategorized() {

              }

              public void onBest() {

              }
            });
        announcesChecked.clear();
        batchButtonArea.setVisibility(View.GONE);
        announcesIdsChecked.clear();
        lvAnnounceAdapter.notifyDataSetChanged();
      }
    });

    Button share = (Button) findViewById(R.id.announce_listing_batch_share_button);
    share.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        ga.trackClick("bottom-share");
        ga.trackPopupView("share-all/" + trackId);
        shareAllChecked();
      }
    });
    // Listens for up/down requests sent with the UPORDOWN action; unregistered in onDestroy.
    registerReceiver(receiverUpOrDown,
        new IntentFilter(UPORDOWN));
  }

  /**
   * Saves the read set for other screens and later visits, and stops an ad refresh that is still
   * running.
   */
  @Override
  protected void onPause() {
    super.onPause();
    if (prefs != null) {
      prefs.storeReadAnnouncesAsync(announcesRead);
    }
    if (refreshAdTask != null && !refreshAdTask.isCancelled()) {
      refreshAdTask.cancel(true);
    }
  }

  View adsContainer;
  PreferencesHelper prefs;
  RefreshAdTask refreshAdTask;
  ScreenNotPausedHandler screenOnHandler;

  /**
   * Reloads the read set from prefs and redraws the rows, then starts a new ad refresh on every
   * resume.
   */
  protected void onResume() {
    ga.trackPopupView("view/" + trackId);
    super.onResume();
    if (prefs != null) {
      announcesRead = prefs.getReadAnnounces();
    }
    if (lvAnnounceAdapter != null) {
      lvAnnounceAdapter.notifyDataSetChanged();
    }
    refreshAdTask = new RefreshAdTask();
    refreshAdTask.execute();
  }

  /**
   * Creates the Advertisement once per activity and reuses it on later resumes; any failure is
   * only logged, and onPostExecute does nothing.
   */
  class RefreshAdTask extends MyAsyncTask<String, String, Advertisement> {
    /**
     * Field initializer, so it runs when the task is created in onResume on the main thread, not
     * in doInBackground.
     */
    String userAgent = WebViewHelper
        .getUserAgentString(AnnounceHTMLListing.this);

    protected Advertisement doInBackground(String... params) {
      try {
        if (ad == null) {
          ad = new Advertisement(AnnounceHTMLListing.this, ga,
              screenOnHandler, new CraigslistAdEventHandler(
                  AnnounceHTMLListing.this, notification, null));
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
    protected void onPostExecute(Advertisement result) {
    }
  }

  /**
   * Builds the share text on a SafeActionThread and numbers found entries from 1, skipping ids no
   * longer in the adapter. For example, three checked ids with one missing give "#1" and "#2" and
   * the subject "#2 shared links". HashSet order means numbering follows the set, not the list,
   * and UI work is posted back to the main thread.
   */
  public void shareAllChecked() {
    actionThread = new SafeActionThread(new Runnable() {
      public void run() {
        Iterator<Long> ia = announcesIdsChecked.iterator();
        StringBuilder sb = new StringBuilder();
        sb.append("Hello,\n\nCheck these links:\n\n");
        Announce a;
        Long id;
        int idx = 1;
        while (ia.hasNext()) {
          id = ia.next();
          a = getByID(id);
          if (a == null) {
            continue;
          }
          sb.append("#").append(idx).append(" - ").append(a.title)
              .append(" - ").append(a.url).append("\n\n");
          idx++;
        }
        sb.append("\n\n").append("Sent with CraigsNotifica from my android.");

        final Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, "#" + (idx - 1)
            + " shared links from Craigsnotifica");
        i.putExtra(Intent.EXTRA_TEXT, sb.toString());
        runOnUiThread(new Runnable() {
          public void run() {
            announcesChecked.clear();
            batchButtonArea.setVisibility(View.GONE);
            announcesIdsChecked.clear();
            lvAnnounceAdapter.notifyDataSetChanged();
            startActivity(Intent.createChooser(i, "Select email application"));
          }
        });
      }
    });
    actionThread.start();
  }

  public void showPleaseWaitDialog(String title, String message) {
    pleaseWaitDialog = ProgressDialog.show(AnnounceHTMLListing.this, title,
        message, true);
    pleaseWaitDialog.show();
  }

  public void hidePleaseWaitDialog() {
    if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
      pleaseWaitDialog.dismiss();
    }
  }

  /**
   * Adds items one by one; ArrayAdapter notifies the list after each add unless notify-on-change
   * was turned off.
   */
  public void addAll(AnnounceAdapter announceAdapter,
      ArrayList<Announce> result) {
    for (Announce a : result) {
      announceAdapter.add(a);
    }
  }

  /**
   * Loads one page for every selected region on a plain thread. The isCancelled flag stops parsing
   * and keeps a cancelled task's results from reaching populateUI.
   */
  class LoadAnnounces {

    public boolean isCancelled;
    Thread parsingThread;

    protected ArrayList<Announce> loadAnnounces() {
      ArrayList<Announce> result = null;
      try {
        HttpClient client = RssCrawler.getGoodClient();

        // Both arrays are created lazily at the region count and stay until the filter sets them
        // back to null.
        if (pages == null) {
          pages = new int[selectedRegions.size()];
        }
        if (page == null) {
          page = new int[selectedRegions.size()];
        }
        for (int i = 0; i < selectedRegions.size(); i++) {
          Region rg = selectedRegions.get(i);

          // Records the shared curpage, which the footer button increments before creating this
          // task.
          page[i] = curpage;
          // The crawler builds the listing URL from the region and neighbourhoods, the
          // notification query and the offset position.
          CraigslistCrawler cc = new CraigslistCrawler(
              AnnounceHTMLListing.this, rg.country, rg.regionId,
              rg.subRegionId, rg.getSelectedNeighborHoodIds(),
              notification, position, true, "");
          String toDownload = cc.getCompleteUrl();

          HttpGet listingGet = new HttpGet(toDownload);
          listingGet.setHeader("Accept-Charset",
              "ISO-8859-1,UTF-8;q=0.7,*;q=0.7");
          HttpResponse resp = client.execute(listingGet);
          HttpEntity ent = resp.getEntity();
          // Content-Length is only the starting buffer capacity, 0 when the header is missing; the
          // read loop grows the buffer as needed.
          int len = 0;
          if (resp.containsHeader("Content-Length")) {
            len = Integer.parseInt(resp.getFirstHeader("Content-Length")
                .getValue());
          }
          ByteArrayOutputStream baos = new ByteArrayOutputStream(len);
          InputStream in = ent.getContent();
          byte[] buffer = new byte[1024];
          while ((len = in.read(buffer)) > 0) {
            baos.write(buffer, 0, len);
          }
          baos.flush();
          in.close();
          ent.consumeContent();
          baos.close();
          baos.flush();
          // Decodes with the Content-Encoding header value when one is present, else ISO-8859-1.
          String enc = "ISO-8859-1";
          if (ent != null && ent.getContentEncoding() != null
              && ent.getContentEncoding().getValue() != null) {
            enc = ent.getContentEncoding().getValue();
          }
          String originalHtml = baos.toString(enc);

          int rstart = originalHtml.indexOf(PAGINATION_PREFIX);
          if (rstart != -1) {
            int startPagination = rstart + PAGINATION_PREFIX.length();
            String found = originalHtml.substring(startPagination,
                originalHtml.length());
            int rend = found.indexOf(' ');
            if (rend != -1) {
              found = found.substring(0, rend);
              // Turns the "Found: N" count into the index of the last 100-posting page; for
              // example, 1234 gives 12 and 200 gives 1. pages[] entries are compared against
              // page[] in isLastPage.
              pages[selectedRegions.indexOf(rg)] = (int) ((Double
                  .parseDouble(found) - 1) / 100);
            }
          } else {
            // Without a total count, a "next 100 postings" link sets the last page to 10, so
            // "more" keeps being offered until page 10. Otherwise the current page is the last
            // one.
            int nextIdx = originalHtml.indexOf("next 100 postings");
            if (nextIdx != -1) {
              pages[i] = 10;
            } else {
              pages[i] = page[i];
            }
          }
          // Results are joined region after region, so the list is grouped by region.
          if (result == null) {
            result = parseHtml(originalHtml, rg.regionId);
          } else {
            result.addAll(parseHtml(originalHtml, rg.regionId));
          }

        }
        // If any step throws, the catch returns what earlier regions produced, or null when none
        // did, and populateUI shows the retry dialog for null.
        return result;
      } catch (Exception e) {
        Log.e("craigsnotifica", "While downloading announce list", e);
      }
      return result;
    }

    /**
     * Set when the task is created; it supplies the year for every parsed date and the "not in the
     * future" limit.
     */
    Calendar curDate = Calendar.getInstance();

    /**
     * Scans the HTML with indexOf and substring instead of a parser. The row opener "<p
     * class=\"row\">" is used when present, else a bare "<p>", and that choice holds for the whole
     * page. A row with no closing "</p>" throws out of this method.
     */
    private ArrayList<Announce> parseHtml(String html, String region) {

      ArrayList<Announce> result = new ArrayList<Announce>();

      Calendar parseDate = new GregorianCalendar();
      String part = html;

      boolean isRangeRow = true;
      int rstart = part.indexOf("<p class=\"row\">");
      if (rstart == -1) {
        rstart = part.indexOf("<p>");
        isRangeRow = false;
      }

      // The first day banner seeds listingDate. The parsed date has no year, so the current year
      // is set; if that lands after now, it goes back one year. For example, "Mon Dec 30" read on
      // Jan 2 becomes last year's Dec 30.
      int datestart = html.indexOf("<h4 class=\"ban\">".intern());
      Calendar listingDate = null;
      if (datestart != -1) {
        int dateend = html.indexOf("</h4>", datestart);
        if (dateend != -1) {
          try {
            String date = html.substring(
                datestart + "<h4 class=\"ban\">".length(), dateend).trim();
            Date dDate = listingDateformat.parse(date);
            listingDate = new GregorianCalendar();
            listingDate.setTime(dDate);
            listingDate.set(GregorianCalendar.YEAR,
                curDate.get(GregorianCalendar.YEAR));
            if (listingDate.getTimeInMillis() > curDate.getTimeInMillis()) {
              listingDate.roll(GregorianCalendar.YEAR, false);
            }
          } catch (Exception e) {
            Log.w("craigsnotifica", "Parsing listing date", e);
          }
        }
      }
      while (rstart != -1 && !isCancelled) {
        Announce announce = new Announce();
        announce.regionId = region;
        announce.body = "";
        announce.extras = "";
        announce.notificationId = Notification.BYCATEGORY_ID;
        // part is moved to start at the current row, and row is the text up to its first "</p>".
        part = part.substring(rstart, part.length());
        int rend = part.indexOf("</p>");
        String row = part.substring(0, rend);

        // The image name runs from after "images:" up to the next quote and is prefixed with the
        // image host.
        int rimgStart = row.indexOf("<span class=\"ih\" id=\"images:"
            .intern());
        if (rimgStart != -1) {
          int s = rimgStart + "<span class=\"ih\" id=\"images:".intern().length();
          String img = row.substring(s, row.length());
          int rimgEnd = img.indexOf('"');
          img = img.substring(0, rimgEnd);
          announce.imageURL = "http://images.craigslist.org/" + img;
        }
        int rurlStart = row.indexOf("<a href=\"".intern());
        int s = rurlStart + "<a href=\"".intern().length();
        int e = row.length();
        // A row without a "<a href=\"" anchor is skipped, moving on to the next row opener.
        if (rurlStart == -1) {
          Dbg.debug("Invalid row " + row);
          part = part.substring(rend, part.length());
          rstart = part.indexOf(isRangeRow ? "<p class=\"row\">" : "<p>");
          continue;
        }

        // The URL is the text from after "<a href=\"" up to the first "\">".
        String url = row.substring(s, e);
        int rurlEnd = url.indexOf("\">");
        url = url.substring(0, rurlEnd);
        announce.url = url;

        // The date text starts after "<p> " or, failing that, after "</span>" plus one space, and
        // ends at " - <a". For example, "<p> Jan 05 - <a href=..." gives "Jan 05". Parse errors
        // are logged and leave date at 0.
        int rdateStart = row.indexOf("<p> ".intern());
        int sd = -1;
        if (rdateStart != -1) {
          sd = rdateStart + "<p> ".intern().length();
        } else {
          rdateStart = row.indexOf("</span>".intern());
          if (rdateStart != -1) {
            sd = rdateStart + "</span> ".intern().length();
          }
        }
        if (sd != -1 && sd < row.length()) {
          try {
            int ed = row.length();
            String date = row.substring(sd, ed);
            int rdateEnd = date.indexOf(" - <a");
            if (rdateEnd != -1) {
              date = date.substring(0, rdateEnd).trim();
              Date dDate = format.parse(date);
              parseDate.setTime(dDate);

              // Row dates also get the current year, rolled back one year when in the future.
              parseDate.set(GregorianCalendar.YEAR,
                  curDate.get(GregorianCalendar.YEAR));
              if (parseDate.getTimeInMillis() > curDate.getTimeInMillis()) {
                parseDate.roll(GregorianCalendar.YEAR, false);
              }

              announce.date = parseDate.getTime().getTime();

            }
          } catch (Exception ex) {
            Log.w("craigsnotifica", "Parsing ad date" + row, ex);
          }
        }
        // Skips the href value and the two characters "\">" that close the tag. The title then
        // ends at "-</a>", or at "</a>" when that is missing.
        int titleStart = url.length() + s + 2;
        String title = row.substring(titleStart, row.length());

        int rtitleEnd = title.indexOf("-</a>");
        if (rtitleEnd == -1) {
          rtitleEnd = title.indexOf("</a>");
        }
        title = title.substring(0, rtitleEnd);
        // Only for the ppp category or its subcategories: an age suffix gets "yr", and
        // "pic</span>" marks the row as having an image.
        if (getCategory() != null
            && (getCategory().abbreviation.equals("ppp") || (getCategory().father != null && getCategory().father
                .equals("ppp")))) {
          Matcher m = pYears.matcher(title);
          if (m.find()) {
            title = title + "yr";
          }
          int rimg = row.indexOf("pic</span>");
          if (rimg != -1) {
            announce.isImageInside = true;
          }
        }
        announce.title = StringEscapeUtils.unescapeHtml(title.trim());

        // Both price markers are six characters long, so the same offset after either reaches the
        // text that follows.
        int rpriceStart = row.indexOf("</a> -".intern());
        if (rpriceStart == -1) {
          rpriceStart = row.indexOf("-</a>\n");
        }
        if (rpriceStart != -1) {
          s = rpriceStart + "</a> -".intern().length();
          String price = row.substring(s, row.length());
          // When a '$' follows the link, the price runs to the next space. If a '<' cuts it short,
          // the location is read from that '<' by skipping the font opener plus one character and
          // stopping one character before "</font>".
          rpriceStart = price.indexOf("$");
          if (rpriceStart != -1) {
            price = price.substring(rpriceStart, price.length());
            int rpriceEnd = price.indexOf(' ');
            if (rpriceEnd != -1) {
              String priceOld = price;
              price = price.substring(0, rpriceEnd);
              rpriceStart = price.indexOf('<');
              if (rpriceStart != -1) {
                price = price.substring(0, rpriceStart);

                String loc = priceOld.substring(rpriceStart,
                    priceOld.length());
                int LOC_START_LEN = ("<font size=\"1\"> (".length() + 1);
                int rlocEnd = loc.indexOf("</font>");
                if (rlocEnd != -1 && rlocEnd > 0) {
                  loc = loc.substring(LOC_START_LEN, rlocEnd - 1);
                  announce.location = loc;
                }
              } else {
                price = priceOld.substring(0, rpriceEnd);
              }
              announce.price = price;
            }
          } else {
            // With no '$' after the link, a title whose first word starts with '$' gives the
            // price, and that many characters are cut from the front of the stored title. For
            // example, "$50 bike" gives price "$50" and title " bike". The location comes from the
            // "size=\"-1\"" font tag.
            int rpriceFinish = title.indexOf(' ');
            if (rpriceFinish != -1) {
              price = title.substring(0, rpriceFinish);
              if (price.startsWith("$")) {
                announce.price = price;
              }
              title = announce.title;
              if (title.startsWith("$")) {
                title = title.substring(rpriceFinish);
                announce.title = title;
              }
            }
            String locRow = row;
            int locStart = locRow
                .indexOf("<font size=\"-1\"> (".intern());
            int locEnd = locRow.indexOf("</font>");

            if (locEnd != -1 && locEnd > 0 && locStart != -1) {
              locRow = locRow.substring(locStart
                  + "<font size=\"-1\"> (".intern().length(), locEnd - 1);
              announce.location = locRow;
            }
          }
        }
        // This marker sets the image flag for every category, not just ppp.
        int rimg = row.indexOf("img</span>");
        if (rimg != -1) {
          announce.isImageInside = true;
        }
        // Moves past the current row and finds the next opener of the same kind chosen at the
        // start.
        part = part.substring(rend, part.length());
        if (isRangeRow) {
          rstart = part.indexOf("<p class=\"row\">");
        } else {
          rstart = part.indexOf("<p>");
        }
        if (announcesRead.contains(Announce.getAnnounceRealId(announce.url))) {
          announce.setRead();
        }

        // Location and price are folded into the title, e.g. "bike (Oakland) $50";
        // populateFromAnnounce splits them back out for display.
        if (announce.location != null && announce.location.length() > 0) {
          announce.title = announce.title + " (" + announce.location + ")";
        }
        if (announce.price != null && announce.price.length() > 0) {
          announce.title = announce.title + " " + announce.price;
        }
        // A row without its own date takes the current banner date. If another banner comes before
        // the next row, listingDate advances for the rows after it, and it only advances while
        // undated rows are processed.
        if (announce.date == 0 && listingDate != null) {
          announce.date = listingDate.getTimeInMillis();
          datestart = part.indexOf("<h4 class=\"ban\">".intern());
          if (datestart != -1 && datestart < rstart) {
            int dateend = part.indexOf("</h4>".intern(), datestart);
            if (dateend != -1) {
              try {
                String date = part
                    .substring(
                        datestart + "<h4 class=\"ban\">".intern().length(),
                        dateend).trim();
                Date dDate = listingDateformat.parse(date);
                listingDate = new GregorianCalendar();
                listingDate.setTime(dDate);
                listingDate.set(GregorianCalendar.YEAR,
                    curDate.get(GregorianCalendar.YEAR));
                if (listingDate.getTimeInMillis() > curDate
                    .getTimeInMillis()) {
                  listingDate.roll(GregorianCalendar.YEAR, false);
                }
              } catch (Exception ea) {
                Log.w("craigsnotifica", "Parsing listing date", ea);
              }
            }
          }
        }
        result.add(announce);
      }

      return result;
    }

    /**
     * Offset passed to the crawler: 100 postings per page.
     */
    int position = 0;

    /**
     * Page 2 gives position 200. position 0 is what makes populateUI replace the adapter rather
     * than append.
     */
    public LoadAnnounces(int page) {
      position = page * 100;
    }

    /**
     * Shows the footer in its loading state, then downloads and parses on a new thread. Results go
     * to populateUI on the UI thread only if cancel was not called in the meantime.
     */
    public void processInBackground() {
      isCancelled = false;
      footerMoreContainer.setVisibility(View.VISIBLE);
      setLoading(true);
      parsingThread = new Thread(new Runnable() {
        public void run() {
          try {
            final ArrayList<Announce> result = loadAnnounces();
            if (!isCancelled) {
              runOnUiThread(new Runnable() {
                public void run() {
                  populateUI(result);
                }
              });
            }
          } catch (Exception e) {
            Log.e("craigsnotifica", "error loading HTML", e);
            DialogHelper.showError(AnnounceHTMLListing.this, "Failed",
                "Error loading html from craigslist");
          }
        }
      });
      parsingThread.start();
    }

    /**
     * The flag is what stops parsing and drops the results; the thread is interrupted only when
     * asked.
     */
    public void cancel(boolean interrupt) {
      isCancelled = true;
      if (interrupt && parsingThread != null) {
        parsingThread.interrupt();
      }
    }

    /**
     * Runs on the UI thread. Page 0 builds a new adapter and clears the selection, and later pages
     * append. A null result offers a retry of curpage. The footer stays visible while isLastPage
     * is false.
     */
    protected void populateUI(ArrayList<Announce> result) {
      footerMoreContainer.setVisibility(View.GONE);

      if (result != null) {
        if (position == 0) {
          lvAnnounceAdapter = new AnnounceAdapter(AnnounceHTMLListing.this,
              R.layout.announce_row, R.id.announce_row_title, result);

          lvAnnounces.setAdapter(lvAnnounceAdapter);
          lvAnnounces.setOnItemClickListener(onLvAnnounceClick);
          announcesChecked.clear();
          announcesIdsChecked.clear();
        } else {
          if (lvAnnounces.getAdapter() instanceof HeaderViewListAdapter) {
            addAll(lvAnnounceAdapter, result);
          } else {
            addAll(lvAnnounceAdapter, result);
          }

        }
        if (result.size() == 0) {
          Toast.makeText(AnnounceHTMLListing.this, "Empty result",
              Toast.LENGTH_LONG).show();
        }
      } else {
        new AlertDialog.Builder(AnnounceHTMLListing.this).setCancelable(true)
            .setTitle("Error")
            .setMessage("There was an error communicating with craigslist website.")
            .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                ga.trackClick("browse-error-retry");
                currentTask = new LoadAnnounces(curpage);
                currentTask.processInBackground();
              }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialog, int which) {
                ga.trackClick("browse-error-cancel");

              }
            }).show();
      }

      // The container was hidden above, so it comes back only when some region has pages left.
      if (!isLastPage(pages, page)) {
        footerMoreContainer.setVisibility(View.VISIBLE);
      }
      setLoading(false);
    }
  }

  /**
   * Cancelling here means a load still running when the screen stops never updates the list.
   */
  protected void onStop() {
    if (currentTask != null) {
      currentTask.cancel(true);
    }
    super.onStop();
  }

  /**
   * Returns false while either array is null. Otherwise it returns true only if no region's total
   * is above its current page, over the shorter length. For example, totals {12,3} with current
   * {3,3} give false, because region 0 still has pages.
   */
  public boolean isLastPage(int[] total, int[] cur) {
    if (total == null || cur == null) {
      return false;
    }

    for (int i = 0; i < total.length && i < cur.length; i++) {
      if (total[i] > cur[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Builds a quick-action popup anchored to the long-pressed row with three items: mark read, flag
   * and share. Nothing is shown for header or footer positions, because getByPosition returns null
   * there.
   */
  protected void setupActionItem(View view, int position) {
    qa = new QuickAction(view);
    final Announce announce = getByPosition(position);
    if (announce != null) {
      ActionItem ai = new ActionItem();

      ai.setTitle("Mark as Read");
      ai.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_view));
      ai.setOnClickListener(new View.OnClickListener() {

        public void onClick(View v) {
          ga.trackClick("action-read");
          if (announce != null && !announce.isRead()) {
            ga.trackClick("long-read");

            // Marks the row read only in memory and in the notification's unread count; prefs
            // receive it in onPause.
            announcesRead.add(Announce.getAnnounceRealId(announce.url));
            notification.notReadCount--;
            lvAnnounceAdapter.notifyDataSetChanged();
          } else {
            ga.trackClick("action-read-already");
          }
          qa.dismiss();
        }
      });

      qa.addActionItem(ai);

      ai = new ActionItem();
      ai.setTitle("Flag This!");
      ai.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_myplaces));
      ai.setOnClickListener(new View.OnClickListener() {

        public void onClick(View v) {
          ga.trackClick("action-flag");
          HashSet<String> tmp = new HashSet<String>();
          tmp.add(announce.url);
          Announce.flag(db, AnnounceHTMLListing.this, getLayoutInflater(), tmp,
              ga, notification, new Announce.FlagEvent() {

                public void onSpam() {

                }

                public void onProhibited() {

                }

                public void onMiscategorized() {

                }

                public void onBest() {

                }
              });

          // Drops just this row from both selection sets and hides the batch bar.
          announcesChecked.remove(announce.url);
          lvAnnounceAdapter.notifyDataSetChanged();
          batchButtonArea.setVisibility(View.GONE);
          announcesIdsChecked.remove(announce.id);
          qa.dismiss();
        }
      });

      qa.addActionItem(ai);

      ai = new ActionItem();
      ai.setTitle("Share");
      ai.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_share));
      ai.setOnClickListener(new View.OnClickListener() {

        public void onClick(View v) {
          ga.trackClick("action-share");
          announce.shareGeneric(AnnounceHTMLListing.this, ga);
          qa.dismiss();
        }
      });

      qa.addActionItem(ai);

      qa.show();
    }
  }

  /**
   * Converts a ListView position, header included, to an adapter item; returns null before the
   * first load and for header or footer positions.
   */
  private Announce getByPosition(int position) {
    if (lvAnnounces == null || lvAnnounceAdapter == null
        || position - lvAnnounces.getHeaderViewsCount() < 0
        || position - lvAnnounces.getHeaderViewsCount() >= lvAnnounceAdapter
            .getCount()) {
      return null;
    }
    return lvAnnounceAdapter.getItem(position
        - lvAnnounces.getHeaderViewsCount());
  }

  /**
   * This tries the fast path first, which relies on ids being set to adapter positions in
   * populateFromAnnounce, then falls back to a linear scan, also when the fast lookup returns null.
   */
  private Announce getByID(long id) {
    // The header count is added because getByPosition subtracts it again.
    Announce a = getByPosition((int) id + lvAnnounces.getHeaderViewsCount());
    if (a == null || a.id != id) {
      if (lvAnnounces != null && lvAnnounceAdapter != null) {
        for (int i = 0; i < lvAnnounceAdapter.getCount(); i++) {
          if (lvAnnounceAdapter.getItem(i).id == id) {
            return lvAnnounceAdapter.getItem(i);
          }
        }
      }
      return null;
    }
    return a;
  }

  /**
   * Copies the two filter checkboxes into this activity's notification and clicks the filter
   * button, which reloads from page 0 with the new options.
   */
  protected void setupOptions(View vi, Notification notification) {
    this.notification.isFilterTitleEnabled = ((Checkable) vi
        .findViewById(R.id.chk_notification_edit_filter_title)).isChecked();
    this.notification.isFilterImagesEnabled = ((Checkable) vi
        .findViewById(R.id.chk_notification_edit_filter_images)).isChecked();
    ((Button) findViewById(R.id.announce_listing_header_filter_button))
        .performClick();
  }

  public String getRegionID() {
    return regionId;
  }

  class AnnounceAdapter extends ArrayAdapter<Announce> {

    /**
     * Fixed when the adapter is built, so relative times are measured from the page load, not from
     * each redraw.
     */
    final long curTime = System.currentTimeMillis();

    public AnnounceAdapter(Context context, int resource,
        int textViewResourceId, List<Announce> objects) {
      super(context, resource, textViewResourceId, objects);
    }

    /**
     * ArrayAdapter reuses convertView when given one. The pending thumbnail event of that view's
     * previous wrapper is removed first, so a late download cannot land in the reused row. A new
     * wrapper is then made and stored as the row tag.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
      View res = super.getView(position, convertView, parent);
      if (convertView != null) {
        View thumbNail = convertView
            .findViewById(R.id.announce_row_thumb_container);
        if (thumbNail.getTag() != null) {
          AnnounceWrapper a = (AnnounceWrapper) thumbNail.getTag();
          thumbLoader.removeEvent(a);
        }
      }

      res.setMinimumHeight(60);
      AnnounceWrapper wrapper = new AnnounceWrapper((RelativeLayout) res);
      res.setTag(wrapper);
      wrapper.populateFromAnnounce(getItem(position), position);
      return res;
    }

    /**
     * Holds one row's views and acts as the ThumbLoader callback: getUrl names the image, download
     * fetches it and thumbnailLoaded shows it.
     */
    class AnnounceWrapper implements ThumbLoader.ThumbEvent {
      private TextView title = null;
      private TextView description = null;
      private ImageView photoIcon = null;
      private CheckBox checkBox = null;
      private RelativeLayout row = null;
      private String url;
      private String imgURL;
      private long id;
      boolean hasImage;
      View checkThumbContainer = null;
      private final SpannableStringBuilder sbDescription = new SpannableStringBuilder();
      /**
       * Detect relative times such as "3h ago" or "5 minutes ago", which the subtitle shows as
       * "today".
       */
      Pattern hoursAgo = Pattern.compile("\\d+h\\sago");
      Pattern minutesAgo = Pattern.compile("\\d+\\sminutes?\\sago");
      View thumbnailContainerView;
      ImageView thumbnailView;
      ProgressBar progress;

      AnnounceWrapper(RelativeLayout row) {
        this.row = row;
        title = (TextView) row.findViewById(R.id.announce_row_title);
        description = (TextView) row.findViewById(R.id.announce_row_desc);
        photoIcon = (ImageView) row.findViewById(R.id.announce_row_photo);
        checkBox = (CheckBox) row.findViewById(R.id.announce_row_checkbox);
        checkThumbContainer = row
            .findViewById(R.id.announce_row_checkthumb_container);
        thumbnailContainerView = row
            .findViewById(R.id.announce_row_thumb_container);
        thumbnailView = (ImageView) row
            .findViewById(R.id.announce_row_thumbnail);
        progress = (ProgressBar) row.findViewById(R.id.announce_row_progress);
        Compatibility.getCompatibility().setLayerTypeSoftware(progress);

        checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
      }

      /**
       * Reads the wrapper's current id and url, so after the row is reused it acts on the announce
       * now shown. populateFromAnnounce sets those before calling setChecked, so that call leaves
       * the selection unchanged.
       */
      private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
            boolean isChecked) {
          long id = AnnounceWrapper.this.id;
          if (isChecked) {
            announcesChecked.add(AnnounceWrapper.this.url);
            announcesIdsChecked.add(id);
            batchButtonArea.setVisibility(View.VISIBLE);
          } else {
            announcesChecked.remove(AnnounceWrapper.this.url);
            announcesIdsChecked.remove(id);
            if (announcesChecked.size() < 1) {
              batchButtonArea.setVisibility(View.GONE);
            }
          }
        }
      };

      /**
       * Sets each announce id to its adapter position, which getByID and the checked-id set depend
       * on. It splits the title into parts. For example, "bike (Oakland) $50" gives the price
       * "$50" and location "(Oakland)", and the title reads "bike - $50" with the price in black.
       * A '$' at index 0 is not split off.
       */
      void populateFromAnnounce(Announce a, int position) {
        final SpannableStringBuilder sb = sbDescription;
        sb.clear();
        TextView title = this.title;
        this.url = a.url;
        this.imgURL = a.imageURL;
        this.id = a.id = position;

        thumbnailContainerView.setVisibility(View.GONE);

        String t = a.title;
        int tlen = t.length();
        int dolar = t.lastIndexOf("$");

        if (dolar > 0) {
          String price = t.substring(dolar, tlen);
          t = t.substring(0, dolar - 1);
          tlen = dolar - 1;
          if (a.price == null) {
            a.price = price;
          }
        }

        int idx = t.lastIndexOf("(");
        if (idx > 0) {
          int end = t.indexOf(")", idx);
          if (end == tlen - 1) {
            String loc = t.substring(idx, end + 1);

            t = t.substring(0, idx - 1);
            tlen = tlen - loc.length() - 1;
            dolar = dolar - loc.length();
            if (a.location == null) {
              a.location = loc;
            }
          }
        }

        tlen = t.length();
        String years = null;
        // For "Alex - 34yr", years becomes "34yr" and t becomes "Alex"; y - 2 also drops the " -"
        // before the age.
        if (t.endsWith("yr") && t.lastIndexOf(" ") > 1) {
          int y = t.lastIndexOf(" ");
          years = t.substring(y + 1, tlen);
          t = t.substring(0, y - 2);
        }
        sb.append(t);

        if (a.price != null && a.price.length() > 0) {
          int start = sb.length();
          sb.append(" - ").append(a.price);
          tlen = sb.length();
          sb.setSpan(new ForegroundColorSpan(Color.BLACK), start, tlen,
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (years != null) {
          sb.append(" - ").append(years);
          tlen = sb.length();
          sb.setSpan(new ForegroundColorSpan(Color.BLACK),
              tlen - years.length(), tlen,
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        title.setText(sb);
        sb.clear();

        int props = a.props;
        boolean isRead = (props & 4) == 4
            || props > 6;
        if (a.isImageInside) {
          photoIcon.setVisibility(View.VISIBLE);
        } else {
          photoIcon.setVisibility(View.GONE);
        }

        // The checkbox state comes from the id set, so checks survive row reuse and redraws.
        checkBox.setChecked(announcesIdsChecked.contains(id));
        // Thumbnail mode shows a spinner and queues a load only for rows with an image URL, and
        // the tag set here lets getView cancel that load on reuse. Checkbox mode shows the
        // checkbox instead.
        if (isThumbnailEnabled) {
          if (!hasImage && a.imageURL != null && a.imageURL.length() > 0) {
            checkThumbContainer.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);
            thumbnailView.setVisibility(View.GONE);
            thumbnailContainerView.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);

            thumbnailContainerView.setTag(this);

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

        // setup subtitle
        if (a.date > 0) {
          final SpannableStringBuilder sbAux = new SpannableStringBuilder();
          StringUtils.calculateRelativeTime(sbAux, curTime, a.date, false);
          Matcher mH = hoursAgo.matcher(sbAux.toString());
          Matcher mM = minutesAgo.matcher(sbAux.toString());
          if (mH.find() || mM.find()) {
            sb.append("today");
          } else {
            sb.append(sbAux);
          }

        }

        // The region id is only shown, in grey, when rows from more than one region are mixed.
        if (selectedRegions != null && selectedRegions.size() > 1) {
          int len = sb.length();
          sb.append(" - ").append(String.valueOf(a.regionId));
          sb.setSpan(
              new ForegroundColorSpan(Color.rgb(0x82, 0x82, 0x82)),
              len, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Greys everything before the location, then colours " - (" plus the location plus ")";
        // the +5 is three characters of " - " and two parentheses.
        if (a.location != null && a.location.length() > 0) {
          int len = sb.length();
          sb.setSpan(
              new ForegroundColorSpan(Color.rgb(0x60, 0x60, 0x60)),
              0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          sb.append(" - ");
          sb.append("(").append(a.location).append(")");
          sb.setSpan(
              new ForegroundColorSpan(Color.rgb(0x92, 0x92, 0x92)),
              len, len + a.location.length() + 5,
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        description.setText(sb);

        int backgroundResource = 0;

        // A row is drawn unread only if neither its props nor the in-memory read set mark it read.
        if (!isRead
            && !announcesRead.contains(Announce.getAnnounceRealId(this.url))) {
          backgroundResource = R.drawable.default_row_selector;
          title.setTypeface(Typeface.DEFAULT_BOLD);
          title.setTextColor(AnnounceListing.UNREAD_COLOR);
        } else {
          backgroundResource = R.drawable.default_row_selector_read;
          title.setTypeface(Typeface.DEFAULT);
          title.setTextColor(AnnounceListing.READ_COLOR);
        }
        if (backgroundResource != 0) {
          row.setBackgroundResource(backgroundResource);
        }
      }

      /**
       * Gives null for URLs in the shared skip set, an empty result for a null URL, and otherwise
       * the fetched bytes. A failed fetch is logged and returns a result with no bytes.
       */
      public ThumbLoader.DownloadResult download(String url) {
        ThumbLoader.DownloadResult res = new ThumbLoader.DownloadResult();
        try {
          synchronized (notEvenTryTheseThumbnailUrls) {
            if (notEvenTryTheseThumbnailUrls.contains(url)) {
              return null;
            }
          }
          if (url == null) {
            return res;
          }
          res.bytes = HttpHelper.getFromUrl(url, null, 20000);
        } catch (Exception e) {
          Log.e("craigsnotifica", "error downloading " + url, e);
        }
        return res;
      }

      public String getUrl() {
        return imgURL;
      }

      /**
       * Only drawables wider and taller than 10 pixels are shown; anything smaller, or null, hides
       * the thumbnail area.
       */
      public void thumbnailLoaded(ThumbLoader.FastBitmapDrawable thumbnail) {
        if (thumbnail != null && thumbnail.getMinimumWidth() > 10
            && thumbnail.getMinimumHeight() > 10) {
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
      }
    }
  }

  /**
   * Looks the category up on every call; it is used in parseHtml for each row.
   */
  public Category getCategory() {
    return Category.getCategory(category);
  }

  /**
   * After a row was opened, the stored browse and filter rows are deleted and the database closed
   * on a background thread; otherwise it closes at once. The receiver is unregistered here,
   * matching onCreate.
   */
  @Override
  protected void onDestroy() {
    if (lastItemClicked > 0) {
      Thread toRun = new Thread(new Runnable() {
        public void run() {
          try {
            Announce.deleteByNotificationId(Notification.BYCATEGORY_ID, db);
            Announce.deleteByNotificationId(Notification.BYFILTER_ID, db);
            NotificationSQLiteHelper.close(db);
          } catch (Exception e) {
            Log.e("craigsnotifica", "Error deleting category stuff", e);
          }
        }

      });
      toRun.start();
    } else {
      NotificationSQLiteHelper.close(db);
    }
    unregisterReceiver(receiverUpOrDown);
    ga.destroy();
    super.onDestroy();
  }

  AlertDialog optionsDialog;

  private RadioGroup viewMode;
  /**
   * Extra keys and action names of the up/down exchange with other screens, handled by
   * receiverUpOrDown.
   */
  protected static final String ACTION = "action";
  protected static final String NOTIFICATION_ID = "notificationid";
  protected static final String ANNOUNCE_ID = "announceid";
  protected static final String ANNOUNCE_URL = "announceurl";
  protected static final String ANNOUNCE_TITLE = "announcetitle";
  protected static final String ANNOUNCE_REALID = "announcerealid";
  protected static final String DOWN = "down";
  protected static final String UP = "up";
  protected static final String UPORDOWN = "UPorDOWN";
  protected static final String UPORDOWNRESPONSE = "UPorDOWNResponse";

  /**
   * Finds the announce whose real id matches the request, steps one down for DOWN or one up
   * otherwise, and marks that neighbour read. It replies with UPORDOWNRESPONSE carrying its id,
   * notification id, title and URL, or -1 ids when out of range. If no match is found, position
   * stays -1: DOWN then gives the first row, while UP gives -2 and the -1 reply.
   */
  private final BroadcastReceiver receiverUpOrDown = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        long id = intent.getLongExtra(ANNOUNCE_ID, 0);
        String announce_realid = intent.getStringExtra(ANNOUNCE_REALID);
        long notification_id = intent.getLongExtra(NOTIFICATION_ID, 0);
        String action = intent.getStringExtra(ACTION);

        Intent it = new Intent(UPORDOWNRESPONSE);
        it.putExtra(ANNOUNCE_ID, -1l);
        it.putExtra(NOTIFICATION_ID, -1l);
        it.putExtra(ANNOUNCE_TITLE, (String) null);

        // A wrong or missing notification id is only logged; the lookup still runs.
        if (notification_id == 0 || notification_id != notification.id) {
          Log.e("craigsnotifica", "Receveid invalid notification ID"
              + String.valueOf(notification_id));
        }

        if (lvAnnounceAdapter != null && !lvAnnounceAdapter.isEmpty()) {
          int position = -1;
          int len = lvAnnounceAdapter.getCount();
          for (int i = 0; i < len; i++) {
            if (announce_realid != null) {
              Announce a = lvAnnounceAdapter.getItem(i);
              String url = a.url;
              String nurl = Announce.getAnnounceRealId(url);
              if (nurl.equals(announce_realid)) {
                position = i;
                break;
              }
            }
          }
          // A request without an action string throws here, and the catch logs it without sending
          // any reply.
          if (action.equals(DOWN)) {
            position += 1;
          } else {
            position -= 1;
          }
          if (position >= 0 && position < lvAnnounceAdapter.getCount()) {
            Announce a = lvAnnounceAdapter.getItem(position);
            if (a != null) {
              if (!announcesRead.contains(Announce.getAnnounceRealId(a.url))
                  && prefs != null) {
                announcesRead.add(Announce.getAnnounceRealId(a.url));
                prefs.storeReadAnnouncesAsync(announcesRead);
              }
              it = new Intent(UPORDOWNRESPONSE);
              it.putExtra(ANNOUNCE_ID, a.id);
              it.putExtra(NOTIFICATION_ID, a.notificationId);
              it.putExtra(ANNOUNCE_TITLE, a.title);
              it.putExtra(ANNOUNCE_URL, a.url);
            }
          } else {
            Log.e("craigsnotifica", "Could not find announce in list");
          }
          // Limits delivery of the reply to this app's own package.
          it.setPackage(getPackageName());
          sendBroadcast(it);
        } else {
          Log.e("craigsnotifica",
              "Receveid Announce request but there are no items");
        }

      } catch (Exception e) {
        Log.e("craigsnotifica", "error on up/down", e);
      }
    }
  };

  boolean isThumbnailEnabled = false;
  boolean isCheckboxEnabled = true;

  /**
   * Makes the two mode flags mutually exclusive, with thumbnail mode taking priority; isForce also
   * checks the matching radio button.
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
}
