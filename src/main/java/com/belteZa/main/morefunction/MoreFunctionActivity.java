package com.belteZa.main.morefunction;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.main.LoginWebViewActivity;
import com.belteZa.main.personalCenter.BeiDouStatusActivity;
import com.belteZa.position.PositionSettingY1Activity;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.TDAlertDialog;

import java.util.Map;

import org.json.JSONObject;

/**
 * 显示更多功能
 *
 */
public class MoreFunctionActivity extends WaitDialogActivity {
	private String TAG=	"MoreFunctionActivity";
	private String name;
	private int headPicRes;
	private String customHeadPic;
	private ImageView fun_qqhm_iv,fun_aqgl_iv,fun_wxzt_iv,fun_dzwl_iv,fun_dwsz_iv,fun_ycgj_iv,fun_jz1jt_iv,fun_fhcc_iv,fun_clock_iv,fun_lswz_iv;
	private String terminalId;
	private String isgps="1";



	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.more_function);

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

		fun_qqhm_iv = (ImageView) findViewById(R.id.fun_qqhm);
		fun_aqgl_iv = (ImageView) findViewById(R.id.fun_aqgl);
		fun_wxzt_iv = (ImageView) findViewById(R.id.fun_wxzt);
		fun_clock_iv = (ImageView) findViewById(R.id.fun_clock);
		fun_dzwl_iv = (ImageView) findViewById(R.id.fun_dzwl);
		fun_dwsz_iv = (ImageView) findViewById(R.id.fun_dwsz);
		fun_ycgj_iv = (ImageView) findViewById(R.id.fun_ycgj);
		fun_jz1jt_iv = (ImageView) findViewById(R.id.fun_jz1jt);
		fun_fhcc_iv = (ImageView) findViewById(R.id.fun_fhcc);

		terminalId=	getIntent().getStringExtra("terminalId");
		fun_ycgj_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final TDAlertDialog dlg = new TDAlertDialog(MoreFunctionActivity.this, "确认要执行远程关机吗？");
				dlg.setSubmitListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						act("poweroff");
						dlg.dismiss();
					}
				});
				dlg.setTitleTxt("远程关机");
				dlg.show();
			}
		});
		fun_fhcc_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final TDAlertDialog dlg = new TDAlertDialog(MoreFunctionActivity.this, "设备上的所有数据都将被清除，确认要进行恢复出厂设置操作吗？");
				dlg.setSubmitListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						act("reset");
						dlg.dismiss();
					}
				});
				dlg.setTitleTxt("恢复出厂");
				dlg.show();
			}
		});
		fun_jz1jt_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final TDAlertDialog dlg = new TDAlertDialog(MoreFunctionActivity.this, "确认要进行监听操作吗？");
				dlg.setSubmitListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						act("callback1");
						dlg.dismiss();
					}
				});
				dlg.setTitleTxt("监听");
				dlg.show();
			}
		});
		fun_dwsz_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(MoreFunctionActivity.this,PositionSettingY1Activity.class);
				startActivity(i);

			}
		});
		fun_dzwl_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(MoreFunctionActivity.this, LoginWebViewActivity.class);
				i.putExtra("url", "https://www.parent-service.example/app/parent/trackRailM.jsp");
				i.putExtra("post", getToken());
				startActivity(i);
			}
		});
		//通讯录
		fun_qqhm_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(MoreFunctionActivity.this,PhonebookActivity.class);
				i.putExtra("softVersion", "I9-G-P-01");
				startActivity(i);
			}
		});
		//安全管理
		fun_aqgl_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("indexSet--","indexSet-------");
				Intent i = new Intent();
				i.setClass(MoreFunctionActivity.this,LoginWebViewActivity.class);
				i.putExtra("url", "https://www.parent-service.example/app/parent/indexSet.jsp");
				i.putExtra("post",getToken());
				i.putExtra("title", "安全管理");
				startActivity(i);
			}
		});

		//北斗状态
		fun_wxzt_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(MoreFunctionActivity.this,BeiDouStatusActivity.class);
				startActivity(i);
			}
		});
		//闹钟设置
		fun_clock_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(MoreFunctionActivity.this,ClockSettingActivity.class);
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
