/*
 * Loads the device's sync messages from the server, turns each JSON entry into a map of id, title,
 * time and message, and shows them in a list whose rows can be slid left to remove. The list
 * mContentList is shared by three parts that must agree on its indices: the request callback fills
 * it, the adapter reads it by position, and the remove listener shrinks it. Removing a row sends a
 * delete request for that entry's id and drops the entry locally without waiting for the reply.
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

/**
 * 终端信息列表
 */

public class SyncMsgActivity extends WaitDialogActivity {
	/**
	 * Row data in display order; each map holds the keys id, title, time and msg, and list
	 * positions are the adapter positions.
	 */
	private List<Map<String, String>> mContentList = new ArrayList<Map<String, String>>();
	private LeftSlideRemoveListView lv;
	private MyAdapter myAdapter;
	/**
	 * Taken from the launching intent; it replaces the bracketed prefix of every message and
	 * prints as null if the extra is absent.
	 */
	private String studentname;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terminalsyncmsg);
		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("设备信息");
		headtitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		studentname = getIntent().getStringExtra("studentname");

		lv = (LeftSlideRemoveListView) findViewById(R.id.id_listview);

		// 与服务器交互
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "terminalsyncmsg");
		paramsMap.put("type","1");
		paramsMap.put("j", "j");
		new GKHttp(SyncMsgActivity.this).requestReJSONObjectAsync("https://www.parentapp.example/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
					return;
				}

				if (!HttpReturnJsonUtil.isSuccess(result)) {
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					return;
				}

				try {
					JSONArray acts = result.getJSONArray("acts");
					Log.i("itemData---acts", "" + acts);
					int l = acts.length();
					// An empty array attaches the empty-state view and leaves the list without an
					// adapter.
					if (l == 0) {
						TextView myEmpty = (TextView) findViewById(R.id.collector_listview_empty);
						lv.setEmptyView(myEmpty);
					} else {
						for (int i = 0; i < l; i++) {
							Map<String, String> item = new HashMap<String, String>();

							JSONObject act = acts.getJSONObject(i);
							item.put("id", act.getString("actId"));
							item.put("title", act.getString("actName"));

							// Reformats yyyy-MM-dd HH:mm:ss as HH:mm yyyy/MM/dd. Characters 11 to
							// 15 give the clock time, and after dashes become slashes the first
							// ten give the date. A string shorter than 16 characters throws and
							// ends parsing.
							String actTime = act.getString("actTime");// yyyy-MM-dd HH:mm:ss
							item.put("time", actTime.substring(11, 16) + " " + actTime.replace("-", "/").substring(0, 10));

							String actMsg = act.getString("actMsg");
							// Keeps only the text after the first 】, so 【A】left becomes
							// 【studentname】left; with no 】 the index is -1 and the whole message
							// is kept.
							int index = actMsg.indexOf("】");
							String msg = actMsg.substring(index + 1, actMsg.length());
							item.put("msg", "【" + studentname + "】" + msg);
							mContentList.add(item);
						}
						Log.i("itemData-00-", "" + mContentList.size());

						myAdapter = new MyAdapter(SyncMsgActivity.this);

						myAdapter.notifyDataSetChanged();
						lv.setAdapter(myAdapter);

						// The adapter position is used both to find the id to delete and to remove
						// that entry, so the lookup must come before the removal.
						lv.setOnItemRemoveListener(new LeftSlideRemoveAdapter.OnItemRemoveListener() {
							@Override
							public void onItemRemove(int position) {
								Map<String, String> item = mContentList.get(position);
								deleteMsg(item.get("id"));
								mContentList.remove(position);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 删除同步信息
	 */
	private void deleteMsg(String msgId) {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "delSyncAct");
		paramsMap.put("actId", msgId);
		new GKHttp(SyncMsgActivity.this).requestReJSONObjectAsync("https://www.parentapp.example/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
					return;
				}

				if (!HttpReturnJsonUtil.isSuccess(result)) {
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					return;
				}
			}
		});
	}

	/**
	 * Reads rows straight from mContentList; getItem and getItemId both return the position
	 * itself.
	 */
	private class MyAdapter extends LeftSlideRemoveAdapter {

		private MyAdapter(Context ct) {
			super(ct);
		}

		@Override
		public int getCount() {
			return mContentList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row when one is given, taking its text views from the holder stored in
		 * the tag, so findViewById runs only for newly inflated rows.
		 */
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

	private class ViewHolder {

		TextView tvActMsg;
		TextView tvTitle;
		TextView tvTime;
	}

}
