/*
 * Static helpers for browsing: picking regions in a dialog, opening the region editor, and opening
 * a notification's search in an external browser or in the in-app listing screen.
 * openRegionSelectorFromNotification chooses which regions to list, either the notification's own
 * or else those saved in preferences, and hands them to openRegionSelector. That method reports
 * the choice through RegionSelectEvent.onSelect. Its multi-choice dialog's Add button calls
 * openRegionChooser, which starts RegionEdit for a result under request code 6667, and that result
 * arrives in the activity's onActivityResult.
 */
package com.sellevik.craigslist.notification.android.browse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.sellevik.android.helper.GAHelper;
import com.sellevik.craigslist.notification.android.AnnounceHTMLListing;
import com.sellevik.craigslist.notification.android.RegionEdit;
import com.sellevik.craigslist.notification.android.models.Notification;
import com.sellevik.craigslist.notification.android.models.Region;
import com.sellevik.craigslist.notification.android.models.categories.Category;
import com.sellevik.craigslist.notification.android.service.CraigslistCrawler;
import com.sellevik.craigslist.notification.android.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class BrowserHelper {

	/**
	 * Opens the editor on the first saved region by passing its id; with no saved regions no id
	 * extra is set.
	 */
	public static void openRegionChooser(Activity activity){
		Intent it = new Intent(activity, RegionEdit.class);
		
		ArrayList<Region> regions = Region.getRegionsFromPreference(Region.getRegions(), activity);
		if(regions != null && regions.size() > 0){
			it.putExtra("regionId", regions.get(0).getRegionIdForPreference());
		}
		
		activity.startActivityForResult(it, 6667);
	}
	
	public static AlertDialog openRegionSelectorFromNotification(
			GAHelper ga
			, Activity context, Notification notification
			, RegionSelectEvent event
			, boolean multi){
		
		ArrayList<Region> allRegions = Region.getRegions();
		ArrayList<Region> rg = null;

		if(notification != null){
			rg = notification.getRegions(allRegions);
		}

		//If notification has no regions, use the ones in the preference
		if(rg == null || rg.size() < 1){
			rg = Region.getRegionsFromPreference(allRegions, context);
		}

		// No selection list is passed, so in multi mode every item starts unticked and picks come
		// back only through onSelect.
		return openRegionSelector(ga, context, rg, null, event, multi);
	}
	
	/**
	 * regions must not be null. In multi mode, `selected`, if given, is changed in place as the user
	 * ticks items. Without it, the picks are only returned through onSelect.
	 */
	public static AlertDialog openRegionSelector(
			final GAHelper ga
			, final Activity context, final ArrayList<Region> regions
			, final ArrayList<Region> selected
			, final RegionSelectEvent event, boolean multi){
		
		// Captions keep the list's order, so dialog item i always stands for regions.get(i).
		final String[] regionNames = new String[regions.size()];
		for (int i = 0; i < regions.size(); i++) {
			Region r = regions.get(i);
			regionNames[i] = r.getCaption();
		}
		
		AlertDialog di;
		if(multi){
			// Holds the tick state the dialog shows; an item starts ticked when selected contains
			// a region with the same preference id.
			final boolean[] checked = new boolean[regionNames.length];
			for(int i = 0; i < checked.length; i++){
				Region r = null;
				if(selected != null)
					r = Region.getRegionFromSerializedString(selected, regions.get(i).getRegionIdForPreference());
				
				if(r != null)
					checked[i] = true;
				else
					checked[i] = false;
			}
			
			di = new AlertDialog.Builder(context).setTitle("Select Region").setPositiveButton("Continue", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ga.trackClick("browse-continue");
					
					// Builds the result from checked in list order; onSelect receives false
					// because the picks come from this dialog, not from the region chooser.
					ArrayList<Region> sr = new ArrayList<Region>(regions.size());
					for(int i = 0; i < checked.length; i++){
						if(checked[i] && i < regions.size())
							sr.add(regions.get(i));
					}
					event.onSelect(sr, false);
				}
				
			}).setMultiChoiceItems(regionNames, checked, new DialogInterface.OnMultiChoiceClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// Updating checked first means Continue sees the tick even when no selection
					// list was given.
					checked[which] = isChecked;
					
					// no selection list was given when opened from a notification
					if(selected == null)
						return;
					
					Region r = regions.get(which);
					if(isChecked && !selected.contains(r))
						selected.add(r);
					else if(!isChecked && selected.contains(r))
						selected.remove(r);
				}
			})
			.setNeutralButton("Add", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ga.trackClick("browse-add");
					
					BrowserHelper.openRegionChooser(context);
				}
			}).setNegativeButton("Close", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ga.trackClick("browse-close");
				}
			}).create();
		}else{
			// Item 0 is shown ticked at first, but nothing is reported until an item is tapped; a
			// tap closes the dialog and reports a one-element list, and backing out reports
			// nothing.
			di = new AlertDialog.Builder(context).setTitle("Select Region").setSingleChoiceItems(regionNames, 0, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					Region region = null;
					// An index past the end of the list gives a one-element list holding null.
					if(which < regions.size())
						region = regions.get(which);
					
					event.onSelect(new ArrayList<Region>(Arrays.asList(region))
							, false);
				}
			}).create();
		}
		
		di.show();
		
		return di;
	}
	
	public interface RegionSelectEvent{
		public void onSelect(ArrayList<Region> selectedRegions, boolean isFromRegionChooser);
	}
	
	/**
	 * Builds the search URL with CraigslistCrawler from the region's country, region, sub-region
	 * and chosen neighborhoods plus the notification, and opens it with ACTION_VIEW; any
	 * exception, including no app able to open the link, is only logged.
	 */
	public static void openInBrowser(Context context, Notification notification, Region region){
		
		try{
			CraigslistCrawler cc = new CraigslistCrawler(context
					, region.country, region.regionId, region.subRegionId , region.getSelectedNeighborHoodIds(), notification, 0, true, "");
			
			String url = cc.getCompleteUrl();
			Log.i("craigsnotifica", "Opening in browser:" + url);
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}catch(Exception e){
			Log.e("craigsnotifica", "Error opening browser", e);
		}
	}
	
	public static void openHTMLListing(Activity activity, PreferencesHelper prefs, Notification notification, ArrayList<Region> rg){
		Intent i = new Intent(activity, AnnounceHTMLListing.class);
		// The title reads as the category name, a slash, then the notification name.
		i.putExtra("title", new StringBuilder().append(Category.getCategory(notification.category).name).append("/").append(notification.name).toString());
		i.putExtra("category", notification.category);
		i.putExtra("categoryextras", notification.categoryExtras);
		i.putExtra("categoryimgfilter", notification.isFilterImagesEnabled);
		i.putExtra("categorytitlefilter", notification.isFilterTitleEnabled);
		
		// Region precedence: a non-empty rg wins, serialized into one string; otherwise the
		// current screen's regionId extra, and failing that the saved preference.
		String regionId = activity.getIntent().getStringExtra("regionId");
		if(regionId == null)
			regionId = prefs.getRegionId();
		
		if(rg != null && rg.size() > 0){
			regionId = Region.getSerializedStringFromRegions(rg);
		}
		
		i.putExtra("regionId", regionId);
		i.putExtra("filter", notification.name);

		activity.startActivity(i);
	}
}
