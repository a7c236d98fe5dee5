/*
 * Builds the parent-side main menu from a JSON string passed in the launching intent: the header
 * shows a student name, a terminal label or a masked account code, and each function icon either
 * opens its feature screen or shows a disabled toast, depending on whether a student id and a
 * parent terminal id are non-empty. After the menu is set up, a background thread posts a userInfo
 * request. Its result is applied on the UI thread: battery and signal icons, a cached last
 * position in PositionDB, unread counters compared against SyncMsgDB, and per-student
 * newest-message times in StudentNewMsgDB, which newMsgNotice turns into icon badges. A
 * ViewFlipper of notice pictures, loaded from a file cache or downloaded, is switched by
 * horizontal flings that a GestureDetector sees through dispatchTouchEvent.
 */
package com.belteZa.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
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
import com.belteZa.main.morefunction.MoreFunctionActivity;
import com.belteZa.main.morefunction.StepActivity;
import com.belteZa.main.personalCenter.HeadSetAndTerminalBindActivity;
import com.belteZa.msginfo.MsgInfoTeaReviewsTabActivity;
import com.belteZa.msginfoqingjia.MsgInfoQingjiaTabActivity;
import com.belteZa.msginfozuoye.MsgInfoZuoyeTabActivity;
import com.belteZa.position.PositionMapActivity;
import com.belteZa.position.TrackReplayActivity;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.util.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for every menu icon and as the gesture listener for the picture
 * flipper, so onClick and onFling are the entry points for user input.
 */
public class MenuActivity extends WaitDialogActivity implements View.OnClickListener, GestureDetector.OnGestureListener
{
	private String TAG = "MenuActivity";
	/**
	 * Scale against a 1080x1920 design, taking the smaller axis; for example a 1080x2340 screen
	 * gives ratioW 1.0 and ratioH 1.21875, so ratio is 1.0. It is only passed on to the course and
	 * exam screens.
	 */
	private float ratio;
	private TextView tv_user_name, tv_status;
	private ImageView headpic, iv_battery, iv_signal,
	iv_fun_kcb, iv_fun_zy, iv_fun_qj, iv_fun_ks, iv_fun_dp, iv_fun_cz, iv_fun_fy,
	iv_fun_kq, iv_fun_go_where, iv_fun_position, iv_fun_step, iv_fun_more, iv_msg, iv_alarm_record, iv_sign_today;
	private LinearLayout setbar;
	/**
	 * The result codes below are matched against the resultCode a finished child returns, not
	 * against the request code it was started with.
	 */
	public static int RESULT_CODE_FINISH_ZUOYE = 11;
	public static int RESULT_CODE_FINISH_QINGJIA = 12;
	public static int RESULT_CODE_VERIFY_LOGIN = 13;
	public static int RESULT_CODE_FINISH_REVIEWS = 14;
	/**
	 * An empty string means no student is bound; every student-only icon tests for that and shows
	 * a disabled toast instead of opening its screen.
	 */
	public String menuStudentId = "";
	private String menuStudentHeadPic = "";
	private String menuStudentCustomHeadPic = "";
	/**
	 * Terminal id sent to the map, track and step screens and matched by setSyncMsgNew; it is
	 * separate from menuParentsTerminalId, which gates those icons and keys the SyncMsgDB rows.
	 */
	public String menuTerminalId = "";
	private String menuSv = "";
	private String menuParentsTerminalId = "";
	/**
	 * When it equals 2, userInfo requests add needAllowRequest=1.
	 */
	private int mainType;
	/**
	 * Comes from a serializable intent extra; the user-name tap and the verify-login result call
	 * it without a null check.
	 */
	private MaipuMainActivity.MainTabListener mainTabListener;
	private ViewFlipper flipper;
	private GestureDetector detector;
	private List<Bitmap> flipperBitmapList = new ArrayList<Bitmap>();
	/**
	 * Set by initMenu: false when there is neither a student nor a terminal, which makes
	 * getUserInfo return at once.
	 */
	private boolean needGetUserInfo = false;
	private String syncTrackDate = null;
	private int syncTrackCount = 0;
	/**
	 * Blocks a second getUserInfo call while one request is in flight; it is cleared once the HTTP
	 * call returns, possibly before the posted UI work has run.
	 */
	private boolean isGettingUserInfo = false;
	/**
	 * A request sent more than five minutes after this millisecond timestamp adds needTrack and
	 * isGps; at 0 the first request qualifies.
	 */
	private long tipTime = 0l;
	/**
	 * Stays true until one userInfo response is fully parsed, so earlier requests keep asking for
	 * needNewMsgTime.
	 */
	private boolean needNewMsgTime = true;
	/**
	 * Date seen by tip_kq, written to SyncMsgDB when the attendance icon is opened so the badge
	 * clears.
	 */
	private String schoolCheckDate = null;
	/**
	 * Server totals remembered by tip_xxzx while a badge is shown; the click handlers store them
	 * so later totals are compared against them.
	 */
	private int syncMsgCount = 0;
	private String syncMsgDate = null;
	private int alarmMsgCount = 0;
	private String alarmMsgDate = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Publishes this instance through a static field so other screens can call setSyncMsgNew
		// and newMsgNotice on it.
		ABDApplication.menuActivity = this;
		mainTabListener = (MaipuMainActivity.MainTabListener) getIntent().getSerializableExtra("listener");
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int phoneW = metrics.widthPixels;
	    int phoneH = metrics.heightPixels;
	    float ratioW = phoneW/1080f;
	    float ratioH = phoneH/1920f;
	    ratio = Math.min(ratioW, ratioH);
		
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
		iv_msg = (ImageView) findViewById(R.id.iv_msg);
		iv_alarm_record = (ImageView) findViewById(R.id.iv_alarm_record);
		iv_sign_today = (ImageView) findViewById(R.id.iv_sign_today);
		
