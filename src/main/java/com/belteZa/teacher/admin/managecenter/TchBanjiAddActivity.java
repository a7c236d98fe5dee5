/*
 * Creates a class record. On start it fetches the selectable courses, teachers and grades from the
 * server and shows a waiting panel until they arrive. It then binds the grade, year and
 * head-teacher pickers and a list of course/teacher rows that can grow and shrink. Picker choices
 * are held in fields that addBanji reads when the user submits. addBanji checks the fields, adds
 * them and the rows to the token parameter map, and posts it. It stops at the grade check until a
 * grade has been picked, and the grade picker only exists after initBanjiInfo has run, so the name
 * field is never read before it is looked up.
 */
package com.belteZa.teacher.admin.managecenter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.GKHttp.AsyncCallBack;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.teacher.widget.TchBanjiListBoxDialog;
import com.belteZa.teacher.widget.TchBanjiListBoxDialog.OnDataSelectListener;
import com.belteZa.teacher.widget.TchContactSelectDateView;
import com.belteZa.teacher.widget.TchContactSelectTextView;
import com.belteZa.teacher.widget.TchShortItemListBox;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.time.YearPickerDialog;
import com.belteZa.widget.time.YearPickerDialog.DateTimeChosenListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data fetched for the form lives only in the lists captured by initBanjiInfo's listeners, not in
 * fields.
 */
public class TchBanjiAddActivity extends WaitDialogActivity{
	private ScrollView scrolllayout;
	private LinearLayout waitingLL,showLayout;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	
	private EditText name;
	private TchBanjiListBoxDialog gradePickerDialog;
	private TchContactSelectTextView grade;
	private TchContactSelectTextView leaderTeacher;
	private TchBanjiListBoxDialog leaderTeacherPickerDialog;
	/**
	 * Id of the chosen head teacher, taken from element 0 of the picked row; it stays null until
	 * the picker reports a choice.
	 */
	private String leaderTeacherValue = null;

	private LinearLayout courseLayout;
	
	private ABDApplication app;
	
