/*
 * Shows a date-and-time picker built on a WheelMain bound to the timepicker layout. Callers seed
 * the wheels with updateDateTime, then call show for the year, month and day wheels or showNoYear
 * for the hour and minute wheels. Submit reads all five wheels into the listener and hides the
 * dialog.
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

public class DatePickerDialog extends AlertDialog {
	public interface DateTimeChosenListener {
		public void onDateTimeChosen(int year, int month, int day,int hour,int minute);
	}
	private WheelMain wheelMain;
	private DateTimeChosenListener listener;

	public DatePickerDialog(Context context, DateTimeChosenListener listener) {
		super(context);
		this.listener = listener;
		
		LinearLayout view = (LinearLayout) LayoutInflater.from(getContext()).inflate( R.layout.timepicker, null);
		Window window = getWindow();  
		Display d = window.getWindowManager().getDefaultDisplay();  
        window.getAttributes();  
        int height = (int) (d.getHeight() * 0.8);
        // On a 1080-pixel-wide display this gives a minimum width of 864.
        int width = (int) (d.getWidth() * 0.8);  //minimum width is 0.8 of the screen width
        view.setMinimumWidth(width);
		// context must be an Activity, or this cast throws ClassCastException.
		ScreenInfo screenInfo = new ScreenInfo((Activity)context);
        setView(view,0,0,0,0);
		wheelMain = new WheelMain(view,true);
		wheelMain.screenheight = screenInfo.getHeight();
		
		view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With no listener, submit does nothing and the dialog stays visible.
				if (DatePickerDialog.this.listener != null) {
					DatePickerDialog.this.listener.onDateTimeChosen( wheelMain.getYear(), wheelMain.getMonth(), wheelMain.getDay(),wheelMain.getHour(),wheelMain.getMinute());
					// hide keeps the dialog object, so the same instance can be shown again.
					DatePickerDialog.super.hide();
				}
			}
		});
		
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DatePickerDialog.super.hide();
			}
		});
	}

	public void updateDateTime(int year, int month, int day,int hour,int minute) {
		wheelMain.initDateTimePicker(year, month, day,hour,minute);
	}

	@Override
	public void show() {
		// Visibility is reset on every show, because showNoYear uses the same wheels with the
		// opposite settings.
		wheelMain.wv_hours.setVisibility(View.GONE);
		wheelMain.wv_mins.setVisibility(View.GONE);
		wheelMain.wv_year.setVisibility(View.VISIBLE);
		wheelMain.wv_month.setVisibility(View.VISIBLE);
		wheelMain.wv_day.setVisibility(View.VISIBLE);
		super.show();
	}

	public void showNoYear() {
		wheelMain.wv_year.setVisibility(View.GONE);
		wheelMain.wv_month.setVisibility(View.GONE);
		wheelMain.wv_day.setVisibility(View.GONE);
		wheelMain.wv_hours.setVisibility(View.VISIBLE);
		wheelMain.wv_mins.setVisibility(View.VISIBLE);
		super.show();
	}
	
	
}
