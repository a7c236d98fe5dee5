/*
 * Shows one class's attendance for a chosen date in up to three sections: morning, afternoon and
 * evening. Each section lists checked-in students with their times, then the absent ones. onCreate
 * reads the class id, name and date from the intent and calls getWifiTimeSetting, whose reply goes
 * to initWifiView. initWifiView splits the per-weekday ranges into the three sections, shows only
 * the sections whose days include the selected weekday, and queries the morning at once.
 * queryCheckStat posts stDate, edDate and banjiId, and the shared field flag picks which builder
 * (initAmInfoView, initPmInfoView or initNightInfoView) fills the rows from the reply. Tapping a
 * section title sets stDate, edDate and flag from that section's range before querying, and the
 * search button clears the sections and fetches the setting again.
 */
package com.belteZa.teacher.admin.checkinfo;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.constant.StringConstant;
import com.belteZa.teacher.widget.TchSelectDateView;
import com.belteZa.util.DateUtil;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.time.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学校-签到详情
 *
 */
public class TchSchoolCheckInfoDetailActivity extends WaitDialogActivity {
    /**
     * Class id taken from the intent extra "banjiId" and sent with every stats query.
     */
    private String banjiId = null;
    private LinearLayout checkInfoLayout, ll_am, ll_pm, ll_night;
    private TextView banjiTV, amWarnCount, amNormalCount, pmNormalCount, pmWarnCount, nightNormalCount, nightWarnCount;
    private TextView aminfo, pminfo, nightInfo, tv_amtime, tv_pmtime, tv_nighttime;
    private LinearLayout showLayout, waitingLL, ll_aminfo, ll_pminfo, ll_nightInfo;
    private ProgressBar waitingPB;
    private TextView refreshTV;
    private TchSelectDateView dateckTV;
    private DatePickerDialog datePickerDialog;
    private Button searchB;
    /**
     * Date held for the picker, set from the intent date in onCreate and from each choice in the
     * dialog; mMonth is zero-based as in Calendar.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Whether each section applies to the selected date. Only initWifiView sets these; while one
     * is false, a tap on that section's title just shows a toast.
     */
    private boolean queryAm = false, queryPm = false, queryNight = false;
    /**
     * stDate and edDate are the query bounds, built as the label text plus " H:MM:00". timeRange1
     * to timeRange3 hold each section's first configured range as "H:MM-H:MM". flag is "1", "2" or
     * "3" and tells the stats callback which section to rebuild.
     */
    private String stDate, edDate, timeRange1 = "", timeRange2 = "", timeRange3 = "", flag = "1";
    /**
     * Raw "start-end" minute entries for the morning, afternoon and evening sections, one per
     * weekday in list order.
     */
    private List<String> time0, time1, time2;
    /**
     * Value treated as "nothing configured": when the server sends exactly this, initWifiView
     * skips all parsing.
     */
    private String defSetting = "0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0," +
            "0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0";
    /**
     * Weekday labels from index 0 (Sunday) to 6 (Saturday), in the same order in which
     * getWeekDayShowText appends them.
     */
    private String[] WEEK_DAY_TXT;
    private int weekDayIndex;// 0为周日 1-一 ... 6-六
    /**
     * Today's date as formatted by DateUtil.formatDateToStr. The search button compares it with
     * the picked date, and initWifiView compares it with the label text, which decides whether the
     * start-time check applies.
     */
    private String toDay;

