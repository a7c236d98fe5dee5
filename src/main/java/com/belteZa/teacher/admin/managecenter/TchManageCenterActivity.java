/*
 * Serves as the admin teacher's menu screen. Each row in the layout opens another admin activity,
 * and two controls end the session. All handlers are wired once in onCreate. The activity runs
 * inside a parent activity: back presses are handed to that parent, and finishing the parent is
 * how the screen group is closed. The switch-account path rewrites part of the stored user record,
 * resets the push alias and reopens the login screen with that user attached.
 */
package com.belteZa.teacher.admin.managecenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;

import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.db.User;
import com.belteZa.db.UserDB;
import com.belteZa.login.CommonLoginActivity;

/**
 * Holds no data of its own; the fields only keep the clickable views found in onCreate.
 */
public class TchManageCenterActivity extends WaitDialogActivity
{
	private LinearLayout wifi;
	private LinearLayout wifi_time_set;

	private LinearLayout grxx;
	private LinearLayout jsxx;
	private LinearLayout kcsz;
	private LinearLayout njgl;
	private LinearLayout bjxx;
	private LinearLayout qhzz;
	private Button tcxt;

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.t_managecenter_admin);
		
		jsxx = (LinearLayout) findViewById(R.id.jsxx);
		kcsz = (LinearLayout) findViewById(R.id.kcsz);
		njgl = (LinearLayout) findViewById(R.id.njgl);
		bjxx = (LinearLayout) findViewById(R.id.bjxx);
		wifi = (LinearLayout) findViewById(R.id.wifi);
		wifi_time_set = (LinearLayout) findViewById(R.id.wifi_time_set);
		grxx = (LinearLayout) findViewById(R.id.grxx);
		qhzz = (LinearLayout) findViewById(R.id.qhzz);
		tcxt = (Button) findViewById(R.id.tcxt);
		
		// Each plain row handler builds an explicit Intent for one target activity and starts it
		// on top, leaving this screen in place.
		wifi_time_set.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.setClass(TchManageCenterActivity.this, TchWifiTimeSettingActivity.class);
				startActivity(i);
			}
		});
		
		wifi.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.setClass(TchManageCenterActivity.this, TchWifiActivity.class);
				startActivity(i);
			}
		});
		
		jsxx.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.setClass(TchManageCenterActivity.this, TchTeachersActivity.class);
				startActivity(i);
			}
		});
		
		kcsz.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.setClass(TchManageCenterActivity.this, TchCoursesActivity.class);
				startActivity(i);
			}		
		});
		
		njgl.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.setClass(TchManageCenterActivity.this, TchGradesActivity.class);
				startActivity(i);
			}
		});
		
		bjxx.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.setClass(TchManageCenterActivity.this, TchBanjisActivity.class);
				startActivity(i);
			}
		});
		
		grxx.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.setClass(TchManageCenterActivity.this, TchAdminMyInfoActivity.class);
				startActivity(i);
			}
		});
		
		qhzz.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {				
				// Marks the login screen as a teacher login with the extra isteacher set to 1.
				final Intent i = new Intent();
				i.setClass(TchManageCenterActivity.this, CommonLoginActivity.class);
				i.putExtra("isteacher", 1);	
				
				try{						
					// Reads the stored user and writes it back with the third and fourth fields
					// set to null and 0, copying every other field from what was read; any
					// exception here is dropped so the switch still goes ahead.
					UserDB userDB = new UserDB(TchManageCenterActivity.this);		
					User user = userDB.select();
					// When no user is stored, the login screen is opened without a user extra.
					if(user != null) {
						userDB.update(user.getId(), user.getCode(), null, 0, user.getLastLatLng(), user.getIsTeacher(), user.getHastrack(), user.getIsgps(), user.getTerminalPhoneNum(), user.getStudentId());  
						i.putExtra("user", user);
					} 				
				}catch(Exception e){};					
				// Sets the device's push alias to logout before the login screen appears.
				JPushInterface.setAliasAndTags(TchManageCenterActivity.this, "logout", null, null);
				
				// Login is started before the parent is finished, so the new screen is already on
				// the stack when the host closes.
				TchManageCenterActivity.this.startActivity(i);
				getParent().finish();				
			}
		});
		
		tcxt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				exitSystem();
			}
			
		});
		
	}

	/**
	 * Back is forwarded to the parent, so the host decides what back does; getParent() returns
	 * null when the activity is not embedded, so this screen must run inside a parent.
	 */
	@Override
	public void onBackPressed()
	{
		getParent().onBackPressed();
	}
	
	/**
	 * Finishes the hosting parent activity rather than only this one.
	 */
	private void exitSystem()
	{
		getParent().finish();
	}	
	
}
