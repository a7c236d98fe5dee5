/*
 * Loads every class for the teacher and lists them, and tapping a class opens its student position
 * list with that class id. queryBanjis handles the loading and retry states around one request and
 * turns the reply into {id, name} pairs. initBanjiChoose turns those pairs into clickable rows.
 * Back presses go to the parent activity that hosts this screen.
 */
package com.belteZa.teacher.admin.phoneset;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.GKHttp.AsyncCallBack;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.teacher.admin.phoneset.TchAdminStuManageTabActivity.TabOnActivityResultListener;
import com.belteZa.util.HttpReturnJsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TchPosBanjisActivity extends WaitDialogActivity implements TabOnActivityResultListener{

	private LinearLayout chooseLayout, waitingLL, showLayout;
	private ProgressBar waitingPB;
	private TextView refreshTV;
	private ABDApplication app;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.t_pos_banjis);
		app = (ABDApplication)getApplication();
		
		waitingLL = (LinearLayout)this.findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout)this.findViewById(R.id.showLayout);
		refreshTV = (TextView)this.findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar)this.findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				queryBanjis();
			}
		});
		
		chooseLayout = (LinearLayout)this.findViewById(R.id.chooseLayout);
		
		queryBanjis();
	}
	
	/**
	 * Same pattern as the student list: show the spinner, post queryAllBanji, then either show the
	 * list or hide the spinner and offer the retry text on a null or failed reply.
	 */
	private void queryBanjis(){
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		
		Map<String,String> paramsMap = app.getJsonTokenMap(this);
		paramsMap.put("s", "queryAllBanji");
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
								try {
									// All pairs are parsed before any view is built, so a class
									// missing its id or name leaves the list unbuilt and
									// showLayout hidden.
									List<String[]> banjiList = new ArrayList<String[]>();
									JSONArray banjis = result.getJSONArray("banjis");
									int l = banjis.length();
									for(int i=0; i<l; i++){
										JSONObject banji = banjis.getJSONObject(i);
										banjiList.add(new String[]{banji.getString("id"),banji.getString("name")});
									}
									
									initBanjiChoose(banjiList);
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
	 * Clears old rows first so a retry does not duplicate them; each row carries its own class id
	 * into the intent as banjiId.
	 */
	private void initBanjiChoose(List<String[]> banjiList){
		chooseLayout.removeAllViews();
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		for(String[] s: banjiList){
			@SuppressLint("InflateParams")
			LinearLayout itemView = (LinearLayout)layoutInflater.inflate(R.layout.t_common_item, null);

			final String id = s[0];
			String banjiName = s[1];
			((TextView)itemView.findViewById(R.id.name)).setText(banjiName);
			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("banjiId", id);
					intent.setClass(TchPosBanjisActivity.this, TchPosBanjiStudentsActivity.class);
					startActivity(intent);
				}
			});
			chooseLayout.addView(itemView);
		}
	}
	
	/**
	 * Back is passed to the parent activity rather than closing this screen on its own.
	 */
	@Override
	public void onBackPressed() {
		this.getParent().onBackPressed();
	}

	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
