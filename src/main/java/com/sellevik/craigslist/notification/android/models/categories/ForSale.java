/*
 * For-sale categories sit under the group code "sss" and carry an optional minimum and maximum
 * asking price, kept in the notification's category extras under "minAsk" and "maxAsk". drawEdit
 * fills the editor from those extras, and save reads the editor back and replaces the extras
 * string. drawListRow and getExtrasCaption present the stored range.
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

public class ForSale extends Category {

    public ForSale(String name) {
        super(name, "sss", null);
    }

    public ForSale(String name, String abbreviation) {
        super(name, abbreviation, "sss");
    }

    @Override
    public void drawListRow(View view, Map<String, String> extras) {
        super.drawListRow(view, extras);
        String min = extras.get("minAsk");
        String max = extras.get("maxAsk");
        // extras must be non-null. The range row appears only if at least one bound is stored, and
        // a missing bound shows as "0"; for example, only minAsk=50 displays 50 and 0.
        if (min != null || max != null) {
            if (min == null)
                min = "0";
            if (max == null)
                max = "0";

            view.findViewById(R.id.price_range).setVisibility(View.VISIBLE);
            TextView minAsk = (TextView) view.findViewById(R.id.price_range_minask);
            TextView maxAsk = (TextView) view.findViewById(R.id.price_range_maxask);
            minAsk.setText(min);
            maxAsk.setText(max);
        }
    }

    @Override
    public View drawEdit(LayoutInflater inflater, Notification n) {
        View view = inflater.inflate(R.layout.cat_forsale, null);
        Map<String, String> extras = n.getCategoryExtras();
        String minAsk = extras.get("minAsk");
        // A missing or empty value leaves the field at its layout default.
        if (minAsk != null && !"".equals(minAsk)) {
            TextView tminAsk = (TextView) view.findViewById(R.id.cat_forsale_minask);
            tminAsk.setText(minAsk);
        }
        String maxAsk = extras.get("maxAsk");
        if (maxAsk != null && !"".equals(maxAsk)) {
            TextView tmaxAsk = (TextView) view.findViewById(R.id.cat_forsale_maxask);
            tmaxAsk.setText(maxAsk);
        }
        return view;
    }

    @Override
    public void save(View view, Notification n) {
        TextView tmaxAsk = (TextView) view.findViewById(R.id.cat_forsale_maxask);
        TextView tminAsk = (TextView) view.findViewById(R.id.cat_forsale_minask);

        String maxAsk = tmaxAsk.getText().toString().trim();
        String minAsk = tminAsk.getText().toString().trim();
        HashMap<String, String> r = new HashMap<String, String>();
        int ma = 0, mi = 0;

        // Empty or "0" input omits the key, so a stored bound is always a parsed, non-zero int.
        // Parsing normalizes the text, so "007" is stored as "7". Non-numeric or out-of-range
        // input makes Integer.parseInt throw NumberFormatException before categoryExtras is
        // touched.
        if (maxAsk.length() > 0 && !"0".equals(maxAsk)) {
            ma = Integer.parseInt(maxAsk);
            r.put("maxAsk", "" + ma);
        }
        if (minAsk.length() > 0 && !"0".equals(minAsk)) {
            mi = Integer.parseInt(minAsk);
            r.put("minAsk", "" + mi);
        }
        // Overwrites all previous extras with only the keys collected above.
        n.categoryExtras = StringUtils.optionHash2String(r);
    }

    @Override
    public boolean hasExtras() {
        return true;
    }

    @Override
    public String getExtrasCaption(Notification n) {
        if (n.categoryExtras != null && !"".equals(n.categoryExtras)) {
            Map<String, String> extras = n.getCategoryExtras();
            StringBuffer sb = new StringBuffer(n.categoryExtras.length());
            int minAsk = StringUtils.getInt(extras.get("minAsk"), 0);
            int maxAsk = StringUtils.getInt(extras.get("maxAsk"), 0);

            // Picks the caption by which bounds are positive. Min 100 and max 500 gives "price
            // range from 100 to 500", min 100 alone gives "minimum price of 100", and neither
            // gives "filters".
            if (minAsk > 0 && maxAsk > 0) {
                sb.append("price range from ").append(minAsk).append(" to ").append(maxAsk);
            } else if (minAsk > 0) {
                sb.append("minimum price of ").append(minAsk);
            } else if (maxAsk > 0) {
                sb.append("maximum price of ").append(maxAsk);
            } else {
                sb.append(super.getExtrasCaption(n));
            }
            return sb.toString();
        }
        return super.getExtrasCaption(n);
    }

}
