/*
 * Handles an age-range filter for personals notifications, stored under the minAsk and maxAsk
 * extras keys. drawEdit and save round-trip the two bounds through the edit form and
 * categoryExtras. drawListRow and getExtrasCaption turn the stored bounds into the same sentence,
 * one for a list row and one for a caption.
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

public class Personals extends Category { 
	
	public Personals(String name) {
		super(name, "ppp"); 
	}
	 
	public Personals(String name, String abbreviation) {
		super(name, abbreviation, "ppp");
	}
	
	@Override
	public void drawListRow(View row, Map<String, String> optionHash) {
		super.drawListRow(row, optionHash);
		
		String minAsk = optionHash.get("minAsk");
		String maxAsk = optionHash.get("maxAsk");
		
		// The text row is revealed whenever either key exists; if both read as 0 or less, the row
		// is shown with empty text.
		if (minAsk != null || maxAsk != null) {
			if (minAsk == null) { minAsk = "0"; } 
			if (maxAsk == null) { maxAsk = "0"; }
			 
			StringBuffer sb = new StringBuffer();
			int mi = StringUtils.getInt(minAsk, 0);
			int ma = StringUtils.getInt(maxAsk, 0);

			// For example, min 18 and max 30 give "age range from 18 to 30 years", while only max
			// 40 gives "maximum age of 40 years".
			if (mi > 0 && ma > 0) {
				sb.append("age range from ").append(mi).append(" to ").append(ma).append(" years");
			}
			else if (mi > 0) {
				sb.append("minimum age of ").append(mi).append(" years");
			}
			else if (ma > 0) {
				sb.append("maximum age of ").append(ma).append(" years");
			}
			
			TextView txtrow = (TextView) row.findViewById(R.id.cat_personals_row_txt);
			txtrow.setVisibility(View.VISIBLE);
			txtrow.setText(sb.toString());
			
		}
		
	}
	
	@Override
	public View drawEdit( LayoutInflater inflater, Notification n) {
		View view = inflater.inflate(R.layout.cat_personals, null);
		Map<String, String> h = n.getCategoryExtras();
		String val = null;
		
		val = h.get("minAsk");
		if (val != null && !"".equals(val)) {
			TextView tminAsk = (TextView) view.findViewById(R.id.cat_personals_minask);
			tminAsk.setText(val);
		}
		val = h.get("maxAsk");
		if (val != null && !"".equals(val)) {
			TextView tmaxAsk = (TextView) view.findViewById(R.id.cat_personals_maxask);
			tmaxAsk.setText(val);
		}
		
		return view;
	}
	
	@Override
	public void save(View v, Notification n) {
		TextView tmaxAsk = (TextView) v.findViewById(R.id.cat_personals_maxask);
		TextView tminAsk = (TextView) v.findViewById(R.id.cat_personals_minask);
		 
		String maxAsk = tmaxAsk.getText().toString().trim();
		String minAsk = tminAsk.getText().toString().trim();
		
		// Blank input or an exact 0 is omitted, and anything else must parse as an int or save
		// throws; the put order does not matter since the map is unordered.
		HashMap<String, String> h = new HashMap<String, String>();
		if (maxAsk.length() > 0) {
			if (!"0".equals(maxAsk)) {
				int ma = Integer.parseInt(maxAsk);
				h.put("maxAsk", ma + "");
			}
		}
		if (minAsk.length() > 0) {
			if (!"0".equals(minAsk)) {
				int mi = Integer.parseInt(minAsk);
				h.put("minAsk", mi + "");
			}
		}
		n.categoryExtras = StringUtils.optionHash2String(h);
	}
	
	@Override
	public boolean hasExtras() {
		return true;
	}
	
	@Override
	public String getExtrasCaption(Notification n) {
		String result = null;
		// With no stored extras, the parent's caption is used unchanged.
		if (n.categoryExtras == null || "".equals(n.categoryExtras)) {
			result = super.getExtrasCaption(n);
		}
		else {
			Map<String, String> extras = n.getCategoryExtras();
			// The capacity argument only sizes the buffer at the start; the result length is
			// unaffected.
			StringBuffer sb = new StringBuffer(n.categoryExtras.length());
			
			int mi = StringUtils.getInt(extras.get("minAsk"), 0);
			int ma = StringUtils.getInt(extras.get("maxAsk"), 0);
			
			if (mi > 0 && ma > 0) {
				sb.append("age range from ").append(mi).append(" to ").append(ma).append(" years");
			}
			else if (mi > 0) {
				sb.append("minimum age of ").append(mi).append(" years");				
			}
			else if (ma > 0) {
				sb.append("maximum age of ").append(ma).append(" years");
			}
			else {
				sb.append(super.getExtrasCaption(n));
			}
			result = sb.toString();
		}
		return result;
	}
}
