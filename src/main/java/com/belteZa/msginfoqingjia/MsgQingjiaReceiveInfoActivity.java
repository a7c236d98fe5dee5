/*
 * Lists teacher replies to leave requests inside the tab host, newest first, paging by message
 * time. The request parameter "last" carries the direction: a negative value (minus the top item's
 * time) asks for newer messages, while zero or a positive value (the bottom item's time) asks for
 * older ones or the first page. queryDataFirstTime fills the list once. Pull-to-refresh and
 * load-more go through queryData. A background thread polls for newer messages whenever the public
 * newMsgTime is non-null and ahead of the top item. Deletions are mirrored into the app-wide
 * msgReceiveInfoActivity list, and the newest seen time is stored in StudentNewMsgDB.
 */
package com.belteZa.msginfoqingjia;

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
import com.belteZa.app.WaitDialogChildActivity;
import com.belteZa.constant.StringConstant;
import com.belteZa.db.StudentNewMsg;
import com.belteZa.db.StudentNewMsgDB;
import com.belteZa.util.DateUtil;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.MsgPressPopMenu;
import com.belteZa.widget.XListView;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgQingjiaReceiveInfoActivity extends WaitDialogChildActivity implements XListView.IXListViewListener, MsgInfoQingjiaTabActivity.TabOnActivityResultListener{
	
	/**
	 * This is the page size sent as "count". A reply shorter than this turns load-more off.
	 */
	public static final int ONE_PAGE_COUNT = 10;
	
	/**
	 * The same value is the request code when opening the detail screen and the result code that
	 * onTabActivityResult treats as "message deleted".
	 */
	public static int RESULT_CODE_DELETE = 41;
	private LinearLayout waitingLL;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	protected XListView mListView;
	/**
	 * Newest messages sit at index 0 because newer results are inserted at the front and older
	 * pages are appended. The times at index 0 and at the last index therefore bound the refresh
	 * and load-more queries.
	 */
	protected List<JSONObject> msgList = new ArrayList<JSONObject>();
	protected MsgAdapter adapter;	
	private Thread thread;
	/**
	 * This is volatile because the polling thread reads it. It is set only in onDestroy.
	 */
	private volatile boolean finish = false;
	/**
	 * This becomes true only after the first load succeeds, and until then the poller stays idle.
	 */
	private boolean hasInit = false;
	/**
	 * It is compared with item times at whole-thousand resolution. This class only ever clears it
	 * to null, and the poller acts only while it is non-null.
	 */
	public Long newMsgTime;
	/**
	 * This is true from a successful poll reply until the UI thread has merged it, so the poller
	 * sends no second request while a merge is pending.
	 */
	private volatile boolean newBackMsgGet = false;
	private ABDApplication app;
	private MsgPressPopMenu menu;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msginfo);
		app = (ABDApplication)getApplication();
		// The static slot lets other screens reach this instance. onDestroy clears it only if it
		// still points here.
		ABDApplication.msgQingjiaReceiveInfoActivity = this;
		((LinearLayout)findViewById(R.id.headview)).setVisibility(View.GONE);
		waitingLL = (LinearLayout)findViewById(R.id.waitingLayout);
		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				queryDataFirstTime();
			}});
		
		mListView = (XListView) findViewById(R.id.xListView);
		adapter = new MsgAdapter();
		mListView.setAdapter(adapter);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);	
		// The first load runs before the poller starts, but the poller still waits for hasInit
		// before querying.
		queryDataFirstTime();
		thread = new Thread(new Runnable(){
			public void run() {
				while(!finish){
					if(!newBackMsgGet){
						if(newMsgTime != null && hasInit){
							long fromTime = 0;
							if(msgList.size()>0){
								try{
									// The top item's time is negated to ask for newer messages.
									// For example, a time of 1700000 sends last=-1700000.
									fromTime = 0 - msgList.get(0).getLong("time");
								}catch(Exception e){
									try{
										Thread.sleep(1000);
									}catch(Exception ee){
									};
									// An unreadable top time skips this round after a one-second
									// pause.
									continue;
								};
								// Worked example with top time 1700000 (so the right side is
								// 1700): newMsgTime 1700900 gives 1700 <= 1700 and nothing is
								// fetched, while 1701000 gives 1701 and a fetch follows.
								if(newMsgTime/1000 <= 0 - fromTime/1000){
									try{
										Thread.sleep(1000);
									}catch(Exception ee){
									};
									continue;
								}
							}
							
							// With an empty list, fromTime stays 0, so this fetches the first page
							// and the result is appended through addMoreListViewValues.
							Map<String,String> paramsMap = app.getJsonTokenMap(MsgQingjiaReceiveInfoActivity.this);
							paramsMap.put("s", "moreQingjiaRecMsg");
							paramsMap.put("last", String.valueOf(fromTime));
							paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
							final long requestFrom = fromTime;
							// This is a blocking post, which is acceptable only because it runs on
							// the background thread.
							final JSONObject result = new GKHttp(MsgQingjiaReceiveInfoActivity.this).postReJSONObject("https://www.school-app.example/app/parent/parent.app", paramsMap);
							if(result != null){
								if(HttpReturnJsonUtil.isSuccess(result)){
									newBackMsgGet = true;
									runOnUiThread(new Runnable(){
										public void run() {
											try{
												JSONArray msgs = result.getJSONArray("msgs");
												if(msgs.length() == 0){
													// An empty reply clears newMsgTime, which idles the
													// poller until something sets it again.
													newMsgTime = null;
												}
												// Zero or positive means the list was empty, so
												// append; negative means newer messages, so insert
												// at the top.
												if(requestFrom>=0){
													addMoreListViewValues(msgs);
												}else{
													addNewListViewValues(msgs);
												}
											}catch(Exception e){
												
											}
											// The flag is reset even if parsing threw, so polling
											// can resume.
											newBackMsgGet = false;
										}});
								}else if(HttpReturnJsonUtil.getErrorCode(result) == 1){
									// Server error code 1 also stops polling, just like an empty
									// reply.
									newMsgTime = null;
								}
							}
							// Only a failed or missing reply waits a second before the next round.
							if(result == null || !HttpReturnJsonUtil.isSuccess(result)){
								try{
									Thread.sleep(1000);
								}catch(Exception e){
								}
							}
						}else{
							try{
								Thread.sleep(1000);
							}catch(Exception e){
							}
						}
						if(finish){
							return;
						}
					}
				}
			}});
		thread.start();
	}
	/**
	 * Refresh asks for messages newer than the top item. With an empty list, or a top item without
	 * a time, last is 0 and the first page is appended instead.
	 */
	public void onRefresh() {
		long fromTime = 0;
		int size = this.msgList.size();
		if(size>0){
			try{
				fromTime = 0 - this.msgList.get(0).getLong("time");
			}catch(Exception e){
				
			};
		}
		queryData(fromTime);
    }
	/**
	 * Load-more asks for messages older than the bottom item's time, which is sent as a positive
	 * value.
	 */
	public void onLoadMore() {
		long fromTime = 0;
		int size = this.msgList.size();
		if(size>0){
			try{
				fromTime = this.msgList.get(size - 1).getLong("time");
			}catch(Exception e){
				
			};
		}
		queryData(fromTime);
    }
	
	/**
	 * localFirstTime is fixed before the loop, so only items strictly newer than the old top are
	 * kept. Each kept item goes to index 0, which reverses the array's order. For example, with a
	 * top of 100 and msgs [101,102], the list becomes 102,101,100. The read time is updated only
	 * when the last array element is kept.
	 */
	protected synchronized void addNewListViewValues(JSONArray msgs) throws JSONException{
		long localFirstTime = 0;
		if(msgList.size()>0){
			localFirstTime = msgList.get(0).getLong("time");
		}
		for(int i=0,l=msgs.length();i<l;i++){
			JSONObject jo = msgs.getJSONObject(i);
			long time = jo.getLong("time");
			if(localFirstTime < time){
				msgList.add(0, jo);
				if((i+1) == l){
					updateReadTime(time);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Load-more stays on only after a full page. For example, 7 items against a page size of 10
	 * turns it off. An empty reply leaves the list unchanged and attaches the empty-state view.
	 */
	protected synchronized void addMoreListViewValues(JSONArray msgs) throws JSONException{
		if(msgs.length() < ONE_PAGE_COUNT){
			mListView.setPullLoadEnable(false);
		}else{
			mListView.setPullLoadEnable(true);
		}
		if(msgs.length()>0){
			for(int i=0,l=msgs.length();i<l;i++){
				msgList.add(msgs.getJSONObject(i));
			}
			adapter.notifyDataSetChanged();
		}else{
			TextView myEmpty = (TextView) findViewById(R.id.collector_listview_empty);
			mListView.setEmptyView(myEmpty);
		}
	}
	
	/**
	 * The other message screen may show the same message, so it is removed there too when that
	 * screen is registered.
	 */
	private void noticeRemove(String msgid) throws JSONException{
		removeListViewValue(msgid);
		if(ABDApplication.msgReceiveInfoActivity != null){
			ABDApplication.msgReceiveInfoActivity.removeListViewValue(msgid);
		}
	}
	
	protected synchronized void removeListViewValue(String msgid) throws JSONException{
		// The index advances only when there is no match, and the loop stops after the first
		// removal, so at most one entry with that msgid is removed.
		for(int i=0,l=msgList.size();i<l;){
			JSONObject jo = msgList.get(i);
			if(msgid.equals(jo.getString("msgid"))){
				msgList.remove(i);
				adapter.notifyDataSetChanged();
				break;
			}
			i++;
		}
	}
	protected void onLoad() {
		// Both spinners are stopped, whichever one triggered the request.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(DateUtil.formatTimestampToStr1(new Timestamp(System.currentTimeMillis())));
	}
	
	/**
	 * 查询数据
	 */
	private void queryDataFirstTime(){
		showWaiting();
		Map<String,String> paramsMap = app.getJsonTokenMap(MsgQingjiaReceiveInfoActivity.this);
		paramsMap.put("s", "moreQingjiaRecMsg");
		// last=0 asks the server for the first page.
		paramsMap.put("last", "0");
		paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
		new GKHttp(MsgQingjiaReceiveInfoActivity.this).requestReJSONObjectAsync("https://www.school-app.example/app/parent/parent.app", false, 0, paramsMap, 
		new GKHttp.AsyncCallBack<JSONObject>(){
			@Override
			public void onHttpReturn(JSONObject result){
				if (result == null) {
					refreshTV.setText("点击屏幕　重新加载");
					showWaitingFail();
				} else if (HttpReturnJsonUtil.isSuccess(result)) {
					// Clearing before adding stops a retry after a partial earlier load from
					// duplicating rows.
					msgList.clear();
					showWaitingSuccess();
					try {
						JSONArray msgs = result.getJSONArray("msgs");
						addMoreListViewValues(msgs);
						if(msgs.length()>0){
							// Element 0 becomes the top row, so its time is recorded as read.
							long time = msgs.getJSONObject(0).getLong("time");
							updateReadTime(time);
						}
						// If every first load fails, hasInit stays false and the poller never
						// queries.
						hasInit = true;
					} catch (Exception e) {

					}
				} else {
					// Error code 1 puts the server's own message above the retry prompt.
					if (HttpReturnJsonUtil.getErrorCode(result) == 1) {
						String msg = HttpReturnJsonUtil
								.getErrorMsgForTxt(result);
						refreshTV.setText(msg + "\n\n\n" + "点击屏幕　重新加载");
					} else {
						refreshTV.setText("点击屏幕　重新加载");
					}
					showWaitingFail();
				}
				// onLoad runs on every branch, so the pull header never stays spinning.
				onLoad();
			}
		});
	}
	
	/**
	 * 查询数据
	 */
	private void queryData(final long fromTime){
		Map<String,String> paramsMap = app.getJsonTokenMap(MsgQingjiaReceiveInfoActivity.this);
		paramsMap.put("s", "moreQingjiaRecMsg");
		paramsMap.put("last", String.valueOf(fromTime));
		paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
		new GKHttp(MsgQingjiaReceiveInfoActivity.this).requestReJSONObjectAsync("https://www.school-app.example/app/parent/parent.app", false, 0, paramsMap, 
		new GKHttp.AsyncCallBack<JSONObject>(){
			@Override
			public void onHttpReturn(JSONObject result){
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
				} else if (HttpReturnJsonUtil.isSuccess(result)) {
					try {
						JSONArray msgs = result.getJSONArray("msgs");
						// fromTime's sign picks append or prepend, with the same rule the poller
						// uses.
						if(fromTime>=0){
							addMoreListViewValues(msgs);
						}else{
							addNewListViewValues(msgs);
						}
					} catch (Exception e) {

					}
				} else {
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}
				onLoad();
			}
		});
	}
	
	private void deleteMsg(final String msgId){
		Map<String,String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(MsgQingjiaReceiveInfoActivity.this);
        paramsMap.put("s", "delRecMsg");
        paramsMap.put("msgid", msgId);
        new GKHttp(MsgQingjiaReceiveInfoActivity.this).requestReJSONObjectAsync("https://www.school-app.example/app/parent/parent.app", false, 1, paramsMap, 
        new GKHttp.AsyncCallBack<JSONObject>(){
			@Override
			public void onHttpReturn(JSONObject result){
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
				} else if (HttpReturnJsonUtil.isSuccess(result)) {
					try {
						// The row is removed locally only after the server confirms the delete.
						noticeRemove(msgId);
					} catch (Exception e) {

					}
				} else {
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}
			}
		});
	}
	
	
	
	/**
	 * The stored read time only moves forward. For example, if 200 is stored, a call with 150
	 * leaves it unchanged, and with no row yet a new one is inserted with this time.
	 */
	private void updateReadTime(long time){
		StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(this);
		StudentNewMsg studentNewMsg = studentNewMsgDB.select(app.getStudentId(this), StudentNewMsgDB.TYPE_QINGJIA);
		if(studentNewMsg == null){
			studentNewMsgDB.insert(app.getStudentId(this), StudentNewMsgDB.TYPE_QINGJIA, 0, time);
		}else{
			if(time > studentNewMsg.getReadMsgTime()){
				studentNewMsgDB.updateReadMsgTime(studentNewMsg.getId(), time);
			}
		}
	}
	
	/**
	 * getItem and getItemId are constant, so rows are addressed only by position through msgList.
	 */
	protected class MsgAdapter extends BaseAdapter {

		public int getCount() {
			return msgList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A fresh row is inflated on every call and convertView is not reused, so each row's
		 * listeners capture that row's own message.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			final JSONObject msg = msgList.get(position);
			LayoutInflater layoutInflater = LayoutInflater.from(MsgQingjiaReceiveInfoActivity.this);
			final LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.msginfo_item, null);
			// A missing field throws, and the row is then returned with only the fields set before
			// the failure and no click handlers.
			try{
				final String nameS = msg.getString("username");
				final String msgidS = msg.getString("msgid");
				final String timeS = msg.getString("time");
				final String contentS = msg.getString("content");
				final String teacheridS = msg.getString("teacherid");
				
				((TextView)itemView.findViewById(R.id.name)).setText(nameS);
				((TextView)itemView.findViewById(R.id.time)).setText(msg.getString("timeshow"));
				((TextView)itemView.findViewById(R.id.msg)).setText(contentS);
				final int isRead = msg.getInt("isread");
				final int msgType = msg.getInt("msgtype");
				int imageRes;
				int imageResU;
				// The value is split at thousands. For example, 2005 gives msgFromType 2 and
				// realType 5.
				int realType = msgType%1000;
				int msgFromType = msgType/1000;
				if (msgFromType == StringConstant.MSG_FROM_TYPE_PARENT){
					imageRes = StringConstant.getParentMsgInfoIcon(realType);
					imageResU = StringConstant.getParentMsgInfoIconU(realType);
				}else{
					imageRes = StringConstant.getTeacherMsgInfoIcon(realType);
					imageResU = StringConstant.getTeacherMsgInfoIconU(realType);
				}
				final int imageResFinal = imageRes;
				final ImageView icon =  (ImageView)itemView.findViewById(R.id.icon);
				// isread 1 selects imageRes, and any other value selects imageResU.
				icon.setImageResource(isRead == 1?imageRes:imageResU);
				// The tag holds the read state at bind time. On click it is read before being set
				// to 1, so the detail screen gets the state as it was before this click.
				itemView.setTag(isRead);
				final boolean canReply = msg.getBoolean("canreply");
				final boolean canDelete = msg.getBoolean("candelete");
				final String pics = msg.getString("pics");
				itemView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						icon.setImageResource(imageResFinal);
						try{
							// Writing isread into the shared JSON object makes later redraws show
							// the read icon, and the other screen is told as well.
							msg.put("isread", 1);
							if(ABDApplication.msgReceiveInfoActivity != null){
								ABDApplication.msgReceiveInfoActivity.msgRead(msgidS);
							}
						}catch(Exception e){
							
						}
						Intent i = new Intent();
						i.putExtra("name", nameS);
						i.putExtra("msgid", msgidS);
						i.putExtra("time", timeS);
						i.putExtra("canreply", canReply);
						i.putExtra("candelete", canDelete);
						i.putExtra("content", contentS);
						i.putExtra("msgtype", msgType);
						int isRead = (Integer)v.getTag();
						i.putExtra("isread", isRead);
						v.setTag(1);
						i.putExtra("teacherid", teacheridS);
						i.putExtra("pics", pics);
						i.setClass(MsgQingjiaReceiveInfoActivity.this, MsgQingjiaReceiveInfoDetailActivity.class);
						// This is started through the tab host, so the result reaches the host's
						// onActivityResult and comes back via onTabActivityResult.
						getParent().startActivityForResult(i, RESULT_CODE_DELETE);
						
					}});
				// A long-press menu is attached only to rows the server marks as deletable.
				if(canDelete){
					itemView.setOnLongClickListener(new View.OnLongClickListener(){
						public boolean onLongClick(View v) {
							// The menu is built once and shared by all rows. The msgid given to
							// show() is handed back in onDataSelect, which routes the delete to
							// the right message.
							if(menu == null){
								List<String[]> msgTypeList = new ArrayList<String[]>();
								msgTypeList.add(new String[]{"1","删除该信息"});
								menu = new MsgPressPopMenu(getParent(), new MsgPressPopMenu.OnDataSelectListener(){
									@Override
									public void onDataSelect(String[] selectedData, String msgId) {
										if("1".equals(selectedData[0])){
											deleteMsg(msgId);
										}
										
									}}, msgTypeList);
							}
							menu.show(msgidS);
							return true;
						}});
				}
				
			}catch(Exception e){
	        	
	        }
			return itemView;
		}
	}
	
	/**
	 * Only the spinner shows while loading, and the list and retry text are hidden.
	 */
	protected void showWaiting(){
		mListView.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		waitingLL.setVisibility(View.VISIBLE);
	}
	/**
	 * The retry text replaces the spinner, and tapping it reruns the first load.
	 */
	protected void showWaitingFail(){
		mListView.setVisibility(View.GONE);
		waitingPB.setVisibility(View.GONE);
		refreshTV.setVisibility(View.VISIBLE);
		waitingLL.setVisibility(View.VISIBLE);
	}
	/**
	 * The waiting area is hidden and the list is shown.
	 */
	protected void showWaitingSuccess(){
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.GONE);
		waitingLL.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// The detail screen reports a deletion through its result code and must put the msgid in
		// data.
		if(RESULT_CODE_DELETE == resultCode){
			String msgid = data.getStringExtra("msgid");
			try{
				noticeRemove(msgid);
			}catch(Exception e){
				
			}
		}
	}
	@Override
	protected void onDestroy() {
		// The poller stops at its next check of finish, and a post already under way still
		// finishes.
		finish = true;
		// The static slot is cleared only if it still refers to this instance, so a newer
		// registered instance is left in place.
		if(ABDApplication.msgQingjiaReceiveInfoActivity == this){
			ABDApplication.msgQingjiaReceiveInfoActivity = null;
		}
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		// Back is handed to the tab host, which handles it for the whole tabbed screen.
		getParent().onBackPressed();
	}
}
