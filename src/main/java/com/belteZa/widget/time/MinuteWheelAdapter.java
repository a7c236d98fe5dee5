/*
 * Wheel adapter over twelve fixed minute values. getItem applies the optional format, e.g. "%02d"
 * at index 1 gives "05", and returns null out of range.
 */
package com.belteZa.widget.time;

/**
 * Wheel adapter for minutes in steps of five.
 */
public class MinuteWheelAdapter implements WheelAdapter {

	private int[] minutes = {0, 5, 10, 15, 20,25,30,35,40,45,50,55};

	private String format;

	public MinuteWheelAdapter(String format) {
		this.format = format;
	}
	
	public MinuteWheelAdapter(){
		this(null);
	}
	

	@Override
	public String getItem(int index) {
		if(index >= 0 && index < getItemsCount()){
			int value = minutes[index];
			return format != null ? String.format(format, value) : Integer.toString(value);
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return minutes.length;
	}

	@Override
	public int getMaximumLength() {
		return 2;
	}
}
