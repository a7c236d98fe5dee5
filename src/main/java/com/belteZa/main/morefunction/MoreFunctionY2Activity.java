package com.belteZa.main.morefunction;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.main.LoginWebViewActivity;
import com.belteZa.position.PositionSettingY2Activity;
import com.belteZa.util.HttpReturnJsonUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * 显示更多功能
 *
 */
public class MoreFunctionY2Activity extends WaitDialogActivity {
	private String TAG=	"MoreFunctionY2Activity";
	private ImageView fun_dzwl_iv,fun_dwsz_iv,fun_dcgj_iv,fun_sos_iv,fun_sbcs_iv;
	private String terminalId;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.more_function_y2);

		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText(R.string.title_function);
		headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		fun_dzwl_iv = (ImageView) findViewById(R.id.fun_dzwl);
		fun_dwsz_iv = (ImageView) findViewById(R.id.fun_dwsz);
		fun_sos_iv = (ImageView) findViewById(R.id.fun_sos);
		fun_dcgj_iv = (ImageView) findViewById(R.id.fun_dcgj);
		fun_sbcs_iv = (ImageView) findViewById(R.id.fun_sbcs);

		terminalId=	getIntent().getStringExtra("terminalId");

		fun_dcgj_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent();
				i.setClass(MoreFunctionY2Activity.this, PowerOffY2Activity.class);
				startActivity(i);

			}
		});
		fun_dwsz_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(MoreFunctionY2Activity.this,PositionSettingY2Activity.class);
				startActivity(i);
			}
		});

		fun_dzwl_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(MoreFunctionY2Activity.this, LoginWebViewActivity.class);
				i.putExtra("url", "https://www.parent-service.example/app/parent/trackRailY.jsp");
				i.putExtra("post", getToken());
				startActivity(i);
			}
		});

		fun_sbcs_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(MoreFunctionY2Activity.this, ReportsTimesActivity.class);
				i.putExtra("terminalId",terminalId);
				startActivity(i);
			}
		});

		fun_sos_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(MoreFunctionY2Activity.this, SosSettingY2Activity.class);
				i.putExtra("terminalId",terminalId);
				startActivity(i);
			}
		});

	}

	private void act(String act) {
		ABDApplication app = (ABDApplication) getApplication();
		Map<String, String> paramsMap = app.getJsonTokenMap(this);
		paramsMap.put("s", "doremote");
		paramsMap.put("j", "j");
		paramsMap.put("act", act);

		GKHttp http = new GKHttp(this);
		http.requestReJSONObjectAsync("https://www.parent-service.example/app/parent/parent.app", false, 1,
				paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {

					@Override
					public void onHttpReturn(JSONObject result) {
						if (result == null) {
							showShortToast(R.string.toast_http_fail2);
						} else if (HttpReturnJsonUtil.isSuccess(result)) {
							showShortToast("指令已发出");
						} else {
							if (HttpReturnJsonUtil.getErrorCode(result) == 1) {
								showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
							} else {
								showShortToast("指令发送失败");
							}
						}
					}
				});
	}

		/**
		 * 取得token的方法
		 */
		private String getToken () {
			ABDApplication app = (ABDApplication) getApplication();
			String loginToken = "from=hjy&" + "token=" + app.getToken_2(this) + "&ttt=" + Math.random();
			return loginToken;
		}


	}
