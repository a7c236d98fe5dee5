/*
 * Lets an admin user view their school and name and change their password. onCreate sets up the
 * header back button, hides the keyboard on a touch of the main layout, and wires submit to check
 * the three password fields before calling modifyPasswd. initMyInfoView adds two read-only rows
 * filled from the application object. After a successful change the fields are cleared, and the
 * token from the reply is stored in the application and written into the locally stored user
 * record.
 */
package com.belteZa.teacher.admin.managecenter;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.db.User;
import com.belteZa.db.UserDB;
import com.belteZa.util.HttpReturnJsonUtil;

import java.util.Map;

import org.json.JSONObject;

public class TchAdminMyInfoActivity extends WaitDialogActivity{
	private EditText oldpasswdET;
	private EditText newpasswdET;
	private EditText newpasswdrepeatET;
	private LinearLayout myInfoLayout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_myinfo_admin);
		TextView headtitle = (TextView)findViewById(R.id.headtitle);
		headtitle.setText("我的信息及密码");
		headtitle.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		ImageView headback = (ImageView)findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((LinearLayout)findViewById(R.id.mainlayout)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false so the touch is not consumed and child views still receive it
				// after the keyboard is hidden.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		
		myInfoLayout = ((LinearLayout)findViewById(R.id.myInfoLayout));
		oldpasswdET = (EditText)findViewById(R.id.oldpasswd);
		newpasswdET = (EditText)findViewById(R.id.newpasswd);
		newpasswdrepeatET = (EditText)findViewById(R.id.newpasswdrepeat);

		findViewById(R.id.submit).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldpasswd = oldpasswdET.getText().toString();
				// Checks run in order and the first failure shows its toast and stops; input is
				// not trimmed, so a single space passes.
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
				
				// Compared only after all three fields are non-empty, so this toast is never shown
				// for a blank field.
				if (!newpasswd.equals(newpasswdrepeat)) {
					showShortToast("新密码和确认新密码不一致");
					return;
				}
				
				modifyPasswd(oldpasswd, newpasswd);
			}
		});
		
		initMyInfoView();
	}
	
	private void initMyInfoView() {
		ABDApplication app = (ABDApplication)getApplication();
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		
		final LinearLayout schoolNameView = (LinearLayout)layoutInflater.inflate(R.layout.t_myinfo_item, null);
		((TextView)schoolNameView.findViewById(R.id.title)).setText("所属学校：");
		((TextView)schoolNameView.findViewById(R.id.value)).setText(app.getSchoolName());
		
		final LinearLayout teacherNameView = (LinearLayout)layoutInflater.inflate(R.layout.t_myinfo_item, null);
		((TextView)teacherNameView.findViewById(R.id.title)).setText("我的称呼：");
		((TextView)teacherNameView.findViewById(R.id.value)).setText(app.getTeacherName());
		
		myInfoLayout.addView(schoolNameView);
		myInfoLayout.addView(teacherNameView);
	}
	
	private void modifyPasswd(String oldPasswd, String newPasswd) {
		Map<String, String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "changePasswd");
		paramsMap.put("loginPwd", oldPasswd);
		paramsMap.put("newPwd", newPasswd);
		new GKHttp(this).requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app", false, 1, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
			
			@Override
			public void onHttpReturn(JSONObject result) {
				// A null result means the request itself failed, so a generic failure toast is
				// shown.
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
				} else if (HttpReturnJsonUtil.isSuccess(result)) {
					showShortToast("密码修改成功");
					oldpasswdET.setText("");
					newpasswdET.setText("");
					newpasswdrepeatET.setText("");
					
					// If the reply has no token, getString throws, the application token is left
					// unchanged and token stays null for the database update below.
					String token = null;
					try {
						ABDApplication app = (ABDApplication)getApplication();
						token = result.getString("token");
						app.setToken(token);
					} catch (Exception e) {}
					
					try {
						UserDB userDB = new UserDB(TchAdminMyInfoActivity.this);
						// The stored user is rewritten with every field copied back and only the
						// token replaced; nothing is written when no user is stored.
						User user = userDB.select();
						if (user != null) {
							userDB.update(user.getId(), user.getCode(), token, user.getRememberPw(), user.getLastLatLng(), user.getIsTeacher(),
									user.getHastrack(), user.getIsgps(), user.getTerminalPhoneNum(), user.getStudentId());
						}
					} catch (Exception e) {}
					
				} else {
					// For a reply the server marks as unsuccessful, its own error message is shown
					// and the fields are kept.
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}
			}
		});
	}
}
