/*
 * Reads this app's version name and code from the package manager once and caches them in static
 * fields. It also converts dotted version strings to integers and checks whether another package
 * is installed and enabled.
 */
package com.sellevik.android.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

public class PackageHelper 
{
	public static String version;
	public static int versionCode;

	public static String getVersion(Context ctx)
	{
		if (version == null) 
		{
			try {
				PackageInfo pi = ctx.getPackageManager().getPackageInfo(Constants.PACKAGE_NAME, 0);
				version = pi.versionName;
				// Keeps only the text before the first space, so 2.1 beta becomes 2.1.
				version = version.split(" ")[0];
			} catch (Throwable e) {
				Log.e(Constants.TAG, "error getting the version ",  e);
				version = "v1.0";
			}			
		}

		return version;
	}

	public static int getVersionCode(Context ctx)
	{
		// A value below 1 means the code has not been loaded yet, so the lookup repeats until a
		// positive code is cached.
		if (versionCode < 1)
		{
			try {
				PackageInfo pi = ctx.getPackageManager().getPackageInfo(Constants.PACKAGE_NAME, 0);
				versionCode = pi.versionCode;
			} catch (Throwable e) {
				Log.e("apphelper", "error getting the version ",  e);
				versionCode = 1;
			}
		}
		return versionCode;
	}	
	
	public static int parseAppVersion(String ver) 
	{
		int versionInt = 1;
		try {
			// Drops any suffix after a space and then the dots, so 1.2.3 beta becomes 123; input
			// that cannot be parsed returns 1.
			ver = ver.split(" ")[0];
			ver = ver.replace(".", "");
			versionInt = Integer.parseInt(ver);
		} catch (Exception e) {
			Log.e(Constants.TAG,  "parseAppVersion:" +  ver);
		}
		return versionInt;
	}

	public static boolean isPackageInstalled(final Context ctx, String packageName) 
	{
		boolean found = false;
		try 
		{
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(packageName, 0);
			// A disabled package counts as not installed, and a missing one makes getPackageInfo
			// throw, which also leads to false.
			if (pi!=null && pi.applicationInfo.enabled) 
			{
				found = true;
			}
		} catch (Throwable e) {
		}
		return found;
	}
	
}
