/*
 * Shows the teachers fetched from the server in a list, filters them by a search text, and lets
 * the user open, add or delete entries. queryTeachers fills originalValueList with {id, name,
 * mobile} arrays. search copies the matching ones into searchValueList, and initTeachersChoose
 * inflates one row per match into chooseLayout, tagging each row with its id. A long press opens a
 * shared menu whose delete choice calls deleteTeacher, which on success lets removeValue drop that
 * id from the rows and from both lists. Coming back from the add or edit screen with
 * RESULT_CODE_REFRESH reloads the whole list.
 */
package com.belteZa.teacher.admin.managecenter;

import android.content.Context;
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

public class TchTeachersActivity extends WaitDialogActivity {
	// 请求刷新返回码
	public static int RESULT_CODE_REFRESH = 91;
	
	/**
	 * waitingLL and showLayout are toggled as a pair: the wait area shows while loading or after a
	 * failure, and the list area shows after a successful load.
	 */
	private LinearLayout waitingLL;
	private LinearLayout showLayout;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	private LinearLayout chooseLayout;
	private EditText searchET;
	/**
	 * Created on the first long press and then reused for every row, so its listener must not
	 * depend on which row opened it.
	 */
	private TchMsgPressPopMenu menu;
	private ABDApplication app;
	
