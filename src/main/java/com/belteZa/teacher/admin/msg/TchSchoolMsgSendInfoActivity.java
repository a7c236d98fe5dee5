/*
 * Lists school notices fetched with the moreSendSchoolMsg action, ten per page, with
 * pull-to-refresh, load-more and a background thread that polls for newer entries. Every request
 * sets a "last" value whose sign picks the direction: zero loads the first page, the last row's
 * time loads more, and a negated head time asks for entries newer than the head. Responses are
 * merged into msgList, which MsgAdapter renders. A row tap opens the detail screen and a long
 * press offers deletion, and either path removes the row by its msgid. The screen publishes itself
 * in a static field on ABDApplication and clears it on destroy.
 */
package com.belteZa.teacher.admin.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.teacher.widget.TchMsgPressPopMenu;
import com.belteZa.util.DateUtil;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.XListView;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TchSchoolMsgSendInfoActivity extends WaitDialogActivity implements XListView.IXListViewListener, TchAdminMsgInfoTabActivity.TabOnActivityResultListener{
	
	private ABDApplication app;
	
	private TextView refreshTV;
	private LinearLayout waitingLL;
	private ProgressBar waitingPB;
	
	protected XListView mListView;
	protected MsgAdapter adapter;
    
	/**
	 * Read by both the UI thread and the polling thread. Index 0 holds the head entry, whose time
	 * the poller and onRefresh negate to build "last".
	 */
	protected List<JSONObject> msgList = new ArrayList<JSONObject>();
	
	public static final int ONE_PAGE_COUNT = 10;
	private TchMsgPressPopMenu menu;
	
	public static int RESULT_CODE_DELETE_SCH = 51;
	
	/**
	 * The poller fetches only while this holds a value whose whole second is later than the head
	 * entry's second. An empty poll response sets it back to null.
	 */
	public Long newMsgTime;
	private Thread thread;
	/**
	 * Set in onDestroy to make the polling loop return at its next check.
	 */
	private volatile boolean finish = false;
	/**
	 * Turns true only after the first page parses, and until then the poller just sleeps.
	 */
	private boolean hasInit = false;
	/**
	 * True while a fetched batch waits to be merged on the UI thread, so no second poll starts
	 * before that merge lands.
	 */
	private volatile boolean newBackMsgGet = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.t_msgnoticeinfo);
		
		app = (ABDApplication)getApplication();
		ABDApplication.tchSchoolMsgSendInfoActivity = this;
		
		((TextView)findViewById(R.id.addTxt)).setText("编辑新通知");
		((LinearLayout)findViewById(R.id.add)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(); 
			  	i.setClass(TchSchoolMsgSendInfoActivity.this, TchSchoolMsgSendActivity.class);
			  	startActivity(i);
			}
		});
		
		waitingLL = (LinearLayout)findViewById(R.id.waitingLayout);
		refreshTV = (TextView)findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar)findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕　重新加载");
		// Tapping the failure text repeats the full first-page load, including its waiting
		// spinner.
		refreshTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryDataFirstTime();
			} 
		});
		
		mListView = (XListView)findViewById(R.id.xListView);
	  	adapter = new MsgAdapter();
	  	mListView.setAdapter(adapter);
	  	// Load-more stays off until a page arrives with ONE_PAGE_COUNT entries; see
	  	// addMoreListViewValues.
	  	mListView.setPullLoadEnable(false);
	  	mListView.setXListViewListener(this);
	  	
	  	queryDataFirstTime();
	  	
	  	// Background poll for messages newer than the first one in the list
	  	thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(true){
					// The finish flag is checked here and again after each pass, so the thread
					// ends within about one sleep or request after onDestroy.
					if(finish)return;
					if(newBackMsgGet)continue;
					if(newMsgTime==null || !hasInit){
						try{Thread.sleep(1000);}catch(Exception e){}
					}else{
						long fromTime = 0L;
						// With an empty list fromTime stays 0, so the poll asks for the first page
						// and its result is appended instead of prepended.
						if(msgList.size()>0){
							try{
								fromTime = 0L-msgList.get(0).getLong("time");
							}catch (Exception e){
								try{Thread.sleep(1000);}catch(Exception e2){}
								continue;
							}
							// Compares whole seconds. With a head time of 5500, fromTime is -5500,
							// -5500/1000 is -5 and the right side becomes 5. A newMsgTime of 5900
							// gives 5 and is skipped, while 6100 gives 6 and triggers a fetch.
							if(newMsgTime/1000<=0L-fromTime/1000){
								try{Thread.sleep(1000);}catch(Exception e){}
								continue;
							}
						}
						Map<String,String> paramsMap = app.getJsonTokenMap(TchSchoolMsgSendInfoActivity.this);
						paramsMap.put("s", "moreSendSchoolMsg");
						paramsMap.put("last", String.valueOf(fromTime));
						paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
						final long requestFrom = fromTime;
						// The response is returned directly, so the request runs on this
						// background thread rather than through a callback.
						final JSONObject result = new GKHttp(TchSchoolMsgSendInfoActivity.this).postReJSONObject("https://www.school-app.example/app/teacher/teacher.app",paramsMap);
						if(result!=null&&HttpReturnJsonUtil.isSuccess(result)){
							// Set before handing off so the loop skips polling until the merge
							// below resets it.
							newBackMsgGet = true;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try{
										JSONArray msgs = result.getJSONArray("msgs");
										// An empty batch stops polling until newMsgTime is given a
										// value again.
										if(msgs.length()==0)newMsgTime = null;
										if(requestFrom>=0){
											addMoreListViewValues(msgs);
										}else{
											addNewListViewValues(msgs);
										}
									}catch(Exception e){}
									// Reset even when parsing throws; otherwise the poller would
									// never fetch again.
									newBackMsgGet = false;
								}
							});
						}else{
							try{Thread.sleep(1000);}catch(Exception e){}
						}
					}
					if(finish)return;
				}
			}
		});
	  	thread.start();
	}
	
	@Override
	public void onRefresh(){
		// Pull-to-refresh asks for entries newer than the head by negating its time. With an empty
		// list it sends 0 and reloads the first page.
		int msgListL = msgList.size();
		long fromTime = 0L;
		if(msgListL>0){
			try{
				fromTime = 0L-msgList.get(0).getLong("time");
			}catch (Exception e){}
		}
		queryData(fromTime);
	}
	
	@Override
	public void onLoadMore(){
		int msgListL = msgList.size();
		long fromTime = 0L;
		if(msgListL>0){
			try{
				fromTime = msgList.get(msgListL-1).getLong("time");
			}catch (Exception e){}
		}
		queryData(fromTime);
	}
	
	/**
	 * Each entry newer than the current head is inserted at index 0, so a newer batch [a, b] ends
	 * up as b, a, then the old rows. Entries at or before the head's time are dropped.
	 */
	protected synchronized void addNewListViewValues(JSONArray msgs) throws JSONException {
		long localFirstTime = 0L;
		if(msgList.size()>0){
			localFirstTime = msgList.get(0).getLong("time");
		}
		for(int i=0,l=msgs.length();i<l;i++){
			JSONObject jo = msgs.getJSONObject(i);
			if(localFirstTime<jo.getLong("time")){
				msgList.add(0, jo);
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	protected synchronized void addMoreListViewValues(JSONArray msgs) throws JSONException {
		// A short page turns load-more off, and a full page of ten turns it on, even if the next
		// load then returns nothing.
		if(msgs.length()<ONE_PAGE_COUNT){
			mListView.setPullLoadEnable(false);
		}else{
			mListView.setPullLoadEnable(true);
		}
		for(int i=0,l=msgs.length();i<l;i++){
			msgList.add(msgs.getJSONObject(i));
		}
		adapter.notifyDataSetChanged();
	}
	
	protected synchronized void removeListViewValue(String msgid) throws JSONException {
		// The size is cached in l, so the break after the removal keeps the loop from reading past
		// the shrunken list. Only the first matching msgid is removed.
		for(int i=0,l=msgList.size();i<l;i++){
			if(msgid.equals(msgList.get(i).getString("msgid"))){
				msgList.remove(i);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * Called after every list response, success or not, to close both pull indicators and record
	 * the refresh time.
	 */
	protected void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(DateUtil.formatTimestampToStr1(new Timestamp(System.currentTimeMillis())));
	}
	
	private void queryDataFirstTime(){
		showWaiting();
		Map<String,String> paramsMap = app.getJsonTokenMap(TchSchoolMsgSendInfoActivity.this);
		paramsMap.put("s", "moreSendSchoolMsg");
		paramsMap.put("last", "0");
		paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
		new GKHttp(TchSchoolMsgSendInfoActivity.this).requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app",false,0,paramsMap,new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result == null){
					showWaitingFail();
				}else if(HttpReturnJsonUtil.isSuccess(result)){
					// The old entries are cleared only when a successful response arrives, so a
					// failed retry leaves them in place.
					msgList.clear();
					showWaitingSuccess();
					try{
						JSONArray msgs = result.getJSONArray("msgs");
						addMoreListViewValues(msgs);
						// Set only after the page parses, which is what lets the poller begin.
						hasInit = true;
					}catch(Exception e){}
				}else{
					showWaitingFail();
				}
				onLoad();
			}
		});
	}
	
	private void queryData(final long fromTime){
		Map<String,String> paramsMap = app.getJsonTokenMap(TchSchoolMsgSendInfoActivity.this);
		paramsMap.put("s", "moreSendSchoolMsg");
		paramsMap.put("last", String.valueOf(fromTime));
		paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
		new GKHttp(TchSchoolMsgSendInfoActivity.this).requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app",false,0,paramsMap,new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result == null){
					showShortToast(R.string.toast_http_fail2);
				}else if(HttpReturnJsonUtil.isSuccess(result)){
					try{
						JSONArray msgs = result.getJSONArray("msgs");
						// Same sign rule as the poller: a non-negative value appends a page, and a
						// negative one prepends newer entries.
						if(fromTime>=0){
							addMoreListViewValues(msgs);
						}else{
							addNewListViewValues(msgs);
						}
					}catch(Exception e){}
				}else{
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}
				onLoad();
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	private void deleteMsg(final String msgId){
		Map<String,String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(TchSchoolMsgSendInfoActivity.this);
		paramsMap.put("s", "delSendSchoolMsg");
		paramsMap.put("msgids", msgId);
		new GKHttp(this).requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app",false,1,paramsMap,new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result == null){
					showShortToast(R.string.toast_http_fail2);
				}else if(HttpReturnJsonUtil.isSuccess(result)){
					try{
						// The row is removed locally only after the server confirms the delete.
						removeListViewValue(msgId);
					}catch(Exception e){}
				}else{
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}
			}
		});
	}
	

	protected class MsgAdapter extends BaseAdapter {
		@Override
		public int getCount(){
			return msgList.size();
		}
	
		@Override
		public Object getItem(int position){
			return null;
		}
	
		@Override
		public long getItemId(int position){
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent){
			// Each row's listeners capture that entry's fields. If a field is missing, the JSON
			// exception is swallowed and the row is returned partly filled.
			JSONObject msg = msgList.get(position);
			LinearLayout itemView = (LinearLayout)LayoutInflater.from(TchSchoolMsgSendInfoActivity.this).inflate(R.layout.t_msginfo_item, null);
			try{
				final String nameS = msg.getString("name");
				final String msgidS = msg.getString("msgid");
				final String timeS = msg.getString("time");
				final String contentS = msg.getString("content");
				
				((TextView)itemView.findViewById(R.id.name)).setText(nameS);
				
				((TextView)itemView.findViewById(R.id.time)).setText(msg.getString("timeshow"));
				
				String contentshow = contentS;
				((TextView)itemView.findViewById(R.id.msg)).setText(contentshow);
				
				int imageRes = R.drawable.msg_t_xxtz_gly;
				((ImageView)itemView.findViewById(R.id.icon)).setImageResource(imageRes);
				
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("name", nameS);
						intent.putExtra("msgid", msgidS);
						intent.putExtra("time", timeS);
						intent.putExtra("content", contentS);
						intent.setClass(TchSchoolMsgSendInfoActivity.this, TchSchoolMsgSendInfoDetailActivity.class);
						// Started through the parent activity with RESULT_CODE_DELETE_SCH as the
						// request code. onTabActivityResult removes the row when the detail screen
						// returns that code.
						getParent().startActivityForResult(intent, RESULT_CODE_DELETE_SCH);
					}
				});
				
				itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// One menu is built on first use and shared by all rows. show passes this
						// row's msgid, which comes back in onDataSelect, and option "1" deletes
						// that notice.
						if(menu==null){
							List<String[]> msgTypeList = new ArrayList<String[]>();
							msgTypeList.add(new String[]{"1","删除该通知"});
							
							menu = new TchMsgPressPopMenu(getParent(),
							new TchMsgPressPopMenu.OnDataSelectListener(){
								@Override
								public void onDataSelect(String[] selectedData, String msgId) {
									if ("1".equals(selectedData[0])){
										deleteMsg(msgId);
									}
								}
							},msgTypeList);
						}
						menu.show(msgidS);
						return true;
					}
				});
			}catch (Exception e){}
			return itemView;
		}
	}
	
	protected void showWaiting(){
		mListView.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		waitingLL.setVisibility(View.VISIBLE);
	}
	
	protected void showWaitingFail(){
		mListView.setVisibility(View.GONE);
		waitingPB.setVisibility(View.GONE);
		refreshTV.setVisibility(View.VISIBLE);
		waitingLL.setVisibility(View.VISIBLE);
	}
	
	protected void showWaitingSuccess(){
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.GONE);
		waitingLL.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// If the msgid extra is absent and rows exist, the null value makes the comparison throw,
		// and the exception is only printed.
		if(RESULT_CODE_DELETE_SCH==resultCode){//删除通知
			String msgid = data.getStringExtra("msgid");
			try {
				removeListViewValue(msgid);
			} catch (Exception e) {e.printStackTrace();}
		}
	}
	
	@Override
	protected void onDestroy() {
		finish = true;
		// Cleared only while the static field still points at this instance, so a newer instance
		// that replaced it stays registered.
		if(ABDApplication.tchSchoolMsgSendInfoActivity==this){
			ABDApplication.tchSchoolMsgSendInfoActivity = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed(){
		// Back is passed to the hosting parent activity, which handles the navigation.
		getParent().onBackPressed();
	}
	
}
