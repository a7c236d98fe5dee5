/*
 * Shows a drop-down menu of seven items under an anchor view and reports which one was tapped. The
 * constructor puts the inflated menu in a focusable PopupWindow and maps items wd1 to wd7 to
 * positions 1 to 7, which it passes to the abstract onPosClick. Tapping an item does not close the
 * popup, so the subclass calls dismiss when needed.
 */
package com.belteZa.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.belteZa.R;

public abstract class WeekdayChooseMenu {
	/**
	 * Positions passed to onPosClick, one for each of the items wd1 to wd7.
	 */
	public static int POS_WD1 = 1;
	public static int POS_WD2 = 2;
	public static int POS_WD3 = 3;
	public static int POS_WD4 = 4;
	public static int POS_WD5 = 5;
	public static int POS_WD6 = 6;
	public static int POS_WD7 = 7;
	
	private PopupWindow pop;
	private Activity activity;
	
	public WeekdayChooseMenu(Activity activity){
		this.activity = activity;
		
		View view = activity.getLayoutInflater().inflate(R.layout.weekday_menu_view, null);
		pop = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pop.setOutsideTouchable(false);
		pop.setBackgroundDrawable(new BitmapDrawable());
		// Focusable so the popup takes key input while it is shown.
		pop.setFocusable(true);
		
		view.findViewById(R.id.wd1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPosClick(POS_WD1);
			}
		});
		
		view.findViewById(R.id.wd2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPosClick(POS_WD2);
			}
		});
		
		view.findViewById(R.id.wd3).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPosClick(POS_WD3);
			}
		});
		
		view.findViewById(R.id.wd4).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPosClick(POS_WD4);
			}
		});
		
		view.findViewById(R.id.wd5).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPosClick(POS_WD5);
			}
		});
		
		view.findViewById(R.id.wd6).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPosClick(POS_WD6);
			}
		});
		
		view.findViewById(R.id.wd7).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPosClick(POS_WD7);
			}
		});
	}
	
	public void show(View parent){
		pop.showAsDropDown(parent);
	}

	public void show(View parent, int xoff){
		// xoff moves the menu sideways from the anchor's left edge, in pixels.
		pop.showAsDropDown(parent, xoff, 0);
	}

	public void dismiss(){
		pop.dismiss();
	}
	
	/**
	 * Gets a value from 1 to 7; the popup stays open unless the implementation calls dismiss.
	 */
	public abstract void onPosClick(int pos);
}
