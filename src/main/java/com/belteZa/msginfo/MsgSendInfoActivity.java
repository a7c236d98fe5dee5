/*
 * Shows the messages this user has sent as a pull-to-refresh list, filled from one server action
 * ("moreSendMsg") whose "last" parameter picks the page: 0 for the first page, a positive message
 * time for older messages and a negated time for newer ones. onCreate loads the first page, then
 * starts a background thread that, once the first load has set hasInit and newMsgTime is non-null,
 * fetches messages newer than the list's head. Each path merges its results on the UI thread
 * through addMoreListViewValues or addNewListViewValues. Rows open a detail screen or a delete
 * menu, and results from the hosting tab activity remove a row or replace its read status.
 */
package com.belteZa.msginfo;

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

public class MsgSendInfoActivity extends WaitDialogChildActivity implements
		XListView.IXListViewListener,
		MsgInfoTabActivity.TabOnActivityResultListener {

	/**
	 * Page size sent as "count"; a reply shorter than this means there are no older messages left
	 * to load.
	 */
	public final static int ONE_PAGE_COUNT = 10;
	/**
	 * Used as the request code when opening the detail screen, and checked as the result code in
	 * onTabActivityResult to remove the row.
	 */
	public static int RESULT_CODE_DELETE = 51;
	/**
	 * Result code telling onTabActivityResult to replace a message's "readst" array.
	 */
	public static int RESULT_CODE_NEW_READST = 52;

	protected XListView mListView;
	protected MsgAdapter adapter;

	/**
	 * Server message objects with the newest at index 0; index 0 supplies the refresh cursor and
	 * the last index the load-more cursor.
	 */
	protected List<JSONObject> msgList = new ArrayList<JSONObject>();

	/**
	 * Created on the first long press and reused for every row; only the message id passed to show
	 * changes.
	 */
	private MsgPressPopMenu menu;
	/**
	 * Time of a newer message to fetch; the poller requests only while this is non-null and clears
	 * it on an empty reply or error code 1.
	 */
	public Long newMsgTime;
	private Thread thread;
	/**
	 * Set in onDestroy; volatile so the polling thread sees the change and leaves its loop.
	 */
	private volatile boolean finish = false;
	/**
	 * Set only after a successful first load; until then the poller just sleeps.
	 */
	private boolean hasInit = false;
	/**
	 * True from a successful poll until the UI thread has merged its result, so no second request
	 * goes out for the same head.
	 */
	private volatile boolean newBackMsgGet = false;
	private LinearLayout waitingLL;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	private ABDApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.msginfo);
		findViewById(R.id.headview).setVisibility(View.GONE);

		app = (ABDApplication) getApplication();
		// Static reference to this screen, cleared again in onDestroy.
		ABDApplication.msgSendInfoActivity = this;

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
		// Pull-up loading stays off until a full first page arrives (see addMoreListViewValues).
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		queryDataFirstTime();

		// Polls for newly sent messages once newMsgTime is set
		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (!finish) {
					if (newBackMsgGet == false) {
						if (newMsgTime != null && hasInit == true) {
							// The cursor stays 0 for an empty list, otherwise becomes the head
							// time negated, the same form onRefresh uses.
							long fromTime = 0;

							if (msgList.size() > 0) {
								try {
									JSONObject msg = msgList.get(0);
									long time = msg.getLong("time");

									fromTime = 0 - time;

								} catch (Exception e) {
									try {
										Thread.sleep(1000);
									} catch (Exception e2) {
									}
									continue;
								}
								// Compares in whole seconds: with head time 5000 ms, fromTime is
								// -5000, so a newMsgTime of 4999 gives 4 <= 5 and the thread
								// sleeps, while 6500 gives 6 > 5 and the request goes out.
								if (newMsgTime / 1000 <= 0 - fromTime / 1000) {
									try {
										Thread.sleep(1000);
									} catch (Exception e2) {
									}
									continue;
								}
							}

							Map<String, String> paramsMap = app
									.getJsonTokenMap(MsgSendInfoActivity.this);
							paramsMap.put("s", "moreSendMsg");
							paramsMap.put("last", String.valueOf(fromTime));
							paramsMap.put("count",
									String.valueOf(ONE_PAGE_COUNT));
							final long requestFrom = fromTime;

							// Blocking POST on this worker thread, unlike the async requests made
							// from the UI paths.
							JSONObject result = new GKHttp(
									MsgSendInfoActivity.this)
									.postReJSONObject("https://www.schoolapp.example/app/parent/parent.app",
											paramsMap);

							if (result != null) {
								if (HttpReturnJsonUtil.isSuccess(result)) {
									// Set before posting the merge; the runnable clears it at its
									// end, so the loop sends nothing meanwhile.
									newBackMsgGet = true;

									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											try {
												JSONArray msgs = result
														.getJSONArray("msgs");

												// An empty reply means nothing newer exists, so
												// polling stops until newMsgTime is set again.
												if (msgs.length() == 0) {
													newMsgTime = null;
												}

												// An empty list gave cursor 0, so the reply is
												// treated as a first page and appended.
												if (requestFrom >= 0) {
													addMoreListViewValues(msgs);
												} else {
													addNewListViewValues(msgs);
												}
											} catch (Exception e) {
											}
											// Cleared even when parsing fails, otherwise the
											// poller would never request again.
											newBackMsgGet = false;
										}
									});

								} else if (HttpReturnJsonUtil
										.getErrorCode(result) == 1) {
									newMsgTime = null;
								}
							}
							// A successful poll skips the sleep; the next pass is held back by
							// newBackMsgGet instead.
							if (result == null || !HttpReturnJsonUtil.isSuccess(result)) {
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
						// Re-checked after the sleeps so the thread of a destroyed activity exits
						// without another request.
						if (finish) {
							break;
						}
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Builds each row from one msgList entry's JSON fields, inflating a new view on every call
	 * instead of reusing the one passed in.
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
			JSONObject msg = msgList.get(position);

			LinearLayout itemView = (LinearLayout) LayoutInflater.from(
					MsgSendInfoActivity.this).inflate(R.layout.msginfo_item,
					null);

			// A missing field aborts filling, so the row is returned partly filled and without
			// click handlers.
			try {
				final String nameS = msg.getString("username");
				final String msgidS = msg.getString("msgid");
				final String timeS = msg.getString("time");
				final String contentS = msg.getString("content");

				final JSONArray readSts = msg.getJSONArray("readst");

				((TextView) itemView.findViewById(R.id.name)).setText(nameS);
				((TextView) itemView.findViewById(R.id.time)).setText(msg
						.getString("timeshow"));
				((TextView) itemView.findViewById(R.id.msg)).setText(contentS);

				int msgType = msg.getInt("msgtype");
				// msgtype packs two values: 2005 gives sender type 2 and subtype 5; the sender
				// type selects the teacher or parent icon set.
				int msgType2 = msgType % 1000;
				int msgFromType = msgType / 1000;
				int typeImageRes;

				if (msgFromType == StringConstant.MSG_FROM_TYPE_TEACHER) {
					typeImageRes = StringConstant
							.getTeacherMsgInfoIcon(msgType2);
				} else {
					typeImageRes = StringConstant
							.getParentMsgInfoIcon(msgType2);
				}
				((ImageView) itemView.findViewById(R.id.icon))
						.setImageResource(typeImageRes);

				final String pics = msg.getString("pics");

				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("name", nameS);
						intent.putExtra("msgid", msgidS);
						intent.putExtra("time", timeS);
						intent.putExtra("content", contentS);

						// Flattens each read-status entry into a "name  status<br/>" line for the
						// detail screen; malformed entries are skipped.
						String readst = "";
						for (int i = 0, l = readSts.length(); i < l; i++) {
							try {
								JSONObject jo = readSts.getJSONObject(i);
								String tname = jo.getString("tnamer");
								String read = jo.getString("read");
								readst += tname + "  " + read + "<br/>";
							} catch (Exception e) {
							}
						}
						intent.putExtra("readst", readst);
						intent.putExtra("pics", pics);
						intent.setClass(MsgSendInfoActivity.this,
								MsgSendInfoDetailActivity.class);
						// Started through the parent activity, and RESULT_CODE_DELETE doubles as
						// the request code.
						getParent().startActivityForResult(intent, RESULT_CODE_DELETE);
					}
				});

				itemView.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						if (menu == null) {
							List<String[]> msgTypeList = new ArrayList<String[]>();
							msgTypeList.add(new String[] { "1", "删除该信息" });

							menu = new MsgPressPopMenu(
									MsgSendInfoActivity.this.getParent(),
									new MsgPressPopMenu.OnDataSelectListener() {

										@Override
										public void onDataSelect(
												String[] selectedData,
												String msgId) {
											// "1" is the id of the only menu entry built above.
											if ("1".equals(selectedData[0])) {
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
	public void onRefresh() {
		// Refresh asks for messages newer than the head by sending its time negated, e.g. head
		// time 5000 sends last=-5000; an empty list sends 0 and gets a first page.
		int size = msgList.size();
		long fromTime = 0;

		if (size > 0) {
			try {
				JSONObject msg = msgList.get(0);
				long time = msg.getLong("time");
				fromTime = 0 - time;
			} catch (Exception e) {
			}
		}
		queryData(fromTime);
	}

	@Override
	public void onLoadMore() {
		// Load-more sends the time of the last, oldest message as a positive cursor.
		int size = msgList.size();
		long fromTime = 0;

		if (size > 0) {
			try {
				JSONObject msg = msgList.get(size - 1);
				long time = msg.getLong("time");
				fromTime = time;
			} catch (Exception e) {
			}
		}
		queryData(fromTime);
	}

	/**
	 * Accepts only messages newer than the head time read before the loop, dropping ones already
	 * listed; each accepted one is pushed to the front, so with head 100 and array [120, 110] the
	 * list becomes 110, 120, 100.
	 */
	protected synchronized void addNewListViewValues(JSONArray addArray)
			throws JSONException {
		long lastTime = 0;
		if (msgList.size() > 0) {
			lastTime = ((JSONObject) msgList.get(0)).getLong("time");
		}

		for (int i = 0, l = addArray.length(); i < l; i++) {
			JSONObject jo = addArray.getJSONObject(i);

			if (lastTime < jo.getLong("time")) {
				msgList.add(0, jo);
			}
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Appends a page in server order and enables pull-up loading only for a full page, so a page
	 * of 7 ends further load-more.
	 */
	protected synchronized void addMoreListViewValues(JSONArray addArray)
			throws JSONException {
		if (addArray.length() < ONE_PAGE_COUNT) {
			mListView.setPullLoadEnable(false);
		} else {
			mListView.setPullLoadEnable(true);
		}

		for (int i = 0, l = addArray.length(); i < l; i++) {
			JSONObject jo = addArray.getJSONObject(i);
			msgList.add(jo);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Removes only the first entry with this id; the break matters because removal shifts indices
	 * and l is then stale. An unknown id changes nothing.
	 */
	public synchronized void removeListViewValue(String msgId)
			throws JSONException {
		for (int i = 0, l = msgList.size(); i < l; i++) {
			JSONObject jo = msgList.get(i);

			if (msgId.equals(jo.getString("msgid"))) {
				msgList.remove(i);
				adapter.notifyDataSetChanged();

				break;
			}
		}
	}

	/**
	 * Called after every list request, successful or not, to end whichever pull indicator is
	 * showing.
	 */
	protected void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(DateUtil
				.formatTimestampToStr1(new Timestamp(System.currentTimeMillis())));
	}

	/**
	 * Loads the first page with last=0 behind the waiting view; on success the list is replaced
	 * rather than merged, and hasInit lets the poller start.
	 */
	private void queryDataFirstTime() {
		showWaiting();
		Map<String, String> paramsMap = app
				.getJsonTokenMap(MsgSendInfoActivity.this);
		paramsMap.put("s", "moreSendMsg");
		paramsMap.put("last", "0");
		paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));

		new GKHttp(MsgSendInfoActivity.this).requestReJSONObjectAsync(
				"https://www.schoolapp.example/app/parent/parent.app", false, 0, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {

					@Override
					public void onHttpReturn(JSONObject result) {
						if (result == null) {
							refreshTV.setText("点击屏幕　重新加载");
							showWaitingFail();
						} else {
							if (HttpReturnJsonUtil.isSuccess(result)) {
								msgList.clear();
								showWaitingSuccess();

								try {
									JSONArray msgs = result
											.getJSONArray("msgs");
									addMoreListViewValues(msgs);
									hasInit = true;
								} catch (Exception e) {
								}
							} else {
								// Error code 1 carries a server message, shown above the retry
								// hint.
								if (HttpReturnJsonUtil.getErrorCode(result) == 1) {
									String msg = HttpReturnJsonUtil
											.getErrorMsgForTxt(result);
									refreshTV.setText(msg
											+ "\n\n\n点击屏幕　重新加载");
								} else {
									refreshTV.setText("点击屏幕　重新加载");
								}

								showWaitingFail();
							}
						}
						onLoad();
					}
				});
	}

	/**
	 * Sends the given cursor and merges by its sign; failures only show a toast and keep the
	 * current list.
	 */
	private void queryData(final long fromTime) {
		Map<String, String> paramsMap = app
				.getJsonTokenMap(MsgSendInfoActivity.this);
		paramsMap.put("s", "moreSendMsg");
		paramsMap.put("last", String.valueOf(fromTime));
		paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));

		new GKHttp(MsgSendInfoActivity.this).requestReJSONObjectAsync(
				"https://www.schoolapp.example/app/parent/parent.app", false, 0, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {

					@Override
					public void onHttpReturn(JSONObject result) {
						if (result == null) {
							showShortToast(R.string.toast_http_fail2);
						} else {
							if (HttpReturnJsonUtil.isSuccess(result)) {
								try {
									JSONArray msgs = result
											.getJSONArray("msgs");

									// A negative fromTime asks for newer messages
									if (fromTime >= 0) {
										addMoreListViewValues(msgs);
									} else {
										addNewListViewValues(msgs);
									}
								} catch (Exception e) {
								}
							} else {
								showShortToast(HttpReturnJsonUtil
										.getErrorMsg(result));
							}
						}
						onLoad();
					}
				});
	}

	/**
	 * Asks the server to delete one sent message and drops the row locally only after the server
	 * reports success.
	 */
	private void deleteMsg(final String msgId) {
		Map<String, String> paramsMap = ((ABDApplication) this.getApplication())
				.getJsonTokenMap(MsgSendInfoActivity.this);
		paramsMap.put("s", "delSendMsg");
		paramsMap.put("msgid", msgId);

		new GKHttp(MsgSendInfoActivity.this).requestReJSONObjectAsync(
				"https://www.schoolapp.example/app/parent/parent.app", false, 1, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {

					@Override
					public void onHttpReturn(JSONObject result) {
						if (result == null) {
							showShortToast(R.string.toast_http_fail2);
						} else {
							if (HttpReturnJsonUtil.isSuccess(result)) {
								try {
									removeListViewValue(msgId);
								} catch (Exception e) {
								}
							} else {
								showShortToast(HttpReturnJsonUtil
										.getErrorMsg(result));
							}
						}

					}
				});
	}

	/**
	 * The three show methods switch between spinner, retry text and list, keeping the list and the
	 * waiting layout mutually exclusive.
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

	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// Both result codes carry the message id in the "msgid" extra.
		if (RESULT_CODE_DELETE == resultCode) {
			String msgId = data.getStringExtra("msgid");
			try {
				removeListViewValue(msgId);
			} catch (Exception e) {
			}
		} else if (RESULT_CODE_NEW_READST == resultCode) {
			String msgId = data.getStringExtra("msgid");
			String newReadSt = data.getStringExtra("newreasst");

			for (int i = 0, l = msgList.size(); i < l; i++) {
				try {
					JSONObject jo = msgList.get(i);

					if (msgId.equals(jo.getString("msgid"))) {
						// Stores the parsed "newreasst" text on the first matching message; a
						// parse failure leaves that message unchanged and the loop moves on.
						jo.put("readst", new JSONArray(newReadSt));
						return;
					}
				} catch (Exception e) {
				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		// The polling thread stops at its next check; a request already in flight still completes.
		finish = true;

		// Cleared only if it still points here, since a newer instance may have registered itself.
		if (ABDApplication.msgSendInfoActivity == this) {
			ABDApplication.msgSendInfoActivity = null;
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back handling is handed to the hosting parent activity.
		this.getParent().onBackPressed();
	}
}
