/*
 * Shows alarm records for one student, loaded once in onCreate, and lets the user swipe a row away
 * to delete it. The acts array of the response is flattened into mContentList as maps with id,
 * title, time and msg keys. ContractAdapter draws rows straight from that list, and the remove
 * listener uses the same index into it. A removal sends delSyncAct for the record id and drops the
 * row locally without waiting for the reply.
 */
package com.belteZa.main;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.LeftSlideRemoveAdapter;
import com.belteZa.widget.LeftSlideRemoveListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmRecordActivity extends WaitDialogActivity{

	/**
	 * Shared by the load callback, the adapter and the remove listener; list view positions index
	 * straight into it.
	 */
	private List<Map<String, String>> mContentList = new ArrayList<Map<String, String>>();
	private LeftSlideRemoveListView lv;
	private ContractAdapter myAdapter;
	private String studentname;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terminalsyncmsg);
		TextView headtitle= (TextView) findViewById(R.id.headtitle);
		headtitle.setText("报警记录");
		headtitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		studentname=getIntent().getStringExtra("studentname");
		lv=(LeftSlideRemoveListView) findViewById(R.id.id_listview);
		// Starts from the application's token map and adds this request's keys.
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(AlarmRecordActivity.this);
		paramsMap.put("s", "terminalsyncmsg");
		paramsMap.put("type", "2");
		paramsMap.put("j", "j");
		new GKHttp(AlarmRecordActivity.this).requestReJSONObjectAsync("https://app-server.example/app/parent/parent.app",false,1, paramsMap,
			new GKHttp.AsyncCallBack<JSONObject>() {
				@Override
				public void onHttpReturn(JSONObject result) {
					if (result == null) {
						showShortToast(R.string.toast_http_fail2);
					} else if (HttpReturnJsonUtil.isSuccess(result)) {
						try {
							JSONArray acts = result.getJSONArray("acts");
							int l=acts.length();
							// With no records only the empty view is attached and no adapter is
							// set.
							if(l==0){
								TextView myEmpty = (TextView) findViewById(R.id.collector_listview_empty);
								lv.setEmptyView(myEmpty);
							}else{
								 for(int i=0;i<l;i++){
									 Map<String, String> item=new HashMap<String, String>();
									 JSONObject act=acts.getJSONObject(i);
									 Log.i("itemData-00-", act+"");
									 item.put("id", act.getString("actId"));
									 item.put("title", act.getString("actName"));
									 String actTime=act.getString("actTime");
									 // actTime needs at least 16 characters. Characters 11 to 15
									 // give the clock part, and the first ten, with dashes turned
									 // into slashes, give the date, so yyyy-MM-dd HH:mm:ss becomes
									 // "HH:mm yyyy/MM/dd". A shorter value throws, and the catch
									 // stops the loop before the adapter is set.
									 item.put("time", actTime.substring(11, 16)+" "+actTime.replace("-", "/").substring(0, 10));
									 String actMsg=act.getString("actMsg");
									 // replace the bracketed prefix of the message with the student's name
									 int index2 = actMsg.indexOf("】");
									 // With no closing bracket, indexOf gives -1 and substring(0)
									 // keeps the whole message; for "【x】hello" it keeps "hello".
									 String msg=actMsg.substring(index2+1,actMsg.length());
									 item.put("msg", "【"+studentname+"】"+msg);
									 mContentList.add(item);
								}
								 Log.i("itemData-00-", mContentList.size()+"");
								 myAdapter = new ContractAdapter(AlarmRecordActivity.this);
								 myAdapter.notifyDataSetChanged();  
							     lv.setAdapter(myAdapter);
							     lv.setOnItemRemoveListener(new LeftSlideRemoveAdapter.OnItemRemoveListener() {
										@Override
										public void onItemRemove(int position) {
											// The item is read before removal so its id can be
											// sent; the local row is dropped whatever the server
											// replies.
											Map<String, String> item = mContentList.get(position);
											deleteMsg(item.get("id"));
											mContentList.remove(position);
										}
								 });
							}
						}catch (Exception e) {
							// Parse errors are only logged, with no toast.
							e.printStackTrace();
						} 
					} else {
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
		});
	}
	
	private void deleteMsg(String msgId) {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(AlarmRecordActivity.this);
		paramsMap.put("s", "delSyncAct");
		Log.i("itemData-actId-", msgId+"");
		paramsMap.put("actId", msgId);
		new GKHttp(AlarmRecordActivity.this).requestReJSONObjectAsync("https://app-server.example/app/parent/parent.app",false,1, paramsMap,
			new GKHttp.AsyncCallBack<JSONObject>() {
				@Override
				public void onHttpReturn(JSONObject result) {
					// Success is silent; only a missing response or a server error is shown.
					if (result == null) {
						showShortToast(R.string.toast_http_fail2);
					}else if (!HttpReturnJsonUtil.isSuccess(result)) {
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
				});
	}

	/**
	 * Holds the three text views of an inflated row in its tag, so recycled rows skip the lookups.
	 */
	private class ViewHolder {
		TextView tvActMsg;
		TextView tvTitle;
		TextView tvTime;
	}
	
	private class ContractAdapter extends LeftSlideRemoveAdapter {
		
		private ContractAdapter(Context ct) {
			super(ct);
		}
        @Override
        public int getCount() {
            return mContentList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the row map; getSubView reads rows from mContentList
            // itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getSubView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.terminalsyncmsg_item, parent, false);
            	holder = new ViewHolder();
                holder.tvActMsg = (TextView) convertView.findViewById(R.id.msg);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                holder.tvTime = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Map<String, String> itemData = mContentList.get(position);
            holder.tvActMsg.setText(itemData.get("msg"));
            holder.tvTitle.setText(itemData.get("title"));
            holder.tvTime.setText(itemData.get("time"));
            return convertView;
        }
    }
}
