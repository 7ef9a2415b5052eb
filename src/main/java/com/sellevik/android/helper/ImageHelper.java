package com.sellevik.android.helper;

import android.content.Context;

public class ImageHelper
{
	/**
	 * Converts a size in density-independent pixels to screen pixels, rounded.
	 */
	public static int dipToPixel(Context context, int dip)
	{
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}
}
