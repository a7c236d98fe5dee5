/*
 * Shows one received notice using only Intent extras: name as the title, time as an
 * epoch-milliseconds string, and content. It makes no request to load it. It shares the layout
 * used for sent messages, hides the delete button and recipient line, and shows the content at
 * once.
 */
package com.belteZa.teacher.msginfo;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.util.DateUtil;

import java.sql.Timestamp;

/**
 * 接收到的通知的详情
 */
public class TchNoticeMsgReceiveInfoDetailActivity extends WaitDialogActivity {
	
	
	private LinearLayout waitingLL;
	private LinearLayout showLayout;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shared with the sent-message detail screen; the parts that do not apply to a notice are
		// hidden below.
		setContentView(R.layout.t_msginfodetail);
		
		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("已收通知");
		headtitle.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}});
		
		TextView headtitle2 = (TextView) findViewById(R.id.headtitle2);
		// The notice list passes the notice title under "name".
		headtitle2.setText(this.getIntent().getStringExtra("name"));
		
		Button headbutton2 = (Button) findViewById(R.id.delete);
		// The shared layout's delete button is hidden, so this screen offers no delete action.
		headbutton2.setVisibility(View.GONE);
		
		waitingLL=(LinearLayout) this.findViewById(R.id.waitingLayout);
		showLayout=(LinearLayout) this.findViewById(R.id.showLayout);
		
		refreshTV=(TextView) this.findViewById(R.id.waitingFailText);
		waitingPB=(ProgressBar) this.findViewById(R.id.statusWaiting);
		
		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
			}});
		
		showMsg();
	}
	
	private void showMsg(){
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		
		waitingLL.setVisibility(View.GONE);
		
		// The list forwards the notice's raw "time" field. Long.valueOf throws
		// NumberFormatException if it is missing or not numeric.
		Timestamp time=new Timestamp(Long.valueOf(this.getIntent().getStringExtra("time")));
		((TextView)this.findViewById(R.id.time)).setText(DateUtil.formatTimestampToStr1(time));
		((TextView)this.findViewById(R.id.msg)).setText(this.getIntent().getStringExtra("content"));
		((TextView)this.findViewById(R.id.sendto)).setVisibility(View.GONE);
		
		showLayout.setVisibility(View.VISIBLE);
	}

}
