/*
 * Loads this account's sent messages from the server into a pull-to-refresh list and keeps the
 * list current. The first page is requested with last=0. Pull-to-refresh sends the negated time of
 * the newest row, and load-more sends the time of the oldest row; the sign of that value decides
 * whether results are prepended or appended. A background thread checks once a second whether
 * newMsgTime is ahead of the newest row, fetches the newer messages and merges them on the UI
 * thread. Deletes start from a long-press menu or from a result returned by the detail screen, and
 * each removal is mirrored into the general send-list screen.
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

/**
 * Receives pull and load-more callbacks from XListView, and activity results that the parent tab
 * activity forwards to it.
 */
public class MsgQingjiaSendInfoActivity extends WaitDialogChildActivity implements XListView.IXListViewListener, MsgInfoQingjiaTabActivity.TabOnActivityResultListener {

	/**
	 * Ordered newest first: index 0 holds the largest "time" and the last index the oldest. The UI
	 * thread and the poller thread both read it.
	 */
	protected List<JSONObject> msgList = new ArrayList<JSONObject>();
	protected MsgAdapter adapter;
	protected XListView mListView;
	/**
	 * Sent as "count" on every list request. A returned page shorter than this turns load-more
	 * off.
	 */
	public static final int ONE_PAGE_COUNT = 10;
	/**
	 * The poller only makes requests while this is non-null and later, in whole seconds, than the
	 * newest row. An empty poll result or error code 1 sets it back to null.
	 */
	public Long newMsgTime;

	private ABDApplication app;
	/**
	 * Set in onDestroy; the poller loop checks it to stop.
	 */
	private volatile boolean finish = false;
	private Thread thread;
	/**
	 * Becomes true only after the first page has been parsed. Until then the poller just sleeps.
	 */
	private boolean hasInit = false;
	private LinearLayout waitingLL;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	/**
	 * True from the moment a poll result is handed to the UI thread until that merge finishes.
	 * While it is true the loop sends no new request.
	 */
	private volatile boolean newBackMsgGet = false;
	private MsgPressPopMenu menu;

