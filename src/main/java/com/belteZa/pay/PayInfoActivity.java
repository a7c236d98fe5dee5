/*
 * Shows a recharge screen that loads the available recharge packages and deposit terms from the
 * parent app endpoint, lets the user pick one package and a payment mode, then asks the server for
 * an order string and hands it to JPay. onCreate wires the views and calls getPayInfo, whose
 * callback runs initPage to build the package grid, fill rechargeAmountList and set the default
 * key. Package clicks go through rechargeAmountSelected, which uses each layout's Integer tag as
 * its selected flag. Submit routes to aliPay or wxPay by payType, and both send the current key as
 * rechargeKey.
 */
package com.belteZa.pay;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.GKHttp.AsyncCallBack;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.util.HttpReturnJsonUtil;
import com.jpay.JPay;
import com.jpay.JPay.JPayListener;
import com.jpay.JPay.PayMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayInfoActivity extends WaitDialogActivity {
	
	private LinearLayout earnestLL;
	private ImageView aliPayCk,wxPayCk;
	private Button submit;
	private LinearLayout itemLayout;
	private LinearLayout showLayout,waitingLL;
	private TextView earnestTV,earnest_explain;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	/**
	 * 1 makes submit call aliPay and any other value calls wxPay; the two mode click handlers set
	 * 1 or 2 and swap the check marks to match.
	 */
	private int payType=1;
	/**
	 * Comes from the server's "type" field; 0, 1 and 2 choose the submit label, the deposit
	 * explanation and the default package in initPage, and 1 also turns on the must-select guard
	 * in both pay methods.
	 */
	private int type;
	/**
	 * Read from earnestAmountY; a value above 0 shows the deposit row, and 0 combined with type 2
	 * changes which package is preselected.
	 */
	private int earnestAmount;
	/**
	 * The "key" value of the selected package, sent as rechargeKey; null means no package is
	 * selected.
	 */
	private String key=null;
	/**
	 * Every package layout built by the latest initPage, so rechargeAmountSelected can clear the
	 * other selections.
	 */
	private List<LinearLayout> rechargeAmountList = new ArrayList<LinearLayout>();
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_info);
		TextView headtitle=(TextView)findViewById(R.id.headtitle);
		headtitle.setText("我的充值");
		headtitle.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The back arrow simply closes the screen.
				finish();
			}
		});
	
		waitingLL = (LinearLayout)findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout)findViewById(R.id.showLayout);
		refreshTV = (TextView)findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar)findViewById(R.id.statusWaiting);
		// The failure text doubles as a retry button that repeats the whole load.
		refreshTV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				getPayInfo();
			}
		});
		
		itemLayout=(LinearLayout)findViewById(R.id.itemLayout);
		earnestLL=(LinearLayout)findViewById(R.id.earnestLL);
		earnestTV=(TextView)findViewById(R.id.earnestTV);
		earnest_explain=(TextView)findViewById(R.id.earnest_explain);
		aliPayCk=(ImageView)findViewById(R.id.aliPayCk);
		findViewById(R.id.aliPayLL).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				wxPayCk.setVisibility(View.INVISIBLE);
				aliPayCk.setVisibility(View.VISIBLE);
				payType=1;
			}});
		wxPayCk=(ImageView)findViewById(R.id.wxPayCk);
		findViewById(R.id.wxPayLL).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				aliPayCk.setVisibility(View.INVISIBLE);
				wxPayCk.setVisibility(View.VISIBLE);
				payType=2;
			}});
		// Starts with the first mode checked so the check marks agree with payType 1.
		wxPayCk.setVisibility(View.INVISIBLE);
		aliPayCk.setVisibility(View.VISIBLE);
		payType=1;
		
		submit=(Button)findViewById(R.id.submit);
		submit.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(payType==1){
					aliPay();
				}else{
					wxPay();
				}
			}});
		
		getPayInfo();
		
	}
	
	private void getPayInfo(){
		boolean isNetwork = isNetworkConnected(this);
		// Without a network only a toast appears; the waiting and content layouts keep their
		// current visibility.
		if(!isNetwork){
			showShortToast(R.string.toast_isNetwork_connected);
		}else{
			// Shows the spinner and hides content and retry text until the reply arrives.
			waitingLL.setVisibility(View.VISIBLE);
			showLayout.setVisibility(View.GONE);
			refreshTV.setVisibility(View.GONE);
			waitingPB.setVisibility(View.VISIBLE);
					
			Map<String, String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
			paramsMap.put("s", "getRechargePayInfo");
			GKHttp gkHttp = new GKHttp(this);
			String url = "https://www.school-app.example/app/parent/parent.app";
			gkHttp.requestReJSONObjectAsync(url, false, 0, paramsMap, new AsyncCallBack<JSONObject>() {
						
						@Override
						public void onHttpReturn(JSONObject result) {
							// A null reply hides the spinner and shows the retry text so the user
							// can call getPayInfo again.
							if (result == null) {
								showShortToast(R.string.toast_http_fail2);
								waitingPB.setVisibility(View.GONE);
								refreshTV.setVisibility(View.VISIBLE);
							} else {
								if (HttpReturnJsonUtil.isSuccess(result)) {
									waitingLL.setVisibility(View.GONE);
									try {
										// The content layout is made visible only after initPage
										// returns without throwing.
										initPage(result);
										showLayout.setVisibility(View.VISIBLE);
									} catch (Exception e) {
									}
								} else {
									showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
									waitingPB.setVisibility(View.GONE);
									refreshTV.setVisibility(View.VISIBLE);
								}
							}
						}
				
					});
		}
	}
	
	/**
	 * 初始化界面
	 * @param result
	 * @throws JSONException 
	 */
	private void initPage(JSONObject result) throws JSONException{
		// Cleared first so a retry does not leave layouts from an earlier load in the selection
		// list.
		rechargeAmountList.clear();
		type=result.getInt("type");
		Log.i("type===", type+"");
		JSONArray dpsJa = result.getJSONArray("rechargeInfo");
		earnestAmount=result.getInt("earnestAmountY");
		// Type 0 greys the submit button and changes its label.
		if(type==0){
			submit.setBackgroundResource(R.drawable.pausebutton_o);
			submit.setText("暂未开通");
		}else if(type==1){
			earnest_explain.setText("首次开通，另需交保证金");
		}else if(type==2){
			earnest_explain.setText("首次开通，需预充话费");
		}
		earnestTV.setText(earnestAmount+"元");
		if(earnestAmount>0){
			earnestLL.setVisibility(View.VISIBLE);
		}else{
			earnestLL.setVisibility(View.GONE);
		}
		
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		
		// Old rows are removed so a reload through the retry text does not stack a second grid.
		itemLayout.removeAllViews();
		Log.i("dpsJa------", dpsJa+"");
		int count = dpsJa.length();
		// Two rows of three slots, so at most six packages are shown and entries past index 5 are
		// ignored. Example: with 4 entries row 0 fills k=0..2, row 1 fills k=3 and breaks at k=4,
		// and both rows are added.
		for(int i=0;i<2;i++){
			Log.i("dpsJa--i----", i+"");
			LinearLayout itemView = (LinearLayout)layoutInflater.inflate(R.layout.pay_item, null);
			
			int end,start;
			if(i==0){
				end=3;start=0;
			}else{
				end=6;start=3;
			}
			for(int k=start;k<end;k++){
				if(k>=count){
					break;
				}
				JSONObject dpJo = dpsJa.getJSONObject(k);
				Log.i("dpsJa-k-----", k+"");
				
				LinearLayout ll;
				TextView totalTV;
				// The slot is k modulo 3: k=0 or 3 uses ll1, k=1 or 4 uses ll2, and k=2 or 5 uses
				// ll3.
				if(k==0||k==3){
					ll = (LinearLayout)itemView.findViewById(R.id.ll1);
					totalTV=(TextView)itemView.findViewById(R.id.total1);
				}else if(k==1||k==4){
					ll = (LinearLayout)itemView.findViewById(R.id.ll2);
					totalTV=(TextView)itemView.findViewById(R.id.total2);
				}else{
					ll = (LinearLayout)itemView.findViewById(R.id.ll3);
					totalTV=(TextView)itemView.findViewById(R.id.total3);
				}
				// A slot is made visible only when an entry exists for it; tag 0 marks it
				// unselected.
				ll.setVisibility(View.VISIBLE);
				ll.setTag(0);
				rechargeAmountList.add(ll);
				
				final String rKey = dpJo.getString("key");
				final LinearLayout layout=ll;
				// The listener assigns key before calling rechargeAmountSelected, so that method
				// sees the clicked package's key.
				ll.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						key=rKey;
						rechargeAmountSelected(layout);
				}});
				
				// For type 1 the first package starts selected and its key is the default.
				if(k==0&&type==1){
					key=rKey;
					ll.setSelected(true);
					ll.setTag(1);
				}else if(earnestAmount==0&&type==2&&k==0){
					ll.setBackgroundResource(R.drawable.deposit_package_draw_disclick);
				}
				if(earnestAmount==0&&type==2&&k==1){
					key=rKey;
					ll.setSelected(true);
					ll.setTag(1);
				}
				
				totalTV.setText(dpJo.getString("amount")+"元");
			}
			itemLayout.addView(itemView);
		}
		
	}
	/**
	 * 预充值中充值金额布局的点击事件
	 * @param selectedll
	 */
	private void rechargeAmountSelected(LinearLayout selectedll){
		// key is non-null on entry because the click listener has just assigned it from getString;
		// in the type 2, no-deposit case a package keyed "1" leaves all highlights unchanged.
		if(earnestAmount==0&&type==2&&key.equals("1")){
			return;
		}
		// Deselects every other package so at most one stays highlighted.
		for(LinearLayout ll : rechargeAmountList){
			if(selectedll!=ll){
				ll.setTag(0);
				ll.setSelected(false);
			}
		}
		
		// Tags act as a toggle: clicking the selected package clears key to null and deselects it,
		// and clicking an unselected one selects it.
		if((Integer)selectedll.getTag() == 1){
			key=null;
			selectedll.setTag(0);
			selectedll.setSelected(false);
		}else if((Integer)selectedll.getTag() == 0){
			selectedll.setTag(1);
			selectedll.setSelected(true);
		}
	}
	
	/************************************提交微信支付*****************************************/
	private void wxPay(){
		// The empty-selection check applies only when type is 1; for other types the request is
		// sent with whatever key holds.
		if(key==null&&type==1){
			showShortToast("请选择充值金额");
			return;
		}
		Map<String, String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "wxRechargeAppPay");
		paramsMap.put("rechargeKey", key);

		GKHttp gkHttp = new GKHttp(this);
		String url = "https://www.school-app.example/app/parent/parent.app";
		gkHttp.requestReJSONObjectAsync(url, false, 1, paramsMap, new AsyncCallBack<JSONObject>() {

					@Override
					public void onHttpReturn(JSONObject result) {
						if (result == null) {
							showShortToast(R.string.toast_http_fail2);
						} else {
							if (HttpReturnJsonUtil.isSuccess(result)) {
								try {
									// A successful reply must carry payJson, which is passed to
									// JPay in WXPAY mode; a missing field throws and is caught
									// here.
									String payJson=result.getString("payJson");
									JPay mPay=JPay.getIntance(PayInfoActivity.this);
		                            mPay.toPay(PayMode.WXPAY, payJson, new JPayListener(){

		                                @Override
		                                public void onPaySuccess() {
		                                    // Each outcome only shows a toast; the page data is
		                                    // not reloaded.
		                                    Toast.makeText(PayInfoActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
		                                }

		                                @Override
		                                public void onPayError(int error_code, String message) {
		                                    Toast.makeText(PayInfoActivity.this, "支付失败>" + error_code + " " + message, Toast.LENGTH_SHORT).show();
		                                }

		                                @Override
		                                public void onPayCancel() {
		                                    Toast.makeText(PayInfoActivity.this, "取消了支付", Toast.LENGTH_SHORT).show();
		                                }
		                            });
								} catch (Exception e) {
								}
							} else {
								showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
							}
						}
						
					}
				} );
	}
	
	/***
	 * 提交支付宝支付
	 */
	private void aliPay(){
		
		// Same guard as wxPay: only type 1 requires a selected package.
		if(key==null&&type==1){
			showShortToast("请选择充值金额");
			return;
		}
		Map<String, String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "aliRechargeAppPay");
		paramsMap.put("rechargeKey", key);

		GKHttp gkHttp = new GKHttp(this);
		String url = "https://www.school-app.example/app/parent/parent.app";
		gkHttp.requestReJSONObjectAsync(url, false, 1, paramsMap, new AsyncCallBack<JSONObject>() {

					@Override
					public void onHttpReturn(JSONObject result) {
						if (result == null) {
							showShortToast(R.string.toast_http_fail2);
						} else {
							if (HttpReturnJsonUtil.isSuccess(result)) {
								try {
									// The Alipay path reads orderInfo rather than payJson and
									// passes it in ALIPAY mode.
									String orderInfo=result.getString("orderInfo");
									JPay mPay=JPay.getIntance(PayInfoActivity.this);
		                            mPay.toPay(PayMode.ALIPAY, orderInfo, new JPayListener(){

		                                @Override
		                                public void onPaySuccess() {
		                                    Toast.makeText(PayInfoActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
		                                }

		                                @Override
		                                public void onPayError(int error_code, String message) {
		                                    Toast.makeText(PayInfoActivity.this, "支付失败>" + error_code + " " + message, Toast.LENGTH_SHORT).show();
		                                }

		                                @Override
		                                public void onPayCancel() {
		                                    Toast.makeText(PayInfoActivity.this, "取消了支付", Toast.LENGTH_SHORT).show();
		                                }
		                            });
									
								} catch (Exception e) {
								}
							} else {
								showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
							}
						}
						
					}
					
				} );
	}
	
	@Override
	public void onBackPressed() {
		// finish is called before the default back handling, which would also close the screen.
		finish();
		super.onBackPressed();
	}
}
