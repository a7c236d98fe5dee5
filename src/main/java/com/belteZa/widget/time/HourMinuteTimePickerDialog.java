/*
 * Shows an hour-and-minute picker over a WheelMainOld on the timepicker layout. show hides the
 * year, month and day wheels, yet submit still reads all five wheels. The listener therefore gets
 * the values of the hidden date wheels along with the chosen hour and minute.
 */
package com.belteZa.widget.time;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belteZa.R;

public class HourMinuteTimePickerDialog extends AlertDialog {
	public interface DateTimeChosenListener {
		public void onDateTimeChosen(int year, int month, int day,int hour,int minute);
	}
	private WheelMainOld wheelMain;
	private DateTimeChosenListener listener;

	public HourMinuteTimePickerDialog(Context context, DateTimeChosenListener listener) {
		super(context);
		this.listener = listener;
		
		LinearLayout view = (LinearLayout) LayoutInflater.from(getContext()).inflate( R.layout.timepicker, null);
		// Needs an Activity context; any other Context makes this cast throw.
		ScreenInfo screenInfo = new ScreenInfo((Activity)context);
        wheelMain = new WheelMainOld(view,true);
		wheelMain.screenheight = screenInfo.getHeight();
		
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HourMinuteTimePickerDialog.super.hide();
			}
		});
		
		view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With no listener, submit leaves the dialog open.
				if (HourMinuteTimePickerDialog.this.listener != null) {
					HourMinuteTimePickerDialog.this.listener.onDateTimeChosen( wheelMain.getYear(), wheelMain.getMonth(), wheelMain.getDay(),wheelMain.getHour(),wheelMain.getMinute());
					HourMinuteTimePickerDialog.super.hide();
				}
			}
		});
		
		setView(view);
		
	}

	/**
	 * Seeds all five wheels, including the hidden date wheels whose values come back in the
	 * callback.
	 */
	public void updateDateTime(int year, int month, int day,int hour,int minute) {
		wheelMain.initDateTimePicker(year, month, day,hour,minute);
	}

	@Override
	public void show() {
		wheelMain.wv_year.setVisibility(View.GONE);
		wheelMain.wv_month.setVisibility(View.GONE);
		wheelMain.wv_day.setVisibility(View.GONE);
		super.show();
	}


	
	
}
