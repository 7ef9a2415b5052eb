/*
 * Lets the user pick a location as a cascade of country, state, region, sub-region and optional
 * neighborhoods, starting from the "regionId" extra shaped like "region", "region/sub" or
 * "region/sub/nhoods". onCreate parses that id and looks up its region. It then wires one spinner
 * per level, top-down, each backed by an adapter that a matching setup method refills from the
 * shared actual* selection fields. A selection listener at one level nulls every level below it
 * and reruns the setup methods beneath it in order. Save returns the composed id plus the
 * untouched starting id through the result intent.
 */
package com.sellevik.craigslist.notification.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.sellevik.android.helper.GAHelper;
import com.sellevik.android.helper.StringUtils;
import com.sellevik.craigslist.notification.android.models.Region;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class RegionEdit extends Activity {
	Spinner state;
	Spinner country;
	Spinner rid;
	Spinner srid;
	Button nhid;
	Button btnSave;
	Button btnCancel;
	ArrayAdapter<String> countryAdapter;
	ArrayAdapter<String> stateAdapter;
	ArrayAdapter<String> regionAdapter;
	ArrayAdapter<String> subRegionAdapter;
	/**
	 * Current choice at each level; null means nothing chosen yet, and the setup methods may
	 * overwrite these with a default entry.
	 */
	String actualCountry;
	String actualState;
	String actualRegion;
	String actualSubRegion;

	ArrayList<Region> allRegions;
	/**
	 * Parallel to regionAdapter, so a spinner position maps straight to a region id; subRegionIds
	 * is offset by one because the sub-region adapter starts with "All cities".
	 */
	String[] regionIds;
	String[] subRegionIds;
	/**
	 * These three are parallel per-neighborhood arrays rebuilt by setupNeighborHoods, while
	 * actualNeighborHoodIds persists across rebuilds and is what Save serializes.
	 */
	List<Region.NHood> neighborHoods;
	String[] neighborHoodsLabels;
	boolean[] checkedNeighborHoods;
	HashSet<String> actualNeighborHoodIds;
	boolean isFirst;
	/**
	 * The id exactly as received, before splitting, echoed back unchanged in the result.
	 */
	String startRegion;
	GAHelper ga;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ga = new GAHelper(this, "region-edit");

		this.setTitle("Choose a region");
		this.setContentView(R.layout.region_edit);

		this.allRegions = Region.getRegions();

		Intent it = this.getIntent();
		// The intent must carry extras with a "regionId", since the id is split below without a
		// null check.
		this.actualRegion = it.getExtras().getString("regionId");
		this.startRegion = this.actualRegion;

		this.isFirst = it.getExtras().getBoolean("isFirst");

		this.btnSave = (Button) this.findViewById(R.id.region_edit_save);
		String saveCaption = it.getExtras().getString("saveCaption");
		if (saveCaption != null) {
			this.btnSave.setText(saveCaption);
		}

		String warningMessage = it.getExtras().getString("warningMessage");
		if (warningMessage != null) {
			setWarningMessage(warningMessage);
		}

		Region reg = null;
		// "a/b/c" gives region a, sub-region b and neighborhood selection c; "a" alone takes the
		// else branch with no sub-region.
		String[] spl = this.actualRegion.split("/");
		if (spl.length > 1) {
			this.actualRegion = spl[0];
			this.actualSubRegion = spl[1];
			String selectedNhood = null;
			if (spl.length > 2) {
				selectedNhood = spl[2];
			}
			reg = Region.getRegion(this.allRegions, this.actualRegion,
					this.actualSubRegion, selectedNhood);
		} else {
			this.actualRegion = spl[0];
			reg = Region.getRegion(this.allRegions, this.actualRegion);
		}
		// Country and state come from the looked-up region, so the upper spinners can be
		// preselected even though the id names only the region.
		this.actualCountry = reg.country;
		this.actualState = reg.state;
		this.actualNeighborHoodIds = reg.getSelectedNeighborHoodIds();

		this.country = (Spinner) this.findViewById(R.id.region_edit_country);
		this.state = (Spinner) this.findViewById(R.id.region_edit_state);
		this.rid = (Spinner) this.findViewById(R.id.region_edit_regionid);
		this.srid = (Spinner) this.findViewById(R.id.region_edit_subregionid);
		this.nhid = (Button) this
				.findViewById(R.id.region_edit_neighborhoodid);

		this.countryAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		this.countryAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.country.setAdapter(this.countryAdapter);
		// The equality guard skips the reset when the chosen country already matches
		// actualCountry, for example when setupCountry's own setSelection is reported back here.
		this.country
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						String actual = RegionEdit.this.countryAdapter.getItem(position);
						if (!actual.equals(RegionEdit.this.actualCountry)) {
							RegionEdit.this.ga.trackPopupView("country/" + actual);
							RegionEdit.this.actualCountry = actual;
							RegionEdit.this.actualState = null;
							RegionEdit.this.actualRegion = null;
							RegionEdit.this.actualSubRegion = null;

							RegionEdit.this.setupState();
							RegionEdit.this.setupRegion();
							RegionEdit.this.setupSubRegion();
							RegionEdit.this.setupNeighborHoods();
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// Each adapter must exist before its setup method fills it, so adapter creation and setup
		// calls are interleaved from the top level down.
		this.setupCountry();

		this.stateAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		this.stateAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.state.setAdapter(this.stateAdapter);
		this.state
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						String actual = RegionEdit.this.stateAdapter
								.getItem(position);
						// A new state invalidates region and sub-region; setupRegion then falls
						// back to the first region of that state.
						if (!actual.equals(RegionEdit.this.actualState)) {
							RegionEdit.this.actualState = actual;
							RegionEdit.this.ga.trackPopupView("state/" + actual);
							RegionEdit.this.actualRegion = null;
							RegionEdit.this.actualSubRegion = null;
							RegionEdit.this.setupRegion();
							RegionEdit.this.setupSubRegion();
							RegionEdit.this.setupNeighborHoods();
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		this.setupState();

		this.regionAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		this.regionAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.rid.setAdapter(this.regionAdapter);
		this.rid
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The adapter shows names, so the position is mapped back through
						// regionIds to get the id.
						String actual = RegionEdit.this.regionIds[position];
						if (!actual.equals(RegionEdit.this.actualRegion)) {
							RegionEdit.this.actualRegion = actual;
							RegionEdit.this.ga.trackPopupView("region/" + actual);
							RegionEdit.this.actualSubRegion = null;
							RegionEdit.this.setupSubRegion();
							RegionEdit.this.setupNeighborHoods();
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		this.setupRegion();

		this.subRegionAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		this.subRegionAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.srid.setAdapter(this.subRegionAdapter);
		this.srid
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// position 0 is the "All cities" entry
						String actual = null;
						// Position p above 0 maps to subRegionIds[p - 1]; for example position 2
						// reads subRegionIds[1]. Position 0 leaves actual null, meaning the whole
						// region.
						if (position > 0) {
							actual = RegionEdit.this.subRegionIds[position - 1];
						}
						if (actual != RegionEdit.this.actualSubRegion) {
							RegionEdit.this.ga.trackPopupView("subregion/" + actual);
							RegionEdit.this.actualSubRegion = actual;
							// A different sub-region has a different neighborhood list, so earlier
							// neighborhood picks are dropped.
							if (RegionEdit.this.actualNeighborHoodIds != null) {
								RegionEdit.this.actualNeighborHoodIds.clear();
							}
						}
						// Runs even when the sub-region is unchanged, so the neighborhood button
						// and arrays are refreshed on every selection.
						RegionEdit.this.setupNeighborHoods();
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		this.setupSubRegion();
		this.nhid.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The dialog writes each toggle into checkedNeighborHoods in place and mirrors it
				// into actualNeighborHoodIds by index into neighborHoods; "done" only refreshes
				// the button caption.
				new AlertDialog.Builder(RegionEdit.this)
						.setMultiChoiceItems(neighborHoodsLabels,
								checkedNeighborHoods,
								new DialogInterface.OnMultiChoiceClickListener() {
									public void onClick(DialogInterface dialog,
											int which, boolean isChecked) {
										checkedNeighborHoods[which] = isChecked;
										Region.NHood n = neighborHoods
												.get(which);
										if (isChecked) {
											actualNeighborHoodIds.add(n.id);
										} else {
											actualNeighborHoodIds.remove(n.id);
										}
									}
								})
						.setTitle("Select Neighborhoods")
						.setPositiveButton("done",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										setupNeighborHoodsButton();
									}
								}).show();
			}
		});
		this.setupNeighborHoods();

		this.btnSave.setOnClickListener(new View.OnClickListener() {

			public void onClick(android.view.View v) {
				RegionEdit.this.ga.trackClick("save");
				String regionId = actualRegion;
				// Neighborhoods are appended only when a sub-region is set. For example, region r,
				// sub-region s and ids {x, y} give "r/s/x,y", with the ids in HashSet iteration
				// order.
				if (actualSubRegion != null && !"".equals(actualSubRegion)) {
					regionId += "/" + actualSubRegion;
					if (actualNeighborHoodIds != null && actualNeighborHoodIds.size() > 0) {
						regionId += "/" + StringUtils.listToString(actualNeighborHoodIds, ",");
					}
				}
				Intent it = new Intent();
				it.putExtra("regionId", regionId);
				it.putExtra("startRegion", startRegion);
				setResult(RESULT_OK, it);
				finish();
			}
		});

		this.btnCancel = (Button) findViewById(R.id.region_edit_cancel);
		this.btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				RegionEdit.this.ga.trackClick("cancel");
				finish();
			}
		});

		// First-run mode has no cancel button, and setupNeighborHoods does nothing in this mode.
		if (isFirst) {
			this.setTitle("Choose your default region");
			this.btnCancel.setVisibility(View.GONE);
			this.btnSave.setText("Create My First Search");
			this.btnSave.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ic_menu_forward, 0);
		}
	}

	/**
	 * Reveals the warning container and sets its message text.
	 */
	public void setWarningMessage(String warningMessage) {
		this.findViewById(R.id.region_edit_warning).setVisibility(
				View.VISIBLE);
		TextView wm = (TextView) this
				.findViewById(R.id.region_edit_warning_message);
		wm.setText(warningMessage);
	}
	
	@Override
	protected void onResume() {
		this.ga.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		this.ga.destroy();
		super.onDestroy();
	}

	/**
	 * Adds entries without clearing the adapter first, so it is only meant to run once.
	 * actualCountry is not changed when no entry matches.
	 */
	public void setupCountry() {
		String[] countries = Region.getCountries(this.allRegions);
		int sel = -1;
		int i = 0;
		String country;
		for (i = 0; i < countries.length; i++) {
			country = countries[i];
			if (country.equals(this.actualCountry)) {
				sel = i;
			}
			this.countryAdapter.add(country);
		}
		if (sel >= 0) {
			this.country.setSelection(sel);
		}
	}

	/**
	 * Rebuilds the state list for actualCountry. With no match but at least one state, it selects
	 * index 0 and writes that state into actualState so setupRegion can query it. For example,
	 * null with states [A, B] yields A. With no states the spinner is hidden and actualState keeps
	 * its value.
	 */
	public void setupState() {
		String[] states = Region.getStates(this.allRegions, this.actualCountry);

		int sel = -1;
		int i = 0;
		String state;
		this.stateAdapter.clear();
		for (i = 0; i < states.length; i++) {
			state = states[i];
			if (state.equals(this.actualState)) {
				sel = i;
			}
			this.stateAdapter.add(state);
		}
		if (sel >= 0) {
			this.state.setSelection(sel);
		} else if (i > 0) {
			this.state.setSelection(0);
			this.actualState = states[0];
		}
		this.state.setEnabled(i > 0);
		this.state.setClickable(i > 0);
		if (i > 0) {
			this.state.setVisibility(View.VISIBLE);
		} else {
			this.state.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills names while regionIds keeps the matching ids, then falls back to the first region when
	 * actualRegion is absent. The spinner is shown only with two or more regions. A single region
	 * is still selected and stored in actualRegion, but its spinner stays hidden.
	 */
	public void setupRegion() {
		this.regionIds = Region.getRegionIds(this.allRegions,
				this.actualCountry, this.actualState);
		String[] regionNames = Region.getRegionNames(this.allRegions,
				this.actualCountry, this.actualState);

		this.regionAdapter.clear();

		int sel = -1;
		int i = 0;
		String regionId, regionName;
		for (i = 0; i < regionNames.length; i++) {
			regionName = regionNames[i];
			regionId = this.regionIds[i];
			if (regionId.equals(this.actualRegion)) {
				sel = i;
			}
			this.regionAdapter.add(regionName);
		}

		if (sel >= 0) {
			this.rid.setSelection(sel);
		} else if (i > 0) {
			this.rid.setSelection(0);
			this.actualRegion = this.regionIds[0];
		}
		this.rid.setEnabled(i > 1);
		this.rid.setClickable(i > 1);
		if (i > 1) {
			this.rid.setVisibility(View.VISIBLE);
		} else {
			this.rid.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills sub-region names, then inserts "All cities" at position 0, so a match at list index
	 * sel is shown at sel + 1. For example, ids [p, q] with actualSubRegion q give sel 1 and
	 * spinner position 2. With no match, "All cities" is selected and actualSubRegion becomes
	 * null. An empty list leaves actualSubRegion unchanged. The spinner is visible only with more
	 * than one sub-region.
	 */
	public void setupSubRegion() {
		this.subRegionIds = Region.getSubRegionIds(this.allRegions,
				this.actualRegion);
		String[] subRegionNames = Region.getSubRegionNames(this.allRegions,
				this.actualRegion);

		this.subRegionAdapter.clear();
		int sel = -1;
		String subRegionId, subRegionName;
		int i = 0;
		for (i = 0; i < subRegionNames.length; i++) {
			subRegionName = subRegionNames[i];
			subRegionId = this.subRegionIds[i];
			if (subRegionId.equals(this.actualSubRegion)) {
				sel = i;
			}
			this.subRegionAdapter.add(subRegionName);
		}
		this.subRegionAdapter.insert("All cities", 0);

		if (sel >= 0) {
			this.srid.setSelection(sel + 1);
			this.actualSubRegion = this.subRegionIds[sel];
		} else if (i > 0) {
			this.srid.setSelection(0);
			this.actualSubRegion = null;
		}
		this.srid.setEnabled(i > 1);
		this.srid.setClickable(i > 1);
		if (i > 1) {
			this.srid.setVisibility(View.VISIBLE);
		} else {
			this.srid.setVisibility(View.GONE);
		}
	}
	public void setupNeighborHoods() {
		// Skipped entirely in first-run mode. Otherwise it expects actualNeighborHoodIds to be
		// non-null, because both branches read or clear it.
		if (!this.isFirst) {
			Region region = Region.getRegion(this.allRegions,
					this.actualRegion, this.actualSubRegion);
			// Checked flags come from actualNeighborHoodIds, so picks made before a rebuild stay
			// ticked. When the region has no neighborhoods, the button is hidden and both the
			// arrays and the selected set are emptied.
			if (region != null && region.neighborHoods != null
					&& region.neighborHoods.size() > 0) {
				this.neighborHoods = region.neighborHoods;
				int i = 0, len = neighborHoods.size();
				this.neighborHoodsLabels = new String[len];
				this.checkedNeighborHoods = new boolean[len];
				Region.NHood nh;
				for (; i < len; i++) {
					nh = neighborHoods.get(i);
					if (this.actualNeighborHoodIds.contains(nh.id)) {
						this.checkedNeighborHoods[i] = true;
					} else {
						this.checkedNeighborHoods[i] = false;
					}
					this.neighborHoodsLabels[i] = nh.name;
				}
				this.nhid.setVisibility(View.VISIBLE);
			} else {
				this.nhid.setVisibility(View.GONE);
				this.neighborHoods = null;
				this.checkedNeighborHoods = null;
				this.neighborHoodsLabels = null;
				this.actualNeighborHoodIds.clear();
			}
			this.setupNeighborHoodsButton();
		}
	}
	
	/**
	 * An empty set is captioned as all neighborhoods selected, matching Save, which then appends
	 * no neighborhood part; a null set leaves the caption as it was.
	 */
	private void setupNeighborHoodsButton() {
		if (actualNeighborHoodIds != null) {
			int len = actualNeighborHoodIds.size();
			if (len > 0) {
				this.nhid.setText(len + " neighborhoods selected");
			} else {
				this.nhid.setText("all neighborhoods selected");
			}
		}
	}
}