	// 搜索值
	private String searchValue = "";
	// 原始值列表
	private List<String[]> originalValueList = new ArrayList<String[]>();
	// 搜索值列表
	private List<String[]> searchValueList = new ArrayList<String[]>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_teachers);
		
		// 设置点击空白处隐藏软键盘
		((LinearLayout) findViewById(R.id.mainlayout)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN hides the keyboard, and returning false leaves the touch
				// unconsumed, so child clicks and scrolling still work.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) TchTeachersActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 隐藏键盘
				}
				return false;
			}
		});
		// 设置点击空白处隐藏软键盘
		((ScrollView) findViewById(R.id.scrolllayout)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same handler as the outer layout, so touches that land on the scroll area also
				// close the keyboard.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) TchTeachersActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 隐藏键盘
				}
				return false;
			}
		});
		
		app = (ABDApplication) getApplication();
		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("教师信息");
		headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TchTeachersActivity.this.onBackPressed();
			}
		});
		
		Button headexist = (Button) findViewById(R.id.headexist);
		headexist.setBackgroundResource(R.drawable.newmsgbutton_o);
		headexist.setVisibility(View.VISIBLE);
		headexist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(TchTeachersActivity.this, TchTeacherAddActivity.class);
				// Request code 1 is never checked; onActivityResult reacts to the result code
				// alone.
				TchTeachersActivity.this.startActivityForResult(i, 1);
			}
		});
		
		waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout) findViewById(R.id.showLayout);
		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕\u3000重新加载");
		refreshTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retrying reruns the full load, which resets the wait views before the request.
				queryTeachers();
			}
		});
		
		searchET = (EditText) findViewById(R.id.search);
		findViewById(R.id.searchB).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so a query of only spaces counts as empty and shows every teacher.
				searchValue = searchET.getText().toString().trim();
				search();
			}
		});
		chooseLayout = (LinearLayout) findViewById(R.id.chooseLayout);
		
		queryTeachers();
		
	}
	
	/**
	 * 查询教师
	 */
	private void queryTeachers() {
		// Show the spinner and hide both the list and the retry text until the callback decides
		// which one to show.
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);

		Map<String, String> paramsMap = app.getJsonTokenMap(this);
		paramsMap.put("s", "queryTeachers");

		GKHttp gkHttp = new GKHttp(this);
		gkHttp.requestReJSONObjectAsync("https://www.school-portal.example/app/teacher/teacher.app", false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				// A null result counts as a network failure, so the spinner is swapped for the
				// tappable retry text.
				if (result == null) {
					// 显示加载失败界面
					waitingPB.setVisibility(View.GONE);
					refreshTV.setVisibility(View.VISIBLE);
				} else if (HttpReturnJsonUtil.isSuccess(result)) {
					waitingLL.setVisibility(View.GONE);
					try {
						JSONArray teachers = result.getJSONArray("teachers");
						// Cleared before refilling so a reload after an add, edit or delete does
						// not duplicate entries.
						originalValueList.clear();
						int l = teachers.length();
						for (int i=0; i<l; i++) {
							JSONObject teacher = teachers.getJSONObject(i);
							// The index order 0 = id, 1 = name, 2 = mobile is relied on by search,
							// initTeachersChoose and removeValue.
							originalValueList.add(new String[] {teacher.getString("id"), teacher.getString("name"), teacher.getString("mobile")});
						}
						// 搜索
						search();
						// Because search reapplies the current searchValue, a reload keeps the
						// user's filter.
						showLayout.setVisibility(View.VISIBLE);
					} catch (Exception e) { }
					
				} else {
					// 显示加载失败界面
					waitingPB.setVisibility(View.GONE);
					refreshTV.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * 搜索
	 */
	private void search() {
		// Rebuilt from originalValueList on every call, so both narrower and wider queries work
		// from the full list.
		searchValueList.clear();
		for (String[] s : originalValueList) {
			// An empty query keeps every teacher. Otherwise a teacher matches when the name or the
			// mobile contains the text, case-sensitively; for example, "138" keeps a teacher whose
			// mobile is "13800001111".
			if (searchValue.length() < 1) {
				searchValueList.add(s);
			} else {
				if (s[1].contains(searchValue) || s[2].contains(searchValue)) {
					searchValueList.add(s);
				}
			}
		}
		// 初始化教师选择
		initTeachersChoose();
	}
	
	/**
	 * 初始化教师选择
	 */
	private void initTeachersChoose() {
		// Old rows are removed first so the layout shows exactly searchValueList.
		chooseLayout.removeAllViews();
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		for (String[] s : searchValueList) {
			LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.t_teachers_item, null);
			// Copied into finals so each row's listeners capture their own id.
			final String id = s[0];
			final String name = s[1];
			final String mobile = s[2];
			((TextView) itemView.findViewById(R.id.name)).setText(name);
			((TextView) itemView.findViewById(R.id.phone)).setText(mobile);
			// The tag lets removeValue find this row by id later.
			itemView.setTag(id);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("id", id);
					intent.setClass(TchTeachersActivity.this, TchTeacherEditActivity.class);
					TchTeachersActivity.this.startActivityForResult(intent, 1);
				}
			});
			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// 显示长按删除菜单
					if (menu == null) {
						List<String[]> msgTypeList = new ArrayList<String[]>();
						msgTypeList.add(new String[] {"1", "删除该教师"});
						menu = new TchMsgPressPopMenu(TchTeachersActivity.this, new TchMsgPressPopMenu.OnDataSelectListener() {
							@Override
							public void onDataSelect(String[] selectedData, String msgId) {
								if ("1".equals(selectedData[0])) {
									deleteTeacher(msgId);
								}
							}
						}, msgTypeList);
					}
					// show receives this row's id, and deleteTeacher is called with the msgId the
					// menu reports.
					menu.show(id);
					// Returning true consumes the long press, so the click listener does not also
					// open the edit screen.
					return true;
				}
			});
			chooseLayout.addView(itemView);
		}
	}
	
	/**
	 * 删除教师
	 * @param id
	 */
	private void deleteTeacher(final String id) {
		// No wait views are toggled here; the outcome shows only as a removed row or a toast.
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "deleteTeacher");
		paramsMap.put("id", id);

		GKHttp gkHttp = new GKHttp(this);
		gkHttp.requestReJSONObjectAsync("https://www.school-portal.example/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
				} else if (HttpReturnJsonUtil.isSuccess(result)) {
					try {
						// 删除视图和列表中对应的值
						removeValue(id);
					} catch (Exception e) { }
				} else {
					// On a server-side failure the server's own error message is shown instead of
					// the generic network toast.
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}
			}
		});
	}
	
	/**
	 * 删除视图和列表中对应的值
	 * @param id
	 */
	private void removeValue(String id) {
		// 从视图中删除
		int i = 0;
		// Each of the three scans stops at the first match. Removing the row alone is not enough,
		// because the next search rebuilds rows from originalValueList and the teacher would
		// reappear.
		int l = chooseLayout.getChildCount();
		for (; i<l; i++) {
			if (id.equals(chooseLayout.getChildAt(i).getTag())) {
				chooseLayout.removeViewAt(i);
				break;
			}
		}
		// 从原始列表中删除
		i = 0;
		l = originalValueList.size();
		for (; i<l; i++) {
			if (id.equals(originalValueList.get(i)[0])) {
				originalValueList.remove(i);
				break;
			}
		}
		// 从搜索列表中删除
		i = 0;
		// searchValueList is trimmed too, so it keeps matching the rows still on screen.
		l = searchValueList.size();
		for (; i<l; i++) {
			if (id.equals(searchValueList.get(i)[0])) {
				searchValueList.remove(i);
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code leaves the current list untouched.
		if (RESULT_CODE_REFRESH == resultCode) {
			queryTeachers();
		}
	}

}
