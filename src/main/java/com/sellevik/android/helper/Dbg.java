/*
 * Writes error and debug messages under the app's log tag only when the compile-time debug flag is
 * set; otherwise both calls do nothing.
 */
package com.sellevik.android.helper;

import android.util.Log;

public class Dbg 
{
	public static final boolean IS_DEBUG = Constants.IS_DEBUG;
	
	public static void debugError(String message, Throwable err)
	{
		if (IS_DEBUG)
		{
			Log.e(Constants.TAG,  message,  err);
		}				
	}	
		
	public static void debug(String message)
	{
		if (IS_DEBUG)
		{
			Log.d(Constants.TAG,  message );
		}		
	}
}
