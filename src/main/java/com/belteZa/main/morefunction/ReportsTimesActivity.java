/*
 * Fetches a list of per-period counts from the server and shows each entry as a row of three
 * texts. onCreate wires the header and the retry text, then calls initReportTimes, which checks
 * connectivity before sending the initReportTimes request. A successful reply goes to initPage,
 * which rebuilds chooseLayout from the ReportTimes array. Failures leave the retry text visible,
 * so a tap repeats the whole load.
 */
package com.belteZa.main.morefunction;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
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
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.util.HttpReturnJsonUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsTimesActivity extends WaitDialogActivity {
	private LinearLayout showLayout;
	private LinearLayout chooseLayout;
	private LinearLayout waitingLL;
	private TextView refreshTV;// 刷新加载界面
	private ProgressBar waitingPB;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reportstimes);
		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("网络状态");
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
		showLayout = (LinearLayout) findViewById(R.id.showLayout);
		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initReportTimes();
			}
		});
		chooseLayout = (LinearLayout) findViewById(R.id.chooseLayout);
		initReportTimes();
	}

	private void initReportTimes() {
		// Hides the content while loading. Each failure path below hides the spinner and shows the
		// retry text, leaving the content hidden.
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		// With no network, a toast is shown and the spinner gives way to the retry text.
		boolean isNetwork = isNetworkConnected(ReportsTimesActivity.this);
		if (!isNetwork) {
			showShortToast(R.string.toast_isNetwork_connected);
			waitingPB.setVisibility(View.GONE);
			refreshTV.setVisibility(View.VISIBLE);
		} else {
			Map<String, String> paramsMap = ((ABDApplication) getApplication())
					.getJsonTokenMap(this);
			paramsMap.put("s", "initReportTimes");
			paramsMap.put("j", "j");
			GKHttp gs = new GKHttp(this);
			gs.requestReJSONObjectAsync("https://www.parentportal.example/app/parent/parent.app", false, 1,
					paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
						@Override
						public void onHttpReturn(JSONObject result) {
							if (result == null) {
								waitingPB.setVisibility(View.GONE);
								refreshTV.setVisibility(View.VISIBLE);
								showShortToast(R.string.toast_http_fail2);
							} else if (HttpReturnJsonUtil.isSuccess(result)) {
								waitingLL.setVisibility(View.GONE);
								try {
									initPage(result);
									Log.i("result==========", result + "");
									showLayout.setVisibility(View.VISIBLE);
								} catch (Exception e) {
								}
							} else {
								// Here the message text is taken straight from the response
								// instead of being mapped from an error code.
								showShortToast(HttpReturnJsonUtil
										.getErrorMsg(result));
								waitingPB.setVisibility(View.GONE);
								refreshTV.setVisibility(View.VISIBLE);
							}
						}
					});
		}
	}

	private void initPage(JSONObject result) throws JSONException {
		// Clearing first stops rows from piling up when a retry calls this method again.
		chooseLayout.removeAllViews();
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		// getJSONArray throws JSONException when ReportTimes is absent. The caller's catch then
		// skips making the content layout visible.
		JSONArray reportTimes = result.getJSONArray("ReportTimes");
		int l = reportTimes.length();
		LinearLayout itemView;
		JSONObject report;
		// An empty array produces one grey, centred hint line instead of rows.
		if (l == 0) {
			TextView tv = new TextView(this);
			tv.setText(R.string.hint_empty);
			tv.setTextColor(Color.parseColor("#aaaaaa"));
			tv.setTextSize(16);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setPadding(0, 30, 0, 30);
			chooseLayout.addView(tv);
		} else {
			// Each entry must carry time, startupTimes and reportTimes strings, shown in txt1 to
			// txt3. A missing key throws and ends the loop, and rows already added stay in place.
			for (int i = 0; i < l; i++) {
				report = reportTimes.getJSONObject(i);
				// The row's right image is hidden and no click handler is attached, so the rows
				// are for display only.
				itemView = (LinearLayout) layoutInflater.inflate(
						R.layout.t_reportstimes_item, null);
				((TextView) itemView.findViewById(R.id.txt1)).setText(report
						.getString("time"));
				((TextView) itemView.findViewById(R.id.txt2)).setText(report
						.getString("startupTimes"));
				((TextView) itemView.findViewById(R.id.txt3)).setText(report
						.getString("reportTimes"));
				((ImageView) itemView.findViewById(R.id.right))
						.setVisibility(View.GONE);
				chooseLayout.addView(itemView);
			}
		}
	}
}
