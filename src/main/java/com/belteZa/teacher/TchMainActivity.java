/*
 * Builds the main tabbed screen for the teacher role. onCreate offers a version update from the
 * launching intent, then sets the layout, a keyboard-hiding touch listener, the header title and a
 * header button that opens TchMsgSendActivity. It then builds four tabs that each host an
 * activity. The tab-change listener sets the header title by tab id and shows the header button
 * only on the msg tab. The hasWifiCheck flag from the launching intent is passed on to the
 * TchMyInfoActivity tab, and back presses go through a two-press exit check kept in exitTime.
 */
package com.belteZa.teacher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.belteZa.GKUpdate;
import com.belteZa.R;
import com.belteZa.app.WaitDialogTabActivity;
import com.belteZa.teacher.contact.TchContactsActivity;
import com.belteZa.teacher.msginfo.TchMsgInfoTabActivity;
import com.belteZa.teacher.msgsend.TchMsgSendActivity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 老师身份主类
 * */
public class TchMainActivity extends WaitDialogTabActivity {
	/**
	 * Two-method callback contract; being Serializable, an implementation can be carried in an
	 * Intent or Bundle extra.
	 */
	public interface OLTabListener extends Serializable{
		public void noreplyCountChanged(int newcount);
		public void makeRepliedRefresh();
	}
	
	private LinearLayout mainlayout;
	private TextView headtitle;
	private Button headexist;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		versionCheck();
		
		setContentView(R.layout.t_main);
		
		mainlayout = (LinearLayout)findViewById(R.id.mainlayout);
		mainlayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides the keyboard on the first touch of a gesture; returning false lets the
				// layout's normal touch handling continue.
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
	    			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		
		
		
		headtitle = (TextView)findViewById(R.id.headtitle);
		// Needed because the tab-change listener is registered after the first tab is selected and
		// never fires for it.
		headtitle.setText("消息");
		
		headexist = (Button)findViewById(R.id.headexist);
		headexist.setBackgroundResource(R.drawable.newmsgbutton_o);
		// Shown at start because the msg tab is selected first, and the change listener does not
		// run for that initial selection.
		headexist.setVisibility(View.VISIBLE);
		headexist.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(TchMainActivity.this, TchMsgSendActivity.class);
				startActivity(i);
			}
		});
		
		
		initTab();
	}
	
	private void initTab(){
		TabHost tabHost = getTabHost();
		// Removing existing tabs first keeps a repeated initTab call from duplicating them.
		tabHost.clearAllTabs();

		
        
		Intent msgIntent = new Intent(this, TchMsgInfoTabActivity.class);
		LayoutInflater flater = LayoutInflater.from(this);
		// A new indicator is inflated for every tab because a view can belong to only one parent.
		LinearLayout indicator = (LinearLayout)flater.inflate(R.layout.t_tabheader_main, null);
		ImageView icon = (ImageView)indicator.findViewById(R.id.icon);
		icon.setBackgroundResource(R.drawable.tabs_xx_o);
		TabHost.TabSpec tabSpec = tabHost.newTabSpec("msg").setIndicator(indicator).setContent(msgIntent);
		tabHost.addTab(tabSpec);
		
		Intent contactIntent = new Intent(this, TchContactsActivity.class);
		indicator = (LinearLayout)flater.inflate(R.layout.t_tabheader_main, null);
		icon = (ImageView)indicator.findViewById(R.id.icon);
		icon.setBackgroundResource(R.drawable.tabs_txl_o);
		tabSpec = tabHost.newTabSpec("contact").setIndicator(indicator).setContent(contactIntent);
		tabHost.addTab(tabSpec);
		
		
		Intent kqIntent = new Intent(this, TchCheckInfoActivity.class);
		indicator = (LinearLayout)flater.inflate(R.layout.t_tabheader_main, null);
		icon = (ImageView)indicator.findViewById(R.id.icon);
		icon.setBackgroundResource(R.drawable.tabs_kq_o);
		tabSpec = tabHost.newTabSpec("check").setIndicator(indicator).setContent(kqIntent);
		tabHost.addTab(tabSpec);

		Intent myIntent = new Intent(this, TchMyInfoActivity.class);
		// Forwards the flag, defaulting to false when absent, so the personal tab can show or hide
		// its wifi check entry.
		myIntent.putExtra("hasWifiCheck", getIntent().getBooleanExtra("hasWifiCheck", false));
		indicator = (LinearLayout)flater.inflate(R.layout.t_tabheader_main, null);
		icon = (ImageView)indicator.findViewById(R.id.icon);
		icon.setBackgroundResource(R.drawable.tabs_w_o);
		tabSpec = tabHost.newTabSpec("my").setIndicator(indicator).setContent(myIntent);
		tabHost.addTab(tabSpec);
		
		
		tabHost.setCurrentTab(0);
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			
			@Override
			public void onTabChanged(String tabId) {
				// The header button is visible only while the msg tab is selected; the title
				// switch below must use the same tab ids as the specs above.
				if (!"msg".equals(tabId)) {					
					headexist.setVisibility(View.INVISIBLE);
				}else{
					headexist.setVisibility(View.VISIBLE);
				}
				if ("msg".equals(tabId)) {					
					headtitle.setText("消息");
					
				}else if ("contact".equals(tabId)) {
					headtitle.setText("通讯录");
				}else if ("check".equals(tabId)) {
					headtitle.setText("考勤");
				}else if ("my".equals(tabId)) {
					headtitle.setText("个人中心");
				}
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    		imm.hideSoftInputFromWindow(mainlayout.getWindowToken(), 0);
			}
			
		});
	}
	
	
	private void versionCheck(){
		String versionInfoStr = getIntent().getStringExtra("versioninfo");
		if (versionInfoStr!=null) {
			try {
				JSONObject versionInfo = new JSONObject(versionInfoStr);
				// Bad JSON or a failure while showing the update is ignored, so the main screen
				// still loads.
				new GKUpdate(this).showVersionUpdate(versionInfo, false);
			} catch (Exception e) {}
		}
	}
	
	private long exitTime = 0;
	@Override  
	public void onBackPressed() {
		// A press 2500 ms after the last one exceeds 2000, so it shows the toast again and
		// restarts the window instead of exiting.
		if ((System.currentTimeMillis()-exitTime) > 2000) {
			showShortToast("再按一次退出"+getResources().getString(R.string.title_name));
			exitTime = System.currentTimeMillis();
		} else {
			exitSystem();
		}
	}
	/**
	 * Goes to the superclass back handling so the override's timing check is not applied again.
	 */
	private void exitSystem(){
		super.onBackPressed();
	}
}
