/*
 * Category subtype with no extras; a name-only instance passes the fixed code to the parent.
 */
package com.sellevik.craigslist.notification.android.models.categories;

public class Services extends Category { 
	
	public Services(String name) {
		super(name, "bbb"); 
	}
	 
	public Services(String name, String abbreviation) {
		super(name, abbreviation, "bbb");
	}
	
	 
}
