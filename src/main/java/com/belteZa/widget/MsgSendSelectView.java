/*
 * Compound view that inflates its own layout into itself and shows one line of HTML text. setText
 * renders a coloured prefix followed by the source text, and getText returns the displayed plain
 * text.
 */
package com.belteZa.widget;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.R;

public class MsgSendSelectView extends LinearLayout {
	private TextView showText;

    public MsgSendSelectView(Context context) {
        this(context, null);
    }

    public MsgSendSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.msg_send_select_view, this, true);

        showText = (TextView)findViewById(R.id.showText);
    }

    public String getText() {
    	return showText.getText().toString();
    }

    public void setText(String textRemind, String sourceText) {
        // Both strings pass through Html.fromHtml, so markup in either one is interpreted; getText
        // then returns the text without tags.
        showText.setText(Html.fromHtml("<font color='#1ba2fe'>" + textRemind + "</font>" + sourceText));
    }
    
    public void setTextColor(int color) {
    	showText.setTextColor(color);
    }

}
