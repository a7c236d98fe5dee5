/*
 * Shows a tracked terminal's location on a map, asks the server to have the device report a fresh
 * fix, and polls for the result. When the map loads it draws the position cached in PositionDB,
 * then a worker thread fetches the server's last position through getLastUserPosition and
 * initPositionMarkerForFail. A refresh goes through onRefreshMap, which either reuses a fix under
 * a minute old or calls sendT78Gps; that method starts a polling thread that calls getUserPosition
 * every second until a result arrives or a minute passes, then falls back to getPositionForFail.
 * Results are drawn on the UI thread (marker, an accuracy circle for isgps 8, address and time)
 * and written back to PositionDB. Fields such as dingWeiStart, dingWeiTime, refreshMarker and
 * newPositionTime are shared between the UI thread and these worker threads without locking, and a
 * separate clock thread rewrites the elapsed-time label once a minute.
 */
package com.belteZa.position;

import android.content.Intent;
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
import com.amap.api.maps.model.CameraPosition;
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
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * 定位流程:
 * 1.发送T78请求一次定位 sendT78Gps()，一分钟内不能连续点击刷新。
 * 2.循环请求userPosition定位结果，1秒钟请求一次服务器，超过一分钟没有定位结果则定位失败，从后台取最后的位置。
 * 3.定位成功之后调整地图位置，存储在数据库。
 * 4.定位时间每分钟自动更新，不请求服务器。
 * 5.刷新时定位数据超过一分钟或定位失败则重新发T78，否则直接显示。
 * 6.显示各个类型的标志图标，圆圈的变化。
 */
public class PositionMapY1Activity extends WaitDialogActivity implements AMap.OnMapLoadedListener, AMap.OnMarkerClickListener, AMap.InfoWindowAdapter {

