/*
 * Second step of parent sign-up: takes the phone, name and password from the launching Intent,
 * lets the user request an SMS code and then submit it. getCode asks the server to send a code
 * and, once the server confirms, enableGetCodeButton runs a countdown that keeps the button
 * disabled. register sends all fields plus the code. On success it stores the returned session
 * values in the application object, sets a push alias, and saves or updates the local User row. It
 * then opens MaipuMainActivity and finishes. Network failures and server errors appear only as
 * toasts.
 */
package com.belteZa.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.db.User;
import com.belteZa.db.UserDB;
import com.belteZa.main.MaipuMainActivity;
import com.belteZa.util.HttpReturnJsonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RegisterStep2Activity extends WaitDialogActivity {
	/**
	 * Copied from the Intent in onCreate and reused by both requests; getCodeButtonString is the
	 * label shown during and after the countdown.
	 */
	private String phone, name, passwd,getCodeButtonString;
	private EditText codeET;
	private Button submitB, getCodeB;
	/**
	 * Created lazily on the first countdown and kept; each confirmed code request schedules a new
	 * task on it.
	 */
	private Timer timer;
	private TextView sendedSmsNoticeTV;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_step2);
		((LinearLayout) findViewById(R.id.mainlayout)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		// A missing extra leaves the field null, and that null goes into the request maps as is.
		phone = getIntent().getStringExtra("phone");
		name = getIntent().getStringExtra("name");
		passwd = getIntent().getStringExtra("passwd");
		TextView headtitle= (TextView) findViewById(R.id.headtitle);
		headtitle.setText("家长注册");
		headtitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		codeET = (EditText) findViewById(R.id.code);
		getCodeB = (Button) findViewById(R.id.getcode);
		getCodeButtonString="重新获取";
		getCodeB.setText("获取验证码");
		sendedSmsNoticeTV = (TextView) findViewById(R.id.notice);
		String message="请输入手机"+phone+"接收到的六位数字验证码";
		sendedSmsNoticeTV.setText(message);
		submitB = (Button) findViewById(R.id.submit);
		submitB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = codeET.getText().toString().trim();
				// Only emptiness is checked after trimming; the six-digit length named in the
				// notice is left to the server.
				if (code.length() < 1) {
					showShortToast("请输入验证码");
				} else {
					register(code);
				}
			}
		});
		getCodeB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCode();
			}
		});
	}
	
	// disables the button and counts down 60 seconds before a new code can be requested
	private void enableGetCodeButton() {
		getCodeB.setEnabled(false);
		if (timer == null) {
			timer = new Timer();
		}
		// Runs at once and then every 1000 ms; time belongs to this task, so each request starts
		// again from 60. At zero the label becomes the retry text and the button is re-enabled.
		// cancel() stops only this task, leaving the Timer for reuse.
		timer.schedule(new TimerTask() {
			int time = 60;
			@Override
			public void run() {
				if (time == 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getCodeB.setText(getCodeButtonString);
							getCodeB.setEnabled(true);
						}
					});
					cancel();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getCodeB.setText(getCodeButtonString+"(" + time + "s)");
						}
					});
					time--;
				}
			}
		}, 0, 1000);
	}
	
	private void getCode() {
		Map<String, String> paramsMap = new HashMap<String, String>();
		// The "s" key selects the server action; the countdown starts only after a success reply,
		// so a failed request leaves the button usable.
		paramsMap.put("s", "code");
		paramsMap.put("phone", phone);
		paramsMap.put("type", "1");
		new GKHttp(RegisterStep2Activity.this).requestReJSONObjectAsync("https://app-server.example/app/parent/parent.app",false,1, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						if (result == null) {
							showShortToast(R.string.toast_http_fail2);
						} else if (HttpReturnJsonUtil.isSuccess(result)) {
							showShortToast("成功发送验证码");
							enableGetCodeButton();
						} else {
							showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						}
					}
				});
	}
	
	private void register(String code) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		// The values from step one go together with the entered code in one call.
		paramsMap.put("s", "register");
		paramsMap.put("j", "j");
		paramsMap.put("phone", phone);
		paramsMap.put("name", name);
		paramsMap.put("passwd", passwd);
		paramsMap.put("code", code);
		new GKHttp(RegisterStep2Activity.this).requestReJSONObjectAsync("https://app-server.example/app/parent/parent.app",false,1, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						if (result == null) {
							showShortToast(R.string.toast_http_fail2);
						} else if (HttpReturnJsonUtil.isSuccess(result)) {
							showShortToast("注册成功");
							ABDApplication app = ((ABDApplication) getApplication());
							// A missing or mistyped key throws and ends in the catch with no
							// navigation. Values already copied into the application object before
							// the failure stay set.
							try {
								String token = result.getString("token");
								boolean hastrack=result.getBoolean("htrack");
								int isgps=result.getInt("isgps");
								String studentId=result.getString("stidck");
								String terminalPhoneNum=result.getString("ptterminalphonenumck");
								app.setToken(token);
								app.setHastrack(hastrack);
								app.setIsgps(isgps);
								app.setStudentId(studentId);
								app.setTerminalPhoneNum(terminalPhoneNum);
								String pId = result.getString("pid");
								// The push alias is "s_" followed by the returned pid, with no
								// tags.
								JPushInterface.setAliasAndTags(RegisterStep2Activity.this, "s_"+pId, null, null);
								UserDB userDB = new UserDB(RegisterStep2Activity.this);
								User user = userDB.select();
								// Inserts when select finds no user, otherwise overwrites the
								// existing row by its id.
								if (user == null) {
									userDB.insert(phone, token, 1, null, 0, hastrack?1:0,isgps, terminalPhoneNum,studentId);
								} else {
									userDB.update(user.getId(), phone, token, 1, null, 0, hastrack?1:0,isgps, terminalPhoneNum, studentId);
								}
							} catch (Exception e) {
								showShortToast(R.string.toast_http_fail2);
								return;
							}
							Intent i = new Intent();
							i.setClass(RegisterStep2Activity.this, MaipuMainActivity.class);
							// The whole response is passed on as a string extra.
							i.putExtra("menuinfo", result.toString());
							// Set before finish so the launching activity receives
							// RESULT_CODE_FINISH_ACTIVITY.
							setResult(CommonLoginActivity.RESULT_CODE_FINISH_ACTIVITY);
							startActivity(i);
							finish();
						} else {
							showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						}
					}
				});
	}
}
