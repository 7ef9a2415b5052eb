package com.sellevik.android.helper;

/**
 * Compatibility Class with handling for devices of SDK 13 or greater
 *
 */
public class CompatibilityMin13 extends CompatibilityMin11
{
	
}