    /**
     * Map controller taken from mapView in init(); every marker, circle and camera call goes
     * through it, so init() has to run after mapView.onCreate.
     */
    private AMap aMap;
    private MapView mapView;
    private String terminalId;//终端id
    private Marker personMarker = null;//用户位置提示图标
    private boolean mapLoaded = false;//地图加载完成
    /**
     * Accuracy circle, drawn only for isgps 8 results; it is removed when an isgps 1 result is
     * drawn and replaced each time a new isgps 8 result arrives.
     */
    private Circle personCircle = null;
    /**
     * Size passed to ImageUtil.getSuitableBitmapAll when getBitmapDescriptor builds the marker
     * head icon; the call takes the height first, then the width.
     */
    public static int HEAD_PIC_WIDTH = 100;
    public static int HEAD_PIC_HEIGHT = 100;
    private boolean isMapViewDestory = false;
    /**
     * False until getZoom is first called, so the first camera move uses zoom 16 and every later
     * move keeps the user's current zoom.
     */
    private boolean hasDefaultZoomInit = false;
    private String headPic = "";
    /**
     * -1 means no accepted T78 request is pending; the sendT78Gps callback sets it when the server
     * accepts the request, and the polling loop only queries the server while it is set.
     */
    private long dingWeiTime = -1;//定位开始的时间，用于控制定位超时
    /**
     * Set when onRefreshMap gets a position back and reset to -1 when the server rejects a
     * request, which lifts the 60 second limit at once.
     */
    private long clickRefreshTime = -1;//刷新定位的时间，用于控制刷新间隔，60秒才能点一次
    /**
     * The polling thread loops while this is true; it is cleared on an isgps 1 success, on timeout
     * and on any request failure.
     */
    private boolean dingWeiStart = false;//是否开始了定位，控制轮询定位
    private Button refreshMap, switchingMap;// 刷新地图控件，切换地图
    /**
     * Position time of the fix currently shown. It feeds the marker snippet, the time label, the
     * clock thread and the DB row, and the clock thread stops at once while it is empty.
     */
    private String newPositionTime = "";
    private String mapType = "NORMAL";
    /**
     * Set to 0 when a device fix is requested; the refresh button refuses clicks while it is 0.
     */
    private int positionState = 1;//定位状态 0.定位中 1.定位完成
    /**
     * Loop condition for userTimeThread; onBackPressed and onDestroy clear it to end that thread.
     */
    private boolean timeThreadRun = true;
    private boolean launchPosition = true;
    /**
     * Result code returned to the caller on back navigation; both back paths send an empty Intent
     * with it.
     */
    private int RESULT_CODE_POSITION = 2;
    /**
     * Coordinates from the last server result. 0,0 is treated as no position, both when drawing
     * and when the navigation button checks whether routing can start.
     */
    private double lat = 0;
    private double lng = 0;
    /**
     * True once a marker has been drawn in the current locating round. It keeps isgps 8 results
     * from replacing each other during polling, limits the success toast to once per round, and
     * decides at the one-minute timeout whether the round failed. onRefreshMap clears it before
     * sending a new T78.
     */
    private boolean refreshMarker = false;//是否更新了位置图标
    private long sendT78Time;
    private ImageView refresh_rotat, position_navigation, position_ms;
    private Animation operatingAnim;
    /**
     * isgpsI holds the isgps field of the latest server result. In this class 1 shows the gps icon
     * with no circle, 8 shows the wifi icon with an accuracy circle, and 0 is handled as a failed
     * fix. The value is also handed to the sharing and explanation screens.
     */
    private int isgpsI, positionRadius, positionType;
    private RelativeLayout describe_rl;
    private int headPicRes;
    private String customHeadPic;
    /**
     * 底部部分显示的视图
     */
    private Button mIBzoomIn, mIBzoomOut, locationShare;
    /**
     * 头部
     */
    private TextView headtitle;
    private TextView address_tv, tv_radius, tv_time;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the terminal id, the head picture choices and networkTime from the launching
        // Intent before building the views.
        terminalId = getIntent().getStringExtra("terminalId");
        // Maps the headPic extra to a drawable id; getBitmapDescriptor uses it whenever no cached
        // custom picture is available.
        headPicRes = StringConstant.getStudentMapHeadPic(getIntent().getStringExtra("headPic"));
        customHeadPic = getIntent().getStringExtra("customHeadPic");
        networkTime = getIntent().getStringExtra("networkTime");
        setContentView(R.layout.positionmap_p);
        ImageView headback = (ImageView) findViewById(R.id.headback);
        headback.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The back arrow sets the same result and tears down the map as
                        // onBackPressed, but leaves timeThreadRun and the polling fields as they
                        // are; onDestroy resets those when the activity goes away.
                        Intent data = new Intent();
                        setResult(RESULT_CODE_POSITION, data);
                        finish();
                        isMapViewDestory = true;
                        mapView.onDestroy();
                    }
                });

        refresh_rotat = (ImageView) findViewById(R.id.refresh_rotat);
        // Rotation animation shown on refresh_rotat while a locating round runs; the linear
        // interpolator keeps the spin at a constant speed.
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        position_navigation = (ImageView) findViewById(R.id.position_navigation);
        describe_rl = (RelativeLayout) findViewById(R.id.describe_rl);
        position_navigation.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Navigation starts only after the map has loaded and a non-zero position
                        // has been received into lat and lng.
                        if (mapLoaded && lat != 0 && lng != 0) {
                            // A new synthesizer is created for each navigation start, and the
                            // route page's spoken guidance is read aloud through it in
                            // onGetNavigationText.
                            mTts = SpeechSynthesizer.createSynthesizer(PositionMapY1Activity.this, null);
                            //设置合成语速
                            mTts.setParameter("voice_name", "xiaoyan");
                            mTts.setParameter("speed", "50");
                            //设置合成音量
                            mTts.setParameter("volume", "80");
                            // 设置云端
                            mTts.setParameter("engine_type", "cloud");
                            // The route runs to the device position for driving, with no start
                            // point passed in the parameters.
                            Poi end = new Poi("", new LatLng(lat, lng), "");
                            AmapNaviPage.getInstance().showRouteActivity(PositionMapY1Activity.this, new AmapNaviParams(null, null, end, AmapNaviType.DRIVER), new INaviInfoCallback() {

                                @Override
                                public void onInitNaviFailure() {
                                }

                                @Override
                                public void onGetNavigationText(String arg0) {
                                    // Each guidance sentence from the navigation page is spoken
                                    // through mTts; mSynListener ignores every event it reports.
                                    mTts.startSpeaking(arg0, mSynListener);
                                }

                                @Override
                                public void onArriveDestination(boolean arg0) {
                                }

                                @Override
                                public void onStartNavi(int arg0) {
                                }

                                @Override
                                public void onCalculateRouteSuccess(int[] arg0) {
                                }

                                @Override
                                public void onCalculateRouteFailure(int arg0) {
                                }

                                @Override
                                public void onStopSpeaking() {
                                }

                                @Override
                                public void onLocationChange(AMapNaviLocation arg0) {
                                }

                            });
                        } else {
                            showShortToast("位置未成功获取,暂时不能导航！");
                        }
                    }
                });

        tv_radius = (TextView) findViewById(R.id.radius);
        tv_time = (TextView) findViewById(R.id.time);
        refreshMap = (Button) findViewById(R.id.refreshMap);
        refreshMap.setVisibility(View.GONE);
        refreshMap.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Refuses the click while a round is in progress, which is what
                        // positionState 0 marks.
                        if (positionState == 0) {
                            showShortToast(R.string.toast_positioning);
                            return;
                        }

                        // Example: a click 45 seconds after the last successful refresh is
                        // refused; after 60 seconds, or once clickRefreshTime is back at -1, it
                        // passes.
                        if (clickRefreshTime != -1 && System.currentTimeMillis() - clickRefreshTime < 60 * 1000) {
                            showShortToast(R.string.toast_refresh_later);
                            Log.i("positionTime=操作频繁--", "" + (System.currentTimeMillis() - clickRefreshTime));
                            return;
                        }
                        // onRefreshMap makes a blocking HTTP call, so it runs on a new thread
                        // instead of the UI thread.
                        new Thread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        onRefreshMap();
                                    }
                                }).start();
                    }
                });
        switchingMap = (Button) findViewById(R.id.switchingMap);
        switchingMap.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSwitchingMap();
                    }
                });
        mIBzoomIn = (Button) findViewById(R.id.mIBzoomIn);
        mIBzoomIn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        aMap.animateCamera(CameraUpdateFactory.zoomIn());
                    }
                });
        mIBzoomOut = (Button) findViewById(R.id.mIBzoomOut);
        mIBzoomOut.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        aMap.animateCamera(CameraUpdateFactory.zoomOut());
                    }
                });
        locationShare = (Button) findViewById(R.id.location_share);
        locationShare.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.setClass(PositionMapY1Activity.this, PositionSharingActivity.class);
                        i.putExtra("isgpsI", isgpsI);
                        startActivity(i);
                    }
                });
        headtitle = (TextView) findViewById(R.id.headtitle);
        headtitle.setText(R.string.position);
        headtitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        address_tv = (TextView) findViewById(R.id.address);
        mapView = (MapView) findViewById(R.id.map);
        // The MapView must receive onCreate with the saved state before getMap is used; the
        // remaining lifecycle calls are forwarded in onResume, onPause, onSaveInstanceState and
        // onDestroy.
        mapView.onCreate(savedInstanceState);
        init();
        // This activity supplies the info window view through getInfoWindow and render, and starts
        // its first data load from onMapLoaded.
        aMap.setInfoWindowAdapter(this);
        aMap.setOnMapLoadedListener(this);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        // Built-in zoom controls are hidden because mIBzoomIn and mIBzoomOut provide zoom.
        aMap.getUiSettings().setZoomControlsEnabled(false);
        position_ms = (ImageView) findViewById(R.id.ms);
        position_ms.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.setClass(PositionMapY1Activity.this, PositionExplainActivity.class);
                        i.putExtra("isgpsI", isgpsI);
                        startActivity(i);
                    }
                });
    }

    /**
     * 初始化AMap对象
     */
    private void init() {
        // Guarded so a repeated call keeps the existing controller.
        if (aMap == null) {
            aMap = mapView.getMap();
        }
    }


    /**
     * 获取用户位置，轮询
     */
    private void getUserPosition() {
        // Runs on the polling thread with a blocking request. A null or unsuccessful response ends
        // the round and resets the locating tool; a successful one is only examined once
        // dingWeiTime shows the T78 request was accepted.
        Log.i("dingWeiTime..", "" + dingWeiTime);
        Map<String, String> paramsMap = ((ABDApplication) this.getApplication()).getJsonTokenMap(this);
        Log.i("getUserPosition", "" + paramsMap.keySet());
        // Same userPosition query, with needAddr set to 1, as onRefreshMap and getPositionForFail
        // send.
        paramsMap.put("s", "userPosition");
        paramsMap.put("needAddr", "1");
        JSONObject result = new GKHttp(this).postReJSONObject("https://api.parentapp.example/app/parent/parent.app", paramsMap);
        Log.i("设备信息结果.222.", "" + result);
        if (result == null || !HttpReturnJsonUtil.isSuccess(result)) {
            dingWeiStart = false;
            positionState = 1;
            dingWeiTime = -1;
            Log.i("getUserPosition..", "" + result);
            enableDingWeiTool(false);
            showShortToast(R.string.toast_http_fail2);
        } else {
            if (dingWeiTime != -1) {
                try {
                    String time = result.getString("positiontime");
                    Log.i("positionTime=====", "" + time);
                    // isgpsI is updated on every examined poll, even when the result is not drawn.
                    isgpsI = result.getInt("isgps");
                    Log.i("positionTime====isgpsI=", "" + isgpsI);
                    // A result is drawn only when its positiontime differs from the last one
                    // drawn. isgps 1 is always accepted; isgps 8 only while refreshMarker is
                    // false, so the first 8 result of a round is drawn and later ones wait for a
                    // 1. Example: polls returning 8 at t1, 8 at t2, then 1 at t3 draw t1 and t3.
                    if (isgpsI != 0) {
                        if (!lastPositionTime.equals(time)) {
                            if (isgpsI == 1) {
                                lastPositionTime = time;
                                initPositionMarker(result);
                            } else if (!refreshMarker && isgpsI == 8) {
                                lastPositionTime = time;
                                initPositionMarker(result);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 定位成功以后
     *
     * @param result
     */
    private void initPositionMarker(JSONObject result) {
        // Called from the polling thread through getUserPosition and from the UI thread through
        // onRefreshMap. It parses the result here and posts two runnables; runOnUiThread runs them
        // in posting order, or at once when already on the UI thread, so labels and circle are set
        // before the camera, marker and DB update.
        Log.i("重新定位了。。。", "重新定位了");
        try {
            if (result.has("lat")) {
                Log.i("进来了定位了。。。", "进来了定位了");
                lat = result.getDouble("lat");
                lng = result.getDouble("lng");
                // 0,0 counts as no position; lat and lng keep those zeros, which also keeps
                // navigation blocked.
                if (lat == 0 && lng == 0) {
                    showShortToast(R.string.toast_no_position);
                } else {
                    String positiontime = result.getString("positiontime");
                    String address = result.getString("address");
                    isgpsI = result.getInt("isgps");
                    Log.i("isgpsI...", "" + isgpsI);
                    // radius and latlng are final so the posted runnables can capture them.
                    final int radius = result.getInt("radius");
                    final LatLng latlng = new LatLng(lat, lng);
                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // isgpsI is a field, so this reads its value when the runnable
                                    // runs, not necessarily the one parsed above.
                                    if (isgpsI == 0) {//定位失败了
                                        dingWeiStart = false;
                                        positionState = 1;
                                        dingWeiTime = -1;
                                        timeThreadRun = true;
                                        enableDingWeiTool(false);
                                        showShortToast(R.string.toast_position_p_fail);
                                    } else {
                                        Log.i("address...", "" + address);
                                        Log.i("positiontime...", "" + positiontime);
                                        // Keeps only the text after the first 市; with none,
                                        // indexOf gives -1 and the whole address is kept. Example:
                                        // for A省B市C路 the label shows C路.
                                        int index = address.indexOf("市");
                                        String txt1 = address.substring(index + 1, address.length());
                                        address_tv.setText(txt1);
                                        newPositionTime = positiontime;
                                        Log.i("newPositionTime-------", "" + newPositionTime);
                                        timeThreadRun = true;

                                        try {
                                            // The formatted text is also kept in timeStr, which
                                            // onResume and the clock thread share.
                                            timeStr = DateUtil.getTimeFormatText(newPositionTime);
                                            Log.i("newPositionTime-------", "" + timeStr);

                                            tv_time.setText(timeStr);
                                        } catch (Exception e) {
                                        }
                                        // The old marker is removed here; the second runnable adds
                                        // the new one.
                                        if (personMarker != null) {
                                            personMarker.remove();
                                        }
                                        if (isgpsI == 1) {
                                            if (personCircle != null) {
                                                personCircle.remove();
                                            }
                                            tv_radius.setVisibility(View.GONE);
                                            position_ms.setImageResource(R.drawable.gps);
                                        } else if (isgpsI == 8) {
                                            tv_radius.setVisibility(View.VISIBLE);
                                            // The radius from the result is used both in the
                                            // label, in 米, and as the circle radius below.
                                            tv_radius.setText("精度" + radius + "米");
                                            position_ms.setImageResource(R.drawable.wifi);
                                            if (personMarker != null) {
                                                personMarker.remove();
                                            }
                                            if (personCircle != null) {
                                                personCircle.remove();
                                            }
                                            // The circle is recreated at the new centre and radius
                                            // rather than moved.
                                            personCircle =
                                                    aMap.addCircle(
                                                            new CircleOptions()
                                                                    .center(latlng)
                                                                    .radius(radius)
                                                                    .strokeColor(0xff2EABEB)
                                                                    .fillColor(0x332EABEB)
                                                                    .strokeWidth(2));
                                        }
                                        // The description panel describe_rl becomes visible once a
                                        // position has been drawn.
                                        describe_rl.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (isgpsI != 0) {
                                        // getZoom gives 16 on the first move and the user's
                                        // current zoom afterwards.
                                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, getZoom()));
                                        showIconInMap(latlng);
                                        Log.i("positionTime=定位类型了。。。", "定位类型--" + isgpsI);
                                        // Only an isgps 1 result ends polling here; after an isgps
                                        // 8 result the loop keeps polling for a 1 result until the
                                        // one-minute timeout.
                                        if (isgpsI == 1) {//gps结果，结束定位
                                            Log.i("positionTime=定位结束了。。。", "定位成功--" + isgpsI);
                                            dingWeiStart = false;
                                            dingWeiTime = -1;
                                        }
                                        enableDingWeiTool(false);
                                        positionState = 1;
                                        // refreshMarker is still false only for the first drawing
                                        // of a round, so the success toast shows once.
                                        if (!refreshMarker) {
                                            showShortToast(R.string.toast_position_success);
                                        }
                                        // The cached row is updated only if one already exists for
                                        // this terminal; nothing here inserts it. The stored
                                        // address is the trimmed label text and the coordinates
                                        // are saved as lat,lng, the format onMapLoaded splits.
                                        PositionDB positionDB = new PositionDB(PositionMapY1Activity.this);
                                        Position position = positionDB.select(terminalId);
                                        if (position != null) {
                                            positionDB.update(
                                                    position.getId(),
                                                    terminalId,
                                                    address_tv.getText().toString(),
                                                    newPositionTime,
                                                    lat + "," + lng,
                                                    isgpsI + "", radius + "");
                                        }
                                        // Marks that this round has drawn a marker; the polling
                                        // timeout and the isgps 8 filter in getUserPosition both
                                        // read it.
                                        refreshMarker = true;
                                    }
                                }
                            });
                }
            }
        } catch (Exception e1) {
        }
    }

    /**
     * positiontime of the last result drawn, compared by getUserPosition to skip repeats;
     * onRefreshMap also sets it.
     */
    private String lastPositionTime = "";

    /**
     * 在地图中显示用户位置图标
     *
     * @param latlng
     */
    public void showIconInMap(LatLng latlng) {
        // Adds a centred head-icon marker and opens its info window at once. The snippet is
        // newPositionTime minus its first 11 characters: for a value with a ten-character date, a
        // space and then the time, only the time remains; a shorter string makes substring throw.
        // initPositionMarker and initPositionMarkerForFail remove the previous marker before
        // calling this.
        personMarker =
                aMap.addMarker(
                        (new MarkerOptions())
                                .position(latlng)
                                .anchor(0.5f, 0.5f)
                                .snippet(newPositionTime.substring(11, newPositionTime.length()))
                                .icon(getBitmapDescriptor())
                                .draggable(true));
        // Opening the window makes the map request a view from getInfoWindow, which render fills
        // with the snippet.
        personMarker.showInfoWindow();
    }


    /**
     * 刷新地图点击
     */
    public void onRefreshMap() {
        // Runs on a worker thread started by the refresh button. It fetches the stored position,
        // then on the UI thread decides whether to show it or ask the device for a new fix.
        Log.i("positionTime=刷新地图位置....", dingWeiTime + "刷新地图位置");
        Map<String, String> paramsMap = ((ABDApplication) this.getApplication()).getJsonTokenMap(this);
        paramsMap.put("s", "userPosition");
        paramsMap.put("needAddr", "1");
        JSONObject result = new GKHttp(this).postReJSONObject("https://api.parentapp.example/app/parent/parent.app", paramsMap);
        Log.i("设备信息结果", "" + result);

        if (result == null) {
            showShortToast(R.string.toast_http_fail2);
        } else if (HttpReturnJsonUtil.isSuccess(result)) {
            // A successful response without lat does nothing: no toast and no click limit.
            if (result.has("lat")) {
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The 60 second click limit starts only once a position has
                                    // come back.
                                    clickRefreshTime = System.currentTimeMillis();
                                    String positionTime = result.getString("positiontime");
                                    lastPositionTime = positionTime;
                                    isgpsI = result.getInt("isgps");
                                    Log.i("positionTime=====", "" + positionTime);
                                    // timeLong is the age of the stored fix in milliseconds.
                                    // Example: a fix 90 000 ms old triggers sendT78Gps; one 30 000
                                    // ms old with isgps 1 or 8 is drawn directly by
                                    // initPositionMarker; one 30 000 ms old with isgps 0 also
                                    // triggers sendT78Gps.
                                    long d = DateUtil.getDateLongByStr(positionTime);
                                    timeLong = System.currentTimeMillis() - d;
                                    Log.i("positionTime=刷新地图-11", "" + timeLong + "---" + isgpsI);
                                    if (timeLong >= 60 * 1000) {
                                        Log.i("positionTime=一分钟以前的", "" + timeLong);
                                        // Both resend branches set the same state: the tool spins,
                                        // clicks are refused, refreshMarker is cleared for the new
                                        // round, polling is enabled, and dingWeiTime stays -1
                                        // until the server accepts the T78 request.
                                        enableDingWeiTool(true);
                                        positionState = 0;
                                        refreshMarker = false;
                                        dingWeiStart = true;
                                        dingWeiTime = -1;
                                        sendT78Gps();
                                    }else if (timeLong < 60 * 1000 && isgpsI == 0){
                                        enableDingWeiTool(true);
                                        positionState = 0;
                                        refreshMarker = false;
                                        dingWeiStart = true;
                                        dingWeiTime = -1;
                                        sendT78Gps();
                                    }
                                    else {
                                        initPositionMarker(result);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        } else {
            // A server rejection removes the click limit so the user can retry at once.
            clickRefreshTime = -1;
            showShortToast(StringConstant.getErrorMsg(HttpReturnJsonUtil.getErrorCode(result)));
        }
    }

    public long timeLong;

    /**
     * 切换地图
     */
    public void onSwitchingMap() {
        // mapType mirrors the map layer, so each click flips between the normal and satellite
        // layers.
        if (mapType.equals("NORMAL")) {
            mapType = "SATELLITE";
            aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
        } else {
            mapType = "NORMAL";
            aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * 高德地图数据加载完毕
     */
    @Override
    public void onMapLoaded() {
        // Draws the cached position first, then fetches the server's last position on a worker
        // thread. A missing DB row or malformed lastLatLng throws inside the try and is swallowed,
        // leaving the map where it was.
        Log.i("position--onMapLoaded", "onMapLoaded");
        Log.i("dingWeiTime....", "" + dingWeiTime);
        try {
            PositionDB positionDB = new PositionDB(this);
            Position position = positionDB.select(terminalId);
            String lastLatLng = position.getLastLatLng();
            if (lastLatLng != null && lastLatLng.length() > 0) {
                // lastLatLng is the lat,lng string written by the DB updates in this class.
                String[] ss = lastLatLng.split(",");
                LatLng latlng = new LatLng(Double.valueOf(ss[0]), Double.valueOf(ss[1]));
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, getZoom()));
                // newPositionTime is set before showIconInMap because the marker snippet is cut
                // from it.
                newPositionTime = position.getPositionTime();
                showIconInMap(latlng);
            }
        } catch (Exception e1) {
        }
        // mapLoaded is what the navigation button checks before routing.
        mapLoaded = true;

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        getLastUserPosition();
                    }
                }).start();
    }

    /**
     * 刚开始进入界面的定位
     */
    private void position() {
        dingWeiStart = true;
        positionState = 0;
        enableDingWeiTool(true);
        userTimeThread.start();
        sendT78Gps();
    }

    /**
     * 进入的时候获取最后一次定位信息
     */
    private void getLastUserPosition() {

        // Runs on a worker thread from onMapLoaded. Unlike the other userPosition requests it
        // sends no needAddr parameter. A result with lat is drawn by initPositionMarkerForFail
        // with fail false, so an isgps 0 result falls back to the DB cache without a failure
        // toast.
        Map<String, String> paramsMap = ((ABDApplication) this.getApplication()).getJsonTokenMap(this);
        paramsMap.put("s", "userPosition");
        JSONObject result = new GKHttp(this).postReJSONObject("https://api.parentapp.example/app/parent/parent.app", paramsMap);
        Log.i("设备信息结果1111", "" + result);

        if (result == null) {
            showShortToast(R.string.toast_http_fail2);
        } else if (HttpReturnJsonUtil.isSuccess(result)) {
            // A successful response without lat is ignored.
            if (result.has("lat")) {
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    initPositionMarkerForFail(result, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        } else {
            // The toast is posted to the UI thread because this runs on a worker thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showShortToast(StringConstant.getErrorMsg(HttpReturnJsonUtil.getErrorCode(result)));
                }
            });
            // Clearing dingWeiStart stops any polling loop, and positionState 1 lets the refresh
            // button accept clicks again.
            dingWeiStart = false;
            positionState = 1;
        }
    }

    /**
     * Asks the server to have the device locate itself, then starts a fresh polling thread. The
     * request is asynchronous, so the loop only sleeps a second at a time until the callback sets
     * dingWeiTime, and it ends without querying if the callback clears dingWeiStart first.
     */
    private void sendT78Gps() {
        //发送T78，请求设备定位
        sendT78Time = System.currentTimeMillis();
        Log.i("positionTime====发送T78时间", "" + new Date());
        Map<String, String> paramsMap = ((ABDApplication) this.getApplication()).getJsonTokenMap(this);
        paramsMap.put("s", "sendT78");
        paramsMap.put("positionType", "0");
        paramsMap.put("sendType", "1");
        new GKHttp(PositionMapY1Activity.this).requestReJSONObjectAsync("https://api.parentapp.example/app/parent/parent.app", false, 1,
                paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
                    @Override
                    public void onHttpReturn(JSONObject result) {
                        Log.i("sendT78Gps----", "" + result);
                        if (result == null) {
                            showShortToast(R.string.toast_http_fail2);
                            dingWeiStart = false;
                            positionState = 1;
                            enableDingWeiTool(false);

                        } else if (HttpReturnJsonUtil.isSuccess(result)) {
                            // Accepting the request starts both the polling queries and the
                            // one-minute timeout clock.
                            dingWeiTime = System.currentTimeMillis();
                        } else {
                            dingWeiStart = false;
                            positionState = 1;
                            enableDingWeiTool(false);
                            // clickRefreshTime -1 lets the user retry immediately after a rejected
                            // request.
                            clickRefreshTime = -1;
                            //连接服务器请求失败
                            showShortToast(StringConstant.getErrorMsg(HttpReturnJsonUtil.getErrorCode(result)));
                        }
                    }
                });

        // A new thread is assigned on every call; getPositionForFail interrupts whichever thread
        // this field holds at that moment.
        userPositionThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        while (dingWeiStart) {
                            Log.i("进入线程了。。", "userPositionThread---  " + dingWeiTime);
                            try {
                                // Timeout: more than 60 000 ms since the server accepted the
                                // request. With no marker drawn this round, the round fails and
                                // the last stored position is fetched; with one, the round simply
                                // ends.
                                if (dingWeiTime != -1 && System.currentTimeMillis() - dingWeiTime > 60 * 1000) {
                                    Log.i("线程--定位超时了。。", "userPositionThread---  " + dingWeiTime);
                                    if (!refreshMarker) {//定位失败
                                        dingWeiStart = false;
                                        dingWeiTime = -1;
                                        runOnUiThread(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        enableDingWeiTool(false);
                                                        positionState = 1;
                                                        Log.i("positionTime=定位超时-结束定位", "" + dingWeiTime);
                                                        showShortToast(R.string.toast_position_p_fail);
                                                    }
                                                });
                                        // getPositionForFail runs synchronously on this polling
                                        // thread.
                                        getPositionForFail();
                                    } else {//已经定位成功了
                                        dingWeiStart = false;
                                        dingWeiTime = -1;
                                        enableDingWeiTool(false);
                                        positionState = 1;
                                        Log.i("positionTime=结束这次定位", "" + dingWeiTime);
                                    }
                                }
                                if (dingWeiTime != -1) {
                                    Log.i("线程--定位了。。", "userPositionThread---  " + dingWeiTime);
                                    getUserPosition();
                                }
                                // sleep is static, so this pauses the polling thread itself. The
                                // interrupt set by getPositionForFail makes it throw at once, and
                                // the empty catch then lets the now-false loop condition end the
                                // thread.
                                userPositionThread.sleep(1000);
                            } catch (Exception e) {
                            }
                            // Once isActivityDestroy() reports true the loop ends whatever
                            // dingWeiStart holds.
                            if (isActivityDestroy()) {
                                break;
                            }
                        }
                        Log.i("positionTime=线程--结束了。。", "userPositionThread---  " + dingWeiTime + "  " + dingWeiStart);
                    }
                });
        userPositionThread.start();
    }

    private void getPositionForFail() {
        // The caller is the polling thread, so this only marks that same thread as interrupted.
        userPositionThread.interrupt();
        Map<String, String> paramsMap = ((ABDApplication) this.getApplication()).getJsonTokenMap(this);
        Log.i("getUserPosition", "" + paramsMap.keySet());
        paramsMap.put("s", "userPosition");
        paramsMap.put("needAddr", "1");
        JSONObject result = new GKHttp(this).postReJSONObject("https://api.parentapp.example/app/parent/parent.app", paramsMap);
        Log.i("positionTime=result==", "" + result);
        if (result == null || !HttpReturnJsonUtil.isSuccess(result)) {
            showShortToast(R.string.toast_http_fail2);
        } else {
            // fail true makes an isgps 0 result show the failure toast before falling back to the
            // DB cache.
            initPositionMarkerForFail(result, true);
        }
    }

    /**
     * Draws a result that ends a round without further polling. isgps 0 falls back to the row
     * cached in PositionDB; any other value is drawn like initPositionMarker and written back to
     * the cache.
     */
    private void initPositionMarkerForFail(JSONObject result, final boolean fail) {
        //此时表示定位结束，刷新成功与否都要显示离线设备的位置
        try {
            if (result.has("lat")) {
                lat = result.getDouble("lat");
                lng = result.getDouble("lng");
                if (lat == 0 && lng == 0) {
                    showShortToast(R.string.toast_no_position);
                } else {
                    final String positiontime = result.getString("positiontime");
                    final String address = result.getString("address");
                    isgpsI = result.getInt("isgps");
                    final int radius = result.getInt("radius");
                    final LatLng latlng = new LatLng(lat, lng);
                    Log.i("positionTime-定位失败", "" + result);
                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The marker is removed before either path; if the isgps 0
                                    // path finds no cached row, nothing is drawn in its place.
                                    if (personMarker != null) {
                                        personMarker.remove();
                                    }
                                    if (isgpsI == 0) {
                                        if (fail) {
                                            showShortToast(R.string.toast_position_p_fail);
                                        }
                                        //取数据库缓存
                                        PositionDB positionDB = new PositionDB(PositionMapY1Activity.this);
                                        Position position = positionDB.select(terminalId);
                                        if (position != null) {
                                            // The cached isgps and radius are stored as strings,
                                            // the way the update calls write them.
                                            int isgpsI2 = Integer.parseInt(position.getIsGps());
                                            int radius2 = Integer.parseInt(position.getRadius());
                                            String address2 = position.getAddress();
                                            String positionTime2 = position.getPositionTime();
                                            newPositionTime = positionTime2;
                                            String[] ss = position.getLastLatLng().split(",");
                                            Double lat2 = Double.parseDouble(ss[0]);
                                            Double lng2 = Double.parseDouble(ss[1]);
                                            final LatLng latlng2 = new LatLng(lat2, lng2);
                                            // The cached address is already trimmed, since the
                                            // updates store address_tv's text, so it is shown
                                            // as-is.
                                            address_tv.setText(address2);
                                            try {
                                                timeStr = DateUtil.getTimeFormatText(positionTime2);
                                                tv_time.setText(timeStr);

                                            } catch (Exception e) {
                                            }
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
                                                personCircle =
                                                        aMap.addCircle(
                                                                new CircleOptions()
                                                                        .center(latlng2)
                                                                        .radius(radius2)
                                                                        .strokeColor(0xff2EABEB)
                                                                        .fillColor(0x332EABEB)
                                                                        .strokeWidth(2));
                                            }
                                            describe_rl.setVisibility(View.VISIBLE);
                                            // A Thread can be started only once; the NEW check
                                            // keeps repeat calls from throwing
                                            // IllegalThreadStateException. It starts only after
                                            // newPositionTime is set, because the clock loop exits
                                            // while that field is empty.
                                            if (userTimeThread.getState() == Thread.State.NEW) userTimeThread.start();
                                            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng2, getZoom()));
                                            showIconInMap(latlng2);
                                        }
                                    } else {
                                        newPositionTime = positiontime;
                                        // Same trimming as initPositionMarker: the text after the
                                        // first 市, or all of it when there is none.
                                        int index = address.indexOf("市");
                                        String txt1 = address.substring(index + 1, address.length());
                                        address_tv.setText(txt1);
                                        try {
                                            timeStr = DateUtil.getTimeFormatText(positiontime);
                                            tv_time.setText(timeStr);
                                        } catch (Exception e) {
                                        }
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
                                            personCircle =
                                                    aMap.addCircle(
                                                            new CircleOptions()
                                                                    .center(latlng)
                                                                    .radius(radius)
                                                                    .strokeColor(0xff2EABEB)
                                                                    .fillColor(0x332EABEB)
                                                                    .strokeWidth(2));
                                        }
                                        describe_rl.setVisibility(View.VISIBLE);
                                        if (userTimeThread.getState() == Thread.State.NEW) userTimeThread.start();
                                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, getZoom()));
                                        showIconInMap(latlng);

                                        PositionDB positionDB = new PositionDB(PositionMapY1Activity.this);
                                        Position position = positionDB.select(terminalId);
                                        if (position != null) {
                                            // Saved with the result's positiontime, which matches
                                            // the newPositionTime set above.
                                            positionDB.update(
                                                    position.getId(),
                                                    terminalId,
                                                    address_tv.getText().toString(),
                                                    positiontime,
                                                    lat + "," + lng,
                                                    isgpsI + "", radius + "");
                                        }
                                    }
                                }
                            });
                }
            }
        } catch (Exception e1) {
        }
    }


    /**
     * @param enable 控制定位工具是否显示
     */
    private void enableDingWeiTool(final boolean enable) {
        // Posts to the UI thread, so the worker threads can call it directly. true spins
        // refresh_rotat and shows the positioning title; false stops the spin, hides the view and
        // restores the normal title.
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (enable) {
                            refresh_rotat.setVisibility(View.VISIBLE);
                            refresh_rotat.startAnimation(operatingAnim);
                            headtitle.setText(R.string.positioning);
                        } else {
                            Log.i("enableDingWeiTool", "" + enable);
                            refresh_rotat.clearAnimation();
                            refresh_rotat.setVisibility(View.GONE);
                            headtitle.setText(R.string.position);
                        }
                    }
                });
    }

    /**
     * Example: the first call returns 16 and sets hasDefaultZoomInit; if the user then zooms to
     * 18, the next position update is shown at 18.
     */
    private float getZoom() {
        float zoom = 16;
        if (hasDefaultZoomInit) {
            CameraPosition cameraPostion = aMap.getCameraPosition();
            zoom = cameraPostion.zoom;
        } else {
            hasDefaultZoomInit = true;
        }
        return zoom;
    }

    private long userDingWeiTime;

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        try {
            // Recomputes the relative time label on return, since the clock thread only updates it
            // once a minute.
            if(!"".equals(newPositionTime)){
                timeStr = DateUtil.getTimeFormatText(newPositionTime);
                runOnUiThread(
                        new Runnable() {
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
        super.onPause();
        mapView.onPause();
    }

    /**
     * 保存地图状态
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Sets the result, finishes and tears down the map. timeThreadRun false ends the clock
        // thread after its current sleep; dingWeiTime -1 stops further polling requests, while the
        // polling loop itself ends through isActivityDestroy().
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
        super.onDestroy();
        // Same reset as onBackPressed, so leaving by any path stops the clock loop and further
        // polling requests.
        isMapViewDestory = true;
        timeThreadRun = false;
        dingWeiTime = -1;
        dingWeiStart = true;
        mapView.onDestroy();
    }

    /**
     * Builds the marker icon from the cached custom picture when customHeadPic is non-empty and
     * ImageUtil.getCache finds the file, otherwise from the headPicRes drawable. Either bitmap
     * goes through getSuitableBitmapAll with the 100 by 100 size, then getRCB with 70f.
     */
    private BitmapDescriptor getBitmapDescriptor() {

        BitmapDescriptor bd;
        if (customHeadPic.length() > 0) {
            File file = ImageUtil.getCache("/belteZa/shp", customHeadPic);
            if (file != null) {
                bd =
                        BitmapDescriptorFactory.fromBitmap(
                                ImageUtil.getRCB( ImageUtil.getSuitableBitmapAll( file, HEAD_PIC_HEIGHT,HEAD_PIC_WIDTH, false),70f));
            } else {//默认图片
                bd =
                        BitmapDescriptorFactory.fromBitmap(
                                ImageUtil.getRCB( ImageUtil.getSuitableBitmapAll( BitmapFactory.decodeResource( getResources(),headPicRes),
                                                HEAD_PIC_HEIGHT, HEAD_PIC_WIDTH, false),70f));
            }
        } else {
            bd =
                    BitmapDescriptorFactory.fromBitmap(
                            ImageUtil.getRCB( ImageUtil.getSuitableBitmapAll( BitmapFactory.decodeResource( getResources(),headPicRes),
                                            HEAD_PIC_HEIGHT, HEAD_PIC_WIDTH, false),70f));
        }
        return bd;
    }


    /**
     * 自定义infowindow内容
     */
    @Override
    public View getInfoContents(Marker arg0) {
        String snippet = arg0.getSnippet();
        if (snippet != null) {
            View infoContent = getLayoutInflater().inflate(R.layout.custom_info_contents, null);
            render(arg0, infoContent);
            return null;
        }
        return null;
    }

    /**
     * 自定义infowindow窗口
     */
    @Override
    public View getInfoWindow(Marker arg0) {
        // Markers with a snippet get the custom_info_window layout filled by render; a marker
        // without one gets null. Markers from showIconInMap always carry a snippet.
        View infoWindow = null;
        String snippet = arg0.getSnippet();
        if (snippet != null) {
            infoWindow = getLayoutInflater().inflate(R.layout.custom_info_window, null);

            render(arg0, infoWindow);
        }
        return infoWindow;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        String snippet = marker.getSnippet();
        // 若为空，点击无反应
        if (snippet != null) {
            marker.showInfoWindow();
        }
        return false;
    }

    /**
     * 自定义view并且绑定数据方法
     *
     * @param marker     点击去的marker对象
     * @param infoWindow 载入数据的view
     */
    public void render(Marker marker, View infoWindow) {
        // The marker is captured as final so the close badge's listener can hide this marker's
        // window.
        final Marker m = marker;

        ImageView imageView = (ImageView) infoWindow.findViewById(R.id.badge);
        imageView.setImageResource(R.drawable.close);
        imageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        m.hideInfoWindow();
                    }
                });

        String snippet = marker.getSnippet();
        TextView snippetUi = ((TextView) infoWindow.findViewById(R.id.snippet));
        final TextView gpspositionUi = ((TextView) infoWindow.findViewById(R.id.gpsposition));
        if (snippet != null) {
            snippetUi.setTextColor(Color.BLACK);
            snippetUi.setTextSize(14.f);
            // The snippet is parsed as HTML, and the gpsposition line is hidden whenever a snippet
            // is shown.
            snippetUi.setText(Html.fromHtml(snippet));
            gpspositionUi.setVisibility(View.GONE);

        } else {
            snippetUi.setText("");
        }
    }

    /**
     * Relative time text shared by the UI thread, the result handlers and userTimeThread; each
     * writer formats it from a position time before updating tv_time.
     */
    String timeStr = "";

    /**
     * Clock thread created with the activity and started at most once, by
     * initPositionMarkerForFail. Every minute it reformats newPositionTime into timeStr and posts
     * it to tv_time. It stops when timeThreadRun is cleared, when newPositionTime is empty, or
     * once isActivityDestroy() reports true.
     */
    private Thread userTimeThread =
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            while (timeThreadRun) {
                                // Exits immediately if it starts before any position time is
                                // known.
                                if ("".equals(newPositionTime)) {
                                    break;
                                }
                                Log.i("进入线程了。。", "newPositionTime---  " + newPositionTime);
                                try {
                                    if (!"".equals(newPositionTime)) {
                                        // With networkTime null the diff defaults to 90, which
                                        // fails the < 90 test, so the position time is kept.
                                        // Example: a getTimediff result of 30 replaces
                                        // newPositionTime with networkTime and later passes format
                                        // that value; 120 keeps the position time.
                                        long diff = networkTime == null ? 90 : DateUtil.getTimediff(newPositionTime, networkTime);
                                        Log.i("diff--", diff + "");
                                        if (diff < 90) {
                                            newPositionTime = networkTime;
                                        }
                                        timeStr = DateUtil.getTimeFormatText(newPositionTime);

                                        runOnUiThread(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        tv_time.setText(timeStr);
                                                        Log.i("显示时间了time--", timeStr);
                                                    }
                                                });

                                        // Static sleep on this thread, so the label is refreshed
                                        // once every 60 seconds.
                                        userTimeThread.sleep(1000 * 60);
                                    }else{
                                        if ("".equals(newPositionTime)) {
                                            userTimeThread.sleep(1000);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                if (isActivityDestroy()) {
                                    break;
                                }
                            }
                            Log.i("线程--结束了。。", "userTimeThread---  " + dingWeiTime + "  " + dingWeiStart);
                        }
                    });
    /**
     * Polling thread of the current round, replaced by each sendT78Gps call.
     */
    private Thread userPositionThread;
    /**
     * Time string from the launching Intent; userTimeThread substitutes it for newPositionTime
     * when getTimediff gives less than 90.
     */
    private String networkTime;

    /**
     * Speech synthesizer created when navigation starts and used for its guidance text;
     * mSynListener, passed to each startSpeaking call, has only empty callbacks, so speech
     * progress and errors are ignored.
     */
    private SpeechSynthesizer mTts;
    /**
     * 初始化语音合成监听。
     */
    private SynthesizerListener mSynListener =
            new SynthesizerListener() {
                @Override
                public void onSpeakPaused() {
                }

                @Override
                public void onSpeakResumed() {
                }

                @Override
                public void onSpeakBegin() {
                }

                @Override
                public void onCompleted(SpeechError error) {
                }

                @Override
                public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
                }

                @Override
                public void onSpeakProgress(int percent, int beginPos, int endPos) {
                }

                @Override
                public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
                }
            };
}
