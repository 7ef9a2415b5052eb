/*
 * Adapter that shows each string of a list as HTML-formatted text in a one-line row layout,
 * reusing row views through a tag holder.
 */
package com.sellevik.craigslist.notification.android;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class SimpleRowAdapter extends ArrayAdapter<String> {

	private final LayoutInflater inflater;


	public SimpleRowAdapter(Context context, List<String> objects) {
		super(context, RESOURCE, objects);
		inflater = LayoutInflater.from(context);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView = convertView;

		// A new row is inflated only when there is no recycled view; the holder keeps the title
		// view so that later binds skip the lookup.
		if (rowView == null) {
			rowView = inflater.inflate(RESOURCE, null);
			holder = new ViewHolder();
			holder.nameTxVw = (TextView) rowView.findViewById(R.id.simple_row_title);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		String r = getItem(position);
		// A null item is only logged; the code still goes on to bind it.
		if (r == null) {
			Log.e("craigslist-notification", "Invalid category for position: " + position);
		}
		// The item is parsed as HTML, so markup in the string is rendered rather than shown
		// literally.
		holder.nameTxVw.setText(Html.fromHtml(r));
		return rowView;
	}


	private static final int RESOURCE = R.layout.simple_row_adapter;

	static class ViewHolder {
		TextView nameTxVw;
	}
}