		tv_user_name = (TextView) findViewById(R.id.user_name);
		tv_status = (TextView) findViewById(R.id.status);

		iv_battery = (ImageView) findViewById(R.id.battery);
		iv_signal = (ImageView) findViewById(R.id.signal);
		setbar = (LinearLayout) findViewById(R.id.setbar);

		// Any failure here is swallowed: a missing extra, a missing key or a short user code. The
		// ids then keep their empty defaults, so most icons only toast, and the flipper and the
		// userInfo thread are not started because initMenu stops early.
		try
		{
			JSONObject menuInfo = new JSONObject(getIntent().getStringExtra("menuinfo"));
			initMenu(menuInfo);
		}
		catch (Exception e)
		{
		}
		// Listeners are attached after the try block so taps still get the disabled toasts when
		// menu parsing failed.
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

	@Override
	public void onClick(View view)
	{
		// One Intent per tap, filled only by the branches that launch a screen.
		Intent i = new Intent();
		switch (view.getId())
		{
		case R.id.headpic:
			i.setClass(this, HeadSetAndTerminalBindActivity.class);
			// isstudent is true exactly when a student id is present; request code 1 only matters
			// for the resultCode dispatch in onActivityResult.
			i.putExtra("isstudent", !"".equals(menuStudentId));
			i.putExtra("headPic", menuStudentHeadPic);
			i.putExtra("customHeadPic", menuStudentCustomHeadPic);
			startActivityForResult(i, 1);
			break;
		case R.id.user_name:
			// Switching the selected tab through the listener happens only when a parent terminal
			// is bound.
			if (!"".equals(menuParentsTerminalId))
			{
				if (!"".equals(menuParentsTerminalId) || !"".equals(menuStudentId))
				{
					mainTabListener.changeSelect();
				}
			}
			break;
		case R.id.iv_msg:
			if ("".equals(menuParentsTerminalId))
			{
				showShortToast(R.string.pt_disabled);
			}
			else
			{
				// Storing the remembered server total before opening makes later comparisons
				// relative to it; for example a total of 5 against a stored 2 showed a badge, and
				// after this save the next total of 5 gives 5 - 5 = 0 and no badge.
				if (syncMsgCount > 0)
				{
					saveSyncMsg(syncMsgCount, syncMsgDate, SyncMsgDB.TYPE_ACT);
				}
				setSyncMsgHint(false, SyncMsgDB.TYPE_ACT);
				i.setClass(this, SyncMsgActivity.class);
				i.putExtra("studentname", tv_user_name.getText());
				startActivity(i);
			}
			break;
		case R.id.iv_alarm_record:
			if ("".equals(menuParentsTerminalId))
			{
				showShortToast(R.string.pt_disabled);
			}
			else
			{
				// Same store-then-clear sequence as the message icon, for the alarm-record
				// counter.
				if (alarmMsgCount > 0)
				{
					saveSyncMsg(alarmMsgCount, alarmMsgDate, SyncMsgDB.TYPE_ALARM_RECORD);
				}
				setSyncMsgHint(false, SyncMsgDB.TYPE_ALARM_RECORD);
				i.setClass(this, AlarmRecordActivity.class);
				i.putExtra("studentname", tv_user_name.getText());
				startActivity(i);
			}
			break;
		case R.id.iv_sign_today:
			if ("".equals(menuParentsTerminalId))
			{
				showShortToast(R.string.pt_disabled);
			}
			else
			{
				i.setClass(this, LoginTimesActivity.class);
				startActivity(i);
			}
			break;
		// The icons from here to fun_fy need a student id; the location and step icons further
		// down need a parent terminal id instead.
		case R.id.fun_kcb:
			if ("".equals(menuStudentId))
			{
				showShortToast(R.string.st_disabled);
			}
			else
			{
				i.setClass(this, CourseInfoActivity.class);
				i.putExtra("ratio", ratio);
				startActivity(i);
			}
			break;
		case R.id.fun_zy:
			if ("".equals(menuStudentId))
			{
				showShortToast(R.string.st_disabled);
			}
			else
			{
				i.setClass(this, MsgInfoZuoyeTabActivity.class);
				startActivityForResult(i, 1);
			}
			break;
		case R.id.fun_qj:
			if ("".equals(menuStudentId))
			{
				showShortToast(R.string.st_disabled);
			}
			else
			{
				i.setClass(this, MsgInfoQingjiaTabActivity.class);
				startActivityForResult(i, 1);
			}
			break;
		case R.id.fun_kq:
			if ("".equals(menuStudentId))
			{
				showShortToast(R.string.st_disabled);
			}
			else
			{
				// Saving the seen attendance date makes tip_kq find an equal date in the database
				// and show the read icon; the icon is set to that state right away as well.
				if (schoolCheckDate != null)
				{
					saveSchoolCheck(schoolCheckDate);
				}
				iv_fun_kq.setImageResource(R.drawable.mp_m4_o);
				i.setClass(this, CheckInfoActivity.class);
				startActivity(i);
			}
			break;
		case R.id.fun_ks:
			if ("".equals(menuStudentId))
			{
				showShortToast(R.string.st_disabled);
			}
			else
			{
				i.setClass(this, ExamInfoActivity.class);
				i.putExtra("ratio", ratio);
				startActivity(i);
			}
			break;
		case R.id.fun_dp:
			if ("".equals(menuStudentId))
			{
				showShortToast(R.string.st_disabled);
			}
			else
			{
				i.setClass(this, MsgInfoTeaReviewsTabActivity.class);
				i.putExtra("title", "老师点评");
				i.putExtra("type", "3");
				// Request code 14 is not read back; onActivityResult refreshes the review badge
				// when the child returns RESULT_CODE_FINISH_REVIEWS.
				startActivityForResult(i, 14);
			}
			break;
		case R.id.fun_cz:
			if ("".equals(menuStudentId))
			{
				showShortToast(R.string.st_disabled);
			}
			else
			{
				// These two icons lead nowhere yet and only show a fixed toast.
				showShortToast("暂时没有开通此功能，敬请期待！");
			}
			break;
		case R.id.fun_fy:
			if ("".equals(menuStudentId))
			{
				showShortToast(R.string.st_disabled);
			}
			else
			{
				showShortToast("暂时没有开通此功能，敬请期待！");
			}
			break;
		case R.id.fun_go_where:
			if ("".equals(menuParentsTerminalId))
			{
				showShortToast(R.string.pt_disabled);
			}
			else
			{
				i.setClass(this, TrackReplayActivity.class);
				i.putExtra("terminalId", menuTerminalId);
				// The GPS setting is passed as a string built from the application's getIsgps
				// value.
				i.putExtra("isgps", "" + ((ABDApplication) this.getApplication()).getIsgps(this));
				i.putExtra("headPic", menuStudentHeadPic);
				i.putExtra("customHeadPic", menuStudentCustomHeadPic);
				startActivity(i);
			}
			break;
		case R.id.fun_position:
			if ("".equals(menuParentsTerminalId))
			{
				showShortToast(R.string.pt_disabled);
			}
			else
			{
				// Opening the map resets the position icon to its plain image.
				iv_fun_position.setImageResource(R.drawable.mp_m1_m2);
				i.setClass(this, PositionMapActivity.class);
				i.putExtra("terminalId", menuTerminalId);
				i.putExtra("headPic", menuStudentHeadPic);
				i.putExtra("customHeadPic", menuStudentCustomHeadPic);
				i.putExtra("sv", menuSv);
				startActivity(i);
			}
			break;
		case R.id.fun_step:
			if ("".equals(menuParentsTerminalId))
			{
				showShortToast(R.string.pt_disabled);
			}
			else
			{
				i.setClass(this, StepActivity.class);
				i.putExtra("isstudent", !"".equals(menuStudentId));
				i.putExtra("terminalId", menuTerminalId);
				startActivity(i);
			}
			break;
		case R.id.fun_more:
			if ("".equals(menuParentsTerminalId))
			{
				showShortToast(R.string.pt_disabled);
			}
			else
			{
				i.setClass(this, MoreFunctionActivity.class);
				startActivity(i);
			}
			break;
		}
	}

