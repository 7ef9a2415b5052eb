/*
 * Shows the app name with its installed version and a description, and offers two buttons: one
 * opens a chooser to send feedback mail, the other opens the project web page. The version starts
 * as "v1.0" and is replaced by the package's versionName in onCreate. Both click handlers read the
 * version later, so the mail subject and the URL carry the same value as the title. Each click is
 * logged through the GAHelper, which is also told about resume and destroy.
 */
package com.sellevik.craigslist.notification.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sellevik.android.helper.GAHelper;

public class About extends Activity {

	GAHelper ga;

	Button btnWebsite;
	Button btnEmail;
	TextView title;
	TextView txt;
	/**
	 * Fallback shown when the package lookup fails; onCreate overwrites it with the installed
	 * versionName otherwise.
	 */
	String version = "v1.0";

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		ga = new GAHelper(this, "about");
		this.setTitle("About");
		this.setContentView(R.layout.about);
		title = (TextView) this.findViewById(R.id.about_title);
		txt = (TextView) this.findViewById(R.id.about_txt);

		PackageManager pm = this.getPackageManager();
		try {
			// Looks the package up by the Java package of this class, so this depends on the
			// application id matching that package name. On any failure the catch keeps the "v1.0"
			// default and only logs.
			PackageInfo pi = pm.getPackageInfo(this.getClass().getPackage()
					.getName(), 0);
			version = pi.versionName;
		} catch (Throwable t) {
			Log.e("craigsnotifica", "error getting the version ", t);
		}
		title.setText(new StringBuilder(this.getString(R.string.app_name))
				.append(" ").append(version).toString());
		// Plain text despite the name: the description and the "more" text, separated by a blank
		// line.
		StringBuffer html = new StringBuffer();
		html.append("\n").append(this.getString(R.string.about_desc))
				.append("\n\n").append(this.getString(R.string.about_more))
				.append("\n");
		txt.setText(html.toString());

		btnEmail = (Button) findViewById(R.id.about_btn_email);
		btnEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ga.trackClick("email");
				// ACTION_SEND with a text/plain type, wrapped in a chooser, lets the user pick any
				// app that accepts the mail extras. EXTRA_EMAIL must be a String array.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i
						.putExtra(
								Intent.EXTRA_EMAIL,
								new String[] { "feedback@notifier.example" });
				i.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"Craigsnotifica " + version + " feedback");
				i.putExtra(android.content.Intent.EXTRA_TEXT, "");

				About.this.startActivity(Intent.createChooser(i,
						"Select email application"));

			}

		});

		btnWebsite = (Button) findViewById(R.id.about_btn_website);
		btnWebsite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ga.trackClick("website");
				// The website link carries the stored "uid" preference and the version as query
				// parameters.
				String uid = PreferenceManager
						.getDefaultSharedPreferences(About.this).getString(
								"uid", null);
				About.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://notifier.example/?uid="
								+ uid + "&v=" + version)));
			}

		});

	}

	@Override
	protected void onResume() {
		ga.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		ga.destroy();
		super.onDestroy();
	}

}
