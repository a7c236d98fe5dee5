/*
 * Shows the teacher's received messages as a pull-to-refresh list, with msgList as the data and
 * MsgAdapter drawing its rows. The first page loads through queryDataFirstTime. Pulls and
 * load-more go through queryData, and a background thread polls for newer messages once newMsgTime
 * passes the head message's time. All three send "moreRecMsg" with a "last" value: 0 for the first
 * page, the tail's time for older items, and the head's time negated for newer ones. Results are
 * merged on the UI thread, and deletions from the long-press menu or the detail screen remove the
 * item by msgid.
 */
package com.belteZa.teacher.msginfo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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

/**
 * 接收到的信息
 *
 */
public class TchMsgReceiveInfoActivity extends WaitDialogChildActivity implements XListView.IXListViewListener,TchMsgInfoTabActivity.TabOnActivityResultListener{
	
	protected MsgAdapter adapter;
	/**
	 * Ordered newest first: index 0 is the head whose "time" the poller and onRefresh use, and the
	 * last index is the tail used by onLoadMore. Written on the UI thread and also read by the
	 * poll thread.
	 */
	protected List<JSONObject> msgList=new ArrayList<JSONObject>();
	protected XListView mListView;
	/**
	 * Sent as "count"; a page shorter than this turns load-more off.
	 */
	public static final int ONE_PAGE_COUNT=10;

	private LinearLayout waitingLL;
	private TextView refreshTV;
	private ProgressBar waitingPB;

	/**
	 * Set in onDestroy to end the poll loop; volatile because the poll thread reads it.
	 */
	private volatile boolean finish=false;
	/**
	 * Becomes true only after the first load has filled the list; until then the poller only
	 * sleeps.
	 */
	private boolean hasInit=false;
	/**
	 * True from a successful poll until its UI-thread handler has merged the result, so no second
	 * poll request starts in between.
	 */
	private volatile boolean newBackMsgGet=false;
	private ABDApplication app;
	/**
	 * Time of a newer message known to exist, compared in whole seconds with the head's time. The
	 * poller sets it to null when a poll returns no messages, which stops polling until it is set
	 * again.
	 */
	public Long newMsgTime;
	private TchMsgPressPopMenu menu;

