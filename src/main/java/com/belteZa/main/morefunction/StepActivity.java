/*
 * Shows a terminal's step counts as a seven-day chart and, for students, a ranking list, each
 * filled by its own asynchronous request to the same server. onCreate reads terminalId and
 * isstudent from the intent, binds the views and starts the requests; the callbacks then write
 * into tableValues, the chart and msgLayout. The distribution callback sets isLoad, and until it
 * has run both the header back arrow and the back key are ignored.
 */
package com.belteZa.main.morefunction;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.constant.StringConstant;
import com.belteZa.util.DateUtil;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.util.ImageUtil;
import com.belteZa.widget.StepChartView;

import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepActivity extends WaitDialogActivity {
	private String terminalId;
	private LinearLayout msgLayout;
	private LinearLayout showRankLayout;
	private TextView tvTodayStep;
	private LinearLayout chart_ll;// 图层
	private LinearLayout ll_no_steps;// 无步数
	private StepChartView stepChartView;// 折线图
	private String selectedTodayDate;// 今日日期
	private String selectedSevenDate;
	private TextView tvLatestStep;
	private TextView tvTop;
	private ImageView IvdetectionState;// 图标
	private String beginTime;// 起始时间
	private String endTime;// 结束时间
	private String[] sevenDay;
	private String year;// 当前年份
	private String LatestStepValue = "0";
	/**
	 * Index j holds the count for sevenDay[j]; days with no matching server record stay 0.
	 */
	private int[] tableValues = { 0, 0, 0, 0, 0, 0, 0 };// 对应7天的值
	private String flag = "2";
	private boolean isstudent;// 是否学生
	/**
	 * Set only by the distribution callback, on success and failure alike, so a failed request
	 * still lets the user leave.
	 */
	private boolean isLoad = false; // 是否已经返回数据
	/**
	 * Shared field reused as the loop index in showRank, so after a non-empty ranking it holds the
	 * row count.
	 */
	int i = 0;// 排名列表当前下标

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.step);
		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText(R.string.step_counter);
		headtitle.setGravity(android.view.Gravity.LEFT
				| android.view.Gravity.CENTER_VERTICAL);
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isLoad) {
					finish();
				}
			}
		});
		terminalId = getIntent().getStringExtra("terminalId");
		isstudent = getIntent().getBooleanExtra("isstudent", false);
		msgLayout = (LinearLayout) findViewById(R.id.msgLayout);
		showRankLayout = (LinearLayout) findViewById(R.id.show_rank);
		chart_ll = (LinearLayout) findViewById(R.id.chart_ll);
		tvTodayStep = (TextView) findViewById(R.id.tv_today_step);
		ll_no_steps = (LinearLayout) findViewById(R.id.ll_no_steps);
		stepChartView = (StepChartView) findViewById(R.id.stepChartView);
		selectedTodayDate = DateUtil.formatDateToStr(new Date());
		selectedSevenDate = DateUtil.getSevenDay();
		tvLatestStep = (TextView) findViewById(R.id.tv_latest_step);
		tvTop = (TextView) findViewById(R.id.tv_top);
		// Non-students never send the ranking request; the panel is hidden and the heading
		// relabelled.
		if (!isstudent) {
			showRankLayout.setVisibility(View.GONE);
			((TextView) findViewById(R.id.rank)).setText("今日步数");
		} else {
			initStepRank();
		}
		// The query window runs from 06:00:00 on the date from DateUtil.getSevenDay to 22:00:00
		// today.
		beginTime = selectedSevenDate + " 06:00:00";
		endTime = selectedTodayDate + " 22:00:00";
		initStepsDistribution();
		try {
			// Each entry is later prefixed with year and a hyphen to match the server's time
			// field; if this throws, sevenDay stays null and the matching loop in
			// showStepsDistribution fails inside its own catch.
			sevenDay = DateUtil.getTimeFormatText2();
			for (int i = 0; i < sevenDay.length; i++) {
				Log.i("sevenDay----", sevenDay[i]);
			}
		} catch (Exception e) {
		}

		year = DateUtil.formatDateToStrYear();
	}

	// 步数条形图设置数据
	private void showStepsDistribution(JSONArray ja) {
		try {
			Log.i("Steps---------------", ja + "");

			// An empty array leaves the no-steps view visible and the chart without values.
			if (ja.length() > 0) {
				ll_no_steps.setVisibility(View.GONE);
				for (int i = 0; i < ja.length(); i++) {
					JSONObject stepJo = ja.getJSONObject(i);
					String step = stepJo.getString("step");
					String time = stepJo.getString("time");
					// Every record is compared against all seven days: a time outside the window
					// is dropped, and a repeated day keeps the last value read.
					for (int j = 0; j < sevenDay.length; j++) {
						String d = year + "-" + sevenDay[j];
						if (d.equals(time)) {
							tableValues[j] = Integer.parseInt(step);
						}
					}

				}

				stepChartView.setValues(tableValues);
				// Shows the count for the first sevenDay entry; for students showRank also writes
				// this view, so the text depends on which callback finishes last.
				tvLatestStep.setText(tableValues[0] + "");
			}

		} catch (Exception e) {

		}
	}

	private void initStepsDistribution() {
		Log.i("beginTime===", beginTime);

		Map<String, String> paramsMap = ((ABDApplication) super.getApplication())
				.getJsonTokenMap(StepActivity.this);
		// The "s" key names the server operation; flag, fixed at "2", goes as type.
		paramsMap.put("s", "initStepsDistribution");
		paramsMap.put("beginTime", beginTime);
		paramsMap.put("endTime", endTime);
		paramsMap.put("type", flag);

		Log.i("beginTime---endTime", beginTime + "----" + endTime);

		GKHttp GKHttp = new GKHttp(StepActivity.this);
		GKHttp.requestReJSONObjectAsync("https://school-service.example/app/parent/parent.app", false,
				1, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						// Set before the result is checked so that a null or error reply still
						// unlocks back navigation.
						isLoad = true;
						if (result == null) {
							// 未成功获得服务器数据
							showShortToast(R.string.toast_http_fail2);
						} else if (HttpReturnJsonUtil.isSuccess(result)) {
							try {
								Log.i("LatestStep--result", result + "");
								// A reply without a Steps array throws here; the error is printed
								// and the chart is left unchanged.
								JSONArray ja = result.getJSONArray("Steps");
								showStepsDistribution(ja);
								Log.i("LatestStep--ja", ja + "");
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// 服务器返回错误信息
							showShortToast(StringConstant
									.getErrorMsg(HttpReturnJsonUtil
											.getErrorCode(result)));
						}
					}
				});
	}

	// 初始化步数排名
	private void initStepRank() {
		Map<String, String> paramsMap = ((ABDApplication) super.getApplication())
				.getJsonTokenMap(StepActivity.this);
		paramsMap.put("s", "initStepRank");
		GKHttp GKHttp = new GKHttp(StepActivity.this);
		GKHttp.requestReJSONObjectAsync("https://school-service.example/app/parent/parent.app", false,
				0, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						if (result == null) {
							// 未成功获得服务器数据
							showShortToast(R.string.toast_http_fail2);
						} else if (HttpReturnJsonUtil.isSuccess(result)) {
							try {
								showRank(result);
							} catch (Exception e) {
							}
						} else {
							// 服务器返回错误信息
							showShortToast(StringConstant
									.getErrorMsg(HttpReturnJsonUtil
											.getErrorCode(result)));
						}
					}
				});
	}


	private void showRank(JSONObject result) throws JSONException {
		LayoutInflater layoutInflater = (LayoutInflater) (LayoutInflater
				.from(StepActivity.this));
		JSONArray steps = result.getJSONArray("Steps");
		int l = steps.length();

		// An empty ranking adds a single grey hint line instead of rows.
		if (l == 0) {
			TextView tv = new TextView(StepActivity.this);
			tv.setText(R.string.hint_empty);
			tv.setTextColor(Color.parseColor("#aaaaaa"));
			tv.setTextSize(16);
			tv.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
			tv.setPadding(0, 30, 0, 30);
			msgLayout.addView(tv);
		} else {
			// Rows are added in server order and the position i+1 is shown as the rank, so the
			// ordering comes entirely from the server.
			for (i = 0; i < l; i++) {
				JSONObject step = steps.getJSONObject(i);
				LinearLayout itemView = (LinearLayout) layoutInflater.inflate(
						R.layout.step_item, null);
				String terminalId2 = step.getString("terminalId");
				int stepCount = step.getInt("step");
				((TextView) (itemView.findViewById(R.id.tv_rank)))
						.setText((i + 1) + "");
				try {
					TextView rank = ((TextView) itemView
							.findViewById(R.id.tv_rank));
					// The first ten positions get red rank numbers.
					if (i < 10) {
						rank.setTextColor(getResources().getColor(
								R.color.color_red));
					}

					String sname = step.getString("sname");
					((TextView) (itemView.findViewById(R.id.tv_name)))
							.setText(sname);
					((TextView) (itemView.findViewById(R.id.tv_step)))
							.setText(stepCount
									+ "");
					String customHeadPic = step.getString("customHeadPic");
					ImageView headPic = (ImageView) itemView
							.findViewById(R.id.headpic);
					// A non-empty custom picture is loaded through ImageUtil with the second
					// token; otherwise a built-in image is chosen from the headPic value.
					if (!"".equals(customHeadPic)) {
						ImageUtil.setStudentHeadPic(headPic, customHeadPic,
								((ABDApplication) super.getApplication())
										.getToken_2(StepActivity.this),
								StepActivity.this, true);

					} else {
						headPic.setImageResource(StringConstant
								.getStudentMainHeadPic(step
										.getString("headPic")));

					}
					// A row whose fields fail to parse throws before this point, so it is skipped,
					// while later rows are still processed.
					msgLayout.addView(itemView);
					// The row for this activity's own terminal also fills the summary with its
					// step count and rank position.
					if (terminalId.equals(terminalId2)) {
						tvLatestStep.setText(stepCount + "");
						tvTop.setText((i + 1) + "");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// The back key is ignored until the distribution request has returned.
		if (isLoad) {
			super.onBackPressed();
		}
	}
}
