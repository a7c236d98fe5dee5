/*
 * Startup screen that decides the next activity. It signs in with a remembered token, fetches
 * update information and enforces a minimum display time on three background threads. The threads
 * share the Intent, the version info and an atomic counter. The login thread adds one to the
 * counter and the delay thread adds two, so navigation waits for both. The update result is
 * attached only if it arrives before navigation, and pressing back stops navigation.
 */
package com.belteZa;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.belteZa.app.WaitDialogActivity;
import com.belteZa.db.User;
import com.belteZa.db.UserDB;
import com.belteZa.login.CommonLoginActivity;
import com.belteZa.login.LoginChooseActivity;
import com.belteZa.main.MaipuMainActivity;
import com.belteZa.teacher.TchAdminMainActivity;
import com.belteZa.teacher.TchMainActivity;
import com.belteZa.util.HttpReturnJsonUtil;
import com.iflytek.cloud.SpeechUtility;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts three threads: login, update check, and a minimum splash delay. Once threadFinishCount
 * is 3, the first thread to move it on to 4 calls doIntent, so the next screen starts once.
 */
@SuppressWarnings("deprecation")
public class GKInitActivity extends WaitDialogActivity {
	/**
	 * Filled in by the login thread, or by loginP or loginT which it calls, and launched by
	 * doIntent.
	 */
	private Intent i;
	private final AtomicInteger threadFinishCount = new AtomicInteger();
	/**
	 * Written by the update thread; doIntent includes it only if it was set before navigation
	 * happened.
	 */
	private JSONObject versionInfo = null;	
	private boolean isCancel = false;	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		 // A launch into a task that already has this app closes at once, so startup and
		 // navigation don't run a second time.
		 if (!isTaskRoot()) {		
		            finish();		
		        } else {
		        	setContentView(R.layout.sysinit);
		        	//极光推送	
		        	JPushInterface.setDebugMode(false); 		
				       JPushInterface.init(this);		

					//讯飞语音
					SpeechUtility.createUtility(GKInitActivity.this, "appid=YOUR_IFLYTEK_APPID");
			    	
					 //初始化
					
					((TextView)findViewById(R.id.version)).setText("V" + new GKUpdate(this).getVersionName());
					
					
					threadFinishCount.set(0);	
					
					i= new Intent();
				
				//Thread 1,登录
					new Thread(){
						@Override
						public void run(){
							User user = null;
							UserDB userDB = null;
							try {
								userDB = new UserDB(GKInitActivity.this);
								user = userDB.select();
							} catch (Exception e) {
							}
							
							// With no stored user, the choice screen opens; with a stored user but
							// no remembered password, the login screen opens prefilled with that
							// user and role.
							if(user == null){
								i.setClass(GKInitActivity.this, LoginChooseActivity.class);
							}else {
								// A remembered password triggers automatic sign-in on the parent
								// or teacher path, picked by getIsTeacher.
								if(user.getRememberPw() == 1 && user.getPassword() != null){
									if(user.getIsTeacher() == 0){
										loginP(userDB, user);
									}else {
										loginT(userDB, user);
									}
								}else {
									i.setClass(GKInitActivity.this, CommonLoginActivity.class);
									i.putExtra("isteacher", user.getIsTeacher());
									i.putExtra("user", user);
								}
							}
							threadFinishCount.incrementAndGet();
							if(threadFinishCount.compareAndSet(3, 4)){
								doIntent();
							}
						}
					}.start();
					
					
				//Thread 2,获取更新信息.
					
					new Thread(){
						@Override
						public void run(){
							Map<String,String> paramsMap = new HashMap<>();
							paramsMap.put("s", "version");
							paramsMap.put("j", "j");
							
							// The update check runs off the UI thread; a failed request or missing
							// field leaves versionInfo null.
							JSONObject result = new GKHttp(GKInitActivity.this).postReJSONObject("https://www.school-portal.example/app/parent/parent.app", paramsMap);
							
							if(result != null){
								if(HttpReturnJsonUtil.isSuccess(result)){
									try {
										versionInfo = result.getJSONObject("versioninfo");
									} catch (Exception e) {}
								}
							}
							
							// This thread never increments the counter, so it only navigates if
							// the other two have reached 3 and not yet navigated.
							if(threadFinishCount.compareAndSet(3, 4)){
								doIntent();
							}
						}
					}.start();
					
				//进度
					
					new Thread(){
						@Override
						public void run(){
							try {
								// One increment now and one after 600 ms. If login takes 200 ms,
								// the count is 2 at 200 ms and 3 at 600 ms, and this thread
								// navigates. If login takes 1 s, the login thread reaches 3 and
								// navigates.
								threadFinishCount.incrementAndGet();
								Thread.sleep(600);
							} catch (Exception e) {}
							
							threadFinishCount.incrementAndGet();
							if(threadFinishCount.compareAndSet(3, 4)){
								doIntent();
							}
						}
					}.start();
					
		        }
	}
	
	/**
	 * Verifies the stored token with the parent endpoint. On success it stores the session fields
	 * in the application and the database and targets the main screen with the full response. Any
	 * failure targets the login screen with isteacher 0.
	 */
	private void loginP(UserDB userDB,User user){
		Map<String,String> paramsMap = new HashMap<>();
		paramsMap.put("s", "verifyLogin");
		paramsMap.put("j", "1");
		
		// The user's stored password field is sent as the token.
		paramsMap.put("token", user.getPassword());
		
		JSONObject result = new GKHttp(GKInitActivity.this).postReJSONObject("https://www.school-portal.example/app/parent/parent.app", paramsMap);
		
		
		if(result != null){
			
			if(HttpReturnJsonUtil.isSuccess(result)){
				//成功后初始化必要信息
				try {
				
					
					ABDApplication app = (ABDApplication)getApplication();
					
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
					JPushInterface.setAliasAndTags(this, "s_" + pId, null,null);	


					if(userDB != null){
						// The refreshed token and the returned flags replace the stored row,
						// marked as non-teacher (0).
						userDB.update(user.getId(),user.getCode(), token,user.getRememberPw(),user.getLastLatLng(),0,hastrack?1:0,isgps,terminalPhoneNum,studentId);
					}
					
				} catch (Exception e) {
					i.setClass(GKInitActivity.this, CommonLoginActivity.class);
					i.putExtra("isteacher", 0);
					i.putExtra("user", user);
					return;
				}
				// Navigation goes to the main screen only when every field above was read. If
				// reading one threw, the login screen opens instead.
				i.setClass(GKInitActivity.this, MaipuMainActivity.class);
				i.putExtra("menuinfo", result.toString());
			}
			else {
				i.setClass(GKInitActivity.this, CommonLoginActivity.class);
				i.putExtra("isteacher", 0);
				i.putExtra("user", user);
			}
		
		}else{
			i.setClass(GKInitActivity.this, CommonLoginActivity.class);
			i.putExtra("isteacher", 0);
			i.putExtra("user", user);
		}
	}
	/**
	 * Verifies the stored token with the teacher endpoint and loads the teacher's name, school and
	 * both class lists into the application. The role then picks the admin or teacher screen, and
	 * any failure targets the login screen with isteacher 1.
	 */
	private void loginT(UserDB userDB,User user){
		Map<String,String> paramsMap = new HashMap<>();
		paramsMap.put("s", "verifyLogin");
		paramsMap.put("j", "1");
		
		paramsMap.put("token", user.getPassword());
		
		JSONObject result = new GKHttp(GKInitActivity.this).postReJSONObject("https://www.school-portal.example/app/teacher/teacher.app", paramsMap);

		if(result != null){
			if(HttpReturnJsonUtil.isSuccess(result)){
				
				try {
					ABDApplication app = (ABDApplication)getApplication();
					String token = result.getString("token");
					app.setToken(token);
					
					app.setTeacherName(result.getString("name"));
					app.setSchoolName(result.getString("school"));
					JSONArray mJa = result.getJSONArray("mbanji");
					JSONArray nJa = result.getJSONArray("nbanji");
					
					// Both lists are cleared before refilling so a repeated sign-in doesn't
					// duplicate entries; each entry is an {id, name} pair.
					app.getMbanji().clear();
					app.getNbanji().clear();
					
					app.setStudents(null);
					
					// The loop counter i hides the Intent field only inside these loops.
					for(int i=0,l=mJa.length();i<l;i++){
						JSONObject jo = mJa.getJSONObject(i);
						app.getMbanji().add(new String[]{jo.getString("id"),jo.getString("name")});
					}
					
					for(int i=0,l=nJa.length();i<l;i++){
						JSONObject jo = nJa.getJSONObject(i);
						app.getNbanji().add(new String[]{jo.getString("id"),jo.getString("name")});
					}

					JPushInterface.setAliasAndTags(this, "t_" + result.getString("userId"), null,null);	
					


					if(userDB != null){
						userDB.update(user.getId(),user.getCode(), token,user.getRememberPw(),user.getLastLatLng(),1,user.getHastrack(),user.getIsgps(),user.getTerminalPhoneNum(),user.getStudentId());
					}
					
					String role = result.getString("role");
					// Role "1" opens the admin screen; any other role opens the teacher screen
					// with the hasWifiCheck flag.
					if("1".equals(role)){
						i.setClass(GKInitActivity.this , TchAdminMainActivity.class);
					}else{
						i.setClass(GKInitActivity.this, TchMainActivity.class);
						i.putExtra("hasWifiCheck", result.getBoolean("hasWifiCheck"));
					}
					
				} catch (Exception e) {
					i.setClass(GKInitActivity.this, CommonLoginActivity.class);
					i.putExtra("isteacher", 1);
					i.putExtra("user", user);
				}
			}else{
				i.setClass(GKInitActivity.this, CommonLoginActivity.class);
				i.putExtra("isteacher", 1);
				i.putExtra("user", user);
			}
		}else{
			i.setClass(GKInitActivity.this, CommonLoginActivity.class);
			i.putExtra("isteacher", 1);
			i.putExtra("user", user);
		}
			
	}
	
	/**
	 * Called from a background thread by whichever thread wins the counter's move from 3 to 4, so
	 * it runs once per startup.
	 */
	private void doIntent(){
		if(versionInfo != null){
			i.putExtra("versioninfo", versionInfo.toString());
		}
		if (!isCancel) {
			startActivity(i);
			this.finish();
		}
	}
	

	/**
	 * Forwards resume and pause to the push library initialised in onCreate.
	 */
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);		
    }
    @Override	
    protected void onPause() {		
        super.onPause();		
       JPushInterface.onPause(this);		
    }
    @Override
    public void onBackPressed() {
    	isCancel = true;
    	super.onBackPressed();
    }
}
