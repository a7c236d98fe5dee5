/*
 * Lists the school notices this teacher has sent and keeps that list current, ten at a time,
 * ordered by a server-side indexId. queryDataFirstTime loads the first page behind a waiting view.
 * Pull-to-refresh and load-more call queryData with a bound whose sign picks the merge: a negated
 * head indexId prepends newer notices through addNewListViewValues, and a positive tail indexId
 * appends older ones through addMoreListViewValues. A background thread polls for newer notices
 * whenever newIndexId passes the head indexId and hands each result to the UI thread. Deletes,
 * whether from the long-press menu or reported back by the detail screen, end in
 * removeListViewValue.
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

/**
 * 老师后台
 *
 */
public class TchNoticeMsgSendInfoActivity extends WaitDialogActivity implements XListView.IXListViewListener, TchAdminMsgInfoTabActivity.TabOnActivityResultListener{

	/**
	 * Page size sent as count on every list request; a shorter page tells addMoreListViewValues
	 * that no older notices remain.
	 */
	public static final int ONE_PAGE_COUNT = 10;
	private ABDApplication app;
	
	/**
	 * Serves as the request code when the detail screen is opened and as the result code that
	 * screen sets after a successful delete, along with the deleted msgid as an extra.
	 */
	public static int RESULT_CODE_DELETE = 61;
	
	private LinearLayout waitingLL;
    private TextView refreshTV;
    private ProgressBar waitingPB;
    
	protected XListView mListView;
	protected MsgAdapter adapter;
	/**
	 * The head element gives the refresh bound and the tail element gives the load-more bound. The
	 * polling thread reads this list, and the synchronized add and remove methods change it.
	 */
	protected List<JSONObject> msgList =new ArrayList<JSONObject>();
	private TchMsgPressPopMenu menu;//通知长按按钮菜单
	
