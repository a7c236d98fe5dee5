/*
 * Lists the school's WIFI entries fetched from the server and lets the user add, edit or delete
 * them. queryWifis stores the two name parts, wifiStartName and wifiMidName, from the response and
 * hands the entry array to initWifisChoose. initWifisChoose inflates one row per entry into
 * chooseLayout, tagged with the entry's id. No copy of the entries is kept, so each row's click
 * listener carries that entry's fields to the edit screen. A long press opens a shared menu whose
 * delete choice calls deleteWifi, and RESULT_CODE_REFRESH from an add or edit screen reloads the
 * list.
 */
package com.belteZa.teacher.admin.managecenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import org.json.JSONException;
import org.json.JSONObject;

public class TchWifiActivity extends WaitDialogActivity {
	// 请求刷新返回码
	public static int RESULT_CODE_REFRESH = 81;
	
	private LinearLayout waitingLL;
	private LinearLayout showLayout;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	private LinearLayout chooseLayout;
	/**
	 * Created on the first long press and reused for every row afterwards.
	 */
	private TchMsgPressPopMenu menu;
	private ABDApplication app;
	/**
	 * Filled by each successful load; they stay null until a load succeeds, and the add button
	 * passes them on as they are.
	 */
	private String wifiStartName;
	private String wifiMidName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_wifi);
		
		app = (ABDApplication) getApplication();
		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("WIFI设置");
		headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TchWifiActivity.this.onBackPressed();
			}
		});
		
		Button headexist = (Button) findViewById(R.id.headexist);
		headexist.setBackgroundResource(R.drawable.newmsgbutton_o);
		headexist.setVisibility(View.VISIBLE);
		headexist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(TchWifiActivity.this, TchWifiAddActivity.class);
				i.putExtra("wifiStartName", wifiStartName);
				i.putExtra("wifiMidName", wifiMidName);
				// Request code 1 is never checked; onActivityResult looks only at the result code.
				TchWifiActivity.this.startActivityForResult(i, 1);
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
				queryWifis();
			}
		});
		
		chooseLayout = (LinearLayout) findViewById(R.id.chooseLayout);
		
		queryWifis();
		
	}
	
	/**
	 * 查询WIFI
	 */
	private void queryWifis() {
		// Show the spinner and hide the list and the retry text until the callback decides which
		// one to show.
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);

		Map<String, String> paramsMap = app.getJsonTokenMap(this);
		paramsMap.put("s", "querySchoolWifiSets");

		GKHttp gkHttp = new GKHttp(this);
		gkHttp.requestReJSONObjectAsync("https://www.school-portal.example/app/teacher/teacher.app", false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				// A null result counts as a network failure, so the tappable retry text replaces
				// the spinner.
				if (result == null) {
					// 显示加载失败界面
					waitingPB.setVisibility(View.GONE);
					refreshTV.setVisibility(View.VISIBLE);
				} else if (HttpReturnJsonUtil.isSuccess(result)) {
					waitingLL.setVisibility(View.GONE);
					try {
						JSONArray schoolWifiSet = result.getJSONArray("schoolWifiSet");
						// Read before initWifisChoose, because each row's label and edit extras
						// use these two parts.
						wifiStartName = result.getString("wifiStartName");
						wifiMidName = result.getString("wifiMidName");
						// 初始化WIFI列表
						initWifisChoose(schoolWifiSet);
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
	 * 初始化WIFI列表
	 * @param schoolWifiSet
	 * @throws JSONException 
	 */
	private void initWifisChoose(JSONArray schoolWifiSet) throws JSONException {
		chooseLayout.removeAllViews();
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		// A missing key throws JSONException out to the catch in queryWifis, which then skips
		// showing the list.
		final int l = schoolWifiSet.length();
		for (int i=0; i<l; i++) {
			JSONObject wifi = schoolWifiSet.getJSONObject(i);
			LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.t_wifi_item, null);
			final String id = wifi.getString("id");
			// The label joins the three parts with underscores; for example, start "A", mid "B"
			// and name "C" give "A_B_C".
			final String name = wifi.getString("wifiName");
			((TextView) itemView.findViewById(R.id.txt1)).setText(wifiStartName + "_" + wifiMidName + "_" + name);
			final String wifiDes = wifi.getString("wifiDes");
			((TextView) itemView.findViewById(R.id.txt2)).setText(wifi.getString("wifiDes"));
			final String isAttence = wifi.getString("isAttence");
			final String isAlarm = wifi.getString("isAlarm");
			TextView txt3 = (TextView) itemView.findViewById(R.id.txt3);
			// txt3 is set only for flags equal to "1". When both are "1", the later call wins and
			// the fence label shows; when neither is, the layout's own text stays.
			if (isAttence.equals("1"))
				txt3.setText("WIFI考勤");
			if (isAlarm.equals("1"))
				txt3.setText("电子围栏");
			final String remark = wifi.getString("remark");
			// The tag lets removeValue find this row by id.
			itemView.setTag(id);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("id", id);
					intent.putExtra("wifiName", name);
					intent.putExtra("isAttence", isAttence);
					intent.putExtra("isAlarm", isAlarm);
					intent.putExtra("wifiDes", wifiDes);
					intent.putExtra("remark", remark);
					// Unlike the per-row finals, these two are read from the fields at click time,
					// so they reflect the latest load.
					intent.putExtra("wifiStartName", wifiStartName);
					intent.putExtra("wifiMidName", wifiMidName);
					intent.setClass(TchWifiActivity.this, TchWifiEditActivity.class);
					TchWifiActivity.this.startActivityForResult(intent, 1);
				}
			});
			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// 显示长按删除菜单
					if (menu == null) {
						List<String[]> msgTypeList = new ArrayList<String[]>();
						msgTypeList.add(new String[] {"1", "删除该WIFI"});
						menu = new TchMsgPressPopMenu(TchWifiActivity.this, new TchMsgPressPopMenu.OnDataSelectListener() {
							@Override
							public void onDataSelect(String[] selectedData, String msgId) {
								if ("1".equals(selectedData[0])) {
									deleteWifi(msgId);
								}
							}
						}, msgTypeList);
					}
					// show receives this row's id, and deleteWifi is called with the msgId the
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
	 * 删除WIFI
	 * @param id
	 */
	private void deleteWifi(final String id) {
		// No wait views are toggled; the result shows only as a removed row or a toast.
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "deleteSchoolWifiSet");
		paramsMap.put("id", id);

		GKHttp gkHttp = new GKHttp(this);
		gkHttp.requestReJSONObjectAsync("https://www.school-portal.example/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
				} else if (HttpReturnJsonUtil.isSuccess(result)) {
					try {
						// 删除视图中对应的值
						removeValue(id);
					} catch (Exception e) { }
				} else {
					// On a server-side failure the server's own error message is shown rather than
					// the generic network toast.
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}
			}
		});
	}
	
	/**
	 * 删除视图中对应的值
	 * @param id
	 */
	private void removeValue(String id) {
		// 从视图中删除
		int l = chooseLayout.getChildCount();
		// Only the row needs removing because no entry list is kept; the scan stops at the first
		// row whose tag equals id.
		for (int i=0; i<l; i++) {
			if (id.equals(chooseLayout.getChildAt(i).getTag())) {
				chooseLayout.removeViewAt(i);
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_CODE_REFRESH == resultCode) {
			// A matching result code reloads everything, including the two name parts.
			queryWifis();
		}
	}

}
