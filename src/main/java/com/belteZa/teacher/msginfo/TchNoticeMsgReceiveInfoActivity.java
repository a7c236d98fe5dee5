/*
 * Lists received school notices, paged by each notice's server-side indexId and kept newest first.
 * The first load fetches one page with lastIndexId 0. Pull-to-refresh sends the negated first
 * indexId to get newer notices, which are prepended. Load-more sends the last indexId to get older
 * ones, which are appended. A background thread polls for newer notices whenever the public
 * newIndexId is above the first item's indexId, and merges its results on the UI thread. The
 * instance registers itself in a static field on ABDApplication, and onDestroy clears that field
 * and stops the poller through the finish flag.
 */
package com.belteZa.teacher.msginfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.GKHttp.AsyncCallBack;
import com.belteZa.R;
import com.belteZa.app.WaitDialogChildActivity;
import com.belteZa.teacher.msginfo.TchMsgInfoTabActivity.TabOnActivityResultListener;
import com.belteZa.util.DateUtil;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.XListView;
import com.belteZa.widget.XListView.IXListViewListener;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收到的通知列表
 */
public class TchNoticeMsgReceiveInfoActivity extends WaitDialogChildActivity implements IXListViewListener, TabOnActivityResultListener {
	
	/**
	 * Sent as "count" with every request. A reply with fewer items than this turns load-more off.
	 */
	public static final int ONE_PAGE_COUNT=10;//每页显示的数量
	
	private ABDApplication app;
	
	
    protected XListView mListView;
    protected MsgAdapter adapter;
	private LinearLayout waitingLL;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	
	/**
	 * Newest first: onRefresh and the poller read item 0 as the newest, and onLoadMore reads the
	 * last item as the oldest.
	 */
	protected List<JSONObject> msgList = new ArrayList<JSONObject>();
	
	/**
	 * volatile because onDestroy writes it on the UI thread and the poller thread reads it.
	 */
	private volatile boolean finish=false;//页面是否结束
	
	/**
	 * Set only after the first page is parsed. The poller waits for it so that its lastIndexId
	 * comes from a real list.
	 */
	private boolean hasInit=false;//是否获取了首次消息
	
