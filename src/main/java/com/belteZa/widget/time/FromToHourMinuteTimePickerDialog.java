/*
 * Shows two hour-and-minute wheel sets on one fromtotimepicker layout, one for the start and one
 * for the end of a range. updateDateTime seeds both sets before show. Submit passes the four
 * values to the listener and hides the dialog, with no check that the end comes after the start.
 */
package com.belteZa.widget.time;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.belteZa.R;

public class FromToHourMinuteTimePickerDialog extends AlertDialog {
	public interface DateTimeChosenListener {
		public void onDateTimeChosen(int fromHour,int fromMinute,int toHour,int toMinute);
	}
	private FromWheelMainOld wheelMainFrom;
	private ToWheelMainOld wheelMainTo;
	private DateTimeChosenListener listener;

	public FromToHourMinuteTimePickerDialog(Context context, DateTimeChosenListener listener) {
		super(context);
		this.listener = listener;
		
		LinearLayout view = (LinearLayout) LayoutInflater.from(getContext()).inflate( R.layout.fromtotimepicker, null);
		Window window = getWindow();  
		Display d = window.getWindowManager().getDefaultDisplay();  
        window.getAttributes();  
        int height = (int) (d.getHeight() * 0.8);
        // On a 720-pixel-wide display this gives a minimum width of 576.
        int width = (int) (d.getWidth() * 0.8);  //minimum width is 0.8 of the screen width
        view.setMinimumWidth(width);
		// context must be an Activity, or this cast throws.
		ScreenInfo screenInfo = new ScreenInfo((Activity)context);
		// Both wheel objects are built from the same inflated view.
		wheelMainFrom = new FromWheelMainOld(view);
		wheelMainFrom.screenheight = screenInfo.getHeight();
		wheelMainTo = new ToWheelMainOld(view);
		wheelMainTo.screenheight = screenInfo.getHeight();
		view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Without a listener, submit neither reports nor hides.
				if (FromToHourMinuteTimePickerDialog.this.listener != null) {
					FromToHourMinuteTimePickerDialog.this.listener.onDateTimeChosen( wheelMainFrom.getHour(), wheelMainFrom.getMinute(), wheelMainTo.getHour(),wheelMainTo.getMinute());
					FromToHourMinuteTimePickerDialog.super.hide();
				}
			}
		});
		
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FromToHourMinuteTimePickerDialog.super.hide();
			}
		});
		
		setView(view);
	}

	/**
	 * WifiTimeSettingSetDialog calls this before show, with values parsed from its range label.
	 */
	public void updateDateTime(int fromHour, int fromMinute,int toHour,int toMinute) {
		wheelMainFrom.initDateTimePicker(fromHour, fromMinute);
		wheelMainTo.initDateTimePicker(toHour, toMinute);
	}

	@Override
	public void show() {
		super.show();
	}
	
}
