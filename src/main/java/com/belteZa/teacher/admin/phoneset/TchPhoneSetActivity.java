/*
 * Shows a teacher the phone settings saved for the whole school and for each class, and lets them
 * add, edit, switch on or off, and sync those settings to student devices. getPhoneSet loads the
 * page and initPage rebuilds both the row list and the banji list of targets that still lack a
 * setting, which is what the add button offers. sync, findPhoneSet and enablePhoneSet each send
 * one request through the parent activity and react only when the server reports success. After
 * the add screen returns, onTabActivityResult reloads the page when it gets the refresh result
 * code.
 */
package com.belteZa.teacher.admin.phoneset;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.GKHttp.AsyncCallBack;
import com.belteZa.R;
import com.belteZa.app.ActivityAlert;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.teacher.admin.phoneset.TchAdminStuManageTabActivity.TabOnActivityResultListener;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.TDAlertDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TchPhoneSetActivity extends WaitDialogActivity implements TabOnActivityResultListener{

	private TextView tipTV;
	private Button syncB,refreshB,addB;
	private LinearLayout btLayout;
	/**
	 * Result code that onTabActivityResult checks; when the screen opened by the add button
	 * returns it, the page is reloaded from the server.
	 */
	public static int RESULT_CODE_REFRESH = 41;
	/**
	 * Each entry is an {id, name} pair of a target that has no setting yet, so it is what the add
	 * screen may choose from. initPage rebuilds it, and it stays empty until the first successful
	 * load.
	 */
	private List<String[]> banji = new ArrayList<String[]>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.t_phoneset);
		
		tipTV = (TextView)this.findViewById(R.id.tip);
		syncB = (Button)this.findViewById(R.id.sync);
		refreshB = (Button)this.findViewById(R.id.refresh);
		addB = (Button)this.findViewById(R.id.add);
		btLayout = (LinearLayout)this.findViewById(R.id.btLayout);
		
		// The sync request goes out only after the teacher confirms in the dialog; the dialog is
		// dismissed once sync() has started its asynchronous request.
		syncB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final TDAlertDialog dlg = new TDAlertDialog(TchPhoneSetActivity.this, "确定将设置同步给学生设备吗？");
				dlg.setSubmitListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						sync();
						dlg.dismiss();
					}
				});
				dlg.setTitleTxt("同步");
				dlg.show();
			}
		});
		
		refreshB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getPhoneSet();
			}
		});
		
		addB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty list means either every target already has a setting or the page has
				// not loaded yet.
				if(banji.size()<1){
					showShortToast("没有可供新增的班级");
				}else{
					Intent i = new Intent();
					i.setClass(TchPhoneSetActivity.this, TchPhoneSetSetActivity.class);
					i.putExtra("isadd", true);
					// toArray yields an Object[] of the String[] pairs, and Object[] is
					// Serializable, so the whole list travels as one extra.
					i.putExtra("banji", (Serializable)banji.toArray());
					// Started through the parent, so the result goes to the tab-hosting activity;
					// it comes back here through onTabActivityResult.
					getParent().startActivityForResult(i, 1);
				}
			}
		});
		
		getPhoneSet();
	}
	
	/**
	 * Posts queryPhoneSet with the token map and hands the whole reply to initPage on success; a
	 * null reply means the request itself failed.
	 */
	private void getPhoneSet(){
		Map<String,String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "queryPhoneSet");
		GKHttp http = new GKHttp((ActivityAlert)getParent());
		
		http.requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app", false, 1, paramsMap,
				new AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						if(result==null){
							showShortToast(R.string.toast_http_fail2);
						}else{
							if(HttpReturnJsonUtil.isSuccess(result)){
								// A JSONException from initPage is caught and dropped here, so the
								// page keeps whatever initPage had built before the error.
								try {
									initPage(result);
								} catch (Exception e) {
								}
							}else{
								showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
							}
						}
					}
		});
	}
	
	/**
	 * On success only the tip text changes to the syncing state; the list is not reloaded, so the
	 * next refresh reads issync again from the server.
	 */
	private void sync(){
		Map<String,String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "syncPhoneSet");
		GKHttp http = new GKHttp((ActivityAlert)getParent());
		
		http.requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app", false, 1, paramsMap,
				new AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						if(result==null){
							showShortToast(R.string.toast_http_fail2);
						}else{
							if(HttpReturnJsonUtil.isSuccess(result)){
								showShortToast("同步开始成功");
								tipTV.setText("同步中");
							}else{
								showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
							}
						}
					}
		});
	}
	
	/**
	 * Fetches the full setting for one id and opens the edit screen with isadd false, the display
	 * name, the id and the raw reply JSON. It uses startActivity, so no result comes back here.
	 */
	private void findPhoneSet(final String banjiName, final int id){
		Map<String,String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "findPhoneSet");
		paramsMap.put("id", id+"");
		GKHttp http = new GKHttp((ActivityAlert)getParent());
		
		http.requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app", false, 1, paramsMap,
				new AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						if(result==null){
							showShortToast(R.string.toast_http_fail2);
						}else{
							if(HttpReturnJsonUtil.isSuccess(result)){
								Intent i = new Intent();
								i.setClass(TchPhoneSetActivity.this, TchPhoneSetSetActivity.class);
								i.putExtra("isadd", false);
								i.putExtra("banjiName", banjiName);
								i.putExtra("id", id);
								i.putExtra("phoneSetInfo", result.toString());
								startActivity(i);
							}else{
								showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
							}
						}
					}
		});
	}
	
	/**
	 * Sends the wanted state and changes the row only after the server confirms, so a failed call
	 * leaves the row as it was. Each branch rebinds the switch so the next tap sends the opposite
	 * value; for example enabled 1 gives black text and the open icon, and the next tap sends 0.
	 */
	private void enablePhoneSet(final LinearLayout itemView, final int id, final int enabled){
		Map<String,String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "enablePhoneSet");
		paramsMap.put("id", id+"");
		paramsMap.put("enabled", enabled+"");
		GKHttp http = new GKHttp((ActivityAlert)getParent());
		
		http.requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app", false, 1, paramsMap,
				new AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						if(result==null){
							showShortToast(R.string.toast_http_fail2);
						}else{
							if(HttpReturnJsonUtil.isSuccess(result)){
								if(enabled==1){
									((TextView)itemView.findViewById(R.id.txt1)).setTextColor(Color.BLACK);
									((ImageView)itemView.findViewById(R.id.openSwitch)).setImageResource(R.drawable.set_open);
									itemView.findViewById(R.id.openSwitch).setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											enablePhoneSet(itemView, id, 0);
										}
									});
								}else{
									((TextView)itemView.findViewById(R.id.txt1)).setTextColor(Color.GRAY);
									((ImageView)itemView.findViewById(R.id.openSwitch)).setImageResource(R.drawable.set_close);
									itemView.findViewById(R.id.openSwitch).setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											enablePhoneSet(itemView, id, 1);
										}
									});
								}
							}else{
								showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
							}
						}
					}
		});
	}
	
	/**
	 * Needs the keys banjis, phonesets and issync; if one is missing, a JSONException goes to the
	 * caller. The layout and banji are cleared first so that a refresh rebuilds them rather than
	 * appending to the old ones.
	 */
	private void initPage(JSONObject result)throws JSONException{
		final JSONArray banjisJa = result.getJSONArray("banjis");
		JSONArray phoneSetsJa = result.getJSONArray("phonesets");
		final boolean isSync = result.getBoolean("issync");
		
		if(isSync){
			tipTV.setText("同步中");
		}else{
			tipTV.setText("可同步");
		}
		
		btLayout.removeAllViews();
		banji.clear();
		// The whole-school entry goes at the front, so the add screen lists it first until a
		// school-wide setting removes it.
		banji.add(new String[]{"", "全校"});
		
		int bl = banjisJa.length();
		for(int i=0; i<bl; i++){
			JSONObject banjiJo = banjisJa.getJSONObject(i);
			banji.add(new String[]{banjiJo.getString("id"),banjiJo.getString("name")});
		}
		
		int pl = phoneSetsJa.length();
		if(pl==0){
			TextView tv = new TextView(this);
			tv.setText("还未进行设置，请点击新增进行设置");
			tv.setTextColor(Color.BLACK);
			tv.setTextSize(20);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setPadding(0, 30, 0, 30);
			btLayout.addView(tv);
		}else{
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			for(int j=0; j<pl; j++){
				JSONObject phoneSetJo = phoneSetsJa.getJSONObject(j);
				final int enabled = phoneSetJo.getInt("enabled");
				final int id = phoneSetJo.getInt("id");
				
				String showName = null;
				// totype 2 is the school-wide setting, which removes the whole-school entry if it
				// is still at the front; every other totype is looked up as a class id in toid.
				if(phoneSetJo.getInt("totype")==2){
					if("".equals(banji.get(0)[0])){
						banji.remove(0);
					}
					
					showName = "全校";
				}else{
					String banjiId = phoneSetJo.getString("toid");
					
					// Example: banjis 7 and 9 give [school, 7, 9]. A totype 2 setting removes
					// school, and a setting with toid 9 removes 9, so only class 7 is left to add.
					for(String[] s: banji){
						if(s[0].equals(banjiId)){
							showName = s[1];
							
							//去掉已有设置的班级
							banji.remove(s);
							// The break right after remove is needed, because going on with the
							// for-each over the list it just changed would throw
							// ConcurrentModificationException.
							break;
						}
					}
				}
				
				// A setting whose class is missing from banji gets no row. This includes a second
				// setting for a class already matched.
				if(showName!=null){
					@SuppressLint("InflateParams")
					final LinearLayout itemView = (LinearLayout)layoutInflater.inflate(R.layout.t_phonesetshow_item, null);
					TextView txt1 = (TextView)itemView.findViewById(R.id.txt1);
					txt1.setText(showName);
					final String banjiName = showName;
					itemView.findViewById(R.id.modify).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							findPhoneSet(banjiName, id);
						}
					});
					
					// Only the value 1 counts as on; any other value gives the grey text and the
					// closed icon.
					if(enabled==1){
						txt1.setTextColor(Color.BLACK);
						((ImageView)itemView.findViewById(R.id.openSwitch)).setImageResource(R.drawable.set_open);
						itemView.findViewById(R.id.openSwitch).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								enablePhoneSet(itemView, id, 0);
							}
						});
					}else{
						txt1.setTextColor(Color.GRAY);
						((ImageView)itemView.findViewById(R.id.openSwitch)).setImageResource(R.drawable.set_close);
						itemView.findViewById(R.id.openSwitch).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								enablePhoneSet(itemView, id, 1);
							}
						});
					}
					
					btLayout.addView(itemView);
				}
			}
		}
	}

	/**
	 * Only RESULT_CODE_REFRESH reloads the page; other result codes are ignored.
	 */
	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		if(RESULT_CODE_REFRESH == resultCode){
			getPhoneSet();
		}
	}
	
	/**
	 * Back is passed to the parent activity that hosts this screen.
	 */
	@Override
	public void onBackPressed() {
		this.getParent().onBackPressed();
	}
}
