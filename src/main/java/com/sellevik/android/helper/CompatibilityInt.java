/*
 * Picks the compatibility implementation for the running SDK level by testing the highest
 * threshold first; for example, level 10 fails the 13 and 11 tests and gets CompatibilityMin9.
 */
package com.sellevik.android.helper;

import android.os.Build;

public class CompatibilityInt
{
    public static Compatibility getCompatibility()
	{
        return
            Build.VERSION.SDK_INT >= 13 ? new CompatibilityMin13() :
            Build.VERSION.SDK_INT >= 11 ? new CompatibilityMin11() :
            Build.VERSION.SDK_INT >= 9  ? new CompatibilityMin9()  :
            Build.VERSION.SDK_INT >= 7  ? new CompatibilityMin7()  :
            new CompatibilityMin4();		
    }
}
