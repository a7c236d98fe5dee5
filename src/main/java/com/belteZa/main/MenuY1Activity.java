package com.belteZa.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.constant.StringConstant;
import com.belteZa.db.Position;
import com.belteZa.db.PositionDB;
import com.belteZa.db.StudentNewMsg;
import com.belteZa.db.StudentNewMsgDB;
import com.belteZa.db.SyncMsg;
import com.belteZa.db.SyncMsgDB;
import com.belteZa.db.User;
import com.belteZa.db.UserDB;
import com.belteZa.main.morefunction.MoreFunctionY1Activity;
import com.belteZa.main.morefunction.StepActivity;
import com.belteZa.main.personalCenter.HeadSetAndTerminalBindActivity;
import com.belteZa.msginfo.MsgInfoTeaReviewsTabActivity;
import com.belteZa.msginfoqingjia.MsgInfoQingjiaTabActivity;
import com.belteZa.msginfozuoye.MsgInfoZuoyeTabActivity;
import com.belteZa.position.PositionMapY1Activity;
import com.belteZa.position.TrackReplayActivity;
import com.belteZa.util.DateUtil;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.util.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 宝贝 (主菜单)
 *
 */
public class MenuY1Activity extends WaitDialogActivity implements
        View.OnClickListener, GestureDetector.OnGestureListener {
    private ImageView iv_fun_kcb;// 课程表
    private ImageView iv_fun_zy;// 作业
    private ImageView iv_fun_qj;// 请假
    private ImageView iv_fun_ks;// 考试
    private ImageView iv_fun_dp;// 点评
    private ImageView iv_fun_cz;// 成长
    private ImageView iv_fun_fy;// 饭谱
    private ImageView iv_fun_kq;// 考勤
    private ImageView iv_fun_go_where;// 移动轨迹
    private ImageView iv_fun_position;// 位置地图
    private ImageView iv_fun_step;// 计步
    private ImageView iv_fun_more;// 更多

    private ImageView headpic;// 主菜单的头像
    private TextView tv_user_name;// 宝贝姓名
    private TextView tv_status;// 宝贝状态
    private ImageView iv_battery;// 电池电量
    private ImageView iv_signal;// 信号强度
    private LinearLayout setbar;

    public static int RESULT_CODE_FINISH_ZUOYE = 11;// 作业，请假，定位，完成后返回本界面的resultCode
    public static int RESULT_CODE_FINISH_QINGJIA = 12;// 作业，请假，定位，完成后返回本界面的resultCode
    public static int RESULT_CODE_VERIFY_LOGIN = 13;
    public static int RESULT_CODE_FINISH_REVIEWS = 14;// 点评返回
    private static int RESULT_CODE_POSITION = 2;// 定位返回

    private ImageView iv_msg;// 消息（通知）类
    private ImageView iv_alarm_record;// 告警记录
    private ImageView iv_sign_today;// 平安签到

    private ViewFlipper flipper;
    private GestureDetector detector;

    private MaipuMainActivity.MainTabListener mainTabListener;

    private String TAG = "MenuY1Activity";
    public String menuStudentId = "";
    private String menuStudentHeadPic = "";
    private String menuStudentCustomHeadPic = "";
    public String menuTerminalId = "";
    private String menuSv = "";
    private String menuParentsTerminalId = "";
    private float ratio;

    private int mainType;

    private List<Bitmap> flipperBitmapList = new ArrayList<Bitmap>();

    private boolean needGetUserInfo = false;
    private String syncTrackDate = null;
    private int syncTrackCount = 0;

    private String networkTime;// 主菜单的服务器时间

    String timeStr = "";// 显示的联网时间文字

    /**
     * A single Thread object can be started only once. getUserInfo starts it only while its state
     * is NEW, so later server replies just update networkTime and the running loop picks up the
     * new value.
     */
    private Thread userTimeThread = new Thread(new Runnable() {

        @Override
        public void run() {
            // Loops only while networkTime is not "". A null networkTime also passes this test, so
            // the loop keeps running until the activity is destroyed. If networkTime is "", the
            // loop exits at once and the inner one-second branch is never reached from here.
            while (!"".equals(networkTime)) {
                Log.i("进入线程了。。", "networkTime---  " + networkTime);
                try {
                    if (!"".equals(networkTime)) {
                        timeStr = DateUtil.getTimeFormatText(networkTime);// 根据服务器当前和备注时间，显示的服务器更多文字描述
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_status.setText("(联网:" + timeStr + ")");
                                Log.i("显示时间了time--", timeStr);
                            }
                        });
                        // Refreshes the relative "联网" text once a minute. This is a static sleep
                        // on the current thread, which is this worker thread. An interrupt lands
                        // in the empty catch and just starts the next pass early.
                        userTimeThread.sleep(1000 * 60);// 一分钟更新一次
                    } else if ("".equals(networkTime)) {
                        userTimeThread.sleep(1000);// 一秒钟更新一次
                    }
                } catch (Exception e) {
                }

                // This is the only exit while networkTime is non-empty. Without this check the
                // thread would keep running and holding the activity after it is destroyed.
                if (isActivityDestroy()){
                    break;
                }
            }
            Log.i("线程--结束了。。", "userTimeThread---  " + networkTime + "  "
                    + networkTime);
        }
    });

    private boolean isGettingUserInfo = false;// 正在获取用户信息

    private long tipTime = 0;// 更新提示时间
    private boolean needNewMsgTime = true;
    private String schoolCheckDate = null;
    private int syncMsgCount = 0;
    private String syncMsgDate = null;
    private int alarmMsgCount = 0;
    private String alarmMsgDate = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        ABDApplication.menuY1Activity = this;
        mainTabListener = (MaipuMainActivity.MainTabListener) getIntent().getSerializableExtra(
                "listener");

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        float ratio_w = screenWidth / 1080f;
        float ratio_h = screenHeight / 1920f;
        // Scales against a 1080x1920 reference and takes the smaller axis so content fits both
        // ways. For example, 720x1280 gives min(0.667, 0.667) = 0.667. This ratio is passed to the
        // course and exam screens.
        ratio = Math.min(ratio_w, ratio_h);

        headpic = (ImageView) findViewById(R.id.headpic);
        iv_fun_kcb = (ImageView) findViewById(R.id.fun_kcb);
        iv_fun_zy = (ImageView) findViewById(R.id.fun_zy);
        iv_fun_qj = (ImageView) findViewById(R.id.fun_qj);
        iv_fun_ks = (ImageView) findViewById(R.id.fun_ks);
        iv_fun_dp = (ImageView) findViewById(R.id.fun_dp);
        iv_fun_cz = (ImageView) findViewById(R.id.fun_cz);
        iv_fun_fy = (ImageView) findViewById(R.id.fun_fy);
        iv_fun_kq = (ImageView) findViewById(R.id.fun_kq);
        iv_fun_go_where = (ImageView) findViewById(R.id.fun_go_where);
        iv_fun_position = (ImageView) findViewById(R.id.fun_position);
        iv_fun_step = (ImageView) findViewById(R.id.fun_step);
        iv_fun_more = (ImageView) findViewById(R.id.fun_more);

        iv_alarm_record = (ImageView) findViewById(R.id.iv_alarm_record);
        iv_sign_today = (ImageView) findViewById(R.id.iv_sign_today);
        iv_msg = (ImageView) findViewById(R.id.iv_msg);
        tv_user_name = (TextView) findViewById(R.id.user_name);
        tv_status = (TextView) findViewById(R.id.status);
        iv_battery = (ImageView) findViewById(R.id.battery);
        iv_signal = (ImageView) findViewById(R.id.signal);
        setbar = (LinearLayout) findViewById(R.id.setbar);

        // The "menuinfo" extra must be a JSON string. If it is missing or unparsable, initMenu
        // never runs, so the ids stay "" and every gated button shows the disabled toast.
        try {
            JSONObject jsonObject = new JSONObject(getIntent().getStringExtra(
                    "menuinfo"));
            initMenu(jsonObject);
        } catch (Exception e) {
        }

        iv_fun_kcb.setOnClickListener(this);
        iv_fun_zy.setOnClickListener(this);
        iv_fun_qj.setOnClickListener(this);
        iv_fun_ks.setOnClickListener(this);
        iv_fun_dp.setOnClickListener(this);
        iv_fun_cz.setOnClickListener(this);
        iv_fun_fy.setOnClickListener(this);
        iv_fun_kq.setOnClickListener(this);
        iv_fun_go_where.setOnClickListener(this);
        iv_fun_position.setOnClickListener(this);
        iv_fun_step.setOnClickListener(this);
        iv_fun_more.setOnClickListener(this);

        iv_msg.setOnClickListener(this);
        iv_alarm_record.setOnClickListener(this);
        iv_sign_today.setOnClickListener(this);
        tv_user_name.setOnClickListener(this);
        headpic.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent();
        switch (v.getId()) {

            case R.id.headpic:
                // Needs a parent terminal id. The flag tells the next screen whether a student is
                // bound, which is true only when menuStudentId is non-empty.
                if (!"".equals(menuParentsTerminalId)) {
                    i.setClass(MenuY1Activity.this,
                            HeadSetAndTerminalBindActivity.class);
                    i.putExtra("isstudent", !"".equals(menuStudentId));
                    i.putExtra("headPic", menuStudentHeadPic);
                    i.putExtra("customHeadPic", menuStudentCustomHeadPic);
                    startActivityForResult(i, 1);
                }
                break;

            case R.id.user_name:
                if (!"".equals(menuParentsTerminalId)) {
                    // The inner test is always true here because the outer test already requires a
                    // non-empty menuParentsTerminalId.
                    if (!"".equals(menuParentsTerminalId)
                            || !"".equals(menuStudentId)) {
                        mainTabListener.changeSelect();
                    }
                }
                break;

            case R.id.iv_msg:
                if ("".equals(menuParentsTerminalId)) {
                    showShortToast(R.string.pt_disabled);
                } else {
                    if (syncMsgDate != null) {
                        saveSyncMsg(syncMsgCount, syncMsgDate, SyncMsgDB.TYPE_ACT);
                    }
                    setSyncMsgHint(false, SyncMsgDB.TYPE_ACT);// 消息中心消失
                    i.setClass(MenuY1Activity.this, SyncMsgActivity.class);
                    i.putExtra("studentname", tv_user_name.getText());
                    startActivity(i);
                }
                break;

            case R.id.iv_alarm_record:
                if ("".equals(menuParentsTerminalId)) {
                    showShortToast(R.string.pt_disabled);
                } else {
                    // Stores the last server count and date of the alarm records as seen.
                    if (alarmMsgDate != null) {
                        saveSyncMsg(alarmMsgCount, alarmMsgDate,
                                SyncMsgDB.TYPE_ALARM_RECORD);
                    }
                    setSyncMsgHint(false, 2);
                    i.putExtra("studentname", tv_user_name.getText());
                    i.setClass(MenuY1Activity.this, AlarmRecordActivity.class);
                    startActivity(i);
                }
                break;

            case R.id.iv_sign_today:
                if ("".equals(menuParentsTerminalId)) {
                    showShortToast(R.string.pt_disabled);
                } else {
                    i.setClass(MenuY1Activity.this, LoginTimesActivity.class);
                    startActivity(i);
                }
                break;

            case R.id.fun_kcb:
                // Student features check the student id first and then the parent terminal id, so
                // a missing student gives the st_disabled toast even when the terminal is also
                // missing.
                if ("".equals(menuStudentId)) {
                    showShortToast(R.string.st_disabled);
                } else if ("".equals(menuParentsTerminalId)) {
                    showShortToast(R.string.pt_disabled);
                } else {

                    i.setClass(MenuY1Activity.this, CourseInfoActivity.class);
                    i.putExtra("ratio", ratio);
                    startActivity(i);
                }
                break;

            case R.id.fun_zy:

                if ("".equals(menuStudentId)) {
                    showShortToast(R.string.st_disabled);
                } else if ("".equals(menuParentsTerminalId)) {
                    showShortToast(R.string.pt_disabled);
                } else {
                    i.setClass(MenuY1Activity.this,
                            MsgInfoZuoyeTabActivity.class);
                    startActivityForResult(i, 1);
                }
                break;

            case R.id.fun_qj:
                if ("".equals(menuStudentId)) {
                    showShortToast(R.string.st_disabled);
                } else if ("".equals(menuParentsTerminalId)) {
                    showShortToast(R.string.pt_disabled);
                } else {
                    i.setClass(MenuY1Activity.this,
                            MsgInfoQingjiaTabActivity.class);
                    startActivityForResult(i, 1);
                }
                break;

            case R.id.fun_kq:
                if ("".equals(menuStudentId)) {
                    showShortToast(R.string.st_disabled);
                } else if ("".equals(menuParentsTerminalId)) {
                    showShortToast(R.string.pt_disabled);
                } else {
                    // Marks the current check-in date as seen before the icon is reset. A later
                    // tip_kq with the same date then keeps the plain icon. schoolCheckDate is set
                    // only inside tip_kq.
                    if (schoolCheckDate != null) {
                        saveSchoolCheck(schoolCheckDate);
                    }
                    iv_fun_kq.setImageResource(R.drawable.mp_m4_o);
                    i.setClass(MenuY1Activity.this, CheckInfoActivity.class);
                    startActivity(i);
                }
                break;

            case R.id.fun_ks:

                if ("".equals(menuStudentId)) {
                    showShortToast(R.string.st_disabled);
                } else if ("".equals(menuParentsTerminalId)) {
                    showShortToast(R.string.pt_disabled);
                } else {
                    i.setClass(MenuY1Activity.this, ExamInfoActivity.class);
                    i.putExtra("ratio", ratio);
                    startActivity(i);
                }
                break;

            case R.id.fun_dp:

                if ("".equals(menuStudentId)) {
                    showShortToast(R.string.st_disabled);
                } else if ("".equals(menuParentsTerminalId)) {
                    showShortToast(R.string.pt_disabled);
                } else {
                    i.setClass(MenuY1Activity.this,
                            MsgInfoTeaReviewsTabActivity.class);
                    i.putExtra("title", "老师点评");
                    i.putExtra("type", "3");
                    // Request code 14 matches RESULT_CODE_FINISH_REVIEWS. onActivityResult
                    // branches on resultCode only, never on requestCode.
                    startActivityForResult(i, 14);
                }
                break;

            case R.id.fun_cz:
                if ("".equals(menuStudentId)) {
                    showShortToast(R.string.st_disabled);
                } else if ("".equals(menuParentsTerminalId)) {
                    showShortToast(R.string.pt_disabled);
                } else {
                    showShortToast("暂时没有开通此功能，敬请期待！");
                }
                break;

            case R.id.fun_fy:
                if ("".equals(menuStudentId)) {
                    showShortToast(R.string.st_disabled);
                } else if ("".equals(menuParentsTerminalId)) {
                    showShortToast(R.string.pt_disabled);
                } else {
                    showShortToast("暂时没有开通此功能，敬请期待！");
                }
                break;

            case R.id.fun_go_where:
                if ("".equals(menuParentsTerminalId)) {
                    showShortToast(R.string.pt_disabled);
                } else {
                    i.setClass(MenuY1Activity.this, TrackReplayActivity.class);
                    i.putExtra("terminalId", menuTerminalId);
                    // getIsgps is turned into a String with + "" because the extra is read back as
                    // a string.
                    String isGpsS = ((ABDApplication) getApplication())
                            .getIsgps(MenuY1Activity.this)
                            + "";
                    i.putExtra("isgps", isGpsS);
                    i.putExtra("headPic", menuStudentHeadPic);
                    i.putExtra("customHeadPic", menuStudentCustomHeadPic);
                    startActivity(i);
                }
                break;

            case R.id.fun_position:
                if ("".equals(menuParentsTerminalId)) {
                    showShortToast(R.string.pt_disabled);
                } else {
                    // Saving the track count and date first lets a later tip_wzdt subtract that
                    // count and show the plain position icon until newer tracks arrive.
                    if (syncTrackDate != null) {
                        saveSyncMsg(syncTrackCount, syncTrackDate,
                                SyncMsgDB.TYPE_TRACK);
                    }
                    iv_fun_position.setImageResource(R.drawable.mp_m1_m2);
                    i.setClass(MenuY1Activity.this, PositionMapY1Activity.class);
                    i.putExtra("terminalId", menuTerminalId);
                    i.putExtra("headPic", menuStudentHeadPic);
                    i.putExtra("customHeadPic", menuStudentCustomHeadPic);
                    i.putExtra("sv", menuSv);
                    i.putExtra("networkTime", networkTime);// 将最新的时间传递给定位
                    // Request code 2 matches RESULT_CODE_POSITION. A return with that resultCode
                    // triggers a fresh getUserInfo off the UI thread.
                    startActivityForResult(i, 2);
                }
                break;

            case R.id.fun_step:
                if ("".equals(menuParentsTerminalId)) {
                    showShortToast(R.string.pt_disabled);
                } else {
                    i.setClass(MenuY1Activity.this, StepActivity.class);
                    i.putExtra("isstudent", !"".equals(menuStudentId));
                    i.putExtra("terminalId", menuTerminalId);
                    startActivity(i);
                }
                break;

            case R.id.fun_more:
                if ("".equals(menuParentsTerminalId)) {
                    showShortToast(R.string.pt_disabled);
                } else {
                    i.setClass(MenuY1Activity.this, MoreFunctionY1Activity.class);
                    startActivity(i);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Every listed key must be present, because getString and getInt throw JSONException, and
     * onCreate swallows it. A key that fails stops the fields after it from being set. An empty
     * "stidck" or "ptidck" means there is no student or no terminal. Fields: stidck, stheadpicck,
     * stcusheadpicck, ptterminalidck, maintype, sv, ptidck.
     */
    private void initMenu(JSONObject menuinfo) throws JSONException {
        menuStudentId = menuinfo.getString("stidck");
        menuStudentHeadPic = menuinfo.getString("stheadpicck");
        menuStudentCustomHeadPic = menuinfo.getString("stcusheadpicck");
        menuTerminalId = menuinfo.getString("ptterminalidck");
        mainType = menuinfo.getInt("maintype");
        menuSv = menuinfo.getString("sv");
        menuParentsTerminalId = menuinfo.getString("ptidck");
        boolean hasStudent = false;
        boolean hasTerminal = false;
        String bbncTxt = "";
        if (!"".equals(menuStudentId)) {
            hasStudent = true;
            bbncTxt = menuinfo.getString("stnameck");
            // A custom head picture, when set, takes priority over the built-in picture chosen by
            // menuStudentHeadPic.
            if (menuStudentCustomHeadPic.length() > 0) {
                ImageUtil.setStudentHeadPic(headpic, menuStudentCustomHeadPic,
                        ((ABDApplication) getApplication())
                                .getToken_2(MenuY1Activity.this),
                        MenuY1Activity.this, true);
            } else {
                headpic.setImageResource(StringConstant
                        .getStudentMainHeadPic(menuStudentHeadPic));
            }
        }
        if (!"".equals(menuParentsTerminalId)) {
            hasTerminal = true;
            // The display name comes from the student name when there is one, and otherwise from
            // ptimeick.
            if (!hasStudent) {
                bbncTxt = menuinfo.getString("ptimeick");
            }
        }
        // With neither a student nor a terminal, the user's code is masked instead: characters 3
        // to 6 are replaced. For example, "13812345678" becomes "138****5678". substring(3, 7)
        // needs a code of at least 7 characters. replace swaps every place that substring appears,
        // not just positions 3 to 6.
        if (!hasStudent && !hasTerminal) {
            UserDB userDB = new UserDB(this);
            User user = userDB.select();
            String str = user.getCode().substring(3, 7);
            bbncTxt = user.getCode().replace(str, "****");
            needGetUserInfo = false;
        } else {
            needGetUserInfo = true;
        }
        tv_user_name.setText(bbncTxt);
        // Runs the network call off the UI thread. getUserInfo returns early when needGetUserInfo
        // is false.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getUserInfo();
            }
        }).start();
        initflipper(menuinfo);
    }

    /**
     * Blocking HTTP call, so it must not be called on the UI thread. All view updates are posted
     * through runOnUiThread. isGettingUserInfo is a plain field, so two threads may both pass the
     * check before either one sets it.
     */
    public void getUserInfo() {
        if (!needGetUserInfo || isGettingUserInfo) {
            return;
        }

        isGettingUserInfo = true;

        Map<String, String> paramsMap = ((ABDApplication) getApplication())
                .getJsonTokenMap(this);
        paramsMap.put("s", "userInfo");

        long t = System.currentTimeMillis();
        // Asks for track data only when more than 5 minutes (300000 ms) have passed. tipTime is
        // updated only when the reply has track >= 0, so the first call always asks, since tipTime
        // starts at 0.
        if (t - tipTime > 1000 * 60 * 5) {// 5分钟更新一次消息提示情况
            paramsMap.put("needTrack", "1");
            paramsMap.put("isGps",
                    "" + ((ABDApplication) getApplication()).getIsgps(this));
        }
        // needNewMsgTime is cleared after the first reply is handled, so only the first request
        // asks for newmsgtime.
        if (needNewMsgTime) {
            paramsMap.put("needNewMsgTime", "1");
        }
        if (mainType == 2) {
            paramsMap.put("needAllowRequest", "1");
        }
        GKHttp gkHttp = new GKHttp(this);
        JSONObject result = gkHttp
                .postReJSONObject(
                        "https://www.parent-service.example/app/parent/parent.app",
                        paramsMap);
        if (result != null && HttpReturnJsonUtil.isSuccess(result)) {
            // result and t are captured by the UI runnable. isGettingUserInfo is reset below
            // before that runnable runs, so another fetch can start while the UI is still being
            // updated.
            runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("result2---", String.valueOf(result));
                    try {
                        boolean hasStudent = false;
                        String bbncTxt = "";
                        if (result.has("name")) {
                            hasStudent = true;
                            bbncTxt = result.getString("name");
                        }
                        // Battery, signal, position and tip counts are read only when a terminal
                        // is bound. A missing key among them throws and skips everything that
                        // follows, including networkTime and the new-message handling.
                        if (result.has("terminalid")) {
                            if (!hasStudent)
                                bbncTxt = result.getString("imei");
                            // 电量与信号
                            setbar.setVisibility(View.VISIBLE);
                            int battery = result.getInt("battery");
                            // Battery thresholds: <=3650 gives level 0, <=3750 gives 1, <=3850
                            // gives 2, <=4050 gives 3, and anything higher gives 4. For example,
                            // 3800 shows battery_2. Each bound is inclusive at its upper end.
                            if (battery <= 3650) {
                                iv_battery
                                        .setImageDrawable(getResources()
                                                .getDrawable(
                                                        R.drawable.battery_0));
                            } else if (battery > 3650 && battery <= 3750) {
                                iv_battery
                                        .setImageDrawable(getResources()
                                                .getDrawable(
                                                        R.drawable.battery_1));
                            } else if (battery > 3750 && battery <= 3850) {
                                iv_battery
                                        .setImageDrawable(getResources()
                                                .getDrawable(
                                                        R.drawable.battery_2));
                            } else if (battery > 3850 && battery <= 4050) {
                                iv_battery
                                        .setImageDrawable(getResources()
                                                .getDrawable(
                                                        R.drawable.battery_3));
                            } else {
                                iv_battery
                                        .setImageDrawable(getResources()
                                                .getDrawable(
                                                        R.drawable.battery_4));
                            }
                            int signal = result.getInt("signal");
                            Log.i("signal===", signal + "");
                            Log.i("battery===", battery + "");
                            // Signal bands are 5 wide: below 5 gives 0, 5–10 gives 1, up to 15
                            // gives 2, up to 20 gives 3, up to 25 gives 4, and above that gives 5.
                            // For example, 12 shows signal_2.
                            if (signal < 5) {
                                iv_signal.setImageDrawable(getResources()
                                        .getDrawable(R.drawable.signal_0));
                            } else if (signal >= 5 && signal <= 10) {
                                iv_signal.setImageDrawable(getResources()
                                        .getDrawable(R.drawable.signal_1));
                            } else if (signal > 10 && signal <= 15) {
                                iv_signal.setImageDrawable(getResources()
                                        .getDrawable(R.drawable.signal_2));
                            } else if (signal > 15 && signal <= 20) {
                                iv_signal.setImageDrawable(getResources()
                                        .getDrawable(R.drawable.signal_3));
                            } else if (signal > 20 && signal <= 25) {
                                iv_signal.setImageDrawable(getResources()
                                        .getDrawable(R.drawable.signal_4));
                            } else {
                                iv_signal.setImageDrawable(getResources()
                                        .getDrawable(R.drawable.signal_5));
                            }

                            // 电量与信号结束
                            initPosition(result);
                            int act = result.getInt("act");
                            int alarmRecordCount = result
                                    .getInt("alarmRecordCount");
                            int track = result.getInt("track");
                            String date = result.getString("date");
                            // A negative count from the server means the item is absent, so its
                            // badge is left as it is.
                            if (act >= 0) {
                                tip_xxzx(act, date, 1);
                            }
                            if (track >= 0) {
                                tip_wzdt(track, date);
                                // Sets tipTime to the time the request started, not the time the
                                // reply arrived, so the next 5-minute window counts from the
                                // request.
                                tipTime = t;
                            }
                            if (alarmRecordCount >= 0) {
                                tip_xxzx(alarmRecordCount, date, 2);
                            }
                        }
                        // Names of 15 or more characters are replaced by "宝贝". Shorter names never
                        // reach setText here, so the label keeps the text set in initMenu.
                        if (bbncTxt.length() >= 15) {
                            bbncTxt = "宝贝";
                            tv_user_name.setText(bbncTxt);
                        }
                        // 联网时间
                        networkTime = result.getString("networkTime");
                        Log.i("networkTime---", networkTime);
                        String timeStr = DateUtil
                                .getTimeFormatText(networkTime);// 根据服务器当前和备注时间，显示的服务器更多文字描述
                        // Starts the refresh loop only after networkTime has a value, since the
                        // loop would stop at once on "".
                        if (userTimeThread.getState() == Thread.State.NEW) {
                            userTimeThread.start();
                        }
                        tv_status.setText("(联网:" + timeStr + ")");

                        // 新消息通知
                        long newMsgTime = result.getLong("newmsgtime");
                        if (newMsgTime > 0) {
                            // Truncates to whole seconds. For example, 1700000000123 becomes
                            // 1700000000000. This way comparisons with stored times are not thrown
                            // off by milliseconds.
                            newMsgTime = (newMsgTime / 1000) * 1000;// 去除毫秒部分
                            int msgTypeI = result.getInt("newmsgtype");
                            ABDApplication.maipuMainActivity.noticeType = ""
                                    + msgTypeI;
                            // The type is packed as source*1000 + kind. For example, 1002 gives
                            // source 1 and kind 2. A type under 1000 has source 0.
                            int realType = msgTypeI % 1000;
                            int msgFromType = msgTypeI / 1000;// 消息来源
                            StudentNewMsgDB db;
                            StudentNewMsg studentNewMsg;
                            // From a parent source only kind 2 (leave) is handled. From any other
                            // source, kinds 1 (homework) and 3 (reviews) are handled.
                            if (msgFromType == StringConstant.MSG_FROM_TYPE_PARENT) {
                                if (realType == 2) {
                                    db = new StudentNewMsgDB(
                                            MenuY1Activity.this);
                                    studentNewMsg = db.select(menuStudentId,
                                            StudentNewMsgDB.TYPE_QINGJIA);
                                    // Inserts a row with read time 0, or moves the stored time
                                    // forward only. A duplicate or older time leaves the row
                                    // unchanged.
                                    if (studentNewMsg == null) {
                                        db.insert(menuStudentId,
                                                StudentNewMsgDB.TYPE_QINGJIA,
                                                newMsgTime, 0);
                                    } else if (newMsgTime > studentNewMsg
                                            .getNewMsgTime()) {
                                        db.updateNewMsgTime(
                                                studentNewMsg.getId(),
                                                newMsgTime);
                                    }
                                    newMsgNotice(menuStudentId,
                                            StudentNewMsgDB.TYPE_QINGJIA);
                                }
                            } else {
                                if (realType == 1) {
                                    db = new StudentNewMsgDB(
                                            MenuY1Activity.this);
                                    studentNewMsg = db.select(menuStudentId,
                                            StudentNewMsgDB.TYPE_ZUOYE);
                                    if (studentNewMsg == null) {
                                        db.insert(menuStudentId,
                                                StudentNewMsgDB.TYPE_ZUOYE,
                                                newMsgTime, 0);
                                    } else if (newMsgTime > studentNewMsg
                                            .getNewMsgTime()) {
                                        db.updateNewMsgTime(
                                                studentNewMsg.getId(),
                                                newMsgTime);
                                    }
                                    newMsgNotice(menuStudentId,
                                            StudentNewMsgDB.TYPE_ZUOYE);
                                } else if (realType == 3) {
                                    db = new StudentNewMsgDB(
                                            MenuY1Activity.this);
                                    studentNewMsg = db.select(menuStudentId,
                                            StudentNewMsgDB.TYPE_REVIEWS);
                                    if (studentNewMsg == null) {
                                        db.insert(menuStudentId,
                                                StudentNewMsgDB.TYPE_REVIEWS,
                                                newMsgTime, 0);
                                    } else if (newMsgTime > studentNewMsg
                                            .getNewMsgTime()) {
                                        db.updateNewMsgTime(
                                                studentNewMsg.getId(),
                                                newMsgTime);
                                    }
                                    newMsgNotice(menuStudentId,
                                            StudentNewMsgDB.TYPE_REVIEWS);
                                }
                            }
                            // 保存该类消息的最新时间
                            if ((msgTypeI == 6 || msgTypeI == 2
                                    || msgTypeI == 4 || msgTypeI == 7)) {
                                db = new StudentNewMsgDB(MenuY1Activity.this);
                                studentNewMsg = db.select(menuStudentId,
                                        msgTypeI);
                                if (studentNewMsg == null) {
                                    db.insert(menuStudentId,
                                            msgTypeI,
                                            newMsgTime, 0);
                                } else if (newMsgTime > studentNewMsg
                                        .getNewMsgTime()) {
                                    db.updateNewMsgTime(studentNewMsg.getId(),
                                            newMsgTime);
                                }

                                // An initialised message screen only records the newest time.
                                // Otherwise the main activity is asked to show the notice itself.
                                if (ABDApplication.msgReceiveInfoActivity != null
                                        && ABDApplication.msgReceiveInfoActivity
                                                .isHasInit()) {
                                    if (ABDApplication.msgReceiveInfoActivity.newMsgTime == null
                                            || newMsgTime > ABDApplication.msgReceiveInfoActivity.newMsgTime) // 有更新的消息时间时记录下来
                                        ABDApplication.msgReceiveInfoActivity.newMsgTime = newMsgTime;
                                } else if (ABDApplication.maipuMainActivity != null) {
                                    ABDApplication.maipuMainActivity
                                            .newMsgNotice(menuStudentId,
                                                    msgTypeI);
                                }
                            }
                        }
                        needNewMsgTime = false;
                    } catch (Exception e) {
                    }
                }
            });

        }
        isGettingUserInfo = false;
    }

    /**
     * Latitude and longitude of exactly 0,0 mean no fix, and nothing is stored. Any missing key is
     * swallowed by the catch below.
     */
    private void initPosition(JSONObject result) throws JSONException {
        try {
            Double lat = result.getDouble("lat");
            Double lng = result.getDouble("lng");
            if (lat != 0 || lng != 0) {
                int radius = result.getInt("radius");
                String address = result.getString("addr");
                int isgpsI = result.getInt("isGps");// 是否GPS定位
                String positionTime = result.getString("positionTime");
                PositionDB positionDB = new PositionDB(MenuY1Activity.this);
                Position position = positionDB.select(menuTerminalId);
                // A GPS fix always overwrites the stored position. A non-GPS fix is saved only
                // when no position has been stored yet.
                if (isgpsI != 0) {
                    // Keeps the text after the first "市". If there is none, indexOf returns -1 and
                    // substring(0) keeps the whole address.
                    int index = address.indexOf("市");
                    address = address.substring(index + 1, address.length());
                    if (position == null) {
                        positionDB.insert(menuTerminalId, address, positionTime,
                                lat + "," + lng, isgpsI + "", radius + "");
                    } else {
                        positionDB.update(position.getId(), menuTerminalId,
                                address, positionTime, lat + "," + lng,
                                isgpsI + "", radius + "");
                    }
                } else {
                    if (position == null) {// 本地还没有定位记录时才保存
                        address = result.getString("addr");
                        int index = address.indexOf("市");
                        address = address
                                .substring(index + 1, address.length());
                        positionDB.insert(menuTerminalId, address, positionTime,
                                lat + "," + lng, isgpsI + "", radius + "");
                    }
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Records the check-in date as seen for this student with count 0. Any database error is
     * ignored.
     */
    private void saveSchoolCheck(String date) {
        try {
            SyncMsgDB syncMsgDB = new SyncMsgDB(MenuY1Activity.this);
            SyncMsg syncMsg = syncMsgDB.selectStudent(menuStudentId,
                    SyncMsgDB.TYPE_SCHOOL_CHECK);
            if (syncMsg == null) {
                syncMsgDB.insertStudent(menuStudentId, date, 0,
                        SyncMsgDB.TYPE_SCHOOL_CHECK);
            } else {
                syncMsgDB.update(syncMsg.getId(), date, 0,
                        SyncMsgDB.TYPE_SCHOOL_CHECK);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Upserts the seen count and date per parent terminal and type. Later calls to getNewSyncMsg
     * subtract this count.
     */
    private void saveSyncMsg(int count, String date, int type) {
        try {
            SyncMsgDB syncMsgDB = new SyncMsgDB(MenuY1Activity.this);
            SyncMsg syncMsg = syncMsgDB.selectTerminal(menuParentsTerminalId,
                    type);
            if (syncMsg == null) {
                syncMsgDB.insertTerminal(menuParentsTerminalId, date, count,
                        type);
            } else {
                syncMsgDB.update(syncMsg.getId(), date, count, type);
            }
        } catch (Exception e) {
        }
    }

    /**
     * dbDate is null only when the database read failed. An empty incoming date is ignored. A date
     * that differs from the saved one shows the unread check-in icon.
     */
    private void tip_kq(String date) {
        String dbDate = getDbSchoolCheckDate();
        if (dbDate == null || "".equals(date)) {
            return;
        }
        schoolCheckDate = date;
        if (dbDate.equals(date)) {
            if (iv_fun_kq != null) {
                iv_fun_kq.setImageResource(R.drawable.mp_m4_o);
            }
        } else if (iv_fun_kq != null) {
            Log.i("tip_kq-33-", date);
            iv_fun_kq.setImageResource(R.drawable.mp_m4_u_o);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (RESULT_CODE_FINISH_ZUOYE == resultCode) {
            newMsgNotice(menuStudentId, StudentNewMsgDB.TYPE_ZUOYE);
        } else if (RESULT_CODE_FINISH_QINGJIA == resultCode) {
            newMsgNotice(menuStudentId, StudentNewMsgDB.TYPE_QINGJIA);
        } else if (RESULT_CODE_FINISH_REVIEWS == resultCode) {
            newMsgNotice(menuStudentId, StudentNewMsgDB.TYPE_REVIEWS);
        } else if (RESULT_CODE_VERIFY_LOGIN == resultCode) {
            mainTabListener.verifyLogin();
        } else if (RESULT_CODE_POSITION == resultCode) {// 定位地图返回时。。；
            Log.i("进来了-", "定位返回");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getUserInfo();
                }
            }).start();
        }
    }

    public void newMsgNotice(String studentId, final int type) {
        // Ignores notices for a student other than the one shown on this menu.
        if (!menuStudentId.equals(studentId)) {
            return;
        }
        boolean newMsg = false;
        try {
            StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(this);
            StudentNewMsg studentNewMsg = studentNewMsgDB.select(studentId,
                    type);
            // A badge shows when the stored newest time is later than the stored read time. A
            // missing row or a database error clears the badge.
            if (studentNewMsg != null
                    && studentNewMsg.getNewMsgTime() > studentNewMsg
                            .getReadMsgTime()) {
                newMsg = true;
            }
        } catch (Exception e) {
        }
        final boolean newMsgF = newMsg;

        // Can be called from the network thread, so the icon change is posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                if (newMsgF) {
                    if (type == StudentNewMsgDB.TYPE_ZUOYE) {
                        iv_fun_zy.setImageResource(R.drawable.mp_m6_u);
                    } else if (type == StudentNewMsgDB.TYPE_QINGJIA) {
                        iv_fun_qj.setImageResource(R.drawable.mp_m7_u_o);
                    } else if (type == StudentNewMsgDB.TYPE_REVIEWS) {
                        iv_fun_dp.setImageResource(R.drawable.mp_m9_u);
                    }
                } else {
                    if (type == StudentNewMsgDB.TYPE_ZUOYE) {
                        iv_fun_zy.setImageResource(R.drawable.mp_m6);
                    } else if (type == StudentNewMsgDB.TYPE_QINGJIA) {
                        iv_fun_qj.setImageResource(R.drawable.mp_m7);
                    } else if (type == StudentNewMsgDB.TYPE_REVIEWS) {
                        iv_fun_dp.setImageResource(R.drawable.mp_m9);
                    }
                }
            }
        });
    }

    private void tip_wzdt(int count, String date) {

        int c = getNewSyncMsg(count, date, SyncMsgDB.TYPE_TRACK);
        if (c > 0) {
            iv_fun_position.setImageResource(R.drawable.mp_m1_m2_u);
        } else {
            iv_fun_position.setImageResource(R.drawable.mp_m1_m2);
        }
    }

    /**
     * type chooses the header icon and the seen count: 1 is the message center (TYPE_ACT), 2 is the
     * alarm record (TYPE_ALARM_RECORD).
     */
    private void tip_xxzx(int count, String date, int type) {// 消息中心，告警记录
        int c = getNewSyncMsg(count, date, type == 1 ? SyncMsgDB.TYPE_ACT : SyncMsgDB.TYPE_ALARM_RECORD);
        if (c > 0) {
            setSyncMsgHint(true, type);
        } else {
            setSyncMsgHint(false, type);
        }
    }

    /**
     * Ignores pushes for a terminal other than menuTerminalId.
     */
    public void setSyncMsgNew(String terminalId, final int j5Type) {// 消息提醒
        if (!menuTerminalId.equals(terminalId)) {
            return;
        }

        setSyncMsgHint(true, j5Type);
    }

    public void setSyncMsgHint(boolean isShow, int j5Type) {// 设置消息中心图片
        // j5Type 1 swaps the message-centre icon between unread and read, type 2 the alarm icon.
        if (isShow && j5Type == 1) {// 消息中心
            iv_msg.setImageResource(R.drawable.mp_head_m1_u);
        } else if (!isShow && j5Type == 1) { // 消息中心
            iv_msg.setImageResource(R.drawable.mp_head_m1);
        } else if (isShow && j5Type == 2) {// 告警记录
            iv_alarm_record.setImageResource(R.drawable.mp_head_m2_u);
        } else if (!isShow && j5Type == 2) {// 告警记录
            iv_alarm_record.setImageResource(R.drawable.mp_head_m2);
        }
    }

    /**
     * 返回同一日期下除去已保存数量后的新消息数，读取失败时返回0。
     *
     * @param count
     * @param date
     * @return
     */
    private int getNewSyncMsg(int count, String date, int type) {
        SyncMsg syncMsg;
        try {
            SyncMsgDB syncMsgDB = new SyncMsgDB(MenuY1Activity.this);
            syncMsg = syncMsgDB.selectTerminal(menuParentsTerminalId,
                    type);
        } catch (Exception e) {
            count = 0;
            return count;
        }
        // Remembers the latest count and date of each kind, so that opening it can save them as seen.
        if (type == SyncMsgDB.TYPE_ACT) {
            syncMsgCount = count;
            syncMsgDate = date;
        } else if (type == SyncMsgDB.TYPE_ALARM_RECORD) {
            alarmMsgCount = count;
            alarmMsgDate = date;
        } else if (type == SyncMsgDB.TYPE_TRACK) {
            syncTrackCount = count;
            syncTrackDate = date;
        }
        // The saved count is subtracted only when the date matches. For example, server 7 and
        // saved 5 on the same date gives 2 new. A different date returns the full server count.
        if (syncMsg != null && syncMsg.getDate().equals(date)) {
            count = count - syncMsg.getCount();
        }

        return count;
    }

    private String getDbSchoolCheckDate() {
        String d = null;

        try {
            SyncMsgDB syncMsgDB = new SyncMsgDB(MenuY1Activity.this);
            SyncMsg syncMsg = syncMsgDB.selectStudent(menuStudentId,
                    SyncMsgDB.TYPE_SCHOOL_CHECK);
            if (syncMsg == null) {
                d = "";
            } else {
                d = syncMsg.getDate();
            }
        } catch (Exception e) {
        }
        return d;
    }

    /**
     * Parses the "menuinfo" extra again instead of using the menuinfo argument. Any failure leaves
     * the items built so far in the flipper.
     */
    private void initflipper(JSONObject menuinfo) throws JSONException {
        flipper = (ViewFlipper) findViewById(R.id.flipper);
        detector = new GestureDetector(this);
        flipper.setInAnimation(AnimationUtils.loadAnimation(this,
                R.anim.flipper_left_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                R.anim.flipper_left_out));
        LayoutInflater layoutInflater = LayoutInflater.from(this);

        try {
            JSONObject mainInfo = new JSONObject(getIntent().getStringExtra(
                    "menuinfo"));
            final JSONArray jsonArray = mainInfo.getJSONArray("noticepics");
            int l = jsonArray.length();
            for (int i = 0; i < l; i++) {
                final ImageView flipperItem = (ImageView) layoutInflater
                        .inflate(R.layout.flipper_item, null);
                JSONObject noticeObj = jsonArray.getJSONObject(i);
                String fileName = noticeObj.getString("name");
                final String link = noticeObj.getString("link");
                File file = ImageUtil
                        .getCache("/belteZa/np", fileName);
                @SuppressWarnings("unused")
                ImageView iv = new ImageView(this);
                // On a cache miss, the slide is added without an image and filled in when the
                // async download returns. A failed download leaves it blank.
                if (file == null) {
                    GKHttp http = new GKHttp(this);
                    http.requestReFileAsync(noticeObj.getString("url"), 0, "/belteZa/np", fileName,
                            null, new GKHttp.AsyncCallBack<File>() {
                                public void onHttpReturn(File result) {
                                    if (result != null) {
                                        Bitmap bm = BitmapFactory
                                                .decodeFile(result.getPath());
                                        flipperItem.setImageBitmap(bm);
                                        flipperBitmapList.add(bm);
                                    }
                                }
                            });
                } else {
                    Bitmap bm = BitmapFactory.decodeFile(file.getPath());
                    flipperItem.setImageBitmap(bm);
                    flipperBitmapList.add(bm);
                }
                flipper.addView(flipperItem);
                flipperItem.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // A click follows the link only after at least one bitmap has loaded,
                        // counting any slide.
                        if (flipperBitmapList.size() > 0) {
                            Intent intent = new Intent();
                            intent.setData(Uri.parse(link));
                            intent.setAction("android.intent.action.VIEW");
                            startActivity(intent);
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
        // Auto-flipping uses the flipper's default interval. A swipe through onFling changes
        // slides by hand.
        flipper.setAutoStart(true);
    }

    @Override
    public void onBackPressed() {
        // Back presses go to the hosting parent activity. getParent() is null if this activity is
        // not embedded, which would throw here.
        getParent().onBackPressed();
    }

    /**
     * 返回登录Token
     *
     * @return
     */
    @SuppressWarnings("unused")
    private String getToken() {
        return "from=paxy&token="
                + ((ABDApplication) getApplication())
                        .getToken_2(MenuY1Activity.this) + "&ttt="
                + Math.random();
    }

    /**
     * 返回登录Token
     *
     * @return
     */
    @SuppressWarnings("unused")
    private String getTokenHjy() {
        return "from=hjy&token="
                + ((ABDApplication) getApplication())
                        .getToken_2(MenuY1Activity.this) + "&ttt="
                + Math.random();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Refreshes the status text when the screen comes back. The worker thread would
            // otherwise wait up to a minute to do it.
            if (!"".equals(networkTime)) {
                timeStr = DateUtil.getTimeFormatText(networkTime);// 根据服务器当前和备注时间，显示的服务器更多文字描述
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_status.setText("(联网:" + timeStr + ")");
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        boolean result = false;

        // A horizontal drag of more than 200 px counts as a swipe. Right-to-left shows the next
        // slide, and left-to-right shows the previous one with the mirrored animations.
        if (e1.getX() - e2.getX() > 200) {
            flipper.setInAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.flipper_left_in));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.flipper_left_out));
            flipper.showNext();
            result = true;
        } else if (e2.getX() - e1.getX() > 200) {
            flipper.setInAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.flipper_right_in));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.flipper_right_out));
            flipper.showPrevious();
            result = true;
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector != null && detector.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Sends every touch to the detector before normal dispatch, so swipes over child views
        // still reach onFling.
        if (detector != null) {
            detector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onShowPress(MotionEvent arg0) {
    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent arg0) {
    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
            float arg3) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        return false;
    }
}