	private Thread thread;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_msginfo);
		app=(ABDApplication) this.getApplication();
		// Lets code outside the activity reach the live instance, for example to call removeValues
		// or set newIndexId. onDestroy clears it only if it still points here.
		ABDApplication.tchNoticeMsgReceiveInfoActivity=this;
		
		waitingLL=(LinearLayout) this.findViewById(R.id.waitingLayout);
		refreshTV=(TextView) this.findViewById(R.id.waitingFailText);
		waitingPB=(ProgressBar) this.findViewById(R.id.statusWaiting);
		
		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				queryDataFirstTime();
			}});
		
		mListView = (XListView) this.findViewById(R.id.xListView);
        adapter = new MsgAdapter();
        mListView.setAdapter(adapter);
        
        // Off until a full page arrives; addMoreListViewValues turns it on.
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);
        
        queryDataFirstTime();
        
        // 后台轮询：有比列表首条更新的通知时拉取并插入列表顶部
        thread=new Thread(new Runnable(){
			@Override
			public void run() {
				while(!finish){
					// While a fetched result is still waiting to be merged on the UI thread, no
					// new request is made.
					if(!newBackMsgGet){
						// There is nothing to poll until something sets newIndexId and the first
						// page has loaded.
						if(newIndexId==null||!hasInit){
							try{
								Thread.sleep(1000);
							}catch(Exception e){}
						}else{
							// With an empty list this stays 0, so the poller asks for the first
							// page and the result is appended.
							int fromIndexId=0;
							if(msgList.size()>0){
								try{
	            					JSONObject msgJSON=msgList.get(0);
	            					// A negative lastIndexId asks for newer notices. For example,
	            					// a first indexId of 57 is sent as -57.
	            					fromIndexId=0-msgJSON.getInt("indexId");
	            				}catch(Exception e){
	            					try{
										Thread.sleep(1000);
									}catch(Exception e1){}
	            					continue;
	            				}
								
								// Skips the request when the list already holds newIndexId. For
								// example, newIndexId 57 with first item 57 sleeps and retries,
								// while 60 triggers a fetch.
								if(newIndexId<=0-fromIndexId){
									try{
										Thread.sleep(1000);
									}catch(Exception e){}
			            			continue;
								}
							}
							
							Map<String, String> paramsMap = app.getJsonTokenMap(TchNoticeMsgReceiveInfoActivity.this);
							paramsMap.put("s", "querySchoolNotice");
							paramsMap.put("lastIndexId",  String.valueOf(fromIndexId));
							paramsMap.put("count",  String.valueOf(ONE_PAGE_COUNT));
							final int requestFromIndexId=fromIndexId;
							GKHttp http = new GKHttp(TchNoticeMsgReceiveInfoActivity.this);
	                		// A blocking call on the worker thread; only the merge is posted to
	                		// the UI thread, where msgList and the adapter are changed.
	                		final JSONObject result = http.postReJSONObject("https://www.school-app.example/app/teacher/teacher.app", paramsMap);
	                		if(result!=null && HttpReturnJsonUtil.isSuccess(result)){
	                			newBackMsgGet=true;
	                			runOnUiThread(new Runnable(){
									@Override
									public void run() {
										try{
											JSONArray msgs=result.getJSONArray("msgs");
											if(msgs.length()==0){
												// An empty page clears newIndexId, which pauses
												// polling until it is set again.
												newIndexId=null;
											}
											if(requestFromIndexId>=0)
												addMoreListViewValues(msgs);
											else
												addNewListViewValues(msgs);
					                	}catch(Exception e){}
										
										// Cleared after the merge even if parsing threw, so the
										// poller can continue.
										newBackMsgGet=false;
									}});
		            		}else{
		            			try{
									Thread.sleep(1000);
								}catch(Exception e){}
		            		}
						}
						
						// Lets the thread exit right after a request if the activity was destroyed
						// meanwhile.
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
	 * volatile because the worker sets it and the UI thread clears it.
	 */
	private volatile boolean newBackMsgGet=false;//信息后台获取是否完成
	/**
	 * indexId of a newer notice waiting to be fetched, or null if none.
	 */
	public Integer newIndexId=null;
	
	@Override
    public void onRefresh() {
		int fromIndexId=0;
		if(msgList.size()>0){
			try{
				JSONObject msgJSON=msgList.get(0);
				// Same negation as the poller. An empty list, or a failure reading indexId, leaves
				// 0, which fetches the first page and appends it.
				fromIndexId=0-msgJSON.getInt("indexId");
			}catch(Exception e){}
		}
		
		queryData(fromIndexId);
    }
    
    @Override
    public void onLoadMore() {
    	int fromIndexId=0;
    	
    	int size=msgList.size();
    	
		if(size>0){
			try{
				JSONObject msgJSON=msgList.get(size-1);
				// A positive lastIndexId, taken from the oldest item shown, asks for notices older
				// than it.
				fromIndexId=msgJSON.getInt("indexId");
			}catch(Exception e){}
		}
		
		queryData(fromIndexId);
    }
	
	//用于刷新列表时，把较新的数据添加到上面
	protected synchronized void addNewListViewValues(JSONArray msgs) throws JSONException{
		// New items are compared against the first indexId as it was before the merge, so any
		// already-shown notice is skipped. Each kept item is inserted at 0, which reverses the
		// reply order. For example, first 57 and a reply of [58, 59] gives [59, 58, 57, ...], so
		// newest first holds when the reply is ascending.
		int localFirstIndexId=0;
		if(msgList.size()>0){
			localFirstIndexId=msgList.get(0).getInt("indexId");
		}
		
		for(int i=0,l=msgs.length();i<l;i++){
			JSONObject jo=msgs.getJSONObject(i);
			if(localFirstIndexId<jo.getInt("indexId"))
				msgList.add(0, jo);
		}
		
		adapter.notifyDataSetChanged();
	}
	
	//用于加载更多数据时的列表添加
	protected synchronized void addMoreListViewValues(JSONArray msgs) throws JSONException{
		// Exactly ONE_PAGE_COUNT items turns load-more on even if none are left; the next load
		// then returns fewer and turns it off.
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
	 * 删除列表中的值
	 * 
	 * @throws JSONException
	 */
	protected synchronized void removeListViewValue(String msgid) throws JSONException{	
		// Removes only the first match; the break right after remove keeps the loop from reading
		// shifted indices.
		for(int i=0,l=msgList.size();i<l;i++){
			if(msgid.equals(msgList.get(i).getString("msgid"))){
				msgList.remove(i);
				
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	public void removeValues(String msgids){
		try{
			//newIndexId已在列表中时不再轮询，免得移除首条后又取回这些通知
			if(newIndexId!=null&&msgList.size()>0&&newIndexId<=msgList.get(0).getInt("indexId"))newIndexId=null;
			// Ids are joined by "-", so "a-b" removes two rows. Each inner loop breaks after one
			// removal, so the index shift never skips an entry. Any exception is swallowed, and
			// the adapter is refreshed in finally either way.
			String[] ids=msgids.split("-");
			for(String id:ids){
				for(int i=0,l=msgList.size();i<l;i++){
					if(id.equals(msgList.get(i).getString("msgid"))){
						msgList.remove(i);
						break;
					}
				}
			}
		}catch(Exception e){
		}finally{
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Ends both the pull-down and load-more animations and stamps the refresh time; each response
	 * handler calls it whatever the outcome.
	 */
	protected void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime(DateUtil.formatTimestampToStr1(new Timestamp(System.currentTimeMillis())));
    }
	
	//首次加载信息
	private void queryDataFirstTime(){
		showWaiting();
		
    	Map<String, String> paramsMap = app.getJsonTokenMap(this);
		paramsMap.put("s", "querySchoolNotice");
		// "0" asks for the newest page.
		paramsMap.put("lastIndexId",  "0");
		paramsMap.put("count",  String.valueOf(ONE_PAGE_COUNT));
		GKHttp http = new GKHttp(this);
		http.requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app", false, 0, paramsMap, new AsyncCallBack<JSONObject>() {
            @Override
            public void onHttpReturn(JSONObject result) {
            	
                if(result==null){
                	showWaitingFail();
    			}else if(HttpReturnJsonUtil.isSuccess(result)){
    				// Cleared first so that a reload from the refresh text replaces the list
    				// instead of duplicating it.
    				msgList.clear();//先清空数据
    				
    				showWaitingSuccess();
    				
    				try{
    					JSONArray msgs=result.getJSONArray("msgs");
    					addMoreListViewValues(msgs);
    					// Set only if the reply parsed, so the poller stays idle after a malformed
    					// first page.
    					hasInit=true;
    				}catch(Exception e){}
            	}else{
            		showWaitingFail();
            	}
            	
            	onLoad();
                
            }});
    }
    
    /**
     * 加载信息
     * @param fromIndexId	大于等于0时获取旧消息，小于0时获取新消息
     */
    private void queryData(int fromIndexId){
		Map<String, String> paramsMap = app.getJsonTokenMap(this);
		paramsMap.put("s", "querySchoolNotice");
		paramsMap.put("lastIndexId",  String.valueOf(fromIndexId));
		paramsMap.put("count",  String.valueOf(ONE_PAGE_COUNT));
		GKHttp http = new GKHttp(this);
		http.requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app", false, 0, paramsMap, new AsyncCallBack<JSONObject>() {
            @Override
            public void onHttpReturn(JSONObject result) {
            	
                if(result==null){
                	showShortToast(R.string.toast_http_fail2);
    			}else if(HttpReturnJsonUtil.isSuccess(result)){
    				try{
    					JSONArray msgs=result.getJSONArray("msgs");
    					
    					// The sign picks the merge: 0 or above appends older notices, below 0
    					// prepends newer ones.
    					if(fromIndexId>=0)
    						addMoreListViewValues(msgs);
    					else
    						addNewListViewValues(msgs);
    					
    					
    				}catch(Exception e){}
    				
    				
            	}else{
            		showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
            		
            	}
            	
            	onLoad();
                
            }});
    }
    
    /**
     * Reads msgList directly. getItem and getItemId return fixed values and are not used for
     * lookup.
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
			final LinearLayout itemView = (LinearLayout)LayoutInflater.from(TchNoticeMsgReceiveInfoActivity.this).inflate(R.layout.t_msginfo_item, null);;
			
			// If a field is missing, the exception is caught and the row is returned with whatever
			// was set before the failure, with no click handler.
			try{
				final String titleS=msg.getString("title");
				final String msgidS=msg.getString("msgid");
				// The raw time is forwarded to the detail screen, which parses it as epoch
				// milliseconds; the row shows "timeshow" instead.
				final String timeS=msg.getString("time");
				final String contentS=msg.getString("content");
				
				ImageView statusIcon=((ImageView) itemView.findViewById(R.id.icon));
				
				((TextView) itemView.findViewById(R.id.name)).setText(titleS);
				((TextView) itemView.findViewById(R.id.time)).setText(msg.getString("timeshow"));
				((TextView) itemView.findViewById(R.id.msg)).setText(contentS);
				
				statusIcon.setImageResource(R.drawable.msg_t_xxtz_gly);
	            
				
                itemView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent i=new Intent();
						i.putExtra("name", titleS);
						i.putExtra("msgid", msgidS);
						i.putExtra("time", timeS);
						i.putExtra("content", contentS);
						i.setClass(TchNoticeMsgReceiveInfoActivity.this, TchNoticeMsgReceiveInfoDetailActivity.class);
						// Started through the parent activity, since this one runs embedded inside
						// another.
						TchNoticeMsgReceiveInfoActivity.this.getParent().startActivity(i);
					}});
			}catch(Exception e){
			}
			
			return itemView;
		}
		
	}
    
    //可等待异步任务的处理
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
		
	}
	
	@Override
	protected void onDestroy() {
		// The poller checks this at the top of its loop and after each request, so a sleep or
		// request already in progress finishes before the thread exits.
		finish=true;
		
		if(ABDApplication.tchNoticeMsgReceiveInfoActivity==this){
			ABDApplication.tchNoticeMsgReceiveInfoActivity=null;
		}
		
	    super.onDestroy();
	}
	
	@Override  
    public void onBackPressed() {
		// Back is handled by the containing parent activity.
		TchNoticeMsgReceiveInfoActivity.this.getParent().onBackPressed();
    }
}
