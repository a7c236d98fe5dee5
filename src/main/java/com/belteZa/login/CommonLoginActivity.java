/*
 * Runs the login screen for either parents or teachers. The "isteacher" intent extra picks the
 * mode, with 0 meaning parent, and the mode stays fixed while the activity lives. onCreate wires
 * up the buttons, and resetView adjusts the title and the visible links to the mode. The login
 * button checks the input and hands off to loginP or loginT. Each of those posts the credentials
 * asynchronously and, on a successful JSON reply, stores session data in the application object,
 * registers a push alias, writes the account to UserDB, and opens the matching main screen before
 * finishing. Child screens started with request code 1 can close this screen by returning
 * RESULT_CODE_FINISH_ACTIVITY.
 */
package com.belteZa.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.GKUpdate;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.db.User;
import com.belteZa.db.UserDB;
import com.belteZa.main.MaipuMainActivity;
import com.belteZa.teacher.TchAdminMainActivity;
import com.belteZa.teacher.TchMainActivity;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.util.MD5Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonLoginActivity extends WaitDialogActivity{
	/**
	 * Result code that a child activity returns to ask this screen to finish as well;
	 * ForgetStep1Activity and ForgetStep2Activity pass it back so the whole chain closes after a
	 * password reset.
	 */
	public static int RESULT_CODE_FINISH_ACTIVITY = 31;
	private TextView headtitle, tips;			// 页面头部的标题
	private EditText userCodeET,userPasswordET;	// 用户账号输入框
	private TextView registerB,forgetB;
	/**
	 * Time of the last back press that only showed the exit hint; it starts at 0, so the first
	 * press always shows the hint.
	 */
	private long exitTime = 0;
	/**
	 * Stored account received as the "user" extra; it may be null, in which case a successful
	 * login inserts a new UserDB row instead of updating one.
	 */
	private User user;
	/**
	 * 0 means parent mode and any other value means teacher mode; it is read from the intent in
	 * onCreate and never changed afterwards.
	 */
	private int isTeacher = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Runs before setContentView, so an update prompt built from the "versioninfo" extra can
    	// appear as soon as the screen opens.
    	versionCheck();
    	setContentView(R.layout.commonlogin);
    	LinearLayout layout_main=(LinearLayout)findViewById(R.id.mainlayout);
		layout_main.setOnTouchListener(new View.OnTouchListener() {
	          @Override
	          public boolean onTouch(View v, MotionEvent ev) {
	            // Tapping the background hides the soft keyboard; returning false leaves the touch
	            // unconsumed, so other handlers still receive it.
	            if(ev.getAction() == MotionEvent.ACTION_DOWN){
	              InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	              imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	            }
	            return false;
	          }
	    });
		headtitle=(TextView)findViewById(R.id.headtitle);
		tips=(TextView)findViewById(R.id.tips);
		userCodeET=(EditText)findViewById(R.id.userCode);
		userPasswordET=(EditText)findViewById(R.id.userPassword);
		isTeacher=getIntent().getIntExtra("isteacher", 0);
		
		user=(User) getIntent().getSerializableExtra("user");
		((TextView)findViewById(R.id.version)).setText("V"+new GKUpdate(this).getVersionName());
		// The account code is prefilled only when the stored user's type matches the current mode,
		// so a teacher's code is not offered on the parent screen, and the reverse.
		if(user!=null&&isTeacher==user.getIsTeacher()){
			userCodeET.setText(user.getCode());
			CharSequence text = userCodeET.getText();          
	        // Moves the cursor to the end of the prefilled code so that typing appends to it.
	        if (text instanceof Spannable) {
	            Spannable spanText = (Spannable)text;  
	            Selection.setSelection(spanText, text.length());  
	        }
		}
		Button loginB=(Button)findViewById(R.id.login);
    	loginB.setOnClickListener(new View.OnClickListener() {// 登录按钮
            @Override
            public void onClick(View v) {
            	// The account is trimmed but the password is not, so spaces in a password are kept
            	// as typed.
            	String uc = userCodeET.getText().toString().trim();
                if(uc.length()<1){
                	showShortToast("请输入账户");
                }else{
                	String up = userPasswordET.getText().toString();
                    if(up.length()<1){
                    	showShortToast(R.string.toast_need_user_pw);
                    }else{
                    	// Parent mode goes to loginP; any other mode value goes to loginT.
                    	if(isTeacher == 0){
                    		loginP(uc,up);
                    	}else{
                    		loginT(uc,up);
                    	}
                    }
                }
            }
        });
    	registerB=(TextView)findViewById(R.id.register);
    	registerB.setOnClickListener(new View.OnClickListener() {// 注册
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(CommonLoginActivity.this, RegisterActivity.class);
                // Request code 1 is what onActivityResult checks before finishing this screen.
                startActivityForResult(i, 1);
            }
        });
    	forgetB=(TextView)findViewById(R.id.forgetPasswd);
    	forgetB.setOnClickListener(new View.OnClickListener() {// 忘记密码
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(CommonLoginActivity.this, ForgetStep1Activity.class);
                // Passes the trimmed account so the reset screen can prefill it as the phone
                // number.
                i.putExtra("phone", userCodeET.getText().toString().trim());
                startActivityForResult(i, 1);
            }
        });
    	findViewById(R.id.changeLogin).setOnClickListener(new View.OnClickListener() {// 切换登录
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(CommonLoginActivity.this, LoginChooseActivity.class);
                // Hands the stored user back to the chooser and finishes, so this screen is not
                // left on the back stack.
                i.putExtra("user", user);
                startActivity(i);
                finish();
            }
        });
    	// Must run after registerB and forgetB are looked up, because it changes their visibility.
    	resetView();
    }
	private void resetView(){
		
		if(isTeacher==0){//家长
			headtitle.setText("家长登录");
			registerB.setVisibility(View.VISIBLE);
			forgetB.setVisibility(View.VISIBLE);
		}else{//教师
			headtitle.setText("教师登录");
			// INVISIBLE rather than GONE, so the hidden register and reset links still keep their
			// layout space in teacher mode.
			registerB.setVisibility(View.INVISIBLE);
			forgetB.setVisibility(View.INVISIBLE);
		}

	}
	private void versionCheck(){
    	String version = getIntent().getStringExtra("versioninfo");
    	if (version != null) {
			try {
				// Any parse or display error is ignored so that the login screen still opens.
				new GKUpdate(this).showVersionUpdate(new JSONObject(version), false);
	    	} catch (Exception e) { }
        }
    }
	private void loginP(String userCode,final String userPassword){
		// Parent login checks connectivity first and stops with a toast when the device is
		// offline.
		boolean isNetwork = isNetworkConnected(this);
        if(!isNetwork){
        	showShortToast(R.string.toast_isNetwork_connected);
        }else{
        	Log.i("menuinfo"+"---login--","https://www.campus-portal.example/app/parent/parent.app");
        	Map<String,String> paramsMap=new HashMap<String, String>();
        	paramsMap.put("s", "login");
        	paramsMap.put("j", "j");
            paramsMap.put("loginName", userCode);
            // The parent password is sent as typed, while loginT sends its MD5 hash.
            paramsMap.put("loginPwd", userPassword);
            new GKHttp(this).requestReJSONObjectAsync("https://www.campus-portal.example/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>(){
				@Override
				public void onHttpReturn(JSONObject result) {
		        	if(result==null){
		        		showShortToast(R.string.toast_http_fail2);
		        	}else{
		        		// A null reply means the request failed; otherwise isSuccess decides
		        		// between storing the session and showing the server's error message.
		        		if(HttpReturnJsonUtil.isSuccess(result)){
		        			showShortToast("登录成功");
		        			ABDApplication app = (ABDApplication)getApplication();
		        			// Every reply field is read inside this try; if any is missing or has
		        			// the wrong type, a failure toast is shown and the method returns
		        			// before the main screen opens.
		        			try{
		        				String token = result.getString("token");
		        				boolean hastrack = result.getBoolean("htrack");
		        				int isgps = result.getInt("isgps");
		        				String studentId = result.getString("stidck");
		        				String terminalPhoneNum = result.getString("ptterminalphonenumck");
		        				app.setToken(token);
			        			app.setHastrack(hastrack);
		        				app.setIsgps(isgps);
		        				app.setStudentId(studentId);
		        				app.setTerminalPhoneNum(terminalPhoneNum);
			        			String pId = result.getString("pid");
			        			// The alias is prefixed "s_" here and "t_" in loginT, which keeps
			        			// parent and teacher ids apart when targeting pushes.
			        			JPushInterface.setAliasAndTags(CommonLoginActivity.this, "s_"+pId, null, null);
			        			
		        				UserDB userDB = new UserDB(CommonLoginActivity.this);
		        				if(user==null){
			        				// The fifth argument is 0 here and 1 in loginT, matching the
			        				// user type that onCreate compares with isTeacher; the
			        				// tracking flag is stored as 1 or 0.
			        				userDB.insert(userCode, token, 1, null, 0, hastrack?1:0, isgps,terminalPhoneNum,studentId);
								}else{
			        				// The last saved location is kept only when the same account
			        				// code logs in again. For example, if stored code "A" logs in
			        				// as "A", the location is kept; if it logs in as "B", null is
			        				// stored.
			        				userDB.update(user.getId(), userCode, 
			        						token, 1, userCode.equals(user.getCode())?user.getLastLatLng():null, 0, hastrack?1:0, isgps,terminalPhoneNum,studentId);
								}
		        			}catch(Exception e){
		        				showShortToast(R.string.toast_http_fail2);
		        				return;
		        			}
		        			Intent i = new Intent();
							i.setClass(CommonLoginActivity.this, MaipuMainActivity.class);
							// The whole reply is passed on as text for the main screen to read.
							i.putExtra("menuinfo", result.toString());
		        			startActivity(i);
		        			// Finishing here means that pressing back from the main screen does
		        			// not return to the login screen.
		        			finish();
		        		}else{
		        			showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
		        		}
		        	}
                }
            });
        }
    }
	private void loginT(String userCode,final String userPassword){
		Map<String,String> paramsMap=new HashMap<String, String>();
    	paramsMap.put("s", "login");
    	paramsMap.put("j", "j");
        paramsMap.put("loginName", userCode);
        // Only the hash of the teacher password leaves the device.
        paramsMap.put("loginPwd", MD5Util.MD5(userPassword));
        new GKHttp(this).requestReJSONObjectAsync("https://www.campus-portal.example/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>(){
			@Override
			public void onHttpReturn(JSONObject result) {
	        	if(result==null){
	        		showShortToast(R.string.toast_http_fail2);
	        	}else{
	        		if(HttpReturnJsonUtil.isSuccess(result)){
	        			showShortToast("登录成功");
	        			try {
	        				ABDApplication app = (ABDApplication)getApplication();
	        				String token = result.getString("token");
	        				app.setToken(token);
	        				app.setTeacherName(result.getString("name"));
	        				app.setSchoolName(result.getString("school"));
	        				JSONArray mJa = result.getJSONArray("mbanji");
	    					JSONArray nJa = result.getJSONArray("nbanji");
	    					// Both class lists are cleared before they are refilled, so a second
	    					// login does not append to the first. Each entry becomes a two-element
	    					// {id, name} array, and the cached student list is reset to null.
	    					app.getMbanji().clear();
	    					app.getNbanji().clear();
	    					app.setStudents(null);
	    					for(int i=0,l=mJa.length();i<l;i++){
	    						JSONObject jo = mJa.getJSONObject(i);
	    						app.getMbanji().add(new String[]{jo.getString("id"),jo.getString("name")});
	    					}
	    					for(int i=0,l=nJa.length();i<l;i++){
	    						JSONObject jo = nJa.getJSONObject(i);
	    						app.getNbanji().add(new String[]{jo.getString("id"),jo.getString("name")});
	    					}
	    					JPushInterface.setAliasAndTags(CommonLoginActivity.this, "t_"+result.getString("userId"), null, null);
	    					UserDB userDB = new UserDB(CommonLoginActivity.this);
	        				if(user==null){
		        				// Teacher rows store fixed values for the tracking, GPS, terminal
		        				// phone and student fields.
		        				userDB.insert(userCode, token, 1, null, 1, 0, 1,"","");
							}else{
		        				userDB.update(user.getId(), userCode, 
		        						token, 1, userCode.equals(user.getCode())?user.getLastLatLng():null, 1, 0, 1,"","");
							}
	        				String role = result.getString("role");
	        				Intent i = new Intent();
	        				// Role "1" opens the admin screen; any other role opens the teacher
	        				// screen and passes the hasWifiCheck flag from the reply.
	        				if("1".equals(role)){
	        					i.setClass(CommonLoginActivity.this, TchAdminMainActivity.class);
	        				}else{
	        					i.setClass(CommonLoginActivity.this, TchMainActivity.class);
	        					i.putExtra("hasWifiCheck", result.getBoolean("hasWifiCheck"));
	        				}
	    					startActivity(i);
	    					finish();
						} catch (Exception e) {
						}
	        		}else{
	        			showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
	        		}
	        	}
            }
        });
    }
	
	@Override
	protected
	void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with result 31 closes this screen; any other result, including a
		// plain back from a child, leaves it open.
		if (requestCode == 1 && resultCode == RESULT_CODE_FINISH_ACTIVITY) {
			finish();
        }
	}
	@Override
    public void onBackPressed()
    {
        // Pressing back twice exits. A press more than 2000 ms after the last hint shows the hint
        // and records the time, and a second press within 2000 ms performs the normal back action.
        // For example, a press at 10000 shows the hint, a press at 11500 exits, and a press at
        // 12500 would show the hint again.
        if(System.currentTimeMillis()-exitTime>2000)
        {
            showShortToast("再按一次退出"+getResources().getString(R.string.title_name));
            exitTime=System.currentTimeMillis();
        }else{
            super.onBackPressed();
        }
    }
}
