/*
 * Shows the teacher's personal screen inside the main tab host. onCreate wires a keyboard-hiding
 * touch listener, a password change form, an optional wifi-check entry, an exam-question command
 * and a switch-user action, then fills an info list from ABDApplication. Password changes and the
 * exam command both post through GKHttp to the same teacher endpoint, starting from the
 * application's token map, and report back by toast. A successful password change stores the
 * returned token in ABDApplication and the UserDB record, and switch-user rewrites that record
 * with no token. Back presses and the switch-user finish go to the parent activity, so this screen
 * expects to run inside a tab host.
 */
package com.belteZa.teacher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.db.User;
import com.belteZa.db.UserDB;
import com.belteZa.login.CommonLoginActivity;
import com.belteZa.util.HttpReturnJsonUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * 老师版我的Activity
 * */
public class TchMyInfoActivity extends WaitDialogActivity {

	/**
	 * Container to which initMyInfoView appends one inflated row per displayed field.
	 */
	private LinearLayout myInfoLayout;
	private EditText oldpasswdET, newpasswdET, newpasswdrepeatET;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.t_myinfo);
		
		((LinearLayout)findViewById(R.id.mainlayout)).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
	    			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		
		
		myInfoLayout = (LinearLayout)findViewById(R.id.myInfoLayout);
		oldpasswdET = (EditText)findViewById(R.id.oldpasswd);
		newpasswdET = (EditText)findViewById(R.id.newpasswd);
		newpasswdrepeatET = (EditText)findViewById(R.id.newpasswdrepeat);
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String oldpasswd = oldpasswdET.getText().toString();
				// Checks run in field order and stop at the first failure, so one tap shows at
				// most one toast.
				if (oldpasswd.length()<1) {
					showShortToast("请输入旧密码");
					return;
				}
				String newpasswd = newpasswdET.getText().toString();
				if (newpasswd.length()<1) {
					showShortToast("请输入新密码");
					return;
				}
				String newpasswdrepeat = newpasswdrepeatET.getText().toString();
				if (newpasswdrepeat.length()<1) {
					showShortToast("请确认新密码");
					return;
				}
				
				// For example, new "abc1" and repeat "abc2" are both non-empty but differ, so no
				// request is sent.
				if (!newpasswd.equals(newpasswdrepeat)) {
					showShortToast("新密码和确认新密码不一致");
					return;
				}
				
				modifyPasswd(oldpasswd, newpasswd);
			}
		});
		
		// The flag comes from TchMainActivity, which forwards it from its own intent; without it
		// the wifi check entry is removed from the layout with GONE.
		if (getIntent().getBooleanExtra("hasWifiCheck", false)) {
			findViewById(R.id.wificheckset).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(TchMyInfoActivity.this, TchWifiCheckSetActivity.class);
					startActivity(i);
				}
			});
		}else{
			findViewById(R.id.wificheckset).setVisibility(View.GONE);
		}
		
		findViewById(R.id.exam_questions).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendExamQuestions();
			}
		});

		findViewById(R.id.changeuser).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(TchMyInfoActivity.this, CommonLoginActivity.class);
				i.putExtra("isteacher", 1);
				try{
					UserDB userDB = new UserDB(TchMyInfoActivity.this);
					User user = userDB.select();
					if (user!=null) {
						// Keeps the stored fields but writes a null token, and 0 in the position
						// that modifyPasswd fills with getRememberPw. It then hands the user to
						// the login screen; any database error is swallowed so the switch still
						// goes ahead.
						userDB.update(user.getId(), user.getCode(), null, 0, user.getLastLatLng(),user.getIsTeacher(),user.getHastrack(),user.getIsgps(),user.getTerminalPhoneNum(),user.getStudentId());
						
						i.putExtra("user", user);
					}
				}catch (Exception e) {}

				// Replaces the push alias with the fixed value "logout" and passes no tags before
				// the login screen opens.
				JPushInterface.setAliasAndTags(TchMyInfoActivity.this,"logout", null, null);
				
				startActivity(i);
				// Finishes the hosting tab activity rather than this one, which closes the whole
				// tabbed screen so back from login does not return to it.
				getParent().finish();
			}
		});
		
		initMyInfoView();
	}

	private void sendExamQuestions(){
		// Starts from the application's token map and adds the command name and its fixed
		// parameter values.
		Map<String, String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "sendExamQuestion");
		paramsMap.put("terminalId", "3099026");
		paramsMap.put("testPaper", "1234567890");
		paramsMap.put("title", "3456789012");
		paramsMap.put("type", "0");
		paramsMap.put("range", "4");
		paramsMap.put("flag", "0");
		
		new GKHttp(this).requestReJSONObjectAsync("https://www.school-server.example/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>(){

			@Override
			public void onHttpReturn(JSONObject result) {
				// A null result means no usable response arrived; otherwise the success message or
				// the server's error text is shown.
				if (result==null) {
					showShortToast(R.string.toast_http_fail2);
				}else{
					if (HttpReturnJsonUtil.isSuccess(result)) {
						showShortToast("指令发送成功！");
					}else{
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			}
			
		});
	}
	
	
	private void initMyInfoView(){
		ABDApplication app = (ABDApplication)getApplication();
		
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		LinearLayout oneView;
		
		// Each row is a fresh inflation of t_myinfo_item with a title and a value.
		oneView = (LinearLayout)layoutInflater.inflate(R.layout.t_myinfo_item, null);
		((TextView)oneView.findViewById(R.id.title)).setText("所属学校：");
		((TextView)oneView.findViewById(R.id.value)).setText(app.getSchoolName());
		
		myInfoLayout.addView(oneView);
		
		oneView = (LinearLayout)layoutInflater.inflate(R.layout.t_myinfo_item, null);
		((TextView)oneView.findViewById(R.id.title)).setText("我的称呼：");
		((TextView)oneView.findViewById(R.id.value)).setText(app.getTeacherName());
		
		myInfoLayout.addView(oneView);
		
		// Every class in getMbanji adds two rows, its name from index 1 and the head-teacher
		// permission; every class in getNbanji adds two rows with the subject-teacher permission.
		// For example, one class in the first list and two in the second give 2 + 2 + 4 = 8 rows.
		// Each array needs at least two elements.
		for (String[] banji:app.getMbanji()) {
			oneView = (LinearLayout)layoutInflater.inflate(R.layout.t_myinfo_item, null);
			((TextView)oneView.findViewById(R.id.title)).setText("任课班级：");
			((TextView)oneView.findViewById(R.id.value)).setText(banji[1]);
			myInfoLayout.addView(oneView);
			
			oneView = (LinearLayout)layoutInflater.inflate(R.layout.t_myinfo_item, null);
			((TextView)oneView.findViewById(R.id.title)).setText("教师权限：");
			((TextView)oneView.findViewById(R.id.value)).setText("班主任（有添加新学生权限）");
			myInfoLayout.addView(oneView);
		}
		for (String[] banji:app.getNbanji()) {
			oneView = (LinearLayout)layoutInflater.inflate(R.layout.t_myinfo_item, null);
			((TextView)oneView.findViewById(R.id.title)).setText("任课班级：");
			((TextView)oneView.findViewById(R.id.value)).setText(banji[1]);
			myInfoLayout.addView(oneView);
			
			oneView = (LinearLayout)layoutInflater.inflate(R.layout.t_myinfo_item, null);
			((TextView)oneView.findViewById(R.id.title)).setText("教师权限：");
			((TextView)oneView.findViewById(R.id.value)).setText("任课老师");
			myInfoLayout.addView(oneView);
		}
	}
	
	
	
	private void modifyPasswd(String oldPasswd,final String newPasswd){
		Map<String, String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "changePasswd");
		paramsMap.put("loginPwd", oldPasswd);
		paramsMap.put("newPwd", newPasswd);
		
		new GKHttp(this).requestReJSONObjectAsync("https://www.school-server.example/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>(){

			@Override
			public void onHttpReturn(JSONObject result) {
				if (result==null) {
					showShortToast(R.string.toast_http_fail2);
				}else{
					if (HttpReturnJsonUtil.isSuccess(result)) {
						showShortToast("密码修改成功");
						// The three fields are cleared only after a successful change; on failure
						// they keep their text for another try.
						oldpasswdET.setText("");
						newpasswdET.setText("");
						newpasswdrepeatET.setText("");
						String token = null;
						try{
							ABDApplication app = (ABDApplication)getApplication();
							// If the response has no token field, getString throws, the exception
							// is swallowed and token stays null; that null is then written to the
							// stored user below.
							token = result.getString("token");
							app.setToken(token);
						}catch (Exception e) {}
						
						try{
							UserDB userDB = new UserDB(TchMyInfoActivity.this);
							User user = userDB.select();
							if (user!=null) {
								// Rewrites the stored user with the new token, keeping its other
								// fields, including the remember flag.
								userDB.update(user.getId(), user.getCode(), token, user.getRememberPw(), user.getLastLatLng(),user.getIsTeacher(),user.getHastrack(),user.getIsgps(),user.getTerminalPhoneNum(),user.getStudentId());
							}
						}catch (Exception e) {}
						
					}else{
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			}
			
		});
		
	}
	

	@Override
	public void onBackPressed() {
		// Delegates to the hosting tab activity so its two-press exit check handles back, instead
		// of this tab closing alone.
		getParent().onBackPressed();
	}
}
