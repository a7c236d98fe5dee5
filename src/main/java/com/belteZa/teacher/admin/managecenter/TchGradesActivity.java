/*
 * Lists grades from the server and lets the user add, rename or delete them, following the same
 * flow as the course list. onCreate wires the header and retry controls and then calls
 * queryGrades, whose callback rebuilds the rows from the "grades" array through initGradesChoose.
 * The add and edit screens return RESULT_CODE_REFRESH, which makes onActivityResult query the list
 * again. Deleting goes through a shared long-press menu, and on success removeValue takes out only
 * the matching row.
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

public class TchGradesActivity extends WaitDialogActivity {
	/**
	 * 81. TchGradeAddActivity and TchGradeEditActivity both set this code before sending their
	 * request.
	 */
	public static int RESULT_CODE_REFRESH=81;
	private ABDApplication app;

	private LinearLayout waitingLL;
	private LinearLayout showLayout;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	private LinearLayout chooseLayout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_grades);
		app=(ABDApplication) getApplication();
		TextView headtitle=(TextView)findViewById(R.id.headtitle);
		headtitle.setText("年级管理");
		headtitle.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		ImageView headback=(ImageView)findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TchGradesActivity.this.onBackPressed();
			}
		});
		Button headexist=(Button)findViewById(R.id.headexist);
		headexist.setBackgroundResource(R.drawable.newmsgbutton_o);
		headexist.setVisibility(View.VISIBLE);
		headexist.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.setClass(TchGradesActivity.this, TchGradeAddActivity.class);
				// Opened for a result so that the new grade appears once the add screen finishes.
				// Request code 1 is not checked on return.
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
				queryGrades();
			}
		});
		chooseLayout=(LinearLayout)findViewById(R.id.chooseLayout);
		queryGrades();
	}
	/**
	 * Created lazily on the first long press and then shared by all rows. The row id is supplied
	 * to each show call instead of being fixed when the menu is built.
	 */
	private TchMsgPressPopMenu menu;
	
	private void queryGrades(){
		// Reset to the loading state, hiding the list and the retry text while the request is in
		// flight.
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		Map<String, String> paramsMap=app.getJsonTokenMap(this);
		paramsMap.put("s", "queryGrades");
		new GKHttp(TchGradesActivity.this).requestReJSONObjectAsync("https://www.school-portal.example/app/teacher/teacher.app", false, 0, paramsMap, new AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				// Null and non-success results are handled the same way: the spinner stops and the
				// retry text appears, and tapping it runs queryGrades again.
				if (result == null) {
					waitingPB.setVisibility(View.GONE);
					refreshTV.setVisibility(View.VISIBLE);
				} else if (HttpReturnJsonUtil.isSuccess(result)) {
					waitingLL.setVisibility(View.GONE);
					try {
						JSONArray grades = result.getJSONArray("grades");
						initGradesChoose(grades);
						// Reached only if every row was built. If parsing throws, the catch
						// returns and the list stays hidden.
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
	 * Clears chooseLayout and inflates one row per entry in server order, so calling it again
	 * replaces the rows rather than adding to them. Zero entries leave the list empty. A missing
	 * id or name throws JSONException and ends the loop.
	 */
	private void initGradesChoose(JSONArray grades) throws JSONException{
		chooseLayout.removeAllViews();
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		final int l=grades.length();
    	for(int i=0;i<l;i++){
    		final JSONObject grade=grades.getJSONObject(i);
			LinearLayout itemView=(LinearLayout)layoutInflater.inflate(R.layout.t_common_item, null);
			final String id=grade.getString("id");
			final String name=grade.getString("name");
			((TextView)itemView.findViewById(R.id.name)).setText(name);
			// removeValue finds this row again by comparing the tag with a deleted id.
			itemView.setTag(id);
			itemView.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("id", id);
					intent.putExtra("name", name);
					intent.setClass(TchGradesActivity.this,
							TchGradeEditActivity.class);
					startActivityForResult(intent, 1);
				}
			});
			itemView.setOnLongClickListener(new OnLongClickListener() {				
				@Override
				public boolean onLongClick(View v) {
					if (menu == null) {
						List<String[]> msgTypeList = new ArrayList<String[]>();
						msgTypeList.add(new String[] { "1", "删除该年级" });
						menu = new TchMsgPressPopMenu(TchGradesActivity.this,
								new OnDataSelectListener() {
									@Override
									public void onDataSelect(
											String[] selectedData, String msgId) {
										if ("1".equals(selectedData[0])) {
											deleteGrade(msgId);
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
	 * A successful delete removes the row in place without a new query. Failures only show a
	 * toast, either the generic one for a null result or the server's message, and the row
	 * remains.
	 */
	private void deleteGrade(final String id){
		Map<String, String> paramsMap=((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "deleteGrade");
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
	 * Walks the rows in order and removes the first one whose tag equals id. With tags "1", "2"
	 * and "5" and id "5", index 2 goes. Breaking right away avoids indexing with the old count
	 * after the removal. No match leaves the list unchanged.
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
		// Only the refresh code triggers a reload; the request code is not checked.
		if(RESULT_CODE_REFRESH==resultCode){
			queryGrades();
		}
	}
}
