/*
 * Shows the positioning explanation screen with a back button in the header, and hides one of two
 * current-mode text views depending on an integer passed in the launching Intent.
 */
package com.belteZa.position;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;

/**
 * 定位说明
 * 
 */
public class PositionExplainActivity  extends WaitDialogActivity {
	private TextView current_mode_1,current_mode_2;
	private  int  isgpsI;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.position_explain);
		
		TextView title = (TextView)findViewById(R.id.headtitle);
		title.setText(R.string.title_position_explain);
		title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
		ImageView backbtn = (ImageView)findViewById(R.id.headback);
		backbtn.setVisibility(View.VISIBLE);
		backbtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PositionExplainActivity.this.onBackPressed();
			}
		});
		
		current_mode_1=(TextView)findViewById(R.id.current_mode_1);
		current_mode_2=(TextView)findViewById(R.id.current_mode_2);
		// The extra defaults to 0 when absent; 1 hides current_mode_2, 8 hides current_mode_1, and
		// any other value, including the default, leaves both visible.
		isgpsI=getIntent().getIntExtra("isgpsI", 0);
		if(isgpsI==1){
			current_mode_2.setVisibility(View.GONE);
			
		}else if(isgpsI==8){
			current_mode_1.setVisibility(View.GONE);
		}
	}
}
