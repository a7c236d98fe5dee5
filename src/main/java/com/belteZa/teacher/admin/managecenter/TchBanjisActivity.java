/*
 * Shows a searchable list of banji entries loaded from the teacher.app endpoint, opens the add or
 * edit screens, and deletes an entry through a long-press menu. queryBanjis fills
 * originalValueList, search copies the entries matching searchValue into searchValueList, and
 * initBanjisChoose rebuilds chooseLayout's rows from that filtered list. A delete removes the same
 * id from the rows and from both lists in place rather than reloading. Coming back from a started
 * screen with RESULT_CODE_REFRESH triggers a full reload.
 */
package com.belteZa.teacher.admin.managecenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.teacher.widget.TchMsgPressPopMenu;
import com.belteZa.util.HttpReturnJsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TchBanjisActivity extends WaitDialogActivity {
	
	
	/**
	 * Result code that onActivityResult treats as a reload request; any other result code leaves
	 * the list as it is.
	 */
	public static int RESULT_CODE_REFRESH = 101;
	
	private LinearLayout waitingLL;
	private LinearLayout showLayout;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	
	private EditText searchET;
	/**
	 * Starts empty so the first load shows every entry; only the search button changes it, so
	 * later reloads keep the last filter.
	 */
	private String searchValue = "";
	private LinearLayout chooseLayout;
	
	/**
	 * Long-press menu, created on the first long press and then shared by every row.
	 */
	private TchMsgPressPopMenu menu;
	
	/**
	 * Every entry from the last successful load, each stored as {id, gradeName + name}.
	 */
	private List<String[]> originalValueList = new ArrayList<String[]>();
	/**
	 * Entries of originalValueList that match searchValue, in the same order; chooseLayout holds
	 * one row per entry of this list.
	 */
	private List<String[]> searchValueList = new ArrayList<String[]>();
	
	private ABDApplication app;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_banjis);
		
		((LinearLayout) findViewById(R.id.mainlayout)).setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides the soft keyboard on touch down outside the search field; returning false
				// lets the touch keep going, so scrolling and clicks still work.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		
		((ScrollView) findViewById(R.id.scrolllayout)).setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same keyboard handling for touches that land on the scroll view.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		
		
		app = (ABDApplication)getApplication();
		
		//标题
		final TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("班级信息");
		
		headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		
		//返回
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		//添加按钮
		Button headexist = (Button) findViewById(R.id.headexist);
		headexist.setBackgroundResource(R.drawable.newmsgbutton_o);
		headexist.setVisibility(View.VISIBLE);
		headexist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(TchBanjisActivity.this, TchBanjiAddActivity.class);
				// Request code 1 is shared with the edit screen; onActivityResult ignores it and
				// looks only at the result code.
				startActivityForResult(i, 1);
			}
		});
		
		//等待数据加载
		waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
		//内容
		showLayout = (LinearLayout) findViewById(R.id.showLayout);
		
		//刷新加载
		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The retry text is visible only after a failed load, so tapping it repeats the
				// whole request.
				queryBanjis();
			}
		});
		
		searchET = (EditText) findViewById(R.id.search);
		findViewById(R.id.searchB).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The filter is trimmed and taken only on a button press, not on each keystroke.
				searchValue = searchET.getText().toString().trim();
				search();
			}
		});
		chooseLayout = (LinearLayout) findViewById(R.id.chooseLayout);
		queryBanjis();
	}
	
	
	private void queryBanjis() {
		// Resets to the loading state: waiting area with spinner shown, content and retry text
		// hidden.
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		//请求数据
		Map<String, String> paramsMap = app.getJsonTokenMap(this);
		paramsMap.put("s", "queryBanjis");
		new GKHttp(this).requestReJSONObjectAsync(
				"https://www.school-app.example/app/teacher/teacher.app", false, 0, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>(){
					@Override
					public void onHttpReturn(JSONObject result) {
						// A null result and a non-success reply both leave the waiting area
						// visible but swap the spinner for the retry text.
						if (result == null) {
			    			waitingPB.setVisibility(View.GONE);
			    			refreshTV.setVisibility(View.VISIBLE);
			    		} else if (HttpReturnJsonUtil.isSuccess(result)) {//正确
			    			waitingLL.setVisibility(View.GONE);
	    					try {
	    						JSONArray banjis = result.getJSONArray("banjis");
	    						// Cleared before refilling so a reload replaces the entries
	    						// instead of appending duplicates.
	    						originalValueList.clear();
	    						for(int i=0,l=banjis.length();i<l;i++){
		    						JSONObject banji = banjis.getJSONObject(i);
		    						// The display text joins gradeName and name with no separator,
		    						// e.g. "G2" + "B" gives "G2B"; search matches against this
		    						// joined text.
		    						originalValueList.add(new String[]{ 
		    								banji.getString("id") ,
		    								banji.getString("gradeName") + banji.getString("name")
		    						});
	    						}
	    						// Applies the current filter to the fresh data before the content
	    						// is made visible.
	    						search();
	    						showLayout.setVisibility(View.VISIBLE);
	    					}catch (Exception e) { }
			    		} else {
			    			waitingPB.setVisibility(View.GONE);
			    			refreshTV.setVisibility(View.VISIBLE);
			    		}
					}
		});
	}
	
	
	
	
	private void search() {
		searchValueList.clear();
		for (String[] s : originalValueList) {
			// An empty filter keeps every entry; otherwise a case-sensitive substring test on the
			// display text decides, so "2B" matches "G2B" across the two joined parts.
			if (searchValue.length() < 1) {
				searchValueList.add(s);
				continue;
			}
			if (s[1].contains(searchValue)) {
				searchValueList.add(s);
			}
		}
		initBanjisChoose();
	}
	
	
	
	//初始化选择
	private void initBanjisChoose() {
		// Rows are rebuilt from scratch each time, so the views match searchValueList one to one
		// and in order.
		chooseLayout.removeAllViews();
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		
		for (String[] value : searchValueList) {
			LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.t_common_item, null);
			final String id = value[0];
			final String name = value[1];
			((TextView)itemView.findViewById(R.id.name)).setText(name);
			// The tag holds the id that removeValue compares against to find this row after a
			// delete.
			itemView.setTag(id);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("id", id);
					intent.setClass(TchBanjisActivity.this, TchBanjiEditActivity.class);
					startActivityForResult(intent, 1);
				}
			});
			
			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The menu and its listener are built once with no per-row data, so the row's
					// id is handed over by show(id); choosing option "1" deletes the id given as
					// msgId.
					if (menu == null) {
						final List<String[]> msgTypeList = new ArrayList<String[]>();
						msgTypeList.add(new String[]{"1", "删除该班级"});
						
						menu = new TchMsgPressPopMenu(TchBanjisActivity.this,
								new TchMsgPressPopMenu.OnDataSelectListener() {
									@Override
									public void onDataSelect(String[] selectedData, String msgId) {
										if ("1".equals(selectedData[0])) {
											deleteBanji(msgId);
										}
									}
						}, msgTypeList);
					}
					menu.show(id);
					// Returning true consumes the long press so the row's click handler does not
					// also open the edit screen.
					return true;
				}
			});
			
			chooseLayout.addView(itemView);
		}
	}
	
	private void deleteBanji(final String id) {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "deleteBanji");
		paramsMap.put("id", id);
		
		new GKHttp(this).requestReJSONObjectAsync(
				"https://www.school-app.example/app/teacher/teacher.app", false, 1, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						// On a null or error reply nothing changes locally; the row stays until a
						// later successful delete or reload.
						if (result == null) {
							showShortToast(R.string.toast_http_fail2);
						} else if (HttpReturnJsonUtil.isSuccess(result)) {//正确
							try {
								// Removing locally instead of reloading keeps the current filter
								// and needs no second request.
								removeValue(id);
							}catch (Exception e) { }
						} else {
							showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						}
					}
				});
	}
	
	
	private void removeValue(String id) {
		// Each loop removes only its first match and breaks at once; the bound l is captured
		// before any removal, and the break keeps the index valid after the size shrinks.
		for (int i=0,l=chooseLayout.getChildCount();i<l;i++){
			if (id.equals(chooseLayout.getChildAt(i).getTag())) {
				chooseLayout.removeViewAt(i);
				break;
			}
		}
		for (int i=0,l=originalValueList.size();i<l;i++){
			if (id.equals(originalValueList.get(i)[0])) {
				originalValueList.remove(i);
				break;
			}
		}
		for (int i=0,l=searchValueList.size();i<l;i++){
			if (id.equals(searchValueList.get(i)[0])) {
				searchValueList.remove(i);
				break;
			}
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked; requestCode and data are ignored, so any started screen
		// returning this code causes a reload.
		if (RESULT_CODE_REFRESH == resultCode) {
			queryBanjis();
		}
	}
	
	
	
}
