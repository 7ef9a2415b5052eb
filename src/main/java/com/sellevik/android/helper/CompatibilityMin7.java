/*
 * From SDK 7 on, web views get an application cache on external storage, and C2DM is reported as
 * available.
 */
package com.sellevik.android.helper;

import android.webkit.WebSettings;

import java.io.File;

/**
 * Compatibility Class with handling for devices of SDK 7 or greater
 *
 */
public class CompatibilityMin7 extends CompatibilityMin4
{
	@Override
	public void setWebSettingsCache(WebSettings settings)
	{
		File cacheDir = SdcardUtils.getWebCacheDir();
		// If the cache directory is missing, the settings are left untouched and the web view
		// keeps its current cache mode.
		if (cacheDir!=null && cacheDir.exists())
		{
			settings.setAppCacheEnabled(true);
			settings.setAppCacheMaxSize(1048576);
			settings.setAppCachePath(cacheDir.getAbsolutePath());			
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		}		
	}
	
	@Override
	public boolean isC2DMEnabled()
	{
		return true;
	}
}
