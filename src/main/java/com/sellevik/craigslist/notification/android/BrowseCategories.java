/*
 * Lists categories as an expandable list. Each parent category is a group, and its children are an
 * "All <parent>" row followed by its subcategories. A header shows the current region and opens
 * RegionEdit to change it; the returned region id replaces regionId and the header text. Tapping
 * any child opens AnnounceHTMLListing for that category in the chosen region. Default ads are
 * enabled, so BaseActivity loads one on each resume.
 */
package com.sellevik.craigslist.notification.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sellevik.android.helper.GAHelper;
import com.sellevik.craigslist.notification.android.models.Region;
import com.sellevik.craigslist.notification.android.models.categories.Category;
import com.sellevik.craigslist.notification.android.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class BrowseCategories extends BaseActivity {

	GAHelper ga;
	ExpandableListView list;
	String regionId;
	Region region;
	TextView regionText;
	/**
	 * Keyed by the c.father value, which is also looked up as a key in Category.getAllCategories()
	 * to get the parent itself. Each list holds that parent's subcategories in iteration order.
	 */
	public final LinkedHashMap<String, ArrayList<Category>> categories = new LinkedHashMap<String, ArrayList<Category>>();
	/**
	 * Snapshot of the map's keys, so a group position maps to a parent by index; built once in
	 * onCreate after the map is filled.
	 */
	public String[] keys;
	PreferencesHelper prefs;
	View editRegion;

	/**
	 * Request code 6667 in onActivityResult identifies the region picker result.
	 */
	View.OnClickListener onEditRegion = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Intent it = new Intent(BrowseCategories.this, RegionEdit.class);
			it.putExtra("regionId", region.getRegionIdForPreference());
			startActivityForResult(it, 6667);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ga = new GAHelper(this, "browse-category");
		this.setContentView(R.layout.browse_categories);
		this.setTitle("Browse Categories");
		prefs = new PreferencesHelper(this);
		list = (ExpandableListView) findViewById(R.id.browse_categories_list);

		// group the subcategories under their parent category
		for (String ck : Category.getAllCategories().keySet()) {
			Category c = Category.getAllCategories().get(ck);
			if (c.father != null) {
				ArrayList<Category> ac = categories.get(c.father);
				if (ac == null) {
					ac = new ArrayList<Category>();
					categories.put(c.father, ac);
				}
				ac.add(c);
			}
		}
		// The order of the keys follows the LinkedHashMap's insertion order, that is, the order in
		// which parents are first met.
		keys = categories.keySet().toArray(new String[] {});

		// A serialized region string from the caller; refreshRegionText decodes it and the picker
		// result replaces it.
		regionId = getIntent().getStringExtra("regionId");
		View header = getLayoutInflater().inflate(R.layout.browse_categories_header, null);
		regionText = (TextView) header.findViewById(R.id.browse_categories_header_regions);
		editRegion = header.findViewById(R.id.browse_categories_header_edit_region);
		editRegion.setOnClickListener(onEditRegion);
		// The header is added before setAdapter, which older Android versions require for list
		// headers.
		list.addHeaderView(header);
		refreshRegionText();

		list.setAdapter(new CategoriesExpandableListAdapter());
		list
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						Category c;
						// Child 0 is the "All" row and resolves to the parent category itself.
						// Other children are offset by one, so child 2 is subcategory index 1.
						if (childPosition == 0) {
							c = Category.getAllCategories().get(
									keys[groupPosition]);
						} else {
							c = categories.get(keys[groupPosition]).get(
									childPosition - 1);
						}
						Intent i = new Intent(BrowseCategories.this,
								AnnounceHTMLListing.class);
						// The listing gets notification id 0, isFromCategory true, the category
						// abbreviation as its filter and the current region.
						i.putExtra("notification_id", 0L);
						i.putExtra("title", c.name);
						i.putExtra("category", c.abbreviation);
						i.putExtra("isFromCategory", true);
						i.putExtra("regionId", regionId);
						startActivity(i);
						return true;
					}
				});

		super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean isDefaultAdsEnabled() {
		return true;
	}

	class CategoriesExpandableListAdapter extends BaseExpandableListAdapter {

		public boolean areAllItemsEnabled() {
			return true;
		}

		public Object getChild(int groupPosition, int childPosition) {
			return categories.get(keys[groupPosition]);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.simple_row_adapter_arrows, parent, false);
			}
			TextView t = (TextView) convertView
					.findViewById(R.id.simple_row_title);
			// the first child stands for the whole parent category
			if (childPosition == 0) {
				t.setText("All " + getGroup(groupPosition));
			} else {
				Category cat = categories.get(keys[groupPosition]).get(
						childPosition - 1);
				t.setText(cat.name);
			}
			convertView.setBackgroundResource(R.drawable.default_row_selector);
			return convertView;
		}

		public int getChildrenCount(int groupPosition) {
			// One extra child for the "All" row: a parent with 3 subcategories shows 4 children.
			return categories.get(keys[groupPosition]).size() + 1;
		}

		public long getCombinedChildId(long groupId, long childId) {
			// Packed positions are built from the ids, which work as positions because getGroupId
			// and getChildId return the positions unchanged.
			return ExpandableListView.getPackedPositionForChild((int) groupId, (int) childId);
		}

		public long getCombinedGroupId(long groupId) {
			return ExpandableListView.getPackedPositionForGroup((int) groupId);
		}

		public Object getGroup(int groupPosition) {
			return Category.getAllCategories().get(keys[groupPosition]).name;
		}

		public int getGroupCount() {
			return keys.length;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.simple_expandable_row_adapter, parent, false);
			}
			convertView.setBackgroundResource(R.drawable.default_row_selector);
			TextView t = (TextView) convertView
					.findViewById(R.id.simple_row_title);
			Category c = Category.getAllCategories().get(keys[groupPosition]);
			t.setText(c.name);
			return convertView;
		}

		/**
		 * Ids are positions, and keys does not change after onCreate, so the ids stay stable.
		 */
		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public boolean isEmpty() {
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		ga.destroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		ga.onResume();
		super.onResume();
	}

	/**
	 * Decodes the current regionId against the full region list and shows its caption. It runs
	 * once in onCreate and again after each region change.
	 */
	public void refreshRegionText() {
		region = Region.getRegionFromSerializedString(Region.getRegions(),
				regionId);
		this.regionText.setText(region.getCaption());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results without data are ignored. resultCode is not checked, only the presence of data
		// and the picker's request code.
		if (data != null) {
			if (requestCode == 6667) {
				ga.trackClick("changed-region");
				regionId = data.getStringExtra("regionId");
				refreshRegionText();
			}
		}
	}

}
