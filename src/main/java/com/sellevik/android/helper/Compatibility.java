package com.sellevik.android.helper;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.TabHost;

/**
 * Base of the per-SDK handling; the subclass for the running device is picked once by
 * CompatibilityInt and kept.
 */
public abstract class Compatibility
{
	private static Compatibility instance;

	public static synchronized Compatibility getCompatibility()
	{
		if (instance == null)
		{
			instance = CompatibilityInt.getCompatibility();
		}
		return instance;
	}

	public abstract int getSDKVersion();

	public abstract String getBuildSerial();

	public abstract void setPurgeableOptions(BitmapFactory.Options opts);

	public abstract void setWebSettingsCache(WebSettings settings);

	public abstract void setTabSpecStyle(Context context, TabHost.TabSpec tabSpec, String label, int background, int heightDip);

	public abstract boolean isC2DMEnabled();

	public abstract void setupZoomControls(WebSettings webSettings, boolean enable);

	/**
	 * Layer types exist from SDK 11; below that views are always drawn in software.
	 */
	public void setLayerTypeSoftware(View view)
	{
	}
}