	/**
	 * Used as the request code when the detail screen is opened, and matched against the result
	 * code in onTabActivityResult.
	 */
	public static int RESULT_CODE_DELETE = 51;
	public static int RESULT_CODE_NEW_READST = 52;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msginfo);
		app = (ABDApplication) getApplication();
		// Published in a static field so other screens can reach this one. onDestroy clears it
		// only if it still points here.
		ABDApplication.msgQingjiaSendInfoActivity = this;
		((LinearLayout) findViewById(R.id.headview)).setVisibility(View.GONE);

		this.waitingLL = (LinearLayout) this.findViewById(R.id.waitingLayout);
		this.refreshTV = (TextView) this.findViewById(R.id.waitingFailText);
		this.waitingPB = (ProgressBar) this.findViewById(R.id.statusWaiting);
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
		// Load-more stays off until addMoreListViewValues receives a full page.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);

		queryDataFirstTime();

		thread = new Thread(new Runnable() {

			private long fromTime;

			@Override
			public void run() {
				while (!finish) {

					if (newBackMsgGet == false) {
						if (newMsgTime == null || hasInit == false) {
							try {
								Thread.sleep(1000);
							} catch (Exception e) {
							}
						} else {
							// 取得后台最新的MSG数据
							fromTime = 0;

							// With an empty list, fromTime stays 0. The request then matches the
							// first-page request, and its result is appended because requestFrom
							// >= 0.
							if (msgList.size() > 0) {
								try {
									// The negative value asks for messages newer than the top row.
									// If the top row's time cannot be read, the loop waits a
									// second and tries again.
									fromTime = 0 - msgList.get(0).getLong("time");
								} catch (Exception e1) {
									try {
										Thread.sleep(1000);
									} catch (Exception e) {
									}
									continue;
								}

								// 本地已是最新，无需请求
								if (newMsgTime / 1000 <= (0 - fromTime) / 1000) {
									try {
										Thread.sleep(1000);
									} catch (Exception e) {
									}
									continue;
								}
							}

							Map<String, String> paramsMap = app.getJsonTokenMap(MsgQingjiaSendInfoActivity.this);
							paramsMap.put("s", "moreQingjiaSendMsg");
							paramsMap.put("last", String.valueOf(fromTime));
							paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
							// Captured for the UI runnable, where its sign picks prepend or
							// append.
							final long requestFrom = fromTime;
							// A blocking post, which is acceptable here because this runs on the
							// poller thread.
							final JSONObject result = new GKHttp(MsgQingjiaSendInfoActivity.this).postReJSONObject("https://www.parentserver.example/app/parent/parent.app", paramsMap);
							if (result != null) {
								if (HttpReturnJsonUtil.isSuccess(result)) {
									// Set before the merge is posted so the next loop pass cannot
									// fetch the same range again.
									newBackMsgGet = true;
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											try {
												JSONArray msgs = result.getJSONArray("msgs");
												// An empty result means nothing newer exists, so
												// polling stops until newMsgTime is set again.
												if (msgs.length() == 0) {
													newMsgTime = null;
												}
												if (requestFrom >= 0) {
													addMoreListViewValues(msgs);
												} else {
													addNewListViewValues(msgs);
												}
											} catch (Exception e) {
											}
											// Cleared even when parsing failed, so polling can
											// continue.
											newBackMsgGet = false;
										}
									});
								} else {
									if (HttpReturnJsonUtil.getErrorCode(result) == 1) {
										newMsgTime = null;
									}
								}
							}
							// After a null or failed response, wait a second before the next
							// attempt.
							if (result == null || !HttpReturnJsonUtil.isSuccess(result)) {
								try {
									Thread.sleep(1000);
								} catch (Exception e) {
								}
							}
						}
						if (finish) {
							break;
						}
					}
				}

			}
		});

		thread.start();
	}

	@Override
	public void onRefresh() {
		// The negated newest time asks for newer messages. With an empty list this stays 0 and the
		// result is appended instead.
		long fromTime = 0;
		if (msgList.size() > 0) {
			try {
				fromTime = 0 - msgList.get(0).getLong("time");
			} catch (Exception e) {
			}
		}

		queryData(fromTime);
	}

	@Override
	public void onLoadMore() {
		long fromTime = 0;
		int size = msgList.size();
		if (size > 0) {
			try {
				// The oldest row's time is positive, so queryData appends the older page.
				fromTime = msgList.get(size - 1).getLong("time");
			} catch (Exception e) {
			}
		}

		queryData(fromTime);
	}

	/**
	 * Adds only items strictly newer than the current top row; an item with an equal time is
	 * dropped. Each accepted item is inserted at index 0, so input times [20, 30] over a top row
	 * of 10 give the order 30, 20, 10. An empty array shows the empty view.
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
				if (localFirstTime < jo.getLong("time")) {
					msgList.add(0, jo);
				}
			}
			adapter.notifyDataSetChanged();
		} else {

			TextView myEmpty = (TextView) findViewById(R.id.collector_listview_empty);
			this.mListView.setEmptyView(myEmpty);
		}
	}

	/**
	 * Appends the items as given. A result shorter than ONE_PAGE_COUNT turns load-more off: for
	 * example, 7 items disables it and 10 enables it. The first page also arrives here, after the
	 * list has been cleared.
	 */
	protected synchronized void addMoreListViewValues(JSONArray msgs) throws JSONException {

		if (msgs.length() < ONE_PAGE_COUNT) {
			this.mListView.setPullLoadEnable(false);
		} else {
			this.mListView.setPullLoadEnable(true);
		}

		if (msgs.length() > 0) {
			int l = msgs.length();
			for (int i = 0; i < l; i++) {
				msgList.add(msgs.getJSONObject(i));
			}
			adapter.notifyDataSetChanged();
		} else {

			TextView myEmpty = (TextView) findViewById(R.id.collector_listview_empty);
			this.mListView.setEmptyView(myEmpty);
		}
	}

	/**
	 * Removes only the first row whose msgid matches. The other screen is updated whether or not a
	 * local row matched.
	 */
	protected synchronized void removeListViewValue(String msgid) throws JSONException {

		int l = msgList.size();
		for (int i = 0; i < l; i++) {
			if (msgid.equals(msgList.get(i).getString("msgid"))) {
				msgList.remove(i);
				adapter.notifyDataSetChanged();
				break;
			}
		}

		// 同步更新发件列表页面
		if (ABDApplication.msgSendInfoActivity != null) {
			ABDApplication.msgSendInfoActivity.removeListViewValue(msgid);
		}
	}

	/**
	 * Ends both the refresh and load-more indicators and stamps the current time as the refresh
	 * time.
	 */
	protected void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(DateUtil.formatTimestampToStr1(new Timestamp(System.currentTimeMillis())));
	}

	/**
	 * Shows the full-screen waiting state. On success the list is cleared before appending, so a
	 * retry tap does not duplicate rows. Error code 1 shows the server's message above the retry
	 * text.
	 */
	private void queryDataFirstTime() {
		this.showWaiting();
		Map<String, String> paramsMap = app.getJsonTokenMap(this);
		paramsMap.put("s", "moreQingjiaSendMsg");
		paramsMap.put("last", "0");
		paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
		new GKHttp(this).requestReJSONObjectAsync("https://www.parentserver.example/app/parent/parent.app", false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {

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
							JSONArray msgs = result.getJSONArray("msgs");
							addMoreListViewValues(msgs);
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
				}
				onLoad();
			}
		});
	}

	/**
	 * A negative fromTime prepends newer messages; zero or a positive value appends.
	 */
	private void queryData(final long fromTime) {
		Map<String, String> paramsMap = app.getJsonTokenMap(this);
		paramsMap.put("s", "moreQingjiaSendMsg");
		paramsMap.put("last", String.valueOf(fromTime));
		paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
		new GKHttp(this).requestReJSONObjectAsync("https://www.parentserver.example/app/parent/parent.app", false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {

			@Override
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
				} else {
					if (HttpReturnJsonUtil.isSuccess(result)) {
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
				}

				onLoad();
			}
		});
	}

	/**
	 * The row is removed locally only after the server reports success.
	 */
	private void deleteMsg(final String msgId) {
		Map<String, String> paramsMap = ((ABDApplication) this.getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "delSendMsg");
		paramsMap.put("msgid", msgId);
		new GKHttp(this).requestReJSONObjectAsync("https://www.parentserver.example/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {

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
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			}
		});
	}

	/**
	 * Loading state: only the spinner is visible.
	 */
	protected void showWaiting() {

		mListView.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		waitingLL.setVisibility(View.VISIBLE);
	}

	/**
	 * Failure state: the retry text replaces the spinner, and tapping it calls queryDataFirstTime
	 * again.
	 */
	protected void showWaitingFail() {

		mListView.setVisibility(View.GONE);
		waitingPB.setVisibility(View.GONE);
		refreshTV.setVisibility(View.VISIBLE);
		waitingLL.setVisibility(View.VISIBLE);

	}

	/**
	 * Hides the whole waiting layout and shows the list.
	 */
	protected void showWaitingSuccess() {

		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.GONE);
		waitingLL.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Rows read msgList directly. getItem and getItemId return placeholders.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			final JSONObject msg = msgList.get(position);
			// A new row is inflated on every call and convertView is not reused.
			LinearLayout itemView = (LinearLayout) LayoutInflater.from(MsgQingjiaSendInfoActivity.this).inflate(R.layout.msginfo_item, null);
			// If any field is missing, the exception is swallowed and the partly filled row is
			// still returned.
			try {

				final String nameS = msg.getString("username");
				final String msgidS = msg.getString("msgid");
				final String timeS = msg.getString("time");
				final String contentS = msg.getString("content");
				final JSONArray readSts = msg.getJSONArray("readst");

				((TextView) itemView.findViewById(R.id.name)).setText(nameS);
				((TextView) itemView.findViewById(R.id.time)).setText(msg.getString("timeshow"));
				((TextView) itemView.findViewById(R.id.msg)).setText(contentS);

				int msgType = msg.getInt("msgtype");
				// msgtype packs two values. For example, 2003 gives realType 3 and sender type 2,
				// which picks the icon set.
				int realType = msgType % 1000;
				int msgFromType = msgType / 1000;
				int imageRes;
				if (msgFromType == StringConstant.MSG_FROM_TYPE_TEACHER) {
					imageRes = StringConstant.getTeacherMsgInfoIcon(realType);
				} else {
					imageRes = StringConstant.getParentMsgInfoIcon(realType);
				}

				((ImageView) itemView.findViewById(R.id.icon)).setImageResource(imageRes);

				final String pics = msg.getString("pics");
				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("name", nameS);
						intent.putExtra("msgid", msgidS);
						intent.putExtra("time", timeS);
						intent.putExtra("content", contentS);

						// Each read-status entry becomes "tnamer  read<br/>". Entries that fail to
						// parse are skipped.
						String readst = ""; // <br/>
						JSONObject jo1;
						int l = readSts.length();
						for (int i = 0; i < l; i++) {
							try {
								jo1 = readSts.getJSONObject(i);
								readst = readst + jo1.getString("tnamer") + "  " + jo1.getString("read") + "<br/>";
							} catch (Exception e) {
							}
						}
						intent.putExtra("readst", readst);

						intent.putExtra("pics", pics);
						intent.setClass(MsgQingjiaSendInfoActivity.this, MsgQingjiaSendInfoDetailActivity.class);
						// Started through the parent tab activity, so the result returns by way of
						// onTabActivityResult.
						getParent().startActivityForResult(intent, RESULT_CODE_DELETE);
					}
				});

				itemView.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {

						// The menu is built once and reused. The message id is passed to show(),
						// so the shared menu acts on the row that was pressed.
						if (menu == null) {
							List<String[]> msgTypeList = new ArrayList<String[]>();
							msgTypeList.add(new String[] { "1", "删除该信息" });
							menu = new MsgPressPopMenu(getParent(), new MsgPressPopMenu.OnDataSelectListener() {

								@Override
								public void onDataSelect(String[] selectedData, String msgId) {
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
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// A delete result removes the row. A read-status result replaces that message's "readst"
		// array, which rows built afterward will use; existing rows keep the array they captured
		// when built.
		if (MsgQingjiaSendInfoActivity.RESULT_CODE_DELETE == resultCode) {
			String msgid = data.getStringExtra("msgid");
			try {
				this.removeListViewValue(msgid);
			} catch (Exception e) {
			}
		} else if (MsgQingjiaSendInfoActivity.RESULT_CODE_NEW_READST == resultCode) {
			String msgid = data.getStringExtra("msgid");
			String newReasSt = data.getStringExtra("newreasst");
			int l = msgList.size();
			for (int i = 0; i < l; i++) {
				try {
					if (msgid.equals(msgList.get(i).getString("msgid"))) {
						msgList.get(i).put("readst", new JSONArray(newReasSt));
						break;
					}
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The poller stops at its next check of finish, so a request already in progress still
		// completes.
		finish = true;
		if (ABDApplication.msgQingjiaSendInfoActivity == this) {
			ABDApplication.msgQingjiaSendInfoActivity = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back handling goes to the parent tab activity.
		this.getParent().onBackPressed();
	}
}
