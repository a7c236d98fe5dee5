/*
 * Loads a second positioning-mode setting from the server, lets the user pick one of two image
 * options, and posts the choice back. It follows the same load, select and save flow as the other
 * settings screen, but uses its own layout, server actions and the positionMode key. Its value
 * mapping is inverted: "1" marks the in-time image and "0" the continuous one. The shared
 * settingValue string links the fetch, the clicks and the save.
 */
package com.belteZa.position;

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

import java.util.Map;

import org.json.JSONObject;

/**
 * 定位的设置
 * 
 */
public class PositionSettingY2Activity  extends WaitDialogActivity {
	/**
	 * Starts as "1", the in-time choice, so saving before the load finishes sends in-time.
	 */
	private String settingValue ="1";
	private LinearLayout showLayout;
	//等待加载信息
	private LinearLayout waitingLL;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	
	private ImageView ivInTimePosition;
	private ImageView ivContinuousPosition;

	private Button btOpenPosition;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.position_setting_y2);
		
		TextView title = (TextView)findViewById(R.id.headtitle);
		title.setText(R.string.title_position_setting);
		title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
		ImageView backbtn = (ImageView)findViewById(R.id.headback);
		backbtn.setVisibility(View.VISIBLE);
		backbtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PositionSettingY2Activity.this.onBackPressed();
			}
		});
		
		waitingLL=(LinearLayout)findViewById(R.id.waitingLayout);
		showLayout=(LinearLayout)findViewById(R.id.showlayout);
		
		refreshTV=(TextView) findViewById(R.id.waitingFailText);
		waitingPB=(ProgressBar) findViewById(R.id.statusWaiting);
		// Tapping the failure text reruns the whole load, which first resets the views to the
		// waiting state.
		refreshTV.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				initSettingValue();
			}
		});
		
		btOpenPosition=(Button)findViewById(R.id.bt_open_position);  //点击确定
		btOpenPosition.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSetting();
			}
		});
		
		// initValue, reached from the response handler, reads the two option images, which are
		// assigned just below in this onCreate.
		initSettingValue();
		
		ivInTimePosition=(ImageView)findViewById(R.id.in_time_position);
		ivContinuousPosition=(ImageView)findViewById(R.id.continuous_position);
		
		ivInTimePosition.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Here the in-time image stores "1" and the continuous image stores "0"; a click
				// changes only the local choice and the drawables until confirm is pressed.
				settingValue = "1";
				ivInTimePosition.setBackgroundResource(R.drawable.ok);
				ivContinuousPosition.setBackgroundResource(R.drawable.no);
			}
		});
		
		ivContinuousPosition.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				settingValue = "0";
				ivInTimePosition.setBackgroundResource(R.drawable.no);
				ivContinuousPosition.setBackgroundResource(R.drawable.ok);
			}
		});
	}
	
	/**
	 * Exactly "0" marks the continuous image ok; any other value, for example "1" or an
	 * unrecognised string, marks the in-time image ok.
	 */
	private void initValue(){
		if(settingValue.equals("0")){
			ivInTimePosition.setBackgroundResource(R.drawable.no);
			ivContinuousPosition.setBackgroundResource(R.drawable.ok);
		}else{
			ivInTimePosition.setBackgroundResource(R.drawable.ok);
			ivContinuousPosition.setBackgroundResource(R.drawable.no);
		}
	}
	//初始化定位设置值
	private void initSettingValue() {
		// Shows the waiting state, with the content hidden, the spinner visible and the retry text
		// hidden.
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		
		String url="https://www.schoolapp.example/app/parent/parent.app";
		// The token map comes from the application, and the "s" entry selects the getY2Setting
		// action.
		Map<String, String> paramsMap = ((ABDApplication) PositionSettingY2Activity.this.getApplication()).getJsonTokenMap(PositionSettingY2Activity.this);
		paramsMap.put("s", "getY2Setting");
		new GKHttp(PositionSettingY2Activity.this).requestReJSONObjectAsync(url, false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				Log.i("定位结果值。。。",""+result);
				// A null result means no usable response, so the spinner stops and the retry text
				// appears while the content stays hidden.
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
					waitingPB.setVisibility(View.GONE);
					refreshTV.setVisibility(View.VISIBLE);
				} else if (HttpReturnJsonUtil.isSuccess(result)) {
					waitingLL.setVisibility(View.GONE);
					try {
						settingValue = result.getString("positionMode");
						// An empty positionMode is treated as "1", so the in-time image is shown
						// selected; for example, "" becomes "1" and initValue marks in-time ok.
						if("".equals(settingValue)){
							settingValue="1";
						}
						Log.i("settingValue-----",settingValue);
						initValue();
						showLayout.setVisibility(View.VISIBLE);
					} catch (Exception e) {
					}
				} else {
					// A non-success reply shows the message mapped from its error code and returns
					// to the retry state.
					showShortToast(StringConstant.getErrorMsg(HttpReturnJsonUtil.getErrorCode(result)));
					waitingPB.setVisibility(View.GONE);
					refreshTV.setVisibility(View.VISIBLE);
				}
				
			}
		});
	}
	
	/**保存个人位置设置**/
	private void saveSetting() {
		// Sends the choice under the syncY2Set action with the same positionMode key it was read
		// from; the reply only produces a toast and the selection is left as is.
		Log.i("settingValue----- ",settingValue);
		String url="https://www.schoolapp.example/app/parent/parent.app";
		Map<String, String> paramsMap = ((ABDApplication) PositionSettingY2Activity.this.getApplication()).getJsonTokenMap(PositionSettingY2Activity.this);
		paramsMap.put("s", "syncY2Set");
		paramsMap.put("positionMode", settingValue);
		new GKHttp(PositionSettingY2Activity.this).requestReJSONObjectAsync(url, false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
				} else if (HttpReturnJsonUtil.isSuccess(result)) {
					showShortToast(R.string.set_success_Y2);
				} else {
					showShortToast(StringConstant.getErrorMsg(HttpReturnJsonUtil.getErrorCode(result)));
				}
			}
		});
	}
}
