/*
 * Runs the tabbed home screen, built from a JSON "menuinfo" string passed in the launching Intent.
 * onCreate checks for a version update, registers this instance in ABDApplication, sets up the
 * header and calls initTab. initTab parses that JSON into student and terminal lists and adds the
 * "main", "msg" and "my" tabs, passing each one a shared MainTabListener that calls back into
 * verifyLogin, changeSelect and newMsgNotice. A successful login check, child switch or terminal
 * switch saves the returned token and flags, then starts this activity again with the response as
 * its new "menuinfo", so the tabs are rebuilt from the server's answer.
 */
package com.belteZa.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.GKHttp.AsyncCallBack;
import com.belteZa.GKUpdate;
import com.belteZa.R;
import com.belteZa.app.WaitDialogTabActivity;
import com.belteZa.db.StudentNewMsg;
import com.belteZa.db.StudentNewMsgDB;
import com.belteZa.db.User;
import com.belteZa.db.UserDB;
import com.belteZa.main.personalCenter.PersonalCenterActivity;
import com.belteZa.msginfo.NoticeInfoTabActivity;
import com.belteZa.msgsend.MsgSendActivity;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.MenuListBoxDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaipuMainActivity extends WaitDialogTabActivity {
	
	private TextView headtitle;
	private Button headexist;
	private ImageView msgTabIV;
	private LinearLayout mainlayout;
	
	private TabHost tabHost;
	
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; starting at 0 means
	 * the first press always shows the toast.
	 */
	private long exitTime = 0;
	
	/**
	 * Created on first use in changeSelect and reused afterwards, with its lists refreshed before
	 * each show.
	 */
	private MenuListBoxDialog parentsTerminalList;
	/**
	 * Filled from "softversion" in initTab; its prefix picks which menu activity fills the "main"
	 * tab.
	 */
	private String softversion = "";
	/**
	 * Each entry is {ptterminalid, ptid, ptsoftversion, ptimei, ptsv}; index 1 is the id passed to
	 * changeTerminal.
	 */
	private List<String[]> parentsTerminals = new ArrayList<String[]>();
	/**
	 * Each entry is {stname, stid, stclass, stterminalid, stimei, stsv}; index 1 is the id passed
	 * to changeChild, and index 3 is used to drop matching parent terminals.
	 */
	private List<String[]> childs = new ArrayList<String[]>();
	private String menuParentsTerminalId = "";
	/**
	 * Stays empty when no student is selected; when it is non-empty, the tabs get isstudent=true
	 * and punchCard runs.
	 */
	private String menuStudentId = "";
	private String menuStudentHeadPic = "";
	private String menuStudentCustomHeadPic = "";
	
	public String noticeType="";
	
	/**
	 * Written only in newMsgNotice, with each message type string as both key and value, and only
	 * read there for logging.
	 */
	public Map<String, String> noticeTypeMap=new HashMap<String, String>();
 	/**
 	 * Set to true when the msg tab shows its new-message icon; this class never sets it back to
 	 * false.
 	 */
 	public boolean showNoticeRed=false;
 	
	/**
	 * Extends Serializable so one instance can be put into each tab's Intent as the "listener"
	 * extra.
	 */
	public interface MainTabListener extends Serializable {
		public void verifyLogin();
		public void changeSelect();
		public void newMsgNotice(String studentId,int msgType);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reads only the "versioninfo" Intent extra, so it can run before the layout is set.
		versionCheck();
		
		setContentView(R.layout.maipu_main);
		// Static handle for other code; onDestroy clears it only if it still points at this
		// instance.
		ABDApplication.maipuMainActivity = this;
		
		mainlayout = (LinearLayout) findViewById(R.id.mainlayout);
		// Hides the soft keyboard on any touch-down in the main layout; returning false lets the
		// touch go on to its normal handling.
		mainlayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				return false;
			}
		});
		
		// head
		headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText(R.string.title_name);
		headexist = (Button) findViewById(R.id.headexist);
		headexist.setBackgroundResource(R.drawable.newmsgbutton_o);
		// Opens MsgSendActivity; the tab change listener shows this button on the "msg" tab and
		// hides it on every other tab.
		headexist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(MaipuMainActivity.this, MsgSendActivity.class);
				startActivity(i);
			}
		});

		initTab();
	}
	
	
	/**
	 * Sends a punchCard request without the token map; a null result shows a toast, success is
	 * only logged, and a failed result does nothing.
	 */
	private void punchCard() {
		// punch card(打卡)
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("s", "punchCard");

		GKHttp httpUtil = new GKHttp(this);
		httpUtil.requestReJSONObjectAsync("https://www.schoolhome.example/app/parent/parent.app", false, 0, paramsMap, new AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
				} else if (HttpReturnJsonUtil.isSuccess(result)) {
					Log.i("result----", result + "");
				}
			}
		});
	}
	
	private void initTab() {
		tabHost = getTabHost();
		// Removes any existing tabs so the three tabs added below are the only ones.
		tabHost.clearAllTabs();
		
		// Forwards the three callbacks to this activity's private methods, so tab activities reach
		// them only through the listener they receive.
		final MainTabListener listener = new MainTabListener(){
			@Override
			public void verifyLogin() {
				MaipuMainActivity.this.verifyLogin();
			}

			@Override
			public void changeSelect() {
				MaipuMainActivity.this.changeSelect();
			}

			@Override
			public void newMsgNotice(String studentId,int msgType) {
				MaipuMainActivity.this.newMsgNotice(studentId,msgType);
			}
		};
		
		String menuInfo = getIntent().getStringExtra("menuinfo");
		boolean hasBeiDou = false;
		try {
			// If parsing throws at any point, the fields and lists keep what they held before that
			// point; for example, softversion then stays empty and the "main" tab uses
			// MenuY2Activity.
			JSONObject menuinfo = new JSONObject(menuInfo);
			menuStudentId = menuinfo.getString("stidck");
			menuStudentHeadPic = menuinfo.getString("stheadpicck");
			menuStudentCustomHeadPic = menuinfo.getString("stcusheadpicck");
			menuParentsTerminalId = menuinfo.getString("ptidck");
			
			hasBeiDou = menuinfo.getBoolean("hbd");
			softversion = menuinfo.getString("softversion");
			
			JSONArray  stuJa = menuinfo.getJSONArray("sts");
			// log a copy without the session token
			JSONObject logInfo = new JSONObject(menuinfo.toString());
			logInfo.remove("token");
			Log.i("menuinfo---maipu--", logInfo+"");
			childs.clear();
			int index=0;
			int count =stuJa.length();
			for(;index<count;index++){
				JSONObject stuJo=(JSONObject) stuJa.get(index);
				childs.add(new String[]{stuJo.getString("stname"), stuJo.getString("stid"),stuJo.getString("stclass"),
						stuJo.getString("stterminalid"),stuJo.getString("stimei"), stuJo.getString("stsv")});
			}
			
			JSONArray  ptJa = menuinfo.getJSONArray("pts");
			parentsTerminals.clear();
			index=0;
			count=ptJa.length();
			// A parent terminal is kept only if no child's stterminalid (data[3]) equals its id;
			// with a child on terminal "T1" and pts "T1" and "T2", only "T2" is added.
			for(;index<count;index++){
				JSONObject ptJo=(JSONObject) ptJa.get(index);
				String terminalid=ptJo.getString("ptterminalid");
				// skip terminals that already belong to a child
				boolean isFlag=true;
				for(String[] data:childs){
					if(terminalid.equals(data[3])){
						isFlag=false;
						break;
					}
				}
				if(isFlag){
				parentsTerminals.add(new String[]{terminalid, ptJo.getString("ptid"),
						ptJo.getString("ptsoftversion"),ptJo.getString("ptimei"), ptJo.getString("ptsv")});
				}
			}
		} catch (Exception e) {
		}
		
		Intent menuIntent = null;
		// The "C88P" prefix is tested first, then "Y1"; anything else, including an empty version,
		// falls through to MenuY2Activity.
		if (softversion.startsWith("C88P")) {
			menuIntent = new Intent(this, MenuActivity.class);
		} else if (softversion.startsWith("Y1")) {
			menuIntent = new Intent(this, MenuY1Activity.class);
		} else {
			menuIntent = new Intent(this, MenuY2Activity.class);
		}
		menuIntent.putExtra("menuinfo", menuInfo);
		menuIntent.putExtra("listener", listener);
		
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		LinearLayout tabHeaderMenu = (LinearLayout) layoutInflater.inflate(
				R.layout.t_tabheader_main, null);
		((ImageView)tabHeaderMenu.findViewById(R.id.icon)).setBackgroundResource(R.drawable.tabs_mp_p1_o);
		// The tags "main", "msg" and "my" are the values the tab change listener and newMsgNotice
		// compare against.
		TabHost.TabSpec spec = tabHost.newTabSpec("main")
				.setIndicator(tabHeaderMenu).setContent(menuIntent);
		tabHost.addTab(spec);

		Intent msgIntent = new Intent(this, NoticeInfoTabActivity.class);
		msgIntent.putExtra("listener", listener);
		msgIntent.putExtra("isstudent", ("".equals(menuStudentId) ? false : true));
		msgIntent.putExtra("menuStudentId", menuStudentId);
		msgIntent.putExtra("menuParentsTerminalId", menuParentsTerminalId);
		LinearLayout tabHeaderMsg = (LinearLayout) layoutInflater.inflate(
				R.layout.t_tabheader_main, null);
		// Kept as a field because newMsgNotice and the tab listener swap this icon between its
		// normal and new-message images.
		msgTabIV=(ImageView)tabHeaderMsg.findViewById(R.id.icon);
		msgTabIV.setBackgroundResource(R.drawable.tabs_mp_p2_o);
		spec = tabHost.newTabSpec("msg").setIndicator(tabHeaderMsg)
				.setContent(msgIntent);
		tabHost.addTab(spec);

		Intent myIntent = new Intent(this, PersonalCenterActivity.class);
		myIntent.putExtra("listener", listener);
		myIntent.putExtra("isstudent", ("".equals(menuStudentId) ? false : true));
		myIntent.putExtra("headpic", menuStudentHeadPic);
		myIntent.putExtra("customheadpic", menuStudentCustomHeadPic);
		myIntent.putExtra("hbd", hasBeiDou);
		LinearLayout tabHeaderMy = (LinearLayout) layoutInflater.inflate(
				R.layout.t_tabheader_main, null);
		((ImageView)tabHeaderMy.findViewById(R.id.icon)).setBackgroundResource(R.drawable.tabs_mp_p3_o);
		spec = tabHost.newTabSpec("my").setIndicator(tabHeaderMy)
				.setContent(myIntent);
		tabHost.addTab(spec);

		// Main is selected by default
		tabHost.setCurrentTab(0);
		// On each tab switch, this updates the header button, title and notice-tab handle, then
		// hides the keyboard.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if ("msg".equals(tabId)) {	
					headexist.setVisibility(View.VISIBLE);
					// The new-message icon is reset only when msgReceiveInfoActivity exists and
					// reports it has initialised; otherwise the icon stays as it was.
					if(ABDApplication.msgReceiveInfoActivity!=null && ABDApplication.msgReceiveInfoActivity.isHasInit()){
					msgTabIV.setBackgroundResource(R.drawable.tabs_mp_p2_o);
					}
				}else{
					headexist.setVisibility(View.INVISIBLE);
				}	
				
				if ("main".equals(tabId)) {
					headtitle.setText(R.string.title_name);
					// Clearing noticeInfoTabActivity when leaving the msg tab makes newMsgNotice
					// use its database branch instead of the notice tab.
					ABDApplication.noticeInfoTabActivity = null;
				} else if ("msg".equals(tabId)) {
					headtitle.setText("通知");
				} else if ("my".equals(tabId)) {
					ABDApplication.noticeInfoTabActivity = null;
					headtitle.setText("个人中心");
				}

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mainlayout.getWindowToken(), 0);
			}
		});
		if (!"".equals(menuStudentId)) {
			punchCard();
		}
	}
	
	/**
	 * Shows a toast when both lists are empty; otherwise it builds or refreshes the selection
	 * dialog with the current children and terminals and shows it.
	 */
	private void changeSelect() {
		if(parentsTerminals.size()==0&&childs.size()==0){
			this.showShortToast(R.string.pt_disabled);
		}else{
		if (parentsTerminalList == null) {
			parentsTerminalList = new MenuListBoxDialog(this,
					new MenuListBoxDialog.OnDataSelectListener() {
						@Override
						public void onDataSelect(String[] selectedData,boolean isChild) {
							// Selecting the child or terminal that is already current sends no
							// request; otherwise index 1 of the selected row is used as the id.
							if(isChild){
								if (!menuStudentId.equals(selectedData[1]))
									changeChild(selectedData[1]);
							}else{
								if (!menuParentsTerminalId.equals(selectedData[1]))
									changeTerminal(selectedData[1]);
							}
						}
					}, parentsTerminals, childs);
		} else {
			parentsTerminalList.setParentsTerminalsList(parentsTerminals,childs);
		}
		parentsTerminalList.show();
		}
	}
	
	// verify login
	private void verifyLogin() {

		// Starts from the token map that ABDApplication builds and adds the action "s" and the
		// flag "j" before posting.
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "verifyLogin");
		paramsMap.put("j", "j");
		
		GKHttp httpUtil = new GKHttp(this);
		httpUtil.requestReJSONObjectAsync("https://www.schoolhome.example/app/parent/parent.app", false, 1, paramsMap, new AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				// All five fields are read before any setter runs, so a missing field throws into
				// the catch with no app or database change and no restart.
				if (result != null && HttpReturnJsonUtil.isSuccess(result)) {
					try {
						ABDApplication app = (ABDApplication) MaipuMainActivity.this.getApplication();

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

						UserDB userDB = new UserDB(MaipuMainActivity.this);
						User user = userDB.select();
						// The stored user row is updated only if one exists; all columns except
						// the token, track flag (true as 1, false as 0), gps value, phone number
						// and student id are written back unchanged.
						if (user != null) {
							userDB.update(user.getId(), user.getCode(), token,
									user.getRememberPw(),
									user.getLastLatLng(), 
									user.getIsTeacher(), hastrack?1:0, isgps,
									terminalPhoneNum, studentId);
						}
						
						// Restarts this activity with the whole response as "menuinfo" and
						// FLAG_ACTIVITY_CLEAR_TOP, so onCreate and initTab rebuild the tabs from
						// the new data.
						Intent intent = new Intent();
						intent.setClass(MaipuMainActivity.this, MaipuMainActivity.class);
						intent.putExtra("menuinfo", result.toString());
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} catch (Exception e) {
					}
				}
			}
		});
	}

	/**
	 * Follows the same request, save and restart steps as verifyLogin, with action changeStudent
	 * and the chosen studentId.
	 */
	private void changeChild(String studentId) {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "changeStudent");
		paramsMap.put("j", "j");
		paramsMap.put("studentId", studentId);
		
		GKHttp httpUtil = new GKHttp(this);
		httpUtil.requestReJSONObjectAsync("https://www.schoolhome.example/app/parent/parent.app", false, 1, paramsMap, new AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if (result != null && HttpReturnJsonUtil.isSuccess(result)) {
					try {
						ABDApplication app = (ABDApplication) MaipuMainActivity.this.getApplication();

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

						UserDB userDB = new UserDB(MaipuMainActivity.this);
						User user = userDB.select();
						if (user != null) {
							userDB.update(user.getId(), user.getCode(), token,
									user.getRememberPw(), user.getLastLatLng(),
									user.getIsTeacher(), hastrack?1:0, isgps,
									terminalPhoneNum, studentId);
						}
						Intent intent = new Intent();
						intent.setClass(MaipuMainActivity.this, MaipuMainActivity.class);
						intent.putExtra("menuinfo", result.toString());
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} catch (Exception e) {
					}
				}
			}
		});
	}
	
	/**
	 * Follows the same request, save and restart steps as verifyLogin, with action changeTerminal
	 * and the chosen parentsTerminalId.
	 */
	private void changeTerminal(String ptId) {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "changeTerminal");
		paramsMap.put("j", "j");
		paramsMap.put("parentsTerminalId", ptId);
		
		GKHttp httpUtil = new GKHttp(this);
		httpUtil.requestReJSONObjectAsync("https://www.schoolhome.example/app/parent/parent.app", false, 1, paramsMap, new AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if (result != null && HttpReturnJsonUtil.isSuccess(result)) {
					try {
						ABDApplication app = (ABDApplication) MaipuMainActivity.this.getApplication();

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

						UserDB userDB = new UserDB(MaipuMainActivity.this);
						User user = userDB.select();
						if (user != null) {
							userDB.update(user.getId(), user.getCode(), token,
									user.getRememberPw(),
									user.getLastLatLng(), 
									user.getIsTeacher(), hastrack?1:0, isgps,
									terminalPhoneNum, studentId);
						}
						
						Intent intent = new Intent();
						intent.setClass(MaipuMainActivity.this, MaipuMainActivity.class);
						intent.putExtra("menuinfo", result.toString());
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} catch (Exception e) {
					}
				}
			}
		});
	}
	
	/**
	 * Does nothing if there is no "versioninfo" extra; a JSON or update error is caught and
	 * ignored.
	 */
	private void versionCheck() {
		String versionInfo = getIntent().getStringExtra("versioninfo");
		if (versionInfo != null) {
			try {
				new GKUpdate(this).showVersionUpdate(new JSONObject(versionInfo), false);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Acts only for the currently selected student. If the notice tab exists and "msg" is the
	 * current tab, the sub-tab for that message type is marked and no icon change is requested. If
	 * the notice tab exists and another tab is current, the icon change is requested. If there is
	 * no notice tab, the stored record decides.
	 */
	public void newMsgNotice(String studentId,int msgTypeI) {
		if(menuStudentId.equals(studentId)){
			boolean newMsg=false;
			if(ABDApplication.noticeInfoTabActivity != null){
				if("msg".equals(tabHost.getCurrentTabTag())||tabHost.getCurrentTabTag()=="msg"){
					Log.i("noticeType=tabTag", "进来了222。。。");
					newMsg=false;
					noticeType=msgTypeI+"";
					ABDApplication.noticeInfoTabActivity.setCurrentRedTab(noticeType);
				}else{
					newMsg=true;
					Log.i("noticeType=studentNe", "进来了。。。");
				}
			}else{		
				try {
					StudentNewMsgDB studentNewMsgDB=new StudentNewMsgDB(this);
					StudentNewMsg studentNewMsg=studentNewMsgDB.select(studentId,msgTypeI);
					if(studentNewMsg!=null){
						Log.i("noticeType time--", studentNewMsg.getNewMsgTime()+"--"+studentNewMsg.getReadMsgTime());
						// Counts as new only if the newest message time is later than the read
						// time and the stored type is 6, 2, 4 or 7; for example, newMsgTime 200,
						// readMsgTime 100 and type 4 set newMsg.
						if(studentNewMsg.getNewMsgTime()>studentNewMsg.getReadMsgTime()){
							int type=studentNewMsg.getType();
							if(type==6||type==2||type==4||type==7){
							Log.i("noticeType推送--进来了--", msgTypeI+"---"+studentNewMsg.getNewMsgTime()+"---"+studentNewMsg.getReadMsgTime());

						    noticeType=msgTypeI+"";
						    noticeTypeMap.put(noticeType, noticeType);
							newMsg=true;
							}
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}	
			final boolean newMsgF=newMsg;
			// Icon changes go through runOnUiThread, so callers on any thread can post them.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i("noticeType推送--进来了--", newMsgF+""+noticeTypeMap);
					if(newMsgF){
						showNoticeRed=true;
						msgTabIV.setBackgroundResource(R.drawable.tabs_mp_p2_u_o);
						Log.i("noticeType推送----", noticeType);
					}else{
						// Because showNoticeRed is never cleared here, once the new-message icon
						// has been shown this branch leaves it; only the tab listener resets it.
						if(showNoticeRed==false){
							msgTabIV.setBackgroundResource(R.drawable.tabs_mp_p2_o);
						}
						Log.i("noticeType 不推送----", noticeType);

					}
					
				}
			});

		}
		
	}

	@Override
	public void onBackPressed() {
		// A second press within 2000 ms exits; for example, presses at 10000 and 11500 ms exit,
		// while a press at 12500 ms only shows the toast again.
		if (System.currentTimeMillis() - exitTime > 2000) {
			showShortToast("再按一次退出" + getResources().getString(R.string.title_name));
			exitTime = System.currentTimeMillis();
		} else {
			exitSystem();
		}
	}
	
	private void exitSystem() {
		// Calls the superclass version directly, so the double-press check in onBackPressed is
		// skipped.
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// A newer instance started with CLEAR_TOP may register itself before this one is
		// destroyed, so the handle is cleared only if it still refers to this instance.
		if (ABDApplication.maipuMainActivity == this)
			ABDApplication.maipuMainActivity = null;
		super.onDestroy();
	}
	
}
