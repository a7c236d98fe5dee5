/*
 * Shows a year picker built on a WheelMain and the timepicker layout. show hides the month, day,
 * hour and minute wheels and leaves the year wheel visible. Submit still reports all five wheel
 * values to the listener and hides the dialog.
 */
package com.belteZa.widget.time;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belteZa.R;

public class YearPickerDialog extends AlertDialog {
	public interface DateTimeChosenListener {
		public void onDateTimeChosen(int year, int month, int day,int hour,int minute);
	}
	private WheelMain wheelMain;
	private DateTimeChosenListener listener;

	public YearPickerDialog(Context context, DateTimeChosenListener listener) {
		super(context);
		this.listener = listener;
		
		LinearLayout view = (LinearLayout) LayoutInflater.from(getContext()).inflate( R.layout.timepicker, null);
        // Fixes the year view's minimum width at 800 pixels on every screen size.
        view.findViewById(R.id.year).setMinimumWidth(800);
		// context must be an Activity, or this cast throws.
		ScreenInfo screenInfo = new ScreenInfo((Activity)context);
        wheelMain = new WheelMain(view,true);
		wheelMain.screenheight = screenInfo.getHeight();

		view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With no listener, submit leaves the dialog open.
				if (YearPickerDialog.this.listener != null) {
					YearPickerDialog.this.listener.onDateTimeChosen( wheelMain.getYear(), wheelMain.getMonth(), wheelMain.getDay(),wheelMain.getHour(),wheelMain.getMinute());
					YearPickerDialog.super.hide();
				}
			}
		});
		
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				YearPickerDialog.super.hide();
			}
		});
		// Places the custom view with zero spacing on all four sides.
		setView(view,0,0,0,0);
	}

	public void updateDateTime(int year, int month, int day,int hour,int minute) {
		wheelMain.initDateTimePicker(year, month, day,hour,minute);
	}

	@Override
	public void show() {
		wheelMain.wv_month.setVisibility(View.GONE);
		wheelMain.wv_day.setVisibility(View.GONE);
		wheelMain.wv_hours.setVisibility(View.GONE);
		wheelMain.wv_mins.setVisibility(View.GONE);
		super.show();
	}
	
}
