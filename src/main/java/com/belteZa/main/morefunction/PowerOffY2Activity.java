/*
 * Lets the user view and change a daily power-off/start-up time range and an on/off switch for it,
 * and syncs both with a server. onCreate wires the views and then calls initSettingValue, which
 * requests the stored setting and passes a successful reply to initView. The text of clockTimeTxt,
 * expected in the form "HH:MM-HH:MM", is the shared state: the picker dialog reads its start
 * values from it, and saveSetting splits it to build the upload. The isOpen field holds the switch
 * as "0" or "1". The toggle and initView write it, and saveSetting reads it.
 */
package com.belteZa.main.morefunction;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.belteZa.widget.time.FromToHourMinuteTimePickerDialog;

import java.util.Map;

import org.json.JSONObject;

/**
 * 远程定时开关机
 */
public class PowerOffY2Activity extends WaitDialogActivity implements
		OnClickListener {
	private TextView clockTimeTxt;
	private Button submitB;
	private TextView refreshTV;// 刷新加载界面
	private LinearLayout waitingLL;
	private ProgressBar waitingPB;
	private LinearLayout showLayout;
	private ImageView clockOC;
	private ImageView clockIcon;

	/**
	 * Holds the last built setting string. initView fills it with the display range, and
	 * saveSetting overwrites it with the upload value before sending.
	 */
	private String settingValue = "";
	/**
	 * Switch state as "0" (off) or "1" (on). It starts off, matching the tag 0 that onCreate gives
	 * clockOC.
	 */
	private String isOpen = "0";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.power_off_y2);
		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText(R.string.power_off);
		headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout) findViewById(R.id.showlayout);
		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);

		refreshTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initSettingValue();
			}
		});

		clockTimeTxt = (TextView) findViewById(R.id.clockTime1);
		// Default range shown until a loaded setting replaces it. Its "HH:MM-HH:MM" form is what
		// clockTimeListener and saveSetting parse.
		clockTimeTxt.setText("00:00-07:00");
		clockTimeTxt.setOnClickListener(this);

		clockOC = (ImageView) findViewById(R.id.clockOC1);
		// The tag, 0 or 1, records the switch state so the click handler can tell which way to
		// flip. It must be set before the first click because the handler casts it to Integer.
		clockOC.setTag(0);
		clockOC.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the switch image, the clock icon, the text colour (light grey when off,
				// black when on) and isOpen together, so the saved value matches what is shown.
				if ((Integer) clockOC.getTag() == 1) {
					clockOC.setImageResource(R.drawable.set_close);
					clockOC.setTag(0);
					clockIcon.setImageResource(R.drawable.clock_close);
					clockTimeTxt.setTextColor(0xffdddddd);
					isOpen = "0";
				} else {
					clockOC.setImageResource(R.drawable.set_open);
					clockOC.setTag(1);
					clockIcon.setImageResource(R.drawable.clock_open);
					clockTimeTxt.setTextColor(0xff000000);
					isOpen = "1";
				}
			}
		});

		clockIcon = (ImageView) findViewById(R.id.clockIcon1);
		clockIcon.setOnClickListener(this);

		submitB = (Button) findViewById(R.id.submit);
		submitB.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
					saveSetting();
			}
		});

		// Loads the stored setting at once. The content layout stays hidden until that request
		// succeeds.
		initSettingValue();
	}

	@Override
	public void onClick(View view) {
		Intent i = new Intent();
		// Tapping either the clock icon or the time text opens the same picker.
		switch (view.getId()) {
		case R.id.clockIcon1:
			clockTimeListener();
			break;
		case R.id.clockTime1:
			clockTimeListener();
			break;
		}
	}

	private void clockTimeListener() {
		// The listener writes the chosen range back into clockTimeTxt and zero-pads each part
		// below 10. For example, from 7:05 to 22:30 gives "07:05-22:30".
		FromToHourMinuteTimePickerDialog dateTimePickerDialog = new FromToHourMinuteTimePickerDialog(
				this,
				new FromToHourMinuteTimePickerDialog.DateTimeChosenListener() {
					@Override
					public void onDateTimeChosen(int fromHour, int fromMinute,
							int toHour, int toMinute) {
						Log.i("settingValue===", toHour+"--"+fromHour);
						clockTimeTxt.setText((fromHour < 10 ? ("0" + fromHour)
								: (fromHour))
								+ ":"
								+ (fromMinute < 10 ? ("0" + fromMinute)
										: fromMinute)
								+ "-"
								+ (toHour < 10 ? ("0" + toHour) : toHour)
								+ ":"
								+ (toMinute < 10 ? ("0" + toMinute) : toMinute));
					}
				});
		// Seeds the dialog with the range currently shown before show is called. "00:00-07:00"
		// splits into ["00","00"] and ["07","00"], which Integer.valueOf turns into 0, 0, 7, 0.
		String from_to = clockTimeTxt.getText().toString();
		String[] ft = from_to.split("-");
		String[] ftFrom = ft[0].split(":");
		String[] ftTo = ft[1].split(":");
		dateTimePickerDialog.updateDateTime(Integer.valueOf(ftFrom[0]),
				Integer.valueOf(ftFrom[1]), Integer.valueOf(ftTo[0]),
				Integer.valueOf(ftTo[1]));
		dateTimePickerDialog.show();
	}

	private void initSwitchListener(final ImageView imageView) {
		imageView.setOnClickListener(new OnClickListener() {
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
	 * Shows the spinner in place of the content. On the async reply it either fills and reveals
	 * the content, or hides the spinner and shows the retry text, whose handler calls this method
	 * again.
	 */
	private void initSettingValue() {
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		Map<String, String> paramsMap = ((ABDApplication) getApplication())
				.getJsonTokenMap(this);
		paramsMap.put("s", "getY2Setting");

		GKHttp http = new GKHttp(this);
		http.requestReJSONObjectAsync("https://www.parentportal.example/app/parent/parent.app", false, 0, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {

						if (result == null) {
							showShortToast(R.string.toast_http_fail2);
							waitingPB.setVisibility(View.GONE);
							refreshTV.setVisibility(View.VISIBLE);
						} else if (HttpReturnJsonUtil.isSuccess(result)) {
							waitingLL.setVisibility(View.GONE);
							try {
								Log.i("闹钟设置。。。",result+"");
								initView(result);
								showLayout.setVisibility(View.VISIBLE);
							} catch (Exception e) {
							}
						} else {
							showShortToast(StringConstant
									.getErrorMsg(HttpReturnJsonUtil
											.getErrorCode(result)));
							waitingPB.setVisibility(View.GONE);
							refreshTV.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	private void initView(JSONObject result) {
		try {
			// Each server field is comma-separated, with the flag first and the time second. For
			// powerOffTime "1,22:00" and startUpTime "1,06:30", isOpen becomes "1" and the text
			// becomes "22:00-06:30". Only the time part of startUpTime is used. If either field is
			// empty, the current display is left as it is.
			String powerOffTime = result.getString("powerOffTime");
			String startUpTime = result.getString("startUpTime");
			if(!"".equals(powerOffTime) && !"".equals(startUpTime)){
				String[] t1 = powerOffTime.split(",");
				String[] t2 = startUpTime.split(",");
				isOpen = t1[0];
				settingValue = t1[1] + "-" + t2[1];
				clockTimeTxt.setText(settingValue);
				// Only the on case updates the views. For any other flag the views keep their
				// current look, while isOpen still takes the server value.
				if (isOpen.equals("1")) {
					clockOC.setImageResource(R.drawable.set_open);
					clockOC.setTag(1);
					clockIcon.setImageResource(R.drawable.clock_open);
					clockTimeTxt.setTextColor(0xff000000);
				}
			}
		} catch (Exception e) {
		}
	}

	private void saveSetting() {
		// Builds the upload from the on-screen range. With isOpen "1" and text "22:00-06:30", the
		// value sent as powerOffTime is "1,22:00,06:30".
		String[] t = clockTimeTxt.getText().toString().split("-");
		settingValue = isOpen + "," + t[0] + "," + t[1];
		Log.i("settingValue----- ", settingValue);
		Map<String, String> paramsMap = ((ABDApplication) getApplication())
				.getJsonTokenMap(this);
		paramsMap.put("s", "syncY2Set");
		paramsMap.put("powerOffTime", settingValue);
		GKHttp http = new GKHttp(this);
		// Only a toast reports the outcome. The views are not reloaded, so the screen keeps the
		// user's edited values.
		http.requestReJSONObjectAsync("https://www.parentportal.example/app/parent/parent.app", false, 1, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						if (result == null) {
							showShortToast(R.string.toast_http_fail2);
						} else if (HttpReturnJsonUtil.isSuccess(result)) {
							showShortToast(R.string.set_success_Y2);
						} else {
							showShortToast(StringConstant
									.getErrorMsg(HttpReturnJsonUtil
											.getErrorCode(result)));
						}
					}
				});
	}

}
