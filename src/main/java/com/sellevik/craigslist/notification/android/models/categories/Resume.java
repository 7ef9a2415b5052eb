/*
 * Category subtype with no extras; both arguments pass straight to the parent.
 */
package com.sellevik.craigslist.notification.android.models.categories;

public class Resume extends Category { 
	
	public Resume(String name, String abbreviation) {
		super(name, abbreviation);
	}
	 
	
}
