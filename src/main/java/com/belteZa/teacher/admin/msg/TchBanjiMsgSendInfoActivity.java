/*
 * Shows the class notices the teacher has sent, loads them page by page from the teacher endpoint
 * and keeps them current with a background polling thread. Every request uses the action
 * moreSendBanjiMsg with a signed "last" value. 0 fetches the first page, the oldest loaded time
 * fetches more (load-more), and the negated newest time fetches newer items. Callbacks append for
 * non-negative values and insert at the top for negative ones. Polling starts only after
 * queryDataFirstTime succeeds (hasInit) and while newMsgTime is set. Deletions from the long-press
 * menu or from the detail screen both end in removeListViewValue.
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

public class TchBanjiMsgSendInfoActivity extends WaitDialogActivity implements XListView.IXListViewListener, TchAdminMsgInfoTabActivity.TabOnActivityResultListener{
	
	/**
	 * Page size sent as "count"; a reply shorter than this turns load-more off in
	 * addMoreListViewValues.
	 */
	public static final int ONE_PAGE_COUNT = 10;		//每一页获取的条目数
	
	protected XListView mListView;						//列表
	protected MsgAdapter adapter;						//列表适配器
	protected List<JSONObject> msgList = new ArrayList<JSONObject>();			//已加载的通知消息列表
	
	/**
	 * Long-press menu, built on the first long press and reused for every row.
	 */
	private TchMsgPressPopMenu menu;
	
	private LinearLayout waitingLL;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	
	private ABDApplication app;
	
	private Thread thread;
	private volatile boolean finish = false;							//线程停止标识
	private boolean hasInit = false;						//是否已有初始化
	/**
	 * Public trigger for polling: while non-null and newer (to the second) than the first list
	 * item, the thread requests newer notices; it is set to null when a poll returns an empty
	 * "msgs" array.
	 */
	public Long newMsgTime;							//最新消息时间
	/**
	 * True from a successful poll until the UI thread has merged its result, so the thread does
	 * not send another request based on the old first-item time.
	 */
	private volatile boolean newBackMsgGet = false;				//是否已经获取到返回的最新消息
	
	public static int RESULT_CODE_DELETE = 51;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.t_msgnoticeinfo);
		
		app = (ABDApplication) this.getApplication();
		// Publishes this instance through a static field of the application class; onDestroy
		// clears it.
		ABDApplication.tchBanjiMsgSendInfoActivity = this;
		
		((TextView)findViewById(R.id.addTxt)).setText("编辑新班级通知");
		((LinearLayout)findViewById(R.id.add)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i= new Intent();
				i.setClass(TchBanjiMsgSendInfoActivity.this, TchBanjiMsgSendActivity.class);
				startActivity(i);
			}
		});
		
		waitingLL = (LinearLayout) this.findViewById(R.id.waitingLayout);
		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryDataFirstTime();
			}
		});
		
		mListView = (XListView) findViewById(R.id.xListView);
		adapter = new MsgAdapter();
        mListView.setAdapter(adapter);		//列表适配器
        // Stays off until a full page arrives in addMoreListViewValues.
        mListView.setPullLoadEnable(false);	//暂不开启加载更多
        mListView.setXListViewListener(this);
        
        queryDataFirstTime();
        
        // Polling loop: it runs until onDestroy sets finish, sleeping one second whenever there is
        // nothing to fetch or a request fails.
        thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(!finish){
					if(!newBackMsgGet){
						if (newMsgTime != null && hasInit) {//获取到了最新消息时间，并已初始化
							long fromTime = 0;
							// With an empty list fromTime stays 0, so the poll fetches the first
							// page and, since requestFrom is 0, appends it.
							if (msgList.size() > 0) {
								long t;
								try {
									JSONObject obj = msgList.get(0);
									t = obj.getLong("time");
								} catch (Exception e) {
									// If the first item has no readable time, wait and retry
									// rather than send a request with a wrong bound.
									try {
										Thread.sleep(1000);
									} catch (Exception e2) {}
									continue;
								}
								// Negated so the request means "newer than t", the same convention
								// as onRefresh.
								fromTime = -t;
								// Compared in whole seconds: newMsgTime 1700000005500 and a first
								// item time of 1700000005000 both give 1700000005, so nothing is
								// fetched.
								if (newMsgTime / 1000 <= -fromTime / 1000) {//没有新消息，等待后再检查
									try {
										Thread.sleep(1000);
									} catch (Exception e) {}
									continue;
								}
							}
							//向服务器获取新消息
							Map<String, String> paramsMap = app.getJsonTokenMap(TchBanjiMsgSendInfoActivity.this);
							paramsMap.put("s", "moreSendBanjiMsg");
							paramsMap.put("last", String.valueOf(fromTime));
							paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
							// Copied into a final local so the UI-thread Runnable can choose
							// between append and insert.
							final long requestFrom = fromTime;
							// Blocking post on the polling thread; the list itself is changed only
							// on the UI thread below.
							final JSONObject result = new GKHttp(TchBanjiMsgSendInfoActivity.this).postReJSONObject("https://www.schoolhome.example/app/teacher/teacher.app", paramsMap);
							
							if(result != null && HttpReturnJsonUtil.isSuccess(result)){
								//获取成功
								newBackMsgGet = true;
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										try {
											JSONArray msgs = result.getJSONArray("msgs");
											if(msgs.length() == 0){
												// An empty reply means nothing newer came back, so
												// polling stops until newMsgTime is set again.
												newMsgTime = null;
											}
											if(requestFrom >= 0){
												addMoreListViewValues(msgs);
											}else{
												addNewListViewValues(msgs);
											}
										} catch (Exception e) {}
										// Cleared even if parsing failed, so the loop resumes
										// polling.
										newBackMsgGet = false;
									}
								});
							}else{
								try {
									Thread.sleep(1000);
								} catch (Exception e) {}
							}
						}
						else{
							try {
								Thread.sleep(1000);
							} catch (Exception e) {}
						}
							
						if(finish){
							break;//如果结束线程的标识是真，则结束线程
						}
					}
				}
			}
		});
		thread.start();
	}
	
	@Override
	public void onRefresh() {
		// Pull-down refresh asks for items newer than the current first item by sending its
		// negated time; with an empty list or an unreadable time it sends 0, and the first page is
		// appended.
		int size = msgList.size();
		long fromTime = 0;
		if(size > 0){
			try {
				JSONObject obj = msgList.get(0);
				fromTime = -obj.getLong("time");
			} catch (Exception e) {}
		}
		queryData(fromTime);
	}

	@Override
	public void onLoadMore() {
		// Load-more sends the time of the last, oldest item as a positive bound, which queryData
		// routes to append.
		int size = msgList.size();
		long fromTime = 0;
		if(size > 0){
			try {
				JSONObject obj = msgList.get(size-1);
				fromTime = obj.getLong("time");
			} catch (Exception e) {}
		}
		queryData(fromTime);
	}
	
	//向列表添加新记录
	protected synchronized void addNewListViewValues(JSONArray msgs) throws JSONException{
		// Items whose time is not above the current first item's time are skipped, which drops
		// ones already shown; with an empty list the bound is 0.
		long localFirstTime = 0;
		if(msgList.size() > 0){
			JSONObject obj = msgList.get(0);
			localFirstTime = obj.getLong("time");
		}
		int l = msgs.length();
		for(int i = 0; i < l; i++){
			JSONObject jo = msgs.getJSONObject(i);
			long t = jo.getLong("time");
			if(localFirstTime < t){//只有新通知的时间大于本地已存储的最新通知时才添加到列表
				// Each accepted item goes to index 0, so the array order is reversed at the top:
				// msgs [A, B], both newer, yields [B, A, ...older items].
				msgList.add(0, jo);
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	//向列表添加更多记录
	protected synchronized void addMoreListViewValues(JSONArray msgs) throws JSONException{
		// Fewer than ONE_PAGE_COUNT items marks the end of older data: 7 items turn load-more off,
		// and 10 turn it on.
		if(msgs.length() < ONE_PAGE_COUNT){
			mListView.setPullLoadEnable(false);
		}
		else{
			mListView.setPullLoadEnable(true);
		}
		int l = msgs.length();
		for(int i = 0; i < l; i++){
			msgList.add(msgs.getJSONObject(i));
		}
		adapter.notifyDataSetChanged();
	}
	
	//删除列表记录
	protected synchronized void removeListViewValue(String msgid) throws JSONException{
		// Removes only the first item with a matching msgid. The break is needed because removal
		// shifts indices and leaves l stale. An item without "msgid" throws JSONException out to
		// the caller.
		int l = msgList.size();
		for(int i = 0; i < l; i++){
			JSONObject jo = msgList.get(i);
			if(msgid.equals(jo.getString("msgid"))){
				msgList.remove(i);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	protected void onLoad() {
		// Ends both pull animations, whichever one started the request, and stamps the header with
		// the current time.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(DateUtil.formatTimestampToStr1(new Timestamp(System.currentTimeMillis())));
	}
	
	private void queryDataFirstTime(){
		// Hides the list behind the spinner; on failure the reload text calls this method again.
		showWaiting();
		Map<String, String> paramsMap = app.getJsonTokenMap(TchBanjiMsgSendInfoActivity.this);
		paramsMap.put("s", "moreSendBanjiMsg");
		paramsMap.put("last", "0");
		paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
		new GKHttp(this).requestReJSONObjectAsync("https://www.schoolhome.example/app/teacher/teacher.app", false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>(){
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result == null){
					showWaitingFail();
				}
				else if(HttpReturnJsonUtil.isSuccess(result)){
					// Cleared only on success, so a failed reload keeps the old items.
					msgList.clear();//清除之前存在的消息
					showWaitingSuccess();
					try {
						JSONArray msgs = result.getJSONArray("msgs");
						addMoreListViewValues(msgs);
						// Not reached if "msgs" is missing or unreadable; in that case the polling
						// thread stays idle.
						hasInit = true;
						
					} catch (Exception e) {}
				}
				else{
					showWaitingFail();
				}
				onLoad();
			}});
	}
	
	/**
	 * Unlike the first load, failures only show a toast and leave the list visible; the sign of
	 * fromTime decides between append and insert, as in the polling thread.
	 */
	private void queryData(final long fromTime){
		Map<String, String> paramsMap = app.getJsonTokenMap(TchBanjiMsgSendInfoActivity.this);
		paramsMap.put("s", "moreSendBanjiMsg");
		paramsMap.put("last", String.valueOf(fromTime));
		paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
		new GKHttp(this).requestReJSONObjectAsync("https://www.schoolhome.example/app/teacher/teacher.app", false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>(){
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result == null){
					showShortToast(R.string.toast_http_fail2);
				}
				else if(HttpReturnJsonUtil.isSuccess(result)){
					try {
						JSONArray msgs = result.getJSONArray("msgs");
						if(fromTime >= 0){
							addMoreListViewValues(msgs);
						}
						else{
							addNewListViewValues(msgs);
						}
					} catch (Exception e) {}
				}
				else{
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}
				onLoad();
			}});
	}
	
	//删除消息
	private void deleteMsg(final String msgId){
		// Deletes on the server first; the row is removed locally only after a successful reply,
		// so a failure leaves the list unchanged.
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(TchBanjiMsgSendInfoActivity.this);
		paramsMap.put("s", "delSendBanjiMsg");
		paramsMap.put("msgids", msgId);
		new GKHttp(this).requestReJSONObjectAsync("https://www.schoolhome.example/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>(){
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result == null){
					showShortToast(R.string.toast_http_fail2);
				}
				else if(HttpReturnJsonUtil.isSuccess(result)){
					//如果删除成功就从列表删除条目
					try {
						removeListViewValue(msgId);
					} catch (Exception e) {}
				}
				else{
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}
			}});
	}
	
	//显示等待图标
	protected void showWaiting(){
		mListView.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		waitingLL.setVisibility(View.VISIBLE);
	}
	//显示等待失败图标
	protected void showWaitingFail(){
		mListView.setVisibility(View.GONE);
		waitingPB.setVisibility(View.GONE);
		refreshTV.setVisibility(View.VISIBLE);
		waitingLL.setVisibility(View.VISIBLE);
	}
	//隐藏等待图标
	protected void showWaitingSuccess(){
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.GONE);
		waitingLL.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}
	
	//通知列表适配器
	protected class MsgAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return msgList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A row is inflated on every call. If any field below is missing, the catch skips
			// everything after it, so the row is returned without the remaining text or listeners.
			JSONObject msg = msgList.get(position);
			LinearLayout itemView = (LinearLayout) LayoutInflater.from(TchBanjiMsgSendInfoActivity.this).inflate(R.layout.t_msginfo_item, null);
			try {
				final String nameS = msg.getString("name");
				final String msgidS = msg.getString("msgid");
				final String timeS = msg.getString("time");
				final String contentS = msg.getString("content");
				final JSONArray sendTos = msg.getJSONArray("sendto");
				
				((TextView)itemView.findViewById(R.id.name)).setText(nameS);
				((TextView)itemView.findViewById(R.id.time)).setText(msg.getString("timeshow"));
				((TextView)itemView.findViewById(R.id.msg)).setText(contentS);
				
				int imageId = R.drawable.msg_t_bjtz_gly;
				
				((ImageView)itemView.findViewById(R.id.icon)).setImageResource(imageId);
				
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("name", nameS);
						intent.putExtra("msgid", msgidS);
						intent.putExtra("time", timeS);
						intent.putExtra("content", contentS);
						// Joins group names with two spaces: gnames "A" and "B" give "A  B";
						// entries without gname are skipped.
						String sendTo = "";
						int l = sendTos.length();
						for(int i = 0; i < l; i++){
							if(sendTo.length() > 0){
								sendTo += "  ";
							}
							try {
								sendTo += sendTos.getJSONObject(i).getString("gname");
							} catch (Exception e) {}
						}
						intent.putExtra("sendto", sendTo);
						intent.setClass(TchBanjiMsgSendInfoActivity.this, TchBanjiMsgSendInfoDetailActivity.class);
						// Started from the parent activity, so the result reaches the parent. This
						// class receives it through onTabActivityResult, which compares the result
						// code, not the request code, with RESULT_CODE_DELETE.
						getParent().startActivityForResult(intent, RESULT_CODE_DELETE);
					}
				});
				
				itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						// The menu is created once. The row's msgid is passed to show and comes
						// back as the type argument, which deleteMsg uses.
						if(menu == null){
							//初始化菜单
							List<String[]> msgTypeList = new ArrayList<String[]>();	//消息类型列表
							msgTypeList.add(new String[]{"1", "删除该通知"});
							//通知菜单初始化
							menu = new TchMsgPressPopMenu(getParent(), new TchMsgPressPopMenu.OnDataSelectListener(){
								@Override
								public void onDataSelect(String[] selectedData, String type) {
									if("1".equals(selectedData[0])){
										//删除消息
										deleteMsg(type);
									}
								}}, msgTypeList);
						}
						menu.show(msgidS);
						return true;
					}
				});
				
			} catch (Exception e) {}
			return itemView;
		}
		
	}

	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// The detail screen sets RESULT_CODE_DELETE with the deleted msgid; other result codes are
		// ignored.
		if(RESULT_CODE_DELETE == resultCode){
			String msgid = data.getStringExtra("msgid");
			try {
				removeListViewValue(msgid);
			} catch (Exception e) {}
		}
	}
	@Override
	protected void onDestroy() {
		// Stops the polling thread at its next check; a request already in flight still completes.
		finish = true;
		// Cleared only if the static field still points to this instance, so a newer instance
		// registered there is kept.
		if(ABDApplication.tchBanjiMsgSendInfoActivity == this){
			ABDApplication.tchBanjiMsgSendInfoActivity = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back is handled by the hosting parent activity.
		getParent().onBackPressed();
	}
}
