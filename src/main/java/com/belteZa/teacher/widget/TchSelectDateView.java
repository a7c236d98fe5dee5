/*
 * A LinearLayout that inflates t_select_date_view into itself and passes getText, setText and
 * setTextColor through to its showText TextView.
 */
package com.belteZa.teacher.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.R;

/**
 * 选择日期
 * 
 */
public class TchSelectDateView extends LinearLayout{
	public TchSelectDateView(Context context) {
		this(context, null);
	}
	
	private TextView showText;
	
	public TchSelectDateView(Context context, AttributeSet attrs){
		super(context, attrs);
		// attachToRoot true puts the layout's views inside this view so that showText can be
		// found.
		LayoutInflater.from(context).inflate(R.layout.t_select_date_view, this, true);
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
