package com.sellevik.android.helper;

import android.view.View;

/**
 * Compatibility Class with handling for devices of SDK 11 or greater
 *
 */
public class CompatibilityMin11 extends CompatibilityMin9
{
	@Override
	public void setLayerTypeSoftware(View view)
	{
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
}
