/*
 * Shows the user's region list, lets them add, edit, delete or zip-add regions, and applies the
 * changes when the screen is destroyed. The `regions` list is passed to the adapter, so adapter
 * add/remove calls change the same list that `save` and `updateAll` later read. Add and edit go
 * through `RegionEdit` with request codes 6667 and 6668, and their results come back in
 * `onActivityResult`. Any change sets `isSomethingChanged`. `onDestroy` then writes the ids to
 * preferences and updates every stored notification that has no regions of its own.
 */
package com.sellevik.craigslist.notification.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellevik.android.helper.GAHelper;
import com.sellevik.android.helper.SharedPreferencesCompat;
import com.sellevik.craigslist.notification.android.db.NotificationSQLiteHelper;
import com.sellevik.craigslist.notification.android.models.Notification;
import com.sellevik.craigslist.notification.android.models.Region;
import com.sellevik.craigslist.notification.android.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RegionList extends Activity {

	PreferencesHelper prefs;
	/**
	 * Live list shown by `adapter`; it is the same list instance, so changes through either one
	 * are seen by both.
	 */
	ArrayList<Region> regions;
	/**
	 * Full set of known regions, used to turn serialized ids back into `Region` objects.
	 */
	ArrayList<Region> regionsCache;
	ListView lvRegionList;
	ArrayAdapter<Region> adapter;
	Button btnAdd;
	Button btnZip;
	Button btnClose;
	AlertDialog dialog;
	/**
	 * Region currently opened in the editor; kept across recreation through `onSaveInstanceState`.
	 */
	Region editRegion;
	GAHelper ga;
	ZipRegions zipRegions;
	/**
	 * Snapshot of the regions as they were on open; `updateAll` compares against it to find
	 * regions that were removed.
	 */
	ArrayList<Region> oldRegions = new ArrayList<Region>();
	/**
	 * Set by every mutating action; without it, `onDestroy` skips both `save` and `updateAll`.
	 */
	boolean isSomethingChanged = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ga = new GAHelper(this, "region-list");
		setTitle("My region list");
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.region_list);
		setProgressBarIndeterminateVisibility(false);
		prefs = new PreferencesHelper(this);
		regionsCache = Region.getRegions();
		// Resolves the saved preference ids against the cache, then copies the result into
		// `oldRegions` before any edit can happen.
		regions = Region.getRegionsFromPreference(regionsCache, prefs);
		oldRegions.addAll(regions);
		// Restores which region was being edited when the activity was recreated, matched by its
		// preference id.
		if (savedInstanceState != null) {
			String editRegionPref = savedInstanceState.getString("editRegion");
			if (editRegionPref != null) {
				editRegion = Region.getRegion(regions, editRegionPref);
			}
		}
		
		boolean isFirst = false;
		// A true "isFirst" extra makes the screen open the editor on the first region straight
		// away (see below).
		if (getIntent() != null && getIntent().getExtras() != null) {
			isFirst = getIntent().getExtras().getBoolean("isFirst", false);
		}

		btnAdd = (Button) this.findViewById(R.id.region_list_btn_add);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ga.trackClick("add");
				Intent it = new Intent(RegionList.this, RegionEdit.class);
				// The editor is seeded with the first region's id; its result comes back under
				// request code 6667 and is handled as an addition.
				it.putExtra("regionId", regions.get(0).getRegionIdForPreference());
				startActivityForResult(it, 6667);
			}
		});

		btnZip = (Button) this.findViewById(R.id.region_list_btn_zip);
		btnZip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zipRegions.openPopup();
			}
		});

		btnClose = (Button) this.findViewById(R.id.region_list_btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ga.trackClick("close");
				finish();
			}
		});

		lvRegionList = (ListView) findViewById(R.id.region_list);
		adapter = new RegionAdapter(this, R.layout.region_list_row, regions);
		lvRegionList.setAdapter(adapter);
		lvRegionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long pos) {
				ga.trackClick("list-item");
				// Uses the row id as the index; with `ArrayAdapter` the row id equals the
				// position, so this picks the tapped region.
				editRegion = regions.get((int)pos);
				Intent it = new Intent(RegionList.this, RegionEdit.class);
				it.putExtra("regionId", editRegion.getRegionIdForPreference());
				startActivityForResult(it, 6668);
			}
		});

		lvRegionList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long idx) {
				final Region toDelete = regions.get((int)idx);

				ga.trackClick("long-delete");

				// Deletion is offered only while more than one region remains, so the list never
				// becomes empty.
				if (adapter.getCount() > 1) {
					dialog = new AlertDialog.Builder(RegionList.this)
						.setCancelable(true)
						.setTitle("Remove selected region?")
						.setPositiveButton("confirm", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ga.trackClick("long-delete-confirm");
								isSomethingChanged = true;
								// Removing through the adapter also removes from `regions`,
								// because both refer to one list.
								adapter.remove(toDelete);
							}
						})
						.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ga.trackClick("long-delete-cancel");
							}
						})
						.create();
					dialog.show();
				} else {
					Toast.makeText(RegionList.this, "It's mandatory to have at least one region", Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});

		// On first launch the editor opens on region 0 under the edit code 6668, so its result
		// replaces that region; a recreated screen does not open it again.
		if (isFirst && savedInstanceState == null) {
			ga.trackClick("first");
			editRegion = regions.get(0);
			Intent it = new Intent(RegionList.this, RegionEdit.class);
			it.putExtra("regionId", editRegion.getRegionIdForPreference());
			startActivityForResult(it, 6668);
		}
		
		// `ZipRegions` gets the same list and adapter and adds regions through them; the listener
		// only marks a change when it added at least one.
		zipRegions = new ZipRegions(this, ga, regions, regionsCache, adapter);
		zipRegions.listener = new ZipRegions.ZipRegionsListener() {
			@Override
			public void finished(List<Region> added) {
				if (added != null && added.size() > 0) {
					isSomethingChanged = true;
				}
			}
		};
		
		Toast.makeText(this, "Tap to edit and long tap to delete.", Toast.LENGTH_LONG).show();
	}


	@Override
	protected void onDestroy() {
		// Writes preferences first, then reconciles notifications; both read the in-memory
		// `regions` list.
		if (isSomethingChanged) {
			save();
			updateAll();
		}
		ga.destroy();
		zipRegions.destroy();
		super.onDestroy();
	}


	@Override
	protected void onResume() {
		ga.onResume();
		super.onResume();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (editRegion != null) {
			// Stores the region id rather than the object, so `onCreate` can look it up again in
			// the rebuilt list.
			outState.putString("editRegion", editRegion.getRegionIdForPreference());
		}
		super.onSaveInstanceState(outState);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled editor returns no data, so nothing changes. Otherwise "regionId" holds the
		// chosen region's serialized id.
		if (data != null) {
			String serialized = data.getStringExtra("regionId");
			Region result = Region.getRegionFromSerializedString(regionsCache, serialized);
			
			if (requestCode == 6667) {
				ga.trackClick("added");
				// Linear scan by preference id. An id that is already listed is ignored, so the
				// list never holds it twice.
				Iterator<Region> it = regions.iterator();
				boolean isRepeat = false;
				while (it.hasNext()) {
					Region r = it.next();
					if (r.getRegionIdForPreference().equals(serialized)) {
						isRepeat = true;
						break;
					}
				}
				if (!isRepeat) {
					isSomethingChanged = true;
					adapter.add(result);
				}
			} else if (requestCode == 6668){
				ga.trackClick("edited");
				// "startRegion" is the id the editor opened with; it finds the entry to replace in
				// the current list.
				String sr = data.getStringExtra("startRegion");
				editRegion = Region.getRegionFromSerializedString(regions, sr);
				Log.i("craigsnotifica", "replacing " + sr + " with " + serialized + " on " + editRegion);
				// Acts only when the chosen region differs from the original id. For example,
				// editing A to B removes A and appends B.
				if (result != null && !editRegion.getRegionIdForPreference().equals(result.getRegionIdForPreference())) {
					isSomethingChanged = true;
					regions.remove(editRegion);
					adapter.remove(editRegion);
					if (!regions.contains(result)) {
						regions.remove(result);
						adapter.remove(result);
						adapter.add(result);
					}
				}
			}
		}
	}


	public void save() {
		// Nothing is written for an empty list. Ids are joined with "#", so regions A and B are
		// stored as "A#B".
		if (regions != null && regions.size() >= 1) {
			SharedPreferences.Editor edit = prefs.edit();
			StringBuffer sb = new StringBuffer();
			for (Region r : regions) {
				if (sb.length() > 0) {
					sb.append("#");
				}
				sb.append(r.getRegionIdForPreference());
			}
			edit.putString("region_id", sb.toString());
			SharedPreferencesCompat.apply(edit);
		}
	}


	/**
	 * Walks every stored notification, reloading each by the id in cursor column 0, and changes
	 * only those that use no region list of their own.
	 */
	public void updateAll() {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = NotificationSQLiteHelper.getWritableDb(getApplication());
			c = Notification.getAll(db);
			c.moveToFirst();
			Notification n = null;
			while (!c.isAfterLast()) {
				n = Notification.getById(c.getLong(0), db);
				ArrayList<Region> nRegions = n.getRegions(regionsCache);
				
				// For such a notification, it drops announcements from regions outside the new
				// list. It also zeroes the last-modified item and time of each region in
				// `oldRegions` that is no longer present.
				if (nRegions.size() < 1) {
					n.deleteAllNonRegionAnnounces(this, db, regionsCache, regions);
					Region r = null;
					for (int j = 0; j < oldRegions.size(); j++) {
						r = oldRegions.get(j);
						if (!regions.contains(r)) {
							n.setLastModifiedItem(r.getRegionIdForPreference(), 0L);
							n.setLastModifiedTime(r.getRegionIdForPreference(), 0L);
						}
					}
					n.update(db);
				}
				c.moveToNext();
			}
			c.close();
		} catch (Exception e) {
			// Any failure is logged and swallowed; the finally block still closes the cursor and
			// the database.
			Log.e("craigsnotifica", "error on changing region ", e);
		} finally {
			if (c != null) {
				c.close();
			}
			NotificationSQLiteHelper.close(db);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInf = new MenuInflater(getApplication());
		menuInf.inflate(R.menu.region_list, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The menu action runs only when there is at least one region to remove.
		if (item.getItemId() == R.id.menu_region_list_removeall && regions.size() > 0) {
			ga.trackClick("remove-all");
			dialog = new AlertDialog.Builder(this)
				.setTitle("Warning")
				.setMessage("Are you sure you want to remove all regions?")
				.setPositiveButton("Yes, I am", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ga.trackClick("remove-all-yes");
						isSomethingChanged = true;
						// Keeps the first region, clears the shared list, then adds that region
						// back, so exactly one region remains.
						Region first = regions.get(0);
						regions.clear();
						adapter.notifyDataSetChanged();
						adapter.add(first);
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ga.trackClick("remove-all-no");
					}
				})
				.create();
			dialog.show();
		}
		return super.onOptionsItemSelected(item);
	}



	
	/**
	 * Renders each region's caption, reusing row views through a `RegionWrapper` stored in the
	 * view tag.
	 */
	public class RegionAdapter extends ArrayAdapter<Region> {
		public RegionAdapter(Context context, int textViewResourceId, List<Region> objects) {
			super(context, textViewResourceId, objects);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RegionWrapper wrapper;
			// A recycled view already carries its wrapper, so inflating and looking up the caption
			// view happen once per row view.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.region_list_row, null);
				convertView.setBackgroundResource(R.drawable.default_row_selector);
				wrapper = new RegionWrapper(convertView);
				convertView.setTag(wrapper);
			} else {
				wrapper = (RegionWrapper) convertView.getTag(); 
			}
			// Reads through the outer `adapter` field, which refers to this same adapter instance.
			Region r = adapter.getItem(position);
			wrapper.populateFrom(r);
			return convertView;
		}
	}


	/**
	 * Caches the caption `TextView` of a row so that rebinding needs no `findViewById`.
	 */
	class RegionWrapper {
		TextView txtCaption;
		public RegionWrapper(View father) {
			txtCaption = (TextView) father.findViewById(R.id.region_list_row_caption);
		}
		public void populateFrom(Region r) {
			txtCaption.setText(r.getCaption());
		}
	}
}
