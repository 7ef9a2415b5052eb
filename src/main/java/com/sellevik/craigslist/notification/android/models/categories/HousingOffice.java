/*
 * Stores and shows housing search limits for a notification: asking price bounds and
 * square-footage bounds. drawEdit fills an inflated edit form from the notification's category
 * extras, save reads that same form back and replaces categoryExtras with a serialized map, and
 * drawListRow shows the stored price bounds in a list row. The keys minAsk, maxAsk, minSqft and
 * maxSqft must be spelled the same in all three methods for values to round-trip.
 */
package com.sellevik.craigslist.notification.android.models.categories;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sellevik.android.helper.StringUtils;
import com.sellevik.craigslist.notification.android.R;
import com.sellevik.craigslist.notification.android.models.Notification;

import java.util.HashMap;
import java.util.Map;

public class HousingOffice extends Category { 
	
	public boolean isShowingSquare = false;

	/**
	 * With only a name, the fixed code goes in the second argument and the third is null; the
	 * two-argument form passes it third instead.
	 */
	public HousingOffice(String name) {
		super(name, "hhh", null); 
	}
	
	public HousingOffice(String name, String abbreviation) {
		super(name, abbreviation, "hhh"); 
	}
	
	@Override
	public void drawListRow(View row, Map<String, String> optionHash) {
		super.drawListRow(row, optionHash);
		String minAsk = optionHash.get("minAsk");
		String maxAsk = optionHash.get("maxAsk");
		
		// The price row keeps the layout's default visibility unless at least one bound is stored;
		// a missing side is shown as 0, so storing only maxAsk=1500 shows 0 and 1500.
		if (minAsk != null || maxAsk != null) {
			if (minAsk == null) { minAsk = "0"; }
			if (maxAsk == null) { maxAsk = "0"; }
			
			row.findViewById(R.id.price_range).setVisibility(View.VISIBLE);
			TextView min = (TextView) row.findViewById(R.id.price_range_minask);
			TextView max = (TextView) row.findViewById(R.id.price_range_maxask);
			min.setText(minAsk);
			max.setText(maxAsk);
		}
	}
	
	@Override
	public View drawEdit( LayoutInflater inflater, Notification n) {
		View view = inflater.inflate(R.layout.cat_housing_office, null);
		Map<String, String> h = n.getCategoryExtras();
		String val = null;
		
		val = h.get("minAsk");
		// A field is prefilled only for a non-empty stored value; otherwise the layout's own text
		// stays.
		if (val != null && !"".equals(val)) {
			TextView tminAsk = (TextView) view.findViewById(R.id.cat_housing_minask);
			tminAsk.setText(val);
		}
		val = h.get("maxAsk");
		if (val != null && !"".equals(val)) {
			TextView tmaxAsk = (TextView) view.findViewById(R.id.cat_housing_maxask);
			tmaxAsk.setText(val);
		}
		
		val = h.get("minSqft");
		if (val != null && !"".equals(val)) {
			TextView tminSqft = (TextView) view.findViewById(R.id.cat_housing_minsqft);
			tminSqft.setText(val);
		}
		val = h.get("maxSqft");
		if (val != null && !"".equals(val)) {
			TextView tmaxSqft = (TextView) view.findViewById(R.id.cat_housing_maxsqft);
			tmaxSqft.setText(val);
		}
		
		return view;
	}
	
	@Override
	public void save(View v, Notification n) {
		TextView tminAsk = (TextView) v.findViewById(R.id.cat_housing_minask);
		TextView tmaxAsk = (TextView) v.findViewById(R.id.cat_housing_maxask);
		TextView tminSqft = (TextView) v.findViewById(R.id.cat_housing_minsqft);
		TextView tmaxSqft = (TextView) v.findViewById(R.id.cat_housing_maxsqft);
			
		String minAsk = tminAsk.getText().toString().trim();
		String maxAsk = tmaxAsk.getText().toString().trim();
		String minSqft = tminSqft.getText().toString().trim();
		String maxSqft = tmaxSqft.getText().toString().trim();
		
		// Blank fields and an exact 0 are left out of the map; other text goes through
		// Integer.parseInt, so "0450" is stored as "450", "00" as "0", and non-digits throw
		// NumberFormatException.
		HashMap<String, String> h = new HashMap<String, String>();
		if (minAsk.length() > 0) {
			if (!"0".equals(minAsk)) {
				int ma = Integer.parseInt(minAsk);
				h.put("minAsk", ma + "");
			}
		}
		
		if (maxAsk.length() > 0) {
			if (!"0".equals(maxAsk)) {
				int ma = Integer.parseInt(maxAsk);
				h.put("maxAsk", ma + "");
			}
		}
		
		if (minSqft.length() > 0) {
			if (!"0".equals(minSqft)) {
				int ma = Integer.parseInt(minSqft);
				h.put("minSqft", ma + "");
			}
		}
		
		if (maxSqft.length() > 0) {
			if (!"0".equals(maxSqft)) {
				int ma = Integer.parseInt(maxSqft);
				h.put("maxSqft", ma + "");
			}
		}
		// The whole extras string is replaced, so any key not written above is dropped.
		n.categoryExtras = StringUtils.optionHash2String(h);
	}
	
	@Override
	public boolean hasExtras() {
		return true;
	}
}
