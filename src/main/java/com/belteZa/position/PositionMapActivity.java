/*
 * Shows a tracked device's reported location on an AMap map and lets the user ask the server for a
 * fresh fix. When the map loads, it draws the fix cached in PositionDB, then fetches the server's
 * last fix on a worker thread. A refresh either shows a recent server fix or, for a stale or
 * zero-type one, sends a sendT78 command. It then polls the server once a second until a new fix
 * arrives or 60 seconds pass. The flags dingWeiStart, dingWeiTime, positionState, refreshMarker
 * and lastPositionTime are shared between the UI thread and those worker threads. Each fix that is
 * drawn updates the device's PositionDB row, and newPositionTime drives a thread that rewrites the
 * "time ago" label every minute.
 */
package com.belteZa.position;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviType;
import com.amap.api.navi.INaviInfoCallback;
import com.amap.api.navi.model.AMapNaviLocation;
import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.constant.StringConstant;
import com.belteZa.db.Position;
import com.belteZa.db.PositionDB;
import com.belteZa.util.DateUtil;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.util.ImageUtil;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers itself in onCreate as the map's info-window adapter and map-loaded listener, so the
 * map calls back into getInfoWindow, getInfoContents and onMapLoaded.
 */
public class PositionMapActivity extends WaitDialogActivity implements AMap.OnMapLoadedListener,
        AMap.OnMarkerClickListener, AMap.InfoWindowAdapter {
    /**
     * Target size handed to ImageUtil.getSuitableBitmapAll when the marker icon is built in
     * getBitmapDescriptor.
     */
    public static int HEAD_PIC_WIDTH = 100;
    public static int HEAD_PIC_HEIGHT = 100;
    private AMap aMap;
    private MapView mapView;

    /**
     * Starts a refresh through onRefreshMap. Taps are refused while a locating run is active or
     * within 60 s of the last refresh.
     */
    private Button refreshMap;// 刷新按钮
    private Button mIBzoomIn;
    private Button mIBzoomOut;
    private Button switchingMap;// 切换卫星地图按钮
    private Button locationShare;// 位置共享按钮
    /**
     * At most one marker is kept in this field. The redraw paths remove the previous marker before
     * showIconInMap replaces this reference with a new one.
     */
    private Marker personMarker = null;// 孩子的位置标记物
    private boolean mapLoaded = false;// 地图是否加载完成
    /**
     * Drawn only for fixes whose isgps is 8, centered on the fix with the reported radius in
     * meters. It is removed before any redraw for type 1 or 8.
     */
    private Circle personCircle = null;// 精确度
    private boolean isMapViewDestory = false;
    private boolean hasDefaultZoomInit = false;// 是否已设置默认缩放级别
    /**
     * -1 means no sendT78 request has been acknowledged yet. The polling thread only queries the
     * server while this is set, and it gives up 60 s after this time.
     */
    private long dingWeiTime = -1;// 定位指令发送后记录的时间
    /**
     * Set when a refresh response with coordinates arrives; taps within the next 60 s get the
     * "refresh later" toast. A rejected sendT78 request resets it to -1 so the user can retry at
     * once.
     */
    private long clickRefreshTime = -1;// 点击刷新指令后记录的时间
    private int positionType;
    /**
     * Loop condition of userPositionThread; clearing it makes the polling loop end after its
     * current pass.
     */
    private boolean dingWeiStart = false; //开始定位,定位到超时为断
    private TextView headtitle; //title
    private TextView address_tv;
    /**
     * An empty value means no fix is shown yet, and userTimeThread exits at once if started while
     * empty. A non-empty value must have at least 11 characters, because showIconInMap uses the
     * text from index 11 on as the marker snippet.
     */
    private String newPositionTime = ""; //最新的定位时间
    /**
     * Either "NORMAL" or "SATELLITE"; onSwitchingMap flips it together with the map type.
     */
    private String mapType = "NORMAL";//地图类型
    private String terminalId; // 孩子的腕表id
    /**
     * While it is 0, the refresh button only shows the "positioning" toast. Each path that ends a
     * locating run sets it back to 1.
     */
    private int positionState = 1; // 0定位，1普通
    private int positionRadius;
    private TextView tv_radius;
    private TextView tv_time;
    private boolean timeThreadRun = true;
    private boolean launchPosition = true;
    /**
     * Result code the back button and onBackPressed pass to setResult.
     */
    private int RESULT_CODE_POSITION = 2;
    /**
     * lat and lng hold the last fix drawn. The navigation button stays disabled while either is
     * exactly 0.
     */
    private double lat = 0;
    private double lng = 0;
    /**
     * False while a new locating run has not drawn anything yet, and set true after
     * initPositionMarker draws a fix. While true, later wifi-type (8) results are not redrawn and
     * no success toast is shown. A timeout then ends the run quietly instead of falling back to
     * getPositionForFail.
     */
    private boolean refreshMarker = false;
    private ImageView position_ms;// 定位类型
    private Animation operatingAnim;// 旋转刷新动画
    private ImageView refresh_rotat;
    private RelativeLayout describe_rl;// 定位信息栏
    /**
     * Written by worker threads and read inside UI runnables. Each runnable reads whatever value
     * is current when it runs.
     */
    String timeStr = "";
    /**
     * headPicRes is the drawable chosen from the "headPic" extra. customHeadPic names a cached
     * photo that getBitmapDescriptor prefers when it is non-empty and the file is found.
     */
    private int headPicRes;
    private String customHeadPic;
    private ImageView position_navigation;// 导航
    /**
     * Records when the most recent sendT78 request was issued.
     */
    private long sendT78Time;

    // 定时刷新定位时间的显示
    private Thread userTimeThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // Runs only while timeThreadRun is true and a position time is known. Starting it
            // before newPositionTime is set makes it finish at once, which is why
            // initPositionMarkerForFail starts it only after assigning that field.
            while (timeThreadRun && !"".equals(newPositionTime)) {
                Log.i("进入线程了。。", "newPositionTime---  " + newPositionTime);
                try {
                    if (!"".equals(newPositionTime)) {
                        timeStr = DateUtil.getTimeFormatText(newPositionTime);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_time.setText(timeStr);
                                Log.i("显示时间了time--", timeStr);
                            }
                        });
                        // The label shows relative time, so a one-minute refresh is enough.
                        // onResume recomputes it too, so returning to the screen does not show
                        // stale text.
                        Thread.sleep(60 * 1000);
                    } else if ("".equals(newPositionTime)) {
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                }
                // Checked after the sleep, so the thread may outlive the activity by up to a
                // minute.
                if (isActivityDestroy()) {
                    break;
                }
            }
            Log.i("线程--结束了。。", "userTimeThread---  " + dingWeiTime + "  " + dingWeiStart);
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // terminalId is the key for every PositionDB select and update in this class.
        terminalId = getIntent().getStringExtra("terminalId");
        headPicRes = StringConstant.getStudentMapHeadPic(getIntent().getStringExtra("headPic"));
        // Must be non-null before any marker is drawn, because getBitmapDescriptor calls length()
        // on it.
        customHeadPic = getIntent().getStringExtra("customHeadPic");
        setContentView(R.layout.positionmap_p);
        ImageView headback = (ImageView) findViewById(R.id.headback);
        headback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the result before finishing, then tears down the map view directly instead
                // of waiting for onDestroy.
                Intent data = new Intent();
                setResult(RESULT_CODE_POSITION, data);
                finish();
                isMapViewDestory = true;
                mapView.onDestroy();
            }

        });
        // 定位转轮
        refresh_rotat = (ImageView) findViewById(R.id.refresh_rotat);
        // A linear interpolator keeps the rotating refresh icon spinning at constant speed instead
        // of easing at each cycle.
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        position_navigation = (ImageView) findViewById(R.id.position_navigation);
        describe_rl = (RelativeLayout) findViewById(R.id.describe_rl);
        position_navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both coordinates must be nonzero and the map loaded. A new speech synthesizer is
                // created on every successful tap.
                if (mapLoaded && lat != 0 && lng != 0) {
                    //初始化合成对象
                    mTts = SpeechSynthesizer.createSynthesizer(PositionMapActivity.this, null);
                    //设置发音人
                    mTts.setParameter("voice_name", "xiaoyan");
                    //设置语速
                    mTts.setParameter("speed", "50");
                    //设置音量，范围 0~100
                    mTts.setParameter("volume", "80");
                    //设置引擎类型
                    mTts.setParameter("engine_type", "cloud");

                    // Only the destination is filled in, with empty name and id, and the route is
                    // requested in driving mode.
                    Poi end = new Poi("", new LatLng(lat, lng), "");
                    AmapNaviPage.getInstance().showRouteActivity(PositionMapActivity.this,
                            new AmapNaviParams(null, null, end,
                                    AmapNaviType.DRIVER), new INaviInfoCallback() {
                                @Override
                                public void onInitNaviFailure() {
                                }

                                @Override
                                public void onGetNavigationText(String s) {
                                    // Each navigation prompt text is spoken through the
                                    // synthesizer created for this tap, with mSynListener
                                    // receiving its callbacks.
                                    mTts.startSpeaking(s, mSynListener);
                                }

                                @Override
                                public void onLocationChange(AMapNaviLocation aMapNaviLocation) {
                                }

                                @Override
                                public void onArriveDestination(boolean b) {
                                }

                                @Override
                                public void onStartNavi(int i) {
                                }

                                @Override
                                public void onCalculateRouteSuccess(int[] ints) {
                                }

                                @Override
                                public void onCalculateRouteFailure(int i) {
                                }

                                @Override
                                public void onStopSpeaking() {
                                }
                            });
                } else {
                    showShortToast("位置未成功获取,暂时不能导航！");
                }

            }
        });
        tv_radius = (TextView) findViewById(R.id.radius);
        tv_time = (TextView) findViewById(R.id.time);
        // 初始化按钮
        refreshMap = (Button) findViewById(R.id.refreshMap);
        refreshMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Example: a refresh response arrives at time T; a tap at T+30 s gets the "refresh
                // later" toast, and a tap at T+61 s goes through.
                if (positionState == 0) {
                    showShortToast(R.string.toast_positioning);
                } else if (clickRefreshTime != -1 && (System.currentTimeMillis() - clickRefreshTime < 60 * 1000)) {
                    showShortToast(R.string.toast_refresh_later);
                    Log.i("positionTime=操作频繁--", (System.currentTimeMillis() - clickRefreshTime) + "");
                } else {
                    // onRefreshMap makes a blocking HTTP post, so it runs on a new worker thread
                    // rather than on the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            onRefreshMap();
                        }
                    }).start();
                }

            }
        });
        switchingMap = (Button) findViewById(R.id.switchingMap);
        switchingMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSwitchingMap();
            }
        });
        mIBzoomIn = (Button) findViewById(R.id.mIBzoomIn);
        mIBzoomIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                aMap.animateCamera(CameraUpdateFactory.zoomIn());
            }
        });
        mIBzoomOut = (Button) findViewById(R.id.mIBzoomOut);
        mIBzoomOut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                aMap.animateCamera(CameraUpdateFactory.zoomOut());
            }
        });
        locationShare = (Button) findViewById(R.id.location_share);
        // The share button is shown but only reports that the feature is not available.
        locationShare.setVisibility(View.VISIBLE);
        locationShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showShortToast("暂时没有开通此功能，敬请期待！");
            }
        });
        headtitle = (TextView) findViewById(R.id.headtitle);
        headtitle.setText(R.string.position);
        headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        address_tv = (TextView) findViewById(R.id.address);
        // 初始化地图
        mapView = (MapView) findViewById(R.id.map);
        // MapView needs its onCreate called with the saved state before getMap is used. onResume,
        // onPause, onSaveInstanceState and onDestroy below forward the rest of the lifecycle the
        // same way.
        mapView.onCreate(savedInstanceState);
        init();
        aMap.setInfoWindowAdapter(this);
        aMap.setOnMapLoadedListener(this); // 设置amap加载成功事件监听器
        // Rotation is disabled and the built-in zoom controls are hidden, because the layout's own
        // zoom buttons drive the camera instead.
        aMap.getUiSettings().setRotateGesturesEnabled(false);// 禁止地图旋转
        aMap.getUiSettings().setZoomControlsEnabled(false);// 禁止地图缩小放大按钮显示
        position_ms = (ImageView) findViewById(R.id.ms);
        position_ms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(PositionMapActivity.this, PositionExplainActivity.class);
                // Passes the last reported location type so the explanation screen can match the
                // icon currently shown.
                i.putExtra("isgpsI", isgpsI);
                startActivity(i);
            }

        });
    }

    /**
     * Fetches the map from the view only once; later calls keep the existing instance.
     */
    private void init() {
        if (aMap == null) {
            aMap = mapView.getMap();
        }
    }

    /**
     * A new thread is created and started by every sendT78Gps call.
     */
    private Thread userPositionThread;

    /**
     * 获取定位结果
     */
    private void getUserPosition() {
        // Called about once a second from the polling thread, and only acts once dingWeiTime is
        // set. A fix is drawn only when its positiontime differs from lastPositionTime. Type 1 is
        // always drawn, while type 8 is drawn only before anything was drawn in this run. Type 0
        // is ignored, so polling continues.
        Log.i("dingWeiTime..", dingWeiTime + "");
        // 查看孩子的定位
        Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
        Log.i("getUserPosition", paramsMap.keySet().toString());
        paramsMap.put("s", "userPosition");
        paramsMap.put("needAddr", "1");
        GKHttp gkHttp = new GKHttp(this);
        // Blocking post made on the polling thread; a null result counts as failure.
        JSONObject loginObj = gkHttp.postReJSONObject("https://www.school-app.example/app/parent/parent.app", paramsMap);
        Log.i("设备信息结果.222.", "" + loginObj);
        if (loginObj != null && HttpReturnJsonUtil.isSuccess(loginObj)) {
            if (dingWeiTime != -1) {
                try {

                    String time = loginObj.getString("positiontime");
                    Log.i("positionTime=====", time + "");
                    isgpsI = loginObj.getInt("isgps");
                    Log.i("positionTime====isgpsI=", isgpsI + "");
                    if (isgpsI != 0) {
                        // Skips the same fix on every poll; onRefreshMap primes lastPositionTime
                        // with the stale time so only a newer fix passes.
                        if (!lastPositionTime.equals(time)) {
                            if (isgpsI == 1) {
                                lastPositionTime = time;
                                initPositionMarker(loginObj);
                            } else {
                                if (!refreshMarker && isgpsI == 8) {
                                    lastPositionTime = time;
                                    initPositionMarker(loginObj);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A failed poll ends the run. Clearing dingWeiStart stops the polling loop and resets
            // the spinner and title.
            dingWeiStart = false;
            positionState = 1;
            dingWeiTime = -1;
            Log.i("getUserPosition..", loginObj + "");
            enableDingWeiTool(false);
            showShortToast(R.string.toast_http_fail2);
        }


    }

    /**
     * Created in the navigation button handler and used by the navigation text callback.
     */
    private SpeechSynthesizer mTts;

    /**
     * Parses the fix off the UI thread, then posts two runnables in order. The first updates the
     * address, time, accuracy circle and icon. The second moves the camera, draws the marker, ends
     * the run for a GPS fix and saves the result. Any parse error is swallowed and nothing is
     * drawn.
     */
    private void initPositionMarker(JSONObject loginObj) {
        Log.i("重新定位了。。。", "重新定位了");
        try {
            if (loginObj.has("lat")) {
                Log.i("进来了定位了。。。", "进来了定位了");
                lat = loginObj.getDouble("lat");
                lng = loginObj.getDouble("lng");
                // A (0, 0) pair is treated as "no position" and only shows a toast; lat and lng
                // are left at 0, which keeps navigation disabled.
                if (lat == 0 && lng == 0) {
                    showShortToast(R.string.toast_no_position);
                } else {
                    final String positiontime = loginObj.getString("positiontime");
                    final String address = loginObj.getString("address");
                    isgpsI = loginObj.getInt("isgps");
                    Log.i("isgpsI...", isgpsI + "");
                    final int radius = loginObj.getInt("radius");
                    final LatLng latlng = new LatLng(lat, lng);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A zero location type ends the locating run and reports failure
                            // without touching the map.
                            if (isgpsI == 0) {
                                dingWeiStart = false;
                                positionState = 1;
                                dingWeiTime = -1;
                                timeThreadRun = true;
                                enableDingWeiTool(false);
                                showShortToast(R.string.toast_position_p_fail);

                            } else {
                                Log.i("address...", address + "");
                                Log.i("positiontime...", positiontime + "");
                                // Drops everything up to and including the first "市". If that
                                // character is absent, indexOf gives -1 and substring(0) keeps the
                                // whole address.
                                int index = address.indexOf("市");
                                String txt1 = address.substring(index + 1, address.length());
                                address_tv.setText(txt1);
                                // Feeds the per-minute relative-time thread; timeThreadRun is
                                // re-armed, but the thread is not started here.
                                newPositionTime = positiontime;
                                Log.i("newPositionTime-------", newPositionTime + "");
                                timeThreadRun = true;
                                try {
                                    timeStr = DateUtil.getTimeFormatText(newPositionTime);
                                    Log.i("newPositionTime-------", timeStr + "");
                                    tv_time.setText(timeStr);
                                } catch (Exception e) {

                                }
                                // The old marker is removed here, before the second runnable adds
                                // the new one, so only one marker is on the map.
                                if (personMarker != null) {
                                    personMarker.remove();
                                }
                                //gps定位1(徽章),wifi定位8(精度),
                                if (isgpsI == 1) {
                                    if (personCircle != null) {
                                        personCircle.remove();
                                    }
                                    tv_radius.setVisibility(View.GONE);
                                    position_ms.setImageResource(R.drawable.gps);
                                } else if (isgpsI == 8) {
                                    tv_radius.setVisibility(View.VISIBLE);
                                    tv_radius.setText("精度" + radius + "米");
                                    position_ms.setImageResource(R.drawable.wifi);
                                    if (personMarker != null) {
                                        personMarker.remove();
                                    }
                                    if (personCircle != null) {
                                        personCircle.remove();
                                    }
                                    personCircle = aMap.addCircle(new CircleOptions().center(latlng)
                                            .radius(radius).strokeColor(0xff2EABEB)
                                            .fillColor(0x332EABEB).strokeWidth(2));
                                }
                                describe_rl.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // Posted after the first runnable, so it runs after the old marker and circle
                    // are removed.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (isgpsI == 0) {
                                return;
                            } else {
                                // The first call zooms to 16; later calls keep the user's current
                                // zoom (see getZoom).
                                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, getZoom()));
                                showIconInMap(latlng);
                                Log.i("positionTime=定位类型了。。。", "定位类型--" + isgpsI);
                                // Only a GPS fix (type 1) ends polling. After a wifi fix (type 8),
                                // dingWeiStart stays true, so polling continues until a GPS fix or
                                // the 60 s timeout, although the spinner stops below.
                                if (isgpsI == 1) {
                                    Log.i("positionTime=定位结束了。。。", "定位成功--" + isgpsI);
                                    dingWeiStart = false;
                                    dingWeiTime = -1;

                                }
                                enableDingWeiTool(false);
                                positionState = 1;


                                if (!refreshMarker) {
                                    showShortToast(R.string.toast_position_success);
                                }

                                // Only updates an existing row for this terminal; if select
                                // returns null, the fix is not saved. The saved address is the
                                // trimmed text from address_tv.
                                PositionDB positionDB = new PositionDB(PositionMapActivity.this);
                                Position position = positionDB.select(terminalId);
                                if (position != null) {
                                    positionDB.update(position.getId(), terminalId, address_tv.getText().toString(), newPositionTime, lat + "," + lng, isgpsI + "", radius + "");
                                }
                                // Marks that this run has drawn a fix, which changes how later
                                // wifi results and the timeout are handled.
                                refreshMarker = true;

                            }
                        }
                    });


                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * 显示标记物
     *
     * @param loc
     */
    public void showIconInMap(LatLng loc) {
        // The icon is centered on the fix. The snippet is the time text from index 11 on, and
        // showing the info window right away makes the map call getInfoWindow to render it.
        personMarker = aMap.addMarker(new MarkerOptions().position(loc).anchor(0.5f, 0.5f)
                .snippet(newPositionTime.substring(11, newPositionTime.length()))
                .icon(getBitmapDescriptor()).draggable(true));
        personMarker.showInfoWindow();
    }

    /**
     * Age of the server's fix in milliseconds at refresh time.
     */
    public long timeLong;
    /**
     * Last location type read from the server: 1 draws the gps icon, 8 the wifi icon with an
     * accuracy circle, and 0 is handled as no usable fix.
     */
    private int isgpsI;

    /**
     * Blocking; called on a worker thread from the refresh button. Example: a fix 30 s old with
     * isgps 1 is drawn directly. A fix 90 s old, or any fix with isgps 0, starts a new locating
     * run through sendT78Gps instead.
     */
    public void onRefreshMap() {
        Log.i("positionTime=刷新地图位置....", dingWeiTime + "刷新地图位置");
        // 查看位置信息
        Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
        paramsMap.put("s", "userPosition");
        paramsMap.put("needAddr", "1");
        GKHttp gkHttp = new GKHttp(this);
        final JSONObject loginObj = gkHttp.postReJSONObject("https://www.school-app.example/app/parent/parent.app", paramsMap);
        Log.i("设备信息结果", "" + loginObj);
        if (loginObj == null) {
            // A null response only shows a toast; clickRefreshTime is not set, so the user can tap
            // again immediately.
            showShortToast(R.string.toast_http_fail2);
        } else if (HttpReturnJsonUtil.isSuccess(loginObj)) {
            // A successful response without "lat" does nothing, and the refresh throttle is not
            // started.
            if (loginObj.has("lat")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Starts the 60 s refresh throttle checked in the refresh button
                            // handler.
                            clickRefreshTime = System.currentTimeMillis();
                            String positionTime = loginObj.getString("positiontime");
                            // Priming with the stale fix's time makes getUserPosition ignore that
                            // fix and wait for a newer one.
                            lastPositionTime = positionTime;
                            isgpsI = loginObj.getInt("isgps");

                            Log.i("positionTime=====", positionTime + "");
                            // getDateLongByStr parses the server time to epoch milliseconds; a
                            // parse failure lands in the catch below and nothing else happens.
                            long d = DateUtil.getDateLongByStr(positionTime);
                            timeLong = System.currentTimeMillis() - d;
                            Log.i("positionTime=刷新地图-11", timeLong + "---" + isgpsI);
                            if (timeLong >= 60 * 1000) {
                                Log.i("positionTime=一分钟以前的", timeLong + "");
                                enableDingWeiTool(true);
                                positionState = 0;
                                refreshMarker = false;
                                dingWeiStart = true;
                                // Stays -1 until the sendT78 request is acknowledged, so the new
                                // polling thread idles until then.
                                dingWeiTime = -1;
                                sendT78Gps();// 启动定位


                            } else if (timeLong < 60 * 1000 && isgpsI == 0) {
                                enableDingWeiTool(true);
                                positionState = 0;
                                refreshMarker = false;
                                dingWeiStart = true;
                                dingWeiTime = -1;
                                sendT78Gps();// 启动定位


                            } else {
                                initPositionMarker(loginObj);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

            }
        } else {
            showShortToast(StringConstant.getErrorMsg(HttpReturnJsonUtil
                    .getErrorCode(loginObj)));
        }
    }

    /**
     * 切换地图类型
     */
    public void onSwitchingMap() {
        if (mapType.equals("NORMAL")) {
            mapType = "SATELLITE";
            aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
        } else {
            mapType = "NORMAL";
            aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * Shows the cached fix immediately, then asks the server for its last fix on a worker thread.
     * Navigation is allowed only after this sets mapLoaded.
     */
    @Override
    public void onMapLoaded() {
        Log.i("position--onMapLoaded", "onMapLoaded");
        Log.i("dingWeiTime....", dingWeiTime + "");

        // A missing row (null Position), an empty or malformed "lat,lng" string, or a bad time are
        // all swallowed, and the map simply starts without a marker.
        try { //显示上次定位的位置
            PositionDB positionDB = new PositionDB(PositionMapActivity.this);
            Position position = positionDB.select(terminalId);
            String lastLatLng = position.getLastLatLng();
            if (lastLatLng != null && lastLatLng.length() > 0) {
                String[] ss = lastLatLng.split(",");
                // The stored value uses the "lat,lng" form written by the positionDB.update calls
                // in this class.
                LatLng latlng = new LatLng(Double.valueOf(ss[0]), Double.valueOf(ss[1]));
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, getZoom()));
                newPositionTime = position.getPositionTime();
                showIconInMap(latlng);
            }
        } catch (Exception e) {
        }


        // Set even when no cached fix could be drawn; the navigation button still needs nonzero
        // lat and lng.
        mapLoaded = true;
        // 获取位置
        new Thread(new Runnable() {
            @Override
            public void run() {
                getLastUserPosition();
            }
        }).start();
    }

    /**
     * Starts a locating run, showing the spinner and beginning the time-label thread, before
     * sending the locate command.
     */
    private void position() {
        //启动定位
        dingWeiStart = true;
        positionState = 0;

        enableDingWeiTool(true);

        userTimeThread.start();
        sendT78Gps();// 启动定位
    }

    // 上一次定位时间
    private String lastPositionTime = "";

    /**
     * 获取上一次定位成功的位置
     */
    private void getLastUserPosition() {
        // Runs on the worker thread started by onMapLoaded. A successful fix is drawn with
        // fail=false, so a zero-type result falls back to the cached row without the failure
        // toast.
        Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
        paramsMap.put("s", "userPosition");
        paramsMap.put("needAddr", "1");
        GKHttp gkHttp = new GKHttp(this);
        JSONObject loginObj = gkHttp.postReJSONObject("https://www.school-app.example/app/parent/parent.app", paramsMap);
        if (loginObj == null) {
            showShortToast(R.string.toast_http_fail2);
        } else if (HttpReturnJsonUtil.isSuccess(loginObj)) {
            if (loginObj.has("lat")) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            initPositionMarkerForFail(loginObj, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showShortToast(StringConstant.getErrorMsg(HttpReturnJsonUtil.getErrorCode(loginObj)));
                }
            });
            // A server error leaves the screen idle: no locating run is active and the refresh
            // button is usable again.
            dingWeiStart = false;
            positionState = 1;

        }
    }

    /**
     * 启动定位
     */
    private void sendT78Gps() {
        // Sends the locate command asynchronously, then starts a new polling thread without
        // waiting for the reply. The reply decides whether polling begins: success sets
        // dingWeiTime, and failure clears dingWeiStart so the loop ends.
        sendT78Time = System.currentTimeMillis();
        Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
        paramsMap.put("s", "sendT78");
        paramsMap.put("positionType", "0");
        paramsMap.put("sendType", "1");
        GKHttp gkHttp = new GKHttp(this);
        gkHttp.requestReJSONObjectAsync("https://www.school-app.example/app/parent/parent.app", false, 1, paramsMap,
                new GKHttp.AsyncCallBack<JSONObject>() {
                    @Override
                    public void onHttpReturn(JSONObject result) {
                        if (result == null) {
                            showShortToast(R.string.toast_http_fail2);
                            dingWeiStart = false;
                            positionState = 1;
                            enableDingWeiTool(false);
                        } else if (HttpReturnJsonUtil.isSuccess(result)) {
                            dingWeiTime = System.currentTimeMillis();
                        } else {
                            dingWeiStart = false;
                            positionState = 1;
                            enableDingWeiTool(false);
                            // Clearing the throttle lets the user retry straight away after the
                            // server rejects the command.
                            clickRefreshTime = -1;
                            showShortToast(StringConstant.getErrorMsg(HttpReturnJsonUtil.getErrorCode(result)));
                        }
                    }
                });

        // Loops about once a second. Once the command is acknowledged, it polls getUserPosition
        // until a GPS fix ends the run or 60 s pass. Example: acknowledged at T, the first pass
        // after T+60 s ends the run, and at most about 60 polls are made.
        userPositionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (dingWeiStart) {
                    Log.i("进入线程了。。", "userPositionThread---  " + dingWeiTime);
                    try {
                        // The timeout is measured from the acknowledgement, not from the tap, so a
                        // slow reply to sendT78 extends the total wait.
                        if (dingWeiTime != -1
                                && System.currentTimeMillis() - dingWeiTime > 60 * 1000) {
                            Log.i("线程--定位超时了。。", "userPositionThread---  " + dingWeiTime);
                            // Nothing drawn in this run: report failure and fall back to the
                            // server's latest stored fix. Otherwise a wifi fix is already shown
                            // and the run just ends.
                            if (!refreshMarker) {
                                dingWeiStart = false;
                                dingWeiTime = -1;
                                // 结束定位
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        enableDingWeiTool(false);
                                        positionState = 1;
                                        Log.i("positionTime=定位超时-结束定位", dingWeiTime + "");
                                        showShortToast(R.string.toast_position_p_fail);
                                    }
                                });
                                // Runs on this polling thread itself. The loop has already been
                                // told to stop by clearing dingWeiStart.
                                getPositionForFail();// 获取服务器最新定位数据

                            } else {
                                // This branch runs on the polling thread, but enableDingWeiTool
                                // posts its view changes to the UI thread.
                                dingWeiStart = false;
                                dingWeiTime = -1;
                                // 结束定位
                                enableDingWeiTool(false);
                                positionState = 1;
                                Log.i("positionTime=结束这次定位", dingWeiTime + "");
                            }

                        }
                        // Still true right after a timeout only if nothing reset it; in both
                        // timeout branches dingWeiTime was just set to -1, so no further poll is
                        // made.
                        if (dingWeiTime != -1) {
                            Log.i("线程--定位了。。", "userPositionThread---  " + dingWeiTime);
                            getUserPosition();
                        }
                        // sleep is static, so this pauses the current (polling) thread. An
                        // interrupt is swallowed by the catch below.
                        userPositionThread.sleep(1000);

                    } catch (Exception e) {
                    }
                    // Also ends the loop when the activity is gone, even if dingWeiStart is still
                    // true.
                    if (isActivityDestroy()) {
                        break;
                    }
                }
                Log.i("positionTime=线程--结束了。。", "userPositionThread---  " + dingWeiTime + "  " + dingWeiStart);


            }
        });
        userPositionThread.start();
    }


    /**
     * 定位超时后获取服务器最新定位数据
     */
    private void getPositionForFail() {
        // Called from the polling thread after a timeout. The latest fix is drawn with fail=true,
        // so a zero-type result shows the failure toast before the cached row is drawn.
        userPositionThread.interrupt();
        // 查看位置信息
        Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
        Log.i("getUserPosition", paramsMap.keySet().toString());
        paramsMap.put("s", "userPosition");
        paramsMap.put("needAddr", "1");
        GKHttp gkHttp = new GKHttp(this);
        JSONObject loginObj = gkHttp.postReJSONObject("https://www.school-app.example/app/parent/parent.app", paramsMap);
        Log.i("positionTime=result==", loginObj + "");
        if (loginObj != null && HttpReturnJsonUtil.isSuccess(loginObj)) {
            // fail 为 true 表示定位超时
            initPositionMarkerForFail(loginObj, true);
        } else {
            showShortToast(R.string.toast_http_fail2);
        }

    }

    /**
     * If the server's fix has type 0, it redraws the fix cached in PositionDB (type, radius,
     * address, time and "lat,lng") instead. Otherwise it draws the server fix and saves it. Both
     * paths start userTimeThread once. Parse errors are swallowed, and errors inside the posted
     * runnable are not caught here.
     */
    private void initPositionMarkerForFail(JSONObject loginObj, final boolean fail) {
        try {
            if (loginObj.has("lat")) {
                lat = loginObj.getDouble("lat");
                lng = loginObj.getDouble("lng");
                // A (0, 0) fix only shows a toast; lat and lng stay at 0, which keeps navigation
                // disabled.
                if (lat == 0 && lng == 0) {
                    showShortToast(R.string.toast_no_position);

                } else {
                    final String positiontime = loginObj.getString("positiontime");
                    final String address = loginObj.getString("address");
                    isgpsI = loginObj.getInt("isgps");
                    final int radius = loginObj.getInt("radius");
                    final LatLng latlng = new LatLng(lat, lng);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (personMarker != null) {
                                personMarker.remove();
                            }
                            // Type 0 carries no usable coordinates here, so the screen shows the
                            // last stored fix. With no stored row, nothing is drawn, although the
                            // previous marker has already been removed.
                            if (isgpsI == 0) {
                                Log.i("positionTime-基站定位", "进来了---");
                                if (fail)
                                    showShortToast(R.string.toast_position_p_fail);
                                PositionDB positionDB = new PositionDB(PositionMapActivity.this);
                                Position position = positionDB.select(terminalId);
                                if (position != null) {
                                    // The stored type and radius are strings written as number +
                                    // "", so they parse back to the same ints.
                                    int isgpsI2 = Integer.parseInt(position.getIsGps());
                                    int radius2 = Integer.parseInt(position.getRadius());
                                    String address2 = position.getAddress();
                                    String positionTime2 = position.getPositionTime();
                                    newPositionTime = positionTime2;
                                    String lastLatLng = position.getLastLatLng();
                                    String[] ss = lastLatLng.split(",");
                                    Double lat2 = Double.parseDouble(ss[0]);
                                    Double lng2 = Double.parseDouble(ss[1]);
                                    LatLng latlng2 = new LatLng(lat2, lng2);
                                    // The stored address was saved from address_tv and is already
                                    // trimmed, so it is shown as is.
                                    address_tv.setText(address2);
                                    try {
                                        timeStr = DateUtil.getTimeFormatText(positionTime2);
                                        tv_time.setText(timeStr);
                                    } catch (Exception e) {

                                    }

                                    //gps定位1(徽章),wifi定位8(精度),
                                    if (isgpsI2 == 1) {
                                        if (personCircle != null) {
                                            personCircle.remove();
                                        }
                                        tv_radius.setVisibility(View.GONE);
                                        position_ms.setImageResource(R.drawable.gps);
                                    } else if (isgpsI2 == 8) {
                                        tv_radius.setVisibility(View.VISIBLE);
                                        tv_radius.setText("精度" + radius2 + "米");
                                        position_ms.setImageResource(R.drawable.wifi);
                                        if (personCircle != null) {
                                            personCircle.remove();
                                        }
                                        personCircle = aMap.addCircle(new CircleOptions().center(latlng2)
                                                .radius(radius2).strokeColor(0xff2EABEB)
                                                .fillColor(0x332EABEB).strokeWidth(2));
                                    }
                                    describe_rl.setVisibility(View.VISIBLE);
                                    // A Thread can be started only once, so this check stops a
                                    // second start from throwing IllegalThreadStateException.
                                    if (userTimeThread.getState() == Thread.State.NEW) userTimeThread.start();
                                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng2, getZoom()));
                                    showIconInMap(latlng2);

                                }
                            } else {
                                Log.i("positionTime-wifi、gps定位", "进来了---");
                                // This branch mirrors initPositionMarker's drawing, but does not
                                // end a locating run or show the success toast.
                                newPositionTime = positiontime;
                                int index = address.indexOf("市");
                                String txt1 = address.substring(index + 1, address.length());
                                address_tv.setText(txt1);
                                try {
                                    timeStr = DateUtil.getTimeFormatText(positiontime);
                                    tv_time.setText(timeStr);
                                } catch (Exception e) {

                                }
                                //gps定位1(徽章),wifi定位8(精度),
                                if (isgpsI == 1) {
                                    if (personCircle != null) {
                                        personCircle.remove();
                                    }
                                    tv_radius.setVisibility(View.GONE);
                                    position_ms.setImageResource(R.drawable.gps);
                                } else if (isgpsI == 8) {
                                    tv_radius.setVisibility(View.VISIBLE);
                                    tv_radius.setText("精度" + radius + "米");
                                    position_ms.setImageResource(R.drawable.wifi);
                                    if (personCircle != null) {
                                        personCircle.remove();
                                    }
                                    personCircle = aMap.addCircle(new CircleOptions().center(latlng)
                                            .radius(radius).strokeColor(0xff2EABEB)
                                            .fillColor(0x332EABEB).strokeWidth(2));
                                }
                                describe_rl.setVisibility(View.VISIBLE);
                                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, getZoom()));
                                showIconInMap(latlng);
                                if (userTimeThread.getState() == Thread.State.NEW) userTimeThread.start();

                                // Saved only when a row already exists for this terminal; the
                                // address saved is the trimmed one shown in address_tv.
                                PositionDB positionDB = new PositionDB(PositionMapActivity.this);
                                Position position = positionDB.select(terminalId);
                                if (position != null) {
                                    positionDB.update(position.getId(), terminalId, address_tv.getText().toString(), positiontime, lat + "," + lng, isgpsI + "", radius + "");
                                }

                            }
                        }
                    });

                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * 定位转轮
     */
    private void enableDingWeiTool(final boolean enable) {
        // Posts to the UI thread so any worker thread can call it. true spins the refresh icon and
        // shows the "positioning" title; false stops it and restores the normal title.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (enable) {
                    refresh_rotat.setVisibility(View.VISIBLE);
                    refresh_rotat.startAnimation(operatingAnim);
                    headtitle.setText(R.string.positioning);
                } else {
                    Log.i("enableDingWeiTool", enable + "");
                    refresh_rotat.clearAnimation();
                    refresh_rotat.setVisibility(View.GONE);
                    headtitle.setText(R.string.position);
                }
            }
        });
    }

    /**
     * The first call returns 16 and sets the flag. Every later call returns the camera's current
     * zoom, so redraws do not undo the user's zooming.
     */
    private float getZoom() {
        float zoom;
        if (hasDefaultZoomInit) {
            zoom = aMap.getCameraPosition().zoom;
        } else {
            hasDefaultZoomInit = true;
            zoom = 16.0f;
        }
        return zoom;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        //为时间，取信息的时候重新获取时间
        try {
            // The time thread sleeps a minute between updates, so the label is recomputed here to
            // be current on return.
            if (!"".equals(newPositionTime)) {
                timeStr = DateUtil.getTimeFormatText(newPositionTime);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_time.setText(timeStr);
                    }
                });

            }

        } catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {
        // Forwarded so the map view pauses with the activity.
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Besides setting the result and destroying the map view, it stops the time thread and sets
     * dingWeiTime to -1 so no further polls are made. Any polling loop still running then exits
     * through isActivityDestroy.
     */
    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        setResult(RESULT_CODE_POSITION, data);
        finish();
        isMapViewDestory = true;
        mapView.onDestroy();
        timeThreadRun = false;
        dingWeiTime = -1;
        dingWeiStart = true;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Same teardown as onBackPressed, so the flags are reset even when the activity is
        // destroyed some other way.
        super.onDestroy();
        isMapViewDestory = true;
        timeThreadRun = false;
        dingWeiTime = -1;
        dingWeiStart = true;
        mapView.onDestroy();
    }

    /**
     * Uses the cached custom photo when its name is non-empty and the file is found; otherwise the
     * bundled head drawable. Both are scaled to HEAD_PIC_HEIGHT x HEAD_PIC_WIDTH and passed
     * through getRCB with 35 * 2 = 70 before being wrapped for the marker.
     */
    private BitmapDescriptor getBitmapDescriptor() {
        if (customHeadPic.length() > 0) {
            File customPhoto = ImageUtil.getCache("/belteZa/shp", customHeadPic);
            if (customPhoto != null) {
                Bitmap bm = ImageUtil.getSuitableBitmapAll(customPhoto, HEAD_PIC_HEIGHT, HEAD_PIC_WIDTH, false);
                Bitmap radius = ImageUtil.getRCB(bm, 35 * 2);
                return BitmapDescriptorFactory.fromBitmap(radius);
            }
        }
        Bitmap bm = ImageUtil.getSuitableBitmapAll(BitmapFactory.decodeResource(this.getResources(), headPicRes), HEAD_PIC_HEIGHT, HEAD_PIC_WIDTH, false);
        Bitmap radius = ImageUtil.getRCB(bm, 35 * 2);
        return BitmapDescriptorFactory.fromBitmap(radius);
    }

    /**
     * Inflates and renders the contents layout when the marker has a snippet, and returns null in
     * every case.
     */
    @Override
    public View getInfoContents(Marker marker) {

        String snippet = marker.getSnippet();
        View infoContent = null;
        if (snippet != null) {

            infoContent = getLayoutInflater().inflate(R.layout.custom_info_contents, null);
            render(marker, infoContent);
        }
        return null;
    }

    /**
     * Markers drawn by showIconInMap always have a snippet, so they get the custom window with a
     * close badge. A marker without a snippet gets null.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        View infoWindow = null;
        String snippet = marker.getSnippet();
        if (snippet != null) {
            infoWindow = getLayoutInflater().inflate(R.layout.custom_info_window, null);
            render(marker, infoWindow);
        }
        return infoWindow;
    }


    /**
     * Shows the info window only for markers with a snippet, and returns false so the click is not
     * reported as consumed.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        String snippet = marker.getSnippet();
        if (snippet != null) {
            marker.showInfoWindow();
        }
        return false;
    }

    /**
     * The badge is set to a close icon that hides this marker's window. The snippet is rendered as
     * HTML in black at size 14, and the gpsposition view is hidden.
     */
    public void render(final Marker marker, View view) {
        ImageView imageView = ((ImageView) view.findViewById(R.id.badge));
        imageView.setImageResource(R.drawable.close);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                marker.hideInfoWindow();
            }
        });
        String snippet = marker.getSnippet();
        TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
        TextView gpspositionUi = ((TextView) view.findViewById(R.id.gpsposition));
        if (snippet != null) {
            snippetUi.setTextColor(Color.BLACK);
            snippetUi.setTextSize(14);
            snippetUi.setText(Html.fromHtml(snippet));
            gpspositionUi.setVisibility(View.GONE);
        } else {
            snippetUi.setText("");
        }

    }

    /**
     * Passed to every startSpeaking call during navigation; none of its callbacks does anything,
     * so playback progress and errors are ignored.
     */
    private SynthesizerListener mSynListener = new SynthesizerListener() {
        // 会话结束回调接口，没有错误时error为null
        public void onCompleted(SpeechError error) {
        }

        // 缓冲进度回调
        // percent为缓冲进度0~100，beginPos为缓冲音频在文本中开始位置，endPos表示缓冲音频在
        // 文本中结束位置，info为附加信息。
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
        }

        //开始播放
        public void onSpeakBegin() {
        }

        // 暂停播放
        public void onSpeakPaused() {
        }

        // 播放进度回调
        // percent为播放进度0~100,beginPos为播放音频在文本中开始位置，endPos表示播放音频在文本中结束位置.
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
        }

        // 恢复播放回调接口
        public void onSpeakResumed() {
        }

        // 会话事件回调接口
        public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
        }
    };
}
