/*
 * Lets a teacher view and edit the WIFI attendance hotspot setting stored for one banji. onCreate
 * wires a banji picker, name and MAC fields, a date picker and a from-to time picker. It then
 * preselects the first entry of the application's combined mbanji and nbanji lists and loads that
 * entry's setting. queryWifiCheckSet fetches the setting and fills the form through
 * initWifiCheckSetView, switching between the waiting layout and the form; choosing another banji
 * reloads it. saveAndSync checks the name and MAC and posts the form to the same endpoint. mYear,
 * mMonth and mDay are shared between loading and the date picker.
 */
package com.belteZa.teacher;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.GKHttp.AsyncCallBack;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.teacher.widget.TchBanjiListBoxDialog;
import com.belteZa.teacher.widget.TchSelectDateView;
import com.belteZa.teacher.widget.TchSelectTextView;
import com.belteZa.util.DateUtil;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.time.DatePickerDialog;
import com.belteZa.widget.time.DatePickerDialog.DateTimeChosenListener;
import com.belteZa.widget.time.FromToHourMinuteTimePickerDialog;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TchWifiCheckSetActivity extends WaitDialogActivity {
	private LinearLayout waitingLL;
	private LinearLayout showLayout;
	private TextView refreshTV;// 重新加载
	private ProgressBar waitingPB;

	private TchSelectTextView banjickTV;
	private EditText nameET;
	private EditText macAddrET;
	private TchSelectDateView dateckTV;
	/**
	 * Date shown in dateckTV; mMonth is zero-based as in Calendar.MONTH, so it is displayed as
	 * mMonth + 1.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private TextView timeckTV;

	/**
	 * Stays null when the combined banji list is empty, in which case onCreate makes no initial
	 * query.
	 */
	private String selectedBanjiId = null;

	/**
	 * Created on the first tap and reused afterwards; its list is replaced on each later tap.
	 */
	private TchBanjiListBoxDialog banjiListDialog;
	private DatePickerDialog datePickerDialog;// 上课日期

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_wificheckset);

		TextView headtitle = (TextView) this.findViewById(R.id.headtitle);
		headtitle.setText("WIFI考勤热点设置");
		headtitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		ImageView headback = (ImageView) this.findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TchWifiCheckSetActivity.this.onBackPressed();
			}
		});

		waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout) findViewById(R.id.showLayout);
		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);

		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				queryWifiCheckSet();
			}
		});

		this.banjickTV = (TchSelectTextView) this.findViewById(R.id.banjick);
		this.banjickTV.setTextColor(Color.parseColor("#353535"));
		this.banjickTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rebuilt on every tap, mbanji entries first, then nbanji, so the dialog reflects
				// the application's current lists.
				List<String[]> banjiList = new ArrayList<String[]>();
				banjiList.addAll(((ABDApplication) getApplication()).getMbanji());
				banjiList.addAll(((ABDApplication) getApplication()).getNbanji());
				if (banjiList.size() == 0) {
					showShortToast("没有可选班级");
				} else if (banjiListDialog == null) {
					banjiListDialog = new TchBanjiListBoxDialog(TchWifiCheckSetActivity.this, new TchBanjiListBoxDialog.OnDataSelectListener() {
						@Override
						public void onDataSelect(String[] selectedData) {
							// Index 0 is the id and index 1 the label; picking the banji already
							// selected does not reload.
							if (!selectedData[0].equals(selectedBanjiId)) {
								banjickTV.setText(selectedData[1]);
								selectedBanjiId = selectedData[0];
								queryWifiCheckSet();
							}
						}
					}, banjiList);
					banjiListDialog.show();
				} else {
					banjiListDialog.setTextList(banjiList);
					banjiListDialog.show();
				}
			}
		});

		this.nameET = (EditText) this.findViewById(R.id.name);
		this.macAddrET = (EditText) this.findViewById(R.id.macAddr);

		this.dateckTV = (TchSelectDateView) this.findViewById(R.id.dateck);
		this.dateckTV.setTextColor(Color.parseColor("#a9a9a9"));
		this.dateckTV.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// 选择上课日期
				if (datePickerDialog == null) {
					datePickerDialog = new DatePickerDialog(TchWifiCheckSetActivity.this, new DateTimeChosenListener() {
						@Override
						public void onDateTimeChosen(int year, int month, int day, int hour, int minute) {
							mYear = year;
							mMonth = month;
							mDay = day;
							// Pads month and day to two digits, e.g. month index 2 and day 7 give
							// "-03-07".
							dateckTV.setText(new StringBuilder().append(mYear).append("-").append(mMonth + 1 < 10 ? "0" + (mMonth + 1) : (mMonth + 1)).append("-")
									.append((mDay < 10 ? "0" + mDay : mDay)));
						}
					});
				}
				datePickerDialog.updateDateTime(mYear, mMonth, mDay, 4, 5);
				datePickerDialog.show();
			}
		});

		this.timeckTV = (TextView) this.findViewById(R.id.timeck);
		this.timeckTV.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				FromToHourMinuteTimePickerDialog dateTimePickerDialog = new FromToHourMinuteTimePickerDialog(TchWifiCheckSetActivity.this,
						new FromToHourMinuteTimePickerDialog.DateTimeChosenListener() {
							@Override
							public void onDateTimeChosen(int fromHour, int fromMinute, int toHour, int toMinute) {
								// Rejects empty or reversed ranges such as 09:00-09:00 or
								// 10:00-09:30, leaving the old text in place.
								if (fromHour > toHour || (fromHour == toHour && fromMinute >= toMinute)) {
									showShortToast("开始时间必须小于结束时间");
								} else {
									timeckTV.setText(new StringBuilder().append(fromHour < 10 ? "0" + fromHour : fromHour).append(":").append(fromMinute < 10 ? "0" + fromMinute : fromMinute)
											.append("-").append(toHour < 10 ? "0" + toHour : toHour).append(":").append(toMinute < 10 ? "0" + toMinute : toMinute));
								}
							}
						});
				// Seeds the dialog from the current text, e.g. "08:00-09:00" gives 8, 0, 9, 0.
				// This needs the "HH:mm-HH:mm" shape, which both initWifiCheckSetView and the
				// listener above produce.
				String[] fromTo = timeckTV.getText().toString().split("-");
				String[] fromHm = fromTo[0].split(":");
				String[] toHm = fromTo[1].split(":");
				dateTimePickerDialog.updateDateTime(Integer.valueOf(fromHm[0]), Integer.valueOf(fromHm[1]), Integer.valueOf(toHm[0]), Integer.valueOf(toHm[1]));
				dateTimePickerDialog.show();
			}
		});

		// Same merge order as the picker, so index 0 here is the first row the dialog lists.
		List<String[]> banjiList = new ArrayList<String[]>();
		banjiList.addAll(((ABDApplication) getApplication()).getMbanji());
		banjiList.addAll(((ABDApplication) getApplication()).getNbanji());
		if (banjiList.size() > 0) {
			banjickTV.setText(banjiList.get(0)[1]);
			selectedBanjiId = banjiList.get(0)[0];
		}

		this.findViewById(R.id.submit).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				saveAndSync();
			}
		});

		// Loads only when a banji was preselected; otherwise the form stays as the layout defines
		// it until one is picked.
		if (selectedBanjiId != null) {
			queryWifiCheckSet();
		}
	}

	/**
	 * Shows the spinner and hides the form and retry text before the request. On a null result or
	 * a failed status, the spinner gives way to the retry text, and tapping it calls this method
	 * again. On success the waiting layout is hidden and the form is filled.
	 */
	private void queryWifiCheckSet() {
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);

		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "queryWifiCheckSet");
		paramsMap.put("banjiId", selectedBanjiId);
		new GKHttp(this).requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app", false, 0, paramsMap, new AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					waitingPB.setVisibility(View.GONE);
					refreshTV.setVisibility(View.VISIBLE);
				} else if (HttpReturnJsonUtil.isSuccess(result)) {
					waitingLL.setVisibility(View.GONE);
					try {
						initWifiCheckSetView(result);
						// Reached only if initWifiCheckSetView did not throw; a JSONException
						// skips this line, so the form stays hidden.
						showLayout.setVisibility(View.VISIBLE);
					} catch (Exception e) {
					}

				} else {
					waitingPB.setVisibility(View.GONE);
					refreshTV.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * An empty "id" means no setting is stored: the fields are cleared, the date becomes today and
	 * the range becomes 08:00-09:00. Otherwise "startTime" in milliseconds gives both the date and
	 * the start time, and "endTime" gives the end time, each formatted by
	 * DateUtil.formatTimestampToStr2. Throws JSONException when a read key is absent.
	 */
	private void initWifiCheckSetView(JSONObject result) throws JSONException {
		String id = result.getString("id");
		if (id.length() < 1) {
			nameET.setText("");
			macAddrET.setText("");
			Calendar c = Calendar.getInstance();
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);
			dateckTV.setText(new StringBuilder().append(mYear).append("-").append(mMonth + 1 < 10 ? "0" + (mMonth + 1) : (mMonth + 1)).append("-").append((mDay < 10 ? "0" + mDay : mDay)));
			timeckTV.setText("08:00-09:00");
		} else {
			nameET.setText(result.getString("name"));
			macAddrET.setText(result.getString("macAddr"));

			long startTimeL = result.getLong("startTime");
			Calendar startTimeC = Calendar.getInstance();
			startTimeC.setTimeInMillis(startTimeL);

			mYear = startTimeC.get(Calendar.YEAR);
			mMonth = startTimeC.get(Calendar.MONTH);
			mDay = startTimeC.get(Calendar.DAY_OF_MONTH);
			dateckTV.setText(new StringBuilder().append(mYear).append("-").append(mMonth + 1 < 10 ? "0" + (mMonth + 1) : (mMonth + 1)).append("-").append((mDay < 10 ? "0" + mDay : mDay)));
			// The date comes from startTime only, so the end time is shown as a time of day
			// without its own date.
			timeckTV.setText(DateUtil.formatTimestampToStr2(new Timestamp(startTimeL)) + "-" + DateUtil.formatTimestampToStr2(new Timestamp(result.getLong("endTime"))));
		}
	}

	private void saveAndSync() {
		String nameS = nameET.getText().toString().trim();
		if (nameS.length() < 1) {
			showShortToast("请输入地点名称");
			return;
		}

		String macAddrS = macAddrET.getText().toString().trim();
		if (macAddrS.length() < 1) {
			showShortToast("请输入设备MAC地址");
			return;
		}
		// Needs six colon-separated pairs of hex digits in either case, e.g. "0a:1B:2c:3D:4e:5F"
		// passes while hyphen-separated or five-pair values are refused.
		if(!macAddrS.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
			showShortToast("请正确输入设备MAC地址");
			return;
		}

		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "saveAndSyncWifiCheckSet");
		paramsMap.put("banjiId", selectedBanjiId);
		paramsMap.put("name", nameS);
		paramsMap.put("macAddr", macAddrS);
		// Sends the displayed yyyy-MM-dd text unchanged.
		paramsMap.put("date", dateckTV.getText());
		// Splits the range on its hyphen, e.g. "08:00-09:00" gives sTime "08:00" and eTime
		// "09:00".
		String[] timeArray = timeckTV.getText().toString().split("-");
		paramsMap.put("sTime", timeArray[0]);
		paramsMap.put("eTime", timeArray[1]);

		new GKHttp(this).requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app", false, 1, paramsMap, new AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					// A null result signals a failed request, which gets the generic string
					// resource; a returned error shows the server's own message instead.
					showShortToast(R.string.toast_http_fail2);
				} else if (HttpReturnJsonUtil.isSuccess(result)) {
					showShortToast("同步成功");
				} else {
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}
			}
		});
	}
}
