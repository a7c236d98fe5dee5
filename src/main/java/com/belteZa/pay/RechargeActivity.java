/*
 * Shows a list of fee records: onCreate binds the header and msgLayout and calls initRecharge,
 * which posts s=initRecharge to the parent app endpoint and, on a successful reply, passes the
 * JSON to initPage to render the AmountDetails array.
 */
package com.belteZa.pay;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.GKHttp.AsyncCallBack;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.util.HttpReturnJsonUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends WaitDialogActivity {
	/**
	 * Container that initPage appends rows to without clearing; it is filled once, from onCreate.
	 */
	private LinearLayout msgLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terminalsyncmsg);
		TextView headtitle=(TextView)findViewById(R.id.headtitle);
		headtitle.setText("费用明细");
		headtitle.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The back arrow goes through onBackPressed, so it behaves like the hardware back
				// key.
				onBackPressed();
			}
		});
		msgLayout = (LinearLayout)findViewById(R.id.msgLayout);
		initRecharge();
	}
	
	private void initRecharge(){
		boolean isNetwork = isNetworkConnected(this);
		// Without a network only a toast is shown and the list stays empty, with no placeholder.
		if(!isNetwork){
			showShortToast(R.string.toast_isNetwork_connected);
		}else{
			Map<String, String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
			paramsMap.put("s", "initRecharge");
			paramsMap.put("j", "j");
			GKHttp gkHttp = new GKHttp(RechargeActivity.this);
			String url = "https://www.school-app.example/app/parent/parent.app";
			gkHttp.requestReJSONObjectAsync(url, false, 1, paramsMap, new AsyncCallBack<JSONObject>() {
						
						@Override
						public void onHttpReturn(JSONObject result) {
							// A null reply or a failure reply only shows a toast; there is no
							// retry control on this screen.
							if (result == null) {
								showShortToast(R.string.toast_http_fail2);
							} else {
								if (HttpReturnJsonUtil.isSuccess(result)) {
									try {
										initPage(result);
										Log.i("result==========", result+"");
									} catch (Exception e) {
									}
								} else {
									showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
								}
							}
						}
						
					} );
		}
	}
	
	/**
	 * 初始化界面
	 * @param result
	 * @throws JSONException 
	 */
	private void initPage(JSONObject result) throws JSONException{
		
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		JSONArray amountDetails=result.getJSONArray("AmountDetails");
		int l=amountDetails.length();
		// An empty array gets a grey centred placeholder with 30 pixels of padding above and
		// below.
		if(l==0){
			TextView tv=new TextView(RechargeActivity.this);
			tv.setText(R.string.hint_empty);
			tv.setTextColor(Color.parseColor("#aaaaaa"));
			tv.setTextSize(16f);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setPadding(0, 30, 0, 30);
			msgLayout.addView(tv);
		}else{
			for(int i=0;i<l;i++){
				JSONObject act = amountDetails.getJSONObject(i);
				LinearLayout itemView = (LinearLayout)layoutInflater.inflate(R.layout.recharge_item, null);
				// bizType "1" gets a plus sign and any other value a minus sign; the amount string
				// is shown as received.
				if(act.getString("bizType").equals("1")){
					((TextView)itemView.findViewById(R.id.title)).setText("+ "+act.getString("amount")+"元");
				}else {
					((TextView)itemView.findViewById(R.id.title)).setText("- "+act.getString("amount")+"元");
				}
				((TextView)itemView.findViewById(R.id.info)).setText(act.getString("time"));
				((TextView)itemView.findViewById(R.id.remark)).setText(act.getString("remark"));
				// Rows are appended in array order.
				msgLayout.addView(itemView);
			}
		}
	}
}