	/**
	 * Id of the chosen grade; a null or empty value makes addBanji refuse to submit.
	 */
	private String gradeValue = null;
	private TchContactSelectDateView yearL;
	private YearPickerDialog yearPickerDialog;
	/**
	 * Stays null until a year is picked; addBanji then refuses to submit, and the picker opens at
	 * the current year.
	 */
	private Integer mYear = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_banjiadd);
		LinearLayout mainlayout = ((LinearLayout)findViewById(R.id.mainlayout));
		// Any press on the page hides the soft keyboard; returning false lets the touch go on to
		// the views below.
		mainlayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		scrolllayout = (ScrollView)findViewById(R.id.scrolllayout);
		// Does the same for presses inside the scrolling area.
		scrolllayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		app = (ABDApplication)getApplication();
		
        TextView headtitle = (TextView)findViewById(R.id.headtitle);
        headtitle.setText("班级信息");
        headtitle.setGravity(Gravity.LEFT|Gravity.CENTER);
        
        ImageView headback = (ImageView)findViewById(R.id.headback);
        headback.setVisibility(View.VISIBLE);
        headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        
        waitingLL = (LinearLayout)findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout)findViewById(R.id.showLayout);
		refreshTV = (TextView)findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar)findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕　重新加载");
		// Shown only after a failed or unsuccessful load, so a tap simply repeats the whole query.
		refreshTV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				queryBanjiInfoForAdd();
			}
		});
		findViewById(R.id.submit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addBanji();
			}
		});
		//查询添加班级所需信息
		queryBanjiInfoForAdd();
	}
	
	/**
	 * Starts by putting the screen back into the spinner state, so a retry looks the same as the
	 * first load.
	 */
	private void queryBanjiInfoForAdd(){
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		Map<String, String> paramsMap = app.getJsonTokenMap(this);
		paramsMap.put("s", "queryBanjiInfoForAdd");
		GKHttp gkHttp = new GKHttp(this);
		gkHttp.requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app", false, 0, paramsMap,new AsyncCallBack<JSONObject>(){
			@Override
			public void onHttpReturn(JSONObject result) {
				// A null result means no usable response came back; the spinner is swapped for the
				// retry text.
				if(result==null){
					waitingPB.setVisibility(View.GONE);
					refreshTV.setVisibility(View.VISIBLE);
				}else{
					if(HttpReturnJsonUtil.isSuccess(result)){
						waitingLL.setVisibility(View.GONE);
						
						try {
							initBanjiInfo(result);
							
							showLayout.setVisibility(View.VISIBLE);
						} catch (Exception e) {
						}
					}else{
						waitingPB.setVisibility(View.GONE);
						refreshTV.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
	
	/**
	 * Turns each of the three JSON arrays into a list of {id, name} pairs. For example,
	 * {"id":"7","gradeName":"G1"} becomes ["7","G1"]. A missing key throws JSONException, which is
	 * passed up to the caller.
	 */
	private void initBanjiInfo(JSONObject result) throws JSONException{
		final List<String[]> courseList = new ArrayList<String[]>();
		JSONArray coursesJa = result.getJSONArray("courses");
		for(int i=0,l=coursesJa.length();i<l;i++){
			JSONObject courseJo = coursesJa.getJSONObject(i);
			courseList.add(new String[]{courseJo.getString("id"),courseJo.getString("courseName")});
		}
		final List<String[]> teacherList = new ArrayList<String[]>();
		JSONArray teachersJa = result.getJSONArray("teachers");
		for(int i=0,l=teachersJa.length();i<l;i++){
			JSONObject teacherJo = teachersJa.getJSONObject(i);
			teacherList.add(new String[]{teacherJo.getString("id"),teacherJo.getString("teacherName")});
		}
		
		final List<String[]> gradeList = new ArrayList<String[]>();
		JSONArray gradesJa = result.getJSONArray("grades");
		for(int i=0,l=gradesJa.length();i<l;i++){
			JSONObject gradeJo = gradesJa.getJSONObject(i);
			gradeList.add(new String[]{gradeJo.getString("id"),gradeJo.getString("gradeName")});
		}
		
		grade = (TchContactSelectTextView)findViewById(R.id.grade);
		grade.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With an empty grade list, a toast is shown and no dialog is opened.
				if(gradeList.size() == 0){
					showShortToast("没有可供选择的年级");
					return;
				}
				// The dialog is built once and reused; later taps only hand it the list again. A
				// pick shows element 1 and stores element 0 as gradeValue.
				if(gradePickerDialog == null){
					gradePickerDialog = new TchBanjiListBoxDialog(TchBanjiAddActivity.this, new OnDataSelectListener() {
						@Override
						public void onDataSelect(String[] data) {
							grade.setText(data[1]);
							gradeValue = data[0];
						}
					},gradeList);
				}else{
					gradePickerDialog.setTextList(gradeList);
				}
				gradePickerDialog.show();
			}
		});
		name = (EditText)findViewById(R.id.name);
		yearL = (TchContactSelectDateView)findViewById(R.id.year);
		yearL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(yearPickerDialog == null){
					yearPickerDialog = new YearPickerDialog(TchBanjiAddActivity.this, new DateTimeChosenListener() {
						@Override
						public void onDateTimeChosen(int year, int month, int day, int hour, int minute) {
							mYear = year;
							yearL.setText(mYear+"年");
						}
					});
				}
				// Reopening the picker starts at the year chosen last time, or at the current
				// calendar year if none has been chosen yet.
				int showYear;
				if(mYear == null){
					//取现在年份
					showYear = Calendar.getInstance().get(Calendar.YEAR);
				}else{
					showYear = mYear;
				}
				// Only the year argument matters here, because the chosen-listener keeps just the
				// year.
				yearPickerDialog.updateDateTime(showYear, 2, 3, 4, 5);
				yearPickerDialog.show();
			}
		});
		leaderTeacher = (TchContactSelectTextView)findViewById(R.id.leaderTeacher);
		leaderTeacher.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Works like the grade picker, but fills leaderTeacherValue from the teacher list.
				if(teacherList.size() == 0){
					showShortToast("没有可供选择的老师");
					return;
				}
				if(leaderTeacherPickerDialog == null){
					leaderTeacherPickerDialog = new TchBanjiListBoxDialog(TchBanjiAddActivity.this, new OnDataSelectListener() {
						@Override
						public void onDataSelect(String[] data) {
							leaderTeacher.setText(data[1]);
							leaderTeacherValue = data[0];
						}
					},teacherList);
				}else{
					leaderTeacherPickerDialog.setTextList(teacherList);
				}
				leaderTeacherPickerDialog.show();
			}
		});
		courseLayout = (LinearLayout)findViewById(R.id.courseLayout);
		// Each tap adds a new row whose course and teacher choosers use the fetched lists and
		// start from the default ("", "0"). The row's delete button removes that row only.
		findViewById(R.id.tAdd).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final LinearLayout layout = (LinearLayout)LayoutInflater.from(TchBanjiAddActivity.this).inflate(R.layout.t_banji_courseteacher_item, null);
				TchShortItemListBox courseChoose = (TchShortItemListBox)layout.findViewById(R.id.courseChoose);
				courseChoose.setNullMsg("没有可供选择的科目");
				courseChoose.setAdapterList(courseList);
				courseChoose.initDefault("", "0");
				
				TchShortItemListBox teacherChoose = (TchShortItemListBox)layout.findViewById(R.id.teacherChoose);
				teacherChoose.setNullMsg("没有可供选择的老师");
				teacherChoose.setAdapterList(teacherList);
				teacherChoose.initDefault("", "0");
				
				layout.findViewById(R.id.delete).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						courseLayout.removeView(layout);
					}
				});
				courseLayout.addView(layout);
				
				(new Handler()).post(new Runnable() {
					@Override
					public void run() {
						scrolllayout.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
		});
	}

	/**
	 * Checks run in order (grade, name, year, head teacher), and the first one that fails shows
	 * its toast and stops before any request is sent.
	 */
	private void addBanji(){
		if(gradeValue == null || gradeValue.length() < 1){
			showShortToast("请选择年级");
			return;
		}
		String nameS = name.getText().toString().trim();
		if(nameS.length() < 1){
			showShortToast("请输入班级名称");
			return;
		}
		if(mYear == null){
			showShortToast("请选择入学年份");
			return;
		}
		if(leaderTeacherValue == null || leaderTeacherValue.length() < 1){
			showShortToast("请选择班主任");
			return;
		}
		// The refresh result is set before the request is made, so the calling screen gets it even
		// if the user backs out after a failed submit.
		this.setResult(TchBanjisActivity.RESULT_CODE_REFRESH);
		Map<String, String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "addBanji");
		paramsMap.put("name", nameS);
		paramsMap.put("gradeId", gradeValue);
		paramsMap.put("ruXueNianFen", ""+mYear);
		paramsMap.put("leaderTeacherId", leaderTeacherValue);
		// Each row, in on-screen order, becomes one {"courseId", "teacherId"} object from its two
		// choosers. With no rows, the courseTeachers parameter is left out entirely.
		int l = courseLayout.getChildCount();
		if(l > 0){
			try {
				JSONArray ja = new JSONArray();
				for(int i=0;i<l;i++){
					View childView = courseLayout.getChildAt(i);
					JSONObject jo = new JSONObject();
					jo.put("courseId",((TchShortItemListBox)childView.findViewById(R.id.courseChoose)).getSelectedValue());
					jo.put("teacherId",((TchShortItemListBox)childView.findViewById(R.id.teacherChoose)).getSelectedValue());
					ja.put(jo);
				}
				paramsMap.put("courseTeachers", ja.toString());
			} catch (Exception e) {
			}
		}
		GKHttp gkHttp = new GKHttp(this);
		gkHttp.requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app", false, 1, paramsMap,new AsyncCallBack<JSONObject>(){
			@Override
			public void onHttpReturn(JSONObject result) {
				// A null result keeps the form open with a generic failure toast so the user can
				// submit again. Success closes the screen, and any other reply shows the server's
				// error message.
				if(result==null){
					showShortToast(R.string.toast_http_fail2);
				}else{
					if(HttpReturnJsonUtil.isSuccess(result)){
						showShortToast("班级添加成功");
						finish();
					}else{
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			}
		});
	}

}
