/*
 * Static checks of the primary external storage state, plus the path of this app's folder on that
 * storage; each check compares the current state with one constant, so at most one of them is true
 * at a time.
 */
package com.sellevik.craigslist.notification.android.utils;

import android.os.Environment;

import java.io.File;

public class SDHandler {

	static final String APP_PACKAGE = "com.sellevik.craigslist.notification.android";
	 static public boolean isExternalStorageAvailable() {
		    String extStorageState = Environment.getExternalStorageState();
		    // Read-only media has its own state and makes this false.
		    if(Environment.MEDIA_MOUNTED.equals(extStorageState)) {
		        return true;
		    }
		    return false;
		}
	 static public boolean isExternalStorageUnmounted() {
		    String extStorageState = Environment.getExternalStorageState();
		    if(Environment.MEDIA_UNMOUNTED.equals(extStorageState)) {
		        return true;
		    }
		    return false;
		}
	 static public boolean isExternalStorageRemoved() {
		    String extStorageState = Environment.getExternalStorageState();
		    if(Environment.MEDIA_REMOVED.equals(extStorageState)) {
		        return true;
		    }
		    return false;
		}
	 static public File getExternalStorageDir() {
		 // Only builds the path under the storage root; the folder is not created here.
		 File dir = new File (Environment.getExternalStorageDirectory() + "/" + APP_PACKAGE + "/files");
		 return dir;
	 }
	 
	 
	    /* Checks if external storage is mounted read-only */
	    public static boolean isExternalStorageReadOnly() {
	        String state = Environment.getExternalStorageState();
	        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	            return true;
	        }
	        return false;
	    }
}
