/*
 * Shows the received messages of one type in a pull-to-refresh XListView, fetched ten at a time
 * with "moreRecMsg" requests whose "last" value picks the direction: 0 for the first page, the
 * oldest listed time for older pages, and the negated newest time for newer messages.
 * queryDataFirstTime loads the first page and sets hasInit. From then on, a background thread
 * polls for newer messages while the public newMsgTime is later than the newest listed time, and
 * hands each reply to the UI thread. Replies are prepended by addNewListViewValues or appended by
 * addMoreListViewValues to msgList, which MsgAdapter renders. A delete result from the detail
 * screen, or a long-press delete, removes the matching entry. The activity registers itself on the
 * application object until it is destroyed.
 */
package com.belteZa.msginfo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.constant.StringConstant;
import com.belteZa.db.StudentNewMsg;
import com.belteZa.db.StudentNewMsgDB;
import com.belteZa.main.MaipuMainActivity;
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

public class MsgReceiveInfoActivity extends WaitDialogActivity implements
        XListView.IXListViewListener {

    protected XListView mListView;
    protected MsgAdapter adapter;
    /**
     * Backs the adapter; index 0 is treated as the newest entry and the last as the oldest when
     * paging. The polling thread reads it, and UI-thread callbacks change it.
     */
    protected List<JSONObject> msgList = new ArrayList<JSONObject>();
    private ABDApplication app;
    private Thread thread;
    /**
     * Set in onDestroy to end the poller's loop; calls written as finish() still reach
     * Activity.finish(), because a field and a method may share a name.
     */
    private volatile boolean finish = false;
    private TextView refreshTV;

    /**
     * Sent as "count"; an older-page reply shorter than this turns load-more off.
     */
    public final static int ONE_PAGE_COUNT = 10;

    private MaipuMainActivity.MainTabListener mainTabListener;

    /**
     * Created on the first long press and reused for every row; show(msgid) tells it which message
     * the choice applies to.
     */
    private MsgPressPopMenu menu;

    /**
     * Sent as "type" in every list request; it is "3" when the intent has none.
     */
    private String type;

    /**
     * Becomes true only after the first page is parsed; the poller stays idle until then, and the
     * back arrow clears it.
     */
    private boolean hasInit = false;

    /**
     * The poller requests only while this is non-null and, in whole seconds, later than the newest
     * listed time; this class only ever clears it.
     */
    public Long newMsgTime;

    /**
     * True from the moment a poll result is posted until the UI runnable has applied it, so at
     * most one result is pending.
     */
    private volatile boolean newBackMsgGet = false;


    public boolean isHasInit() {
        return hasInit;
    }

    private LinearLayout waitingLL;
    private ProgressBar waitingPB;

    /**
     * Used both as the request code for the detail screen and as the result code meaning the
     * message was deleted.
     */
    public static int RESULT_CODE_DELETE = 41;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.msginfo);

        // Result 5 is what the starter receives unless something later sets another.
        this.setResult(5);

        app = (ABDApplication) this.getApplication();

        // onDestroy clears this reference only while it still points here, so a newer instance
        // stays registered.
        app.msgReceiveInfoActivity = this;

        String title = this.getIntent().getStringExtra("title");

        type = this.getIntent().getStringExtra("type");

        // A missing or empty type falls back to "3" and hides the header, as when
        // MsgInfoTabActivity opens this as a tab without a type extra.
        if ("".equals(type) || type == null) {
            type = "3";
            this.findViewById(R.id.headview).setVisibility(View.GONE);
        }

        TextView headtitle = (TextView) this.findViewById(R.id.headtitle);
        headtitle.setText(title);
        headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        Button exist = (Button) this.findViewById(R.id.headexist);
        ImageView back = (ImageView) this.findViewById(R.id.headback);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing hasInit first stops the poller from starting another request while the
                // activity finishes.
                hasInit = false;
                finish();
            }
        });

        waitingLL = (LinearLayout) this.findViewById(R.id.waitingLayout);
        refreshTV = (TextView) this.findViewById(R.id.waitingFailText);
        waitingPB = (ProgressBar) this.findViewById(R.id.statusWaiting);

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
        // Load-more stays off until a reply fills a whole page (see addMoreListViewValues).
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);

        // The first load is asynchronous; the poller started below idles until its callback sets
        // hasInit.
        queryDataFirstTime();

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!finish) {
                    // While newBackMsgGet is true the loop spins without sleeping until the UI
                    // runnable resets the flag.
                    if (!newBackMsgGet) {
                        if (newMsgTime != null && hasInit) {
                            long fromTime = 0;
                            // With an empty list, fromTime stays 0, so the poll fetches a first
                            // page, which is appended because requestFrom is not negative.
                            if (msgList.size() > 0) {
                                try {
                                    fromTime = msgList.get(0).getLong("time");
                                    // a negative "last" asks the server for messages newer than that time
                                    fromTime = 0l - fromTime;

                                    // The comparison is in whole seconds, e.g. newest time 5400
                                    // gives fromTime -5400; newMsgTime 5900 gives 5 <= 5 and
                                    // sleeps, while 6100 gives 6 > 5 and requests.
                                    if ((newMsgTime / 1000) <= -(fromTime / 1000)) {
                                        Thread.sleep(1000);
                                        continue;
                                    }
                                } catch (Exception e) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (Exception e1) {

                                    }
                                    continue;
                                }
                            }

                            Map<String, String> paramsMap = app
                                    .getJsonTokenMap(MsgReceiveInfoActivity.this);
                            paramsMap.put("s", "moreRecMsg");
                            paramsMap.put("last", String.valueOf(fromTime));
                            paramsMap.put("type", type);
                            paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
                            // Captured so the UI runnable can choose prepend or append by the sign
                            // of the value actually sent.
                            final long requestFrom = fromTime;
                            // This blocking call runs on the polling thread, not the UI thread.
                            final JSONObject result = new GKHttp(
                                    MsgReceiveInfoActivity.this)
                                    .postReJSONObject("https://www.parent-portal.example/app/parent/parent.app", paramsMap);

                            if (result != null) {
                                if (HttpReturnJsonUtil.isSuccess(result)) {
                                    newBackMsgGet = true;
                                    MsgReceiveInfoActivity.this
                                            .runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        JSONArray msgs = result
                                                                .getJSONArray("msgs");

                                                        Log.i("mListView-1",
                                                                msgs.length() + "");

                                                        // An empty reply clears newMsgTime, which stops
                                                        // polling until a new value is set.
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
                                                    // Reset even when parsing fails, because exceptions
                                                    // above are swallowed; otherwise the loop would
                                                    // never request again.
                                                    newBackMsgGet = false;
                                                }
                                            });
                                } else if (HttpReturnJsonUtil.getErrorCode(result) == 1) {
                                    // Error code 1 also stops polling.
                                    newMsgTime = null;
                                }
                            }
                            // Failures wait a second before the next pass; after a success the
                            // loop goes straight on and is held back by newBackMsgGet or the time
                            // check.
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
                        // finish is checked after a pass, so the thread can make one more request
                        // after onDestroy.
                        if (finish) {
                            return;
                        }
                    }
                }
            }
        });
        thread.start();
    }

    @Override
    public void onRefresh() {
        // Pull-down asks for messages newer than the first entry, using the negated time; on an
        // empty list it asks for a first page with 0.
        long fromTime = 0;
        if (msgList.size() > 0) {
            try {
                fromTime = msgList.get(0).getLong("time");
                fromTime = 0l - fromTime;
            } catch (Exception e) {
            }
        }
        queryData(fromTime);
    }

    @Override
    public void onLoadMore() {
        // Load-more passes the oldest entry's time unnegated, so the reply is appended; on an
        // empty list 0 is sent.
        long fromTime = 0;
        int size = msgList.size();
        if (size > 0) {
            try {
                fromTime = msgList.get(size - 1).getLong("time");
            } catch (Exception e) {
            }
        }

        queryData(fromTime);
    }

    /**
     * Each reply entry newer than the current first entry is inserted at index 0, so later entries
     * end up above earlier ones. Only when the array's last entry passes the filter are the read
     * time and main-screen notice updated, using that entry. Example: first entry 100 and reply
     * times [150, 90, 200] insert 150, skip 90, then insert 200 and update with 200. If the last
     * entry were skipped, nothing would be updated. An empty list gives 0, so every positive time
     * is accepted.
     */
    protected synchronized void addNewListViewValues(JSONArray msgs)
            throws JSONException {
        long localFirstTime = 0;

        if (msgList.size() > 0) {
            localFirstTime = msgList.get(0).getLong("time");
        }
        Log.i("mListView", msgs.length() + "");

        if (msgs.length() > 0) {
            int count = msgs.length();

            for (int i = 0; i < count; i++) {
                JSONObject jo = msgs.getJSONObject(i);
                String msgtype = jo.getString("msgtype");

                long time = jo.getLong("time");
                if (localFirstTime < time) {
                    msgList.add(0, jo);
                    if (i + 1 == count) {
                        updateReadTime(msgtype, time);

                        // A non-numeric msgtype throws here, after the entry has been inserted but
                        // before the adapter is notified.
                        ABDApplication.maipuMainActivity.newMsgNotice(app.getStudentId(this), Integer.parseInt(msgtype));
                    }
                }
            }
            adapter.notifyDataSetChanged();
        } else {
            // An empty reply shows the empty-list view instead of changing the list.
            Log.i("mListView", "进来了---");

            TextView myEmpty = (TextView) this
                    .findViewById(R.id.collector_listview_empty);
            mListView.setEmptyView(myEmpty);
        }
    }

    /**
     * Appends the reply in its own order and enables load-more only for a full page, e.g. 7
     * entries disable it and 10 enable it.
     */
    protected synchronized void addMoreListViewValues(JSONArray msgs)
            throws JSONException {
        if (msgs.length() < ONE_PAGE_COUNT) {
            mListView.setPullLoadEnable(false);
        } else {
            mListView.setPullLoadEnable(true);
        }

        Log.i("mListView-2", msgs.length() + "");

        if (msgs.length() > 0) {
            int count = msgs.length();
            for (int i = 0; i < count; i++) {
                JSONObject jo = msgs.getJSONObject(i);
                msgList.add(jo);
            }
            adapter.notifyDataSetChanged();
        } else {
            TextView myEmpty = (TextView) this
                    .findViewById(R.id.collector_listview_empty);
            mListView.setEmptyView(myEmpty);
        }
    }

    /**
     * Removes only the first entry with that msgid; the loop stops right after removal, so the
     * shifted indexes are never read. It shares the instance lock with the add methods.
     */
    public synchronized void removeListViewValue(String msgid)
            throws JSONException {
        int count = msgList.size();
        for (int i = 0; i < count; i++) {
            if (msgid.equals(msgList.get(i).getString("msgid"))) {
                msgList.remove(i);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Marks the first entry with that msgid as read (isread 1) and refreshes rows so its icon
     * switches.
     */
    public void msgRead(String msgid) throws JSONException {
        int count = msgList.size();
        for (int i = 0; i < count; i++) {
            if (msgid.equals(msgList.get(i).getString("msgid"))) {
                msgList.get(i).put("isread", 1);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Ends both refresh and load-more animations and stamps the refresh time; every list callback
     * calls it, whether the request succeeded or failed.
     */
    protected void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime(DateUtil.formatTimestampToStr1(new Timestamp(
                System.currentTimeMillis())));
    }

    /**
     * Loads page one with "last" 0 behind the waiting spinner. On success it clears msgList before
     * adding, so a retry does not duplicate entries. Failure shows the retry text, prefixed with
     * the server's message when the error code is 1.
     */
    private void queryDataFirstTime() {
        this.showWaiting();
        Map<String, String> paramsMap = app
                .getJsonTokenMap(MsgReceiveInfoActivity.this);
        paramsMap.put("s", "moreRecMsg");
        paramsMap.put("last", "0");
        paramsMap.put("type", type);
        paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));

        GKHttp http = new GKHttp(this);
        http.requestReJSONObjectAsync("https://www.parent-portal.example/app/parent/parent.app", false,
                0, paramsMap,
                new GKHttp.AsyncCallBack<JSONObject>() {

                    @Override
                    public void onHttpReturn(JSONObject result) {

                        if (result == null) { // 网络故障
                            refreshTV.setText("点击屏幕　重新加载");
                            showWaitingFail();
                        } else {
                            if (HttpReturnJsonUtil.isSuccess(result)) {
                                msgList.clear();
                                showWaitingSuccess();
                                try {
                                    JSONArray msgs = result.getJSONArray("msgs");

                                    addMoreListViewValues(msgs);

                                    // hasInit is set only after the page is added, so a reply
                                    // without a "msgs" array leaves the poller idle.
                                    hasInit = true;

                                    if (msgs.length() > 0) {
                                        // The read time and main-screen notice use the reply's
                                        // first entry.
                                        long time = msgs.getJSONObject(0).getLong("time");

                                        String msgtype = msgs.getJSONObject(0).getString("msgtype");
                                        updateReadTime(msgtype, time);

                                        ABDApplication.maipuMainActivity.newMsgNotice(app.getStudentId(MsgReceiveInfoActivity.this), Integer.parseInt(msgtype));
                                    }
                                } catch (Exception e) {
                                }
                            } else {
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
     * The sign of fromTime picks append (0 or positive) or prepend (negative); on failure a toast
     * is shown and the list is kept.
     */
    private void queryData(final long fromTime) {

        Map<String, String> paramsMap = app
                .getJsonTokenMap(MsgReceiveInfoActivity.this);
        paramsMap.put("s", "moreRecMsg");
        paramsMap.put("last", String.valueOf(fromTime));
        paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
        paramsMap.put("type", type);

        GKHttp http = new GKHttp(this);
        http.requestReJSONObjectAsync("https://www.parent-portal.example/app/parent/parent.app", false,
                0, paramsMap,
                new GKHttp.AsyncCallBack<JSONObject>() {

                    @Override
                    public void onHttpReturn(JSONObject result) {

                        if (result == null) { // 网络故障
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
                                MsgReceiveInfoActivity.this
                                        .showShortToast(HttpReturnJsonUtil
                                                .getErrorMsg(result));
                            }
                        }

                        onLoad();
                    }

                });
    }

    /**
     * Asks the server to delete one message and removes it locally only on success; no list
     * animation is stopped here.
     */
    private void deleteMsg(final String msgId) {

        Map<String, String> paramsMap = ((ABDApplication) this.getApplication())
                .getJsonTokenMap(MsgReceiveInfoActivity.this);
        paramsMap.put("s", "delRecMsg");
        paramsMap.put("msgid", msgId);

        GKHttp http = new GKHttp(this);
        http.requestReJSONObjectAsync("https://www.parent-portal.example/app/parent/parent.app", false,
                1, paramsMap,
                new GKHttp.AsyncCallBack<JSONObject>() {

                    @Override
                    public void onHttpReturn(JSONObject result) {

                        if (result == null) { // 网络故障
                            showShortToast(R.string.toast_http_fail2);
                        } else {
                            if (HttpReturnJsonUtil.isSuccess(result)) {
                                try {
                                    removeListViewValue(msgId);
                                } catch (Exception e) {
                                }
                            } else {
                                MsgReceiveInfoActivity.this
                                        .showShortToast(HttpReturnJsonUtil
                                                .getErrorMsg(result));
                            }
                        }
                    }

                });
    }

    /*
     * 修改阅读记录表
     */
    private void updateReadTime(String msgtype, long time) {
        // Keeps one read-time row per student and stored type in the local database. msgtype "3"
        // is stored as TYPE_REVIEWS and other values as their numeric value. A new row is inserted
        // with 0 and the time; an existing row is updated only when the time is later, storing
        // time plus 10, e.g. stored 500 and time 800 give 810, while time 400 changes nothing.
        StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(this);

        // parseInt runs before the "3" check, so a non-numeric msgtype throws out of this method.
        int stype = Integer.parseInt(msgtype);
        if (msgtype.equals("3")) {
            stype = StudentNewMsgDB.TYPE_REVIEWS;
        }
        StudentNewMsg studentNewMsg = studentNewMsgDB.select(app.getStudentId(this), stype);

        if (studentNewMsg == null) {
            studentNewMsgDB.insert(app.getStudentId(this), stype,
                    0l, time);
        } else {
            if (time > studentNewMsg.getReadMsgTime()) {
                studentNewMsgDB.updateReadMsgTime(studentNewMsg.getId(),
                        time + 10);
            }
        }
    }

    /**
     * Hides the list and the retry text and shows the spinner in the waiting layout.
     */
    protected void showWaiting() {
        mListView.setVisibility(View.GONE);
        refreshTV.setVisibility(View.GONE);
        waitingPB.setVisibility(View.VISIBLE);
        waitingLL.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the spinner for the clickable retry text.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // 删除msg
        if (RESULT_CODE_DELETE == resultCode) {
            // Only a delete result is handled, removing the entry whose msgid the detail screen
            // returned; other results are ignored.
            String msgid = data.getStringExtra("msgid");

            try {
                removeListViewValue(msgid);
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onDestroy() {
        // The poller sees this after its current pass and exits.
        finish = true;
        if (app.msgReceiveInfoActivity == this) {
            app.msgReceiveInfoActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    /**
     * Renders msgList; getItem returns null and getItemId returns 0, so rows are bound only by
     * position.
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

            LayoutInflater inflater = LayoutInflater
                    .from(MsgReceiveInfoActivity.this);

            // A new row is inflated on each call, and the recycled view passed in is not used.
            final LinearLayout myView = (LinearLayout) inflater.inflate(
                    R.layout.msginfo_item, null);

            // A missing field throws a JSONException that is caught at the end, so the row is
            // returned with only the fields set before it.
            try {
                String name = msg.getString("username");
                final String msgid = msg.getString("msgid");
                final String time = msg.getString("time");
                final String content = msg.getString("content");
                final String teacherid = msg.getString("teacherid");

                TextView nameT = (TextView) myView.findViewById(R.id.name);
                nameT.setText(name);
                final String nameS = name;

                TextView timeT = (TextView) myView.findViewById(R.id.time);
                timeT.setText(msg.getString("timeshow"));

                TextView msgT = (TextView) myView.findViewById(R.id.msg);
                msgT.setText(content);

                int isRead = msg.getInt("isread");
                int msgType = msg.getInt("msgtype");

                // msgtype carries the sender kind in its thousands and the kind of message in the
                // remainder, e.g. 2005 gives sender 2 and kind 5; the sender picks the parent or
                // teacher icon set.
                int realType = msgType % 1000;
                int msgFromType = msgType / 1000;
                int imageRes, imageResU;
                if (msgFromType == StringConstant.MSG_FROM_TYPE_PARENT) {
                    imageRes = StringConstant.getParentMsgInfoIcon(realType);
                    imageResU = StringConstant.getParentMsgInfoIconU(realType);
                } else {
                    imageRes = StringConstant.getTeacherMsgInfoIcon(realType);
                    imageResU = StringConstant.getTeacherMsgInfoIconU(realType);
                }

                final ImageView icon = ((ImageView) myView
                        .findViewById(R.id.icon));

                final int imageResFinal = imageRes;
                // The first icon is shown when isread is 1, the second otherwise.
                icon.setImageResource(isRead == 1 ? imageRes : imageResU);

                // The tag holds the read state at bind time; a click reports that earlier state to
                // the detail screen, then sets the tag to 1.
                myView.setTag(isRead);
                final int msgType1 = msgType;
                final boolean canReply = msg.getBoolean("canreply");
                final boolean canDelete = msg.getBoolean("candelete");
                final String pics = msg.getString("pics");

                myView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Writing isread back into the JSON entry keeps the read icon when the row
                        // is rebound.
                        icon.setImageResource(imageResFinal);

                        try {
                            msg.put("isread", 1);
                        } catch (Exception e) {
                        }

                        Intent i = new Intent();
                        i.putExtra("name", nameS);
                        i.putExtra("msgid", msgid);
                        i.putExtra("time", time);
                        i.putExtra("canreply", canReply);
                        i.putExtra("candelete", canDelete);
                        i.putExtra("content", content);
                        i.putExtra("msgtype", msgType1);
                        int isRead = (Integer) (v.getTag());

                        i.putExtra("isread", isRead);
                        v.setTag(1);

                        i.putExtra("teacherid", teacherid);
                        i.putExtra("pics", pics);
                        i.setClass(MsgReceiveInfoActivity.this,
                                MsgReceiveInfoDetailActivity.class);

                        // The detail screen is started with request code 41, the same value it
                        // returns to signal a deletion.
                        MsgReceiveInfoActivity.this
                                .startActivityForResult(
                                        i,
                                        RESULT_CODE_DELETE);
                    }
                });

                Log.i("canDelete---", canDelete + "---");
                // Only deletable messages get a long-press menu.
                if (canDelete) {
                    myView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // The menu is built once; its callback receives the id given to
                            // show(), so one menu serves every row.
                            if (menu == null) {
                                List<String[]> msgTypeList = new ArrayList<String[]>();
                                msgTypeList.add(new String[]{"1", "删除该信息"});

                                menu = new MsgPressPopMenu(
                                        MsgReceiveInfoActivity.this,
                                        new MsgPressPopMenu.OnDataSelectListener() {
                                            @Override
                                            public void onDataSelect(final String[] selectedData, final String msgId) {
                                                // Option "1" is the only entry and triggers the
                                                // server delete.
                                                if ("1".equals(selectedData[0])) {
                                                    deleteMsg(msgId);
                                                }
                                            }
                                        }, msgTypeList);
                            }

                            menu.show(msgid);

                            return true;
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return myView;
        }
    }
}
