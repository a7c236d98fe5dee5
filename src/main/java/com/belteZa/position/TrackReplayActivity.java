/*
 * Replays one terminal's recorded positions on an AMap view for a chosen date and hour range, then
 * lets the user step through the points. Pressing play fetches the track on a background thread
 * (getUserTrackToPlay), stores the JSON and clears the map and lists on the UI thread. playTrack
 * then walks the "track" array, posting one marker and one red segment per point every 300 ms.
 * Three parallel lists filled during replay back the first, previous, next and last buttons
 * through drawMarkers and the shared index. playStatus and playThread coordinate pause and resume,
 * and info windows render each marker's HTML snippet.
 */
package com.belteZa.position;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnMapLoadedListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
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
import com.belteZa.widget.TrackTimeDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackReplayActivity extends WaitDialogActivity implements OnMapLoadedListener, OnMarkerClickListener, InfoWindowAdapter{
	/**
	 * Size of the terminal's own map icon; getBitmapDescriptor passes it as height, then width.
	 */
	public static int HEAD_PIC_WIDTH = 100;
	public static int HEAD_PIC_HEIGHT = 100;
	private static int CIRCLE_PIC_WIDTH = 40;
	private static int CIRCLE_PIC_HEIGHT = 40;
	/**
	 * Entry i of allMarker, LatLngList and isGpsList all describe track point i; they are filled
	 * only by playTrack's UI runnables and cleared when a new track arrives.
	 */
	private List<String> allMarker = new ArrayList<String>(); 
	private List<LatLng> LatLngList = new ArrayList<LatLng>(); 
	/**
	 * An isGps value of 8 draws a blue circle; any other value draws a red one.
	 */
	private List<Integer> isGpsList = new ArrayList<Integer>(); 
	
	private MapView mapView;
	private AMap aMap;
	private int headPicRes;
	private String customHeadPic;
	private Button mIBzoomIn;
	private Button mIBzoomOut;
	private Button bt_first; //第一条
	private Button bt_last; //最后一条
	private Button bt_previous; //上一条
	private Button bt_next; //下一条
	private ImageView posStart;  //播放轨迹
	private Button switchingMap;  //普通，卫星
	private Marker personMarker;
	/**
	 * Toggled between "NORMAL" and "SATELLITE" by onSwitchingMap.
	 */
	private String mapType = "NORMAL";
	private String TITLE_CIRCLE = "circle";
	
	/**
	 * Written on the UI thread through setPlayStartStatus and read by the replay loop before each
	 * point.
	 */
	private int playStatus = 0; //0未播放，1正在播放，2暂停
	private String positionHtml;
	private int isGps;
	private String terminalId;
	private int trackToolStyle = 2;
	/**
	 * Blocks a second fetch while one is pending; both the success and the failure paths of
	 * getUserTrackToPlay set it back to false.
	 */
	private boolean isGettingTrack = false; //判断是否已经去等待播放轨迹的变量
	/**
	 * Set in onDestroy; the replay loop and its UI runnables check it before touching aMap.
	 */
	private boolean isMapViewDestory = false;
	/**
	 * Lets getZoom return the default 16 only on its first call.
	 */
	private boolean hasDefaultZoomInit = false;
	//轨迹播放的变量
	private int playIdx = 0; //播放轨迹的 第几条
	private JSONObject trackResult;
	
	//日期控件的时候
	private TextView dateChoseTxt2;
	private String[] weekday;
	/**
	 * Date string produced by DateUtil; the hour range defaults to 7 through 22 in onCreate.
	 */
	private String selectedDate; //当前的日期
	private int selectedBeginTime; //当前开始时间
	private int selectedEndTime; //当前结束时间
	/**
	 * Set to selectedDate after a replay finishes with points, and to an empty string when no
	 * track was found.
	 */
	private String LastselectedPlayDate; //当前成功播放轨迹的日期
	private TrackTimeDialog alertDialog = null;
	
	/**
	 * Cursor used by drawMarkers over the parallel lists; drawMarkers clamps it into range before
	 * use.
	 */
	public int index = 0; //索引
	/**
	 * Volatile so a running replay thread sees when a newer thread has replaced it.
	 */
	private volatile Thread playThread; //当前负责播放轨迹的线程
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The headPic extra is mapped to a drawable; customHeadPic names a cached image that
		// getBitmapDescriptor prefers.
		headPicRes = StringConstant.getStudentMapHeadPic(getIntent().getStringExtra("headPic"));
		customHeadPic = getIntent().getStringExtra("customHeadPic");
		// This value is sent to the server as the isGps parameter and passed to the time dialog.
		isGps = 9;
		terminalId = getIntent().getStringExtra("terminalId");
		Log.i("开始---terminalId---", terminalId);
		setContentView(R.layout.track_replay);
		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText(R.string.track_replay);
		headtitle.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		ImageView headback = (ImageView)findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Resources rs = getResources();
		// Sunday comes first so Calendar.DAY_OF_WEEK (1 to 7) minus 1 indexes this array directly.
		weekday = new String[] {rs.getString(R.string.weekday_sun),
			rs.getString(R.string.weekday_mon),
			rs.getString(R.string.weekday_tue),
			rs.getString(R.string.weekday_wed),  
			rs.getString(R.string.weekday_thu),
			rs.getString(R.string.weekday_fri),
			rs.getString(R.string.weekday_sat)};
		selectedDate = DateUtil.formatDateToStr(new Date());
		selectedBeginTime = 7;
		selectedEndTime = 22;
		
		mIBzoomIn = (Button)findViewById(R.id.mIBzoomIn);
		mIBzoomIn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				aMap.animateCamera(CameraUpdateFactory.zoomIn());
			}});
		mIBzoomOut = (Button)findViewById(R.id.mIBzoomOut);
		mIBzoomOut.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				aMap.animateCamera(CameraUpdateFactory.zoomOut());
			}});
		
		bt_first = (Button)findViewById(R.id.bt_first);
		bt_first.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				drawMarkers("first");
			} });
		bt_last = (Button)findViewById(R.id.bt_last);
		bt_last.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				drawMarkers("last");
			} });
		bt_previous = (Button)findViewById(R.id.bt_previous);
		bt_previous.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				drawMarkers("previous");
			} });
		bt_next = (Button)findViewById(R.id.bt_next);
		bt_next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				drawMarkers("next");
			} });
		posStart = (ImageView)findViewById(R.id.posstart);
		posStart.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.i("开始播放---", "playStatus="+playStatus+"isGettingTrack="+isGettingTrack);
				//从开始(还未播放或者播放完成)变成播放状态
				if (playStatus == 0) {
					if (!isGettingTrack) {
						isGettingTrack = true;
						playThread = new Thread(new Runnable() {
							@Override
							public void run() {
								Log.i("开始播放---", "开始播放");
								getUserTrackToPlay();
							}
						});
						playThread.start();
					}
				//从播放状态变成暂停状态
				} else if (playStatus == 1) {
					// Pausing only changes the status; the running loop sees it at its next point
					// and returns, leaving playIdx in place.
					setPlayStartStatus(2);
				//从暂停状态变成播放状态
				} else if (playStatus == 2) {
					// On resume the new thread joins the old one first, so two loops never play at
					// once. An old thread waking from its sleep also exits, because it is no
					// longer playThread.
					setPlayStartStatus(1);
					final Thread prevThread = playThread;
					playThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								if (prevThread != null) {
									prevThread.join();
								}
							} catch (InterruptedException e) {
							}
							playTrack();
						}});
					playThread.start();
				}
			} });
		
		findViewById(R.id.datechose2).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The dialog is created once and reused. Submitting copies the chosen date and
				// hours and refreshes the label but does not start a replay.
				if(alertDialog == null){
					alertDialog = new TrackTimeDialog(TrackReplayActivity.this, terminalId, selectedDate, 
							selectedBeginTime, selectedEndTime, isGps);
					alertDialog.setSubmitListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							selectedDate = alertDialog.getSelectedDate();
							selectedBeginTime = alertDialog.getSelectedBeginTime();
							selectedEndTime = alertDialog.getSelectedEndTime();
							changeChoseDate();
							alertDialog.dismiss();
						}});
					alertDialog.show();
				}else if(alertDialog != null && !alertDialog.isShowing()){
					alertDialog.show();
				}
			}
		});	
		dateChoseTxt2 = (TextView)findViewById(R.id.datechosetxt2);
		changeChoseDate();
		
		mapView = (MapView) this.findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);// 此方法必须调用
		init();
		// These handlers need aMap, which init has just obtained from the created MapView.
		aMap.setOnMapLoadedListener(this);
		aMap.setInfoWindowAdapter(this);
		aMap.setOnMarkerClickListener(this);
		aMap.getUiSettings().setZoomControlsEnabled(false); //不显示缩放按钮
		// 卫星  普通
		switchingMap = (Button)findViewById(R.id.switchingMap);
		switchingMap.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onSwitchingMap();
			}});
		
	}
	// 卫星  普通
	public void onSwitchingMap() {
		// Each click flips between the normal and satellite map types.
		if(mapType.equals("NORMAL")) {
			mapType = "SATELLITE";
			aMap.setMapType(AMap.MAP_TYPE_SATELLITE);// 设置卫星地图模式
		}else {
			mapType = "NORMAL";
			aMap.setMapType(AMap.MAP_TYPE_NORMAL);// 设置普通地图模式
		}
	}

	private void playtTrack(){
		new Thread(new Runnable() {
			@Override
			public void run() {			
				getUserTrackToPlay();
			}
		}).start();
	}
	/**
	 * 初始化AMap对象
	 */
	private void init() {
		if (aMap == null) {
			aMap = mapView.getMap();
		}
	}

	@Override
	public void onMapLoaded() {
		// Reads the stored last position as a "lat,lng" string, centers the camera there (zoom 16
		// the first time) and places the terminal icon. A missing row or a malformed string is
		// swallowed, and the map stays at its default view.
		try {
			PositionDB positionDB = new PositionDB(this);
			Position position = positionDB.select(terminalId);
			String lastLatLng = position.getLastLatLng();
			if(lastLatLng != null && lastLatLng.length() > 0){
				String[] ss = lastLatLng.split(",");
				LatLng latlng = new LatLng(Double.valueOf(ss[0]), Double.valueOf(ss[1]));
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, getZoom()));	
				showIconInMap(latlng);
			}
		} catch (Exception e) {
		}
	}
	/*
	 * 根据按钮跳到对应的轨迹点并显示其标记
	 * */
	public void drawMarkers(String flag){  
        // Works only on points already played into the lists; with none, it shows a toast and
        // draws nothing.
        int len = LatLngList.size();
		if(len == 0){
			showShortToast("请先播放轨迹，或者选择的日期没有轨迹！");
		}else{
			LatLng latLng = null;
			String html = "";
			int type = 8;
			Log.i("html===", "index="+index+"html="+html+"==="+latLng);
			// Clamps a stale cursor to the list range, e.g. len 5 and index 7 give 4, after which
			// "next" reports the last point and "previous" shows point 3.
			if(index < 0){
				index = 0;
			}else if(index > len-1){
				index = len-1;
			}
			//第一条信息
			if(flag.equals("first")){
				latLng = LatLngList.get(0);
				html = allMarker.get(0);
				type = isGpsList.get(0);
				index = 0;
			//前一条信息
			}else if(flag.equals("previous")){
				if(index-1 < 0){
					showShortToast("已经是第一个轨迹点！");
					return;
				}else{
					latLng = LatLngList.get(index-1);
					html = allMarker.get(index-1);
					type = isGpsList.get(index-1);
					index--;
				}
			//最后一条信息
			}else if(flag.equals("last")){
				latLng = LatLngList.get(len-1);
				html = allMarker.get(len-1);
				type = isGpsList.get(len-1);
				index = len-1;
			//后一条信息
			}else if(flag.equals("next")){
				if(index+1 > len-1){
					showShortToast("已经是最后一个轨迹点！");
					return;
				}else{
					latLng = LatLngList.get(index+1);
					html = allMarker.get(index+1);
					type = isGpsList.get(index+1);
					index++;
				}
			}
			// Same colour rule as playTrack, using the point's stored isGps value.
			int circleColor = R.drawable.circle_red;
			if(type == 8){
				circleColor = R.drawable.circle_blue;
			}
			  // 添加标记并显示信息窗口
	        Marker marker = aMap.addMarker(new MarkerOptions()
	        .position(latLng)
			.anchor(0.5f,  0.5f)
			.snippet(html)
			.icon(getCircleBitmapDescriptor(circleColor))
			.draggable(true));
	        // Each press adds a new marker at the chosen point and opens its info window, which
	        // getInfoWindow renders from the snippet.
	        marker.showInfoWindow();
		}
    }
	/**
	 * 位置图标增加 
	 */
	public void showIconInMap(LatLng latlng) {
        // This marker has no snippet, so clicking it opens no info window.
        MarkerOptions markerOption = new MarkerOptions()
        .position(latlng)
		.anchor(0.5f,  0.5f)
		.icon(getBitmapDescriptor())
		.draggable(true);
        personMarker = aMap.addMarker(markerOption);
    }
	
	/**
	 * 改变日期
	 */
	private void changeChoseDate(){
		String selectedDateWeekDay = "";
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(DateUtil.getDateByStr(selectedDate));
			selectedDateWeekDay = weekday[c.get(Calendar.DAY_OF_WEEK) - 1];
		} catch (Exception e) {
		}
		
		dateChoseTxt2.setText(Html.fromHtml(selectedDate + "  " +  selectedDateWeekDay));
	}
	
	
	/**
	 * 生成轨迹点的圆形图标
	 */
	private BitmapDescriptor getCircleBitmapDescriptor(int rs){
		// Decodes the drawable, scales it to the 40-pixel circle size, then passes it to
		// ImageUtil.getRCB with 70.
		return BitmapDescriptorFactory.fromBitmap(ImageUtil.getRCB(
			ImageUtil.getSuitableBitmapAll(
			BitmapFactory.decodeResource(
			getResources(), rs), 
			CIRCLE_PIC_HEIGHT,
			CIRCLE_PIC_WIDTH, false), 70));
	}
	
	/**
	 * 得到用户的轨迹信息，用来播放用
	 */
	private void getUserTrackToPlay(){
		// Hours are not zero-padded: begin 7 gives "<date> 7:00:00", end 22 gives "<date>
		// 22:59:59", and end 24 becomes 23:59:59 so the range stays within the day.
		Map<String, String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "track");
		paramsMap.put("beginTime", selectedDate + " " + selectedBeginTime + ":00:00");
		paramsMap.put("endTime", selectedDate + " " + (selectedEndTime == 24?23:selectedEndTime) + ":59:59");
		paramsMap.put("isGps", "" + isGps);
		
		// Blocking POST; this method runs only on background threads.
		JSONObject result = new GKHttp(this).postReJSONObject("https://www.parent-service.example/app/parent/parent.app", paramsMap);
		if(result != null && HttpReturnJsonUtil.isSuccess(result)) {
			trackResult = result; //result为已经接收到的轨迹
			// Clearing is posted to the UI thread, and the 200 ms sleep lets it run before
			// playTrack starts posting new points into the same map and lists.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					setPlayStartStatus(1);
					isGettingTrack = false;
					if(!isMapViewDestory){
						aMap.clear();
					}
					isGpsList.clear();
					LatLngList.clear();
					allMarker.clear();
				}});
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
			// A fresh track always starts from its first point.
			playIdx = 0; //播放轨迹的 第几条
			playTrack();
		}else{
			// Covers both a null response and a reply that HttpReturnJsonUtil does not treat as
			// success.
			isGettingTrack = false;
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					LastselectedPlayDate = "";
					showShortToast(R.string.toast_no_track);
				}});
		}
	}
	
	/**
	 * 播放用户轨迹
	 */
	private void playTrack(){
		try {
			Resources rs = getResources();
			JSONArray ja = trackResult.getJSONArray("track");
			Log.i("开始---", ja+"");
			int l = ja.length();
			// The loop stops at once when playStatus is no longer 1 (paused or reset), the
			// activity has been destroyed or a newer thread plays the track. The finishing toast
			// and the reset to status 0 are then skipped, so a pause keeps status 2.
			for(; playIdx < l; playIdx++){
				Log.i("开始-22--", ja.length()+"");
				if(playStatus != 1 || isMapViewDestory || Thread.currentThread() != playThread){
					return ;
				}
				
				// Each element must carry lat, lng, isGps and dt; a missing key throws and ends
				// the replay through the catch below.
				JSONObject trackJo = ja.getJSONObject(playIdx);
				final double lat = trackJo.getDouble("lat");
				final double lng = trackJo.getDouble("lng");
				final int isGpsI = trackJo.getInt("isGps");
				Log.i("轨迹类型---", isGpsI+"");
				final String dt = trackJo.getString("dt");
	
				// The number is 1-based, so playIdx 0 is labelled point 1.
				final String html = "<b>" + rs.getString(R.string.marker_no) + "</b>: " + (playIdx+1) 
						+ "<br><b>" + rs.getString(R.string.marker_time) + "</b>: " 
						+ dt;
				
				// The previous point is read from the JSON array, so a resumed replay still joins
				// its first new point to the last one played.
				LatLng latlngPre = null;
				if(playIdx - 1 >= 0){
					JSONObject trackPreJo = ja.getJSONObject(playIdx - 1);
					latlngPre = new LatLng(trackPreJo.getDouble("lat"), trackPreJo.getDouble("lng"));
				}
				
				final LatLng latlngPreF = latlngPre;
				// The loop variable is copied to a final value for the UI runnable.
				final int pi = playIdx;
				this.positionHtml = html;
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(!isMapViewDestory){
							LatLng latlng = new LatLng(lat, lng);
												
							int circleColor = R.drawable.circle_red;
							if(isGpsI == 8){
								circleColor = R.drawable.circle_blue;
							}
						
							// Insertion at pi lands at the end of each list, because the lists
							// were cleared and points are posted in order.
							isGpsList.add(pi, isGpsI);
							LatLngList.add(pi, latlng);
							
							aMap.addMarker(new MarkerOptions()
								.position(latlng)
								.anchor(0.5f,  0.5f)
								.snippet(html)
								.icon(getCircleBitmapDescriptor(circleColor))
								.draggable(true));
							allMarker.add(pi, html);
												
							if(latlngPreF != null){					
								aMap.addPolyline(new PolylineOptions()
									.add(latlngPreF, latlng).width(5)
									.color(Color.RED));
							}
							// The camera moves only when the point leaves the visible area: zoom
							// 15 for the first point, otherwise the current zoom.
							if(!aMap.getProjection().getVisibleRegion().latLngBounds.contains(latlng)){
								aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, (pi==0?15:getZoom())));
							}
						}
					}});
				// The 300 ms sleep sets the replay speed.
				Thread.sleep(300);
			}
			// Runs only when the loop reaches the end. playIdx 0 there means an empty array and a
			// no-track toast; otherwise the end toast. Status 0 makes the next press fetch again.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(playIdx == 0){
						LastselectedPlayDate = "";
						showShortToast(R.string.toast_no_track_by_time);
					}else{
						LastselectedPlayDate = selectedDate;
						showShortToast(R.string.toast_track_play_end);
					}
					setPlayStartStatus(0);
				}});
		} catch (Exception e) {
		}
	}

	/**
	 * 设置播放状态  0：未播放   1：正在播放   2：暂停
	 */
	private void setPlayStartStatus(int status){
		// The play icon shows for idle and paused, the pause icon while playing.
		this.playStatus = status;
		if(status == 0){
			posStart.setImageResource(R.drawable.track_play_p);
		}else if(status == 1){
			posStart.setImageResource(R.drawable.track_pause_p);
		}else if(status == 2){
			posStart.setImageResource(R.drawable.track_play_p);
		}
	}
	
	/**
	 * 获取地图显示缩放级别，首次返回默认级别
	 */
	private float getZoom(){
		// The first call returns 16 without reading the camera; later calls keep the user's
		// current zoom.
		float zoom;
		if(hasDefaultZoomInit){
			zoom = aMap.getCameraPosition().zoom;
		}else{
			hasDefaultZoomInit = true;
			zoom = 16;
		}
		return zoom;
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The MapView must receive the activity's lifecycle calls.
		mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the replay loop and pending runnables from touching aMap from here on.
		this.isMapViewDestory = true;
		mapView.onDestroy();
	}

	private BitmapDescriptor getBitmapDescriptor(){
		// Needs the customHeadPic extra to be present. A cached file under /belteZa/shp is used
		// when found; otherwise the headPicRes drawable is used.
		if(customHeadPic.length() > 0){
			File file = ImageUtil.getCache("/belteZa/shp", customHeadPic);
			if(file != null){
				return BitmapDescriptorFactory.fromBitmap(ImageUtil.getRCB(
					ImageUtil.getSuitableBitmapAll(file, 
					HEAD_PIC_HEIGHT, HEAD_PIC_WIDTH, false), 70));
			}	
		}
		return BitmapDescriptorFactory.fromBitmap(ImageUtil.getRCB(
				ImageUtil.getSuitableBitmapAll(
				BitmapFactory.decodeResource(getResources(), headPicRes), 
				HEAD_PIC_HEIGHT, HEAD_PIC_WIDTH, false), 70));
	}


	@Override
	public View getInfoContents(Marker marker) {
        String snippet = marker.getSnippet();
        if (snippet != null) {
        	View infoContent = getLayoutInflater().inflate(R.layout.custom_info_contents, null);
            render(marker, infoContent);
        }
	return null;
	}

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

	@Override
	public boolean onMarkerClick(Marker marker) {
        String snippet = marker.getSnippet();
        if (snippet != null) {
        	marker.showInfoWindow();
        }
		return false;
	}
	
	
	/**
	 * The badge becomes a close button for this marker's window; the snippet is shown as HTML and
	 * the gpsposition view is hidden.
	 */
	public void render(final Marker marker, View view) {
	    ImageView imageView = (ImageView) view.findViewById(R.id.badge);
	    imageView.setImageResource(R.drawable.close);
	    imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	marker.hideInfoWindow();
                    }});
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

}
