/*
 * A LinearLayout holding two TextViews from its layout, showText and showText18. sizeType chooses
 * which one the getters and setters use, and setSizeType also chooses which one is visible. Until
 * setSizeType is called, text goes to showText and visibility is whatever the layout declares.
 */
package com.belteZa.teacher.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.R;

/**
 * 通讯录 静态下拉列表
 * 
 */
public class TchContactSelectTextView extends LinearLayout{
	public TchContactSelectTextView(Context context) {
		this(context, null);
	}

	/**
	 * Size codes taken by setSizeType: 1 and 2.
	 */
	public static int SIZE_15=1;
	public static int SIZE_18=2;
	private int sizeType=SIZE_15;
	
	private TextView showText15;
	private TextView showText18;
	
	public TchContactSelectTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.t_contact_select_text_view, this, true);
		showText15=(TextView)findViewById(R.id.showText);
		showText18=(TextView)findViewById(R.id.showText18);
	}
	
	public String getText() {
		return getUsedText().getText().toString();
	}
	
	public void setText(CharSequence s) {
		getUsedText().setText(s);
	}
	
	public void setTextColor(int color) {
		getUsedText().setTextColor(color);
	}
	
	/**
	 * Any value other than SIZE_18 shows showText and hides showText18.
	 */
	public void setSizeType(int sizeType){
		this.sizeType=sizeType;
		if(this.sizeType==SIZE_18){
			showText18.setVisibility(View.VISIBLE);
			showText15.setVisibility(View.GONE);
		}else{
			showText18.setVisibility(View.GONE);
			showText15.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Text set before a size switch stays on the previously used view; switching does not copy it
	 * across.
	 */
	private TextView getUsedText(){
		return (sizeType==SIZE_18?showText18:showText15);
	}
	
}
