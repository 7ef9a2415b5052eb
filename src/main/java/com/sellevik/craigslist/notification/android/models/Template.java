/*
 * Holds a text template and stores a list of them as one string, joined by the "<#ts>" separator
 * and split apart again on load. Empty texts are dropped in both directions, so ["a","","b"]
 * becomes "a<#ts>b" and reads back as ["a","b"].
 */
package com.sellevik.craigslist.notification.android.models;

import java.util.ArrayList;

public class Template {
	public String text;
	
	
	public Template(String text) {
		this.text = text;
	}
	
	public static ArrayList<Template> unserializeTemplateList(String templates) {		
		ArrayList<Template> result = new ArrayList<Template>();
		
		// Null or empty input gives an empty list.
		if (templates == null || "".equals(templates)) {
			return result;
		}
		
		String[] spt = templates.split("<#ts>");
		for (String string : spt) {
			if (!"".equals(string)) {
				Template t = new Template(string);
				result.add(t);
			}
		}
		
		return result;
	}
	
	public static String serializeTemplateList(ArrayList<Template> templates) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < templates.size(); i++) {
			Template t = templates.get(i);
			if (!"".equals(t.text)) {
				if (result.length() > 0) {
					result.append("<#ts>");
				}
				result.append(t.text);
			}
		}
		return result.toString();
	}
}
