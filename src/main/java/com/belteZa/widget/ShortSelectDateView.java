/*
 * A LinearLayout inflates short_select_date_view into itself and passes get, set and color calls
 * through to the TextView with id showText found there. The one-argument constructor delegates
 * with null attributes.
 */
package com.belteZa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.R;

public class ShortSelectDateView extends LinearLayout {

	private TextView showText;
	
	public ShortSelectDateView(Context context) {
		this(context, null);
	}

	public ShortSelectDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.short_select_date_view, this, true);

		showText = (TextView) findViewById(R.id.showText);
	}
	
	public String getText(){
		// Returns a String copy of whatever the inner view currently shows.
		return showText.getText().toString();
	}
	
	public void setText(CharSequence text){
		showText.setText(text);
	}
	
	public void setTextColor(int color){
		showText.setTextColor(color);
	}
	

}
