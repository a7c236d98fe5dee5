/*
 * Shows a paged list of received messages fetched from the parent portal as JSON objects, and
 * keeps it current by three paths that all post the same "moreZuoyeRecMsg" request: a first load,
 * pull-to-refresh and load-more gestures, and a background polling thread. The sign of the "last"
 * parameter decides how a reply is merged: zero or a positive time appends through
 * addMoreListViewValues, and a negated time prepends through addNewListViewValues. msgList is
 * shared by the UI callbacks, the adapter and the polling thread, and the list-editing methods
 * lock on the activity. Deleting a row goes through the server, or a delete result from the detail
 * screen, and then removes it here and in ABDApplication.msgReceiveInfoActivity.
 */
package com.belteZa.msginfozuoye;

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

public class MsgZuoyeReceiveInfoActivity extends WaitDialogChildActivity
		implements XListView.IXListViewListener, MsgInfoZuoyeTabActivity.TabOnActivityResultListener {

	/**
	 * Sent as the request code when the detail screen is opened, and compared against the result
	 * code in onTabActivityResult to tell that a message was deleted.
	 */
	public static int RESULT_CODE_DELETE = 41;

	/**
	 * Page size sent as "count". A reply shorter than this turns load-more off.
	 */
	public static final int ONE_PAGE_COUNT = 10;

	protected XListView mListView;
	protected MsgAdapter adapter;

	private MsgPressPopMenu menu;

	/**
	 * Ordered newest first. onRefresh and the poller read index 0 as the newest time, and
	 * onLoadMore reads the last index as the oldest.
	 */
	protected List<JSONObject> msgList = new ArrayList<JSONObject>();

	private ABDApplication app;

	private LinearLayout waitingLL;
	private TextView refreshTV;
	private ProgressBar waitingPB;

	/**
	 * Set in onDestroy; the polling thread checks it after every pass and returns once it is true.
	 */
	private volatile boolean finish = false;

	/**
	 * Set only after the first load succeeds; until then the poller just sleeps.
	 */
	private boolean hasInit = false;

	/**
	 * True from a successful poll until the UI thread has merged that reply, so no second poll
	 * starts before the first has landed.
	 */
	private volatile boolean newBackMsgGet = false;

	private Thread thread;

	/**
	 * Polling runs only while this is non-null. This class only ever clears it, on an empty reply
	 * or error code 1.
	 */
	public Long newMsgTime;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.msginfo);

		app = (ABDApplication) getApplication();
		// Published so other screens can reach this instance; onDestroy clears it only if it still
		// points here.
		ABDApplication.msgZuoyeReceiveInfoActivity = this;

		LinearLayout headviewLL = (LinearLayout) findViewById(R.id.headview);
		headviewLL.setVisibility(View.GONE);

		waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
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

		mListView.setAdapter(adapter);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);

		queryDataFirstTime();

		// The inner do/while(false) makes each break act like a continue: the finally block checks
		// finish, then the outer loop starts another pass. A pass sleeps a second when there is
		// nothing to ask for, and polls only if the newest time in the list is older than
		// newMsgTime, compared in whole seconds.
		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {

					do {
						try {
							if (!newBackMsgGet) {

								if (newMsgTime == null || !hasInit) {
									try {
										Thread.sleep(1000);
									} catch (Exception e) {
									}
									break;
								}

								long fromTime = 0;

								if (msgList.size() > 0) {
									try {
										// Negated so the request is taken as "newer than" and the
										// reply is routed to addNewListViewValues.
										fromTime = 0 - msgList.get(0).getLong("time");
									} catch (Exception e) {
										try {
											Thread.sleep(1000);
										} catch (Exception e2) {
										}
										break;
									}

									// Example: newest listed time 5000 and newMsgTime 5900 both
									// give 5 seconds, so nothing is requested. A newMsgTime of
									// 6100 gives 6 and triggers a poll.
									if (newMsgTime / 1000 <= 0 - fromTime / 1000) {
										try {
											Thread.sleep(1000);
										} catch (Exception e) {
										}
										break;
									}
								}

								Map<String, String> paramsMap = app.getJsonTokenMap(MsgZuoyeReceiveInfoActivity.this);
								paramsMap.put("s", "moreZuoyeRecMsg");
								paramsMap.put("last", String.valueOf(fromTime));
								paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
								// With an empty list fromTime stays 0, so the reply is appended as
								// a first page rather than prepended.
								final long requestFrom = fromTime;

								GKHttp http = new GKHttp(MsgZuoyeReceiveInfoActivity.this);

								final JSONObject result = http.postReJSONObject(
										"https://app.school-portal.example/app/parent/parent.app", paramsMap);
								if (result != null) {

									if (HttpReturnJsonUtil.isSuccess(result)) {
										newBackMsgGet = true;
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												try {
													JSONArray msgs = result.getJSONArray("msgs");
													if (msgs.length() == 0) {
														// An empty reply means nothing newer is left, so
														// polling stops until newMsgTime is set again.
														newMsgTime = null;
													}
													if (requestFrom >= 0) {
														addMoreListViewValues(msgs);
													} else {
														addNewListViewValues(msgs);
													}
												} catch (Exception e) {
												}
												// Cleared only after the merge, so the poller waits
												// for the UI thread. When a merge throws, the flag
												// is still reset.
												newBackMsgGet = false;
											}
										});
									} else {
										if (HttpReturnJsonUtil.getErrorCode(result) == 1) {
											newMsgTime = null;
										}
										try {
											Thread.sleep(1000);
										} catch (Exception e) {
										}
									}
								} else {
									try {
										Thread.sleep(1000);
									} catch (Exception e) {
									}
								}
							}
						} finally {
							if (finish) {
								return;
							}
						}
					} while (false);
				}
			}
		});
		thread.start();
	}

	@Override
	public void onRefresh() {
		int size = msgList.size();
		long fromTime = 0;
		if (size > 0) {
			// 负数
			try {
				// Negative means "newer than this time"; queryData sends such replies to
				// addNewListViewValues.
				fromTime = 0 - msgList.get(0).getLong("time");
			} catch (Exception e) {
			}
		}
		queryData(fromTime);
	}

	@Override
	public void onLoadMore() {
		int size = msgList.size();
		long fromTime = 0;
		if (size > 0) {

			// 正数
			try {
				// Oldest time, kept positive so the reply is appended. With an empty list it stays
				// 0, the same as the first load.
				fromTime = msgList.get(size - 1).getLong("time");
			} catch (Exception e) {
			}
		}

		queryData(fromTime);
	}

	/**
	 * Compares each incoming item with the newest time held before the merge and puts newer ones
	 * at index 0, so a later array element ends up above an earlier one. Example: top time 100,
	 * msgs [110, 120] gives [120, 110, 100, ...] and the read time becomes 120. Only the last
	 * element's time is recorded, and only if that element was newer.
	 */
	protected synchronized void addNewListViewValues(JSONArray msgs) throws JSONException {

		long localFirstTime = 0;
		if (msgList.size() > 0) {
			localFirstTime = msgList.get(0).getLong("time");
		}

		if (msgs.length() > 0) {
			int l = msgs.length();
			for (int i = 0; i < l; i++) {
				JSONObject jo = msgs.getJSONObject(i);

				long time = jo.getLong("time");

				if (localFirstTime < time) {
					msgList.add(0, jo);

					if (i + 1 == l) {
						updateReadTime(time);
					}
				}
			}
			adapter.notifyDataSetChanged();
		} else {
			// An empty reply only attaches the empty view; an empty list then shows it.
			TextView myEmpty = (TextView) findViewById(R.id.collector_listview_empty);
			mListView.setEmptyView(myEmpty);
		}
	}

	protected synchronized void addMoreListViewValues(JSONArray msgs) throws JSONException {
		// Example: 7 items means the server ran out, so load-more is hidden; exactly 10 keeps it
		// on, even if the next page comes back empty.
		if (msgs.length() < ONE_PAGE_COUNT) {
			mListView.setPullLoadEnable(false);
		} else {
			mListView.setPullLoadEnable(true);
		}
		if (msgs.length() > 0) {
			int l = msgs.length();
			for (int i = 0; i < l; i++) {
				JSONObject jo = msgs.getJSONObject(i);

				msgList.add(jo);
			}
			adapter.notifyDataSetChanged();
		} else {
			TextView myEmpty = (TextView) findViewById(R.id.collector_listview_empty);
			mListView.setEmptyView(myEmpty);
		}
	}

	/**
	 * Keeps the other received-message screen in step, since it may show the same message.
	 */
	private void noticeRemove(String msgid) throws JSONException {
		removeListViewValue(msgid);

		if (ABDApplication.msgReceiveInfoActivity != null) {
			ABDApplication.msgReceiveInfoActivity.removeListViewValue(msgid);
		}
	}

	protected synchronized void removeListViewValue(String msgid) throws JSONException {
		int l = msgList.size();
		for (int i = 0; i < l; i++) {
			JSONObject jo = msgList.get(i);
			// Removes only the first match. The break keeps the loop from reading past the list
			// once it has shrunk.
			if (msgid.equals(jo.getString("msgid"))) {
				msgList.remove(i);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Runs after every refresh or load reply, success or not, so neither spinner stays stuck.
	 */
	protected void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();

		mListView.setRefreshTime(
				DateUtil.formatTimestampToStr1(new Timestamp(System.currentTimeMillis())));
	}

	/**
	 * Also the tap-to-retry handler. It hides the list behind the waiting layout until a reply
	 * comes back.
	 */
	private void queryDataFirstTime() {
		showWaiting();

		Map<String, String> paramsMap = app.getJsonTokenMap(this);
		paramsMap.put("s", "moreZuoyeRecMsg");
		paramsMap.put("last", "0");
		paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));

		GKHttp http = new GKHttp(this);

		http.requestReJSONObjectAsync("https://app.school-portal.example/app/parent/parent.app", false, 0, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {

					@Override
					public void onHttpReturn(JSONObject result) {

						if (result == null) {
							refreshTV.setText("点击屏幕　重新加载");
							showWaitingFail();
						} else if (HttpReturnJsonUtil.isSuccess(result)) {
							// Cleared only on success, so a failed retry leaves the old rows in
							// memory.
							msgList.clear();

							showWaitingSuccess();

							try {
								JSONArray msgs = result.getJSONArray("msgs");
								addMoreListViewValues(msgs);

								if (msgs.length() > 0) {
									long time = msgs.getJSONObject(0).getLong("time");
									// Element 0 of a first page is taken as the newest message and
									// recorded as read up to its time.
									updateReadTime(time);
								}

								// Unlocks the polling thread. If parsing throws, this is skipped
								// and polling never starts.
								hasInit = true;
							} catch (Exception e) {
							}
						} else {
							if (HttpReturnJsonUtil.getErrorCode(result) == 1) {
								String msg = HttpReturnJsonUtil.getErrorMsgForTxt(result);
								refreshTV.setText(msg + "\n\n\n点击屏幕　重新加载");
							} else {
								refreshTV.setText("点击屏幕　重新加载");
							}
							showWaitingFail();
						}

						onLoad();
					}
				});
	}

	private void queryData(final long fromTime) {
		Map<String, String> paramsMap = app.getJsonTokenMap(this);
		paramsMap.put("s", "moreZuoyeRecMsg");
		paramsMap.put("last", String.valueOf(fromTime));
		paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));

		GKHttp http = new GKHttp(this);

		http.requestReJSONObjectAsync("https://app.school-portal.example/app/parent/parent.app", false, 0, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {

					@Override
					public void onHttpReturn(JSONObject result) {

						if (result == null) {
							// Unlike the first load, errors here only raise a toast and keep the
							// current list on screen.
							showShortToast(R.string.toast_http_fail2);
						} else if (HttpReturnJsonUtil.isSuccess(result)) {
							try {
								JSONArray msgs = result.getJSONArray("msgs");

								if (fromTime >= 0) {
									addMoreListViewValues(msgs);
								} else {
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

	/**
	 * Only a successful server reply removes the row locally. Failures leave the list untouched.
	 */
	private void deleteMsg(final String msgId) {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "delRecMsg");
		paramsMap.put("msgid", msgId);

		GKHttp http = new GKHttp(this);

		http.requestReJSONObjectAsync("https://app.school-portal.example/app/parent/parent.app", false, 1, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {

					@Override
					public void onHttpReturn(JSONObject result) {

						if (result == null) {
							showShortToast(R.string.toast_http_fail2);
						} else if (HttpReturnJsonUtil.isSuccess(result)) {
							try {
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
	 * Builds each row from the matching JSON object. Rows are inflated fresh on every call, so
	 * convertView is never reused.
	 */
	protected class MsgAdapter extends BaseAdapter {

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
			final JSONObject msg = msgList.get(position);

			LayoutInflater layoutInflater = LayoutInflater.from(MsgZuoyeReceiveInfoActivity.this);
			LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.msginfo_item, null);

			try {
				final String nameS = msg.getString("username");
				final String msgidS = msg.getString("msgid");
				final String timeS = msg.getString("time");
				final String contentS = msg.getString("content");
				final String teacheridS = msg.getString("teacherid");

				TextView textView = (TextView) itemView.findViewById(R.id.name);
				textView.setText(nameS);

				textView = (TextView) itemView.findViewById(R.id.time);
				textView.setText(msg.getString("timeshow"));

				textView = (TextView) itemView.findViewById(R.id.msg);
				textView.setText(contentS);

				int isRead = msg.getInt("isread");

				final int msgType = msg.getInt("msgtype");
				// msgtype packs the sender kind in the thousands and the kind of message below.
				// Example: 2005 gives msgFromType 2 and realType 5.
				int realType = msgType % 1000;
				int msgFromType = msgType / 1000;

				int imageRes;
				int imageResU;
				if (msgFromType == StringConstant.MSG_FROM_TYPE_PARENT) {
					imageRes = StringConstant.getParentMsgInfoIcon(realType);
					imageResU = StringConstant.getParentMsgInfoIconU(realType);
				} else {
					imageRes = StringConstant.getTeacherMsgInfoIcon(realType);
					imageResU = StringConstant.getTeacherMsgInfoIconU(realType);
				}

				final ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
				// isread 1 shows the read icon; any other value shows the unread one.
				icon.setImageResource(isRead == 1 ? imageRes : imageResU);

				final int imageResFinal = imageRes;

				// The tag carries the read state into the click handler, which reports the old
				// value and then marks it read.
				itemView.setTag(isRead);

				final boolean canReply = msg.getBoolean("canreply");
				final boolean canDelete = msg.getBoolean("candelete");

				final String pics = msg.getString("pics");

				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						icon.setImageResource(imageResFinal);

						try {
							// Marks the cached JSON as read too, so a row rebuilt later shows the
							// read icon.
							msg.put("isread", 1);
							if (ABDApplication.msgReceiveInfoActivity != null) {
								ABDApplication.msgReceiveInfoActivity.msgRead(msgidS);
							}
						} catch (Exception e1) {
						}

						Intent i = new Intent();
						i.putExtra("name", nameS);
						i.putExtra("msgid", msgidS);
						i.putExtra("time", timeS);

						i.putExtra("canreply", canReply);
						i.putExtra("candelete", canDelete);

						i.putExtra("content", contentS);

						i.putExtra("msgtype", msgType);

						int isRead = (Integer) v.getTag();
						i.putExtra("isread", isRead);
						v.setTag(1);// 表示已读

						i.putExtra("teacherid", teacheridS);

						i.putExtra("pics", pics);

						i.setClass(MsgZuoyeReceiveInfoActivity.this,
								MsgZuoyeReceiveInfoDetailActivity.class);
						// Launched through the parent activity, so the result arrives in
						// onTabActivityResult rather than onActivityResult.
						getParent().startActivityForResult(i, RESULT_CODE_DELETE);
					}
				});

				if (canDelete) {
					itemView.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							// One menu is built lazily and shared by all rows. Each long press
							// passes its own row's id to show.
							if (menu == null) {
								List<String[]> msgTypeList = new ArrayList<String[]>();
								msgTypeList.add(new String[] { "1", "删除该信息" });

								menu = new MsgPressPopMenu(getParent(), new MsgPressPopMenu.OnDataSelectListener() {

									@Override
									public void onDataSelect(String[] type, String msgId) {
										String myType = type[0];

										if ("1".equals(myType)) { // 删除该信息
											deleteMsg(msgId);
										}
									}
								}, msgTypeList);
							}
							menu.show(msgidS);
							return true;
						}
					});
				}
			} catch (Exception e) {
			}

			return itemView;
		}

	}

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
	 * Creates the read-time record for this student on first use; after that the stored time only
	 * ever moves forward. Example: stored 200 and time 150 leaves 200.
	 */
	private void updateReadTime(long time) {
		StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(this);
		StudentNewMsg studentNewMsg = studentNewMsgDB.select(app.getStudentId(this), StudentNewMsgDB.TYPE_ZUOYE);

		if (studentNewMsg == null) {
			studentNewMsgDB.insert(app.getStudentId(this), StudentNewMsgDB.TYPE_ZUOYE, 0L, time);
		} else {
			if (time > studentNewMsg.getReadMsgTime()) {
				studentNewMsgDB.updateReadMsgTime(studentNewMsg.getId(), time);
			}
		}
	}

	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the delete result is handled; other results from the detail screen are ignored.
		if (RESULT_CODE_DELETE == resultCode) {
			String msgid = data.getStringExtra("msgid");

			try {
				noticeRemove(msgid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The polling thread is not interrupted; it stops at the end of its current pass, which
		// may be up to a sleep or an HTTP call later.
		finish = true;
		if (ABDApplication.msgZuoyeReceiveInfoActivity == this) {
			ABDApplication.msgZuoyeReceiveInfoActivity = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back goes to the hosting tab activity, so this child never finishes itself.
		getParent().onBackPressed();
	}
}
