/*
 * Saves SharedPreferences edits with apply when the platform's Editor has it, found once by
 * reflection when the class loads, and otherwise with commit. A failed reflective call also falls
 * back to commit, so the edit is still saved.
 */
package com.sellevik.android.helper;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPreferencesCompat {
    
	private static final Method sApplyMethod = findApplyMethod();

	   /**
	    * Returns null when Editor has no public no-argument apply, which makes every save use
	    * commit.
	    */
	   private static Method findApplyMethod() {
	        Method apply = null;
	            try {
	                apply = SharedPreferences.Editor.class.getMethod("apply");
	            } catch (NoSuchMethodException e) {
	                // apply() not available, commit() is used instead
	            }
	        return apply;
	    }
	   
	   public static void apply(SharedPreferences.Editor editor) {
	        if (sApplyMethod != null) {
	            try {
	                sApplyMethod.invoke(editor);
	                return;
	            } catch (InvocationTargetException unused) {
	                // fall through
	            } catch (IllegalAccessException unused) {
	                // fall through
	            }
	        }
	        // Reached when apply is missing or its call failed; the boolean commit returns is
	        // ignored.
	        editor.commit();
	    }
}
