/*
 * Housing categories sit under the group code "hhh" and keep their filters in the notification
 * extras: the price bounds "minAsk" and "maxAsk", a bedroom count "bedrooms", and two flags,
 * "addTwo" and "addThree", driven by the cats and dogs checkboxes. drawEdit loads these into the
 * cat_housing layout and save writes them back as a fresh extras string, so the two must agree on
 * keys and value forms. drawListRow shows the price range the same way ForSale does.
 */
package com.sellevik.craigslist.notification.android.models.categories;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.sellevik.android.helper.StringUtils;
import com.sellevik.craigslist.notification.android.R;
import com.sellevik.craigslist.notification.android.models.Notification;

import java.util.HashMap;
import java.util.Map;

public class Housing extends Category {

    public Housing(String name) {
        super(name, "hhh", null);
    }

    public Housing(String name, String abbreviation) {
        super(name, abbreviation, "hhh");
    }

    @Override
    public void drawListRow(View view, Map<String, String> extras) {
        super.drawListRow(view, extras);
        String min = extras.get("minAsk");
        String max = extras.get("maxAsk");
        // extras must be non-null. Once either bound exists, a missing bound displays as "0".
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
        View view = inflater.inflate(R.layout.cat_housing, null);
        Map<String, String> extras = n.getCategoryExtras();
        String minAsk = extras.get("minAsk");
        if (minAsk != null && !"".equals(minAsk)) {
            TextView tminAsk = (TextView) view.findViewById(R.id.cat_housing_minask);
            tminAsk.setText(minAsk);
        }
        String maxAsk = extras.get("maxAsk");
        if (maxAsk != null && !"".equals(maxAsk)) {
            TextView tmaxAsk = (TextView) view.findViewById(R.id.cat_housing_maxask);
            tmaxAsk.setText(maxAsk);
        }
        String bedrooms = extras.get("bedrooms");
        if (bedrooms != null && !"".equals(bedrooms)) {
            Spinner spnBedrooms = (Spinner) view.findViewById(R.id.cat_housing_bedrooms);
            // The stored count is used directly as the spinner position, so "2" selects position
            // 2. A non-numeric value throws NumberFormatException, and this code does not check
            // the position against the spinner's items.
            int bd = Integer.parseInt(bedrooms);
            spnBedrooms.setSelection(bd);
        }

        String addTwo = extras.get("addTwo");
        // Any non-empty value checks the box; only the key's presence matters, not the value that
        // save wrote.
        if (addTwo != null && !"".equals(addTwo)) {
            CheckBox chkCats = (CheckBox) view.findViewById(R.id.cat_hosing_cats);
            chkCats.setChecked(true);
        }
        String addThree = extras.get("addThree");
        if (addThree != null && !"".equals(addThree)) {
            CheckBox chkDogs = (CheckBox) view.findViewById(R.id.cat_hosing_dogs);
            chkDogs.setChecked(true);
        }

        return view;
    }

    @Override
    public void save(View view, Notification n) {
        TextView tmaxAsk = (TextView) view.findViewById(R.id.cat_housing_maxask);
        TextView tminAsk = (TextView) view.findViewById(R.id.cat_housing_minask);
        Spinner spnBedrooms = (Spinner) view.findViewById(R.id.cat_housing_bedrooms);
        CheckBox chkCats = (CheckBox) view.findViewById(R.id.cat_hosing_cats);
        CheckBox chkDogs = (CheckBox) view.findViewById(R.id.cat_hosing_dogs);

        String maxAsk = tmaxAsk.getText().toString().trim();
        String minAsk = tminAsk.getText().toString().trim();
        // Position 0 means no bedroom filter and is not stored. Positions above 0 are saved as
        // their number, which matches the setSelection call in drawEdit.
        int bedrooms = spnBedrooms.getSelectedItemPosition();
        HashMap<String, String> r = new HashMap<String, String>();
        int ma = 0, mi = 0;

        // Same rules as ForSale: empty or "0" input is skipped, and any other text goes through
        // Integer.parseInt, which throws on non-numeric input.
        if (maxAsk.length() > 0 && !"0".equals(maxAsk)) {
            ma = Integer.parseInt(maxAsk);
            r.put("maxAsk", "" + ma);
        }
        if (minAsk.length() > 0 && !"0".equals(minAsk)) {
            mi = Integer.parseInt(minAsk);
            r.put("minAsk", "" + mi);
        }
        if (bedrooms > 0) {
            r.put("bedrooms", "" + bedrooms);
        }

        // An unchecked box omits its key, which drawEdit reads as unchecked.
        if (chkCats.isChecked()) {
            r.put("addTwo", "purrr");
        }
        if (chkDogs.isChecked()) {
            r.put("addThree", "wooof");
        }

        // Replaces all earlier extras with only the keys collected above.
        n.categoryExtras = StringUtils.optionHash2String(r);
    }

    @Override
    public boolean hasExtras() {
        return true;
    }
}
