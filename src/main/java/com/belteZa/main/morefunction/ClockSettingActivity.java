/*
 * Shows up to three alarm rows, fills them from a clock-setting string fetched from the server,
 * lets the user edit each row through a dialog and an on/off switch, and sends the rows back as a
 * new setting string. Row state lives in view tags: the icon's tag holds the ring id, the weekday
 * text's tag holds a weekday bitmask, and the switch's tag is 1 for on or 0 for off. initView
 * stores the parsed entries and the text after the ~@~@~@ separator in fields that setClockSetting
 * reuses, so a submit needs a completed load first.
 */
package com.belteZa.main.morefunction;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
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
import com.belteZa.constant.StringConstant;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.ClockSettingSetDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClockSettingActivity extends WaitDialogActivity {
	/**
	 * Weekday abbreviations indexed 0 for Sunday through 6 for Saturday, matching
	 * Calendar.DAY_OF_WEEK minus one.
	 */
	private String[] WEEK_DAY_TXT;
	private int[] WEEK_DAY_VALUE;

	private LinearLayout waitingLL;
	private LinearLayout showLayout;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	private Button submitB;

	/**
	 * Each entry holds one row's views in a fixed order: layout, alarm icon, time text, weekday
	 * text, on/off switch; the code reads them by these indices.
	 */
	private List<Object[]> clockViewsList = new ArrayList<Object[]>();

	/**
	 * Entries parsed from the server string, each in the form index,open,time,weekdays+128,ringId;
	 * null until initView runs.
	 */
	private String clockSettingPart1[];
	/**
	 * Text after the ~@~@~@ separator, sent back unchanged on submit; stays empty if the server
	 * string has no separator.
	 */
	private String clockSettingPart2 = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clock_setting);

		WEEK_DAY_TXT = new String[] {getResources().getString(R.string.weekday_ab_sun),
									 getResources().getString(R.string.weekday_ab_mon),
									 getResources().getString(R.string.weekday_ab_tue),
									 getResources().getString(R.string.weekday_ab_wed),
									 getResources().getString(R.string.weekday_ab_thu),
									 getResources().getString(R.string.weekday_ab_fri),
									 getResources().getString(R.string.weekday_ab_sat)
		};

		// Bit for each weekday at the same index: Sunday is 64, and Monday to Saturday are 1, 2,
		// 4, 8, 16 and 32. A set of days is the sum of its bits, so Monday plus Friday gives 17.
		WEEK_DAY_VALUE = new int[] { 64, 1, 2, 4, 8, 16, 32 };

		TextView headtitle =(TextView) findViewById(R.id.headtitle);
		headtitle.setText(R.string.clock_setting);
		headtitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		ImageView headback =(ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout) findViewById(R.id.showlayout);
		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);

		refreshTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getSystemSetting();
			}
		});

		clockViewsList.add(new Object[] { findViewById(R.id.clockLL1),		// 布局
										  findViewById(R.id.clockIcon1),	// 闹钟图标
										  findViewById(R.id.clockTime1),	// 时间
										  findViewById(R.id.weekDayTxt1),	// 日期
										  findViewById(R.id.clockOC1) });	// 开关
		clockViewsList.add(new Object[] { findViewById(R.id.clockLL2),
				findViewById(R.id.clockIcon2), findViewById(R.id.clockTime2),
				findViewById(R.id.weekDayTxt2), findViewById(R.id.clockOC2) });
		clockViewsList.add(new Object[] { findViewById(R.id.clockLL3),
				findViewById(R.id.clockIcon3), findViewById(R.id.clockTime3),
				findViewById(R.id.weekDayTxt3), findViewById(R.id.clockOC3) });

		// Defaults each row to today: on a Tuesday DAY_OF_WEEK is 3 and the index is 2, so the tag
		// becomes 2 and the text the Tuesday abbreviation.
		int weekDayIndex = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		int l = clockViewsList.size();
		for (int i = 0; i < l; i++) {
			Object[] ob = clockViewsList.get(i);
			final ImageView clockIcon = (ImageView) ob[1];
			final TextView clockTime = (TextView) ob[2];
			final TextView weekDayTxt = (TextView) ob[3];
			final ImageView clockOC = (ImageView) ob[4];

			clockIcon.setTag(0);
			View.OnClickListener clockListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 闹钟设置
					new ClockSettingSetDialog(ClockSettingActivity.this, clockTime.getText().toString(),
							(Integer) weekDayTxt.getTag(), (Integer) clockIcon
							.getTag()) {
						@Override
						public void submit(String clockTimeValue, int weekDay, int ringId) {
							// A weekday mask of 0 keeps the dialog open, so the dialog never
							// stores a row with no day chosen.
							if (weekDay == 0) {
								showShortToast(R.string.toast_need_choose_weekday);
							} else {
								dismiss();

								clockIcon.setTag(ringId);
								clockTime.setText(clockTimeValue);

								weekDayTxt.setTag(weekDay);
								weekDayTxt.setText(getWeekDayShowText(weekDay));
							}
						}
					}.show();
				}
			};

			clockTime.setText("00:00");
			clockTime.setOnClickListener(clockListener);

			weekDayTxt.setTag(WEEK_DAY_VALUE[weekDayIndex]);
			weekDayTxt.setText(WEEK_DAY_TXT[weekDayIndex]);
			weekDayTxt.setOnClickListener(clockListener);

			// The switch starts off with tag 0; each click flips the tag and greys or darkens the
			// row's icon and texts to match.
			clockOC.setTag(0);
			clockOC.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ((Integer) clockOC.getTag() == 1) {
						clockOC.setImageResource(R.drawable.set_close);
						clockOC.setTag(0);

						weekDayTxt.setTextColor(0xffdddddd);

						clockIcon.setImageResource(R.drawable.clock_close);
						clockTime.setTextColor(0xffdddddd);
					} else {
						clockOC.setImageResource(R.drawable.set_open);
						clockOC.setTag(1);

						weekDayTxt.setTextColor(0xff636363);

						clockIcon.setImageResource(R.drawable.clock_open);
						clockTime.setTextColor(0xff000000);
					}
				}
			});
		}

		submitB = (Button) findViewById(R.id.submit);
		submitB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setClockSetting();
			}
		});

		getSystemSetting();
	}

	private void initSwitchListener(final ImageView imageView) {
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 if ((Integer) imageView.getTag() == 1) {
					 imageView.setTag(0);
					 imageView.setImageResource(R.drawable.set_close);
				 } else {
					 imageView.setTag(1);
					 imageView.setImageResource(R.drawable.set_open);
				 }
			}
		});
	}

	/**
	 * 获取系统设置
	 */
	private void getSystemSetting() {
		// Hides the content and shows the spinner. On a failed or rejected request, the spinner
		// gives way to the retry text, and clicking that text calls this method again.
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);

		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);

		Map<String, String> paramsMap = ((ABDApplication) getApplication())
				.getJsonTokenMap(this);
		paramsMap.put("s", "getSystemSetting");
		new GKHttp(ClockSettingActivity.this).requestReJSONObjectAsync(
				"https://www.parentapp.example/app/parent/parent.app", false, 0, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						if (result == null) {
							showShortToast(R.string.toast_http_fail2);

							waitingPB.setVisibility(View.GONE);
							refreshTV.setVisibility(View.VISIBLE);
							return;
						}

						if (!HttpReturnJsonUtil.isSuccess(result)) {
							showShortToast(StringConstant
									.getErrorMsg(HttpReturnJsonUtil
											.getErrorCode(result)));

							waitingPB.setVisibility(View.GONE);
							refreshTV.setVisibility(View.VISIBLE);
							return;
						}

						// If initView throws, the exception is dropped, and both the waiting
						// layout and the content stay hidden.
						waitingLL.setVisibility(View.GONE);

						try {
							Log.i("闹钟设置。。。", "" + result);
							initView(result);

							showLayout.setVisibility(View.VISIBLE);
						} catch (Exception e) {
						}
					}
				});
	}

	// 初始化闹钟显示
	private void initView(JSONObject result) throws JSONException {
		String clockSetting = result.getString("clockSetting");
		Log.i("闹钟值。。。", clockSetting);
		// Splits off the trailing part first, then splits the entries. split takes a regex, so
		// each $ is escaped here, while setClockSetting joins with the plain text.
		String[] clockSettingParts = clockSetting.split("~@~@~@");
		if (clockSettingParts.length > 1) {
			clockSettingPart2 = clockSettingParts[1];
		}

		clockSettingPart1 = clockSettingParts[0].split("\\$%\\$%\\$%");
		Log.i("闹钟值。。。clockSettingPart1", "" + clockSettingPart1);
		try {
			int cspLength = clockSettingPart1.length;
			String[] cspValues;
			int isOpen;
			String clockTimeValue;
			int weekDayValue;
			int ringId;

			ImageView clockIcon;
			TextView clockTime;
			TextView weekDayTxt;
			ImageView clockOC;

			int l = clockViewsList.size();
			// Walks entries and rows together and stops at the shorter of the two; an exception
			// from a short or non-numeric entry is caught below and leaves later rows untouched.
			for (int i = 0; i < l && i < cspLength; i++) {
				cspValues = clockSettingPart1[i].split(",");
				isOpen = Integer.valueOf(cspValues[1]);
				clockTimeValue = cspValues[2];
				weekDayValue = Integer.valueOf(cspValues[3]);
				ringId = Integer.valueOf(cspValues[4]);
				// 星期值需带 128 标志位
				if (weekDayValue <= 128) {
					// Stops at the first entry whose weekday value is not above 128, so the
					// default value 1 ends the loop and leaves that row and all later rows as they
					// were.
					break;
				}

				Object[] ob = clockViewsList.get(i);
				LinearLayout clockLL = (LinearLayout) ob[0];
				clockIcon = (ImageView) ob[1];
				clockTime = (TextView) ob[2];
				weekDayTxt = (TextView) ob[3];
				clockOC = (ImageView) ob[4];

				// Making the row visible marks it as loaded, and setClockSetting uses that to
				// choose between the row's views and the stored entry.
				clockLL.setVisibility(View.VISIBLE);

				clockIcon.setTag(ringId);

				if (isOpen == 1) {
					Log.i("isOpen---",isOpen+"");
					clockOC.setImageResource(R.drawable.set_open);
					clockOC.setTag(1);

					weekDayTxt.setTextColor(0xff636363);

					clockIcon.setImageResource(R.drawable.clock_open);
					clockTime.setTextColor(0xff000000);
				} else {
					clockOC.setImageResource(R.drawable.set_close);
					clockOC.setTag(0);

					weekDayTxt.setTextColor(0xffdddddd);

					clockIcon.setImageResource(R.drawable.clock_close);
					clockTime.setTextColor(0xffdddddd);
				}

				clockTime.setText(clockTimeValue);

				// Strips the 128 flag: 131 becomes 3, shown as Monday and Tuesday.
				weekDayTxt.setTag(weekDayValue - 128);
				weekDayTxt.setText(getWeekDayShowText(weekDayValue - 128));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a space-separated list of the days whose bits are set, ordered Sunday then Monday
	 * through Saturday; 65 gives Sunday then Monday, and 0 gives an empty string.
	 */
	private String getWeekDayShowText(int weekDays) {
		String showText = "";
		if ((weekDays & 64) == 64) {
			showText = WEEK_DAY_TXT[0];
		}
		if ((weekDays & 1) == 1) {
			if (showText.length() > 0) {
				showText += " ";
			}
			showText += WEEK_DAY_TXT[1];
		}
		if ((weekDays & 2) == 2) {
			if (showText.length() > 0) {
				showText += " ";
			}
			showText += WEEK_DAY_TXT[2];
		}
		if ((weekDays & 4) == 4) {
			if (showText.length() > 0) {
				showText += " ";
			}
			showText += WEEK_DAY_TXT[3];
		}
		if ((weekDays & 8) == 8) {
			if (showText.length() > 0) {
				showText += " ";
			}
			showText += WEEK_DAY_TXT[4];
		}
		if ((weekDays & 16) == 16) {
			if (showText.length() > 0) {
				showText += " ";
			}
			showText += WEEK_DAY_TXT[5];
		}
		if ((weekDays & 32) == 32) {
			if (showText.length() > 0) {
				showText += " ";
			}
			showText += WEEK_DAY_TXT[6];
		}
		return showText;
	}

	/**
	 * 提交闹钟设置
	 */
	private void setClockSetting() {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "setClockSetting");

		String clockSetting = "";
		// Reads clockSettingPart1, which is null until a load has reached initView.
		int cspLength = clockSettingPart1.length;
		Object[] ob;
		LinearLayout clockLL;
		ImageView clockIcon;
		TextView clockTime;
		TextView weekDayTxt;
		ImageView clockOC;

		int j = 0, l = clockViewsList.size();
		for (; j < l; j++) {
			ob = clockViewsList.get(j);
			clockLL = (LinearLayout) ob[0];

			// Every entry after the first gets the separator in front, so the entries come out
			// joined by $%$%$%.
			if (clockSetting.length() > 0) {
				clockSetting += "$%$%$%";
			}

			// Loaded rows are rebuilt from their view tags, with 128 added back to the weekday
			// mask: row 0, on, 07:30, Monday only, ring 2 gives 0,1,07:30,129,2. Hidden rows keep
			// their stored entry, or get a default that is off with weekday 1.
			if (clockLL.getVisibility() == View.VISIBLE) {
				clockIcon = (ImageView) ob[1];
				clockTime = (TextView) ob[2];
				weekDayTxt = (TextView) ob[3];
				clockOC = (ImageView) ob[4];

				clockSetting += (j + "," + clockOC.getTag().toString() + ","
						+ clockTime.getText().toString() + ","
						+ ((Integer) weekDayTxt.getTag() + 128) + "," + clockIcon.getTag().toString());
			} else {
				if (j < cspLength) {
					clockSetting += clockSettingPart1[j];
				} else {
					clockSetting += (j + ",0,00:00,1,0");	// 默认闹钟时间
				}
			}
		}

		// Pads the list to five entries, indices 3 and 4, copying stored entries where they exist;
		// only three rows are ever shown.
		for (; j < 5; j++) {
			if (clockSetting.length() > 0) {
				clockSetting += "$%$%$%";
			}

			if (j < cspLength) {
				clockSetting += clockSettingPart1[j];
			} else {
				clockSetting += (j + ",0,00:00,1,0");	// 默认闹钟时间
			}
		}

		// Reattaches the trailing part read by initView, which is empty if the server string had
		// none.
		clockSetting += ("~@~@~@" + clockSettingPart2);

		paramsMap.put("clockSetting", clockSetting);
		new GKHttp(ClockSettingActivity.this).requestReJSONObjectAsync("https://www.parentapp.example/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
					return;
				}

				if (!HttpReturnJsonUtil.isSuccess(result)) {
					showShortToast(StringConstant.getErrorMsg(HttpReturnJsonUtil.getErrorCode(result)));
					return;
				}

				showShortToast(R.string.toast_sync_success2);
			}
		});
	}
}