	private void initMenu(JSONObject menuinfo) throws JSONException
	{
		// Each getString or getInt below throws JSONException if its key is absent; that stops
		// initMenu before the name, the userInfo thread and the flipper are set up.
		Log.i("menuinfo---", menuinfo + "");
		boolean hasChild = false;
		boolean hasTerminal = false;
		String bbncTxt = "";
		menuStudentId = menuinfo.getString("stidck");
		menuStudentHeadPic = menuinfo.getString("stheadpicck");
		menuStudentCustomHeadPic = menuinfo.getString("stcusheadpicck");
		menuTerminalId = menuinfo.getString("ptterminalidck");
		mainType = menuinfo.getInt("maintype");
		menuSv = menuinfo.getString("sv");
		menuParentsTerminalId = menuinfo.getString("ptidck");
		// Header text priority is the student name, then the terminal label ptimeick, then a
		// masked account code when neither id is present.
		if (!"".equals(menuStudentId))
		{
			hasChild = true;
			bbncTxt = menuinfo.getString("stnameck");
			if (menuStudentCustomHeadPic.length() > 0)
			{
				ImageUtil.setStudentHeadPic(headpic, menuStudentCustomHeadPic, ((ABDApplication) this.getApplication()).getToken_2(this), this, true);
			}
			else
			{
				headpic.setImageResource(StringConstant.getStudentMainHeadPic(menuStudentHeadPic));
			}
		}
		
		menuParentsTerminalId = menuinfo.getString("ptidck");
		if (!"".equals(menuParentsTerminalId))
		{
			hasTerminal = true;
			if (!hasChild)
			{
				bbncTxt = menuinfo.getString("ptimeick");
			}
		}
		
		// The masked code hides characters 3 to 6; for example a code "13812345678" gives
		// substring "1234" and shows "138****5678". replace swaps every occurrence of those four
		// characters, and a code shorter than seven characters throws.
		if (!hasChild&&!hasTerminal)
        {
        	UserDB userDB = new UserDB(this);
        	User user = userDB.select();
        	String str = user.getCode().substring(3,7);
        	bbncTxt = user.getCode().replace(str,"****");
        	needGetUserInfo = false;
        }else
        	needGetUserInfo = true;

		tv_user_name.setText(bbncTxt);
		// getUserInfo blocks on HTTP, so it runs on its own thread; it posts its view changes back
		// to the UI thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				getUserInfo();
			}
		}).start();
		initflipper(menuinfo);
	}

	/**
	 * Asks the server for the device state and message times, then applies the result on the UI
	 * thread; it returns early when there is nothing to fetch or a request is already running.
	 */
	public void getUserInfo()
	{
		if (!needGetUserInfo)
		{
			return;
		}
		if (isGettingUserInfo)
		{
			return;
		}
		isGettingUserInfo = true;
		Map<String, String> paramsMap = ((ABDApplication) this.getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "userInfo");
		long t = System.currentTimeMillis();
		// 5 * 60 * 1000 is 300000 ms.
		if ((t - tipTime) > 5 * 60 * 1000)
		{
			paramsMap.put("needTrack", "1");
			paramsMap.put("isGps", "" + ((ABDApplication) this.getApplication()).getIsgps(this));
		}
		if (needNewMsgTime)
		{
			paramsMap.put("needNewMsgTime", "1");
			Log.i("needNewMsgTime", "" + needNewMsgTime);
		}
		if (mainType == 2)
		{
			paramsMap.put("needAllowRequest", "1");
		}
		// Blocking POST; a null result means no view is changed and only the in-flight flag is
		// reset.
		final JSONObject result = new GKHttp(this).postReJSONObject("https://www.homeschool-portal.example/app/parent/parent.app", paramsMap);
		if (result != null)
		{
			if (HttpReturnJsonUtil.isSuccess(result))
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Log.i("lalla", "" + result + "");
						try
						{
							String bbncTxt = "";
							if (result.has("name"))
							{
								bbncTxt =   result.getString("name");
							}
							// Only responses that carry a terminal update the status bar, position
							// and counters; with no student the label becomes the device imei.
							if (result.has("terminalid"))
							{
								if("".equals(menuStudentId)||menuStudentId==null){
									bbncTxt = result.getString("imei");
								}
								
								setbar.setVisibility(View.VISIBLE);
								// Battery bands: up to 15 gives battery_0, 16 to 35 battery_1, 36
								// to 50 battery_2, 51 to 75 battery_3, and higher values
								// battery_4; for example 40 selects battery_2.
								int battery = result.getInt("battery");
								if (battery <= 15)
								{
									iv_battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_0));
								}
								else if ((battery > 15) && (battery <= 35))
								{
									iv_battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_1));
								}
								else if ((battery > 35) && (battery <= 50))
								{
									iv_battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_2));
								}
								else if ((battery > 50) && (battery <= 75))
								{
									iv_battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_3));
								}
								else
								{
									iv_battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_4));
								}

								// Signal levels 0 to 4 map to their icons; any other value leaves
								// the current icon unchanged.
								int signal = result.getInt("signal");
								if (signal == 0)
								{
									iv_signal.setImageDrawable(getResources().getDrawable(R.drawable.signal_0));
								}
								else if (signal == 1)
								{
									iv_signal.setImageDrawable(getResources().getDrawable(R.drawable.signal_1));
								}
								else if (signal == 2)
								{
									iv_signal.setImageDrawable(getResources().getDrawable(R.drawable.signal_2));
								}
								else if (signal == 3)
								{
									iv_signal.setImageDrawable(getResources().getDrawable(R.drawable.signal_3));
								}
								else if (signal == 4)
								{
									iv_signal.setImageDrawable(getResources().getDrawable(R.drawable.signal_4));
								}
								initPosition(result);
								int act = result.getInt("act");
								Log.i("date--act", "" + act);
								// Both counters are compared with the same server date by
								// tip_xxzx.
								int alarmRecordCount = result.getInt("alarmRecordCount");
								String date = result.getString("date");
								if (act > 0)
								{
									tip_xxzx(act, date, SyncMsgDB.TYPE_ACT);
								}
								if (alarmRecordCount > 0)
								{
									tip_xxzx(alarmRecordCount, date,SyncMsgDB.TYPE_ALARM_RECORD);
								}
							}
							// Only labels of 15 or more characters reach the view here, replaced
							// by a fixed short text; a shorter name or imei from the response is
							// not shown.
							if (bbncTxt.length() >= 15)
							{
								bbncTxt = "宝贝";
								tv_user_name.setText(bbncTxt);
							}
							String statusS = result.getString("status");
							tv_status.setText("(" + statusS + ")");
							// A missing status or msg key throws into the catch below, leaving the
							// earlier view changes in place and needNewMsgTime still true.
							JSONArray msgs = result.getJSONArray("msg");
							Log.i("noticeType----c88=",""+msgs);
							if (msgs.length() > 0)
							{
								// A non-empty list first clears the main screen's red notice flag;
								// later entries may raise badges again through newMsgNotice.
								ABDApplication.maipuMainActivity.showNoticeRed = false;
								for (int j = 0;j<msgs.length();j++)
								{
									JSONObject msg = msgs.getJSONObject(j);
									
									
									long newMsgTime = msg.getLong("newmsgtime");
									// Entries with a time of 0 or less are skipped.
									if (newMsgTime > 0)
									{
										// Integer division drops the milliseconds so stored times
										// compare at whole seconds; for example 12345 becomes
										// 12000.
										newMsgTime = newMsgTime / 1000 * 1000;
										int msgTypeI = msg.getInt("newmsgtype");
										// The type packs its source in the thousands and the kind
										// below them; for example 1003 gives msgFromType 1 and
										// realType 3.
										int realType = msgTypeI % 1000;
										int msgFromType = msgTypeI / 1000;
										if (msgFromType == StringConstant.MSG_FROM_TYPE_PARENT)
										{
											// From the parent source only kind 2 is stored, under
											// TYPE_QINGJIA; other sources store kind 1 as
											// TYPE_ZUOYE and kind 3 as TYPE_REVIEWS. Each store
											// inserts a first row or raises the time only when
											// newer, so the stored time never goes down.
											if (realType == 2)
											{
												StudentNewMsgDB studentNewMsgDBMS = new StudentNewMsgDB(MenuActivity.this);
												StudentNewMsg studentNewMsgMS = studentNewMsgDBMS.select(menuStudentId, StudentNewMsgDB.TYPE_QINGJIA);
												if (studentNewMsgMS == null)
												{
													studentNewMsgDBMS.insert(menuStudentId, StudentNewMsgDB.TYPE_QINGJIA, newMsgTime, 0);
												}
												else
												{
													if (newMsgTime > studentNewMsgMS.getNewMsgTime())
													{
														studentNewMsgDBMS.updateNewMsgTime(studentNewMsgMS.getId(), newMsgTime);
													}
												}
												newMsgNotice(menuStudentId, StudentNewMsgDB.TYPE_QINGJIA);
											}
										}
										else
										{
											if (realType == 1)
											{
												StudentNewMsgDB studentNewMsgDBMS = new StudentNewMsgDB(MenuActivity.this);
												StudentNewMsg studentNewMsgMS = studentNewMsgDBMS.select(menuStudentId, StudentNewMsgDB.TYPE_ZUOYE);
												if (studentNewMsgMS == null)
												{
													studentNewMsgDBMS.insert(menuStudentId, StudentNewMsgDB.TYPE_ZUOYE, newMsgTime, 0);
												}
												else
												{
													if (newMsgTime > studentNewMsgMS.getNewMsgTime())
													{
														studentNewMsgDBMS.updateNewMsgTime(studentNewMsgMS.getId(), newMsgTime);
													}
												}
												newMsgNotice(menuStudentId, StudentNewMsgDB.TYPE_ZUOYE);
											}
											else
											{
												if (realType == 3)
												{
													StudentNewMsgDB studentNewMsgDBMS = new StudentNewMsgDB(MenuActivity.this);
													StudentNewMsg studentNewMsgMS = studentNewMsgDBMS.select(menuStudentId, StudentNewMsgDB.TYPE_REVIEWS);
													if (studentNewMsgMS == null)
													{
														studentNewMsgDBMS.insert(menuStudentId, StudentNewMsgDB.TYPE_REVIEWS, newMsgTime, 0);
													}
													else
													{
														if (newMsgTime > studentNewMsgMS.getNewMsgTime())
														{
															studentNewMsgDBMS.updateNewMsgTime(studentNewMsgMS.getId(), newMsgTime);
														}
													}
													newMsgNotice(menuStudentId, StudentNewMsgDB.TYPE_REVIEWS);
												}
											}
										}
										
										// These raw values are compared against the whole packed
										// type, so only entries whose source part is 0 match; they
										// are stored under their own type value.
										if (msgTypeI == 6 ||msgTypeI == 2||msgTypeI == 4||msgTypeI == 7)
										{
											Log.i("noticeType===msgTypeI",""+msgTypeI);
											StudentNewMsgDB studentNewMsgDBMS = new StudentNewMsgDB(MenuActivity.this);
											StudentNewMsg studentNewMsgMS = studentNewMsgDBMS.select(menuStudentId, msgTypeI);
											if (studentNewMsgMS == null)
											{
												studentNewMsgDBMS.insert(menuStudentId, msgTypeI, newMsgTime, 0);
											}
											else
											{
												if (newMsgTime > studentNewMsgMS.getNewMsgTime())
												{
													studentNewMsgDBMS.updateNewMsgTime(studentNewMsgMS.getId(), newMsgTime);
												}
											}
											// An initialised message screen takes the newer time
											// directly; otherwise the main screen is asked to show
											// its notice.
											if (ABDApplication.msgReceiveInfoActivity != null && ABDApplication.msgReceiveInfoActivity.isHasInit())
											{
												if ((ABDApplication.msgReceiveInfoActivity.newMsgTime == null) || (newMsgTime > ABDApplication.msgReceiveInfoActivity.newMsgTime))
												{
													ABDApplication.msgReceiveInfoActivity.newMsgTime = newMsgTime;
												}
											}
											else
											{
												if (ABDApplication.maipuMainActivity != null)
												{
													ABDApplication.maipuMainActivity.newMsgNotice(menuStudentId, msgTypeI);
												}
											}
										}
									}
								}
							}
							// Reached only when the whole response was parsed without an
							// exception.
							needNewMsgTime = false;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
			else
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Only error code 1 is passed to the error-text helper; other codes are
						// ignored.
						if (HttpReturnJsonUtil.getErrorCode(result) == 1)
						{
							HttpReturnJsonUtil.getErrorMsgForTxt(result);
						}
					}
				});
			}
		}
		isGettingUserInfo = false;
	}

	/**
	 * Caches the reported position for menuTerminalId; exceptions are caught here, so the declared
	 * JSONException does not reach the caller.
	 */
	private void initPosition(JSONObject result) throws JSONException
	{
		try
		{
			Double lat = result.getDouble("lat");
			Double lng = result.getDouble("lng");
			// A fix with both coordinates exactly 0 is ignored.
			if ((lat != 0) || (lng != 0))
			{
				int radius = result.getInt("radius");
				String address = result.getString("addr");
				int isgpsI = result.getInt("isGps");
				String positionTime = result.getString("positionTime");
				PositionDB positionDB = new PositionDB(this);
				Position position = positionDB.select(menuTerminalId);
				if (isgpsI != 0)
				{
					// Keeps the text after the first '市'; for example "AB市CD" becomes "CD", and
					// with no such character indexOf gives -1, so the whole address is kept.
					int index = address.indexOf("市");
					address = address.substring(index + 1, address.length());
					if (position == null)
					{
						// Coordinates are stored as one "lat,lng" string, and isGps and radius as
						// strings.
						positionDB.insert(menuTerminalId, address, positionTime, lat + "," + lng, "" + isgpsI, "" + radius);
					}
					else
					{
						positionDB.update(position.getId(), menuTerminalId, address, positionTime, lat + "," + lng, "" + isgpsI, "" + radius);
					}
				}
				else
				{
					if (position == null)
					{
						address = result.getString("addr");
						int index = address.indexOf("市");
						address = address.substring(index + 1, address.length());
						positionDB.insert(menuTerminalId, address, positionTime, lat + "," + lng, "" + isgpsI, "" + radius);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Upserts the seen attendance date for the current student with a count of 0; failures are
	 * ignored.
	 */
	private void saveSchoolCheck(String date)
	{
		try
		{
			SyncMsgDB syncMsgDB = new SyncMsgDB(this);
			SyncMsg syncMsg = syncMsgDB.selectStudent(menuStudentId, SyncMsgDB.TYPE_SCHOOL_CHECK);
			if (syncMsg == null)
			{
				syncMsgDB.insertStudent(menuStudentId, date, 0, SyncMsgDB.TYPE_SCHOOL_CHECK);
			}
			else
			{
				syncMsgDB.update(syncMsg.getId(), date, 0, SyncMsgDB.TYPE_SCHOOL_CHECK);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Upserts the seen counter total for the parent terminal and counter type; failures are
	 * ignored.
	 */
	private void saveSyncMsg(int count, String date,int type)
	{
		Log.i("date--count", "" + count);
		try
		{
			SyncMsgDB syncMsgDB = new SyncMsgDB(this);
			SyncMsg syncMsg = syncMsgDB.selectTerminal(menuParentsTerminalId,type);
			if (syncMsg == null)
			{
				syncMsgDB.insertTerminal(menuParentsTerminalId, date, count, type);
			}
			else
			{
				syncMsgDB.update(syncMsg.getId(), date, count, type);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Chooses the attendance icon by comparing the server date with the stored one; no row yields
	 * "", which differs from any real date and shows the unread icon.
	 */
	private void tip_kq(String date)
	{
		String dbDate = getDbSchoolCheckDate();
		// A null stored date means the database lookup threw, so the icon is left as it is.
		if (dbDate != null)
		{
			if (!"".equals(date))
			{
				schoolCheckDate = date;
				if (dbDate.equals(date))
				{
					if (iv_fun_kq != null)
					{
						iv_fun_kq.setImageResource(R.drawable.mp_m4_o);
					}
				}
				else
				{
					if (iv_fun_kq != null)
					{
						iv_fun_kq.setImageResource(R.drawable.mp_m4_u_o);
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (RESULT_CODE_FINISH_ZUOYE == resultCode)
		{
			newMsgNotice(menuStudentId, StudentNewMsgDB.TYPE_ZUOYE);
		}
		else if (RESULT_CODE_FINISH_QINGJIA == resultCode)
		{
			newMsgNotice(menuStudentId, StudentNewMsgDB.TYPE_QINGJIA);
		}
		 else if (RESULT_CODE_FINISH_REVIEWS == resultCode)
		 {
		 newMsgNotice(menuStudentId, StudentNewMsgDB.TYPE_REVIEWS);
		 }
		else if (RESULT_CODE_VERIFY_LOGIN == resultCode)
		{
			mainTabListener.verifyLogin();
		}
	}

	/**
	 * Sets the homework, leave or review icon to its badge or plain image for the shown student;
	 * calls for any other student id do nothing.
	 */
	public void newMsgNotice(String studentId, final int type)
	{
		if (menuStudentId.equals(studentId))
		{
			boolean newMsg = false;
			try
			{
				StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(this);
				StudentNewMsg studentNewMsg = studentNewMsgDB.select(studentId, type);
				if (studentNewMsg != null)
				{
					// Unread means the newest stored time is later than the read time; for example
					// 12000 against 9000 shows the badge. No row or a database error leaves it
					// plain.
					if (studentNewMsg.getNewMsgTime() > studentNewMsg.getReadMsgTime())
					{
						newMsg = true;
					}
				}
			}
			catch (Exception e)
			{
			}
			final boolean newMsgF = newMsg;
			// View changes are posted to the UI thread, so getUserInfo's thread and other screens
			// can call this method.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (newMsgF)
					{
						// Types other than these three change no icon.
						if (type == StudentNewMsgDB.TYPE_ZUOYE)
						{
							iv_fun_zy.setImageResource(R.drawable.mp_m6_u);
						}
						else if (type == StudentNewMsgDB.TYPE_QINGJIA)
						{
							iv_fun_qj.setImageResource(R.drawable.mp_m7_u_o);
						}
						 else if (type == StudentNewMsgDB.TYPE_REVIEWS)
						 {
						 iv_fun_dp.setImageResource(R.drawable.mp_m9_u);
						 }
					}
					else
					{
						if (type == StudentNewMsgDB.TYPE_ZUOYE)
						{
							iv_fun_zy.setImageResource(R.drawable.mp_m6);
						}
						else if (type == StudentNewMsgDB.TYPE_QINGJIA)
						{
							iv_fun_qj.setImageResource(R.drawable.mp_m7);
						}
						 else if (type == StudentNewMsgDB.TYPE_REVIEWS)
						 {
						 iv_fun_dp.setImageResource(R.drawable.mp_m9);
						 }
					}
				}
			});
		}
	}

	/**
	 * Badges the position icon when the track counter exceeds the stored one.
	 */
	private void tip_wzdt(int count, String date)
	{
		int c = getNewSyncMsg(count, date, SyncMsgDB.TYPE_TRACK);
		if (c > 0)
		{
			iv_fun_position.setImageResource(R.drawable.mp_m1_m2_u);
		}
		else
		{
			iv_fun_position.setImageResource(R.drawable.mp_m1_m2);
		}
	}
	
	/**
	 * Stores the server total rather than the difference, so a later click saves the full total as
	 * seen.
	 */
	private void tip_xxzx(int count, String date,int type)
	{
		int c = getNewSyncMsg(count, date, type);
		if (c > 0)
		{
			if(type == SyncMsgDB.TYPE_ACT){
				syncMsgCount = count;
				syncMsgDate = date;
			}else if(type == SyncMsgDB.TYPE_ALARM_RECORD){
				alarmMsgCount = count;
				alarmMsgDate = date;
			}
			setSyncMsgHint(true,type);
		}
		else
		{
			setSyncMsgHint(false,type);
		}
	}
	/**
	 * Raises the badge only when the given id matches menuTerminalId; it changes views directly,
	 * so callers must be on the UI thread.
	 */
	public void setSyncMsgNew(String terminalId,int type)
	{
		if (menuTerminalId.equals(terminalId))
		{
			setSyncMsgHint(true,type);
		}
	}
	/**
	 * Each counter type has its own icon with a badge and a plain image; other types change
	 * nothing.
	 */
	public void setSyncMsgHint(boolean show,int type)
	{
		if (show&&type == SyncMsgDB.TYPE_ACT)
		{
			iv_msg.setImageResource(R.drawable.mp_head_m1_u);
		}
		else if (!show&&type == SyncMsgDB.TYPE_ACT)
		{
			iv_msg.setImageResource(R.drawable.mp_head_m1);
		}else if(show&&type == SyncMsgDB.TYPE_ALARM_RECORD){
			iv_alarm_record.setImageResource(R.drawable.mp_head_m2_u);
		}else if(!show&&type == SyncMsgDB.TYPE_ALARM_RECORD){
			iv_alarm_record.setImageResource(R.drawable.mp_head_m2);
		}
	}

	/**
	 * Returns how far the server total exceeds the stored total: the full count when no row
	 * exists, 0 when the lookup throws, and otherwise count minus stored, which can be negative;
	 * for example 3 against 5 gives -2, which callers treat as nothing new.
	 */
	private int getNewSyncMsg(int count, String date, int type)
	{
		SyncMsg syncMsg;
		try
		{
			SyncMsgDB syncMsgDB = new SyncMsgDB(this);
			syncMsg = syncMsgDB.selectTerminal(menuParentsTerminalId, type);
			if (syncMsg == null)
			{
				return count;
			}
		}
		catch (Exception e)
		{
			return 0;
		}
		count = count - syncMsg.getCount();
		return count;
	}

	/**
	 * Returns the stored attendance date, "" when there is no row, and null when the lookup
	 * throws.
	 */
	private String getDbSchoolCheckDate()
	{
		String s = null;
		try
		{
			SyncMsgDB syncMsgDB = new SyncMsgDB(this);
			SyncMsg syncMsg = syncMsgDB.selectStudent(menuStudentId, SyncMsgDB.TYPE_SCHOOL_CHECK);
			if (syncMsg == null)
			{
				s = "";
			}
			else
			{
				s = syncMsg.getDate();
			}
		}
		catch (Exception e)
		{
			return s;
		}
		return s;
	}

	/**
	 * Fills the flipper with one image item per entry in noticepics, reading the menu JSON again
	 * from the intent rather than using the parameter; an exception stops adding further items.
	 */
	private void initflipper(JSONObject menuinfo) throws JSONException
	{
		flipper = (ViewFlipper) findViewById(R.id.flipper);
		// Gesture callbacks come back to this activity; onFling is the only one that acts.
		detector = new GestureDetector(this);
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.flipper_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.flipper_left_out));
		final LayoutInflater layoutInflater = LayoutInflater.from(this);
			try
			{
				JSONObject menuInfo = new JSONObject(getIntent().getStringExtra("menuinfo"));
				JSONArray noticePics = menuInfo.getJSONArray("noticepics");
				int l = noticePics.length();
				for (int i = 0; i < l; i++)
				{
					final ImageView flipperItem = (ImageView) layoutInflater.inflate(R.layout.flipper_item, null);
					JSONObject noticePic = noticePics.getJSONObject(i);
					String fileName = noticePic.getString("name");
					final String link = noticePic.getString("link");
					File file = ImageUtil.getCache("/belteZa/np", fileName);
					final ImageView imageView = new ImageView(this);
					// Pictures missing from the cache are downloaded asynchronously; the item is
					// added right away and gets its bitmap when the file arrives, and a failed
					// download leaves it empty.
					if (file == null)
					{
						GKHttp http = new GKHttp(this);
						http.requestReFileAsync(noticePic.getString("url"), 0, "/belteZa/np", fileName, null, new GKHttp.AsyncCallBack<File>()
						{
							@Override
							public void onHttpReturn(File result)
							{
								if (result != null)
								{
									Bitmap bm = BitmapFactory.decodeFile(result.getPath());
									flipperItem.setImageBitmap(bm);
									flipperBitmapList.add(bm);
								}
							}
						});
					}
					else
					{
						Bitmap bm = BitmapFactory.decodeFile(file.getPath());
						flipperItem.setImageBitmap(bm);
						flipperBitmapList.add(bm);
					}
					flipper.addView(flipperItem);
					
					flipperItem.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							// Links open only after at least one picture has loaded, in any item,
							// by passing the URL to an ACTION_VIEW intent.
							if(flipperBitmapList.size()>0)
							{
								Intent intent = new Intent(); 
						        intent.setData(Uri.parse(link));//Url 就是你要打开的网址
						        intent.setAction(Intent.ACTION_VIEW); 
						        startActivity(intent); //启动浏览器
							}
						}
		             });
				}
			}
			catch (Exception e)
			{
			}
        // Runs even when item loading failed, so the flipper cycles through whatever items it has.
        flipper.setAutoStart(true);
	}

	@Override
	public void onBackPressed()
	{
		// Back is handled by the hosting parent activity.
		getParent().onBackPressed();
	}

	/**
	 * Builds a query fragment with the app token; the random ttt value makes each string differ.
	 */
	private String getToken()
	{
		return "from=paxy&token=" + ((ABDApplication) this.getApplication()).getToken_2(this) + "&ttt=" + Math.random();
	}

	private String getTokenHjy()
	{
		return "from=hjy&token=" + ((ABDApplication) this.getApplication()).getToken_2(this) + "&ttt=" + Math.random();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		boolean bool = false;
        // A horizontal travel over 200 px counts as a swipe; for example x 600 to 300 is 300 px
        // leftward and shows the next picture. Vertical movement and velocity are ignored.
        if (e1.getX()-e2.getX()>200)
        {
        	// Animations are set again on each fling because the swipe direction decides which
        	// pair is used.
        	flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.flipper_left_in));
        	flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.flipper_left_out));
            flipper.showNext();
            bool = true;
        }else if (e2.getX()-e1.getX()>200)
        {
        	flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.flipper_right_in));
        	flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.flipper_right_out));
            flipper.showPrevious();
            bool = true;
        }
		return bool;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Before initflipper creates the detector, touches are not consumed.
		return detector != null && detector.onTouchEvent(event);
	}
	
	/** Feed every touch to the gesture detector so flings over child views still switch the flipper. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// The detector is null until initflipper runs, which menu-parsing failure skips.
		if (detector != null)
		{
			detector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
	@Override
	public boolean onDown(MotionEvent e)
	{
		// Leaving the down event unclaimed does not stop fling detection, because
		// dispatchTouchEvent feeds the detector every event.
		return false;
	}

	/**
	 * This and the following gesture callbacks do nothing; only flings switch pictures.
	 */
	@Override
	public void onShowPress(MotionEvent e)
	{

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{

	}
}
