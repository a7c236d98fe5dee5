package com.belteZa.widget.time;

import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * Year, month, day, hour and minute wheels of the timepicker layout: its first five WheelViews in
 * layout order. Month is 0-based as in Calendar; the day wheel follows the month's length.
 */
public class WheelMain {
	static final int START_YEAR = 1900;
	static final int END_YEAR = 2100;

	/** Screen height in pixels, set by the dialogs */
	public int screenheight;
	WheelView wv_year;
	WheelView wv_month;
	WheelView wv_day;
	WheelView wv_hours;
	WheelView wv_mins;
	private int dayCount = 31;

	/**
	 * hasSelectTime: whether the hour and minute wheels are used (they are still created).
	 */
	public WheelMain(LinearLayout view, boolean hasSelectTime) {
		WheelView[] wheels = WheelView.findWheels(view, 0, 5);
		wv_year = wheels[0];
		wv_month = wheels[1];
		wv_day = wheels[2];
		wv_hours = wheels[3];
		wv_mins = wheels[4];
		wv_year.setAdapter(new NumberAdapter(START_YEAR, END_YEAR, "%d年"));
		wv_month.setAdapter(new NumberAdapter(1, 12, "%02d月"));
		wv_day.setAdapter(new NumberAdapter(1, 31, "%02d日"));
		wv_hours.setAdapter(new NumberAdapter(0, 23, "%02d时"));
		wv_mins.setAdapter(new NumberAdapter(0, 59, "%02d分"));
		if (!hasSelectTime) {
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);
		}
		OnWheelChangedListener monthLength = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		wv_year.addChangingListener(monthLength);
		wv_month.addChangingListener(monthLength);
	}

	private void updateDays() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(getYear(), getMonth(), 1);
		int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (days != dayCount) {
			dayCount = days;
			wv_day.setAdapter(new NumberAdapter(1, days, "%02d日"));
		}
	}

	/**
	 * Values outside the wheels' ranges are moved to the nearest end (e.g. year 0 shows 1900,
	 * day 0 shows 1).
	 */
	public void initDateTimePicker(int year, int month, int day, int hour, int minute) {
		wv_year.setCurrentItem(year - START_YEAR);
		wv_month.setCurrentItem(month);
		updateDays();
		wv_day.setCurrentItem(day - 1);
		wv_hours.setCurrentItem(hour);
		wv_mins.setCurrentItem(minute);
	}

	public int getYear() {
		return wv_year.getCurrentItem() + START_YEAR;
	}

	/** 0-based */
	public int getMonth() {
		return wv_month.getCurrentItem();
	}

	public int getDay() {
		return wv_day.getCurrentItem() + 1;
	}

	public int getHour() {
		return wv_hours.getCurrentItem();
	}

	public int getMinute() {
		return wv_mins.getCurrentItem();
	}

	/**
	 * Items min..max, shown through format.
	 */
	static class NumberAdapter implements WheelAdapter {
		private final int min;
		private final int max;
		private final String format;

		NumberAdapter(int min, int max, String format) {
			this.min = min;
			this.max = max;
			this.format = format;
		}

		@Override
		public int getItemsCount() {
			return max - min + 1;
		}

		@Override
		public String getItem(int index) {
			if (index < 0 || index >= getItemsCount()) {
				return null;
			}
			return String.format(format, min + index);
		}

		@Override
		public int getMaximumLength() {
			return String.format(format, max).length();
		}
	}
}
