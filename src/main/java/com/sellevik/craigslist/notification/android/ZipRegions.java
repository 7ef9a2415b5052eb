/*
 * Runs a zip-code region search: a popup asks for a zip code and a distance, a background task
 * fetches nearby region ids from a web service, and a checklist dialog lets the user choose which
 * of them to add. openPopup starts LoadZipRegions, whose background step fills zipRegionsResult
 * with known regions not yet in regions. Its onPostExecute then shows the checklist over
 * ZipRegionAdapter. Ticks, and the All and None buttons, edit zipRegionsToAdd, and confirming
 * calls save, which pushes those picks into the caller's adapter and tells listener. The owning
 * screen calls destroy when it goes away, to cancel a running search and close its progress
 * dialog.
 */
package com.sellevik.craigslist.notification.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.sellevik.android.helper.GAHelper;
import com.sellevik.android.helper.MyAsyncTask;
import com.sellevik.craigslist.notification.android.models.Region;
import com.sellevik.craigslist.notification.android.utils.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZipRegions {

	/**
	 * Host screen, used to show dialogs, inflate layouts and toggle the title-bar spinner.
	 */
	Activity activity;

	/**
	 * Set by LoadZipRegions.onPreExecute and held here so destroy can dismiss it.
	 */
	ProgressDialog progressDialog;
	
	/**
	 * Every known region; ids returned by the server are resolved against this list, and ids not
	 * found in it are logged and tracked as invalid.
	 */
	ArrayList<Region> regionsCache;
	
	public ZipRegionsListener listener;
	
	GAHelper ga;

	/**
	 * Regions the caller already has; a found region contained here is skipped rather than offered
	 * again.
	 */
	ArrayList<Region> regions;
	/**
	 * The caller's adapter; save appends the confirmed regions to it.
	 */
	ArrayAdapter<Region> adapter;
	
	// zip code
	LoadZipRegions loadZipRegions;
	ZipRegionAdapter zipRegionAdapter;
	
	/**
	 * The user's ticks in the result dialog, emptied at the start of each search so nothing starts
	 * ticked; save reads it.
	 */
	ArrayList<Region> zipRegionsToAdd;
	
	/**
	 * Regions offered in the result dialog, rebuilt by each search.
	 */
	ArrayList<Region> zipRegionsResult;
	
	/**
	 * Told which regions save has just added.
	 */
	interface ZipRegionsListener{
		void finished(List<Region> zipRegions);
	}
	
	/**
	 * Keeps the caller's lists and adapter by reference, so the already-loaded check and save act
	 * on the caller's own objects.
	 */
	public ZipRegions(Activity activity, GAHelper ga, ArrayList<Region> regions, ArrayList<Region> regionsCache, ArrayAdapter<Region> adapter){
	
		this.activity = activity;
		this.ga = ga;
		this.regions = regions;
		this.regionsCache = regionsCache;
		this.adapter = adapter;
	}


	
	/**
	 * Cancels the latest search, if any, and closes its progress dialog only while it is still
	 * showing.
	 */
	public void destroy(){
		if(loadZipRegions != null)
			loadZipRegions.cancel(true);
		
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
	
	public void openPopup(){
		ga.trackClick("zip");
		
		// Final so the search button's listener can still read both input fields when it runs.
		final View zipView = activity.getLayoutInflater().inflate(R.layout.region_list_zip, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
		.setCancelable(true)
		.setTitle("Zip Region Search")
		.setNegativeButton("cancel", null)
		.setPositiveButton(
			"search"
			, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					
					ga.trackClick("zip-search");
					
					EditText zipCode = (EditText) zipView.findViewById(R.id.region_list_zip_code);
					EditText zipMiles = (EditText) zipView.findViewById(R.id.region_list_zip_miles);
					
					String zipCodeTxt = zipCode.getText().toString();
					String zipMilesTxt = zipMiles.getText().toString();
					
					// A new task is made for each search; the field keeps only the latest one,
					// which is the one destroy cancels.
					loadZipRegions = new LoadZipRegions();
					loadZipRegions.execute(zipCodeTxt, zipMilesTxt);
				}
			})
		.setView(zipView);
		AlertDialog di = builder.create();
		di.show();
	}
	
	/**
	 * Adds the ticked regions to the adapter in the order they were ticked, then hands the same
	 * list to listener when one is set.
	 */
	public void save(){
		ga.trackClick("zip-region-confirm");

		for(Region r : zipRegionsToAdd){
			adapter.add(r);
		}
		
		if(listener != null)
			listener.finished(zipRegionsToAdd);
	}

	/**
	 * Takes the zip code and distance as parameters and returns how many new regions were found,
	 * or -1 when the lookup failed.
	 */
	class LoadZipRegions extends MyAsyncTask<String, String, Integer>{

		/**
		 * Kept so onPostExecute can tag the analytics popup view with the zip code and distance.
		 */
		String[] params;
		
		@Override
		protected void onPreExecute() {
			
			activity.setProgressBarIndeterminateVisibility (true);
			
			// The progress dialog is cancelable, and cancelling it cancels this task too.
			progressDialog = ProgressDialog.show(activity, "Loading Regions", "Please, wait..", true, true, new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					LoadZipRegions.this.cancel(true);
				}
			});
			
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			this.params = params;
			int newRegions = 0;
			try{
				// Both lists are replaced before the request, so a search that fails at once
				// leaves them empty and the result dialog lists nothing.
				zipRegionsResult = new ArrayList<Region>();
				zipRegionsToAdd = new ArrayList<Region>();
				
				String r = new String(HttpHelper.getFromUrl("http://regions.example/region/get/zip/"+params[0]+"?miles="+params[1], null, 0L));
				
				JSONObject jo = new JSONObject(r);
				// The response must be a JSON object holding a regions array whose entries each
				// carry an id string.
				JSONArray jr = jo.getJSONArray("regions");
				for(int i = 0; i < jr.length(); i++){
					JSONObject jRegion = jr.getJSONObject(i);
					
					String regionId = jRegion.getString("id");
					Region region = Region.getRegion(regionsCache, regionId);
					
					// For example, if the server returns ids A, B and C, where A is already in
					// regions and C is not in regionsCache, only B is offered and the count is 1.
					if(region != null){
						if(regions.contains(region)){
							Log.i("craigsnotifica", "zip region already loaded: " + regionId);
						}else{
							Log.i("craigsnotifica", "zip region loaded: " + regionId);
							zipRegionsResult.add(region);
							newRegions++;
						}
					}else{
						ga.trackEvent("region", "region-zip-invalid", regionId, 1);
						
						Log.e("craigsnotifica", "Invalid regionId: " + regionId);
					}
				}
			}catch(Exception e){
				Log.e("craigsnotifica", "error loading regions", e);
				// Any failure, network or JSON, becomes -1, which shows the error toast; regions
				// added before the failure stay in zipRegionsResult and are still listed.
				newRegions = -1;
			}
			
			return newRegions;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();
			
			Toast.makeText(activity, result < 0 ? "Error loading regions, please try again" : "Loaded new " + result + " regions", Toast.LENGTH_LONG).show();

			activity.setProgressBarIndeterminateVisibility (false);
			
			ga.trackPopupView("zip-region/"+params[0]+"/"+params[1]);
			
			// Each row's check state is read from zipRegionsToAdd, so the adapter shows the
			// current picks.
			zipRegionAdapter = new ZipRegionAdapter(activity, android.R.layout.simple_list_item_multiple_choice, zipRegionsResult);
			
			View vi = activity.getLayoutInflater().inflate(R.layout.notification_edit_region, null);
			final ListView lv = (ListView) vi.findViewById(R.id.notification_edit_region);
			
			Button all = (Button) vi.findViewById(R.id.notification_edit_region_list_all);
			all.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					ga.trackClick("zip-region-all");
					
					// Copies every offered region into the pick list; setting the adapter again
					// rebuilds the rows so their checkmarks reread it.
					zipRegionsToAdd.clear();
					for(Region region : zipRegionsResult)
						zipRegionsToAdd.add(region);
					
					
					lv.refreshDrawableState();
					lv.setAdapter(zipRegionAdapter);
				}
			});
			
			Button none = (Button) vi.findViewById(R.id.notification_edit_region_list_none);
			none.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					ga.trackClick("zip-region-none");
					
					// Empties the pick list, then rebuilds the rows the same way as the All
					// button.
					zipRegionsToAdd.clear();
					lv.refreshDrawableState();
					lv.setAdapter(zipRegionAdapter);
				}
			});
			
			lv.setAdapter(zipRegionAdapter);
		
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setCancelable(true)
			.setTitle("Regions to add")
			.setPositiveButton(
				"confirm"
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						// Fewer than 5 picks are saved right away; with 5 or more the dialog
						// closes and a warning must be accepted first, and choosing No leaves the
						// picks unsaved.
						if(zipRegionsToAdd.size() < 5){
							save();
						}else{
							arg0.dismiss();
							new AlertDialog.Builder(activity).setCancelable(true).setTitle("Warning!").setMessage(Html.fromHtml("You have selected 5 or more regions." +
									"<br/><br/>The <i>resources</i> on your phone are <b>very limited</b>, thus the update process will be <b>slow</b> and will <b>consume</b> " +
									"lots of <i>processing</i> and networking. Also, the app will be extremely <b>unresponsive</b>." +
									"<br/><br/><b>Are you sure you want to continue?</b>")).setPositiveButton("Yes, I'm aware", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											ga.trackClick("region-max-yes");
											
											save();
										}
									}).setNegativeButton("No", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											ga.trackClick("region-max-no");
										}
									}).create().show();
						}
					}
					
				})
			.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					ga.trackClick("region-cancel");
				}
			})
			.setView(vi);
			
			AlertDialog di = builder.create();
			di.show();
			
			
			super.onPostExecute(result);
		}
	}

	
	/**
	 * Holds one row's checkable text view; populateFrom binds a region to it, and a click toggles
	 * that region in zipRegionsToAdd.
	 */
	class ZipRegionWrapper{
		CheckedTextView chk;
		public ZipRegionWrapper(View father){
			chk = (CheckedTextView) father.findViewById(android.R.id.text1);
			chk.setPadding(5, 0, 5, 0);
			chk.setTextColor(Color.BLACK);
			chk.setTextSize(15);
		}
		
		public void populateFrom(final Region r){
			chk.setText(r.getCaption());
			// The check state is set from the pick list on every bind because rows are reused for
			// other regions as the list scrolls.
			chk.setChecked(zipRegionsToAdd.contains(r));
			
			chk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The state is read before the flip below, so a checked box here means the
					// user is unticking it.
					if(chk.isChecked()){
						ga.trackClick("zip-region-uncheck");
						zipRegionsToAdd.remove(r);
					}else{
						ga.trackClick("zip-region-check");
						zipRegionsToAdd.add(r);
					}
					
					chk.setChecked(!chk.isChecked());
				}
			});
		}
	}
	class ZipRegionAdapter extends ArrayAdapter<Region>{

		LayoutInflater inflater;
		
		public ZipRegionAdapter(Activity activity,
				int textViewResourceId, List<Region> objects) {
			super(activity, textViewResourceId, objects);
			
			inflater = activity.getLayoutInflater();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ZipRegionWrapper wrapper;
			// Builds a row only when none is given to reuse; the wrapper is stored as its tag so a
			// reused row skips the view lookups.
			if(convertView == null){
				convertView = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, null);
				
				convertView.setBackgroundResource(R.drawable.default_row_selector);
				
				wrapper = new ZipRegionWrapper(convertView);
				convertView.setTag(wrapper);
			}else{
				wrapper = (ZipRegionWrapper) convertView.getTag();
			}
			
			Region r = getItem(position);
			
			wrapper.populateFrom(r);
			
			return convertView;
		}
	}
}
