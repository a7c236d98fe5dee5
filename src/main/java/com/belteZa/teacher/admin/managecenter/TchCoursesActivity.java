/*
 * Shows the server's course list as tappable rows and lets the user add, edit or delete entries.
 * onCreate wires the header and retry controls and then calls queryCourses, whose callback either
 * hands the "courses" array to initCoursesChoose or shows the retry text. The add and edit screens
 * are opened for a result, and onActivityResult reloads the whole list only on
 * RESULT_CODE_REFRESH. A long-press menu shared by all rows leads to deleteCourse, which on
 * success drops just the matching row through removeValue.
 */
package com.belteZa.teacher.admin.managecenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.GKHttp.AsyncCallBack;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.teacher.widget.TchMsgPressPopMenu;
import com.belteZa.teacher.widget.TchMsgPressPopMenu.OnDataSelectListener;
import com.belteZa.util.HttpReturnJsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TchCoursesActivity extends WaitDialogActivity {
    /**
     * A child screen must return this result code for onActivityResult to reload the list. It is
     * 71 here, while TchGradesActivity uses 81.
     */
    public static int RESULT_CODE_REFRESH=71;
	private ABDApplication app;

	private LinearLayout waitingLL;
	private LinearLayout showLayout;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	private LinearLayout chooseLayout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_courses);
		app=(ABDApplication) getApplication();
		TextView headtitle=(TextView)findViewById(R.id.headtitle);
		headtitle.setText("课程设置");
		headtitle.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		ImageView headback=(ImageView)findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TchCoursesActivity.this.onBackPressed();
			}
		});
		Button headexist=(Button)findViewById(R.id.headexist);
		headexist.setBackgroundResource(R.drawable.newmsgbutton_o);
		headexist.setVisibility(View.VISIBLE);
		headexist.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.setClass(TchCoursesActivity.this, TchCourseAddActivity.class);
				// Request code 1 is also used for the row click below. onActivityResult ignores it
				// and looks only at the result code.
				startActivityForResult(i, 1);
			}
		});
		waitingLL=(LinearLayout)findViewById(R.id.waitingLayout);
		showLayout=(LinearLayout)findViewById(R.id.showLayout);
		refreshTV=(TextView)findViewById(R.id.waitingFailText);
		waitingPB=(ProgressBar)findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				queryCourses();
			}
		});
		chooseLayout=(LinearLayout)findViewById(R.id.chooseLayout);
		queryCourses();		
	}

	/**
	 * Built on the first long press and reused for every row after that. Each press passes its own
	 * row id to show.
	 */
	private TchMsgPressPopMenu menu;
	private void queryCourses(){
		// Back to the loading state first, so a retry hides the earlier failure text and any list
		// that was already shown while the request runs.
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		Map<String, String> paramsMap=app.getJsonTokenMap(this);
		paramsMap.put("s", "queryCourses");
		new GKHttp(TchCoursesActivity.this).requestReJSONObjectAsync("https://www.school-portal.example/app/teacher/teacher.app", false, 0, paramsMap, new AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				// On a null result the spinner stops and the tap-to-retry text appears inside
				// waitingLL, which stays visible. A non-success result below does the same.
				if (result == null) {
					waitingPB.setVisibility(View.GONE);
					refreshTV.setVisibility(View.VISIBLE);
				} else if (HttpReturnJsonUtil.isSuccess(result)) {
					waitingLL.setVisibility(View.GONE);
					try {
						JSONArray courses = result.getJSONArray("courses");
						initCoursesChoose(courses);
						// Runs only after every row was built. A JSONException raised while
						// building is caught below, so showLayout stays hidden.
						showLayout.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						return;
					}
				} else {
					waitingPB.setVisibility(View.GONE);
					refreshTV.setVisibility(View.VISIBLE);
				}
			}
		});			
	}
	
	/**
	 * Rebuilds chooseLayout from scratch with one inflated row per array entry, in server order.
	 * removeAllViews comes first so that a reload does not duplicate rows. An empty array gives an
	 * empty list. A missing entry, id or name throws JSONException out of the loop.
	 */
	private void initCoursesChoose(JSONArray courses) throws JSONException{
		chooseLayout.removeAllViews();
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		final int l=courses.length();
    	for(int i=0;i<l;i++){
    		final JSONObject course=courses.getJSONObject(i);
			LinearLayout itemView=(LinearLayout)layoutInflater.inflate(R.layout.t_common_item, null);
			final String id=course.getString("id");
			final String name=course.getString("name");
			((TextView)itemView.findViewById(R.id.name)).setText(name);
			itemView.setTag(id);
			itemView.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("id", id);
					intent.putExtra("name", name);
					intent.setClass(TchCoursesActivity.this,
							TchCourseEditActivity.class);
					startActivityForResult(intent, 1);
				}
			});
			itemView.setOnLongClickListener(new OnLongClickListener() {				
				@Override
				public boolean onLongClick(View v) {
					if (menu == null) {
						List<String[]> msgTypeList = new ArrayList<String[]>();
						msgTypeList.add(new String[] { "1", "删除该课程" });
						menu = new TchMsgPressPopMenu(TchCoursesActivity.this,
								new OnDataSelectListener() {
									@Override
									public void onDataSelect(
											String[] selectedData, String msgId) {
										if ("1".equals(selectedData[0])) {
											deleteCourse(msgId);
										}
									}
								}, msgTypeList);
					}
					menu.show(id);
					return true;
				}
			});
			chooseLayout.addView(itemView);
    	}		
	}
	
	/**
	 * On success the row is removed locally instead of querying again. A null result shows a
	 * generic failure toast and a rejected request shows the server's error text; in both cases
	 * the row stays.
	 */
	private void deleteCourse(final String id){
		Map<String, String> paramsMap=((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "deleteCourse");
		paramsMap.put("id", id);
		new GKHttp(this).requestReJSONObjectAsync("https://www.school-portal.example/app/teacher/teacher.app", false, 1, paramsMap, new AsyncCallBack<JSONObject>() {		
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result==null){
					showShortToast(R.string.toast_http_fail2);
				}else if(HttpReturnJsonUtil.isSuccess(result)){
					try {
						removeValue(id);
					} catch (Exception e) {
						return;
					}
				}else{
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}				
			}
		});	
	}
	
	/**
	 * Linear scan that compares each row's tag, set to the course id in initCoursesChoose, with id
	 * using equals. For rows tagged "3", "7" and "9" and id "7", index 1 is removed. The break
	 * matters: after a removal the child count drops but l does not, so going on could read past
	 * the end. Only the first match is removed, and an unknown id changes nothing.
	 */
	private void removeValue(String id){
		int l=chooseLayout.getChildCount();
		for(int i=0;i<l;i++){
			if(id.equals(chooseLayout.getChildAt(i).getTag())){
				chooseLayout.removeViewAt(i);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code, such as RESULT_CANCELED from a screen that set none, leaves the
		// current list as it is.
		if(RESULT_CODE_REFRESH==resultCode){
			queryCourses();
		}
	}
}
