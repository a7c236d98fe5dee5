package com.belteZa.main;

import android.os.Bundle;

import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;

/**
 * Sets its layout and finishes at once in onCreate, so it never stays on screen.
 */
public class EmptyFinishActivity extends WaitDialogActivity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty);
		finish();
	}

}