	private Thread thread;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_msginfo);

		app=(ABDApplication) getApplication();
		// Registers this instance with the application; onDestroy clears the reference only if it
		// still points here.
		app.tchMsgReceiveInfoActivity=this;
		waitingLL=(LinearLayout) findViewById(R.id.waitingLayout);
		refreshTV=(TextView) findViewById(R.id.waitingFailText);
		waitingPB=(ProgressBar) findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕　重新加载"); 
		refreshTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the failure text retries the whole first load.
				queryDataFirstTime();
			}
		});
		//获取信息列表
		mListView=(XListView) findViewById(R.id.xListView);
		adapter=new MsgAdapter();
		mListView.setAdapter(adapter);
		// Load-more stays off until a full first page arrives.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);

		queryDataFirstTime();
		
		// Polls for new messages once newMsgTime is newer than the newest message in the list
		thread=new Thread(new Runnable() {
			
			public void run() {
				while(!finish){
					if(newBackMsgGet==false){
						if(newMsgTime==null || hasInit==false){
							try {
								Thread.sleep(1000);
							} catch (Exception e) {
							}
						}else{
							long delta=0;
							if(msgList.size()>0){
								try {
									long time=msgList.get(0).getLong("time");
									// The negated head time asks for messages newer than the head.
									// On an empty list it stays 0, which fetches a first page that
									// is then appended.
									delta=0L-time;
								} catch (Exception e) {
									try {
										Thread.sleep(1000);
									} catch (Exception e2) {
									}
									continue;
								}
								// Both values are cut to whole seconds. With head time 5000,
								// newMsgTime 5999 gives 5 <= 5 and the loop waits; 6000 gives 6 >
								// 5 and polls with last=-5000.
								if(newMsgTime/1000L<=0L-delta/1000L){
									try {
										Thread.sleep(1000);
									} catch (Exception e) {
									}
									continue;
								}
							}
							Map<String, String> paramsMap=app.getJsonTokenMap(TchMsgReceiveInfoActivity.this);
							paramsMap.put("s", "moreRecMsg");
							paramsMap.put("last", String.valueOf(delta));
							paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
							// Captured so the UI-thread handler chooses append or prepend by this
							// request's delta, not by the list as it is later.
							final long requestDelta=delta;
							JSONObject result=(new GKHttp(TchMsgReceiveInfoActivity.this)).postReJSONObject("https://www.school-app.example/app/teacher/teacher.app", paramsMap);
							if(result!=null && HttpReturnJsonUtil.isSuccess(result)){
								// The flag is set only on success; a failed or null response is
								// retried a second later.
								newBackMsgGet=true;
								runOnUiThread(new Runnable() {
									public void run() {
										try {
											JSONArray msgs=result.getJSONArray("msgs");
											if(msgs.length()==0){
												// An empty answer stops further polling until
												// newMsgTime is set again.
												newMsgTime=null;
											}
											if(requestDelta>=0){
												addMoreListViewValues(msgs);
											}else{
												addNewListViewValues(msgs);
											}
										} catch (Exception e) {
										}

										// Cleared only after the merge, so the next poll reads the
										// updated head time.
										newBackMsgGet=false;
									}
								});
							}else{
								try {
									Thread.sleep(1000);
								} catch (Exception e) {
								}
							}
						}
						// The exit check sits inside the idle branch and at the loop's head.
						if(finish){
							return;
						}
					}
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Asks for messages newer than the head by passing its time negated. An empty list, or a head
	 * without a numeric time, sends 0 instead.
	 */
	public void onRefresh() {
		long delta=0;
		if(msgList.size()>0){
			try {
				long time=msgList.get(0).getLong("time");
				delta=0L-time;
			} catch (Exception e) {
			}
		}
		queryData(delta);
	}
	/**
	 * Pages older items by passing the tail's time as a positive "last"; an empty list or an
	 * unreadable time sends 0.
	 */
	public void onLoadMore() {
		long last=0;
		int size=msgList.size();
		if(size>0){
			try {
				last=msgList.get(size-1).getLong("time");
			} catch (Exception e) {
			}
		}
		queryData(last);
	}

	/**
	 * Items are inserted at index 0 one at a time, so a batch of newer messages comes oldest first. Only items
	 * newer than the current head are kept, which drops duplicates. On an empty list every item
	 * passes, since the head time is then 0.
	 */
	protected synchronized void addNewListViewValues(JSONArray msgs) throws JSONException{
		// Read once before the loop, so every item of the batch is compared with the old head and
		// not with items just inserted.
		long localFirstTime=0L;
		if(msgList.size()>0){
			localFirstTime=msgList.get(0).getLong("time");
		}
		JSONObject jo;
		long time;
		for(int i=0,l=msgs.length();i<l;i++){
			jo=msgs.getJSONObject(i);
			time=jo.getLong("time");
			if(localFirstTime<time){
				msgList.add(0, jo);
			}
		}
		adapter.notifyDataSetChanged();
	}

	protected synchronized void addMoreListViewValues(JSONArray msgs) throws JSONException{
		// A short page means no older items remain, so pull-to-load turns off; a full page of 10
		// leaves it on. Items are appended without any duplicate check.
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

	/**
	 * Removes only the first item whose "msgid" matches, then refreshes the adapter; with no
	 * match, the list and the view stay as they were.
	 */
	protected synchronized void removeListViewValue(String msgid) throws JSONException{
		for(int i=0,l=msgList.size();i<l;i++){
			if(msgid.equals(msgList.get(i).getString("msgid"))){
				msgList.remove(i);
				adapter.notifyDataSetChanged();
				return;
			}
		}
	}

	/**
	 * Ends whichever pull indicator is running and stamps the current time as the last refresh.
	 */
	protected void onLoad(){
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(DateUtil.formatTimestampToStr1(new Timestamp(System.currentTimeMillis())));
	}
	public static int RESULT_CODE_DELETE=71;
	
	/**
	 * 第一次加载消息
	 */
	private void queryDataFirstTime(){
		// The list stays hidden behind the spinner until the first answer arrives.
		showWaiting();
		Map<String, String> paramsMap=app.getJsonTokenMap(this);
		paramsMap.put("s", "moreRecMsg");
		paramsMap.put("last", "0");
		paramsMap.put("nuc", "1");
		paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
		(new GKHttp(this)).requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app",false,0,paramsMap,new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result==null){
					showWaitingFail();
				}else{
					if(HttpReturnJsonUtil.isSuccess(result)){
						// Cleared before parsing, so a retry started from the failure text does
						// not add a second first page.
						msgList.clear();
						
						showWaitingSuccess();
						
						try {
							JSONArray msgs=result.getJSONArray("msgs");
							// The value is discarded, but a missing "unreadc" throws. That skips
							// filling the list and leaves hasInit false, so the poller keeps
							// idling.
							result.getInt("unreadc");
							
							addMoreListViewValues(msgs);
							hasInit=true;
						} catch (Exception e) {
						}
					}else{
						showWaitingFail();
					}
				}
				// Runs for every answer, so a pull indicator does not keep spinning after a
				// failure.
				onLoad();
			}
		});
	}

	private void queryData(final long fromTime){
		Map<String, String> paramsMap=app.getJsonTokenMap(this);
		paramsMap.put("s", "moreRecMsg");
		paramsMap.put("last", String.valueOf(fromTime));
		paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
		(new GKHttp(this)).requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app",false,0,paramsMap,new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result==null){
					showShortToast(R.string.toast_http_fail2);
				}else{
					if(HttpReturnJsonUtil.isSuccess(result)){
						try {
							JSONArray msgs=result.getJSONArray("msgs");
							// Same sign rule as the poller: 0 or a positive time appends, a
							// negative one prepends.
							if(fromTime>=0){
								addMoreListViewValues(msgs);
							}else{
								addNewListViewValues(msgs);
							}
						} catch (Exception e) {
						}
					}else{
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
				onLoad();
			}
		});
	}


	/**
	 * The local item is removed only after the server reports success; a null or failed answer
	 * leaves the list unchanged and shows a toast.
	 */
	private void deleteMsg(final String msgId){
		Map<String, String> paramsMap=((ABDApplication)getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "delRecMsg");
		paramsMap.put("msgids", msgId);
		(new GKHttp(this)).requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app",false,1,paramsMap,new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result==null){
					showShortToast(R.string.toast_http_fail2);
				}else{
					if(HttpReturnJsonUtil.isSuccess(result)){
						try {
							removeListViewValue(msgId);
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
	 * Each of these three methods leaves exactly one state visible: the spinner, the retry text or
	 * the list.
	 */
	protected void showWaiting() {
		mListView.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		waitingLL.setVisibility(View.VISIBLE);
	}

	protected void showWaitingFail() {
		mListView.setVisibility(View.GONE);
		waitingPB.setVisibility(View.GONE);
		refreshTV.setVisibility(View.VISIBLE);
		waitingLL.setVisibility(View.VISIBLE);
	}

	protected void showWaitingSuccess() {
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.GONE);
		waitingLL.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Rows are built straight from msgList by position; getItem and getItemId return null and 0.
	 */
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
			
			final JSONObject msg=msgList.get(position);
			
			LayoutInflater layoutInflater=LayoutInflater.from(TchMsgReceiveInfoActivity.this);
			// A new row is inflated on every call; the recycled view passed in is not reused.
			final LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.t_msginfo_item, null);
			// A missing field throws here: the fields after it stay unset and no listeners are
			// attached to the row.
			try {
				final String nameS=msg.getString("name");
				final String msgidS=msg.getString("msgid");
				final String timeS=msg.getString("time");
				final String contentS=msg.getString("content");
				final String studentidS=msg.getString("studentid");
				
				TextView tv=(TextView)itemView.findViewById(R.id.name);
				tv.setText(nameS);
				tv=(TextView)itemView.findViewById(R.id.time);
				tv.setText(msg.getString("timeshow"));
				tv=(TextView)itemView.findViewById(R.id.msg);
				tv.setText(contentS);

				int isRead=msg.getInt("isread");
				final int msgType=msg.getInt("msgtype");
				
				// msgtype packs two values: 2005 gives realType 5 and msgFromType 2. Only the
				// teacher sender value picks the teacher icon set, and any other value picks the
				// parent set.
				int realType=msgType%1000;
				int msgFromType=msgType/1000;
				
				int imageRes,imageResUnread;
				
				if (msgFromType==StringConstant.MSG_FROM_TYPE_TEACHER) {
					imageRes=StringConstant.getTeacherMsgInfoIcon(realType);
					imageResUnread=StringConstant.getTeacherMsgInfoIconU(realType);
				}else{
					imageRes=StringConstant.getParentMsgInfoIcon(realType);
					imageResUnread=StringConstant.getParentMsgInfoIconU(realType);
				}
				
				final ImageView icon=(ImageView)itemView.findViewById(R.id.icon);

				if (isRead==1) {
					icon.setImageResource(imageRes);
				}else{
					icon.setImageResource(imageResUnread);
				}
				final int imageResFinal=imageRes;

				// The tag keeps the read state the row was drawn with, so the click can pass the
				// old value to the detail screen before marking the row read.
				itemView.setTag(isRead);
				
				final String pics = msg.getString("pics");

				itemView.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						icon.setImageResource(imageResFinal);
						try {
							// Marks the backing JSON as read, so the row shows the read icon when
							// it is drawn again.
							msg.put("isread", 1);
						} catch (Exception e) {
						}
						Intent i=new Intent();
						i.putExtra("name", nameS);
						i.putExtra("msgid", msgidS);
						i.putExtra("time", timeS);
						i.putExtra("content", contentS);
						i.putExtra("msgtype", msgType);
						
						int isReadT=(Integer)v.getTag();
						i.putExtra("isread", isReadT);
						v.setTag(1);
						
						i.putExtra("studentid", studentidS);
						
						i.putExtra("pics",pics);

						i.setClass(TchMsgReceiveInfoActivity.this, TchMsgReceiveInfoDetailActivity.class);
						// Started through the parent tab activity. The answer comes back through
						// onTabActivityResult, which checks RESULT_CODE_DELETE against the result
						// code.
						getParent().startActivityForResult(i,RESULT_CODE_DELETE);
					}
				});

				itemView.setOnLongClickListener(new View.OnLongClickListener() {
					
					public boolean onLongClick(View v) {
						// One menu is built on first use and shared by all rows; each show passes
						// the row's msgid, and the listener gets it back for deletion.
						if (menu==null) {
							List<String[]> msgTypeList=new ArrayList<String[]>();
							msgTypeList.add(new String[]{"1","删除该信息"});
							menu=new TchMsgPressPopMenu(getParent(), new TchMsgPressPopMenu.OnDataSelectListener() {
								
								public void onDataSelect(String[] selectedData, String msgId) {
									if("1".equals(selectedData[0])){
										deleteMsg(msgId);
									}
								}
							}, msgTypeList);
						}
						menu.show(msgidS);
						return true;
					}
				});
				
			} catch (Exception e) {
			}

			return itemView;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back navigation is handled by the hosting tab activity.
		getParent().onBackPressed();
	}
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// The detail screen reports a deletion by returning RESULT_CODE_DELETE with a "msgid"
		// extra; any exception from the removal is caught and printed.
		if(RESULT_CODE_DELETE==resultCode){
			String msgid=data.getStringExtra("msgid");
			Log.i("onActivityResult===", msgid+"==");
			try {
				removeListViewValue(msgid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	protected void onDestroy() {
		// Stops the poll loop at its next check; a poll request already under way still runs to
		// its end.
		finish=true;
		// Clears the application's reference only if no newer instance has replaced it.
		if(app.tchMsgReceiveInfoActivity==this){
			app.tchMsgReceiveInfoActivity=null;
		}
		super.onDestroy();
	}

}
