/*
 * Shows a chooser with two login options. Each option opens CommonLoginActivity with the received
 * "user" extra and an "isteacher" flag of 0 or 1, then closes this screen. A "versioninfo" JSON
 * string in the intent can first trigger an update prompt. Leaving with back takes two presses
 * within 2000 ms.
 */
package com.belteZa.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belteZa.GKUpdate;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.db.User;

import org.json.JSONObject;

public class LoginChooseActivity extends WaitDialogActivity {
	/**
	 * Read from the "user" extra and passed on unchanged, so it is null when the caller sent none.
	 */
	private User user;
	/**
	 * Starts at 0 so the first back press is always more than 2000 ms later and only shows the
	 * toast.
	 */
	private long exitTime = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		versionCheck();
		
		setContentView(R.layout.loginchoose);

		user = (User) getIntent().getSerializableExtra("user");
		
		findViewById(R.id.userP).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(LoginChooseActivity.this, CommonLoginActivity.class);
				i.putExtra("user", user);
				// The userP option sends 0 and the userT option below sends 1; nothing else
				// differs between the two handlers.
				i.putExtra("isteacher", 0);
				startActivity(i);
				finish();
			}
		});

		findViewById(R.id.userT).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(LoginChooseActivity.this, CommonLoginActivity.class);
				i.putExtra("user", user);
				i.putExtra("isteacher", 1);
				startActivity(i);
				finish();
			}
		});

	}

	private void versionCheck() {
		String versioninfo = getIntent().getStringExtra("versioninfo");
		// With no extra nothing is shown; a string that is not valid JSON throws inside the try
		// and the prompt is skipped.
		if (versioninfo != null) {
			try {
				new GKUpdate(this).showVersionUpdate(new JSONObject(versioninfo), false);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Example: exitTime 0, press at 10000 ms gives 10000 > 2000, so toast and exitTime=10000;
		// a press at 11500 ms gives 1500, which exits.
		if (System.currentTimeMillis() - exitTime > 2000) {
			showShortToast("再按一次退出" + getResources().getString(R.string.title_name));
			exitTime = System.currentTimeMillis();
			return;
		}
		super.onBackPressed();
	}

}
