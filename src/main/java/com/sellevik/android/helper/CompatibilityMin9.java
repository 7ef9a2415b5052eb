package com.sellevik.android.helper;

import android.os.Build;

/**
 * Compatibility Class with handling for devices of SDK 9 or greater
 *
 */
public class CompatibilityMin9 extends CompatibilityMin7
{
	/**
	 * Build.SERIAL exists from SDK 9, so this override replaces the null returned for older
	 * devices.
	 */
	public String getBuildSerial()
	{
		return Build.SERIAL;
	}	
	
}
