/*
 * Shows a drop-down popup with one row per course in courseInfo and reports the tapped row's name
 * and id to the subclass through onPosClick. Each row is built from the first String[] of its
 * course list, whose elements 0 and 1 are the name and the id.
 */
package com.belteZa.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belteZa.R;

import java.util.List;

public abstract class ExamChooseMenu {
	private PopupWindow pop;

	private Activity activity;

	public String text_name, text_id;

	public ExamChooseMenu(Activity activity, List<List<String[]>> courseInfo) {
		this.activity = activity;
		View view = activity.getLayoutInflater().inflate(R.layout.exam_menu_view, null);
		LinearLayout popContainer = (LinearLayout) view.findViewById(R.id.popdialog);
		popContainer.removeAllViews();
		final LayoutInflater layoutInflater = LayoutInflater.from(activity);
		pop = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pop.setOutsideTouchable(false);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		// The first and last rows get top and bottom backgrounds, but because of the else-if order
		// a single row gets only the top one and the second of two rows never gets the bottom one;
		// rows 0 and 1 and the last row hide line1.
		for (int i = 0; i < courseInfo.size(); i++) {
			final String[] str = courseInfo.get(i).get(0);
			final LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.exam_menu_item, null);
			TextView tv_name = (TextView) itemView.findViewById(R.id.name);
			if (i == 0) {
				tv_name.setBackgroundResource(R.drawable.menu_textview_draw_top);
				itemView.findViewById(R.id.line1).setVisibility(View.GONE);
			} else if (i == 1) {
				itemView.findViewById(R.id.line1).setVisibility(View.GONE);
			} else if (i == courseInfo.size() - 1) {
				tv_name.setBackgroundResource(R.drawable.menu_textview_draw_bottom);
				itemView.findViewById(R.id.line1).setVisibility(View.GONE);
			}
			tv_name.setText(str[0]);
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// onPosClick runs before text_name and text_id are updated, so inside it they
					// still hold the previous choice, or null on the first one.
					onPosClick(str[0], str[1]);
					text_name = str[0];
					text_id = str[1];
				}
			});
			popContainer.addView(itemView);
		}
	}

	public void show(final View parent) {
		pop.showAsDropDown(parent);
	}

	public void show(final View parent, int xoff) {
		pop.showAsDropDown(parent, xoff, 0);
	}

	public void dismiss() {
		pop.dismiss();
	}

	public abstract void onPosClick(final String name, final String Id);
}
