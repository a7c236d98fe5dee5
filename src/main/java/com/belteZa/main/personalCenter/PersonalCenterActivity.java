/*
 * Personal center page shown inside a parent activity. Its four rows open head-picture and
 * terminal binding, switch the selection through the main tab listener, log out to the login
 * screen, or open password change, and its button exits. The tab listener, the student flag and
 * the head picture values arrive as intent extras from whatever launches the page. Switching
 * login, exiting and the back key all act on getParent(), so the page must be hosted by a parent
 * activity.
 */
package com.belteZa.main.personalCenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;

import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.db.User;
import com.belteZa.db.UserDB;
import com.belteZa.login.CommonLoginActivity;
import com.belteZa.login.PasswdModifyActivity;
import com.belteZa.main.MaipuMainActivity;
import com.belteZa.main.MenuActivity;

public class PersonalCenterActivity extends WaitDialogActivity {
	
	private LinearLayout glhz;
	private LinearLayout qhhz;
	private LinearLayout qhdl;// 切换登录
	private LinearLayout xgmm;// 修改密码
	private Button tcxt;// 退出系统
	
	private MaipuMainActivity.MainTabListener mainTabListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// 装载界面
		setContentView(R.layout.personalcenter);		
		
		// Read from the "listener" extra; the switch row and onActivityResult both call it, so the
		// launcher must supply it.
		mainTabListener = (MaipuMainActivity.MainTabListener) this.getIntent().getSerializableExtra("listener");
		final boolean isStudent = this.getIntent().getBooleanExtra("isstudent", false);
		final String headPicValue = this.getIntent().getStringExtra("headpic");
		final String customHeadPicValue = this.getIntent().getStringExtra("customheadpic");
		
		glhz = (LinearLayout)findViewById(R.id.glhz);
		qhhz = (LinearLayout)findViewById(R.id.qhhz);
		qhdl = (LinearLayout)findViewById(R.id.qhdl);
		xgmm = (LinearLayout)findViewById(R.id.xgmm);
		tcxt = (Button)findViewById(R.id.tcxt);
		
		glhz.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(PersonalCenterActivity.this, HeadSetAndTerminalBindActivity.class);
				i.putExtra("isstudent", isStudent);
				i.putExtra("headPic", headPicValue);
				i.putExtra("customHeadPic", customHeadPicValue);
				// Request code 1; onActivityResult does not check it and reacts only to the result
				// code.
				startActivityForResult(i, 1);
			}});
		
		qhhz.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mainTabListener.changeSelect();
			}
		});
		
		qhdl.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(PersonalCenterActivity.this, CommonLoginActivity.class);
				i.putExtra("isteacher", 0);
				try{
					// Rewrites the saved user with null and 0 as its third and fourth stored
					// values, keeping the others, then passes the user to the login screen; if no
					// user is stored or the database throws, the login screen opens without one.
					UserDB userDB = new UserDB(PersonalCenterActivity.this);
					User user = userDB.select();
					if(user != null){
						userDB.update(user.getId(), user.getCode(), null, 0, user.getLastLatLng(), user.getIsTeacher(), user.getHastrack(), user.getIsgps(), user.getTerminalPhoneNum(), user.getStudentId());
						i.putExtra("user", user);
					}
					
				}catch(Exception e){
				}
				// Sets the push alias to "logout" before leaving, then finishes the parent so the
				// whole hosting screen closes, not only this page.
				JPushInterface.setAliasAndTags(PersonalCenterActivity.this, "logout", null, null);

				PersonalCenterActivity.this.startActivity(i);
				PersonalCenterActivity.this.getParent().finish();
			}
		});
		
		xgmm.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(PersonalCenterActivity.this, PasswdModifyActivity.class);
				try{
					UserDB userDB = new UserDB(PersonalCenterActivity.this);
					User user = userDB.select();
					if(user != null){
						i.putExtra("usercode", user.getCode());
					}
					
				}catch(Exception e){
				}
				PersonalCenterActivity.this.startActivity(i);
			}
		});
		
		tcxt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				exitSystem();
			}
		});
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any child result carrying this code, whatever its request code, triggers a login check
		// through the main tab listener.
		if (MenuActivity.RESULT_CODE_VERIFY_LOGIN == resultCode){
			mainTabListener.verifyLogin();
		}
	}
	
	@Override
	public void onBackPressed() {
		this.getParent().onBackPressed();
	}
	
	/**
     * 退出软件
     */
	private void exitSystem(){
		// Exiting closes the parent activity rather than this page alone.
		this.getParent().finish();
	}
}
