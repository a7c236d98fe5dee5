/*
 * Shows a teacher one class's attendance for a chosen day, split into morning, afternoon and
 * evening slots. onCreate wires the class and date pickers, preselects the first class and today,
 * then getWifiTimeSetting fetches the attendance time setting. initWifiView parses that setting
 * into three time ranges, decides which slot panels to show and starts the morning query. Tapping
 * a slot header builds stDate and edDate and calls queryCheckStat, whose reply the shared flag
 * routes to initAmInfoView, initPmInfoView or initNightInfoView, which lay out student names in
 * rows of four. flag, stDate, edDate and selectedBanjiId must all be set before queryCheckStat
 * runs, and toDay and weekDayIndex before initWifiView runs.
 */
package com.belteZa.teacher;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.constant.StringConstant;
import com.belteZa.teacher.widget.TchBanjiListBoxDialog;
import com.belteZa.teacher.widget.TchSelectDateView;
import com.belteZa.teacher.widget.TchSelectTextView;
import com.belteZa.util.DateUtil;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.time.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TchCheckInfoActivity extends WaitDialogActivity{
	private LinearLayout checkInfoLayout;
	private TchSelectTextView banjickTV;
	private TchBanjiListBoxDialog banjiList;
	private TchSelectDateView dateckTV;
	private DatePickerDialog datePickerDialog;
	/**
	 * mYearCk, mMonthCk and mDayCk hold the date picked in the dialog; the month is zero-based as
	 * in Calendar, so 2 means March.
	 */
	private int mYear,mMonth,mDay,mHour,mMinute,mYearCk,mMonthCk,mDayCk;
	private Button searchB;// 查询
	
	private LinearLayout ll_am;//上午色块控件
	private LinearLayout ll_pm;//下午色块控件
	private LinearLayout ll_night;//晚上色块控件
	private TextView aminfo;//正常控件
	private TextView amNormalCount;//正常人数
	private TextView amWarnCount;//异常人数
	private TextView tv_amtime;//上午签到时间
	
	private TextView pminfo; //下午正常控件
	private TextView pmNormalCount;//下午正常人数
	private TextView pmWarnCount;//下午异常人数
	private TextView tv_pmtime;//下午签到时间
	private TextView nightInfo;//晚上正常控件
	private TextView nightNormalCount;//晚上正常人数
	private TextView nightWarnCount;//晚上异常人数
	private TextView tv_nighttime;//晚上签到时间

	private LinearLayout ll_aminfo;//上午显示控件
	private LinearLayout ll_pminfo;//下午显示控件
	private LinearLayout ll_nightInfo;//晚上显示控件

	/**
	 * Holds element [0] of the chosen class entry; it stays null when the application has no
	 * classes, and the search button checks for that.
	 */
	private String selectedBanjiId=null;
	private String flag="1";  // flag 表示当前时间段	1:上午	2：下午	3：晚上
	/**
	 * stDate and edDate are built as "<picked date> H:mm:00" from a slot range and sent as the
	 * query bounds; toDay is today's date in the same text form as the date view, so the two can
	 * be compared with equals.
	 */
	private String stDate,edDate,toDay;
	
	/**
	 * Set only in initWifiView. Each one gates its slot header: while it is false, a tap shows a
	 * toast and sends no query.
	 */
	private boolean queryAm = false;
	private boolean queryPm = false;
	private boolean queryNight = false;
	
	/**
	 * Each range reads "H:mm-H:mm", for example "8:00-12:00", and the header click handlers split
	 * it on "-".
	 */
	private String timeRange1 = "";
	private String timeRange2 = "";
	private String timeRange3 = "";
	/**
	 * Day-of-week index of the picked date, found as DateUtil.dayForWeek minus one; initWifiView
	 * matches it against each slot's weekday text.
	 */
	private int weekDayIndex;
	/**
	 * A setting equal to this string, with every entry "0-0", is treated as having no slots
	 * configured, and no slot panel is shown.
	 */
	private String defSetting = "0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0";
	/**
	 * Per-day range strings for the morning, afternoon and evening slots, filled from the
	 * interleaved setting in initWifiView; list index 0 maps to WEEK_DAY_TXT[0].
	 */
	private List<String> time0,time1,time2;

	/**
	 * The waiting layout holds the spinner and the tap-to-reload text, and showLayout holds the
	 * results; queryCheckStat switches between them.
	 */
	private LinearLayout waitingLL,showLayout;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	
	private String [] WEEK_DAY_TXT;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_checkinfo);
		waitingLL=(LinearLayout)findViewById(R.id.waitingLayout);
		showLayout=(LinearLayout)findViewById(R.id.showLayout);
		refreshTV=(TextView)findViewById(R.id.waitingFailText);
		waitingPB=(ProgressBar)findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕\u3000重新加载");
		refreshTV.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				
				// 重新执行上一次的查询（保留原时间段和 flag）
				queryCheckStat();
			}
		});
		
		// Index order Sunday to Saturday; getWeekDayShowText depends on this order when it maps
		// bits to labels.
		WEEK_DAY_TXT = new String[]{this.getResources().getString(R.string.weekday_wifi_sun),
				this.getResources().getString(R.string.weekday_wifi_mon),
				this.getResources().getString(R.string.weekday_wifi_tue),
				this.getResources().getString(R.string.weekday_wifi_wed),
				this.getResources().getString(R.string.weekday_wifi_thu),
				this.getResources().getString(R.string.weekday_wifi_fri),
				this.getResources().getString(R.string.weekday_wifi_sat)};
		
		checkInfoLayout = (LinearLayout)findViewById(R.id.checkInfoLayout);
		
		banjickTV = (TchSelectTextView)findViewById(R.id.banjick);
		banjickTV.setTextColor(Color.parseColor("#353535"));
		banjickTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Merges both class lists from the application each time, so the dialog shows the
				// current lists; each entry holds the id at [0] and the display name at [1].
				List<String[]> mBanji=new ArrayList<String[]>();
				mBanji.addAll(((ABDApplication)getApplication()).getMbanji());
				mBanji.addAll(((ABDApplication)getApplication()).getNbanji());
				
				if(mBanji.size() == 0){
					showShortToast("您不是任课老师");
				}else{
					// The dialog is built once with the list from that moment; later taps only
					// swap its list with setTextList.
					if(banjiList == null){
						banjiList = new TchBanjiListBoxDialog(TchCheckInfoActivity.this, new TchBanjiListBoxDialog.OnDataSelectListener() {
							@Override
							public void onDataSelect(String[] selectedData) {
								banjickTV.setText(selectedData[1]);
								selectedBanjiId = selectedData[0];
							
							}
						}, mBanji);
					}else{
						banjiList.setTextList(mBanji);
					}
					banjiList.show();
				}
			}
		});
		
		dateckTV = (TchSelectDateView)findViewById(R.id.dateck);
		dateckTV.setTextColor(Color.parseColor("#a9a9a9"));
		dateckTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new picker is made on every tap and opened on the last chosen date, so the
				// view text and the mYearCk fields stay in step.
				datePickerDialog = new DatePickerDialog(TchCheckInfoActivity.this, new DatePickerDialog.DateTimeChosenListener() {
							@Override
							public void onDateTimeChosen(int year, int month, int day, int hourOfDay, int minute) {
								mYearCk = year;
								mMonthCk = month;
								mDayCk = day;
								// Adds one to the zero-based month and pads month and day to two
								// digits; for example month 2 and day 7 give "-03-07".
								dateckTV.setText(mYearCk+"-"+(mMonthCk+1<10?"0"+(mMonthCk+1):(mMonthCk+1))+"-"+(mDayCk<10?"0"+mDayCk:mDayCk));
								
							}
							  });
					datePickerDialog.updateDateTime(mYearCk, mMonthCk, mDayCk,4, 5);
					datePickerDialog.show();
				
			}
		});
		// Picks the first class of the merged list as the default, so the page can query without
		// the teacher opening the dialog.
		List<String[]> mBanji=new ArrayList<String[]>();
		
		mBanji.addAll(((ABDApplication)getApplication()).getMbanji());
		mBanji.addAll(((ABDApplication)getApplication()).getNbanji());
		if(mBanji.size()>0){
			banjickTV.setText(mBanji.get(0)[1]);
			selectedBanjiId = mBanji.get(0)[0];
		}
		searchB =(Button)findViewById(R.id.search);
		searchB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedBanjiId == null){
					showShortToast("您不是任课老师");
				}else{
					try {
						// Rejects a picked date later than today. A parse failure is only printed,
						// and the search then goes on.
						Date t1 = DateUtil.getDateByStr2(toDay);
						Date t2 = DateUtil.getDateByStr2(dateckTV.getText().toString());
						if(t1.before(t2)){
							showShortToast("请选择今天以前的时间数据！");
							return;
						}
						
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					
					// Clears and hides the afternoon and evening result panels and resets all
					// three header tags to 0, so the next header tap expands its panel again.
					try{
						//清除布局
						ll_aminfo.removeAllViews();
						
						ll_pminfo.removeAllViews();
						ll_pminfo.setVisibility(View.GONE);
						
						ll_nightInfo.removeAllViews();
						ll_nightInfo.setVisibility(View.GONE);
						
						pminfo.setTag(0);
						aminfo.setTag(0);
						nightInfo.setTag(0);
						
						pmNormalCount.setText("");
						pmWarnCount.setText("");
						
						nightNormalCount.setText("");
						nightWarnCount.setText("");

						Date d = DateUtil.getDateByStr(dateckTV.getText().toString());
						Integer week = DateUtil.dayForWeek(d);
						// A new date can fall on another weekday, so weekDayIndex is recomputed
						// before the setting is fetched again. flag is reset to "1" because
						// initWifiView starts the morning query without setting flag itself.
						weekDayIndex = week-1;
						flag="1";
						getWifiTimeSetting();
						
					}catch (Exception e) {
						e.printStackTrace();
						
					}
				}
				
			}
		});
		
		aminfo = (TextView)findViewById(R.id.aminfo);
		amNormalCount = (TextView)findViewById(R.id.amNormalCount);
		amWarnCount = (TextView)findViewById(R.id.amWarnCount);
		tv_amtime = (TextView)findViewById(R.id.tv_amtime);
		aminfo.setTag(0);
		ll_aminfo = (LinearLayout)findViewById(R.id.ll_aminfo);
		ll_am = (LinearLayout)findViewById(R.id.ll_am);
		aminfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!queryAm){
					showShortToast("你所选择的时间，不在考勤时间范围内！");
				}else{
					// The header tag acts as a toggle: 0 means collapsed, so this tap queries and
					// expands; 1 means expanded, so the tap only hides the panel and sends no
					// request.
					if((int)aminfo.getTag()== 0){

						String[] times = timeRange1.split("-");
						// For a range "8:00-12:00" this gives stDate "<date> 8:00:00" and edDate
						// "<date> 12:00:00".
						stDate = dateckTV.getText().toString()+" "+times[0]+":00";
						edDate = dateckTV.getText().toString()+" "+times[1]+":00";
						flag="1";
						queryCheckStat();
						aminfo.setTag(1);
						ll_aminfo.setVisibility(View.VISIBLE);
					}else{
						aminfo.setTag(0);
						ll_aminfo.setVisibility(View.GONE);
					}
				}
				
			}
		});
		
		pminfo = (TextView)findViewById(R.id.pminfo);
		pmNormalCount = (TextView)findViewById(R.id.pmNormalCount);
		pmWarnCount = (TextView)findViewById(R.id.pmWarnCount);
		tv_pmtime = (TextView)findViewById(R.id.tv_pmtime);
		pminfo.setTag(0);
		ll_pminfo = (LinearLayout)findViewById(R.id.ll_pminfo);
		ll_pm = (LinearLayout)findViewById(R.id.ll_pm);
		pminfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!queryPm){
					showShortToast("你所选择的时间，不在考勤时间范围内！");
				}else{
					// Same toggle as the morning header, but using timeRange2 and flag "2", so the
					// reply is drawn into ll_pminfo.
					if((int)pminfo.getTag()== 0){
						String[] times = timeRange2.split("-");
						stDate = dateckTV.getText().toString()+" "+times[0]+":00";
						edDate = dateckTV.getText().toString()+" "+times[1]+":00";
						flag="2";
						queryCheckStat();
						pminfo.setTag(1);
						ll_pminfo.setVisibility(View.VISIBLE);
					}else{
						pminfo.setTag(0);
						ll_pminfo.setVisibility(View.GONE);
					}
				}
				
			}
		});
		
		nightInfo = (TextView)findViewById(R.id.nightInfo);
		nightNormalCount = (TextView)findViewById(R.id.nightNormalCount);
		nightWarnCount = (TextView)findViewById(R.id.nightWarnCount);
		tv_nighttime = (TextView)findViewById(R.id.tv_nighttime);
		nightInfo.setTag(0);
		ll_nightInfo = (LinearLayout)findViewById(R.id.ll_nightInfo);
		ll_night = (LinearLayout)findViewById(R.id.ll_night);
		nightInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!queryNight){
					showShortToast("你所选择的时间，不在考勤时间范围内！");
				}else{
					// Same toggle again, using timeRange3 and flag "3"; any flag other than "1" or
					// "2" sends the reply to the evening view.
					if((int)nightInfo.getTag()== 0){
						String date = dateckTV.getText().toString();
						
						Log.i("wifi---time3",timeRange3);
						String[] times = timeRange3.split("-");
						stDate = date+" "+times[0]+":00";
				
						edDate = date+" "+times[1]+":00";
						Log.i("wifi---edDate",edDate);
						flag="3";
						queryCheckStat();
						nightInfo.setTag(1);
						ll_nightInfo.setVisibility(View.VISIBLE);
					}else{
						nightInfo.setTag(0);
						ll_nightInfo.setVisibility(View.GONE);
					}
				}
				
				
			}
		});
		
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		// The picker's chosen date starts at today, so the first dialog opens on the current day.
		mYearCk = mYear; mMonthCk = mMonth; mDayCk = mDay;
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		
		dateckTV.setText(mYear+"-"+(mMonth+1<10?"0"+(mMonth+1):(mMonth+1))+"-"+(mDay<10?"0"+mDay:mDay));
		// Runs the morning query here only if queryAm is already true; queryAm is set in
		// initWifiView, which has not run yet at this point.
		if(selectedBanjiId!=null){
			if(queryAm){
				String [] times =timeRange1.split("-");
				stDate = dateckTV.getText().toString()+" "+times[0]+":00";
				edDate = dateckTV.getText().toString()+" "+times[1]+":00";
				flag="1";//默认进来显示上午的统计
				queryCheckStat();
			}
		
		}
		try {
			// toDay is set before getWifiTimeSetting because initWifiView compares the picked date
			// with it. Any exception in this block is dropped, which leaves the slot panels
			// hidden.
			toDay = DateUtil.formatDateToStr(new Date());
			Date d = DateUtil.getDateByStr(dateckTV.getText().toString());
			Integer week = DateUtil.dayForWeek(d);
			weekDayIndex = week-1;
			
			getWifiTimeSetting();
		} catch (Exception e1) {
		}
	}
	/**
	 * Shows the spinner, posts the statistics request with the current stDate, edDate and
	 * selectedBanjiId, and renders the reply asynchronously. flag is read only when the reply
	 * arrives, so it must still hold the slot that sent the request.
	 */
	private void queryCheckStat(){
		
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		
		//考勤统计查询
		Map<String, String> paramsMap = ((ABDApplication) getApplication())
				.getJsonTokenMap(this);
		// The "s" parameter selects the server operation; the token map from the application
		// supplies the rest of the request identity.
		paramsMap.put("s", "queryCheckStatCount");
		paramsMap.put("stDate", stDate);
		paramsMap.put("edDate", edDate);
		paramsMap.put("banjiId", selectedBanjiId);
		
		GKHttp gkHttp = new GKHttp(this);
		gkHttp.requestReJSONObjectAsync("https://www.campuslink.example/app/teacher/teacher.app", false, 0, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(final JSONObject result) {
						Log.i("wifi---result",result+"--");
						
						// A null reply means the request failed. The spinner is swapped for the
						// reload text, whose click handler repeats this query.
						if(result == null){
							Toast.makeText(getApplicationContext(),
									"查询失败，请重新查询", Toast.LENGTH_SHORT).show();
							waitingPB.setVisibility(View.GONE);
							refreshTV.setVisibility(View.VISIBLE);
							
						}else if (HttpReturnJsonUtil.isSuccess(result)) {
							
							waitingLL.setVisibility(View.GONE);
							
							// showLayout becomes visible only after rendering succeeds; a JSON
							// error leaves it hidden with the spinner area already gone.
							try{
								if(flag.equals("1")){//上午时间段的统计
									initAmInfoView(result);
								}else if(flag.equals("2")){
									initPmInfoView(result);
								}else{
									initNightInfoView(result);
								}
								showLayout.setVisibility(View.VISIBLE);
							}catch(Exception e){
							}
							
						}else{
							Toast.makeText(getApplicationContext(),
									"查询失败，请重新查询", Toast.LENGTH_SHORT).show();
							waitingPB.setVisibility(View.GONE);
							refreshTV.setVisibility(View.VISIBLE);
						}
						
					}
				});
	}
	/**
	 * Fills the morning panel from the reply's "inStudents" and "notInStudents" arrays: count
	 * labels first, then name rows, normal students with their check-in time in brackets and
	 * abnormal ones with the name only.
	 */
	private void initAmInfoView(JSONObject result) throws JSONException {
		ll_aminfo.removeAllViews();
		JSONArray inStudents = result.getJSONArray("inStudents");
		JSONArray notInStudents = result.getJSONArray("notInStudents");
		amNormalCount.setText("正常："+inStudents.length());
		amWarnCount.setText("异常："+notInStudents.length());
		
		int notl=notInStudents.length();
		int inl=inStudents.length();
		LinearLayout ll=null ;
			
		int ruduis=10;
		int padding=10;
		
		if(inl>0){
			for (int i = 0; i < inl; i++) {
				JSONObject inStudent = inStudents.getJSONObject(i);
				// A new horizontal row starts at every fourth student, so each row holds at most
				// four.
				if(i%4==0){
					ll=	new LinearLayout(this);
					ll.setGravity(4);
					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.setPadding(ruduis, ruduis, ruduis, ruduis);
				}
				TextView tv = new TextView(this);
				 LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(
	                      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				 params.setMargins(padding*3, 0, 0, 0);
				tv.setText(inStudent.getString("name"));
				tv.setTextColor(Color.parseColor("#1ba2fe"));
				tv.setTextSize(14);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setLayoutParams(params);
				
				TextView tv_time = new TextView(this);
				tv_time.setText("("+inStudent.getString("time")+")");
				tv_time.setTextColor(Color.parseColor("#a9a9a9"));
				tv_time.setTextSize(12);
				
				ll.addView(tv);
				ll.addView(tv_time);
				
				
				// A row is attached when it fills up or at the last student. With 6 students, row
				// one is added at i=3 and row two at i=5; with 3 students, the single row is added
				// at i=2.
				if(inl>=4 && (i+1)%4==0)
					ll_aminfo.addView(ll);
				else if(inl<4 && i==(inl-1))
					ll_aminfo.addView(ll);
				else if(inl>=4 && i==(inl-1))
					ll_aminfo.addView(ll);
			}
		}
		
		//异常学生
		if(notl>0){
			for (int i = 0; i < notl; i++) {
				JSONObject notInStudent = notInStudents.getJSONObject(i);
				// The abnormal list starts its own rows, so normal and abnormal students never
				// share a row.
				if(i%4==0){
					ll=	new LinearLayout(this);
					ll.setGravity(4);
					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.setPadding(ruduis, ruduis, ruduis, ruduis);
				}
				
				TextView tv = new TextView(this);
				 LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(
	                      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				 params.setMargins(padding*3, 0, 0, 0);
				tv.setText(notInStudent.getString("name"));
				tv.setTextColor(Color.parseColor("#FF5722"));
				tv.setTextSize(14);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setLayoutParams(params);
				
				ll.addView(tv);
				
				if(notl>=4 && (i+1)%4==0)
					ll_aminfo.addView(ll);
				else if(notl<4 && i==(notl-1))
					ll_aminfo.addView(ll);
				else if(notl>=4 && i==(notl-1))
					ll_aminfo.addView(ll);
			}
		}
		
	}
	/**
	 * Turns a weekday bitmask into comma-separated labels, Sunday first. Bit 0x40 maps to
	 * WEEK_DAY_TXT[0], and bits 0x01 to 0x20 map to indices 1 to 6. For example, 0x41 gives the
	 * Sunday label, a comma and the Monday label, and 0 gives "".
	 */
	private String getWeekDayShowText(int weekDays) {
		String showText = "";
		if ((weekDays & 0x40) == 0x40) {
			showText = WEEK_DAY_TXT[0];
		}
		if ((weekDays & 0x01) == 0x01) {
			if (showText.length() > 0) {
				showText += ",";
			}
			showText += WEEK_DAY_TXT[1];
		}
		if ((weekDays & 0x02) == 0x02) {
			if (showText.length() > 0) {
				showText += ",";
			}
			showText += WEEK_DAY_TXT[2];
		}
		if ((weekDays & 0x04) == 0x04) {
			if (showText.length() > 0) {
				showText += ",";
			}
			showText += WEEK_DAY_TXT[3];
		}
		if ((weekDays & 0x08) == 0x08) {
			if (showText.length() > 0) {
				showText += ",";
			}
			showText += WEEK_DAY_TXT[4];
		}
		if ((weekDays & 0x10) == 0x10) {
			if (showText.length() > 0) {
				showText += ",";
			}
			showText += WEEK_DAY_TXT[5];
		}
		if ((weekDays & 0x20) == 0x20) {
			if (showText.length() > 0) {
				showText += ",";
			}
			showText += WEEK_DAY_TXT[6];
		}
		return showText;
	}
	/**
	 * Fetches the attendance time setting for the teacher. A null reply shows a generic failure
	 * toast, a server error shows the message for its error code, and only a success goes on to
	 * initWifiView.
	 */
	private void getWifiTimeSetting(){
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "queryWifiAttenceTimeRange");//老师查询考勤时间段
		
		GKHttp gkHttp = new GKHttp(this);
		gkHttp.requestReJSONObjectAsync("https://www.campuslink.example/app/teacher/teacher.app", false, 0, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(final JSONObject result) {
						if(result == null){
							TchCheckInfoActivity.this.showShortToast(R.string.toast_http_fail2);
						}else if (HttpReturnJsonUtil.isSuccess(result)) {
							try {
								Log.i("wifi---", result+"");
								initWifiView(result);
							}catch (Exception e) {
							}
						}else{
							TchCheckInfoActivity.this.showShortToast(StringConstant.getErrorMsg(HttpReturnJsonUtil.getErrorCode(result)));	
						}
					}
		});
	}
	/**
	 * Parses the "wifiAttenceTimeRange" setting, derives the three slot ranges and their weekday
	 * masks, and decides which slot headers can be queried for the picked date.
	 */
	private void initWifiView(JSONObject result) throws JSONException{
		String setting = result.getString("wifiAttenceTimeRange");
		Log.i("wifi--defSetting---", setting);
		 // Keeps only the text before the first "##"; with limit -1, a string without "##" passes
		 // through whole.
		 setting = setting.split("##",-1)[0];
		Log.i("wifi--defSetting---", setting);
		// Resets all three slots before parsing, so panels from an earlier date or setting do not
		// stay visible.
		queryAm = queryPm = queryNight = false;
		ll_am.setVisibility(View.GONE); ll_pm.setVisibility(View.GONE); ll_night.setVisibility(View.GONE);
		
		if(setting.equals(defSetting)){
			//默认设置，不显示布局
		}else{
			time0 = new ArrayList<String>();
			time1 = new ArrayList<String>();
			time2 = new ArrayList<String>();
			
			timeRange1="";
			timeRange2="";
			timeRange3="";
			
			// The entries interleave by day, three slots per day. tag walks 0,3,...,18 for the
			// morning, then jumps to 1,4,...,19 for the afternoon and 2,5,...,20 for the evening.
			// With 21 entries, each list gets seven: time0 takes indices 0,3,...,18, time1 takes
			// 1,4,...,19 and time2 takes 2,5,...,20.
			String[] arrayStr = setting.split(",");
			int tag = 0;
			int section=1;
			for (int i = 0; i < arrayStr.length; i++) {
				if(section==1){
					time0.add(arrayStr[tag]);
				}else if(section==2){
					time1.add(arrayStr[tag]);
				}else{
					time2.add(arrayStr[tag]);
				}
	
				// At tag 18 the morning pass ends; setting tag to -2 makes the following +3 land
				// on 1. At tag 19, -1 makes it land on 2.
				if(tag==18){
					section = 2;
					tag=-2;
				}else if(tag==19){
					section = 3;
					tag=-1;
				}
				tag=tag+3;
				
			}
			
			//time0
			int weekDaySelected1 = 0;
			boolean flag1 = false;
			for (int i = 0; i < time0.size(); i++) {
				String time =time0.get(i).trim();
				if(!time.equals("0-0")){
					// Builds the weekday mask. List index 0 sets bit 6 (64), and index i sets bit
					// i-1. For example, configured entries at indices 0 and 2 give 64 + 2 = 66.
					if(i == 0){
						weekDaySelected1 += Math.pow(2, 6);
					}else{
						weekDaySelected1 += Math.pow(2, i-1);
					}
					// Only the first configured day's range is kept; the same timeRange1 is then
					// used for every day.
					if(!flag1){
						String[] range = time.split("-");
						// Entries hold minutes since midnight. For "480-725", 480/60 = 8 with
						// remainder 0, padded to "00", and 725 gives 12 with remainder 5, padded
						// to "05", so the range becomes "8:00-12:05".
						int range1 = Integer.parseInt(range[0]);
						int hour = range1/60;
						String m = range1%60+"";
						
						int range2 = Integer.parseInt(range[1]);
						int hour2 = range2/60;
						String m2 = range2%60+"";
						
						if(m2.length() ==1){
							m2 = "0"+m2;
						}
						if(m.length() == 1){
							m="0"+m;
						}
						timeRange1 =hour+":"+m+"-"+hour2+":"+m2 ;
						flag1 = true;
					}
				}
			}
			// The morning slot becomes queryable when the mask's label text contains weekDayIndex
			// written as digits. Its query starts right away using whatever flag holds, which the
			// search button and onCreate leave at "1".
			if(this.getWeekDayShowText(weekDaySelected1).contains(weekDayIndex +"")){
				ll_am.setVisibility(View.VISIBLE);
				String[] times = timeRange1.split("-");
				queryAm = true;
				stDate = dateckTV.getText().toString()+" "+times[0]+":00";
				edDate = dateckTV.getText().toString()+" "+times[1]+":00";
				queryCheckStat();
			}
			tv_amtime.setText(timeRange1);
			Log.i("wifi---weekDaySelected1", weekDaySelected1+"");
			Log.i("wifi---getWeekDay1", this.getWeekDayShowText(weekDaySelected1)+"");
			Log.i("wifi---timeRange1", timeRange1+"");
			
			//time1
			int weekDaySelected2 = 0;
			boolean flag2 = false;
			for (int i = 0; i < time1.size(); i++) {
				String timeday = time1.get(i).trim();
				if(!timeday.equals("0-0")){
					if(i == 0){
						weekDaySelected2 += (int) Math.pow(2, 6);
					}else{
						weekDaySelected2 += (int) Math.pow(2, i-1);
					}
					if(!flag2){
						String[] range = timeday.split("-");
						int range1 = Integer.parseInt(range[0]);
						int hour = range1/60;
						String m = range1%60+"";
						
						int range2 = Integer.parseInt(range[1]);
						int hour2 = range2/60;
						String m2 = range2%60+"";
						
						if(m2.length() ==1){
							m2 = "0"+m2;
						}
						if(m.length() == 1){
							m="0"+m;
						}
						timeRange2 =hour+":"+m+"-"+hour2+":"+m2 ;
						flag2 = true;
					}
				}
			}
			Log.i("wifi---weekDayIndex2",weekDayIndex+"");
			if(this.getWeekDayShowText(weekDaySelected2).contains(weekDayIndex +"")){
				String date = dateckTV.getText().toString();
				// For today, the afternoon header is offered only once the current time has
				// reached the slot's start, compared at minute precision as "date H:mm". Past
				// dates skip this check. Unlike the morning slot, no query is started here.
				if(toDay.equals(date)){
					try {
						String[] times = timeRange2.split("-");
						String t = date+" "+times[0];
						
						String d = DateUtil.formatDateToStr2(new Date());
						Date t1 = DateUtil.getDateByStr3(d);
						Date t2 = DateUtil.getDateByStr3(t);
						// If either time fails to parse, the exception is dropped and the
						// afternoon slot stays hidden and not queryable.
						if(t1.before(t2)){
							ll_pm.setVisibility(View.GONE);
							queryPm = false;
						}else{
							ll_pm.setVisibility(View.VISIBLE);
							queryPm = true;
						}
					} catch (Exception e) {}
					
				}else{
					ll_pm.setVisibility(View.VISIBLE);
					queryPm = true;
				}
			}
			tv_pmtime.setText(timeRange2);
			
			//time2
						int weekDaySelected3 = 0;
						boolean flag3 = false;
						for (int i = 0; i < time2.size(); i++) {
							String timeday2 = time2.get(i).trim();
							if(!timeday2.equals("0-0")){
								if(i == 0){
									weekDaySelected3 += (int) Math.pow(2, 6);
								}else{
									weekDaySelected3 += (int) Math.pow(2, i-1);
								}
								if(!flag3){
									String[] range = timeday2.split("-");
									int range1 = Integer.parseInt(range[0]);
									int hour = range1/60;
									String m = range1%60+"";
									
									int range2 = Integer.parseInt(range[1]);
									int hour2 = range2/60;
									String m2 = range2%60+"";
									
									if(m2.length() ==1){
										m2 = "0"+m2;
									}
									if(m.length() == 1){
										m="0"+m;
									}
									timeRange3 =hour+":"+m+"-"+hour2+":"+m2 ;
									flag3 = true;
								}
							}
						}
						// Same rule as the afternoon slot, applied to timeRange3 for the evening
						// header.
						if(this.getWeekDayShowText(weekDaySelected3).contains(weekDayIndex +"")){
							
							String date = dateckTV.getText().toString();
							if(toDay.equals(date)){
								try {
									
									String[] times = timeRange3.split("-");
									String t = date+" "+times[0];
									
									String d = DateUtil.formatDateToStr2(new Date());
									Date t1 = DateUtil.getDateByStr3(d);
									Date t2 = DateUtil.getDateByStr3(t);
									if(t1.before(t2)){
										ll_night.setVisibility(View.GONE);
										queryNight = false;
									}else{
										ll_night.setVisibility(View.VISIBLE);
										queryNight = true;
									}
								} catch (Exception e) {}
								
							}else{
								ll_night.setVisibility(View.VISIBLE);
								queryNight = true;
							}
						}
						tv_nighttime.setText(timeRange3);
						
						Log.i("wifi---weekDaySelected3", weekDaySelected3+"");
						Log.i("wifi---getWeekDay3", this.getWeekDayShowText(weekDaySelected3)+"");
						Log.i("wifi---timeRange3", timeRange3+"");
			
		}
	
	}
	
	
	/**
	 * Fills the afternoon panel from the reply in the same way as initAmInfoView: the count
	 * labels, then rows of at most four names, normal students before abnormal ones.
	 */
	private void initPmInfoView(JSONObject result) throws JSONException {
		ll_pminfo.removeAllViews();
		JSONArray inStudents = result.getJSONArray("inStudents");
		JSONArray notInStudents = result.getJSONArray("notInStudents");
		Log.i("wifi---inStudents", inStudents+"");
		Log.i("wifi---notInStudents", notInStudents+"");
		
		pmNormalCount.setText("正常："+inStudents.length());
		pmWarnCount.setText("异常："+notInStudents.length());
		int notl=notInStudents.length();
		int inl=inStudents.length();
		LinearLayout ll=null ;
		
		int ruduis=10;
		int padding=10;
		
		if(inl>0){
			for (int i = 0; i < inl; i++) {
				JSONObject inStudent = inStudents.getJSONObject(i);
				if(i%4==0){
					ll=	new LinearLayout(this);
					ll.setGravity(4);
					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.setPadding(ruduis, ruduis, ruduis, ruduis);
				}
				TextView tv = new TextView(this);
				 LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(
	                      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				 params.setMargins(padding*3, 0, 0, 0);
				tv.setText(inStudent.getString("name"));
				tv.setTextColor(Color.parseColor("#1ba2fe"));
				tv.setTextSize(14);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setLayoutParams(params);
				
				TextView tv_time = new TextView(this);
				tv_time.setText("("+inStudent.getString("time")+")");
				tv_time.setTextColor(Color.parseColor("#a9a9a9"));
				tv_time.setTextSize(12);
				
				ll.addView(tv);
				ll.addView(tv_time);
				
				
				// Rows are attached on every fourth student or at the last one, so a partly filled
				// final row is still added.
				if(inl>=4 && (i+1)%4==0)
					ll_pminfo.addView(ll);
				else if(inl<4 && i==(inl-1))
					ll_pminfo.addView(ll);
				else if(inl>=4 && i==(inl-1))
					ll_pminfo.addView(ll);
			}
		}
		
		
		if(notl>0){
			for (int i = 0; i < notl; i++) {
				JSONObject notInStudent = notInStudents.getJSONObject(i);
				if(i%4==0){
					Log.i("wifi---", i+"");
					ll=	new LinearLayout(this);
					ll.setGravity(4);
					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.setPadding(ruduis, ruduis, ruduis, ruduis);
				}
				
				TextView tv = new TextView(this);
				 LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(
	                      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				 params.setMargins(padding*3, 0, 0, 0);
				tv.setText(notInStudent.getString("name"));
				tv.setTextColor(Color.parseColor("#FF5722"));
				tv.setTextSize(14);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setLayoutParams(params);
				
				ll.addView(tv);
				
				if(notl>=4 && (i+1)%4==0)
					ll_pminfo.addView(ll);
				else if(notl<4 && i==(notl-1))
					ll_pminfo.addView(ll);
				else if(notl>=4 && i==(notl-1))
					ll_pminfo.addView(ll);
			}
		}
	}
	/**
	 * Fills the evening panel in the same way as the morning and afternoon panels.
	 */
	private void initNightInfoView(JSONObject result) throws JSONException {
		ll_nightInfo.removeAllViews();
		JSONArray inStudents = result.getJSONArray("inStudents");
		JSONArray notInStudents = result.getJSONArray("notInStudents");
		nightNormalCount.setText("正常："+inStudents.length());
		nightWarnCount.setText("异常："+notInStudents.length());
		int notl=notInStudents.length();
		int inl=inStudents.length();
		LinearLayout ll=null ;
		
		int ruduis=10;
		int padding=10;
		
		if(inl>0){
			for (int i = 0; i < inl; i++) {
				JSONObject inStudent = inStudents.getJSONObject(i);
				if(i%4==0){
					ll=	new LinearLayout(this);
					ll.setGravity(4);
					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.setPadding(ruduis, ruduis, ruduis, ruduis);
				}
				TextView tv = new TextView(this);
				 LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(
	                      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				 params.setMargins(padding*3, 0, 0, 0);
				tv.setText(inStudent.getString("name"));
				tv.setTextColor(Color.parseColor("#1ba2fe"));
				tv.setTextSize(14);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setLayoutParams(params);
				
				TextView tv_time = new TextView(this);
				tv_time.setText("("+inStudent.getString("time")+")");
				tv_time.setTextColor(Color.parseColor("#a9a9a9"));
				tv_time.setTextSize(12);
				
				ll.addView(tv);
				ll.addView(tv_time);
				
				// Covers the same cases as the other views: a full row of four, or the last
				// student whatever the total.
				if(inl>=4 && (i+1)%4==0)
					ll_nightInfo.addView(ll);
				else if(i==(inl-1))
					ll_nightInfo.addView(ll);
			}
		}
		
		
		if(notl>0){
			for (int i = 0; i < notl; i++) {
				JSONObject notInStudent = notInStudents.getJSONObject(i);
				if(i%4==0){
					Log.i("wifi---11", i+"");
					ll=	new LinearLayout(this);
					ll.setGravity(4);
					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.setPadding(ruduis, ruduis, ruduis, ruduis);
				}
				
				TextView tv = new TextView(this);
				 LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(
	                      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				 params.setMargins(padding*3, 0, 0, 0);
				tv.setText(notInStudent.getString("name"));
				tv.setTextColor(Color.parseColor("#FF5722"));
				tv.setTextSize(14);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setLayoutParams(params);
				
				ll.addView(tv);
				
				// With exactly four abnormal students, the row is already added by the first test
				// at i=3, so the last test only matters for larger lists.
				if(notl>=4 && (i+1)%4==0)
					ll_nightInfo.addView(ll);
				else if(notl<4 && i==(notl-1))
					ll_nightInfo.addView(ll);
				else if(notl>4 && i==(notl-1))
					ll_nightInfo.addView(ll);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Hands back handling to the parent activity that hosts this one instead of finishing it
		// directly.
		this.getParent().onBackPressed();
	}
	
}
