/*
 * Walks through the app's screens from the launcher on and prints each one. After
 * StandInServer.useAsProxy(), it asks the package manager which activity of this package handles
 * the launcher intent. It builds that activity and idles the main looper so posted work runs. It
 * then prints the title, the visible text and any dialog that is showing. The next activity
 * started by that screen becomes the next one shown, and the loop ends when none was started.
 */
package com.sellevik.craigslist.notification.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/**
 * The start, not a test: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * starts the stand-in server as the proxy, has Robolectric create MyApplication and the launcher
 * activity of the manifest, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		StandInServer.useAsProxy();
		Context app = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + app.getClass().getName());
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		// The launcher intent now names the resolved activity. Each pass of the loop builds its
		// screen from the intent's component class name.
		Intent intent = main.setClassName(app, launcher.activityInfo.name);
		while (intent != null) {
			Activity a = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
			// Runs queued main-looper work, so text filled in after setup appears in the printout.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("== " + a.getClass().getSimpleName() + ": " + a.getTitle());
			print(a.getWindow().getDecorView());
			// Only the most recent dialog is looked at, and it is printed only while it is
			// showing.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("-- dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
				print(dialog.getWindow().getDecorView());
			}
			intent = shadowOf(a).getNextStartedActivity();
		}
	}

	/**
	 * Prints non-blank text views depth-first and indents each line of multi-line text by two
	 * spaces. A view that is not shown ends the walk for its whole subtree.
	 */
	static void print(View v) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
			System.out.println("  " + ((TextView) v).getText().toString().trim().replace("\n", "\n  "));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
