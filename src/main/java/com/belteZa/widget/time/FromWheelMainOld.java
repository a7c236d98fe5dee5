package com.belteZa.widget.time;

import android.widget.LinearLayout;

/**
 * Start time (hour, minute) of the fromtotimepicker layout: its first two WheelViews in layout
 * order.
 */
public class FromWheelMainOld {
	/** Screen height in pixels, set by the dialog */
	public int screenheight;
	private WheelView wv_hours;
	private WheelView wv_mins;

	public FromWheelMainOld(LinearLayout view) {
		this(view, 0);
	}

	/**
	 * first: index, in layout order, of this pair's hour wheel among the layout's WheelViews.
	 */
	FromWheelMainOld(LinearLayout view, int first) {
		WheelView[] wheels = WheelView.findWheels(view, first, 2);
		wv_hours = wheels[0];
		wv_mins = wheels[1];
		wv_hours.setAdapter(new WheelMain.NumberAdapter(0, 23, "%02d时"));
		wv_mins.setAdapter(new WheelMain.NumberAdapter(0, 59, "%02d分"));
	}

	public void initDateTimePicker(int hour, int minute) {
		wv_hours.setCurrentItem(hour);
		wv_mins.setCurrentItem(minute);
	}

	public int getHour() {
		return wv_hours.getCurrentItem();
	}

	public int getMinute() {
		return wv_mins.getCurrentItem();
	}
}
