/*
 * Drives a start/stop satellite search screen. The one button first sends a start request; on
 * success the screen draws the first report, starts a background thread that re-requests the
 * report every 15 seconds, and switches the button to stop. Each report is drawn by initResult
 * into two fixed rows of twelve bar slots, one for BeiDou and one for GPS, but only when its
 * reportTime is later than the serverTime saved from the start reply. The thread field is the
 * shared state: starting replaces it, while the stop reply, finish and onDestroy clear it by
 * setting its stop flag. Leaving through finish also sends a stop request on a separate thread.
 */
package com.belteZa.main.personalCenter;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.GKHttp.AsyncCallBack;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.util.DateUtil;
import com.belteZa.util.HttpReturnJsonUtil;

import java.sql.Timestamp;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeiDouStatusActivity extends WaitDialogActivity {

	private TextView reportTimeTxt;
	private TextView infoTV;
	private LinearLayout resultLL;
	/**
	 * Each of the eight slot arrays holds exactly twelve views filled in onCreate, index i
	 * standing for slot i+1; initResult loops i from 0 to 11 and indexes them directly, so the
	 * layout and these arrays must keep twelve entries.
	 */
	private LinearLayout[] bdLLArray;
	private TextView[] bdValueTVArray;
	private LinearLayout[] bdValueLLArray;
	private TextView[] bdIdTVArray;
	private LinearLayout[] gpsLLArray;
	private TextView[] gpsValueTVArray;
	private LinearLayout[] gpsValueLLArray;
	private TextView[] gpsIdTVArray;
	private Button submitB;
	/**
	 * Current poll thread, or null once a stop reply, finish or onDestroy has cleared it; a new
	 * start flags any old one to stop first so only the newest keeps updating views.
	 */
	private BeiDouThread thread;
	/**
	 * Scale base for bar heights: initResult multiplies each value by maxLength/60, which integer
	 * division makes 5, so a value of 40 gives a 200-pixel bar.
	 */
	private int maxLength = 300;
	private LinearLayout bdMainLL;
	private LinearLayout gpsMainLL;
	
	/**
	 * Taken from the start reply; initResult ignores any report whose reportTime is not strictly
	 * later, so a report from before this search is never drawn. Stays 0 until a start succeeds.
	 */
	private long serverTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// 装载界面
		setContentView(R.layout.beidoustatus);

		// 加载界面title
		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("查看卫星状态");
		headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		// 左上角返回键处理
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		infoTV = (TextView) findViewById(R.id.infoTxt);
		infoTV.setText("请点击开始按钮进行搜星");

		resultLL = (LinearLayout) findViewById(R.id.resultLL);
		reportTimeTxt = (TextView) findViewById(R.id.reportTimeTxt);
		
		// 北斗卫星状态
		bdMainLL = (LinearLayout) findViewById(R.id.bdMainLL);
		// Both chart containers get a fixed height of 450 pixels set in code, overriding whatever
		// the layout declares.
		ViewGroup.LayoutParams lp = bdMainLL.getLayoutParams();
		lp.height = 450;
		bdMainLL.setLayoutParams(lp);
		
		bdLLArray = new LinearLayout[]{
				(LinearLayout)findViewById(R.id.bd1LL),
				(LinearLayout)findViewById(R.id.bd2LL),
				(LinearLayout)findViewById(R.id.bd3LL),
				(LinearLayout)findViewById(R.id.bd4LL),
				(LinearLayout)findViewById(R.id.bd5LL),
				(LinearLayout)findViewById(R.id.bd6LL),
				(LinearLayout)findViewById(R.id.bd7LL),
				(LinearLayout)findViewById(R.id.bd8LL),
				(LinearLayout)findViewById(R.id.bd9LL),
				(LinearLayout)findViewById(R.id.bd10LL),
				(LinearLayout)findViewById(R.id.bd11LL),
				(LinearLayout)findViewById(R.id.bd12LL)
				};

		bdValueTVArray = new TextView[]{
				(TextView)findViewById(R.id.bdValue1),
				(TextView)findViewById(R.id.bdValue2),
				(TextView)findViewById(R.id.bdValue3),
				(TextView)findViewById(R.id.bdValue4),
				(TextView)findViewById(R.id.bdValue5),
				(TextView)findViewById(R.id.bdValue6),
				(TextView)findViewById(R.id.bdValue7),
				(TextView)findViewById(R.id.bdValue8),
				(TextView)findViewById(R.id.bdValue9),
				(TextView)findViewById(R.id.bdValue10),
				(TextView)findViewById(R.id.bdValue11),
				(TextView)findViewById(R.id.bdValue12)
				};
		
		bdValueLLArray = new LinearLayout[]{
				(LinearLayout)findViewById(R.id.bdValue1LL),
				(LinearLayout)findViewById(R.id.bdValue2LL),
				(LinearLayout)findViewById(R.id.bdValue3LL),
				(LinearLayout)findViewById(R.id.bdValue4LL),
				(LinearLayout)findViewById(R.id.bdValue5LL),
				(LinearLayout)findViewById(R.id.bdValue6LL),
				(LinearLayout)findViewById(R.id.bdValue7LL),
				(LinearLayout)findViewById(R.id.bdValue8LL),
				(LinearLayout)findViewById(R.id.bdValue9LL),
				(LinearLayout)findViewById(R.id.bdValue10LL),
				(LinearLayout)findViewById(R.id.bdValue11LL),
				(LinearLayout)findViewById(R.id.bdValue12LL)
				};
		
		bdIdTVArray = new TextView[]{
				(TextView)findViewById(R.id.bdId1),
				(TextView)findViewById(R.id.bdId2),
				(TextView)findViewById(R.id.bdId3),
				(TextView)findViewById(R.id.bdId4),
				(TextView)findViewById(R.id.bdId5),
				(TextView)findViewById(R.id.bdId6),
				(TextView)findViewById(R.id.bdId7),
				(TextView)findViewById(R.id.bdId8),
				(TextView)findViewById(R.id.bdId9),
				(TextView)findViewById(R.id.bdId10),
				(TextView)findViewById(R.id.bdId11),
				(TextView)findViewById(R.id.bdId12)
				};
		
		// GPS卫星状态
		gpsMainLL = (LinearLayout) findViewById(R.id.gpsMainLL);
		lp = gpsMainLL.getLayoutParams();
		lp.height = 450;
		gpsMainLL.setLayoutParams(lp);
		
		gpsLLArray = new LinearLayout[]{
				(LinearLayout)findViewById(R.id.gps1LL),
				(LinearLayout)findViewById(R.id.gps2LL),
				(LinearLayout)findViewById(R.id.gps3LL),
				(LinearLayout)findViewById(R.id.gps4LL),
				(LinearLayout)findViewById(R.id.gps5LL),
				(LinearLayout)findViewById(R.id.gps6LL),
				(LinearLayout)findViewById(R.id.gps7LL),
				(LinearLayout)findViewById(R.id.gps8LL),
				(LinearLayout)findViewById(R.id.gps9LL),
				(LinearLayout)findViewById(R.id.gps10LL),
				(LinearLayout)findViewById(R.id.gps11LL),
				(LinearLayout)findViewById(R.id.gps12LL)
				};
		
		gpsValueTVArray = new TextView[]{
				(TextView)findViewById(R.id.gpsValue1),
				(TextView)findViewById(R.id.gpsValue2),
				(TextView)findViewById(R.id.gpsValue3),
				(TextView)findViewById(R.id.gpsValue4),
				(TextView)findViewById(R.id.gpsValue5),
				(TextView)findViewById(R.id.gpsValue6),
				(TextView)findViewById(R.id.gpsValue7),
				(TextView)findViewById(R.id.gpsValue8),
				(TextView)findViewById(R.id.gpsValue9),
				(TextView)findViewById(R.id.gpsValue10),
				(TextView)findViewById(R.id.gpsValue11),
				(TextView)findViewById(R.id.gpsValue12)
				};
		
		gpsValueLLArray = new LinearLayout[]{
				(LinearLayout)findViewById(R.id.gpsValue1LL),
				(LinearLayout)findViewById(R.id.gpsValue2LL),
				(LinearLayout)findViewById(R.id.gpsValue3LL),
				(LinearLayout)findViewById(R.id.gpsValue4LL),
				(LinearLayout)findViewById(R.id.gpsValue5LL),
				(LinearLayout)findViewById(R.id.gpsValue6LL),
				(LinearLayout)findViewById(R.id.gpsValue7LL),
				(LinearLayout)findViewById(R.id.gpsValue8LL),
				(LinearLayout)findViewById(R.id.gpsValue9LL),
				(LinearLayout)findViewById(R.id.gpsValue10LL),
				(LinearLayout)findViewById(R.id.gpsValue11LL),
				(LinearLayout)findViewById(R.id.gpsValue12LL)
				};
		
		gpsIdTVArray = new TextView[]{
				(TextView)findViewById(R.id.gpsId1),
				(TextView)findViewById(R.id.gpsId2),
				(TextView)findViewById(R.id.gpsId3),
				(TextView)findViewById(R.id.gpsId4),
				(TextView)findViewById(R.id.gpsId5),
				(TextView)findViewById(R.id.gpsId6),
				(TextView)findViewById(R.id.gpsId7),
				(TextView)findViewById(R.id.gpsId8),
				(TextView)findViewById(R.id.gpsId9),
				(TextView)findViewById(R.id.gpsId10),
				(TextView)findViewById(R.id.gpsId11),
				(TextView)findViewById(R.id.gpsId12)
				};
		
		submitB = (Button) findViewById(R.id.submit);
		// The button begins in start mode; initSubmitStart and initSubmitStop swap its label and
		// listener, so the same button toggles between the two requests.
		initSubmitStart();
	}

	/**
	 * 开始搜星
	 */
	private void requestSatelliteStart() {
		// Fresh token parameters come from the application on every call; the start request sends
		// sendNow as 1, while the poll thread sends 0.
		Map<String, String> paramsMap = ((ABDApplication) getApplication())
				.getJsonTokenMap(this);
		paramsMap.put("s", "requestSatellite");
		paramsMap.put("sendNow", "1");
		new GKHttp(this).requestReJSONObjectAsync(
				"https://www.parentportal.example/app/parent/parent.app", false, 1,
				paramsMap, new AsyncCallBack<JSONObject>() {

					@Override
					public void onHttpReturn(JSONObject result) {

						// A null result means the request failed; the button and any running
						// thread stay as they were.
						if (result == null) {
							showShortToast(R.string.toast_http_fail2);
							return;
						}

						if (HttpReturnJsonUtil.isSuccess(result)) {	
							// Order matters: serverTime must be stored before initResult so the
							// first report is filtered against it, and the button switches to stop
							// only after the thread starts. Any exception, such as a missing key
							// in the reply, skips the remaining steps, leaving the button in start
							// mode and no new thread running.
							try {
								serverTime = result.getLong("serverTime");
								infoTV.setText("正在搜星中");
								initResult(result);
								// Flags any earlier thread so that only one poll loop keeps
								// updating the views.
								if(thread != null){
									thread.stop = true;
								}
								thread = new BeiDouThread();
								thread.start();
								initSubmitStop();
							} catch (Exception e) {
							}
						} else {
							showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						}
					}
				});
	}

	/**
	 * 停止搜星
	 */
	private void stopSatellite() {
		// Only a successful reply stops the local thread and resets the screen to its start state;
		// on a failed stop the button stays in stop mode and polling goes on.
		Map<String, String> paramsMap = ((ABDApplication) getApplication())
				.getJsonTokenMap(this);
		paramsMap.put("s", "stopSatellite");
		new GKHttp(this).requestReJSONObjectAsync(
				"https://www.parentportal.example/app/parent/parent.app", false, 1,
				paramsMap, new AsyncCallBack<JSONObject>() {

					@Override
					public void onHttpReturn(JSONObject result) {

						if (result == null) {
							showShortToast(R.string.toast_http_fail2);
							return;
						}

						if (HttpReturnJsonUtil.isSuccess(result)) {			
							if(thread != null){
								thread.stop = true;
								thread = null;
							}
							resultLL.setVisibility(View.GONE);
							infoTV.setText("请点击开始按钮进行搜星");
							infoTV.setVisibility(View.VISIBLE);
							initSubmitStart();
						} else {
							showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						}
					}
				});
	}
	
	/**
	 * 初始化开始按钮
	 */
	private void initSubmitStart(){
		submitB.setText("开始");
		submitB.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				requestSatelliteStart();
			}});
	}
	
	/**
	 * 初始化停止按钮
	 */
	private void initSubmitStop(){
		submitB.setText("停止");
		submitB.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				stopSatellite();
			}});
	}

	// 每15秒轮询一次搜星结果，直到stop被置位
	private class BeiDouThread extends Thread{
		
		/**
		 * Set from outside the loop to end it; it is read after each 15-second sleep, and again on
		 * the UI thread before drawing, so a result fetched just before stopping is dropped.
		 */
		public boolean stop = false;
		
		@Override
		public void run() {
			while(true){
				try {
					// Sleeping first means the first poll comes 15 seconds after the start reply,
					// which was already drawn.
					Thread.sleep(15000);
					if(stop){
						break;
					}
					Map<String, String> paramsMap = ((ABDApplication) getApplication())
							.getJsonTokenMap(BeiDouStatusActivity.this);
					paramsMap.put("s", "requestSatellite");
					paramsMap.put("sendNow", "0");
					
					// Unlike the start and stop requests, this call takes no callback and returns
					// the reply directly on this background thread; the reply reaches the views
					// through runOnUiThread.
					final JSONObject result = new GKHttp(
							BeiDouStatusActivity.this).postReJSONObject(
							"https://www.parentportal.example/app/parent/parent.app", paramsMap);
					
					// Failed or unsuccessful polls are skipped without notice, and the loop simply
					// waits for the next round.
					if (result != null
							&& HttpReturnJsonUtil.isSuccess(result)) {
						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								if(!stop){
									try {
										initResult(result);
									} catch (Exception e) {
									}
								}
							}});
					} 
				} catch (Exception e) {
					
				}
			}
		}
	}
	
	/**
	 * 初始化搜星结果
	 */
	private void initResult(JSONObject result) throws JSONException {
		// Throws JSONException if reportTime, posType or either status array is missing, and
		// Integer.valueOf throws NumberFormatException on a non-integer value; both reach the
		// callers, which catch and ignore them, possibly after some slots were already updated.
		long reportTime = result.getLong("reportTime");
		// Example: with serverTime 1000, a report with reportTime 1000 or 900 leaves the screen
		// untouched and the info text visible; reportTime 1001 hides the text and draws the
		// charts.
		if(reportTime > serverTime){
			infoTV.setVisibility(View.GONE);
			String posTypeName;
			int posType = result.getInt("posType");
			// posType 2 and 3 get their own labels; every other value, including 0, shows the
			// still-locating label.
			if(posType == 2){
				posTypeName = "2D定位"; 
			}else if(posType == 3){
				posTypeName = "3D定位"; 
			}else{
				posTypeName = "定位中";
			}
			reportTimeTxt.setText("时间："
					+ DateUtil.formatTimestampToStr(new Timestamp(
							reportTime))+"  "+posTypeName);
			
			JSONArray bdJa = result.getJSONArray("bdSatelliteStatus");
			JSONArray gpsJa = result.getJSONArray("gpsSatelliteStatus");
			
			int bdLength = bdJa.length();
			int i;
			// Fills the first min(length, 12) slots in array order and hides the rest with
			// INVISIBLE, which keeps their space so bars stay in fixed columns; entries past the
			// twelfth are not shown. Example: five BeiDou entries fill slots 1-5 and hide slots
			// 6-12.
			for(i = 0;i<12;i++){
				if(i<bdLength){
					JSONObject bdJo = bdJa.getJSONObject(i);
					String value = bdJo.getString("value");
					bdValueTVArray[i].setText(value);
					ViewGroup.LayoutParams lp = bdValueLLArray[i].getLayoutParams();
					// Height is (300/60)*value = 5*value pixels; a value of 0 gives a zero-height
					// bar while its text and id still show.
					lp.height = (maxLength/60)*Integer.valueOf(value);
					bdValueLLArray[i].setLayoutParams(lp);
					bdIdTVArray[i].setText(bdJo.getString("id"));
					bdLLArray[i].setVisibility(View.VISIBLE);
				}else{
					bdLLArray[i].setVisibility(View.INVISIBLE);
				}
			}
			
			int gpsLength = gpsJa.length();
			// Same slot filling and bar scaling as the BeiDou loop, applied to gpsSatelliteStatus
			// and the GPS arrays.
			for(i = 0;i<12;i++){
				if(i<gpsLength){
					JSONObject gpsJo = gpsJa.getJSONObject(i);
					String value = gpsJo.getString("value");
					gpsValueTVArray[i].setText(value);
					ViewGroup.LayoutParams lp = gpsValueLLArray[i].getLayoutParams();
					lp.height = (maxLength/60)*Integer.valueOf(value);
					gpsValueLLArray[i].setLayoutParams(lp);
					gpsIdTVArray[i].setText(gpsJo.getString("id"));
					gpsLLArray[i].setVisibility(View.VISIBLE);
				}else{
					gpsLLArray[i].setVisibility(View.INVISIBLE);
				}
			}
			// The result panel appears only once a report passes the time filter, so after a start
			// it stays hidden until a fresh report arrives.
			resultLL.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void finish() {
		// A stop request is sent only while a poll thread exists. It runs on a new thread because
		// postReJSONObject returns its reply directly, and that reply is ignored since the
		// activity is closing.
		if(thread != null){
			thread.stop = true;
			thread = null;
			new Thread(new Runnable(){
	
				@Override
				public void run() {
					Map<String, String> paramsMap = ((ABDApplication) getApplication())
							.getJsonTokenMap(BeiDouStatusActivity.this);
					paramsMap.put("s", "stopSatellite");
					new GKHttp(BeiDouStatusActivity.this).postReJSONObject(
							"https://www.parentportal.example/app/parent/parent.app", paramsMap);				
				}}).start();
		}
		
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		// Only the local loop is stopped here; unlike finish, no stop request is sent.
		if(thread != null){
			thread.stop = true;
			thread = null;
		}
		super.onDestroy();
	}
	
}
