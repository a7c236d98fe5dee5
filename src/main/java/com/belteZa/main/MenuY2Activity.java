/*
 * Drives a home menu for one selected child and/or one bound tracking terminal, with the selection
 * passed in as a JSON intent extra. onCreate scales to the screen, binds the widgets and calls
 * initMenu, which stores the selected ids, sets the label and head picture, and starts a
 * background thread that calls getUserInfo about once a minute. getUserInfo posts to the server
 * and then, on the UI thread, refreshes the battery, signal and status display, stores the
 * position, and records unread markers: per-student message times in StudentNewMsgDB and
 * per-terminal counts in SyncMsgDB. onClick routes each tile to its screen, gated on whether a
 * student id or terminal id is set, and clears the matching marker first. onActivityResult and
 * newMsgNotice recompute tile icons from the stored new-versus-read times.
 */
package com.belteZa.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.constant.StringConstant;
import com.belteZa.db.Position;
import com.belteZa.db.PositionDB;
import com.belteZa.db.StudentNewMsg;
import com.belteZa.db.StudentNewMsgDB;
import com.belteZa.db.SyncMsg;
import com.belteZa.db.SyncMsgDB;
import com.belteZa.db.User;
import com.belteZa.db.UserDB;
import com.belteZa.main.morefunction.MoreFunctionY2Activity;
import com.belteZa.main.morefunction.StepActivity;
import com.belteZa.main.personalCenter.HeadSetAndTerminalBindActivity;
import com.belteZa.msginfo.MsgInfoTeaReviewsTabActivity;
import com.belteZa.msginfoqingjia.MsgInfoQingjiaTabActivity;
import com.belteZa.msginfozuoye.MsgInfoZuoyeTabActivity;
import com.belteZa.position.PositionMapY2Activity;
import com.belteZa.position.TrackReplayActivity;
import com.belteZa.util.DateUtil;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuY2Activity extends WaitDialogActivity implements View.OnClickListener {
	/**
	 * Result codes that child screens return; onActivityResult matches on these, not on the
	 * request code, to refresh the homework, leave or review tiles or to re-verify login.
	 */
	public static int RESULT_CODE_FINISH_ZUOYE = 11;
	public static int RESULT_CODE_FINISH_QINGJIA = 12;
	public static int RESULT_CODE_VERIFY_LOGIN = 13;
	public static int RESULT_CODE_FINISH_REVIEWS = 14;
	/**
	 * When the position map returns this result code, onActivityResult runs another getUserInfo
	 * poll.
	 */
	private static int RESULT_CODE_POSITION = 2;
	private String TAG = "MenuY2Activity";
	/**
	 * Empty means no child is selected; every student-only tile then shows the st_disabled toast
	 * instead of opening.
	 */
	public String menuStudentId = "";
	private String menuStudentHeadPic = "";
	private String menuStudentCustomHeadPic = "";
	/**
	 * Passed to the track, map, step and more-function screens and used for PositionDB rows;
	 * setSyncMsgNew compares against it.
	 */
	public String menuTerminalId = "";
	private String menuSv = "";
	/**
	 * Received as a serializable extra; used to switch tabs when the name is tapped and to call
	 * verifyLogin on RESULT_CODE_VERIFY_LOGIN.
	 */
	private MaipuMainActivity.MainTabListener mainTabListener;
	/**
	 * Empty means no terminal is bound; terminal tiles then show the pt_disabled toast. SyncMsgDB
	 * counts are keyed on this id.
	 */
	private String menuParentsTerminalId = "";

	private ImageView headpic;
	private ViewFlipper flipper;
	private List<Bitmap> flipperBitmapList = new ArrayList<Bitmap>();
	private GestureDetector detector;
	private ImageView iv_msg;
	private ImageView iv_alarm_record;
	private ImageView iv_sign_today;
	private ImageView iv_fun_kcb;
	private ImageView iv_fun_zy;
	private ImageView iv_fun_qj;
	private ImageView iv_fun_ks;
	private ImageView iv_fun_dp;
	private ImageView iv_fun_cz;
	private ImageView iv_fun_fy;
	private ImageView iv_fun_kq;
	private ImageView iv_fun_go_where;
	private ImageView iv_fun_position;
	private ImageView iv_fun_step;
	private ImageView iv_fun_more;
	private LinearLayout setbar;
	private ImageView iv_battery;
	private ImageView iv_signal;
	private TextView tv_user_name;
	private TextView tv_status;

	/**
	 * Scale factor relative to a 1080x1920 layout, computed in onCreate and passed to the course
	 * and exam screens.
	 */
	private float ratio;
	/**
	 * Taken from the "maintype" key; the value 2 adds needAllowRequest to each poll.
	 */
	private int mainType;
	/**
	 * Set by initMenu when a child or terminal is selected; while false, getUserInfo returns at
	 * once and the polling thread only sleeps.
	 */
	private boolean needGetUserInfo = false;
	/**
	 * Held as a field so the onResume runnable can read the formatted time.
	 */
	String timeStr = "";
	/**
	 * Calls getUserInfo, then sleeps 60 seconds, repeatedly. Exceptions, including an interrupt
	 * during the sleep, are dropped and the loop goes on. The destroy check runs only after the
	 * sleep, so the thread can outlive the activity by up to a minute. It is started from
	 * initMenu, and a Thread can be started only once, so initMenu must not run twice.
	 */
	private Thread userTimeThread = new Thread(new Runnable() {
		@Override
		public void run() {
			while (true) {
				Log.i("进入线程了。。", "networkTime---  " + networkTime);
				try {
					getUserInfo();
					Thread.sleep(60000);
				} catch (Exception e) {
				}
				if (isActivityDestroy()) {
					break;
				}
			}
			Log.i("线程--结束了。。", "userTimeThread---  " + networkTime + "  " + networkTime);
		}
	});

	/**
	 * Set while a poll is in progress; a call that sees it true returns without posting.
	 */
	private boolean isGettingUserInfo = false;
	/**
	 * getUserInfo sends the isGps parameter only when more than 300000 ms (five minutes) have
	 * passed since this time.
	 */
	private long tipTime = 0;
	private boolean needNewMsgTime = true;
	/**
	 * Server time string from the last successful poll; empty until then, which onResume checks
	 * before formatting. It is also forwarded to the position map.
	 */
	private String networkTime = "";

	/**
	 * Dates and counts from the last poll that found unseen items; onClick saves them to SyncMsgDB
	 * so those same items stop counting as new.
	 */
	private String schoolCheckDate = null;
	private int syncMsgCount = 0;
	private String syncMsgDate = null;
	private int alarmMsgCount = 0;
	private String alarmMsgDate = null;

	/**
	 * Status text from the last poll; it is set just before networkTime, so it is non-null
	 * whenever networkTime is non-empty.
	 */
	private String statusS;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Publishes this instance through a static field of the application class.
		ABDApplication.menuY2Activity = this;

		mainTabListener = (MaipuMainActivity.MainTabListener) getIntent().getSerializableExtra("listener");
		
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		int height = metric.heightPixels;
		// The smaller of the two axis ratios is kept so a 1080x1920 design fits both ways; e.g.
		// 1080x2340 gives 1.0 and 1.21875, so ratio is 1.0.
		float ratioWidth = width / 1080.0f;
		float ratioHeight = height / 1920.0f;
		ratio = ratioWidth > ratioHeight ? ratioHeight : ratioWidth;

		headpic = (ImageView) findViewById(R.id.headpic);

		iv_fun_kcb = (ImageView) findViewById(R.id.fun_kcb);
		iv_fun_zy = (ImageView) findViewById(R.id.fun_zy);
		iv_fun_qj = (ImageView) findViewById(R.id.fun_qj);
		iv_fun_ks = (ImageView) findViewById(R.id.fun_ks);
		iv_fun_dp = (ImageView) findViewById(R.id.fun_dp);
		iv_fun_cz = (ImageView) findViewById(R.id.fun_cz);
		iv_fun_fy = (ImageView) findViewById(R.id.fun_fy);
		iv_fun_kq = (ImageView) findViewById(R.id.fun_kq);
		iv_fun_go_where = (ImageView) findViewById(R.id.fun_go_where);
		iv_fun_position = (ImageView) findViewById(R.id.fun_position);
		iv_fun_step = (ImageView) findViewById(R.id.fun_step);
		iv_fun_more = (ImageView) findViewById(R.id.fun_more);
		iv_alarm_record = (ImageView) findViewById(R.id.iv_alarm_record);
		iv_sign_today = (ImageView) findViewById(R.id.iv_sign_today);
		iv_msg = (ImageView) findViewById(R.id.iv_msg);
		tv_user_name = (TextView) findViewById(R.id.user_name);
		tv_status = (TextView) findViewById(R.id.status);
		iv_battery = (ImageView) findViewById(R.id.battery);
		iv_signal = (ImageView) findViewById(R.id.signal);
		setbar = (LinearLayout) findViewById(R.id.setbar);

		try {
			// initMenu needs every key; if the extra is absent or malformed or a key is missing,
			// the exception is swallowed here, later fields keep their defaults and the polling
			// thread is never started.
			JSONObject menuInfo = new JSONObject(getIntent().getStringExtra("menuinfo"));
			initMenu(menuInfo);
		} catch (Exception e) {
		}

		iv_fun_kcb.setOnClickListener(this);
		iv_fun_zy.setOnClickListener(this);
		iv_fun_qj.setOnClickListener(this);
		iv_fun_ks.setOnClickListener(this);
		iv_fun_dp.setOnClickListener(this);
		iv_fun_cz.setOnClickListener(this);
		iv_fun_fy.setOnClickListener(this);
		iv_fun_kq.setOnClickListener(this);
		iv_fun_go_where.setOnClickListener(this);
		iv_fun_position.setOnClickListener(this);
		iv_fun_step.setOnClickListener(this);
		iv_fun_more.setOnClickListener(this);

		iv_msg.setOnClickListener(this);
		iv_alarm_record.setOnClickListener(this);
		iv_sign_today.setOnClickListener(this);
		tv_user_name.setOnClickListener(this);

		headpic.setOnClickListener(this);

	}

	/**
	 * Label choice: the student name when a student is selected, else the "ptimeick" value when
	 * only a terminal is bound, else the logged-in user's masked code. getString throws on any
	 * missing key, which skips every later step including the thread start.
	 */
	private void initMenu(JSONObject menuinfo) throws JSONException {
		String selectedStudentId = menuinfo.getString("stidck");
		menuStudentId = selectedStudentId;
		menuStudentHeadPic = menuinfo.getString("stheadpicck");
		menuStudentCustomHeadPic = menuinfo.getString("stcusheadpicck");
		menuTerminalId = menuinfo.getString("ptterminalidck");
		mainType = menuinfo.getInt("maintype");
		menuSv = menuinfo.getString("sv");
		String selectedParentsTerminalId = menuinfo.getString("ptidck");
		menuParentsTerminalId = selectedParentsTerminalId;
		boolean hasChild = false;
		boolean hasTerminal = false;
		String bbncTxt = "";
		if (!"".equals(selectedStudentId)) {
			hasChild = true;
			bbncTxt = menuinfo.getString("stnameck");
			// A non-empty custom picture is loaded through ImageUtil with the app token; otherwise
			// a built-in drawable is chosen from the head-picture key.
			if (menuStudentCustomHeadPic.length() > 0) {
				ImageUtil.setStudentHeadPic(headpic, menuStudentCustomHeadPic, ((ABDApplication) getApplication())
						.getToken_2(this), this, true);
			} else {

				headpic.setImageResource(StringConstant.getStudentMainHeadPic(menuStudentHeadPic));
			}
		}
		menuParentsTerminalId = selectedParentsTerminalId;
		if (!"".equals(selectedParentsTerminalId)) {
			hasTerminal = true;
			if (!hasChild) {
				bbncTxt = menuinfo.getString("ptimeick");
			}
		}

		// Polling is enabled only when a child or terminal is selected, since those are what the
		// server reports on.
		if (hasChild || hasTerminal) {
			needGetUserInfo = true;
		} else {
			UserDB userDB = new UserDB(this);
			User user = userDB.select();
			// Masks characters 3 to 6 of the user code, e.g. "13812345678" gives "1234" and then
			// "138****5678". The code needs at least 7 characters or substring throws, and replace
			// swaps every occurrence of that substring.
			String str = user.getCode().substring(3, 7);
			bbncTxt = user.getCode().replace(str, "****");
			needGetUserInfo = false;
		}
		tv_user_name.setText(bbncTxt);
		// Runs last, so polling starts only after every key has been read without error.
		userTimeThread.start();
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent();
		switch (v.getId()) {
			case R.id.fun_kcb:
				if ("".equals(menuStudentId)) {
					showShortToast(R.string.st_disabled);
				} else {
					i.setClass(this, CourseInfoActivity.class);
					i.putExtra("ratio", ratio);
					this.startActivity(i);
				}
				break;
			case R.id.fun_zy:
				if ("".equals(menuStudentId)) {
					showShortToast(R.string.st_disabled);
				} else {
					i.setClass(this, MsgInfoZuoyeTabActivity.class);
					// Started for a result; when it ends with RESULT_CODE_FINISH_ZUOYE,
					// onActivityResult recomputes the homework tile icon.
					this.startActivityForResult(i, RESULT_CODE_FINISH_ZUOYE);
				}
				break;
			case R.id.fun_qj:
				if ("".equals(menuStudentId)) {
					showShortToast(R.string.st_disabled);
				} else {
					i.setClass(this, MsgInfoQingjiaTabActivity.class);
					this.startActivityForResult(i, RESULT_CODE_FINISH_QINGJIA);
				}
				break;
			case R.id.fun_kq:
				if ("".equals(menuStudentId)) {
					showShortToast(R.string.st_disabled);
				} else {
					// Saves the pending check date before opening the screen and shows the read
					// icon at once.
					if (schoolCheckDate != null) {
						saveSchoolCheck(schoolCheckDate);
					}
					iv_fun_kq.setImageResource(R.drawable.mp_m4_o);
					i.setClass(this, CheckInfoActivity.class);
					this.startActivity(i);
				}
				break;
			case R.id.fun_ks:
				if ("".equals(menuStudentId)) {
					showShortToast(R.string.st_disabled);
				} else {
					i.setClass(this, ExamInfoActivity.class);
					i.putExtra("ratio", ratio);
					this.startActivity(i);
				}
				break;
			case R.id.fun_dp:
				if ("".equals(menuStudentId)) {
					showShortToast(R.string.st_disabled);
				} else {
					i.setClass(this, MsgInfoTeaReviewsTabActivity.class);
					i.putExtra("title", "老师点评");
					i.putExtra("type", "3");
					this.startActivityForResult(i, RESULT_CODE_FINISH_REVIEWS);
				}
				break;
			case R.id.fun_cz:
				if ("".equals(menuStudentId)) {
					showShortToast(R.string.st_disabled);
				} else {
					showShortToast("暂时没有开通此功能，敬请期待！");
				}
				break;
			case R.id.fun_fy:
				if ("".equals(menuStudentId)) {
					showShortToast(R.string.st_disabled);
				} else {
					showShortToast("暂时没有开通此功能，敬请期待！");
				}
				break;
			case R.id.fun_go_where:
				if ("".equals(menuParentsTerminalId)) {
					showShortToast(R.string.pt_disabled);
				} else {
					i.setClass(this, TrackReplayActivity.class);
					i.putExtra("terminalId", menuTerminalId);
					// The isgps value is turned into a string by concatenation before being
					// passed.
					i.putExtra("isgps", ((ABDApplication) getApplication()).getIsgps(this) + "");
					i.putExtra("headPic", menuStudentHeadPic);
					i.putExtra("customHeadPic", menuStudentCustomHeadPic);
					this.startActivity(i);
				}
				break;
			case R.id.fun_position:
				if ("".equals(menuParentsTerminalId)) {
					showShortToast(R.string.pt_disabled);
				} else {
					// Resets the position tile to its plain icon before opening the map; the map's
					// RESULT_CODE_POSITION triggers a fresh poll on return.
					iv_fun_position.setImageResource(R.drawable.mp_m1_m2);
					i.setClass(this, PositionMapY2Activity.class);
					i.putExtra("terminalId", menuTerminalId);
					i.putExtra("headPic", menuStudentHeadPic);
					i.putExtra("customHeadPic", menuStudentCustomHeadPic);
					i.putExtra("sv", menuSv);
					i.putExtra("networkTime", networkTime);
					this.startActivityForResult(i, RESULT_CODE_POSITION);
				}
				break;
			case R.id.fun_step:
				if ("".equals(menuParentsTerminalId)) {
					showShortToast(R.string.pt_disabled);
				} else {
					i.setClass(this, StepActivity.class);
					// True exactly when a student is selected.
					i.putExtra("isstudent", "".equals(menuStudentId) ? false : true);
					i.putExtra("terminalId", menuTerminalId);
					this.startActivity(i);
				}
				break;
			case R.id.fun_more:
				if ("".equals(menuParentsTerminalId)) {
					showShortToast(R.string.pt_disabled);
				} else {
					i.setClass(this, MoreFunctionY2Activity.class);
					i.putExtra("terminalId", menuTerminalId);
					this.startActivity(i);
				}
				break;
			case R.id.iv_msg:
				if ("".equals(menuParentsTerminalId)) {
					showShortToast(R.string.pt_disabled);
				} else {
					// Saving the seen count and date lets getNewSyncMsg subtract them on later
					// polls, so the same messages no longer light the icon; the hint is cleared
					// right away in either case.
					if (syncMsgCount > 0) {
						saveSyncMsg(syncMsgCount, syncMsgDate, SyncMsgDB.TYPE_ACT);
					}
					setSyncMsgHint(false, SyncMsgDB.TYPE_ACT);
					i.setClass(this, SyncMsgActivity.class);
					// Passes the current label text, which may be the name, the "宝贝" fallback or
					// the masked code.
					i.putExtra("studentname", tv_user_name.getText());
					this.startActivity(i);
				}
				break;
			case R.id.iv_alarm_record:
				if ("".equals(menuParentsTerminalId)) {
					showShortToast(R.string.pt_disabled);
				} else {
					if (alarmMsgCount > 0) {
						saveSyncMsg(alarmMsgCount, alarmMsgDate, SyncMsgDB.TYPE_ALARM_RECORD);
					}
					setSyncMsgHint(false, SyncMsgDB.TYPE_ALARM_RECORD);
					i.setClass(this, AlarmRecordActivity.class);
					i.putExtra("studentname", tv_user_name.getText());
					this.startActivity(i);
				}
				break;
			case R.id.iv_sign_today:
				if ("".equals(menuStudentId)) {
					showShortToast(R.string.st_disabled);
				} else {
					i.setClass(this, LoginTimesActivity.class);
					startActivity(i);
				}
				break;
			case R.id.user_name:
				// Switches tabs through the listener only when a terminal is bound.
				if (!"".equals(menuParentsTerminalId) && !("".equals(menuParentsTerminalId) && "".equals(menuStudentId))) {
					mainTabListener.changeSelect();
				}
				break;
			case R.id.headpic:
				i.setClass(this, HeadSetAndTerminalBindActivity.class);
				i.putExtra("isstudent", "".equals(menuStudentId) ? false : true);
				i.putExtra("headPic", menuStudentHeadPic);
				i.putExtra("customHeadPic", menuStudentCustomHeadPic);
				// Request code 1; onActivityResult ignores it and acts on the result code only.
				this.startActivityForResult(i, 1);
				break;
			default:
				break;
		}
	}

	/**
	 * Runs on a background thread: the HTTP post blocks and returns the JSON result, then every
	 * view update and DB write is posted to the UI thread. Nothing is sent unless needGetUserInfo
	 * is set and no other poll is running. A null or unsuccessful result leaves the screen
	 * unchanged.
	 */
	public void getUserInfo() {
		if (!needGetUserInfo || isGettingUserInfo){
			return;
		}
		isGettingUserInfo = true;
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "userInfo");
		long now = System.currentTimeMillis();
		if (now - tipTime > 300000) {
			paramsMap.put("isGps", ((ABDApplication) getApplication()).getIsgps(this) + "");
		}
		// Always asks for the newest message times, which fill the "msg" array handled below.
		paramsMap.put("needNewMsgTime", "1");
		if (mainType == 2) {
			paramsMap.put("needAllowRequest", "1");
		}
		final JSONObject result = new GKHttp(MenuY2Activity.this).postReJSONObject(
				"https://www.homeschool.example/app/parent/parent.app", paramsMap);

		if (result != null && HttpReturnJsonUtil.isSuccess(result)) {
			runOnUiThread(new Runnable() {
				public void run() {
					
					Log.i("result2---",result+"");
					try {
						boolean hasChild = false;
						String bbncTxt = "";
						// A "name" key marks a child; without it the terminal's "imei" serves as
						// the label text.
						if (result.has("name")) {
							hasChild = true;
							bbncTxt = result.getString("name");
						}
						// Battery, signal, position and counters are read only when "terminalid"
						// is present, and the setbar row is shown then.
						if (result.has("terminalid")) {
							if (!hasChild) {
								bbncTxt = result.getString("imei");
							}
							setbar.setVisibility(View.VISIBLE);
							// 电池及信号
							int battery = result.getInt("battery");
							// Battery buckets: up to 3750 gives battery_0, 3751–3830 gives 1,
							// 3831–3900 gives 2, 3901–4100 gives 3, above that 4; e.g. 3850 gives
							// battery_2.
							if (battery <= 3750) {
								iv_battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_0));
							} else if (battery > 3750 && battery <= 3830) {
								iv_battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_1));
							} else if (battery > 3830 && battery <= 3900) {
								iv_battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_2));
							} else if (battery > 3900 && battery <= 4100) {
								iv_battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_3));
							} else {
								iv_battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_4));
							}
							int signal = result.getInt("signal");

							// Signal buckets: below 5 gives signal_0, 5–10 gives 1, 11–15 gives 2,
							// 16–20 gives 3, 21–25 gives 4, above 25 gives 5; e.g. 12 gives
							// signal_2.
							if (signal < 5) {
								iv_signal.setImageDrawable(getResources().getDrawable(R.drawable.signal_0));
							} else if (signal >= 5 && signal <= 10) {
								iv_signal.setImageDrawable(getResources().getDrawable(R.drawable.signal_1));
							} else if (signal > 10 && signal <= 15) {
								iv_signal.setImageDrawable(getResources().getDrawable(R.drawable.signal_2));
							} else if (signal > 15 && signal <= 20) {
								iv_signal.setImageDrawable(getResources().getDrawable(R.drawable.signal_3));
							} else if (signal > 20 && signal <= 25) {
								iv_signal.setImageDrawable(getResources().getDrawable(R.drawable.signal_4));
							} else {
								iv_signal.setImageDrawable(getResources().getDrawable(R.drawable.signal_5));
							}

							initPosition(result);
							int act = result.getInt("act");
							int alarmRecordCount = result.getInt("alarmRecordCount");

							// One date serves both counters; tip_xxzx compares it with the stored
							// date per type. A counter of zero leaves its icon as it is.
							String date = result.getString("date");
							Log.i("alarmRecordCount===date", alarmRecordCount+"---"+date);
							if (act > 0) {
								tip_xxzx(act, date, SyncMsgDB.TYPE_ACT);
							}
							if (alarmRecordCount > 0) {
								tip_xxzx(alarmRecordCount, date, SyncMsgDB.TYPE_ALARM_RECORD);
							}
						}

						// Labels of 15 or more characters are replaced with "宝贝" and written;
						// shorter labels are not written here, so the text set by initMenu stays.
						if (bbncTxt.length() >= 15) {
							bbncTxt = "宝贝";
							tv_user_name.setText(bbncTxt);
						}
						
						// getString throws if "status" or "networkTime" is missing, and the catch
						// then skips the message loop below.
						statusS = result.getString("status");
						networkTime = result.getString("networkTime");
						String timeStr = DateUtil.getTimeFormatText(networkTime);
						// The status value "在线" selects the 联网 prefix; any other status gets 关机,
						// each followed by the formatted network time.
						if(statusS.equals("在线")){
							tv_status.setText("(联网:" + timeStr + ")");
						}else{
							tv_status.setText("(关机:" + timeStr + ")");
						}

						JSONArray msgs = result.getJSONArray("msg");
						Log.i("noticeType----Y2=", msgs+"");
						// A non-empty list first clears the main activity's showNoticeRed flag;
						// each entry with a positive newmsgtime is then recorded.
						if (msgs.length() > 0) {
							ABDApplication.maipuMainActivity.showNoticeRed = false;
							for (int j = 0; j < msgs.length(); j++) {
								JSONObject jsonObject = msgs.getJSONObject(j);
								long newMsgTime = jsonObject.getLong("newmsgtime");
								if (newMsgTime > 0) {
									// Drops the milliseconds, e.g. 12345678 becomes 12345000.
									newMsgTime = newMsgTime / 1000 * 1000;
									int msgTypeI = jsonObject.getInt("newmsgtype");
									Log.i("noticeType----msgTypeI=", msgTypeI+"");
									// 千位为消息来源，余数为消息类型
									int realType = msgTypeI % 1000;
									int msgFromType = msgTypeI / 1000;
									if (msgFromType == StringConstant.MSG_FROM_TYPE_PARENT) {
										// 家长发起的消息
										if (realType == 2) {// 请假
											StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(MenuY2Activity.this);
											StudentNewMsg studentNewMsg = studentNewMsgDB.select(menuStudentId,
													StudentNewMsgDB.TYPE_QINGJIA);
											if (studentNewMsg == null) {
												studentNewMsgDB.insert(menuStudentId, StudentNewMsgDB.TYPE_QINGJIA,
														newMsgTime, 0);
											} else {
												if (newMsgTime > studentNewMsg.getNewMsgTime()) {
													studentNewMsgDB.updateNewMsgTime(studentNewMsg.getId(), newMsgTime);
												}
											}
											newMsgNotice(menuStudentId, StudentNewMsgDB.TYPE_QINGJIA);
										}
									} else {
										if (realType == 1) {// 作业
											StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(MenuY2Activity.this);
											StudentNewMsg studentNewMsg = studentNewMsgDB.select(menuStudentId,
													StudentNewMsgDB.TYPE_ZUOYE);
											if (studentNewMsg == null) {
												studentNewMsgDB.insert(menuStudentId, StudentNewMsgDB.TYPE_ZUOYE,
														newMsgTime, 0);
											} else {
												if (newMsgTime > studentNewMsg.getNewMsgTime()) {
													studentNewMsgDB.updateNewMsgTime(studentNewMsg.getId(), newMsgTime);
												}
											}
											newMsgNotice(menuStudentId, StudentNewMsgDB.TYPE_ZUOYE);
										} else if (realType == 3) {
											StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(MenuY2Activity.this);
											StudentNewMsg studentNewMsg = studentNewMsgDB.select(menuStudentId,
													StudentNewMsgDB.TYPE_REVIEWS);
											if (studentNewMsg == null) {
												studentNewMsgDB.insert(menuStudentId, StudentNewMsgDB.TYPE_REVIEWS,
														newMsgTime, 0);
											} else {
												if (newMsgTime > studentNewMsg.getNewMsgTime()) {
													studentNewMsgDB.updateNewMsgTime(studentNewMsg.getId(), newMsgTime);
												}
											}
											newMsgNotice(menuStudentId, StudentNewMsgDB.TYPE_REVIEWS);
										}
									}

									// Compares the raw code, so only codes below 1000 (source 0)
									// can match 6, 2, 4 or 7; such a message is stored with its
									// code as the type.
									if (msgTypeI == 6 || msgTypeI == 2 || msgTypeI == 4 || msgTypeI == 7) {
										Log.i("noticeType===msgTypeI", msgTypeI+"");
										StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(MenuY2Activity.this);
										StudentNewMsg studentNewMsg = studentNewMsgDB.select(menuStudentId,
												msgTypeI);
										if (studentNewMsg == null) {
											studentNewMsgDB.insert(menuStudentId, msgTypeI, newMsgTime, 0);
										} else {
											if (newMsgTime > studentNewMsg.getNewMsgTime()) {
												studentNewMsgDB.updateNewMsgTime(studentNewMsg.getId(), newMsgTime);
											}
										}
										// If the message receive screen is set up, its newMsgTime
										// is raised to the latest value; otherwise the main
										// activity shows the notice.
										if (ABDApplication.msgReceiveInfoActivity != null
												&& ABDApplication.msgReceiveInfoActivity.isHasInit()) {
											if (ABDApplication.msgReceiveInfoActivity.newMsgTime == null
													|| newMsgTime > ABDApplication.msgReceiveInfoActivity.newMsgTime) {
												ABDApplication.msgReceiveInfoActivity.newMsgTime = newMsgTime;
											}
										} else if (ABDApplication.maipuMainActivity != null) {
											ABDApplication.maipuMainActivity.newMsgNotice(menuStudentId, msgTypeI);
										}
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		// Cleared as soon as the post returns, possibly before the UI runnable has run.
		isGettingUserInfo = false;
	}

	/**
	 * Stores the last position for menuTerminalId unless lat and lng are both 0. With isGps
	 * non-zero the row is inserted or overwritten; with 0 a row is written only if none exists, so
	 * an existing row is kept. Any error, such as a missing key, skips the store.
	 */
	private void initPosition(JSONObject result) throws JSONException {
		try {
			Double lat = result.getDouble("lat");
			Double lng = result.getDouble("lng");
			if (lat != 0 || lng != 0) {
				// 定位
				int radius = result.getInt("radius");
				String address = result.getString("addr");
				int isgpsI = result.getInt("isGps");
				String positionTime = result.getString("positionTime");
				PositionDB positionDB = new PositionDB(MenuY2Activity.this);
				Position position = positionDB.select(menuTerminalId);
				if (isgpsI != 0) {
					// Keeps the text after the first 市; if it is absent, indexOf returns -1 and
					// the whole address is kept, e.g. "A市B路" becomes "B路".
					int index = address.indexOf("市");
					address = address.substring(index + 1, address.length());
					if (position == null) {
						positionDB.insert(menuTerminalId, address, positionTime, lat + "," + lng, isgpsI + "", radius
								+ "");
					} else {
						positionDB.update(position.getId(), menuTerminalId, address, positionTime, lat + "," + lng,
								isgpsI + "", radius + "");
					}
				} else {
					if (position == null) {
						address = result.getString("addr");
						int index = address.indexOf("市");
						address = address.substring(index + 1, address.length());
						positionDB.insert(menuTerminalId, address, positionTime, lat + "," + lng, isgpsI + "", radius
								+ "");
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Inserts or updates the selected student's school-check row with this date and count 0.
	 */
	private void saveSchoolCheck(String date) {
		try {
			SyncMsgDB syncMsgDB = new SyncMsgDB(MenuY2Activity.this);
			SyncMsg syncMsg = syncMsgDB.selectStudent(menuStudentId, SyncMsgDB.TYPE_SCHOOL_CHECK);
			if (syncMsg == null) {
				syncMsgDB.insertStudent(menuStudentId, date, 0, SyncMsgDB.TYPE_SCHOOL_CHECK);
			} else {
				syncMsgDB.update(syncMsg.getId(), date, 0, SyncMsgDB.TYPE_SCHOOL_CHECK);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Inserts or updates the terminal's row for this type with the seen count and date, which
	 * getNewSyncMsg reads back.
	 */
	private void saveSyncMsg(int count, String date, int type) {
		try {
			SyncMsgDB syncMsgDB = new SyncMsgDB(MenuY2Activity.this);
			SyncMsg syncMsg = syncMsgDB.selectTerminal(menuParentsTerminalId, type);
			if (syncMsg == null) {
				syncMsgDB.insertTerminal(menuParentsTerminalId, date, count, type);
			} else {
				syncMsgDB.update(syncMsg.getId(), date, count, type);
			}
		} catch (Exception e) {
		}
	}

	private void tip_kq(String date) {
		String dbDate = getDbSchoolCheckDate();

		if (dbDate != null && !"".equals(date)) {
			schoolCheckDate = date;
			if (dbDate.equals(date)) {
				if (iv_fun_kq != null) {
					iv_fun_kq.setImageResource(R.drawable.mp_m4_o);
				}
			} else {
				if (iv_fun_kq != null) {
					iv_fun_kq.setImageResource(R.drawable.mp_m4_u_o);
				}
			}
		}
	}

	/**
	 * Dispatches on resultCode; for RESULT_CODE_POSITION the poll runs on a new thread because
	 * getUserInfo blocks on the network.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (MenuY2Activity.RESULT_CODE_FINISH_ZUOYE == resultCode) {
			newMsgNotice(menuStudentId, StudentNewMsgDB.TYPE_ZUOYE);
		} else if (MenuY2Activity.RESULT_CODE_FINISH_QINGJIA == resultCode) {
			newMsgNotice(menuStudentId, StudentNewMsgDB.TYPE_QINGJIA);
		} else if (MenuY2Activity.RESULT_CODE_FINISH_REVIEWS == resultCode) {
			newMsgNotice(menuStudentId, StudentNewMsgDB.TYPE_REVIEWS);
		} else if (MenuY2Activity.RESULT_CODE_VERIFY_LOGIN == resultCode) {
			mainTabListener.verifyLogin();
		} else if (RESULT_CODE_POSITION == resultCode) {
			new Thread(new Runnable() {

				public void run() {
					getUserInfo();
				}
			}).start();
		}
	}

	/**
	 * Ignored unless studentId is the selected student. The tile shows its unread icon when the
	 * stored newest time is later than the read time; a missing row or a DB error counts as read.
	 * The icon change is posted to the UI thread, so any thread may call this.
	 */
	public void newMsgNotice(final String studentId, final int type) {
		if (menuStudentId.equals(studentId)) {
			boolean newMsg = false;
			try {
				StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(MenuY2Activity.this);
				StudentNewMsg studentNewMsg = studentNewMsgDB.select(studentId, type);
				if (studentNewMsg != null) {
					Log.i("Msg---", studentNewMsg.getNewMsgTime()+"----"+studentNewMsg.getReadMsgTime());
					if (studentNewMsg.getNewMsgTime() > studentNewMsg.getReadMsgTime()) {
						newMsg = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			final boolean newMsgF = newMsg;
			runOnUiThread(new Runnable() {
				public void run() {
					if (newMsgF) {
						if (type == StudentNewMsgDB.TYPE_ZUOYE) {
							iv_fun_zy.setImageResource(R.drawable.mp_m6_u);
						} else if (type == StudentNewMsgDB.TYPE_QINGJIA) {
							iv_fun_qj.setImageResource(R.drawable.mp_m7_u_o);
						} else if (type == StudentNewMsgDB.TYPE_REVIEWS) {
							iv_fun_dp.setImageResource(R.drawable.mp_m9_u);
						}
					} else {
						if (type == StudentNewMsgDB.TYPE_ZUOYE) {
							iv_fun_zy.setImageResource(R.drawable.mp_m6);
						} else if (type == StudentNewMsgDB.TYPE_QINGJIA) {
							iv_fun_qj.setImageResource(R.drawable.mp_m7);
						} else if (type == StudentNewMsgDB.TYPE_REVIEWS) {
							iv_fun_dp.setImageResource(R.drawable.mp_m9);
						}
					}
				}
			});
		}
	}

	private void tip_wzdt(int count, String date) {
		int c = getNewSyncMsg(count, date, SyncMsgDB.TYPE_TRACK);
		if (c > 0) {
			iv_fun_position.setImageResource(R.drawable.mp_m1_m2_u);
		} else {
			iv_fun_position.setImageResource(R.drawable.mp_m1_m2);
		}
	}

	/**
	 * When getNewSyncMsg finds unseen items, keeps the count and date for the type so a later tap
	 * can save them, and shows the hint; otherwise hides it.
	 */
	private void tip_xxzx(int count, String date, int type) {
		int c = getNewSyncMsg(count, date, type);
		Log.i("getNewSync-syncMsg-"+type+"-", c+"-");
		if (c > 0) {
			if (type == SyncMsgDB.TYPE_ACT) {
				syncMsgCount = count;
				syncMsgDate = date;
			} else if (type == SyncMsgDB.TYPE_ALARM_RECORD) {
				alarmMsgCount = count;
				alarmMsgDate = date;
			}
			setSyncMsgHint(true, type);
		} else {
			setSyncMsgHint(false, type);
		}
	}

	/**
	 * Lets other components light a hint, but only for the terminal shown here.
	 */
	public void setSyncMsgNew(String terminalId, int type) {
		if (menuTerminalId.equals(terminalId)) {
			setSyncMsgHint(true, type);
		}
	}

	/**
	 * Posted to the UI thread; a type other than TYPE_ACT or TYPE_ALARM_RECORD changes nothing.
	 */
	public void setSyncMsgHint(final boolean show, final int type) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (show && type == SyncMsgDB.TYPE_ACT) {
					iv_msg.setImageResource(R.drawable.mp_head_m1_u);
				} else if (!show && type == SyncMsgDB.TYPE_ACT) {
					iv_msg.setImageResource(R.drawable.mp_head_m1);
				} else if (show && type == SyncMsgDB.TYPE_ALARM_RECORD) {
					iv_alarm_record.setImageResource(R.drawable.mp_head_m2_u);
				} else if (!show && type == SyncMsgDB.TYPE_ALARM_RECORD) {
					iv_alarm_record.setImageResource(R.drawable.mp_head_m2);
				}
			}
		});
	}

	/**
	 * Counts the new items: with a stored row of the same date, count minus the stored count, else
	 * the full count. E.g. stored 3 on date D and server 5 on D gives 2, while a new date gives 5.
	 * A DB error returns 0, so no hint is shown.
	 */
	private int getNewSyncMsg(int count, String date, int type) {
		SyncMsg syncMsg;
		try {
			SyncMsgDB syncMsgDB = new SyncMsgDB(MenuY2Activity.this);
			syncMsg = syncMsgDB.selectTerminal(menuParentsTerminalId, type);
		} catch (Exception e) {
			return 0;
		}
		if (syncMsg != null && syncMsg.getDate().equals(date)) {
			return count - syncMsg.getCount();
		}
		return count;
	}

	/**
	 * Returns "" when no row exists and null when the DB call fails.
	 */
	private String getDbSchoolCheckDate() {
		try {
			SyncMsgDB syncMsgDB = new SyncMsgDB(MenuY2Activity.this);
			SyncMsg syncMsg = syncMsgDB.selectStudent(menuStudentId, SyncMsgDB.TYPE_SCHOOL_CHECK);
			return syncMsg == null ? "" : syncMsg.getDate();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Delegates to the hosting parent activity, which handles back navigation for the tabs.
	 */
	@Override
	public void onBackPressed() {
		getParent().onBackPressed();
	}

	private String getTokenHjy() {
		return "from=hjy&token=" + ((ABDApplication) getApplication()).getToken_2(this) + "&ttt=" + Math.random();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reformats the status label's time text on return; skipped before the first successful
		// poll. statusS is set together with networkTime, so it is non-null here.
		try {
			if (!"".equals(networkTime)) {
				timeStr = DateUtil.getTimeFormatText(networkTime);
				runOnUiThread(new Runnable() {
					public void run() {
						if(statusS.equals("在线")){
							tv_status.setText("(联网:" + timeStr + ")");
						}else{
							tv_status.setText("(关机:" + timeStr + ")");
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
