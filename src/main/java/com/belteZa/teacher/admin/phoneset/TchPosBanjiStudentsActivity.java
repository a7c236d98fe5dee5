/*
 * Lists the students of one class with their parent's name and phone and whether a device is
 * bound. A student with a bound device opens the position map. queryBanjiStudents switches the
 * screen between its loading, retry and content states around one request, and
 * initBanjiStudentChoose builds a row for each student from the reply.
 */
package com.belteZa.teacher.admin.phoneset;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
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

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TchPosBanjiStudentsActivity extends WaitDialogActivity {
	
	private ABDApplication app;
	private LinearLayout chooseLayout, waitingLL, showLayout;
	private ProgressBar waitingPB;
	private TextView refreshTV;
	/**
	 * The class id comes from the banjiId extra that the class list screen sets, and it is sent
	 * unchanged as the request parameter.
	 */
	private String banjiId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.t_pos_banji_students);
		app = (ABDApplication)getApplication();
		
		TextView headtitle = (TextView)this.findViewById(R.id.headtitle);
		headtitle.setText("学生位置查看");
		headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		ImageView headback = (ImageView)this.findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		banjiId = this.getIntent().getStringExtra("banjiId");
		
		waitingLL = (LinearLayout)this.findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout)this.findViewById(R.id.showLayout);
		refreshTV = (TextView)this.findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar)this.findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕　重新加载");
		// The failure text is the retry control: tapping it runs the same query again from the
		// loading state.
		refreshTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				queryBanjiStudents();
			}
		});
		
		chooseLayout = (LinearLayout)this.findViewById(R.id.chooseLayout);
		
		queryBanjiStudents();
	}
	
	/**
	 * Each call resets to the spinner first, so a retry looks the same as the first load. A null
	 * reply or a failed reply hides the spinner and shows the retry text inside the still-visible
	 * waiting layout.
	 */
	private void queryBanjiStudents(){
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		
		Map<String,String> paramsMap = app.getJsonTokenMap(this);
		paramsMap.put("s", "queryStudentsByBanji");
		paramsMap.put("banjiId", banjiId);
		GKHttp http = new GKHttp(this);
		
		http.requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app", false, 0, paramsMap,
				new AsyncCallBack<JSONObject>() {

					@Override
					public void onHttpReturn(JSONObject result) {
						if(result==null){
							waitingPB.setVisibility(View.GONE);
							refreshTV.setVisibility(View.VISIBLE);
						}else{
							if(HttpReturnJsonUtil.isSuccess(result)){
								waitingLL.setVisibility(View.GONE);
								// showLayout becomes visible only after every row is built, so a
								// parse error partway through leaves it hidden.
								try {
									JSONArray students = result.getJSONArray("students");
									initBanjiStudentChoose(students);
									showLayout.setVisibility(View.VISIBLE);
								}catch(Exception e){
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
	 * Clears the old rows before adding new ones so a reload does not duplicate them. The count is
	 * the full array length, including students without a device.
	 */
	private void initBanjiStudentChoose(JSONArray students)throws JSONException{
		chooseLayout.removeAllViews();
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		
		int l = students.length();
		TextView count = (TextView)this.findViewById(R.id.count);
		count.setText("班级学生"+l+"人");
		
		for(int i=0; i<l; i++){
			final JSONObject student = students.getJSONObject(i);
			@SuppressLint("InflateParams")
			LinearLayout itemView = (LinearLayout)layoutInflater.inflate(R.layout.t_pos_banji_students_item, null);

			final String id = student.getString("id");
			String name = student.getString("parentName");
			
			((TextView)itemView.findViewById(R.id.name)).setText(name);
			((TextView)itemView.findViewById(R.id.phone)).setText(student.getString("parentPhone"));
			// Only a student with hasTerminal true opens the map with their studentId; the other
			// rows show a toast instead.
			if(student.getBoolean("hasTerminal")){
				((TextView)itemView.findViewById(R.id.status)).setText("已绑设备");
				((TextView)itemView.findViewById(R.id.status)).setTextColor(getResources().getColor(R.color.title_color));
				itemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("studentId", id);
						intent.setClass(TchPosBanjiStudentsActivity.this, TchPositionMapActivity.class);
						startActivity(intent);
					}
				});
			}else{
				((TextView)itemView.findViewById(R.id.status)).setText("未绑设备");
				itemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showShortToast("该学生还未绑定设备");
					}
				});
			}
			
			chooseLayout.addView(itemView);
		}
	}
}
