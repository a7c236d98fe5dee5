package com.belteZa.widget.time;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen size of an activity.
 */
public class ScreenInfo {
	private int height;

	public ScreenInfo(Activity activity) {
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		height = metric.heightPixels;
	}

	/** in pixels */
	public int getHeight() {
		return height;
	}
}
