/*
 * Shows a picker on the timepicker layout whose show hides the year, month, day and minute wheels
 * of a WheelMain. Submit still reads all five wheels, passes them to the listener and hides the
 * dialog. The hidden wheels report whatever updateDateTime seeded, or their initial state.
 */
package com.belteZa.widget.time;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belteZa.R;

public class MinuteTimePickerDialog extends AlertDialog {
	public interface DateTimeChosenListener {
		public void onDateTimeChosen(int year, int month, int day,int hour,int minute);
	}
	private WheelMain wheelMain;
	private DateTimeChosenListener listener;

	public MinuteTimePickerDialog(Context context, DateTimeChosenListener listener) {
		super(context);
		this.listener = listener;
		
		LinearLayout view = (LinearLayout) LayoutInflater.from(getContext()).inflate( R.layout.timepicker, null);
		// context must be an Activity, or this cast throws.
		ScreenInfo screenInfo = new ScreenInfo((Activity)context);
        wheelMain = new WheelMain(view,true);
		wheelMain.screenheight = screenInfo.getHeight();
		
		view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With a null listener, submit does nothing.
				if (MinuteTimePickerDialog.this.listener != null) {
					MinuteTimePickerDialog.this.listener.onDateTimeChosen( wheelMain.getYear(), wheelMain.getMonth(), wheelMain.getDay(),wheelMain.getHour(),wheelMain.getMinute());
					MinuteTimePickerDialog.super.hide();
				}
			}
		});
		
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MinuteTimePickerDialog.super.hide();
			}
		});
		
		setView(view);
		
	}

	public void updateDateTime(int year, int month, int day,int hour,int minute) {
		wheelMain.initDateTimePicker(year, month, day,hour,minute);
	}

	@Override
	public void show() {
		// Only the wheels not hidden here, including hours, stay visible.
		wheelMain.wv_year.setVisibility(View.GONE);
		wheelMain.wv_month.setVisibility(View.GONE);
		wheelMain.wv_day.setVisibility(View.GONE);
		wheelMain.wv_mins.setVisibility(View.GONE);
		super.show();
	}


	
	
}
