/*
 * First-run screen that shows an HTML welcome text from assets and a button that opens RegionEdit,
 * prefilled with the first region from preferences. When RegionEdit returns data for request 6668,
 * a region that differs from that default is saved under "region_id". Either way, the wizard then
 * opens NotificationEdit in first-run mode and finishes itself.
 */
package com.sellevik.craigslist.notification.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.sellevik.android.helper.AssetsHelper;
import com.sellevik.android.helper.GAHelper;
import com.sellevik.android.helper.SharedPreferencesCompat;
import com.sellevik.craigslist.notification.android.models.Region;
import com.sellevik.craigslist.notification.android.utils.PreferencesHelper;

import java.net.URLEncoder;

public class FirstTimeWizard extends Activity {

	GAHelper ga;
	TextView text;
	Button configureRegion;
	PreferencesHelper prefs;
	Region defaultRegion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ga = new GAHelper(this, "first-time-wizard");
		prefs = new PreferencesHelper(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.first_time_wizard);
		text = (TextView) findViewById(R.id.first_time_wizard_text);
		String message = AssetsHelper.getStringFromAssets(this,
				"first_time_wizard.txt");
		// The assets file is read as a string and rendered as HTML.
		text.setText(Html.fromHtml(message));
		configureRegion = (Button) findViewById(R.id.first_time_wizard_region);
		configureRegion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(FirstTimeWizard.this, RegionEdit.class);
				i.putExtra("isFirst", true);
				i
						.putExtra("warningMessage",
								"You can change this preference later by pressing menu on the home page. Multiple regions are supported.");
				// Taken at click time so onActivityResult can compare the returned region with it.
				// This uses the first entry, so the preference list must hold at least one region.
				defaultRegion = Region.getRegionsFromPreference(
						Region.getRegions(), prefs).get(0);
				i.putExtra("regionId", defaultRegion.getRegionIdForPreference());
				startActivityForResult(i, 6668);
			}
		});
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When RegionEdit returns without data, nothing happens and the wizard stays open.
		if (data != null) {
			String serialized = data.getStringExtra("regionId");
			if (requestCode == 6668) {
				// only store the region when the user picked a different one
				if (defaultRegion != null && serialized != null
						&& !serialized.equals(defaultRegion.getRegionIdForPreference())) {
					ga.trackClick("region-changed-" + URLEncoder.encode(serialized));
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("region_id", serialized);
					SharedPreferencesCompat.apply(edit);
				} else {
					ga.trackClick("region-unchanged");					
				}
				// Both the changed and the unchanged paths reach this point, so a region result
				// always moves on to NotificationEdit and closes the wizard.
				Intent i = new Intent(FirstTimeWizard.this,
						NotificationEdit.class);
				i.putExtra("isFirst", true);
				startActivity(i);
				FirstTimeWizard.this.finish();
			}
		}
	}

}
