/*
 * Loads a positioning setting from the server, lets the user pick one of two image options, and
 * posts the choice back. onCreate wires the header, the retry text and the confirm button, starts
 * the load, and then binds the two option images. All paths share the settingValue string: "0"
 * marks the in-time image, and any other value marks the continuous one. Loading, failure and
 * loaded states are shown by toggling the waiting and content layouts.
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
public class PositionSettingY1Activity  extends WaitDialogActivity {
	/**
	 * Holds the choice that save sends; it starts as "0", so saving before a load finishes sends
	 * the in-time choice.
	 */
	private String settingValue ="0";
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
		setContentView(R.layout.position_setting);
		
		TextView title = (TextView)findViewById(R.id.headtitle);
		title.setText(R.string.title_position_setting);
		title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
		ImageView backbtn = (ImageView)findViewById(R.id.headback);
		backbtn.setVisibility(View.VISIBLE);
		backbtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PositionSettingY1Activity.this.onBackPressed();
			}
		});
		
		waitingLL=(LinearLayout)findViewById(R.id.waitingLayout);
		showLayout=(LinearLayout)findViewById(R.id.showlayout);
		
		refreshTV=(TextView) findViewById(R.id.waitingFailText);
		waitingPB=(ProgressBar) findViewById(R.id.statusWaiting);
		// Tapping the failure text reruns the whole load, which first puts the views back into the
		// waiting state.
		refreshTV.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				initPositionSettingValue();
			}
		});
		
		btOpenPosition=(Button)findViewById(R.id.bt_open_position);  //点击确定
		btOpenPosition.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				savePositionSetting();
			}
		});
		
		// The response handler reaches initValue, which reads ivInTimePosition and
		// ivContinuousPosition; both are assigned just below in this same onCreate.
		initPositionSettingValue();
		
		ivInTimePosition=(ImageView)findViewById(R.id.in_time_position);
		ivContinuousPosition=(ImageView)findViewById(R.id.continuous_position);
		
		ivInTimePosition.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Option clicks only change the local choice and the two drawables; nothing is
				// sent until the confirm button is pressed.
				settingValue = "0";
				ivInTimePosition.setBackgroundResource(R.drawable.ok);
				ivContinuousPosition.setBackgroundResource(R.drawable.no);
			}
		});
		
		ivContinuousPosition.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				settingValue = "1";
				ivInTimePosition.setBackgroundResource(R.drawable.no);
				ivContinuousPosition.setBackgroundResource(R.drawable.ok);
			}
		});
	}
	
	/**
	 * Maps settingValue to the drawables: exactly "0" marks the in-time image ok, and anything
	 * else, such as "1", marks the continuous image ok.
	 */
	private void initValue(){
		if(settingValue.equals("0")){
			ivInTimePosition.setBackgroundResource(R.drawable.ok);
			ivContinuousPosition.setBackgroundResource(R.drawable.no);
		}else{
			ivInTimePosition.setBackgroundResource(R.drawable.no);
			ivContinuousPosition.setBackgroundResource(R.drawable.ok);
		}
	}
	//初始化定位设置值
	private void initPositionSettingValue() {
		// Enters the waiting state, with the content hidden, the spinner shown and the retry text
		// hidden.
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		
		String url="https://www.schoolapp.example/app/parent/parent.app";
		// Token parameters come from the application, and the "s" entry selects the server action,
		// here a system-settings fetch.
		Map<String, String> paramsMap = ((ABDApplication) PositionSettingY1Activity.this.getApplication()).getJsonTokenMap(PositionSettingY1Activity.this);
		paramsMap.put("s", "getSystemSetting");
		new GKHttp(PositionSettingY1Activity.this).requestReJSONObjectAsync(url, false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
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
						// The server's positionOpen string is stored unchanged, so any value other
						// than "0" shows as continuous.
						settingValue = result.getString("positionOpen");
						Log.i("settingValue-----",settingValue);
						initValue();
						showLayout.setVisibility(View.VISIBLE);
					} catch (Exception e) {
					}
				} else {
					// A non-success reply shows the message mapped from its error code and falls
					// back to the retry state.
					showShortToast(StringConstant.getErrorMsg(HttpReturnJsonUtil.getErrorCode(result)));
					waitingPB.setVisibility(View.GONE);
					refreshTV.setVisibility(View.VISIBLE);
				}
				
			}
		});
	}
	
	/**保存个人位置设置**/
	private void savePositionSetting() {
		// Sends the current choice as positionSet under the syncPositionSet action; the reply only
		// produces a toast and does not reload or change the selection.
		Log.i("settingValue----- ",settingValue);
		String url="https://www.schoolapp.example/app/parent/parent.app";
		Map<String, String> paramsMap = ((ABDApplication) PositionSettingY1Activity.this.getApplication()).getJsonTokenMap(PositionSettingY1Activity.this);
		paramsMap.put("s", "syncPositionSet");
		paramsMap.put("positionSet", settingValue);
		new GKHttp(PositionSettingY1Activity.this).requestReJSONObjectAsync(url, false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
				} else if (HttpReturnJsonUtil.isSuccess(result)) {
					showShortToast(R.string.set_success);
				} else {
					showShortToast(StringConstant.getErrorMsg(HttpReturnJsonUtil.getErrorCode(result)));
				}
			}
		});
	}
}
