/*
 * Reads an asset fully into memory and decodes it as UTF-8; a read error is logged and yields an
 * empty string.
 */
package com.sellevik.android.helper;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetsHelper
{
	/**
	 * The whole asset as UTF-8 text; an empty string when it can't be read.
	 */
	public static String getStringFromAssets(Context context, String name)
	{
		InputStream in = null;
		try {
			in = context.getAssets().open(name);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// Copies only the n bytes each read returned, and stops when read gives -1 at end of
			// stream.
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			return bos.toString("UTF-8");
		} catch (IOException e) {
			Log.e(Constants.TAG, "error reading asset " + name, e);
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
