/*
 * Lists the messages a teacher has sent, paged by message time, inside a tab parent that handles
 * the back key and receives detail-screen results. The first page loads behind a full-screen
 * spinner. After that, pull-down asks for newer items and pull-up for older ones, both through
 * queryData, where the sign of "last" decides whether results go to the top or the bottom of
 * msgList. A background thread started in onCreate also fetches newer items whenever the public
 * newMsgTime is ahead of the newest listed time; it shares hasInit, newBackMsgGet and finish with
 * the UI thread. Deletions, whether from the long-press menu or reported back by the detail
 * screen, remove the row locally by msgid.
 */
package com.belteZa.teacher.msginfo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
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

public class TchMsgSendInfoActivity extends WaitDialogChildActivity implements XListView.IXListViewListener,
        TchMsgInfoTabActivity.TabOnActivityResultListener {

    protected XListView mListView;
    protected MsgAdapter adapter;

    /**
     * Rows in display order, newest first. Index 0 gives the bound for refresh and polling, and
     * the last index gives the bound for load-more. The list is read by the polling thread as well
     * as the UI thread.
     */
    protected List<JSONObject> msgList = new ArrayList<JSONObject>();
    /**
     * Page size sent as "count". A reply shorter than this is treated as the last page.
     */
    public static final int ONE_PAGE_COUNT = 10;
    /**
     * Used both as the request code when opening the detail screen and as the result code matched
     * in onTabActivityResult.
     */
    public static int RESULT_CODE_DELETE_INFO = 19;
    private ABDApplication app;

    private LinearLayout waitingLL;
    private TextView refreshTV;
    private ProgressBar waitingPB;
    private TchMsgPressPopMenu menu;

    private Thread thread;
    //最新一条消息的时间（long类型）
    public Long newMsgTime;
    /**
     * Set in onDestroy. The polling loop checks it to exit, and volatile makes the write visible
     * to the background thread.
     */
    private volatile boolean finish = false;
    /**
     * Becomes true only after the first page parses. Until then the poller sends no request.
     */
    private boolean hasInit = false;
    /**
     * True from a successful poll until its results are merged on the UI thread, so a second poll
     * cannot fetch the same items before the first is applied.
     */
    private volatile boolean newBackMsgGet = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_msginfo);
        app = (ABDApplication) getApplication();

        // Static registration of the live instance. onDestroy clears it only if it still points
        // here.
        ABDApplication.tchMsgSendInfoActivity = this;

        waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
        refreshTV = (TextView) findViewById(R.id.waitingFailText);
        waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
        refreshTV.setText("点击屏幕　重新加载");
        refreshTV.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                queryDataFirstTime();
            }

        });
        mListView = (XListView) findViewById(R.id.xListView);
        adapter = new MsgAdapter();
        mListView.setAdapter(adapter);
        // Load-more stays off until a full page arrives; addMoreListViewValues then turns it on.
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);

        queryDataFirstTime();

        // Poller loop. While not finished and no poll result is pending, it sleeps one second at a
        // time until hasInit is set and newMsgTime is non-null. It then requests the items newer
        // than the top row.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!finish) {
                    if (!newBackMsgGet) {
                        if (newMsgTime != null && hasInit) {
                            long fromTime = 0;// 0表示最新
                            if (msgList.size() > 0) {
                                try {
                                    // The newest row's time, negated, asks for newer items. A row
                                    // without a numeric time skips this round after a one-second
                                    // pause.
                                    fromTime = 0 - msgList.get(0).getLong("time");
                                } catch (Exception e) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (Exception e1) {
                                    }
                                    continue;
                                }
                                //非最新记录
                                if (newMsgTime / 1000 <= 0 - fromTime / 1000) {
                                    // Reached when newMsgTime, in whole seconds, is not past the
                                    // top row's time. For example, newMsgTime 12500 against a top
                                    // time of 12000 gives 12 <= 12, so the loop waits; 13200 gives
                                    // 13 > 12 and goes on to the request.
                                    try {
                                        Thread.sleep(1000);
                                    } catch (Exception e) {
                                    }
                                    continue;
                                }
                            }

                            Map<String, String> paramsMap = app.getJsonTokenMap(TchMsgSendInfoActivity.this);
                            paramsMap.put("s", "moreSendMsg");
                            paramsMap.put("last", String.valueOf(fromTime));
                            paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
                            // Copied to a final local because the UI-thread Runnable below needs
                            // it to choose how to merge the reply.
                            final long requestFrom = fromTime;

                            // Blocking post on this background thread, unlike the asynchronous
                            // calls used elsewhere in the class.
                            JSONObject result = new GKHttp(TchMsgSendInfoActivity.this).postReJSONObject("https://www.school-home.example/app/teacher/teacher.app", paramsMap);
                            if (result != null && HttpReturnJsonUtil.isSuccess(result)) {
                                // Set before the hand-off, so the loop does not poll again until
                                // the Runnable clears it.
                                newBackMsgGet = true;

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            JSONArray msgs = result.getJSONArray("msgs");
                                            if (msgs.length() == 0) {
                                                // An empty reply clears newMsgTime, which stops
                                                // polling until something sets it again.
                                                newMsgTime = null;
                                            }

                                            // requestFrom is 0 only when the list was empty, so
                                            // the reply is appended as a first page. Otherwise the
                                            // newer items go on top.
                                            if (requestFrom >= 0) {
                                                addMoreListViewValues(msgs);
                                            } else {
                                                addNewListViewValues(msgs);
                                            }
                                        } catch (Exception e) {

                                        }


                                        // Cleared even when parsing failed, so polling resumes.
                                        newBackMsgGet = false;
                                    }
                                });
                            } else {
                                // A null or unsuccessful reply pauses for a second before the next
                                // try.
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
        int size = msgList.size();
        long fromTime = 0;
        if (size > 0) {
            try {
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
            try {
                fromTime = msgList.get(size - 1).getLong("time");
            } catch (Exception e) {
                
            }
        }

        queryData(fromTime);

    }

    /**
     * 刷新的列表
     *
     * @param msgs
     * @throws JSONException
     */
    protected synchronized void addNewListViewValues(JSONArray msgs) throws JSONException {
        // Taken before the loop so every incoming item is compared with the same bound. Items at
        // or before the current top time are dropped as already shown.
        long localFirstTime = 0;
        if (msgList.size() > 0) {
            localFirstTime = msgList.get(0).getLong("time");
        }

        int l = msgs.length();
        for (int i = 0; i < l; i++) {
            JSONObject jo = msgs.getJSONObject(i);
            if (localFirstTime < jo.getLong("time")) {
                // Each kept item is inserted at index 0 in turn, so among the kept items the one
                // that comes last in msgs ends up first.
                msgList.add(0, jo);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * 加载更多的列表
     *
     * @param msgs
     * @throws JSONException
     */
    protected synchronized void addMoreListViewValues(JSONArray msgs) throws JSONException {
        // Exactly ONE_PAGE_COUNT items turns pull-up on, since another page may exist. A reply of
        // 7 items turns it off.
        if (msgs.length() < ONE_PAGE_COUNT) {
            mListView.setPullLoadEnable(false);
        } else {
            mListView.setPullLoadEnable(true);
        }
        int l = msgs.length();
        for (int i = 0; i < l; i++) {
            msgList.add(msgs.getJSONObject(i));
        }
        adapter.notifyDataSetChanged();

    }

    /**
     * 删除指定id的信息
     *
     * @throws JSONException
     */
    protected synchronized void removeListViewValue(String msgid) throws JSONException {
        // Removes only the first row whose msgid matches. The break is needed because l no longer
        // matches the shrunk list. A null msgid throws NullPointerException when the list is
        // non-empty.
        int l = msgList.size();
        for (int i = 0; i < l; i++) {
            if (msgid.equals(msgList.get(i).getString("msgid"))) {
                msgList.remove(i);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }


    /**
     * Ends both pull indicators and stamps the header with the current time. Every query callback
     * calls it, whatever the outcome.
     */
    protected void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime(DateUtil.formatTimestampToStr1(new Timestamp(System.currentTimeMillis())));
    }

    /**
     * Loads the first page with last=0. On success the list is cleared first, so a retry from the
     * failure text does not duplicate rows, and hasInit is set so the poller can start. A null or
     * failed reply shows the retry text instead.
     */
    private void queryDataFirstTime() {
        showWaiting();

        Map<String, String> paramsMap = app.getJsonTokenMap(this);
        paramsMap.put("s", "moreSendMsg");
        paramsMap.put("last", String.valueOf(0));
        paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));


        GKHttp http = new GKHttp(this);
        AsyncCallBack<JSONObject> back = new AsyncCallBack<JSONObject>() {

            @Override
            public void onHttpReturn(JSONObject result) {
                if (result == null) {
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
                        showWaitingFail();
                    }
                }

                onLoad();
            }
        };
        http.requestReJSONObjectAsync("https://www.school-home.example/app/teacher/teacher.app", false, 0, paramsMap, back);


    }

    /**
     * Shared by refresh and load-more: a fromTime of 0 or more appends, and a negative one
     * prepends. A failure only shows a toast and keeps the list as it is.
     */
    private void queryData(final long fromTime) {

        Map<String, String> paramsMap = app.getJsonTokenMap(this);
        paramsMap.put("s", "moreSendMsg");
        paramsMap.put("last", String.valueOf(fromTime));
        paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));


        GKHttp http = new GKHttp(this);
        AsyncCallBack<JSONObject> back = new AsyncCallBack<JSONObject>() {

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
        };
        http.requestReJSONObjectAsync("https://www.school-home.example/app/teacher/teacher.app", false, 0, paramsMap, back);


    }


    /**
     * Deletes one sent message by id with action delSendMsg and drops its row on success. A
     * failure shows a toast and leaves the row in place.
     */
    private void deleteMsg(final String msgId) {
        Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
        paramsMap.put("s", "delSendMsg");
        paramsMap.put("msgids", msgId);


        GKHttp http = new GKHttp(this);
        AsyncCallBack<JSONObject> back = new AsyncCallBack<JSONObject>() {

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
        };
        http.requestReJSONObjectAsync("https://www.school-home.example/app/teacher/teacher.app", false, 1, paramsMap, back);


    }

    /**
     * Builds one row per msgList entry, looked up by position.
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
            final LinearLayout itemView = (LinearLayout) LayoutInflater.from(TchMsgSendInfoActivity.this)
                    .inflate(R.layout.t_msginfo_item, null);
            // If any field read here is missing, a JSONException is thrown and caught below. The
            // row is then returned partly filled and without click handlers.
            try {
                final String nameS = msg.getString("name");
                final String msgidS = msg.getString("msgid");
                final String timeS = msg.getString("time");
                final String contentS = msg.getString("content");
                final JSONArray sendTos = msg.getJSONArray("sendto");
                ((TextView) itemView.findViewById(R.id.name)).setText(nameS);
                ((TextView) itemView.findViewById(R.id.time)).setText(msg.getString("timeshow"));
                ((TextView) itemView.findViewById(R.id.msg)).setText(contentS);

                // msgtype packs two values: the thousands give the sender kind and the remainder
                // gives the message kind. For example, 2003 gives sender 2 and kind 3.
                int msgType = msg.getInt("msgtype");

                //取得信息的种类
                int realType = msgType % 1000;
                //取得是谁发来的信息
                int msgFromType = msgType / 1000;
                int imageRes;
                // Messages from parents get parent icons; any other sender value falls back to
                // teacher icons.
                if (msgFromType == StringConstant.MSG_FROM_TYPE_PARENT) {
                    //家长发的信息
                    imageRes = StringConstant.getParentMsgInfoIcon(realType);
                } else {
                    imageRes = StringConstant.getTeacherMsgInfoIcon(realType);
                }
                ((ImageView) itemView.findViewById(R.id.icon)).setImageResource(imageRes);

                final String pics = msg.getString("pics");

                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("name", nameS);
                        intent.putExtra("msgid", msgidS);
                        intent.putExtra("time", timeS);
                        intent.putExtra("content", contentS);
                        // Recipient names are joined with two spaces, so pnames A and B give "A
                        // B". An entry without a pname is skipped.
                        String sendTo = "";
                        int l = sendTos.length();
                        for (int i = 0; i < l; i++) {
                            if (sendTo.length() > 0) {
                                sendTo += "  ";
                            }
                            try {
                                sendTo += sendTos.getJSONObject(i).getString("pname");
                            } catch (Exception e) {

                            }
                        }
                        intent.putExtra("sendto", sendTo);
                        intent.putExtra("pics", pics);
                        intent.setClass(TchMsgSendInfoActivity.this, TchMsgSendInfoDetailActivity.class);

                        // Started through the tab parent, so the result is delivered to the
                        // parent. This class receives it through onTabActivityResult.
                        TchMsgSendInfoActivity.this.getParent().startActivityForResult(intent, RESULT_CODE_DELETE_INFO);
                    }
                });
                itemView.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The menu is built once and shared by all rows. show passes this row's
                        // msgid, which comes back in onDataSelect; option "1" deletes it.
                        if (menu == null) {
                            List<String[]> ms = new ArrayList<String[]>();
                            ms.add(new String[]{"1", "删除该信息"});

                            menu = new TchMsgPressPopMenu(TchMsgSendInfoActivity.this.getParent(), new TchMsgPressPopMenu.OnDataSelectListener() {
                                //监听是否已经选择或取消
                                @Override
                                public void onDataSelect(String[] selectedData, String msgId) {
                                    if ("1".equals(selectedData[0])) {
                                        deleteMsg(msgId);
                                    }
                                }
                            }, ms);
                        }
                        menu.show(msgidS);
                        // Returning true consumes the long press, so the click handler does not
                        // also open the detail screen.
                        return true;
                    }
                });
            } catch (Exception e) {
            }


            return itemView;
        }


    }


    /**
     * 转圈状态
     */
    protected void showWaiting() {
        mListView.setVisibility(View.GONE);
        refreshTV.setVisibility(View.GONE);
        waitingPB.setVisibility(View.VISIBLE);
        waitingLL.setVisibility(View.VISIBLE);
    }

    /**
     * 加载失败状态
     */
    protected void showWaitingFail() {
        mListView.setVisibility(View.GONE);
        waitingPB.setVisibility(View.GONE);
        refreshTV.setVisibility(View.VISIBLE);
        waitingLL.setVisibility(View.VISIBLE);
    }

    /**
     * 显示加载成功
     */
    protected void showWaitingSuccess() {
        refreshTV.setVisibility(View.GONE);
        waitingPB.setVisibility(View.GONE);
        waitingLL.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    /**
     * Matches on resultCode, not requestCode. The detail screen's "msgid" extra names the row to
     * remove, so data must be non-null when the code matches.
     */
    @Override
    public void onTabActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.i("onActivityResult===333", resultCode
                + "==");
        if (RESULT_CODE_DELETE_INFO == resultCode) {
            String msgid = data.getStringExtra("msgid");
            Log.i("onActivityResult===222", msgid
                    + "==");
            try {
                removeListViewValue(msgid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the poller at its next check. A blocking request already in flight still
        // completes.
        finish = true;
        // Cleared only when it still points here, so a newer instance's registration stays in
        // place.
        if (ABDApplication.tchMsgSendInfoActivity == this) {
            ABDApplication.tchMsgSendInfoActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is handled by the tab parent.
        getParent().onBackPressed();
    }
}
