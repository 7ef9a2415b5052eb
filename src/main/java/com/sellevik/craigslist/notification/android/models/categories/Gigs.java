/*
 * Gig categories sit under the group code "ggg" and have one optional filter, addThree, which is
 * chosen with three radio buttons and stored in the extras as "pay" or "nopay". save maps the
 * radio choice to the extras string and drawEdit maps it back, with no stored value meaning the
 * "all" button. drawListRow appends the choice to the label built by Category.
 */
package com.sellevik.craigslist.notification.android.models.categories;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sellevik.android.helper.StringUtils;
import com.sellevik.craigslist.notification.android.R;
import com.sellevik.craigslist.notification.android.models.Notification;

import java.util.HashMap;
import java.util.Map;

public class Gigs extends Category {

    public Gigs(String name) {
        super(name, "ggg", null);
    }

    public Gigs(String name, String abbreviation) {
        super(name, abbreviation, "ggg");
    }

    @Override
    public void drawListRow(View view, Map<String, String> extras) {
        super.drawListRow(view, extras);
        TextView txt = (TextView) view.findViewById(R.id.cat_default_txt);
        String addThree = extras.get("addThree");

        StringBuffer t = new StringBuffer();
        // Relies on super having set cat_default_txt, so "gigs -> computer gigs" becomes "gigs ->
        // computer gigs -> pay". Any other value leaves the label unchanged.
        if ("pay".equals(addThree)) {
            t.append(" -> ").append("pay");
        } else if ("nopay".equals(addThree)) {
            t.append(" -> ").append("no-pay");
        }
        if (t.length() > 0) {
            t.insert(0, txt.getText().toString());
            txt.setText(t.toString());
        }
    }

    @Override
    public View drawEdit(LayoutInflater inflater, Notification n) {
        View view = inflater.inflate(R.layout.cat_gigs, null);
        Map<String, String> extras = n.getCategoryExtras();
        String addThree = extras.get("addThree");
        RadioButton pay = (RadioButton) view.findViewById(R.id.cat_gigs_pay);
        RadioButton nopay = (RadioButton) view.findViewById(R.id.cat_gigs_nopay);
        RadioButton all = (RadioButton) view.findViewById(R.id.cat_gigs_all);
        if ("pay".equals(addThree)) {
            pay.setChecked(true);
        } else if ("nopay".equals(addThree)) {
            nopay.setChecked(true);
        } else {
            all.setChecked(true);
        }
        return view;
    }

    @Override
    public void save(View view, Notification n) {
        RadioButton pay = (RadioButton) view.findViewById(R.id.cat_gigs_pay);
        RadioButton nopay = (RadioButton) view.findViewById(R.id.cat_gigs_nopay);
        HashMap<String, String> r = new HashMap<String, String>();
        // With "all" checked no key is written, so the extras become empty and drawEdit later
        // selects "all" again.
        if (pay.isChecked()) {
            r.put("addThree", "pay");
        } else if (nopay.isChecked()) {
            r.put("addThree", "nopay");
        }
        n.categoryExtras = StringUtils.optionHash2String(r);
    }

    @Override
    public boolean hasExtras() {
        return true;
    }

}