	/**
	 * Set from outside this class. When it is non-null and greater than the head's indexId, the
	 * polling thread fetches newer notices; it is reset to null when such a fetch returns none.
	 */
	public Integer newIndexId;
	/**
	 * onDestroy sets this to stop the polling thread; it is volatile so that thread sees the
	 * change.
	 */
	private volatile boolean finish = false;
	/**
	 * Becomes true only after the first page loads successfully; the polling thread stays idle
	 * until then.
	 */
	private boolean hasInit = false;
	/**
	 * True from a successful poll until the UI thread has merged the result, so the loop starts no
	 * second fetch for the same range.
	 */
	private volatile boolean newBackMsgGet = false;
	private Thread thread;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_msgnoticeinfo);
		app = (ABDApplication)getApplication();
		ABDApplication.tchNoticeMsgSendInfoActivity = this;
		
		TextView addTxt = (TextView) findViewById(R.id.addTxt);
		addTxt.setText("编辑新老师通知");
		LinearLayout add = (LinearLayout) findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(TchNoticeMsgSendInfoActivity.this, TchNoticeMsgSendActivity.class);
				startActivity(i);
			}
		});
		
		waitingLL = (LinearLayout)findViewById(R.id.waitingLayout);
        refreshTV = (TextView)findViewById(R.id.waitingFailText);
        waitingPB = (ProgressBar)findViewById(R.id.statusWaiting);
        refreshTV.setText("点击屏幕　重新加载");
        refreshTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryDataFirstTime();
			}
		});

		//初始化消息列表
		mListView = (XListView)this.findViewById(R.id.xListView);
		adapter = new MsgAdapter();
		mListView.setAdapter(adapter);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		
		queryDataFirstTime();
		
		// On each pass the loop does one of three things: it sleeps a second, it skips while a
		// merge is pending, or it makes one blocking request for notices newer than the head.
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(!finish){
					if(!newBackMsgGet){
						if(newIndexId==null || !hasInit){
							try { Thread.sleep(1000); } catch (Exception e) {}
						} else{
							int lastIndexId = 0;
							if(msgList.size() > 0){
								try {
									// Negating the head's indexId asks for newer notices, e.g.
									// head 42 gives -42. If the list is empty the bound stays 0,
									// which the handler below treats as a first page to append.
									lastIndexId = 0 - msgList.get(0).getInt("indexId");
								} catch (Exception e) {
									// The head has no readable indexId, so the loop backs off and
									// retries on the next pass.
									try { Thread.sleep(1000); } catch (Exception e1) {}
									continue;
								} 
								// Already current: with head 42, any newIndexId of 42 or less
								// needs no fetch.
								if(newIndexId <= 0 - lastIndexId){
									try { Thread.sleep(1000); } catch (Exception e) {}
									continue;
								}
							}
							
							/**
							 * 执行后台异步新消息同步更新
							 */
							Map<String, String> paramsMap = app.getJsonTokenMap(TchNoticeMsgSendInfoActivity.this);
							paramsMap.put("s", "querySchoolNotice");
							paramsMap.put("lastIndexId", String.valueOf(lastIndexId));
							paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
							final int requestLastIndexId = lastIndexId;
							// This call blocks, and it runs on this background thread.
							final JSONObject result = new GKHttp(TchNoticeMsgSendInfoActivity.this).postReJSONObject("https://www.school-service.example/app/teacher/teacher.app", paramsMap);
							if(result!=null && HttpReturnJsonUtil.isSuccess(result)){
								// Set before posting, so the loop fetches nothing more until the
								// runnable clears the flag.
								newBackMsgGet = true;
								runOnUiThread(new Runnable() {
									public void run() {
										try{
											JSONArray msgs = result.getJSONArray("msgs");
											if(msgs.length()==0){
												// An empty answer means nothing newer exists, so
												// polling stops until newIndexId is set again.
												newIndexId = null;
											}
											// Same sign rule as queryData: a bound of 0 appends a
											// page, and a negative bound prepends newer notices.
											if(requestLastIndexId>=0)
												addMoreListViewValues(msgs);
											else
												addNewListViewValues(msgs);
										}catch(Exception e){}
										
										// Cleared even when parsing fails, so polling can resume.
										newBackMsgGet = false;
									}
								});
							} else {
								try { Thread.sleep(1000); } catch (Exception e) {}
							}
						}
						// The loop ends here or at its head once onDestroy sets finish.
						if(finish)return;
					}
				}
			}
		});
		thread.start();
	}

	@Override
	public void onRefresh() {
		// Asks for notices newer than the head by sending its negated indexId. With an empty list
		// or an unreadable head it sends 0, and the reply is appended as a first page.
		int lastIndexId = 0;
		if(msgList.size() > 0){
			try {
				lastIndexId = 0 - msgList.get(0).getInt("indexId");
			} catch (Exception e) {
			}
		}
		queryData(lastIndexId);
	}
	
	@Override
	public void onLoadMore() {
		// Asks for older notices by sending the tail's positive indexId; it sends 0 when the list
		// is empty or the tail is unreadable.
		int lastIndexId = 0;
		int l = msgList.size();
		if(l > 0){
			try {
				lastIndexId = msgList.get(l-1).getInt("indexId");
			} catch (Exception e) {
			}
		}
		queryData(lastIndexId);
	}
	
	/**
	 * Each array element whose indexId exceeds the current head's is inserted at position 0, in
	 * array order. With head 5 and elements 6 then 7, the list becomes 7, 6, 5, and any element at
	 * or below 5 is skipped. An empty list uses 0 as the bound.
	 */
	protected synchronized void addNewListViewValues(JSONArray msgs) throws JSONException{
		int firstIndexId = 0;
		if(msgList.size() > 0){
			firstIndexId = msgList.get(0).getInt("indexId");
		}
		for(int i=0,l=msgs.length();i<l;i++){
			JSONObject msg = msgs.getJSONObject(i);
			if(firstIndexId < msg.getInt("indexId")){
				msgList.add(0,msg);
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Appends in the order received. Pull-to-load stays on only when a full page came back: 10
	 * items enable it, 7 disable it.
	 */
	protected synchronized void addMoreListViewValues(JSONArray msgs) throws JSONException{
		if(msgs.length() < ONE_PAGE_COUNT){
			mListView.setPullLoadEnable(false);
		}else {
			mListView.setPullLoadEnable(true);
		}

		for(int i=0,l=msgs.length();i<l;i++){
			msgList.add(msgs.getJSONObject(i));
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Removes only the first matching msgid. Breaking right away also keeps the loop from indexing
	 * past the list, which has shrunk while l is cached. If nothing matches, the list is
	 * unchanged.
	 */
	protected synchronized void removeListViewValue(String msgid) throws JSONException{
		for (int i=0,l=msgList.size();i<l;i++) {
			if(msgid.equals(msgList.get(i).getString("msgid"))){
				msgList.remove(i);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * Stops whichever of the refresh and load-more indicators was active and stamps the refresh
	 * time with the current moment.
	 */
	protected void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(DateUtil.formatTimestampToStr1(new java.sql.Timestamp(System.currentTimeMillis())));
	}
	
	/**
	 * 首次加载通知列表
	 */
	private void queryDataFirstTime(){
		// The full-screen waiting view hides the list until the first page answers; the retry text
		// calls this method again after a failure.
		showWaiting();
		Map<String, String> paramsMap = app.getJsonTokenMap(this);
		paramsMap.put("s", "querySchoolNotice");
		paramsMap.put("lastIndexId", String.valueOf(0));
		paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
		GKHttp httpUtils = new GKHttp(this);
		httpUtils.requestReJSONObjectAsync("https://www.school-service.example/app/teacher/teacher.app", false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result==null){
					showWaitingFail();
				} else if(HttpReturnJsonUtil.isSuccess(result)){
					// Clearing before adding makes a retried first load replace the list rather
					// than append to it.
					msgList.clear();
					showWaitingSuccess();
					try{
						JSONArray msgs = result.getJSONArray("msgs");
						addMoreListViewValues(msgs);
						// Lets the polling thread start; stays false if the reply has no msgs
						// array.
						hasInit = true;
					}catch(Exception e){}
				}else{
					showWaitingFail();
				}
				onLoad();
			}
		});
	}
	/**
	 * 异步查询通知列表，lastIndexId为负时取较新的通知
	 */
	private void queryData(final int lastIndexId){
		Map<String, String> paramsMap = app.getJsonTokenMap(this);
		paramsMap.put("s", "querySchoolNotice");
		paramsMap.put("lastIndexId", String.valueOf(lastIndexId));
		paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
		GKHttp httpUtils = new GKHttp(this);
		httpUtils.requestReJSONObjectAsync("https://www.school-service.example/app/teacher/teacher.app", false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result==null){
					showShortToast(R.string.toast_http_fail2);
				} else if(HttpReturnJsonUtil.isSuccess(result)){
					try{
						JSONArray msgs = result.getJSONArray("msgs");
						if(lastIndexId>=0)
							addMoreListViewValues(msgs);
						else 
							addNewListViewValues(msgs);
					}catch(Exception e){}
				}else{
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}
				// Stops the pull indicators on every outcome, failures included.
				onLoad();
			}
		});
	}
	
	/**
	 * 异步删除通知
	 */
	private void deleteMsg(final String msgId){
		// The server delete comes first, and the row is removed locally only after a success
		// reply, so a failed delete leaves the list as it was.
		Map<String, String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "deleteSchoolNotice");
		paramsMap.put("msgids", msgId);
		GKHttp httpUtils = new GKHttp(this);
		httpUtils.requestReJSONObjectAsync("https://www.school-service.example/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result==null){
					showShortToast(R.string.toast_http_fail2);
				} else if(HttpReturnJsonUtil.isSuccess(result)){
					//从列表中移除
					try {
						removeListViewValue(msgId);
					} catch (Exception e) {}
				}else{
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}
			}
		});
	}

	/**
     * 显示正在加载中
     */
    protected void showWaiting(){
    	mListView.setVisibility(View.GONE);
        refreshTV.setVisibility(View.GONE);
        waitingPB.setVisibility(View.VISIBLE);
        waitingLL.setVisibility(View.VISIBLE);
    }
    
    /**
     * 显示加载失败，点击重新加载
     */
    protected void showWaitingFail(){
    	mListView.setVisibility(View.GONE);
        waitingPB.setVisibility(View.GONE);
        refreshTV.setVisibility(View.VISIBLE);
        waitingLL.setVisibility(View.VISIBLE);
    }
    
    /**
     * 清除正在加载的显示
     */
    protected void showWaitingSuccess(){
    	refreshTV.setVisibility(View.GONE);
        waitingPB.setVisibility(View.GONE);
        waitingLL.setVisibility(View.GONE);
        
        mListView.setVisibility(View.VISIBLE);
    }
	
	/**
	 * 处理跳转页面回调
	 */
	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// The detail screen reports a successful delete with this code and a msgid extra; any
		// other result leaves the list alone.
		if(RESULT_CODE_DELETE==resultCode){
			String msgid = data.getStringExtra("msgid");
			try {
				removeListViewValue(msgid);
			} catch (Exception e) {}
		}
	}

	@Override
	protected void onDestroy() {
		// The polling thread exits at its next check of this flag; a request already in flight
		// still completes.
		finish = true;
		// Clears the shared static only if it still points at this instance, since a newer
		// instance may have replaced it.
		if(ABDApplication.tchNoticeMsgSendInfoActivity==this){
			ABDApplication.tchNoticeMsgSendInfoActivity=null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed () {
		// Back presses are handed to the hosting parent activity.
		getParent().onBackPressed();
	}

	/**
	 * 通知列表的适配器
	 */
	protected class MsgAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return msgList.size();
		}

		@Override
		public Object getItem(int position) {
			// getView reads rows straight from msgList, so getItem and getItemId return
			// placeholders.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call. If title, msgid, time, content or timeshow is
			// missing, the exception is caught and the row comes back with the fields set so far
			// and no click handlers.
			final JSONObject msg = msgList.get(position);
			// 获取这个view
			LinearLayout itemView = (LinearLayout) LayoutInflater.from(
					TchNoticeMsgSendInfoActivity.this).inflate(R.layout.t_msginfo_item, null);
			try {
				final String titleS = msg.getString("title");
				final String msgidS = msg.getString("msgid");
				final String timeS = msg.getString("time");
				final String contentS = msg.getString("content");
				((TextView) itemView.findViewById(R.id.name)).setText(titleS);;
				((TextView) itemView.findViewById(R.id.time)).setText(msg.getString("timeshow"));
				((TextView) itemView.findViewById(R.id.msg)).setText(contentS);
				
				int type = R.drawable.msg_t_xxtz_gly;
				((ImageView) itemView.findViewById(R.id.icon)).setImageResource(type);
				
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("name", titleS);
						intent.putExtra("msgid", msgidS);
						intent.putExtra("time", timeS);
						intent.putExtra("content", contentS);
						intent.setClass(TchNoticeMsgSendInfoActivity.this, TchNoticeMsgSendInfoDetailActivity.class);
						// Started through the parent activity. The detail screen reads these
						// extras.
						getParent().startActivityForResult(intent, RESULT_CODE_DELETE);
					}
				});
				itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// One pop menu is built lazily and shared by all rows. Each show call
						// passes that row's msgid, which comes back in onDataSelect.
						if(null==menu){
							List<String[]> msgTypeList = new ArrayList<String[]>();
							msgTypeList.add(new String[]{"1","删除该通知"});
							menu = new TchMsgPressPopMenu(getParent(), new TchMsgPressPopMenu.OnDataSelectListener() {
								@Override
								public void onDataSelect(final String[] selectedData, final String msgid) {
									// Option "1", the only entry, deletes the notice.
									if("1".equals(selectedData[0])){
										deleteMsg(msgid);
									}
								}
							},msgTypeList);
						}
						menu.show(msgidS);
						return true;
					}
				});
			} catch (Exception e) {}
			return itemView;
		}
	}
}
