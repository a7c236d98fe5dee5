/*
 * A LinearLayout that inflates t_contact_select_date_view into itself and passes getText, setText
 * and setTextColor through to its showText TextView.
 */
package com.belteZa.teacher.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.R;

/**
 * 通讯录 日期选择
 * 
 */
public class TchContactSelectDateView extends LinearLayout{
	public TchContactSelectDateView(Context context) {
		// Delegates with null attrs, so both constructors inflate the layout.
		this(context, null);
	}
	
	private TextView showText;
	
	public TchContactSelectDateView(Context context, AttributeSet attrs){
		super(context, attrs);
		// attachToRoot true makes the layout's views children of this view, so findViewById can
		// find showText.
		LayoutInflater.from(context).inflate(R.layout.t_contact_select_date_view, this, true);
		showText=(TextView)findViewById(R.id.showText);
	}
	
	public String getText() {
		return showText.getText().toString();
	}
	
	public void setText(CharSequence s) {
		showText.setText(s);
	}
	
	public void setTextColor(int color) {
		showText.setTextColor(color);
	}
	
	
}