    /**
     * Binds views and listeners, then, as its last step, works out the weekday of the intent date
     * and requests the time setting. The click listeners read the section views only when clicked,
     * so those views may be bound after the listeners that use them are created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_schoolcheckinfodetail);
        //头部
        ((TextView) findViewById(R.id.headtitle)).setText("考勤详情");
        ((TextView) findViewById(R.id.headtitle)).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        ImageView headback = (ImageView) findViewById(R.id.headback);
        headback.setVisibility(View.VISIBLE);
        headback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        //提示
        waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
        showLayout = (LinearLayout) findViewById(R.id.showLayout);
        refreshTV = (TextView) findViewById(R.id.waitingFailText);
        waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
        refreshTV.setText("点击屏幕　重新加载");
        // Must be built before any setting reply arrives, because getWeekDayShowText indexes this
        // array.
        WEEK_DAY_TXT = new String[]{getResources().getString(R.string.weekday_wifi_sun),
                getResources().getString(R.string.weekday_wifi_mon),
                getResources().getString(R.string.weekday_wifi_tue),
                getResources().getString(R.string.weekday_wifi_wed),
                getResources().getString(R.string.weekday_wifi_thu),
                getResources().getString(R.string.weekday_wifi_fri),
                getResources().getString(R.string.weekday_wifi_sat)};
        refreshTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-runs the query that failed; stDate, edDate and flag still hold its section.
                queryCheckStat();
            }
        });
        //考勤信息
        checkInfoLayout = (LinearLayout) findViewById(R.id.checkInfoLayout);
        // Three extras are read: banjiId for the queries, banjiName for the header text, and date
        // for the picker label.
        banjiId = getIntent().getStringExtra("banjiId");
        banjiTV = (TextView) findViewById(R.id.banjiTxt);
        banjiTV.setText(getIntent().getStringExtra("banjiName"));
        //日期选择
        dateckTV = (TchSelectDateView) findViewById(R.id.dateck);
        dateckTV.setTextColor(Color.parseColor("#a9a9a9"));
        dateckTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is created once and reused. Each opening resets it to the stored
                // date. A choice only updates mYear, mMonth, mDay and the label; nothing is
                // queried until the search button is pressed.
                if (datePickerDialog == null)
                    datePickerDialog = new DatePickerDialog(TchSchoolCheckInfoDetailActivity.this,
                            new DatePickerDialog.DateTimeChosenListener() {
                                @Override
                                public void onDateTimeChosen(int year, int month, int day, int hour, int minute) {
                                    mYear = year;
                                    mMonth = month;
                                    mDay = day;
                                    // Month is stored zero-based, so one is added, and month and
                                    // day are padded to two digits: mMonth 2 and mDay 5 give the
                                    // suffix "-03-05".
                                    dateckTV.setText(mYear + "-" + (mMonth + 1 < 10 ? "0" + (mMonth + 1) : (mMonth + 1)) + "-" + (mDay < 10 ? "0" + mDay : mDay));
                                }
                            });
                datePickerDialog.updateDateTime(mYear, mMonth, mDay, 4, 5);
                datePickerDialog.show();
            }
        });
        // If the intent date can't be parsed, the calendar keeps the current date for the picker,
        // while the label still shows the raw intent text.
        String dateTxt = getIntent().getStringExtra("date");
        Calendar c = Calendar.getInstance();
        try {
            java.util.Date date = DateUtil.getDateByStr(dateTxt);
            c.setTime(date);
        } catch (Exception e) {
        }
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        dateckTV.setText(dateTxt);
        //查询
        searchB = (Button) findViewById(R.id.search);
        searchB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refuses a picked date later than today. If either date fails to parse, the error
                // is only printed and the search goes on.
                try {
                    java.util.Date t1 = DateUtil.getDateByStr2(toDay);
                    java.util.Date t2 = DateUtil.getDateByStr2(dateckTV.getText().toString());
                    if (t1.before(t2)) {
                        showLongToast("请选择今天以前的时间数据！");
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Resets the sections before fetching the setting again. The lists are emptied,
                // the afternoon and evening lists are hidden, and every tag is set to 0, so the
                // next tap on any title queries instead of collapsing. The morning list stays
                // visible because initWifiView may fill it directly.
                try {
                    ll_aminfo.removeAllViews();
                    ll_pminfo.removeAllViews();
                    ll_pminfo.setVisibility(View.GONE);
                    ll_nightInfo.removeAllViews();
                    ll_nightInfo.setVisibility(View.GONE);
                    pminfo.setTag(0);
                    aminfo.setTag(0);
                    nightInfo.setTag(0);
                    pmNormalCount.setText("");
                    pmWarnCount.setText("");
                    nightNormalCount.setText("");
                    nightWarnCount.setText("");
                    // weekDayIndex is dayForWeek of the picked date minus one. It must be set
                    // before the fetch, because initWifiView matches the configured days against
                    // it.
                    java.util.Date d = DateUtil.getDateByStr(dateckTV.getText().toString());
                    Integer week = DateUtil.dayForWeek(d);
                    weekDayIndex = week - 1;
                    // initWifiView's morning query is routed by flag, so flag goes back to "1"
                    // before the fetch.
                    flag = "1";
                    getWifiTimeSetting();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        //各种考勤信息
        aminfo = (TextView) findViewById(R.id.aminfo);
        amNormalCount = (TextView) findViewById(R.id.amNormalCount);
        amWarnCount = (TextView) findViewById(R.id.amWarnCount);
        tv_amtime = (TextView) findViewById(R.id.tv_amtime);
        // The morning starts at tag 1 (expanded) because initWifiView queries it without a tap;
        // the other sections start at 0 (collapsed).
        aminfo.setTag(1);
        ll_aminfo = (LinearLayout) findViewById(R.id.ll_aminfo);
        ll_am = (LinearLayout) findViewById(R.id.ll_am);
        aminfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!queryAm) {
                    showShortToast("你所选择的时间，不在考勤时间范围内！");
                    return;
                }
                // At tag 0, a tap builds the bounds from timeRange1, queries and expands; at tag 1
                // it only hides the list and keeps the rows. For timeRange1 "8:00-12:00" the
                // bounds are "<date> 8:00:00" and "<date> 12:00:00".
                if ((Integer) aminfo.getTag() == 0) {
                    String[] times = timeRange1.split("-");
                    stDate = dateckTV.getText().toString() + " " + times[0] + ":00";
                    edDate = dateckTV.getText().toString() + " " + times[1] + ":00";
                    flag = "1";
                    queryCheckStat();
                    aminfo.setTag(1);
                    ll_aminfo.setVisibility(View.VISIBLE);
                } else {
                    aminfo.setTag(0);
                    ll_aminfo.setVisibility(View.GONE);
                }

            }
        });
        pminfo = (TextView) findViewById(R.id.pminfo);
        pmNormalCount = (TextView) findViewById(R.id.pmNormalCount);
        pmWarnCount = (TextView) findViewById(R.id.pmWarnCount);
        tv_pmtime = (TextView) findViewById(R.id.tv_pmtime);
        pminfo.setTag(0);
        ll_pminfo = (LinearLayout) findViewById(R.id.ll_pminfo);
        ll_pm = (LinearLayout) findViewById(R.id.ll_pm);
        pminfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!queryPm) {
                    showShortToast("你所选择的时间，不在考勤时间范围内！");
                    return;
                }
                // Same toggle as the morning, using timeRange2 and flag "2".
                if ((Integer) pminfo.getTag() == 0) {
                    String[] times = timeRange2.split("-");
                    stDate = dateckTV.getText().toString() + " " + times[0] + ":00";
                    edDate = dateckTV.getText().toString() + " " + times[1] + ":00";
                    flag = "2";
                    queryCheckStat();
                    pminfo.setTag(1);
                    ll_pminfo.setVisibility(View.VISIBLE);
                } else {
                    pminfo.setTag(0);
                    ll_pminfo.setVisibility(View.GONE);
                }
            }
        });
        nightInfo = (TextView) findViewById(R.id.nightInfo);
        nightNormalCount = (TextView) findViewById(R.id.nightNormalCount);
        nightWarnCount = (TextView) findViewById(R.id.nightWarnCount);
        tv_nighttime = (TextView) findViewById(R.id.tv_nighttime);
        nightInfo.setTag(0);
        ll_nightInfo = (LinearLayout) findViewById(R.id.ll_nightInfo);
        ll_night = (LinearLayout) findViewById(R.id.ll_night);
        nightInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!queryNight) {
                    showShortToast("你所选择的时间，不在考勤时间范围内！");
                    return;
                }
                // Same toggle as the morning, using timeRange3 and flag "3".
                if ((Integer) nightInfo.getTag() == 0) {
                    String date = dateckTV.getText().toString();
                    Log.i("wifi---time3", timeRange3);
                    String[] times = timeRange3.split("-");
                    stDate = date + " " + times[0] + ":00";
                    edDate = date + " " + times[1] + ":00";
                    Log.i("wifi---edDate", edDate);
                    flag = "3";
                    queryCheckStat();
                    nightInfo.setTag(1);
                    ll_nightInfo.setVisibility(View.VISIBLE);
                } else {
                    nightInfo.setTag(0);
                    ll_nightInfo.setVisibility(View.GONE);
                }
            }
        });
        // Records today's text and the intent date's weekday index, then requests the time
        // setting. Any exception here, such as a date that can't be parsed, skips the request, so
        // no section is set up until a search.
        try {
            toDay = DateUtil.formatDateToStr(new java.util.Date());
            java.util.Date d = DateUtil.getDateByStr(dateckTV.getText().toString());
            Integer week = DateUtil.dayForWeek(d);
            weekDayIndex = week - 1;
            getWifiTimeSetting();
        } catch (Exception e) {
        }

    }

    /**
     * Shows the waiting layout, posts the current stDate, edDate and banjiId, and rebuilds one
     * section from the reply. Callers must set stDate, edDate and flag first. The callback reads
     * flag when the reply arrives, not when the request is sent, so if another call changes flag
     * before an earlier reply returns, that earlier reply fills the later call's section.
     */
    private void queryCheckStat() {
        waitingLL.setVisibility(View.VISIBLE);
        showLayout.setVisibility(View.GONE);
        refreshTV.setVisibility(View.GONE);
        waitingPB.setVisibility(View.VISIBLE);
        // Starts from the application's token parameters; s names the server action.
        Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
        paramsMap.put("s", "queryCheckStatCount");
        paramsMap.put("stDate", stDate);
        Log.i("wifi---edDate-2", edDate);
        paramsMap.put("edDate", edDate);
        paramsMap.put("banjiId", banjiId);
        new GKHttp(this).requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app", false, 0, paramsMap
                , new GKHttp.AsyncCallBack<JSONObject>() {

                    @Override
                    public void onHttpReturn(JSONObject result) {
                        Log.i("wifi---result", result + "--");
                        // A null result or a non-success reply both show the retry text. Tapping
                        // it re-runs that query.
                        if (result == null) {
                            Toast.makeText(getApplicationContext(), "查询失败，请重新查询", Toast.LENGTH_SHORT).show();
                            waitingPB.setVisibility(View.GONE);
                            refreshTV.setVisibility(View.VISIBLE);
                        } else if (HttpReturnJsonUtil.isSuccess(result)) {
                            waitingLL.setVisibility(View.GONE);
                            try {
                                // flag chooses the builder: "1" is the morning, "2" the afternoon,
                                // and any other value the evening.
                                if (flag.equals("1")) {
                                    initAmInfoView(result);
                                } else if (flag.equals("2")) {
                                    initPmInfoView(result);
                                } else {
                                    initNightInfoView(result);
                                }
                                showLayout.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                            }

                        } else {
                            Toast.makeText(getApplicationContext(), "查询失败，请重新查询", Toast.LENGTH_SHORT).show();
                            waitingPB.setVisibility(View.GONE);
                            refreshTV.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Rebuilds the morning list from the reply's inStudents and notInStudents arrays. Their
     * lengths go to the two count labels. Names are then laid out four per row: checked-in
     * students first, each with their time in a smaller grey label, then absent students by name
     * only. A missing array or field throws JSONException to the caller.
     */
    private void initAmInfoView(JSONObject result) throws JSONException {
        ll_aminfo.removeAllViews();
        JSONArray inStudents = result.getJSONArray("inStudents");
        JSONArray notInStudents = result.getJSONArray("notInStudents");

        amNormalCount.setText("正常：" + inStudents.length());
        amWarnCount.setText("异常：" + notInStudents.length());
        LinearLayout ll = null;
        int notl = notInStudents.length();
        int inl = inStudents.length();
        if (inl > 0) {

            for (int i = 0; i < inl; i++) {
                JSONObject inStudent = inStudents.getJSONObject(i);
                // A new row starts at every fourth student (i = 0, 4, 8, ...). ll is shared by
                // both loops, but each loop begins at i = 0, so each starts with a fresh row.
                if (i % 4 == 0) {
                    ll = new LinearLayout(this);
                    ll.setGravity(4);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    ll.setMinimumHeight(60);
                }
                TextView tv = new TextView(this);
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                params.setMargins(30, 0, 0, 0);
                tv.setText(inStudent.getString("name"));
                tv.setTextColor(Color.parseColor("#1ba2fe"));
                tv.setTextSize(14);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);

                tv.setLayoutParams(params);
                // Each checked-in student adds two views to the row, the name and then the time in
                // brackets.
                TextView tv_time = new TextView(this);
                tv_time.setText("(" + inStudent.getString("time") + ")");
                tv_time.setTextColor(Color.parseColor("#a9a9a9"));
                tv_time.setTextSize(10);
                ll.addView(tv);
                ll.addView(tv_time);
                // A row is attached when its fourth student is added, or at the last student. With
                // 6 students, the first row is added at i = 3 and the second, holding two, at i =
                // 5; with 4, the single row is added once, at i = 3.
                if (inl >= 4 && (i + 1) % 4 == 0) {
                    ll_aminfo.addView(ll);
                } else if (inl < 4 && (i == inl - 1)) {
                    ll_aminfo.addView(ll);
                } else if (inl >= 4 && i == inl - 1) {
                    ll_aminfo.addView(ll);
                }
            }
        }
        // Absent students follow in the same container with the same row rules, in another colour
        // and without a time.
        if (notl > 0) {

            for (int i = 0; i < notl; i++) {
                JSONObject notInStudent = notInStudents.getJSONObject(i);
                if (i % 4 == 0) {
                    ll = new LinearLayout(this);
                    ll.setGravity(4);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    ll.setTop(40);
                }
                TextView tv = new TextView(this);

                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                params.setMargins(30, 0, 0, 0);
                tv.setText(notInStudent.getString("name"));
                tv.setTextColor(Color.parseColor("#FF5722"));
                tv.setTextSize(14);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                tv.setLayoutParams(params);
                ll.addView(tv);
                // Same attach rule as for the checked-in rows: 5 absent students give a full row
                // at i = 3 and a single-name row at i = 4.
                if (notl >= 4 && (i + 1) % 4 == 0) {
                    ll_aminfo.addView(ll);
                } else if (notl < 4 && (i == notl - 1)) {
                    ll_aminfo.addView(ll);
                } else if (notl >= 4 && i == notl - 1) {
                    ll_aminfo.addView(ll);
                }


            }
        }
    }


    /**
     * Same layout as initAmInfoView, written into the afternoon container and count labels.
     */
    private void initPmInfoView(JSONObject result) throws JSONException {
        ll_pminfo.removeAllViews();
        JSONArray inStudents = result.getJSONArray("inStudents");
        JSONArray notInStudents = result.getJSONArray("notInStudents");
        Log.i("wifi---inStudents", "" + inStudents);
        Log.i("wifi---notInStudents", "" + notInStudents);
        pmNormalCount.setText("正常：" + inStudents.length());
        pmWarnCount.setText("异常：" + notInStudents.length());
        LinearLayout ll = null;
        int notl = notInStudents.length();
        int inl = inStudents.length();
        if (inl > 0) {
            for (int i = 0; i < inl; i++) {
                JSONObject inStudent = inStudents.getJSONObject(i);
                if (i % 4 == 0) {
                    ll = new LinearLayout(this);
                    ll.setGravity(4);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    ll.setMinimumHeight(60);
                }
                TextView tv = new TextView(this);
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                params.setMargins(30, 0, 0, 0);
                tv.setText(inStudent.getString("name"));
                tv.setTextColor(Color.parseColor("#1ba2fe"));
                tv.setTextSize(14);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                tv.setLayoutParams(params);
                TextView tv_time = new TextView(this);
                tv_time.setText("(" + inStudent.getString("time") + ")");
                tv_time.setTextColor(Color.parseColor("#a9a9a9"));
                tv_time.setTextSize(10);
                ll.addView(tv);
                ll.addView(tv_time);
                if (inl >= 4 && (i + 1) % 4 == 0) {
                    ll_pminfo.addView(ll);
                } else if (inl < 4 && (i == inl - 1)) {
                    ll_pminfo.addView(ll);
                } else if (inl >= 4 && i == inl - 1) {
                    ll_pminfo.addView(ll);
                }

            }
        }
        if (notl > 0) {
            for (int i = 0; i < notl; i++) {
                JSONObject notInStudent = notInStudents.getJSONObject(i);
                if (i % 4 == 0) {
                    ll = new LinearLayout(this);
                    ll.setGravity(4);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    ll.setTop(40);
                }

                TextView tv = new TextView(this);
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                params.setMargins(30, 0, 0, 0);
                tv.setText(notInStudent.getString("name"));
                tv.setTextColor(Color.parseColor("#FF5722"));
                tv.setTextSize(14);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                tv.setLayoutParams(params);
                ll.addView(tv);
                if (notl >= 4 && (i + 1) % 4 == 0) {
                    ll_pminfo.addView(ll);
                } else if (notl < 4 && (i == notl - 1)) {
                    ll_pminfo.addView(ll);
                } else if (notl >= 4 && i == notl - 1) {
                    ll_pminfo.addView(ll);
                }
            }
        }

    }

    /**
     * Same layout as initAmInfoView, written into the evening container and count labels.
     */
    private void initNightInfoView(JSONObject result) throws JSONException {
        ll_nightInfo.removeAllViews();
        JSONArray inStudents = result.getJSONArray("inStudents");
        JSONArray notInStudents = result.getJSONArray("notInStudents");

        nightNormalCount.setText("正常：" + inStudents.length());
        nightWarnCount.setText("异常：" + notInStudents.length());
        LinearLayout ll = null;
        int notl = notInStudents.length();
        int inl = inStudents.length();
        if (inl > 0) {


            for (int i = 0; i < inl; i++) {
                JSONObject inStudent = inStudents.getJSONObject(i);
                if (i % 4 == 0) {
                    ll = new LinearLayout(this);
                    ll.setGravity(4);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    ll.setMinimumHeight(60);
                }
                TextView tv = new TextView(this);

                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                params.setMargins(30, 0, 0, 0);
                tv.setText(inStudent.getString("name"));
                tv.setTextColor(Color.parseColor("#1ba2fe"));
                tv.setTextSize(14);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                tv.setLayoutParams(params);
                TextView tv_time = new TextView(this);
                tv_time.setText("(" + inStudent.getString("time") + ")");
                tv_time.setTextColor(Color.parseColor("#a9a9a9"));
                tv_time.setTextSize(10);
                ll.addView(tv);
                ll.addView(tv_time);
                // Attaches a row after its fourth student or at the last student, giving the same
                // rows as the morning builder.
                if (inl >= 4 && (i + 1) % 4 == 0) {
                    ll_nightInfo.addView(ll);
                } else if (i == inl - 1) {
                    ll_nightInfo.addView(ll);
                }

            }
        }
        if (notl > 0) {
            for (int i = 0; i < notl; i++) {
                JSONObject notInStudent = notInStudents.getJSONObject(i);
                if (i % 4 == 0) {
                    ll = new LinearLayout(this);
                    ll.setGravity(4);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    ll.setTop(40);
                }
                TextView tv = new TextView(this);

                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                params.setMargins(30, 0, 0, 0);
                tv.setText(notInStudent.getString("name"));
                tv.setTextColor(Color.parseColor("#FF5722"));
                tv.setTextSize(14);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                tv.setLayoutParams(params);
                ll.addView(tv);
                if (notl >= 4 && (i + 1) % 4 == 0) {
                    ll_nightInfo.addView(ll);
                } else if (notl < 4 && (i == notl - 1)) {
                    ll_nightInfo.addView(ll);
                } else if (notl > 4 && i == notl - 1) {
                    ll_nightInfo.addView(ll);
                }
            }
        }
    }

    /**
     * Requests the attendance time setting with the token map and s set to
     * queryWifiAttenceTimeRange. A null reply or an error reply shows a toast. A success goes to
     * initWifiView, and any exception it throws is dropped.
     */
    private void getWifiTimeSetting() {
        Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
        paramsMap.put("s", "queryWifiAttenceTimeRange");
        new GKHttp(this).requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app", false, 0, paramsMap
                , new GKHttp.AsyncCallBack<JSONObject>() {

                    @Override
                    public void onHttpReturn(JSONObject result) {
                        if (result == null) {
                            showShortToast(R.string.toast_http_fail2);
                        } else if (HttpReturnJsonUtil.isSuccess(result)) {
                            try {
                                Log.i("wifi---result", "" + result);
                                initWifiView(result);
                            } catch (Exception e) {
                            }
                        } else {
                            // The server's error code is turned into a message through
                            // StringConstant.getErrorMsg.
                            showShortToast(StringConstant.getErrorMsg(HttpReturnJsonUtil.getErrorCode(result)));
                        }
                    }
                });
    }

    /**
     * Wifi考勤时间
     *
     * @throws JSONException
     */
    private void initWifiView(JSONObject result) throws JSONException {
        // A missing wifiAttenceTimeRange key throws here, before any section state is reset.
        String setting = result.getString("wifiAttenceTimeRange");
        Log.i("defSetting---", setting);
        // Only the text before the first "##" is used; a value with no "##" is kept whole.
        setting = setting.split("##", -1)[0];
        Log.i("defSetting---", setting);
        // Every section starts hidden and unqueryable, so a weekday that matches no configured day
        // leaves all three hidden.
        queryAm = queryPm = queryNight = false;
        ll_am.setVisibility(View.GONE); ll_pm.setVisibility(View.GONE); ll_night.setVisibility(View.GONE);
        // defSetting is 21 "0-0" entries. When the server returns exactly that, nothing is parsed:
        // timeRange1–3 keep their previous values and no section is shown.
        if (!setting.equals(defSetting)) {
            time0 = new ArrayList<String>();
            time1 = new ArrayList<String>();
            time2 = new ArrayList<String>();
            timeRange1 = "";
            timeRange2 = "";
            timeRange3 = "";
            String[] arrayStr = setting.split(",");
            // entries are interleaved: every third one belongs to the same section
            int tag = 0;
            int section = 1;
            // With 21 entries, the morning takes indices 0, 3, ..., 18, the afternoon 1, 4, ...,
            // 19 and the evening 2, 5, ..., 20, seven each.
            for (int i = 0; i < arrayStr.length; i++) {
                if (section == 1) {
                    time0.add(arrayStr[tag]);
                } else if (section == 2) {
                    time1.add(arrayStr[tag]);
                } else {
                    time2.add(arrayStr[tag]);
                }
                // After index 18 the cursor becomes -2 + 3 = 1 for the afternoon; after 19 it
                // becomes -1 + 3 = 2 for the evening. The loop runs once per entry, so 21 entries
                // fill each list with seven.
                if (tag == 18) {
                    section = 2;
                    tag = -2;
                } else if (tag == 19) {
                    section = 3;
                    tag = -1;
                }
                tag += 3;
            }
            int weekDaySelected1 = 0;
            boolean flag1 = false;
            // List position i is day i (0 = Sunday), as the time setting screen writes it. Its bit
            // is the one getWeekDayShowText reads for that day: Sunday 0x40 (WEEK_DAY_TXT[0]), Monday
            // to Saturday bits 0-5 (WEEK_DAY_TXT[1..6]). Only the first
            // non-empty entry supplies timeRange1, and later days with other ranges are ignored.
            for (int i = 0; i < time0.size(); i++) {
                String time = time0.get(i).trim();
                if (!time.equals("0-0")) {
                    // Each non-empty day sets its bit: Monday and Wednesday entries give 1 + 4 =
                    // 5, and a Sunday entry adds 64. The += casts Math.pow's double result back to
                    // int.
                    weekDaySelected1 += Math.pow(2, i == 0 ? 6 : i - 1);
                    if (!flag1) {
                        // Entries are minutes since midnight: "480-750" gives hours 8 and 12 with
                        // minutes "00" and "30", so timeRange1 becomes "8:00-12:30". Minutes are
                        // padded to two digits, hours are not.
                        String[] range = time.split("-");
                        int range1 = Integer.parseInt(range[0]);
                        int hour = range1 / 60;
                        String m = range1 % 60 + "";
                        int range2 = Integer.parseInt(range[1]);
                        int hour2 = range2 / 60;
                        String m2 = range2 % 60 + "";
                        if (m2.length() == 1) {
                            m2 = "0" + m2;
                        }
                        if (m.length() == 1) {
                            m = "0" + m;
                        }
                        timeRange1 = hour + ":" + m + "-" + hour2 + ":" + m2;
                        flag1 = true;
                    }
                }
            }
            // The section applies when the joined day labels contain the digit weekDayIndex, so
            // the match depends on the text of the weekday resources. On a match, the morning is
            // shown and queried at once with the picked date and timeRange1.
            if (getWeekDayShowText(weekDaySelected1).contains(weekDayIndex + "")) {
                ll_am.setVisibility(View.VISIBLE);
                String[] times = timeRange1.split("-");
                queryAm = true;
                stDate = dateckTV.getText().toString() + " " + times[0] + ":00";
                edDate = dateckTV.getText().toString() + " " + times[1] + ":00";
                queryCheckStat();
            }

            tv_amtime.setText(timeRange1);
            Log.i("wifi---weekDaySelected1", weekDaySelected1 + "");
            Log.i("wifi---getWeekDay1", "" + getWeekDayShowText(weekDaySelected1));
            Log.i("wifi---timeRange1", "" + timeRange1);

            // The afternoon entries are parsed the same way into weekDaySelected2 and timeRange2.
            int weekDaySelected2 = 0;
            boolean flag2 = false;
            for (int i = 0; i < time1.size(); i++) {
                String timeday = time1.get(i).trim();
                if (!timeday.equals("0-0")) {
                    weekDaySelected2 += Math.pow(2, i == 0 ? 6 : i - 1);
                    if (!flag2) {
                        String[] range = timeday.split("-");
                        int range1 = Integer.parseInt(range[0]);
                        int hour = range1 / 60;
                        String m = range1 % 60 + "";
                        int range2 = Integer.parseInt(range[1]);
                        int hour2 = range2 / 60;
                        String m2 = range2 % 60 + "";
                        if (m2.length() == 1) {
                            m2 = "0" + m2;
                        }
                        if (m.length() == 1) {
                            m = "0" + m;
                        }
                        timeRange2 = hour + ":" + m + "-" + hour2 + ":" + m2;
                        flag2 = true;
                    }
                }
            }
            Log.i("wifi---weekDayIndex2", "" + weekDayIndex);
            if (getWeekDayShowText(weekDaySelected2).contains(weekDayIndex + "")) {
                String date = dateckTV.getText().toString();
                // When the picked date is today, the afternoon is offered only once its start time
                // has passed. The current time (formatted by formatDateToStr2, parsed by
                // getDateByStr3) is compared with the label plus the range start, for example
                // "<date> 13:30". If either parse fails, the section stays hidden. Earlier dates
                // are offered without this check. The afternoon is not queried here; it waits for
                // a tap.
                if (toDay.equals(date)) {

                    try {
                        String[] times = timeRange2.split("-");
                        String t = date + " " + times[0];
                        String d = DateUtil.formatDateToStr2(new java.util.Date());
                        java.util.Date t1 = DateUtil.getDateByStr3(d);
                        java.util.Date t2 = DateUtil.getDateByStr3(t);
                        if (t1.before(t2)) {
                            ll_pm.setVisibility(View.GONE);
                            queryPm = false;
                        } else {
                            ll_pm.setVisibility(View.VISIBLE);
                            queryPm = true;
                        }
                    } catch (Exception e) {
                    }
                } else {
                    ll_pm.setVisibility(View.VISIBLE);
                    queryPm = true;
                }

            }
            tv_pmtime.setText(timeRange2);
            // The evening entries are parsed the same way into weekDaySelected3 and timeRange3.
            int weekDaySelected3 = 0;
            boolean flag3 = false;
            for (int i = 0; i < time2.size(); i++) {
                String timeday2 = time2.get(i).trim();
                if (!timeday2.equals("0-0")) {
                    weekDaySelected3 += Math.pow(2, i == 0 ? 6 : i - 1);
                    if (!flag3) {
                        String[] range = timeday2.split("-");
                        int range1 = Integer.parseInt(range[0]);
                        int hour = range1 / 60;
                        String m = range1 % 60 + "";
                        int range2 = Integer.parseInt(range[1]);
                        int hour2 = range2 / 60;
                        String m2 = range2 % 60 + "";
                        if (m2.length() == 1) {
                            m2 = "0" + m2;
                        }
                        if (m.length() == 1) {
                            m = "0" + m;
                        }
                        timeRange3 = hour + ":" + m + "-" + hour2 + ":" + m2;
                        flag3 = true;
                    }
                }
            }
            // Same day match and today-start check as the afternoon, applied to the evening range.
            if (getWeekDayShowText(weekDaySelected3).contains(weekDayIndex + "")) {
                String date = dateckTV.getText().toString();
                if (toDay.equals(date)) {
                    try {
                        String[] times = timeRange3.split("-");
                        String t = date + " " + times[0];
                        String d = DateUtil.formatDateToStr2(new java.util.Date());
                        java.util.Date t1 = DateUtil.getDateByStr3(d);
                        java.util.Date t2 = DateUtil.getDateByStr3(t);
                        if (t1.before(t2)) {
                            ll_night.setVisibility(View.GONE);
                            queryNight = false;
                        } else {
                            ll_night.setVisibility(View.VISIBLE);
                            queryNight = true;
                        }
                    } catch (Exception e) {
                    }

                } else {
                    ll_night.setVisibility(View.VISIBLE);
                    queryNight = true;
                }
            }
            tv_nighttime.setText(timeRange3);
            Log.i("wifi---weekDaySelected3", weekDaySelected3 + "");
            Log.i("wifi---getWeekDay3", "" + getWeekDayShowText(weekDaySelected3));
            Log.i("wifi---timeRange3", "" + timeRange3);
        }
    }

    /**
     * Joins the labels of the set bits with commas: Sunday (0x40) first, then Monday (0x01)
     * through Saturday (0x20). 0x41 gives the Sunday and Monday labels. 0 gives an empty string,
     * which contains no weekday digit, so no section matches it.
     */
    private String getWeekDayShowText(int weekDays) {
        String showText = "";
        if ((weekDays & 0x40) == 0x40) {
            showText = WEEK_DAY_TXT[0];
        }
        if ((weekDays & 0x01) == 0x01) {
            if (showText.length() > 0)
                showText += ",";
            showText = showText + WEEK_DAY_TXT[1];
        }
        if ((weekDays & 0x02) == 0x02) {
            if (showText.length() > 0)
                showText += ",";
            showText = showText + WEEK_DAY_TXT[2];
        }
        if ((weekDays & 0x04) == 0x04) {
            if (showText.length() > 0)
                showText += ",";
            showText = showText + WEEK_DAY_TXT[3];
        }
        if ((weekDays & 0x08) == 0x08) {
            if (showText.length() > 0)
                showText += ",";
            showText = showText + WEEK_DAY_TXT[4];
        }
        if ((weekDays & 0x10) == 0x10) {
            if (showText.length() > 0)
                showText += ",";
            showText = showText + WEEK_DAY_TXT[5];
        }
        if ((weekDays & 0x20) == 0x20) {
            if (showText.length() > 0)
                showText += ",";
            showText = showText + WEEK_DAY_TXT[6];
        }
        return showText;
    }

}
