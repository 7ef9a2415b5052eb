/*
 * Shows the app's settings screen from R.xml.preferences and wires up its entries. Every shared
 * preference change is reported through the GAHelper tracker. The region entry opens RegionList,
 * and the templates entry hands the stored templates string to TemplateList and saves what comes
 * back. Two confirm dialogs start BatchCheckedService to save or load the backup file on external
 * storage. The tracker and prefs are set once in onCreate and shared by all the listeners, and the
 * tracker is resumed in onResume and released in onDestroy.
 */
package com.sellevik.craigslist.notification.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.widget.Toast;

import com.sellevik.android.helper.GAHelper;
import com.sellevik.android.helper.SharedPreferencesCompat;
import com.sellevik.craigslist.notification.android.service.BatchCheckedService;
import com.sellevik.craigslist.notification.android.utils.SDHandler;

import java.io.File;

public class PreferencesEdit extends PreferenceActivity {
	/**
	 * Created in onCreate with the "preferences" screen name; every click and change listener
	 * reports through it.
	 */
	GAHelper ga;
	
	/**
	 * Holds the most recent confirm dialog; each backup click builds a new one and overwrites this
	 * field.
	 */
	AlertDialog di;
	/**
	 * Default shared preferences, assigned in onCreate; the templates click and onActivityResult
	 * read and write the "templates" key here.
	 */
	SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content is added, so it comes ahead of
		// super.onCreate and addPreferencesFromResource.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		ga = new GAHelper(this, "preferences");
		addPreferencesFromResource(R.xml.preferences);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// A change to any key is tracked under that key, e.g. saving templates in onActivityResult
		// is reported as "key-templates".
		prefs.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				ga.trackClick("key-" + key);
			}
		});
		
		PreferenceScreen ps = this.getPreferenceScreen();
		
		// The casts expect "region", "templates" and "storage.backup.restore" to be
		// PreferenceScreen entries in the XML; a missing key yields null and the next call throws.
		PreferenceScreen region = (PreferenceScreen) ps.findPreference("region");
        region.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(PreferencesEdit.this, RegionList.class);
		        startActivity(i);
		        
				// Returning false leaves the click unconsumed, so the preference's default click
				// handling still runs.
				return false;
			}
		});
        
        PreferenceScreen templatingEmail = (PreferenceScreen) ps.findPreference("templates");
        templatingEmail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The empty string is the default when no templates have been saved yet.
				String strTemplates = prefs.getString("templates", "");
				Intent i = new Intent(PreferencesEdit.this, TemplateList.class);
				
				i.putExtra("templates", strTemplates);
				// TemplateList.RESULT_CODE is also the value that onActivityResult checks for, so
				// the two must stay equal.
				startActivityForResult(i, TemplateList.RESULT_CODE);
				
				return false;
			}
		});
        
        // Final so the save dialog's Yes handler can re-enable this entry after starting a backup.
        final PreferenceScreen backupRestore = (PreferenceScreen) ps.findPreference("storage.backup.restore");
        backupRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				ga.trackClick("backup-restore");
				di = new AlertDialog.Builder(PreferencesEdit.this)
					.setTitle("Are you sure?")
					.setMessage("Restoring the backup searches in your SDCard will cause the searches to be duplicated if you already have them.")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ga.trackClick("backup-restore-yes");
							
							if(SDHandler.isExternalStorageAvailable() == false && SDHandler.isExternalStorageReadOnly() == false) {
								// The dialog callback already runs on the UI thread, so
								// runOnUiThread runs the toast at once.
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getApplicationContext(), "Failed! Your SDCard wasn't available.", Toast.LENGTH_LONG).show();
									}
								});
							} else {
								// Restore passes NOTIFICATION_LOAD with no other arguments;
								// nothing here checks for existing searches, which is why the
								// dialog warns about duplicates.
								BatchCheckedService.execute(getApplicationContext(), null, null, BatchCheckedService.NOTIFICATION_LOAD);
							}
						}

					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ga.trackClick("backup-restore-cancel");
						}
					}).create();
				
				di.show();				
				return false;
			}
		});
        
        // disable the Restore option if the file was not found in your SDCard
        File backup = new File(SDHandler.getExternalStorageDir(), BatchCheckedService.NOTIFICATIONS_SD_FILE_NAME);
        // Checked only in onCreate; a backup written later is reflected only by the save handler's
        // setEnabled(true) or when the screen is created again.
        if(backup.exists() == false) {
        	backupRestore.setEnabled(false);
        }
        
        ps.findPreference("storage.backup.save").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				ga.trackClick("backup-save");
				di = new AlertDialog.Builder(PreferencesEdit.this)
					.setTitle("Are you sure?")
					.setMessage("Backup of the saved searches will destroy the previous backup.")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ga.trackClick("backup-save-yes");
							
							if(SDHandler.isExternalStorageAvailable()) {
								BatchCheckedService.execute(getApplicationContext(), null, null, BatchCheckedService.NOTIFICATION_SAVE);
								// Enables restore as soon as the save is started, without checking
								// for the backup file.
								backupRestore.setEnabled(true);
							} else {
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getApplicationContext(), "Failed! Your SDCard was not available.", Toast.LENGTH_LONG).show();
									}
								});
							}
						}

					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ga.trackClick("backup-save-cancel");
						}
					}).create();
				
				di.show();				
				return false;
			}
		});
	}
	
	@Override
    protected void onResume() {
        // Tells the tracker the screen is visible again; paired with ga.destroy in onDestroy.
        ga.onResume();
        super.onResume();
    }
	
	@Override
    protected void onDestroy() {
        // Releases the tracker created in onCreate; a new one is made only on the next onCreate.
        ga.destroy();
        super.onDestroy();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code, not the request code, is compared against TemplateList.RESULT_CODE,
		// so the edited templates are stored only when TemplateList finishes with that result
		// and returns data; any other outcome goes to the default handling.
		if(resultCode == TemplateList.RESULT_CODE && data != null) {
			String serialized = data.getStringExtra("templates");
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("templates", serialized);
			// Stores the returned string under "templates", replacing the old value, which fires
			// the change listener registered in onCreate.
			SharedPreferencesCompat.apply(edit);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
