/*
 * Shows a list of login-count rows fetched from the parent service. onCreate wires the header and
 * a waiting panel, then calls initLoginTimes, which the retry text also calls. initLoginTimes
 * shows the spinner, checks the network, and sends the initLoginTimes request. On success it hides
 * the waiting panel and passes the response to initPage. initPage rebuilds chooseLayout with one
 * row per entry showing time and count, or a grey empty hint when the array is empty.
 */
package com.belteZa.main;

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

/**
 * 登录次数
 */
public class LoginTimesActivity extends WaitDialogActivity {

	private LinearLayout waitingLL;
	private LinearLayout showLayout;
	private ProgressBar waitingPB;
	private TextView refreshTV;

	private LinearLayout chooseLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logintimes);

		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("登录次数");
		headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The waiting panel has two states: a spinner while loading and retry text after a
		// failure. showLayout stays hidden until a page is built.
		waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout) findViewById(R.id.showLayout);
		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the retry text reruns the whole load, which resets the panel first.
				initLoginTimes();
			}
		});


		chooseLayout = (LinearLayout) findViewById(R.id.chooseLayout);
		initLoginTimes();
	}


	/**
	 * 登录次数
	 */
	private void initLoginTimes() {
		// The loading state is reset on every call, so a retry hides the previous failure text.
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		boolean isNetwork = isNetworkConnected(this);
		// Without a connection no request is sent, and the panel switches straight to the retry
		// text.
		if (!isNetwork) {
			showShortToast(R.string.toast_isNetwork_connected);
			waitingPB.setVisibility(View.GONE);
			refreshTV.setVisibility(View.VISIBLE);
		} else {
			Map<String, String> paramsMap = ((ABDApplication) this.getApplication()).getJsonTokenMap(this);
			paramsMap.put("s", "initLoginTimes");
			// Besides the service name in s, the request carries a j parameter. The numeric
			// argument below is 1 here, where the exam screen passes 0.
			paramsMap.put("j", "j");
			GKHttp gkHttp = new GKHttp(this);
			gkHttp.requestReJSONObjectAsync("https://www.schoolapp.example/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
				@Override
				public void onHttpReturn(JSONObject result) {
					// A null result counts as an HTTP failure, shown as retry text plus a toast.
					if (result == null) {
						waitingPB.setVisibility(View.GONE);
						refreshTV.setVisibility(View.VISIBLE);
						showShortToast(R.string.toast_http_fail2);
					} else {
						if (HttpReturnJsonUtil.isSuccess(result)) {
							// The waiting panel is hidden before parsing. If initPage throws, the
							// exception is swallowed and showLayout stays hidden.
							waitingLL.setVisibility(View.GONE);
							try {
								initPage(result);
								Log.i("result==========",result+"");
								showLayout.setVisibility(View.VISIBLE);
							} catch (Exception ignored) {
							}
						} else {
							// A server-side failure shows the server's message and offers the
							// retry.
							showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
							waitingPB.setVisibility(View.GONE);
							refreshTV.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		}
	}


	private void initPage(JSONObject jsonObject) throws JSONException {
		// Clearing first means a retry replaces the earlier rows instead of appending to them.
		chooseLayout.removeAllViews();
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		// The key is LoginTimes with a capital L. A response without it throws JSONException to
		// the caller, where it is swallowed.
		JSONArray loginTimes = jsonObject.getJSONArray("LoginTimes");
		int count = loginTimes.length();
		if (count == 0) {
			TextView emptyText = new TextView(this);
			emptyText.setText(R.string.hint_empty);
			emptyText.setTextColor(Color.parseColor("#aaaaaa"));
			emptyText.setTextSize(16);
			emptyText.setGravity(Gravity.CENTER_HORIZONTAL);
			// Padding is in pixels: 30 above and 30 below the centred hint.
			emptyText.setPadding(0, 30, 0, 30);
			chooseLayout.addView(emptyText);
		} else {
			for (int i = 0; i < count; i++) {
				JSONObject login = loginTimes.getJSONObject(i);
				Log.i("login===",""+login);
				// Each row reuses t_reportstimes_item: txt1 shows time, txt2 shows loginTimes, and
				// the right view is hidden.
				LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.t_reportstimes_item, null);
				TextView text = (TextView) itemView.findViewById(R.id.txt1);
				text.setText(login.getString("time"));
				text = (TextView) itemView.findViewById(R.id.txt2);
				text.setText(login.getString("loginTimes"));
				itemView.findViewById(R.id.right).setVisibility(View.GONE);
				chooseLayout.addView(itemView);
			}
		}
	}

}
