package com.belteZa.widget.time;

import android.widget.LinearLayout;

/**
 * End time (hour, minute) of the fromtotimepicker layout: its third and fourth WheelViews in
 * layout order.
 */
public class ToWheelMainOld extends FromWheelMainOld {

	public ToWheelMainOld(LinearLayout view) {
		super(view, 2);
	}
}
