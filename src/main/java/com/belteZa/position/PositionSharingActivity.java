package com.belteZa.position;

import java.util.Map;

import org.json.JSONObject;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.util.HttpReturnJsonUtil;

/**
 * 位置共享：取孩子当前位置，交给系统分享
 */
public class PositionSharingActivity extends WaitDialogActivity {
	private TextView shareText;
	private Button shareBtn;
	private int isgpsI;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.position_sharing);

		TextView title = (TextView) findViewById(R.id.headtitle);
		title.setText("位置共享");
		title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		ImageView backbtn = (ImageView) findViewById(R.id.headback);
		backbtn.setVisibility(View.VISIBLE);
		backbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PositionSharingActivity.this.onBackPressed();
			}
		});

		isgpsI = getIntent().getIntExtra("isgpsI", 0);
		shareText = (TextView) findViewById(R.id.share_text);
		shareBtn = (Button) findViewById(R.id.share);
		shareBtn.setEnabled(false);
		shareBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_TEXT, shareText.getText().toString());
				startActivity(Intent.createChooser(send, "位置共享"));
			}
		});

		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "userPosition");
		paramsMap.put("needAddr", "1");
		new GKHttp(this).requestReJSONObjectAsync("https://api.parentapp.example/app/parent/parent.app", false, 1,
				paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						if (result == null) {
							showShortToast(R.string.toast_http_fail2);
						} else if (!HttpReturnJsonUtil.isSuccess(result)) {
							showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						} else {
							isgpsI = result.optInt("isgps", isgpsI);
							if (isgpsI == 0) {
								shareText.setText(R.string.toast_no_position);
								return;
							}
							shareText.setText("位置：" + result.optString("address") + "\n时间："
									+ result.optString("positiontime") + "\n定位方式："
									+ (isgpsI == 1 ? "GPS定位" : "WIFI定位"));
							shareBtn.setEnabled(true);
						}
					}
				});
	}
}
