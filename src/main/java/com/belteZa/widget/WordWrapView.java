package com.belteZa.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Holds words (recipient names) left to right, wrapping onto a new line when the next one does not
 * fit: the same layout as AutoLinefeedLayout.
 */
public class WordWrapView extends AutoLinefeedLayout {

	public WordWrapView(Context context) {
		super(context);
	}

	public WordWrapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WordWrapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
