/*
 * Builds the main tabbed screen for the admin teacher role. onCreate first offers a version update
 * from the launching intent, then sets the layout, a touch listener that hides the keyboard, the
 * header title and four tabs that each host their own activity. The tab-change listener keeps the
 * header title in step with the selected tab id and hides the keyboard on each switch. Back
 * presses go through a two-press exit check whose last press time is kept in the exitTime field.
 */
package com.belteZa.teacher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.belteZa.GKUpdate;
import com.belteZa.R;
import com.belteZa.app.WaitDialogTabActivity;
import com.belteZa.teacher.admin.checkinfo.TchSchoolCheckInfoActivity;
import com.belteZa.teacher.admin.managecenter.TchManageCenterActivity;
import com.belteZa.teacher.admin.msg.TchAdminMsgInfoTabActivity;
import com.belteZa.teacher.admin.phoneset.TchAdminStuManageTabActivity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 老师身份主类
 * */
public class TchAdminMainActivity extends WaitDialogTabActivity {
	/**
	 * Callback contract with two notifications; extending Serializable lets an implementation be
	 * placed in an Intent or Bundle extra.
	 */
	public interface OLTabListener extends Serializable{
		public void noreplyCountChanged(int newcount);
		public void makeRepliedRefresh();
	}
	
	private LinearLayout mainlayout;
	private TextView headtitle;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		versionCheck();
		
		setContentView(R.layout.t_main);
		
		mainlayout = (LinearLayout)findViewById(R.id.mainlayout);
		mainlayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the initial touch hides the keyboard; returning false leaves the event
				// unconsumed so normal view handling still runs.
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
	    			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		
		
		
		headtitle = (TextView)findViewById(R.id.headtitle);
		// Set here because the change listener is attached after setCurrentTab(0) below and so is
		// not called for the first tab.
		headtitle.setText("校园通知");
		
		
		initTab();
	}
	
	private void initTab(){
		TabHost tabHost = getTabHost();
		// Clearing first means a second call to initTab does not stack duplicate tabs.
		tabHost.clearAllTabs();

		
        
		Intent xxtzIntent = new Intent(this, TchAdminMsgInfoTabActivity.class);
		LayoutInflater flater = LayoutInflater.from(this);
		// Each tab inflates its own header view, since one view can only be attached to a single
		// parent.
		LinearLayout indicator = (LinearLayout)flater.inflate(R.layout.t_tabheader_main, null);
		ImageView icon = (ImageView)indicator.findViewById(R.id.icon);
		icon.setBackgroundResource(R.drawable.tabs_xxtz_o);
		// The tab id strings given here must match the ones tested in onTabChanged, or the title
		// will not follow the tab.
		TabHost.TabSpec tabSpec = tabHost.newTabSpec("schoolmsg").setIndicator(indicator).setContent(xxtzIntent);
		tabHost.addTab(tabSpec);
		
		Intent kqIntent = new Intent(this, TchSchoolCheckInfoActivity.class);
		indicator = (LinearLayout)flater.inflate(R.layout.t_tabheader_main, null);
		icon = (ImageView)indicator.findViewById(R.id.icon);
		icon.setBackgroundResource(R.drawable.tabs_kq_o);
		tabSpec = tabHost.newTabSpec("check").setIndicator(indicator).setContent(kqIntent);
		tabHost.addTab(tabSpec);

		Intent phonesetIntent = new Intent(this, TchAdminStuManageTabActivity.class);
		indicator = (LinearLayout)flater.inflate(R.layout.t_tabheader_main, null);
		icon = (ImageView)indicator.findViewById(R.id.icon);
		icon.setBackgroundResource(R.drawable.tabs_sbgl_o);
		tabSpec = tabHost.newTabSpec("phoneset").setIndicator(indicator).setContent(phonesetIntent);
		tabHost.addTab(tabSpec);
		
		Intent myIntent = new Intent(this, TchManageCenterActivity.class);
		indicator = (LinearLayout)flater.inflate(R.layout.t_tabheader_main, null);
		icon = (ImageView)indicator.findViewById(R.id.icon);
		icon.setBackgroundResource(R.drawable.tabs_w_o);
		tabSpec = tabHost.newTabSpec("my").setIndicator(indicator).setContent(myIntent);
		tabHost.addTab(tabSpec);
		
		
		tabHost.setCurrentTab(0);
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			
			@Override
			public void onTabChanged(String tabId) {
				// Ids not listed here leave the title unchanged, and the keyboard is hidden
				// whichever tab is chosen.
				if ("schoolmsg".equals(tabId)) {					
					headtitle.setText("通知");
					
				}else if ("check".equals(tabId)) {
					headtitle.setText("考勤");
				}else if ("phoneset".equals(tabId)) {
					headtitle.setText("学生管理");
				}else if ("my".equals(tabId)) {
					headtitle.setText("管理中心");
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
				// A malformed JSON string or any failure in the update prompt is swallowed, so the
				// screen still opens without a prompt.
				JSONObject versionInfo = new JSONObject(versionInfoStr);
				new GKUpdate(this).showVersionUpdate(versionInfo, false);
			} catch (Exception e) {}
		}
	}
	
	private long exitTime = 0;
	@Override  
	public void onBackPressed() {
		// exitTime starts at 0, so the first press always shows the toast. For example, that first
		// press stores 10000; a second press at 11500 gives 1500, which is not over 2000, so the
		// activity exits.
		if ((System.currentTimeMillis()-exitTime) > 2000) {
			showShortToast("再按一次退出"+getResources().getString(R.string.title_name));
			exitTime = System.currentTimeMillis();
		} else {
			exitSystem();
		}
	}
	/**
	 * Calls the superclass back handling directly, bypassing the two-press check in the override
	 * above.
	 */
	private void exitSystem(){
		super.onBackPressed();
	}
}
