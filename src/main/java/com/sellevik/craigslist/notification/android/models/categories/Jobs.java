/*
 * Keeps a notification's job-type filters as five checkbox flags. drawEdit inflates the jobs form
 * and ticks each box whose stored extra equals its fixed value, and save rebuilds categoryExtras
 * from the ticked boxes. Each key, addOne through addFive, and its literal value must be spelled
 * identically in both methods.
 */
package com.sellevik.craigslist.notification.android.models.categories;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.sellevik.android.helper.StringUtils;
import com.sellevik.craigslist.notification.android.R;
import com.sellevik.craigslist.notification.android.models.Notification;

import java.util.HashMap;
import java.util.Map;

public class Jobs extends Category { 
	
	/**
	 * The name-only form passes the fixed code as second argument with a null third; the other
	 * form passes it third.
	 */
	public Jobs(String name) {
		super(name, "jjj", null); 
	}
	
	public Jobs(String name, String abbreviation) {
		super(name, abbreviation, "jjj"); 
	}
	
	@Override
	public View drawEdit( LayoutInflater inflater, Notification n) {
		View view = inflater.inflate(R.layout.cat_jobs, null);
		Map<String, String> h = n.getCategoryExtras();
		
		String addOne = h.get("addOne");
		String addTwo = h.get("addTwo");
		String addThree = h.get("addThree");
		String addFour = h.get("addFour");
		String addFive = h.get("addFive");
		
		CheckBox telecommuting = (CheckBox) view.findViewById(R.id.cat_jobs_telecommuting);
		CheckBox contract = (CheckBox) view.findViewById(R.id.cat_jobs_contract);
		CheckBox intership = (CheckBox) view.findViewById(R.id.cat_jobs_intership);
		CheckBox parttime = (CheckBox) view.findViewById(R.id.cat_jobs_parttime);
		CheckBox nonprofit = (CheckBox) view.findViewById(R.id.cat_jobs_nonprofit);
		
		// Matching is exact and case-sensitive; a missing key or any other value leaves the box
		// unticked.
		if ("telecommuting".equals(addOne)) { telecommuting.setChecked(true); }
		if ("contract".equals(addTwo)) { contract.setChecked(true); }
		if ("intership".equals(addThree)) { intership.setChecked(true); }
		if ("part-time".equals(addFour)) { parttime.setChecked(true); }
		if ("non-profit".equals(addFive)) { nonprofit.setChecked(true); }
		
		return view;
	}
	
	@Override
	public void save(View v, Notification n) {
		CheckBox telecommuting = (CheckBox) v.findViewById(R.id.cat_jobs_telecommuting);
		CheckBox contract = (CheckBox) v.findViewById(R.id.cat_jobs_contract);
		CheckBox intership = (CheckBox) v.findViewById(R.id.cat_jobs_intership);
		CheckBox parttime = (CheckBox) v.findViewById(R.id.cat_jobs_parttime);
		CheckBox nonprofit = (CheckBox) v.findViewById(R.id.cat_jobs_nonprofit);
		
		// Unticked boxes write no key at all, so a notification with nothing ticked saves an empty
		// map and later reads back with every box clear.
		HashMap<String, String> h = new HashMap<String, String>();
		if (telecommuting.isChecked()) { h.put("addOne", "telecommuting"); }
		if (contract.isChecked()) { h.put("addTwo", "contract"); }
		if (intership.isChecked()) { h.put("addThree", "intership"); }
		if (parttime.isChecked()) { h.put("addFour", "part-time"); }
		if (nonprofit.isChecked()) { h.put("addFive", "non-profit"); }
		
		// Replaces the whole extras string with the serialized flags.
		n.categoryExtras = StringUtils.optionHash2String(h);
	}
	
	@Override
	public boolean hasExtras() {
		return true;
	}
	
}
