/*
 * Lets the user build, edit, run or delete a saved search held in a Notification model: query,
 * category and subcategory, category extras, regions, post-filter keywords and per-search alert
 * options. onCreate wires every widget and uses the "notification_id" extra to choose between
 * create mode and edit mode. It fills the form from the loaded Notification, restores state
 * written by onSaveInstanceState, and builds the category spinners and the region dialog. The
 * working region selection lives in selRegions, which the region dialog, RegionWrapper rows and
 * onActivityResult all change, and which both save and search read. processNotification copies the
 * form into the model, startSaveThread writes it on a background thread and opens the announce
 * listing, and the static openNotificationEdit helpers start the screen once a running
 * ResyncService is done.
 */
package com.sellevik.craigslist.notification.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sellevik.android.helper.Advertisement;
import com.sellevik.android.helper.AssetsHelper;
import com.sellevik.android.helper.Dbg;
import com.sellevik.android.helper.GAHelper;
import com.sellevik.android.helper.ImageHelper;
import com.sellevik.android.helper.SerialClone;
import com.sellevik.craigslist.notification.android.browse.BrowserHelper;
import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Notification;
import com.sellevik.craigslist.notification.android.models.Region;
import com.sellevik.craigslist.notification.android.models.categories.Category;
import com.sellevik.craigslist.notification.android.service.BatchCheckedService;
import com.sellevik.craigslist.notification.android.service.ResyncService;
import com.sellevik.craigslist.notification.android.utils.PreferencesHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class NotificationEdit extends Activity {
	
	/**
	 * Serves as the request code when an existing search is opened for a result. It is also the
	 * result code returned after a delete, or after a changed search is deleted and saved again.
	 */
	public final static int DELETE_RESULT = 666;
	
	/**
	 * Shown by the post filtering warning button, which onCreate makes visible only when a loaded
	 * search already needs post processing.
	 */
	static String warningMessage = "The Post Filtering options you have selected require some post processing by the App after querying Craigslist.\n" +
			"This may be CPU intensive and may consume more battery if it runs too often.\n" +
			"You can disable notifications if you don't need them or make sure to narrow down your search to the most" +
			"specific category.";
	
	/**
	 * Writable handle from NotificationSQLiteHelper. It is opened in onCreate, fetched again and
	 * closed by the save thread, and closed in onDestroy.
	 */
	SQLiteDatabase db = null;
	EditText query, label;
	CheckBox chkFilterImages, chkFilterTitle, chkEnabled, chkGlobalSettingsEnabled, chkNotificationsEnabled,
		chkVibrateEnabled, chkBlinkEnabled, chkSoundAlertEnabled;
	EditText notInTitle, notInBody, inTitle, inBody; 
	Spinner timeLimit, spnCategory, spnSubCategory;
	Button btnSearch, btnSaveNew, btnDelete, btnSaveEdit, btnCategoryExtras, btnMoreOpts, btnRegions, postFilteringWarning;
	ImageButton btnHelp;
	Notification notification;
	ProgressDialog pleaseWaitDialog;
	ArrayAdapter<String> spnCategoryAdapter, spnSubCategoryAdapter;
	ArrayAdapter<Region> regionAdapter;
	/**
	 * Backing list of RegionAdapter. It is rebuilt on every region button click from prefRegions
	 * plus any selected region not already in it, and onActivityResult appends to it when a region
	 * is added.
	 */
	final ArrayList<Region> listRegionsToChooseFrom = new ArrayList<Region>(); //The top regions from the user (1 per region) + selected regions
	/**
	 * Keys of the top-level categories in the same order as the spnCategoryAdapter rows, so a
	 * spinner position indexes this list directly.
	 */
	ArrayList<String> abbreviations = new ArrayList<String>();
	/**
	 * Position of the category currently applied; the category listener ignores callbacks for this
	 * same position.
	 */
	int lastAbbreviationIdx = 0;
	/**
	 * Keys matching the spnSubCategoryAdapter rows. Index 0 is the parent category itself (the
	 * "all ..." row) and later indexes are its children.
	 */
	ArrayList<String> subabbreviations = new ArrayList<String>();
	/**
	 * oldLastSubAbbreviationIdx keeps the first position computed by populateSubCategory, with -1
	 * meaning not yet set. startSaveThread compares it with the current position to detect a
	 * subcategory change.
	 */
	int lastSubAbbreviationIdx = 0, oldLastSubAbbreviationIdx = -1;
	PreferencesHelper prefs;
	/**
	 * prefRegions are the regions from preferences, selRegions the working selection, allRegions
	 * the full region table, and oldRegions a snapshot taken at load that the confirm handler uses
	 * to find dropped regions.
	 */
	ArrayList<Region> prefRegions, selRegions, allRegions, oldRegions;
	/**
	 * Hold the category and extras as loaded; startSaveThread compares them with the current model
	 * to decide whether the saved row must be rebuilt.
	 */
	String oldCategory = "", oldCategoryExtras = ""; //oldCategoryExtras is to know if something was changed in the menu extras
	/**
	 * isFirst switches the screen into the first-run layout. isMoreOptsOpen tracks the
	 * more-options panel and is carried through recreation in the saved state.
	 */
	boolean isFirst, isMoreOptsOpen = false;
	AlertDialog regionDialog;
	/**
	 * Created on each region button click and destroyed in onDestroy. Its listener adds the
	 * regions found by zip code and shows regionDialog again.
	 */
	ZipRegions zipRegions;
	GAHelper ga;
	/**
	 * Path suffix reported by onResume: "create", or "edit/<category>/<encoded query>".
	 */
	String trackId;
	boolean postProcessingAlertToShow = true; 


	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        // Tracking helper used by many listeners below; onDestroy releases it.
        ga = new GAHelper(this, "notification-edit");
        
        allRegions = Region.getRegions();
        prefs = new PreferencesHelper(this);
        
        setContentView(R.layout.notification_edit);
        
        // Opened before the widget setup because the edit branch below loads the saved search
        // through it.
        db = NotificationSQLiteHelper.getWritableDb(getApplication());
        
        query = (EditText)findViewById(R.id.txt_notification_edit_query);
        label = (EditText)findViewById(R.id.txt_notification_edit_label);
        chkFilterImages = (CheckBox)findViewById(R.id.chk_notification_edit_filter_images);
        // Only tracks the click; processNotification reads the filter flag from the checkbox at
        // save or search time.
        chkFilterImages.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String ac = "disabled";
				if (isChecked) {
					ac = "enabled";
				}
				ga.trackClick("check-images-" + ac);
			}
		});
        chkFilterTitle = (CheckBox)findViewById(R.id.chk_notification_edit_filter_title);
        chkFilterTitle.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String ac = "disabled";
				if (isChecked) {
					ac = "enabled";
				}
				ga.trackClick("check-title-" + ac);
			}
		});
        chkEnabled = (CheckBox)findViewById(R.id.chk_notification_edit_enable);
        chkEnabled.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
        	
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		// Enabling or pausing the search gates the alert option checkboxes; see
        		// changeNotificationOptionsStatus.
        		changeNotificationOptionsStatus(isChecked);
        	}
        	
		});
        
        chkGlobalSettingsEnabled = (CheckBox)findViewById(R.id.notification_edit_more_opts_notification_global_settings);
        chkGlobalSettingsEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

        	@Override
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		// Writes the setting to the model at once, then shows or hides the per-search
        		// alert checkboxes, which are visible only while global settings are off.
        		if(isChecked){
        			notification.setEnableNotificationGlobalSettings();
        		}else{
        			notification.setDisableNotificationGlobalSettings();
        		}
        		changeNotificationOptionsVisibility();
        	}
        });
        
        chkNotificationsEnabled = (CheckBox)findViewById(R.id.notification_edit_more_opts_enable_notifications);
        chkNotificationsEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if(isChecked){
	                notification.setEnableBarNotification();
	            } else{
	            	notification.setDisableBarNotification();
	            }
	            
	            // Vibrate, LED blink and sound are editable only while bar notifications are on.
	            changeNotificationSubOptionsStatus(isChecked);
	        }
        });
        
        chkVibrateEnabled = (CheckBox)findViewById(R.id.notification_edit_more_opts_enable_vibrate);
        chkVibrateEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    notification.setVibrate();
                }else{
                    notification.setVibrateOff();
                }
                
            }
        });
         
        chkBlinkEnabled = (CheckBox)findViewById(R.id.notification_edit_more_opts_enable_led_blink);
        chkBlinkEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    notification.setBlinkLed();
                }else{
                    notification.setBlinkLedOff();
                }
                
            }
        });
        
        chkSoundAlertEnabled = (CheckBox)findViewById(R.id.notification_edit_more_opts_enable_sound_alert);
        
        // Shared by the four post-filter keyword fields. It runs on both focus gain and focus loss
        // and reports only the first character that is not a letter, digit or space; for example
        // "no-car" warns about "-". The text itself is left unchanged.
        OnFocusChangeListener validator = new OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
            	EditText textView = (EditText)view;
                String text = textView.getText().toString();
                
                if(text != null && text.length() != 0){
                    for (int i = 0; i < text.length(); i++) {
                        char c = text.charAt(i);
                        if(!Character.isLetterOrDigit(c) && !Character.isSpace(c)){
                            Toast.makeText(NotificationEdit.this, "Special characted " + c + " not supported", Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                }
            }
        };
        
        notInTitle = (EditText)findViewById(R.id.txt_notification_edit_not_title);
        notInTitle.setOnFocusChangeListener(validator);
        notInBody = (EditText)findViewById(R.id.txt_notification_edit_not_body);
        notInBody.setOnFocusChangeListener(validator);
        inTitle = (EditText)findViewById(R.id.txt_notification_edit_in_title);
        inTitle.setOnFocusChangeListener(validator);
        inBody = (EditText)findViewById(R.id.txt_notification_edit_in_body);
        inBody.setOnFocusChangeListener(validator);
        timeLimit = (Spinner)findViewById(R.id.notification_edit_time_limit);
        // The time limit spinner is always hidden; disableOptionsIfItsUnpaidApp still makes it
        // unfocusable.
        timeLimit.setVisibility(View.GONE);
        
        btnSearch = (Button)findViewById(R.id.btn_notification_edit_search);
        btnSearch.setOnClickListener(onSearchClick);
        
        btnSaveEdit = (Button)findViewById(R.id.btn_notification_edit_save);
        btnSaveEdit.setOnClickListener(onSaveClick);
        
        btnSaveNew = (Button)findViewById(R.id.btn_notification_edit_save_new);
        btnSaveNew.setOnClickListener(onSaveNewClick);
        
        btnDelete = (Button)findViewById(R.id.btn_notification_edit_delete);
        btnDelete.setOnClickListener(onDeleteClick);
        
        btnCategoryExtras = (Button)findViewById(R.id.btn_notification_edit_category_extras);
        btnCategoryExtras.setOnClickListener(onCategoryExtras);

        btnMoreOpts = (Button)findViewById(R.id.btn_notification_edit_more_opts);
        btnMoreOpts.setText(Html.fromHtml("<u>more options</u>"));
        // Toggles the options panel and keeps isMoreOptsOpen in step, so onSaveInstanceState can
        // restore the panel.
        btnMoreOpts.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int visibility = View.GONE;
				if (!isMoreOptsOpen) {
					isMoreOptsOpen = true;
					visibility = View.VISIBLE;
				} else {
					isMoreOptsOpen = false;
				}
				
				findViewById(R.id.notification_edit_container_more_options).setVisibility(visibility);
			}
		});
        
        spnCategory = (Spinner)findViewById(R.id.notification_edit_category);
        spnSubCategory = (Spinner)findViewById(R.id.notification_edit_subcategory);
        
        btnHelp = (ImageButton)findViewById(R.id.notification_edit_help);
        btnHelp.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		openHelpPopup();
        	}
        });

        Button postFilteringHelp = (Button)findViewById(R.id.btn_notification_edit_post_filtering_help);
        postFilteringHelp.setText(Html.fromHtml("<u>click for help</u>"));
        postFilteringHelp.setOnClickListener(new OnClickListener() {
        	@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(NotificationEdit.this)
					.setCancelable(true)
					.setTitle("Post Filtering Options")
					.setPositiveButton("Close", null)
					.setMessage("Use the Post filtering options to further filter the results. You can:\n" +
							"\n" +
							"- combine title and body searches\n" +
							"\n" +
							"- use short terms, usually ignored by Craigslist, i.e. in 'iphone 4' 4 is usually skipped\n" +
							"\n" +
							"- negative queries in a category (search all Cars, but you don't want Ferrari in the title)\n" +
							"\n" +
							"NOTES: \n" +
							"- it's case sensitive, but we try to match different cases: 'car' will match: car Car CAR\n" +
							"\n" +
							"- no special characters are supported: no quotes, no dash, etc.\n" +
							"\n" +
							"- using these features may consume more battery, use with care\n"
							);
				builder.create().show();
			}
		});
        postFilteringWarning = (Button)findViewById(R.id.btn_notification_edit_post_filtering_warning);
        postFilteringWarning.setText(Html.fromHtml("<u>Post Filtering Warning - Read me!</u>"));
        postFilteringWarning.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(NotificationEdit.this)
					.setCancelable(true)
					.setTitle("Warning")
					.setPositiveButton("Close", null)
					.setMessage(warningMessage);
				builder.create().show();
			}
		});
                
        // The sub-options start disabled. In edit mode the setChecked on chkNotificationsEnabled
        // below enables them again through its listener when bar notifications are on.
        changeNotificationSubOptionsStatus(false);
        
        // A missing extra gives 0, so a plain launch is create mode. Any positive id, or the
        // special BYFILTER_ID, loads a stored row instead.
        long notificationId = getIntent().getLongExtra("notification_id", 0);
        if (notificationId <= 0 && notificationId != Notification.BYFILTER_ID) {
        	trackId = "create";
        	setTitle("Search Craigslist");
        	// In create mode the save-in-place button is hidden, which leaves save-as-new and
        	// search.
        	notification = new Notification();
        	isFirst = getIntent().getBooleanExtra("isFirst", false);
        	btnSaveEdit.setVisibility(View.GONE);
        	
        } else {
        	notification = SerialClone.clone(Notification.getById(notificationId, db));
        	
        	// If the load returns null, the activity shows a toast and ends before any further
        	// setup.
        	if (notification == null) {
        		Toast.makeText(this, "Error loading notification, please try later.", Toast.LENGTH_LONG).show();
        		finish();
        		return;
        	}
        	btnSearch.setVisibility(View.GONE);
        	
        	
        	// BYFILTER_ID rows take their query, category, regions, extras and filter flags from
        	// the intent extras instead of the stored row. A missing extras string becomes "", so
        	// oldCategoryExtras, copied from it below, is not null when startSaveThread calls
        	// equals on it.
        	if (notification.id == Notification.BYFILTER_ID) {
        		btnSaveEdit.setVisibility(View.GONE);
        		notification.name = getIntent().getStringExtra("name");
        		notification.category = getIntent().getStringExtra("category");
        		notification.setSerializedRegions(getIntent().getStringExtra("regions"));
        		notification.categoryExtras = getIntent().getStringExtra("categoryextras");
        		if (notification.categoryExtras == null) {
        			notification.categoryExtras = "";
        		}
        		notification.isFilterImagesEnabled = getIntent().getBooleanExtra("categoryimgfilter", false);
        		notification.isFilterTitleEnabled = getIntent().getBooleanExtra("categorytitlefilter", false);
        	} else {
        		// Only real saved searches get a Delete button.
        		btnDelete.setVisibility(View.VISIBLE);
        	}
        	
        	query.setText(notification.name);
        	label.setText(notification.label);
        	
        	chkFilterImages.setChecked(notification.isFilterImagesEnabled);
        	chkFilterTitle.setChecked(notification.isFilterTitleEnabled);
        	
        	setTitle("Edit Saved Search: " + notification.getDisplayName());
        	oldCategoryExtras = notification.categoryExtras;
        	
        	String s = notification.name;
        	if (s != null) {
        		// For example, "iphone 4" is encoded as "iphone+4", which keeps the tracking path
        		// to one segment per part.
        		s = URLEncoder.encode(s);
        	} else {
        		s = "null";
        	}
        	trackId = "edit/" + notification.category + "/" + s;
            
        	// These setChecked calls fire the listeners attached above. Those listeners write the
        	// same values back to the model and update which sub-options are enabled.
        	chkGlobalSettingsEnabled.setChecked(notification.isNotificationGlobalSettingsEnabled());
        	chkNotificationsEnabled.setChecked(notification.isBarNotificationEnabled());
        	chkVibrateEnabled.setChecked(notification.isVibrateEnabled());
        	chkBlinkEnabled.setChecked(notification.isBlinkLedEnabled());
        	chkSoundAlertEnabled.setChecked(notification.isSoundAlertEnabled());
        	
        	//Post filtering
        	if (notification.getNoTitleKeywords().length() > 0) {
        		findViewById(R.id.txt_notification_edit_not_title_label).setVisibility(View.VISIBLE);
        	}
        	if (notification.getNoBodyKeywords().length() > 0) {
        		findViewById(R.id.txt_notification_edit_not_body_label).setVisibility(View.VISIBLE);
        	}
        	if (notification.getInTitleKeywords().length() > 0) {
        		findViewById(R.id.txt_notification_edit_in_title_label).setVisibility(View.VISIBLE);
        	}
        	if (notification.getInBodyKeywords().length() > 0) {
        		findViewById(R.id.txt_notification_edit_in_body_label).setVisibility(View.VISIBLE);
        	}
        	notInTitle.setText(notification.getNoTitleKeywords());
        	notInBody.setText(notification.getNoBodyKeywords());
        	inTitle.setText(notification.getInTitleKeywords());
        	inBody.setText(notification.getInBodyKeywords());
        	// A loaded search that already post-filters shows the warning button at once.
        	if (notification.needsPostProcessing()) {
        		postProcessingAlertToShow = false;
        		postFilteringWarning.setVisibility(View.VISIBLE);
        	}
        }
        
        // This listener is attached only after the saved values are loaded, so the setChecked call
        // at load time does not open the ringtone picker. Checking the box turns the alert on and
        // opens the system picker with the stored sound preselected. The chosen URI comes back
        // through onActivityResult under request code 3835.
        chkSoundAlertEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    notification.setSoundAlert();
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Choose a notification sound for this search");
                    if(notification.getSoundAlertUri() != null){
                        intent.putExtra(
                                    RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                                    Uri.parse(notification.getSoundAlertUri())
                              );
                    }
                    NotificationEdit.this.startActivityForResult(intent, 3835);
                }else{
                    notification.setSoundAlertOff();
                }
                
            }
        });
        
        changeNotificationOptionsVisibility();
        disableOptionsIfItsUnpaidApp();
        
        
        prefRegions = Region.getRegionsFromPreference(allRegions, prefs);
        selRegions = notification.getRegions(allRegions);
        oldRegions = new ArrayList<Region>();
        // oldRegions is a separate list, so later changes to selRegions leave this snapshot
        // untouched.
        oldRegions.addAll(selRegions);
        
        // Sets the count on the region button. New searches show the preference region count and
        // saved ones show their own. For example, 3 preference regions and a saved search with 1
        // region gives "region (1)", while a count of 0 leaves the default caption.
        int regionsForThisNotification = prefRegions.size();
        if (notification.id > 0 || notification.id == Notification.BYFILTER_ID) {
        	regionsForThisNotification = selRegions.size();
        }
        
        boolean isRegionDialogShowing = false;
        // After recreation, the saved extras and region selection replace the values just loaded.
        // Regions are restored only when the extras key is present.
        if (savedInstanceState != null) {
        	String categoryExtras = savedInstanceState.getString("categoryExtras"),
        		oldCategoryExtras = savedInstanceState.getString("oldCategoryExtras"),
        		reg = savedInstanceState.getString("regions");
        	
        	if (categoryExtras != null) {
        		notification.categoryExtras = categoryExtras;
        		this.oldCategoryExtras = oldCategoryExtras;
        		selRegions = Region.getRegionsFromSerializedString(allRegions, reg);
        	}
        	
        	//first time
        	isFirst = savedInstanceState.getBoolean("isFirst", false);
        	
        	isRegionDialogShowing = savedInstanceState.getBoolean("isRegionDialogShowing", false);
        	
        	isMoreOptsOpen = savedInstanceState.getBoolean("isMoreOptsOpen", false);
        }
        
        int visibility = View.GONE;
        // The panel opens if it was open before recreation, if the search has a label, or if the
        // search uses its own alert settings, so those values are never hidden.
        if (isMoreOptsOpen || (notification.label != null && !"".equals(notification.label)) || !notification.isNotificationGlobalSettingsEnabled()) {
        	isMoreOptsOpen = true;
			visibility = View.VISIBLE;
        }
        
        findViewById(R.id.notification_edit_container_more_options).setVisibility(visibility);
        
        // First-run mode hides the direct search button and relabels save-as-new, since saving
        // ends on the results listing.
        if (isFirst) {
        	View ft = findViewById(R.id.notification_edit_first_time_help);
        	if (ft != null) ft.setVisibility(View.VISIBLE);
           	btnSearch.setVisibility(View.GONE);
           	btnSaveNew.setText("See Search Results");
           	btnSaveNew.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_menu_forward, 0);
        }
        
        //Set group+subgroup
        oldCategory = notification.category;
        // For a subcategory, the top spinner must show its parent, so topCategory becomes the
        // parent key when there is one.
        String topCategory = oldCategory;
        Category actual = Category.getCategory(oldCategory);
        if (actual != null && actual.father != null && !"".equals(actual.father)) {
        	topCategory = actual.father;
        }
        Iterator<String> keyIt = Category.getAllCategories().keySet().iterator();
        String key; int i = 0;
        int idxActual = -1;
        spnCategoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        spnCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Only categories without a parent are listed. i counts listed rows, so idxActual and
        // lastAbbreviationIdx are spinner positions, not positions in the full map. If no key
        // matches, idxActual stays -1.
        while (keyIt.hasNext()) {
        	key = keyIt.next();
        	Category c = Category.getCategory(key);
        	if (c.father != null && !"".equals(c.father)) continue;
        	
        	abbreviations.add(key);
        	spnCategoryAdapter.add(c.name);
        	if (key.equals(topCategory)) {
        		idxActual = i;
        		lastAbbreviationIdx = i;
        	}
        	i++;
        }
        
        spnCategory.setAdapter(spnCategoryAdapter);
        spnCategory.setSelection(idxActual);
        
        spnCategory.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int position,
					long arg3) {
				// The stored index filters out callbacks for the row already applied, so the
				// initial selection callback does not reset the category or its extras.
				if (lastAbbreviationIdx != position) {
					lastAbbreviationIdx = position;
					String abbreviation = abbreviations.get(position);
					// Choosing a top category sets the model to the parent key, which is the "all"
					// row of the rebuilt subcategory list. Extras are cleared only when the new
					// category has none.
					notification.category = abbreviation;
					populateSubCategory();
					
					ga.trackClick("category-" + abbreviation);
					ga.trackPopupView("category/" + abbreviation);
					
					if (!notification.getCategory().hasExtras()) {
						notification.categoryExtras = "";
					}
					configureExtrasButton();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        	
		});
        
        spnSubCategoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        spnSubCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSubCategory.setAdapter(spnSubCategoryAdapter);
        spnSubCategory.setOnItemSelectedListener(new OnItemSelectedListener() {
        	@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int position,
					long arg3) {
        		// Uses the same guard as the category spinner. populateSubCategory updates
        		// lastSubAbbreviationIdx before calling setSelection, so the callback that follows
        		// is ignored.
        		if (lastSubAbbreviationIdx != position) {
        			lastSubAbbreviationIdx = position;
        			
        			String subabbreviation = subabbreviations.get(position);
        			notification.category = subabbreviation;
        			
        			ga.trackClick("subcategory-" + subabbreviation);
        			ga.trackPopupView("category/" + notification.category + "/" + subabbreviation);
        		}
			}
        	
        	@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
        
        // Builds the subcategory list for the loaded category once at load; this first call also
        // fixes oldLastSubAbbreviationIdx.
        populateSubCategory();
        configureExtrasButton();
        
        btnRegions = (Button)findViewById(R.id.btn_notification_edit_category_region);
        if (regionsForThisNotification > 0) {
        	btnRegions.setText("region (" + regionsForThisNotification + ")");
        }
        btnRegions.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ga.trackClick("region");
				
				// The choice list is rebuilt on every open: preference regions first, then any
				// selected region missing from them, so regions added only to this search stay
				// visible.
				listRegionsToChooseFrom.clear();
				listRegionsToChooseFrom.addAll(prefRegions);
				
				//Need to show, if there are any extra, the remaining selected listRegionsToChooseFrom
				ArrayList<Region> mainRegions = null;
				// An empty selection means the search follows the preferences. It is seeded with
				// getUniqueRegions of prefRegions, so the dialog shows those rows checked.
				if (selRegions.size() < 1) {
					mainRegions = Region.getUniqueRegions(prefRegions);
					selRegions.addAll(mainRegions);
				} else {
					for (int i = 0; i < selRegions.size(); i++) {
						Region actual = selRegions.get(i);
						if (!listRegionsToChooseFrom.contains(actual)) {
							listRegionsToChooseFrom.add(actual);
						}
					}
				}
				
				regionAdapter = new RegionAdapter(NotificationEdit.this, android.R.layout.simple_list_item_multiple_choice, listRegionsToChooseFrom);
										
				//Build zip-code support
				zipRegions = new ZipRegions(NotificationEdit.this, ga, selRegions, allRegions, regionAdapter);
				// When the zip popup finishes, the regions it found join the selection and the
				// region dialog is shown again.
				zipRegions.listener = new ZipRegions.ZipRegionsListener() {
					@Override
					public void finished(List<Region> added) {
						if (added != null) {
							for (Region region : added) {
								selRegions.add(region);
							}
							regionAdapter.notifyDataSetChanged();
						}
						if (regionDialog != null) {
							regionDialog.show();
						}
					}
				};
				
				View vi = getLayoutInflater().inflate(R.layout.notification_edit_region, null);
				final ListView lv = (ListView)vi.findViewById(R.id.notification_edit_region);
				Button b = (Button)vi.findViewById(R.id.notification_edit_region_list_all);
				b.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// "All" selects every preference region and resets the list to just those
						// rows, which drops extra regions from the list.
						ga.trackClick("region-all");
						selRegions.clear();
						regionAdapter.clear();
						for (Region region : prefRegions) {
							selRegions.add(region);
							regionAdapter.add(region);
						}
						lv.refreshDrawableState();
					}
				});
				b = (Button)vi.findViewById(R.id.notification_edit_region_list_none);
				b.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// "None" keeps the preference rows listed but clears the selection.
						ga.trackClick("region-none");
						selRegions.clear();
						regionAdapter.clear();
						for (Region region : prefRegions) {
							regionAdapter.add(region);
						}
						lv.refreshDrawableState();
					}
				});
				b = (Button)vi.findViewById(R.id.notification_edit_region_list_add);
				b.setVisibility(View.VISIBLE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ga.trackClick("add-region");
						
						Intent it = new Intent(NotificationEdit.this, RegionEdit.class);
						// Passes the first listed region's preference id as the starting point, so
						// the list must hold at least one region. The result comes back under
						// request code 6667.
						it.putExtra("regionId", listRegionsToChooseFrom.get(0).getRegionIdForPreference());
						it.putExtra("saveCaption", "Add to search");
						it.putExtra("warningMessage", "This region will only be added to this search. In order to add regions to your global settings, go to: home \u00bb menu \u00bb preferences \u00bb region.");
						
						startActivityForResult(it, 6667);
					}
				});
				b = (Button)vi.findViewById(R.id.notification_edit_region_list_top);
				b.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Replaces both the selection and the list with a fixed set of thirteen
						// region keys looked up in allRegions.
						ga.trackClick("region-top");
						selRegions.clear();
						regionAdapter.clear();
						
						ArrayList<Region> toAdd = new ArrayList<Region>();
						Region.add(allRegions, toAdd, "sfbay");
						Region.add(allRegions, toAdd, "newyork");
						Region.add(allRegions, toAdd, "losangeles");
						Region.add(allRegions, toAdd, "seattle");
						Region.add(allRegions, toAdd, "washingtondc");
						Region.add(allRegions, toAdd, "chicago");
						Region.add(allRegions, toAdd, "sandiego");
						Region.add(allRegions, toAdd, "phoenix");
						Region.add(allRegions, toAdd, "boston");
						Region.add(allRegions, toAdd, "atlanta");
						Region.add(allRegions, toAdd, "portland");
						Region.add(allRegions, toAdd, "dallas");
						Region.add(allRegions, toAdd, "orangecounty");
						
						for (Region region : toAdd) {
							selRegions.add(region);
							regionAdapter.add(region);
						}
						regionAdapter.notifyDataSetChanged();
						lv.refreshDrawableState();
					}
				});
				
				lv.setAdapter(regionAdapter);
								
				AlertDialog.Builder builder = new AlertDialog.Builder(NotificationEdit.this)
					.setCancelable(true)
					.setTitle("Customize region")
					.setNeutralButton("Zip", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ga.trackClick("zip");
							zipRegions.openPopup();
						}
					})
					.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ga.trackClick("region-confirm");
							ArrayList<Region> updatedRegions;
							// There are three cases. An empty selection, or one with the same
							// elements as the preference regions, is stored as an empty list,
							// which means the search follows the preferences. Any other selection
							// is stored as it is. realRegions is the effective set used for the
							// count and for clearing.
							if (selRegions.size() < 1) {
								updatedRegions = new ArrayList<Region>(); 
							} else if (!Region.containsTheSameElements(selRegions, prefRegions)) {
								updatedRegions = selRegions;
							} else {
								updatedRegions = new ArrayList<Region>();
							}
							ArrayList<Region> realRegions = updatedRegions;
							if (realRegions.size() < 1) {
								realRegions = prefRegions;
							}
							// Example: preferences are {A, B} and the search was loaded with no
							// regions of its own, so oldRegions falls back to {A, B}. Confirming
							// {A, C} stores {A, C} and zeroes B's last-modified item and time.
							if (oldRegions.size() < 1) {
								oldRegions = prefRegions; 
							}
							//Clear last modified
							Region r;
							for (int j = 0; j < oldRegions.size(); j++) {
								r = oldRegions.get(j);

								if (!realRegions.contains(r)) {
									notification.setLastModifiedItem(r.getRegionIdForPreference(), 0);
									notification.setLastModifiedTime(r.getRegionIdForPreference(), 0);
								}
							}
							notification.setRegions(updatedRegions);
							// The button shows the effective count, for example "region (2)" after
							// confirming {A, C}.
							btnRegions.setText("region (" + realRegions.size() + ")");
						}

					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ga.trackClick("region-cancel");
							// Cancel puts back the search's regions as last confirmed, dropping
							// the changes made in the dialog.
							selRegions.clear();
							selRegions.addAll(notification.getRegions(allRegions));
						}
					})
					.setView(vi);
				regionDialog = builder.create();
				regionDialog.show();
			}
		});
        // Reopens the region dialog after recreation by replaying the button click, which rebuilds
        // the dialog from the restored selRegions.
        if (isRegionDialogShowing) {
        	btnRegions.performClick();
        }
        
        InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter from a key event hides the soft keyboard and consumes the event; other
				// editor actions fall through.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					mgr.hideSoftInputFromWindow(query.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});
        
        //Set enabled for the last time
        chkEnabled.setChecked(!notification.isPaused());
    }

    /**
     * The top alert options are enabled only when the search is enabled and the app is unlocked.
     * Vibrate, LED and sound are also enabled only when bar notifications are checked as well.
     * This method only ever enables those three; the bar notifications listener turns them off.
     */
    private void changeNotificationOptionsStatus(boolean value){
        boolean unlocked = value && Advertisement.isUnlocked(new CraigslistAdEventHandler(this, null, null));
    	
    	chkGlobalSettingsEnabled.setEnabled(unlocked);
        chkNotificationsEnabled.setEnabled(unlocked);
        
        if(unlocked && chkNotificationsEnabled.isChecked()){
            chkVibrateEnabled.setEnabled(unlocked);
            chkBlinkEnabled.setEnabled(unlocked);
            chkSoundAlertEnabled.setEnabled(unlocked);
        } 
    }
    
    /**
     * The per-search alert checkboxes are shown only while the global settings box is unchecked.
     * When the app is locked, disableOptionsIfItsUnpaidApp, which runs after this in onCreate,
     * makes them visible again.
     */
    private void changeNotificationOptionsVisibility(){
    	int visibility = View.GONE;
    	
    	if(!this.chkGlobalSettingsEnabled.isChecked()){
    		visibility = View.VISIBLE;
    	}
    	
    	this.chkNotificationsEnabled.setVisibility(visibility);
        this.chkVibrateEnabled.setVisibility(visibility);
        this.chkBlinkEnabled.setVisibility(visibility);
        this.chkSoundAlertEnabled.setVisibility(visibility);
    }
    
    private void changeNotificationSubOptionsStatus(boolean value){
    	chkVibrateEnabled.setEnabled(value);
        chkBlinkEnabled.setEnabled(value);
        chkSoundAlertEnabled.setEnabled(value);
    }
    
    /**
     * When the app is not unlocked, this shows the unlock banner with a store link and makes the
     * alert checkboxes visible but disabled. It also makes the label, keyword fields and time
     * limit unfocusable, so their values can't be edited.
     */
    private void disableOptionsIfItsUnpaidApp(){
        boolean isPaidApp = Advertisement.isUnlocked(new CraigslistAdEventHandler(this, null, null));
        if(!isPaidApp){
            LinearLayout helpForContributionApp = (LinearLayout)this.findViewById(R.id.notification_edit_msg_paid_version);
            helpForContributionApp.setVisibility(View.VISIBLE);
            ImageButton btn = (ImageButton)helpForContributionApp.findViewById(R.id.btn_notification_edit_contribution_app);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ga.trackClick("donate-paid-options");
                    ga.trackPageView("/edit/donate-paid-options");

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.example.craigsnotifica.android&" +
                            "referrer=utm_source%3Dcraigsnotifica%26utm_medium%3Dbanner%26utm_campaign%3Dcraigsnotifica_unlock%26utm_term%3Dremove_ads%26utm_content%3Dcraigsnotifica_remove_ads_menu"));
                    startActivity(intent);
                }
            });
            
            //disabled options
            this.chkNotificationsEnabled.setVisibility(View.VISIBLE);
            this.chkVibrateEnabled.setVisibility(View.VISIBLE);
            this.chkBlinkEnabled.setVisibility(View.VISIBLE);
            this.chkSoundAlertEnabled.setVisibility(View.VISIBLE);
            
            label.setFocusable(false);

            this.chkGlobalSettingsEnabled.setEnabled(false);
            this.chkNotificationsEnabled.setEnabled(false);
            this.chkVibrateEnabled.setEnabled(false);
            this.chkBlinkEnabled.setEnabled(false);
            this.chkSoundAlertEnabled.setEnabled(false);
            
            this.notInTitle.setFocusable(false);
            this.notInBody.setFocusable(false);
            this.inTitle.setFocusable(false);
            this.inBody.setFocusable(false);
            
            this.timeLimit.setFocusable(false);
        }
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A cancelled picker or region editor returns no data, so nothing changes.
    	if(data != null){
    	    if (requestCode == 6667) {
    	    	//Add a new region to be showed on the next list call
    	    	String serialized = data.getStringExtra("regionId");
    			// The added region's preference id is compared with each listed row to detect a
    			// repeat.
    			Region result = Region.getRegionFromSerializedString(allRegions, serialized);
    			
    			ga.trackClick("added");
    			
    			//Check if it's already part of the list
    			boolean isRepeat = false;
    			for (Region region : listRegionsToChooseFrom) {
    				if (region.getRegionIdForPreference().equals(serialized)) {
    					isRepeat = true;
    					break;
    				} else if (region.regionId.equals(result.regionId) && region.subRegionId == null) {
    					if (selRegions.contains(region)) {
    						Toast.makeText(this, "Disabled Top level region '" + region.regionName + "'.", Toast.LENGTH_LONG).show();
    						selRegions.remove(region);
    					}
    				}
    			}

    	    	// A new region goes into the selection and, if the dialog has been built, into its
    	    	// list.
    	    	if (!isRepeat) {
    	    		selRegions.add(result);
    	    		if (regionAdapter != null) {
    	    			regionAdapter.add(result);
    	    		}
    	    	}
    	    } else if (requestCode == 3835) {
    	    	// the uri can be null
    	    	Parcelable uri = data.getExtras().getParcelable(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
    	    	// A null picked URI leaves the stored sound unchanged.
    	    	if (uri != null) {
    	    		notification.setSoundAlertUri(uri.toString());
    	    	}
    	    }
    	}
    }
        
    @Override
    protected void onResume() {
    	// Reports the page each time the screen comes to the front, using the create or edit path
    	// set in onCreate.
    	ga.trackPopupView("view/" + trackId);
        super.onResume();
    }
    @Override
    protected void onDestroy() {
    	NotificationSQLiteHelper.close(db);
    	ga.destroy();
    	
    	// Dialogs owned by this activity are dismissed here, so none stays open after its window
    	// is destroyed.
    	if (regionDialog != null && regionDialog.isShowing()) {
    		regionDialog.dismiss();
    	}
    	if (zipRegions != null) {
    		zipRegions.destroy();
    	}
    	hidePleaseWaitDialog();
    	super.onDestroy();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    	// These keys match the reads in onCreate. isRegionDialogShowing is written only once the
    	// region dialog has been built.
    	if (notification != null) {
	        outState.putString("categoryExtras", notification.categoryExtras);
	        outState.putString("oldCategoryExtras", this.oldCategoryExtras);
	        outState.putString("regions", Region.getSerializedStringFromRegions(selRegions));

	        //first time
	        outState.putBoolean("isFirst", this.isFirst);
	        
	        if (this.regionDialog != null) {
	        	outState.putBoolean("isRegionDialogShowing", this.regionDialog.isShowing());
	        }
    	}
        
        outState.putBoolean("isMoreOptsOpen", isMoreOptsOpen);
        	
        super.onSaveInstanceState(outState);
    }

    private final OnClickListener onCategoryExtras = new OnClickListener() {
    	public void onClick(View v) {
    		ga.trackClick("extras");
    		openExtras();
    	}
    };

    /**
     * The caption comes from the category for the current extras, and the button is hidden for
     * categories without extras.
     */
    private void configureExtrasButton() {
    	Category category = this.notification.getCategory();
    	btnCategoryExtras.setText(category.getExtrasCaption(notification));
    	
    	if (category.hasExtras()) {
    		btnCategoryExtras.setVisibility(View.VISIBLE);
    	} else {
    		btnCategoryExtras.setVisibility(View.GONE);
    	}
    }
    

    /**
     * Rebuilds the subcategory spinner for the parent of notification.category. Position 0 is "all
     * <parent>" and the children follow in map order. Example: a parent with children X, Y and Z,
     * and Y as the current category, gives selectedPosition 2 and i 4, so the spinner is shown. A
     * parent with no children leaves i at 1 and hides the spinner.
     */
    private void populateSubCategory() {
    	String father = notification.category;
    	Category category = Category.getCategory(father);
    	if (category.father != null && !"".equals(category.father)) {
    		father = category.father;
    	}
    	Category fatherCategory = Category.getCategory(father);

        spnSubCategoryAdapter.clear();
        subabbreviations.clear();
        
        //The first element
    	subabbreviations.add(fatherCategory.abbreviation);
        spnSubCategoryAdapter.add("all " + fatherCategory.name);
        

    	int i = 1, selectedPosition = 0;
    	
    	for (Category actual : Category.getAllCategories().values()) {
    		if (father.equals(actual.father)) {
    			if (actual.abbreviation.equals(category.abbreviation)) {
    				selectedPosition = i;
    			}
    			subabbreviations.add(actual.abbreviation);
    			spnSubCategoryAdapter.add(actual.name);
    			i++;
    		}
    	}
    	
    	// Set before setSelection, so the listener's guard ignores the callback this selection
    	// triggers.
    	lastSubAbbreviationIdx = selectedPosition;
    	// Only the first call records the loaded position, which gives startSaveThread a baseline
    	// for spotting a subcategory change.
    	if (oldLastSubAbbreviationIdx == -1) {
    		oldLastSubAbbreviationIdx = selectedPosition;
    	}
    	
    	spnSubCategory.setSelection(selectedPosition);
    	
    	if (i < 2) {
    		spnSubCategory.setVisibility(View.GONE);
    	} else {
    		spnSubCategory.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * The category draws its own extras form from the notification, and the form is wrapped in a
     * white layout with 5dp padding. On confirm, the category reads the form back into the model
     * and the button caption is refreshed; cancel leaves the model as it was.
     */
    private void openExtras() {
    	final Category category = notification.getCategory();
    	View vi = category.drawEdit(getLayoutInflater(), notification);
    	
    	String title = String.format(getString(R.string.notification_edit_category_extra), category.name);
    	
    	int p;
        LinearLayout ll = new LinearLayout(this);
        p = ImageHelper.dipToPixel(this, 5);
        ll.setBackgroundColor(Color.WHITE);
        ll.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        ll.setLayoutParams(lp);
        lp.weight = 1;
        ll.addView(vi, lp);

    	AlertDialog.Builder builder = new AlertDialog.Builder(this)
    	.setCancelable(true)
    	.setTitle(title)
    	.setPositiveButton("confirm", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			ga.trackClick("extras-confirm");
    			category.save(vi, notification);
    			configureExtrasButton();
    		}
    	})
    	.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			ga.trackClick("extras-cancel");
    		}
    	});
    	builder.setView(ll);
    	AlertDialog di = builder.create();
    	di.show();
    }

    private final OnClickListener onSearchClick = new OnClickListener() {
    	public void onClick(View v) {
    		ga.trackClick("search");
    		// Copies the form into the model without saving, opens the listing for the working
    		// region selection, then closes the editor.
    		processNotification();
    		
    		BrowserHelper.openHTMLListing(NotificationEdit.this, prefs, notification, selRegions);
    		finish();
    	}
    };

    private final OnClickListener onSaveClick = new OnClickListener() {
    	public void onClick(View v) {
    		ga.trackClick("save");
    		// With false the loaded id is kept, so an existing search is updated or rebuilt;
    		// saveClick(true) always inserts a new row.
    		saveClick(false);
    	}
    };
    
    private final OnClickListener onSaveNewClick = new OnClickListener() {
    	public void onClick(View v) {
    		ga.trackClick("save-new");
    		saveClick(true);
    	}
    };
    private final OnClickListener onDeleteClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ga.trackClick("delete");
			
			new AlertDialog.Builder(NotificationEdit.this)
				.setCancelable(true)
				.setTitle("Confirm deletion of this notification?")
				.setPositiveButton("yes", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Announces are deleted first, then the row; DELETE_RESULT tells the
						// caller the search is gone.
						notification.deleteAllAnnounces(db);
						notification.delete(db);

						//Back to listing.
						setResult(DELETE_RESULT);
						finish();
						
						return;
					}
					
				})
				.setNegativeButton("no", null)
				.create().show();
		}

	};
    
	protected void saveClick(boolean isNew) {
		// Asks for confirmation before saving an enabled search with a blank query that spans more
		// than one region; otherwise the save starts directly.
		if ("".equals(query.getText().toString()) && chkEnabled.isChecked() 
				&& selRegions.size() > 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(NotificationEdit.this)
			.setTitle("Are you sure? Warning!!")
			.setMessage("You are attempting to create a search that selfupdate on a root category without using query filters. \nThis may consume many big lots of resources. Please use keywords to decrease the number of data to download.")
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ga.trackClick("save-warning-blank-cancel");
				}

			}).setPositiveButton("Continue Anyway", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ga.trackClick("save-warning-blank-continue");
					startSaveThread(isNew);
				}
			});
			builder.create().show();

		} else {
			startSaveThread(isNew);
		}
	}

	/**
	 * Copies every form field into the model, overwriting whatever the checkbox listeners set. It
	 * runs before a direct search and inside the save thread.
	 */
	protected void processNotification() {
		String name = query.getText().toString();
		// The query is stored lowercased and trimmed, and the broken-bar character is turned into
		// an ASCII pipe. The change test in startSaveThread compares against this same
		// form.
		notification.name = name.toLowerCase().trim().replace("\u00a6", "|");
		notification.isFilterImagesEnabled = chkFilterImages.isChecked();
		notification.isFilterTitleEnabled = chkFilterTitle.isChecked();
		notification.setNotTitleKeywords(notInTitle.getText().toString().trim());
		notification.setNotBodyKeywords(notInBody.getText().toString().trim());
		
		notification.setInTitleKeywords(inTitle.getText().toString().trim());
		notification.setInBodyKeywords(inBody.getText().toString().trim());
		
        if(this.chkNotificationsEnabled.isChecked()){
            notification.setEnableBarNotification();
        }else{
        	notification.setDisableBarNotification();
        }
        
        if(this.chkVibrateEnabled.isChecked()){
            notification.setVibrate();
        }else{
            notification.setVibrateOff();
        }
        
        if(this.chkBlinkEnabled.isChecked()){
            notification.setBlinkLed();
        }else{
            notification.setBlinkLedOff();
        }
        
        if(this.chkSoundAlertEnabled.isChecked()){
            notification.setSoundAlert();
        }else{
            notification.setSoundAlertOff();
        }
        
        // The enabled checkbox is the inverse of the paused flag.
        if(!this.chkEnabled.isChecked()){
            notification.setPaused();
        }else{
            notification.setUnpaused();
        }
	}

    protected void startSaveThread(final boolean isNew) {
    	showPleaseWaitDialog("Saving", "Saving search, please wait..");
	    
	    new Thread(new Runnable() {

	    	@Override
	    	public void run() {
	    		// Runs off the UI thread and reads the widgets directly.
	    		String name = query.getText().toString();
	    		if (name != null) {

	    			//Test if anything changed
	    			boolean isAnythingChanged = !(name.toLowerCase().trim().replace("\u00a6", "|").equals(notification.name) && oldCategory.equals(notification.category)
	    					&& notification.isFilterImagesEnabled == chkFilterImages.isChecked()
	    					&& notification.isFilterTitleEnabled == chkFilterTitle.isChecked()
	    					&& oldCategoryExtras.equals(notification.categoryExtras)
	    					&& oldLastSubAbbreviationIdx == lastSubAbbreviationIdx
	    					&& notification.getNoTitleKeywords().equals(notInTitle.getText().toString().trim())
	    					&& notification.getNoBodyKeywords().equals(notInBody.getText().toString().trim())
	    					&& notification.getInTitleKeywords().equals(inTitle.getText().toString().trim())
	    					&& notification.getInBodyKeywords().equals(inBody.getText().toString().trim()));

	    			if (isNew) {
	    				// Saving as new clears the id, so the insert branch below is taken even
	    				// for a loaded search.
	    				notification.id = 0;
	    			}

	    			processNotification();

	    			String searchLabel = label.getText().toString();
	    			notification.label = searchLabel;

	    			db = NotificationSQLiteHelper.getWritableDb(getApplication());

	    			// A changed saved search has its last-modified times reset, its row deleted,
	    			// and is saved again with no unread count. An unchanged one runs
	    			// deleteAllNonRegionAnnounces, is updated in place, and then the shared
	    			// Notification cache is cleared.
	    			if (notification.id > 0) {
	    				if (isAnythingChanged) {
	    					notification.resetLastModifiedTimes();
	    					long oldId = notification.id;
	    					notification.delete(db);

	    					notification.notReadCount = 0;
	    					long id = notification.save(db);

	    					// Both the new and the old id go to BatchCheckedService, in that order, because after
	    					// the delete and save the id may differ from the old one.
	    					HashSet<Long> ids = new LinkedHashSet<Long>();
	    					ids.add(id);
	    					ids.add(oldId);
	    					BatchCheckedService.execute(NotificationEdit.this, null, ids, BatchCheckedService.NOTIFICATION_CLEAN_AFTER_EDIT);
	    					// Tells the caller to refresh its list, as after a delete.
	    					setResult(DELETE_RESULT);
	    				} else {
	    					notification.deleteAllNonRegionAnnounces(NotificationEdit.this, db, allRegions);
	    					notification.update(db);

	    					Notification.cache.clear();
	    				}
	    			} else {
	    				notification.save(db);

	    			}

	    			NotificationSQLiteHelper.close(db);

	    			// The editor closes first; the announce listing then opens for the model's id
	    			// and is told whether this was the first run.
	    			finish();

	    			//Show announces right after
	    			Intent i = new Intent(NotificationEdit.this, AnnounceListing.class);
	    			
	    			i.putExtra("notification_id", notification.id);
	    			i.putExtra("isFromNotificationEdit", true);
	    			i.putExtra("isFirst", isFirst);
	    			startActivity(i);
	    		} else {
	    			runOnUiThread(new Runnable() {
	    				public void run() {
	    					Toast.makeText(NotificationEdit.this, getString(R.string.empty_search_query), Toast.LENGTH_LONG).show();
	    				}
	    			});
	    		}
	    	} //end run

	    	
	    }).start();
	}
    
    public void openHelpPopup() {
    	ga.trackPopupView("help");
    	
    	// The help text is HTML read from the help_search.txt asset.
    	String message = AssetsHelper.getStringFromAssets(this, "help_search.txt");
    	AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Be the first!")
    		.setMessage(Html.fromHtml(message)).create();
    	dialog.show();
    }
    
    //Opens the editor, waiting first for a running resync to finish
    public static ProgressDialog openNotificationEdit(final Activity activity, final long notificationId) {
    	// Returns null when no resync is running and the editor opens at once. Otherwise it
    	// returns the wait dialog so the caller can dismiss it.
    	ProgressDialog pleaseWaitDialog = null;
    	if (!ResyncService.IS_RUNNING) {
    		openNotificationEditNow(activity, notificationId);
    	} else {
    		pleaseWaitDialog = ProgressDialog.show(activity, "", "Please, wait while the listing finish to download. Press back to cancel the download.", true, true, new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Pressing back cancels the resync through the shared flag and opens the
					// editor straight away.
					ResyncService.IS_CANCELED = true;
					openNotificationEditNow(activity, notificationId);
				}
			});
    		pleaseWaitDialog.show();
    		
    		//Wait until it finishes, that could be quite soon.
    		final ProgressDialog pwd = pleaseWaitDialog;
    		
    		new Thread(new Runnable(){

				@Override
				public void run() {
					int max = 0;
					try {
		    			// Polls once a second while the resync runs and the dialog is still
		    			// showing, and gives up after just over two minutes (the check trips at
		    			// 121000 ms). The editor opens only if the dialog is still showing, so a
		    			// cancel that already opened it is not repeated.
		    			while (ResyncService.IS_RUNNING && pwd.isShowing()) {
		    				Thread.sleep(1000);
		    				max += 1000;
		    				
		    				Dbg.debug("Sleep " + max);
		    				
		    				if (max > 120000) {
		    					break;
		    				}
		    			}
		    			
		    			if (pwd.isShowing()) {
		    				openNotificationEditNow(activity, notificationId);
		    			}
    				} catch (Exception e) {
    					Log.e("craigsnotifica", "Error waiting..", e);
    				}
				}
			}).start();
    	}
    	return pleaseWaitDialog;
    }
    public static void openNotificationEditNow(Activity activity, long notificationId) {
    	Intent i = new Intent(activity, NotificationEdit.class);
    	
		// Only positive ids are passed, and those screens open for a result under DELETE_RESULT.
		// Any other value opens create mode with no extra.
		if (notificationId > 0) {
			i.putExtra("notification_id", notificationId);
			activity.startActivityForResult(i, DELETE_RESULT);
		} else {
			activity.startActivity(i);
		}
    }
    public void showPleaseWaitDialog(String title, String message) {
    	// The indeterminate dialog is kept so hidePleaseWaitDialog and onDestroy can dismiss it.
    	pleaseWaitDialog = ProgressDialog.show(this, title, message, true);
	    pleaseWaitDialog.show();
    }
    public void hidePleaseWaitDialog() {
    	if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
		    pleaseWaitDialog.dismiss();
    	}
    }
	
	class RegionAdapter extends ArrayAdapter<Region> {

		public RegionAdapter(Context context, int textViewResourceId, List<Region> objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
	         RegionWrapper wrapper;
	         // Rows are inflated as multiple-choice items, and each keeps its RegionWrapper in the
	         // view tag for reuse.
	         if (view == null) {
	             view = getLayoutInflater().inflate(android.R.layout.simple_list_item_multiple_choice, null);
	             view.setBackgroundResource(R.drawable.default_row_selector);
	             
	             wrapper = new RegionWrapper(view);
	             view.setTag(wrapper);
	         } else {
	        	 wrapper = (RegionWrapper)view.getTag();
	         }
	         Region r = getItem(position);
	         wrapper.populateFrom(r);

	         return view;
		}
	}
	class RegionWrapper {
		CheckedTextView chk;
		public RegionWrapper(View father) {
			// Styles the platform's text1 checked row once, when the view is first inflated.
			chk = (CheckedTextView)father.findViewById(android.R.id.text1);
			chk.setTextColor(Color.BLACK);
			chk.setPadding(5, 0, 5, 0);
			chk.setTextSize(15);
		}
		public void populateFrom(final Region r) {
			chk.setText(r.getCaption());
			// The check state comes from selRegions, not from the ListView, so rows match the
			// shared selection after All, None or Top and when views are recycled. A click toggles
			// membership based on the box's current state, then flips the box.
			chk.setChecked(selRegions.contains(r));
			chk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (chk.isChecked()) {
						ga.trackClick("region-uncheck");
						selRegions.remove(r);
					} else {
						ga.trackClick("region-check");
						selRegions.add(r);
					}
					chk.setChecked(!chk.isChecked());
				}
			});
		}
	}
}
