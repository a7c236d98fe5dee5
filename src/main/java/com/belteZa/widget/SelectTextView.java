/*
 * A LinearLayout inflates select_text_view into itself and passes get, set and color calls through
 * to the TextView with id showText. The one-argument constructor delegates with null attributes.
 */
package com.belteZa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.R;

public class SelectTextView extends LinearLayout {

	private TextView showText;
	
	public SelectTextView(Context context) {
		this(context, null);
	}

	public SelectTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Passing true for attachToRoot adds the inflated views as children of this layout, so the
		// lookup below can find them.
		LayoutInflater.from(context).inflate(R.layout.select_text_view, this, true);

		showText = (TextView) findViewById(R.id.showText);
	}
	
	public String getText(){
		return showText.getText().toString();
	}
	
	public void setText(CharSequence text){
		showText.setText(text);
	}
	
	public void setTextColor(int color){
		showText.setTextColor(color);
	}

}
