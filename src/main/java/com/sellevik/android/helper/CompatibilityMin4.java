/*
 * Baseline compatibility behaviour for the oldest SDK levels, which CompatibilityMin7 and
 * CompatibilityMin9 extend and partly override. It reports no build serial and no C2DM support,
 * turns off the web cache and builds each tab indicator as a plain button.
 */
package com.sellevik.android.helper;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.TabHost;

/**
 * Compatibility Class with handling for devices of SDK 4 or greater
 *
 */
public class CompatibilityMin4 extends Compatibility
{
	public void setPurgeableOptions(BitmapFactory.Options opts)
	{
		// Marks decoded bitmaps as purgeable, so the system may free their pixel memory under
		// pressure and decode them again when needed.
		opts.inInputShareable = true;
		opts.inPurgeable = true;
	}

	public int getSDKVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	public String getBuildSerial()
	{
		return null;
	}

	public void setWebSettingsCache(WebSettings settings)
	{
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

	public void setTabSpecStyle(Context context, TabHost.TabSpec tabSpec, String label, int background, int heightDip)
	{
		Button btn = new Button(context);
        btn.setText(label);
        btn.setBackgroundResource(background);
        // The height is given in dip and converted to pixels, so the tab keeps the same physical
        // size on screens of any density.
        int height = ImageHelper.dipToPixel(context, heightDip);
        btn.setHeight(height);
        btn.setTextColor(Color.WHITE);		
        tabSpec.setIndicator(btn);
	}

	@Override
	public boolean isC2DMEnabled()
	{
		return false;
	}

	@Override
	public void setupZoomControls(WebSettings webSettings, boolean enable)
	{
        // Zoom support is always on; only the built-in zoom controls follow the enable flag.
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(enable);
		
	}
}
