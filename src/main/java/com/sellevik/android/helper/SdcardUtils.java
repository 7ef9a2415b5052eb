package com.sellevik.android.helper;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public class SdcardUtils
{
	static final String UPLOAD_PREFIX = "upload-";

	/**
	 * Free space of the internal data partition, in KB.
	 */
	public static long getInternalFreeSpace()
	{
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return (long) stat.getAvailableBlocks() * stat.getBlockSize() / 1024;
	}

	static File getAppDir(String name)
	{
		return new File(Environment.getExternalStorageDirectory() + "/" + Constants.PACKAGE_NAME + "/" + name);
	}

	/**
	 * The web view cache folder on the sdcard, created when missing; null when no sdcard is
	 * mounted.
	 */
	public static File getWebCacheDir()
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
		File dir = getAppDir("webcache");
		dir.mkdirs();
		return dir;
	}

	/**
	 * A new file for an image to share; its folder exists, the file itself is not created.
	 */
	public static File getUploadTmpFile()
	{
		File dir = getAppDir("tmp");
		dir.mkdirs();
		return new File(dir, UPLOAD_PREFIX + System.currentTimeMillis() + ".jpg");
	}

	/**
	 * Deletes the images left by earlier shares.
	 */
	public static void cleanupOldUploadTmpFile()
	{
		File[] files = getAppDir("tmp").listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.getName().startsWith(UPLOAD_PREFIX) && !f.delete()) {
				Log.w(Constants.TAG, "could not delete " + f);
			}
		}
	}
}
