/*
 * Shows the class timetable one weekday at a time. queryCourseInfo fetches all periods once,
 * splits each period row into seven per-day lists held in courseInfo, sets the class name, and
 * shows today's list. The weekday label opens a menu; the choice relabels the field and calls
 * initCourseInfoView for that Calendar day, which rebuilds the rows from courseInfo without
 * another request. Around each request, the four waiting and result views switch between the
 * loading, retry and shown states.
 */
package com.belteZa.main;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.GKHttp.AsyncCallBack;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.ShortSelectTextView;
import com.belteZa.widget.WeekdayChooseMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourseInfoActivity extends WaitDialogActivity {
	private String TAG = "CourseInfoActivity";
	/**
	 * Row labels by position: the i-th period of a day gets the i-th name.
	 */
	private static String[] PART_NAMES = {"第一节","第二节","第三节","第四节","第五节","第六节","第七节","第八节","第九节","第十节"};

	/**
	 * Screen scale passed by the launching Intent, 1.0 when absent. It is used only to scale the
	 * menu's vertical offset.
	 */
	private float ratio;
	
	private TextView banjiNameTV;
	private ShortSelectTextView weekdayckTV;
	
	/**
	 * Seven lists indexed by Calendar day-of-week minus 1, so index 0 is Calendar.SUNDAY (1) and
	 * index 6 is Calendar.SATURDAY (7). Each entry is one period.
	 */
	private List<List<String[]>> courseInfo;
	
	private LinearLayout courseInfoLayout;
	
	private LinearLayout waitingLL;
	private LinearLayout showLayout;
	private ProgressBar waitingPB;
	private TextView refreshTV;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.courseinfo);
		ratio = getIntent().getFloatExtra("ratio", 1.0f);
		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("课程表");
		headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout) findViewById(R.id.showLayout);
		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				queryCourseInfo();
			}
		});
		//{时间,课程名称,老师姓名,老师id}
		courseInfo = new ArrayList<List<String[]>>();
		// All seven lists must exist before the reply arrives, because both the parser and
		// initCourseInfoView index them directly with get.
		courseInfo.add(new ArrayList<String[]>());
		courseInfo.add(new ArrayList<String[]>());
		courseInfo.add(new ArrayList<String[]>());
		courseInfo.add(new ArrayList<String[]>());
		courseInfo.add(new ArrayList<String[]>());
		courseInfo.add(new ArrayList<String[]>());
		courseInfo.add(new ArrayList<String[]>());
		
		courseInfoLayout = (LinearLayout) findViewById(R.id.courseInfoLayout);
		
		banjiNameTV = (TextView) findViewById(R.id.banjiName);
		weekdayckTV = (ShortSelectTextView) findViewById(R.id.weekdayck);
		weekdayckTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WeekdayChooseMenu menu = new WeekdayChooseMenu(CourseInfoActivity.this) {
					@Override
					public void onPosClick(int pos) {
						// Each menu position maps to a label and the matching Calendar constant.
						// The view is rebuilt from data already parsed, with no new request.
						if(WeekdayChooseMenu.POS_WD1 == pos){
							weekdayckTV.setText("周一");initCourseInfoView(Calendar.MONDAY);
						} else if(WeekdayChooseMenu.POS_WD2 == pos){
							weekdayckTV.setText("周二");initCourseInfoView(Calendar.TUESDAY);
						} else if(WeekdayChooseMenu.POS_WD3 == pos){
							weekdayckTV.setText("周三");initCourseInfoView(Calendar.WEDNESDAY);
						} else if(WeekdayChooseMenu.POS_WD4 == pos){
							weekdayckTV.setText("周四");initCourseInfoView(Calendar.THURSDAY);
						} else if(WeekdayChooseMenu.POS_WD5 == pos){
							weekdayckTV.setText("周五");initCourseInfoView(Calendar.FRIDAY);
						} else if(WeekdayChooseMenu.POS_WD6 == pos){
							weekdayckTV.setText("周六");initCourseInfoView(Calendar.SATURDAY);
						} else if(WeekdayChooseMenu.POS_WD7 == pos){
							weekdayckTV.setText("周日");initCourseInfoView(Calendar.SUNDAY);
						}
						// The menu closes after any tap, including a position that none of the
						// branches matches.
						dismiss();
					}
				};
				// Anchored to the weekday field and shifted up by 30 scaled pixels; for example,
				// ratio 1.5 gives Math.round(-45.0) = -45.
				menu.show(findViewById(R.id.weekdayck), Math.round(-30*ratio));
			}
		});
		
		// Loads the timetable as soon as the screen opens.
		queryCourseInfo();
	}
	
	private void queryCourseInfo(){
		// Enters the loading state before the request: the progress bar is shown, and the results
		// and retry text are hidden.
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		Map<String,String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "getCourses");
		GKHttp gkhttp = new GKHttp(this);
		gkhttp.requestReJSONObjectAsync("https://www.parent-portal.example/app/parent/parent.app", false, 0, paramsMap, new AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				// No JSON was returned, so the retry text is reset, dropping any server message
				// left from an earlier failure.
				if(result == null){
					refreshTV.setText("点击屏幕　重新加载");
					waitingPB.setVisibility(View.GONE);
					refreshTV.setVisibility(View.VISIBLE);
				} else if(HttpReturnJsonUtil.isSuccess(result)){
					waitingLL.setVisibility(View.GONE);
					try {
						banjiNameTV.setText(result.getString("banjiname"));
						Calendar c = Calendar.getInstance();
						// Today's Calendar.DAY_OF_WEEK both labels the weekday field and picks the
						// first list shown.
						int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
						weekdayckTV.setText(getDayOfWeekString(dayOfWeek));
						JSONArray ja = result.getJSONArray("courses");
						Log.i("courses===", ja+"");
						int l = ja.length();
						// Each array element is one period holding all seven days. Its dayN,
						// dayNtname and dayNtid fields go to list N-1 together with the shared
						// time, so day1 is stored at index 0, the slot read for Calendar.SUNDAY.
						for(int i=0;i<l;i++){
							JSONObject jo = ja.getJSONObject(i);
							String time = jo.getString("time");
							String day1course = jo.getString("day1");
							String day2course = jo.getString("day2");
							String day3course = jo.getString("day3");
							String day4course = jo.getString("day4");
							String day5course = jo.getString("day5");
							String day6course = jo.getString("day6");
							String day7course = jo.getString("day7");
							String day1tname = jo.getString("day1tname");
							String day2tname = jo.getString("day2tname");
							String day3tname = jo.getString("day3tname");
							String day4tname = jo.getString("day4tname");
							String day5tname = jo.getString("day5tname");
							String day6tname = jo.getString("day6tname");
							String day7tname = jo.getString("day7tname");
							String day1tid = jo.getString("day1tid");
							String day2tid = jo.getString("day2tid");
							String day3tid = jo.getString("day3tid");
							String day4tid = jo.getString("day4tid");
							String day5tid = jo.getString("day5tid");
							String day6tid = jo.getString("day6tid");
							String day7tid = jo.getString("day7tid");
							// The lists are appended to, so the row order and period names follow
							// the order of the reply's array.
							courseInfo.get(0).add(new String[]{time,day1course,day1tname,day1tid});
							courseInfo.get(1).add(new String[]{time,day2course,day2tname,day2tid});
							courseInfo.get(2).add(new String[]{time,day3course,day3tname,day3tid});
							courseInfo.get(3).add(new String[]{time,day4course,day4tname,day4tid});
							courseInfo.get(4).add(new String[]{time,day5course,day5tname,day5tid});
							courseInfo.get(5).add(new String[]{time,day6course,day6tname,day6tid});
							courseInfo.get(6).add(new String[]{time,day7course,day7tname,day7tid});
						}
						// Shows today only after all lists are filled. A JSONException above skips
						// this step, and showLayout stays hidden.
						initCourseInfoView(dayOfWeek);
						showLayout.setVisibility(View.VISIBLE);
					} catch (Exception exp) {}
				} else {
					// Error code 1 carries a server message, which is shown above the retry
					// prompt. Other codes show only the prompt.
					int code = HttpReturnJsonUtil.getErrorCode(result);
					if(code == 1){
						String msg = HttpReturnJsonUtil.getErrorMsgForTxt(result);
						refreshTV.setText(msg+"\n\n\n点击屏幕　重新加载");
					} else {
						refreshTV.setText("点击屏幕　重新加载");
					}
					waitingPB.setVisibility(View.GONE);
					refreshTV.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Maps a Calendar day constant to its label; any other value gives an empty string.
	 */
	private String getDayOfWeekString(int dayOfWeek){
		String dowString = "";
		if(dayOfWeek == Calendar.MONDAY){
			dowString = "周一";
		} else if(dayOfWeek == Calendar.TUESDAY){
			dowString = "周二";
		} else if(dayOfWeek == Calendar.WEDNESDAY){
			dowString = "周三";
		} else if(dayOfWeek == Calendar.THURSDAY){
			dowString = "周四";
		} else if(dayOfWeek == Calendar.FRIDAY){
			dowString = "周五";
		} else if(dayOfWeek == Calendar.SATURDAY){
			dowString = "周六";
		} else if(dayOfWeek == Calendar.SUNDAY){
			dowString = "周日";
		}
		return dowString;
	}
	
	private void initCourseInfoView(int dayOfWeek){
		// dayOfWeek must be a Calendar day constant from 1 to 7. For example, Calendar.MONDAY (2)
		// reads index 1, which holds the day2 fields.
		List<String[]> dayCourseInfo = courseInfo.get(dayOfWeek-1);
		// Old rows are cleared, so switching days replaces the list instead of adding to it.
		courseInfoLayout.removeAllViews();
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		int l = dayCourseInfo.size();
		for(int i=0;i<l;i++){
			// Declared final so the click listener below can read this row's fields.
			final String[] ss =  dayCourseInfo.get(i);
			LinearLayout itemView = (LinearLayout)layoutInflater.inflate(R.layout.courseinfo_item, null);
			((TextView) itemView.findViewById(R.id.name)).setText(PART_NAMES[i]);
			((TextView) itemView.findViewById(R.id.time)).setText(ss[0]);
			((TextView) itemView.findViewById(R.id.courseName)).setText(ss[1]);
			((TextView) itemView.findViewById(R.id.teacherName)).setText(ss[2]);
			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(TAG, ss[1] +"====" +ss[3]);
					// A course of "无" marks an empty period and gets a toast. Otherwise, an empty
					// teacher id gets a different toast, and a row with both a course and a
					// teacher id does nothing on click.
					if(("无").equals(ss[1])){
						showShortToast("未安排课程！");
					}else if (("").equals(ss[3])) {
						showShortToast("该课程没有安排任课老师！");
					}
				}
			});
			courseInfoLayout.addView(itemView);
		}
	}
	
}
