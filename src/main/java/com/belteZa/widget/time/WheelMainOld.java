package com.belteZa.widget.time;

import android.widget.LinearLayout;

/**
 * The wheels of HourMinuteTimePickerDialog: the same five wheels as WheelMain.
 */
public class WheelMainOld extends WheelMain {

	public WheelMainOld(LinearLayout view, boolean hasSelectTime) {
		super(view, hasSelectTime);
	}
}
