/*
 * Stand-in for the popup action library's QuickAction (outside code, not served by any
 * registry): a popup window of action buttons shown below its anchor view, or above it when
 * there is no room below, built from the app's R.layout.action_popup and R.layout.action_item.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sellevik.craigslist.notification.android.R;

public class QuickAction {
	final View anchor;
	final LayoutInflater inflater;
	final View root;
	final ViewGroup tracks;
	final PopupWindow window;

	public QuickAction(View anchor) {
		this.anchor = anchor;
		Context context = anchor.getContext();
		inflater = LayoutInflater.from(context);
		root = inflater.inflate(R.layout.action_popup, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);
		window = new PopupWindow(context);
		window.setContentView(root);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background lets a touch outside the popup dismiss it.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		View button = inflater.inflate(R.layout.action_item, tracks, false);
		ImageView icon = (ImageView) button.findViewById(R.id.icon);
		TextView title = (TextView) button.findViewById(R.id.title);
		if (item.icon != null) icon.setImageDrawable(item.icon);
		else icon.setVisibility(View.GONE);
		if (item.title != null) title.setText(item.title);
		else title.setVisibility(View.GONE);
		button.setOnClickListener(item.listener);
		tracks.addView(button);
	}

	public void show() {
		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		View arrowUp = root.findViewById(R.id.arrow_up);
		View arrowDown = root.findViewById(R.id.arrow_down);
		arrowUp.setVisibility(View.VISIBLE);
		arrowDown.setVisibility(View.GONE);
		root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int popupHeight = root.getMeasuredHeight();
		int anchorBottom = loc[1] + anchor.getHeight();
		int screenHeight = anchor.getResources().getDisplayMetrics().heightPixels;
		boolean below = anchorBottom + popupHeight <= screenHeight;
		if (!below) {
			arrowUp.setVisibility(View.GONE);
			arrowDown.setVisibility(View.VISIBLE);
		}
		window.setAnimationStyle(below ? R.style.Animations_PopDownMenu : R.style.Animations_PopUpMenu);
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, loc[0], below ? anchorBottom : loc[1] - popupHeight);
	}

	public void dismiss() {
		window.dismiss();
	}
}
