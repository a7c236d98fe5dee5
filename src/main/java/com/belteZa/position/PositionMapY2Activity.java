/*
 * Shows one tracked terminal's reported position on an AMap map, keeps it current by polling the
 * server, and lets the user ask the device for a fresh fix. onCreate wires the buttons and starts
 * positionTimeThread, which calls getLastUserPosition once a minute; onMapLoaded first redraws the
 * position saved in PositionDB, then fetches the latest one and the positionMode setting. Pressing
 * refresh runs onRefreshMap on a worker thread: a fix younger than a minute is drawn directly,
 * otherwise sendT182Gps asks for a new one and userPositionThread polls getUserPosition every
 * second until a fix with a new time arrives or 60 seconds pass, then falls back to
 * getPositionForFail. Request state (dingWeiStart, dingWeiTime, positionState, refreshMarker,
 * lastPositionTime, isgpsI, lat, lng) is shared between these worker threads and UI-thread
 * runnables. The navigation button opens the AMap route page to lat/lng and speaks each guidance
 * text through an iFlytek synthesizer.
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
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the map's load listener and info window adapter; both are registered on aMap in onCreate
 * after init has fetched the map.
 */
public class PositionMapY2Activity extends WaitDialogActivity implements AMap.OnMapLoadedListener, AMap.OnMarkerClickListener, AMap.InfoWindowAdapter {

	private AMap aMap;
	private MapView mapView;

	/**
	 * The single position marker; every redraw removes it before showIconInMap adds a replacement.
	 */
	private Marker personMarker = null;
	private boolean mapLoaded = false;
	/**
	 * Accuracy circle, drawn only for isgps 8 results and removed before any redraw or when an
	 * isgps 1 result arrives.
	 */
	private Circle personCircle = null;

	private boolean isMapViewDestory = false;
	private boolean hasDefaultZoomInit = false;

	private String headPic = "";
	private String customHeadPic;

	/**
	 * -1 means no request is armed; otherwise the millis at which the server accepted sendT78.
	 * userPositionThread polls only while it is not -1 and gives up 60 s after it.
	 */
	private long dingWeiTime = -1;
	private long userDingWeiTime;
	/**
	 * Set when a refresh gets a response with lat, and reset to -1 on server errors so the next
	 * click goes through. The refresh button rejects clicks within 60 s of it: a click at 45 s
	 * gives 45000 < 60000 and shows toast_refresh_later.
	 */
	private long clickRefreshTime = -1;
	/**
	 * Loop condition of userPositionThread; clearing it ends that thread after its current pass.
	 */
	private boolean dingWeiStart = false;

	private int headPicRes;

	/**
	 * Server time string of the fix on screen; feeds the time label and, from index 11 on, the
	 * marker snippet.
	 */
	private String newPositionTime = "";
	private String terminalId;

	private String mapType = "NORMAL";
	/**
	 * The refresh button refuses to start another request while this is 0.
	 */
	private int positionState = 1; // 定位状态 1 可定位 0定位时

	private boolean timeThreadRun = true;
	private ImageView position_ms;

	private int positionType;
	private int positionRadius;

	/**
	 * positionMode from getY2Setting; "0" disables refresh and an empty value is stored as "1". It
	 * stays null until that response arrives, so refresh is allowed before then.
	 */
	private String settingValue;
	private String networkTime;
	private boolean launchPosition = true;

	/**
	 * Result code handed back to the caller when leaving through the header back arrow or the back
	 * key.
	 */
	private int RESULT_CODE_POSITION = 2;
	/**
	 * Last coordinate taken from the server; navigation refuses while either lat or lng is 0.
	 */
	private double lat = 0;
	private double lng = 0;

	/**
	 * False while a requested fix is still awaited, true once initPositionMarker has drawn one. It
	 * decides whether isgps 8 answers are accepted, whether the success toast shows, and which
	 * branch the 60 s timeout takes.
	 */
	private boolean refreshMarker = false;

	private RelativeLayout describe_rl;
	private TextView tv_radius;
	private TextView tv_time;
	private Button refreshMap;
	private Button switchingMap;
	private Button mIBzoomIn;
	private Button mIBzoomOut;
	private Button locationShare;
	private TextView address_tv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.terminalId = getIntent().getStringExtra("terminalId");
		// The headPic extra is turned into a drawable resource id, used by getBitmapDescriptor
		// when no cached custom picture exists.
		this.headPicRes = StringConstant.getStudentMapHeadPic(getIntent().getStringExtra("headPic"));
		this.customHeadPic = getIntent().getStringExtra("customHeadPic");
		this.networkTime = getIntent().getStringExtra("networkTime");
		setContentView(R.layout.positionmap_p);
		ImageView headback = (ImageView)findViewById(R.id.headback);
		// The header arrow sets the result, finishes the activity and destroys the map view
		// directly.
		headback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				setResult(RESULT_CODE_POSITION,data);
				PositionMapY2Activity.this.finish();
				isMapViewDestory = true;
				mapView.onDestroy();
			}
		});
		refresh_rotat = (ImageView)findViewById(R.id.refresh_rotat);
		
		// A linear interpolator makes the animation on refresh_rotat run at an even rate with no
		// easing while a request is pending.
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		
		position_navigation = (ImageView)findViewById(R.id.position_navigation);
		describe_rl = (RelativeLayout)findViewById(R.id.describe_rl);
		position_navigation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Requires both a loaded map and a non-zero coordinate; a fix at 0/0 or before any
				// server answer shows the "cannot navigate yet" toast.
				if (mapLoaded && (lat != 0 && lng != 0)) {
					// A new synthesizer is created on each click and set to the cloud engine;
					// onGetNavigationText below speaks every guidance string through it.
					mTts = SpeechSynthesizer.createSynthesizer(PositionMapY2Activity.this,null);
					mTts.setParameter("voice_name","xiaoyan");
					mTts.setParameter("speed","50");
					mTts.setParameter("volume","80");
					mTts.setParameter("engine_type","cloud");
					Log.i("LatLng---",lat+"-"+lng);
					// Only an end point is passed to AmapNaviParams; start and waypoints are null
					// and the route type is driving.
					Poi end = new Poi("",new LatLng(lat,lng),"");
					AmapNaviPage.getInstance().showRouteActivity(PositionMapY2Activity.this,new AmapNaviParams(null, null, end, AmapNaviType.DRIVER), new INaviInfoCallback() {

						@Override
						public void onInitNaviFailure() {}

						@Override
						public void onGetNavigationText(String s) {
							mTts.startSpeaking(s,mSynListener);
						}

						@Override
						public void onLocationChange(AMapNaviLocation location) {}

						@Override
						public void onArriveDestination(boolean b) {}

						@Override
						public void onStartNavi(int arg0) {}

						@Override
						public void onCalculateRouteSuccess(int[] arg0) {}

						@Override
						public void onCalculateRouteFailure(int arg0) {}

						@Override
						public void onStopSpeaking() {}
					});
				}else {
					showShortToast("位置未成功获取,暂时不能导航！");
				}
			}
		});
		
		tv_radius = (TextView)findViewById(R.id.radius);
		tv_time = (TextView)findViewById(R.id.time);
		
		refreshMap = (Button)findViewById(R.id.refreshMap);
		refreshMap.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Three guards run in order: refresh disabled by setting "0", a request already in
				// progress, then the 60 s cooldown on clickRefreshTime.
				if ("0".equals(settingValue)) {
					showShortToast(R.string.toast_no_refresh_Y2);
				}else {
					if (positionState == 0) {
						showShortToast(R.string.toast_positioning);
					}else {
						if (clickRefreshTime != -1  && (System.currentTimeMillis() - clickRefreshTime) < 60 * 1000) {
							showShortToast(R.string.toast_refresh_later);
							Log.i("positionTime=操作频繁--",""+(System.currentTimeMillis() - clickRefreshTime));
						}else {
							// onRefreshMap makes a blocking HTTP post, so it runs on its own
							// thread rather than the UI thread.
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									onRefreshMap();
								}
							}).start();
						}
					}
				}
			}
		});
		
		switchingMap = (Button)findViewById(R.id.switchingMap);
		switchingMap.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSwitchingMap();
			}
		});
		
		mIBzoomIn = (Button)findViewById(R.id.mIBzoomIn);
		mIBzoomIn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// These buttons stand in for the built-in zoom controls, which are turned off
				// below.
				aMap.animateCamera(CameraUpdateFactory.zoomIn());
			}
		});
		
		mIBzoomOut = (Button)findViewById(R.id.mIBzoomOut);
		mIBzoomOut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				aMap.animateCamera(CameraUpdateFactory.zoomOut());
			}
		});
		
		locationShare = (Button)findViewById(R.id.location_share);
		locationShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(PositionMapY2Activity.this, PositionSharingActivity.class);
				// Passes isgpsI from the last server response, 0 until one arrives.
				i.putExtra("isgpsI", isgpsI);
				startActivity(i);
			}
		});
		headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText(R.string.position);
		headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		address_tv = (TextView)findViewById(R.id.address);
		mapView = (MapView) findViewById(R.id.map);
		// mapView must receive onCreate before init calls getMap; its other lifecycle calls are
		// forwarded in onResume, onPause, onSaveInstanceState and onDestroy.
		mapView.onCreate(savedInstanceState);
		init();
		aMap.setInfoWindowAdapter(this);
		aMap.setOnMapLoadedListener(this);
		// Rotation gestures are turned off so the map stays north-up.
		aMap.getUiSettings().setRotateGesturesEnabled(false);
		aMap.getUiSettings().setZoomControlsEnabled(false);
		position_ms = (ImageView)findViewById(R.id.ms);
		position_ms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(PositionMapY2Activity.this, PositionExplainActivity.class);
				i.putExtra("isgpsI", isgpsI);
				startActivity(i);
			}
		});
		// Starts the once-a-minute poll; a Thread object can be started only once.
		positionTimeThread.start();
	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// getMap is called only on the first init, so repeated calls keep the same AMap.
		if (aMap == null) {
			aMap = mapView.getMap();
		}
	}

	/**
	 * Runs on userPositionThread each second once the server has accepted a sendT78 request,
	 * asking for the position with address. A result is drawn only if its isgps is nonzero and its
	 * positiontime differs from lastPositionTime; any failed or null response ends the request and
	 * stops the spinner.
	 */
	private void getUserPosition() {
		Log.i( "dingWeiTime..", dingWeiTime + "");
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		Log.i("getUserPosition", paramsMap.toString());
		paramsMap.put("s", "userPosition");
		paramsMap.put("needAddr", "1");
		JSONObject result = new GKHttp(this).postReJSONObject("https://www.parentapp.example/app/parent/parent.app", paramsMap);
		Log.i("设备信息结果.222.", "" + result);
		if (result != null && HttpReturnJsonUtil.isSuccess(result)) {
			// Skips work until sendT182Gps's callback has set dingWeiTime, and after a timeout or
			// success has reset it.
			if (dingWeiTime != -1) {
				try {
					String time = result.getString("positiontime");
					Log.i("positionTime=====", "" + time);
					isgpsI = result.getInt("isgps");
					Log.i("positionTime====isgpsI=", "" + isgpsI);
					// If the time equals lastPositionTime the device has not reported yet, so the
					// poll keeps waiting; a new time with isgps 1 is drawn at once.
					if (isgpsI != 0 && !lastPositionTime.equals(time)) {
						if (isgpsI == 1) {
							lastPositionTime = time;
							initPositionMarker(result);
						} else {
							// isgps 8 is accepted only while nothing has been drawn for this
							// request, so one coarse fix is shown and later isgps 8 answers are
							// ignored, while an isgps 1 fix can still replace it.
							if (!refreshMarker) {
								if (isgpsI == 8) {
									lastPositionTime = time;
									initPositionMarker(result);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			dingWeiStart = false;
			positionState = 1;
			dingWeiTime = -1;
			Log.i("getUserPosition..", result + "");
			enableDingWeiTool(false);
			showShortToast(R.string.toast_http_fail2);
		}
	}

	private int isgpsI;

	/**
	 * Parses a server fix and redraws it through two UI runnables posted in order: the first
	 * updates labels, circle and removes the old marker, the second moves the camera, adds the new
	 * marker, ends or continues the request and saves the fix. Both read the isgpsI field at run
	 * time, and any JSON error silently abandons the update.
	 */
	private void initPositionMarker(final JSONObject result) {
		Log.i("重新定位了。。。", "重新定位了");
			try {
				if (result.has("lat")) {
					Log.i("进来了定位了。。。", "进来了定位了");
					lat = result.getDouble("lat");
					lng = result.getDouble("lng");
					// Only both values being zero counts as no position here; the stored lat/lng
					// still keep those zeros.
					if (lat == 0 && lng == 0) {
						showShortToast(R.string.toast_no_position);
					} else {
						final String positiontime = result.getString("positiontime");
						final String address = result.getString("address");
						isgpsI = result.getInt("isgps");
						Log.i("isgpsI...", isgpsI + "");
						final int radius = result.getInt("radius");
						final LatLng latlng = new LatLng(lat, lng);
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// isgps 0 means the answer carries no usable fix: the request is
								// ended and the failure toast shown.
								if (isgpsI == 0) {
									dingWeiStart = false;
									positionState = 1;
									dingWeiTime = -1;
									timeThreadRun = true;
									enableDingWeiTool(false);
									showShortToast(R.string.toast_position_p_fail);
								}else {
									Log.i("address...", address + "");
									Log.i("positiontime...", positiontime + "");
									// Drops everything up to the first "市"; when it is absent
									// indexOf gives -1 and substring(0) keeps the whole address,
									// so "A省B市C路" becomes "C路".
									int index = address.indexOf("市");
									String txt1 = address.substring(index + 1, address.length());
									address_tv.setText(txt1);
									newPositionTime = positiontime;
									Log.i("newPositionTime-------", newPositionTime + "");
									timeThreadRun = true;
									try {
										timeStr = DateUtil.getTimeFormatText(newPositionTime);
										Log.i("newPositionTime-------", timeStr + "");
										tv_time.setText(timeStr);
									} catch (Exception e) {}
									if(personMarker != null)
									{
										personMarker.remove();
									}
									// isgps 1 hides the radius label and shows the gps icon; isgps
									// 8 shows the radius in meters, the wifi icon and a circle;
									// other values change neither.
									if (isgpsI == 1) {
										if (personCircle != null) {
											personCircle.remove();
										}
										tv_radius.setVisibility(View.GONE);
										position_ms.setImageResource(R.drawable.gps);
									}else if (isgpsI == 8) {
										tv_radius.setVisibility(View.VISIBLE);
										tv_radius.setText("精度"+radius+"米");
										position_ms.setImageResource(R.drawable.wifi);
										if (personMarker != null) {
											personMarker.remove();
										}
										if (personCircle != null) {
											personCircle.remove();
										}
										// Circle radius is the response's radius in meters; the
										// fill uses the stroke color with alpha 0x33.
										personCircle = aMap.addCircle(new CircleOptions().center(latlng).radius(radius).strokeColor(0xFF2EABEB).fillColor(0x332EABEB).strokeWidth(2));
									}
									describe_rl.setVisibility(View.VISIBLE);
								}
							}
						});
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (isgpsI != 0) {
									// Recenters at zoom 16 from getZoom on every accepted fix.
									aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, getZoom()));
									showIconInMap(latlng);
									Log.i("positionTime=定位类型了。。。", "定位类型--"+ isgpsI +"");
									// Only isgps 1 ends the request here; after isgps 8
									// dingWeiTime stays set so userPositionThread keeps polling
									// for a better fix until its 60 s limit.
									if (isgpsI == 1) {
										Log.i("positionTime=定位结束了。。。", "定位成功--"+ isgpsI +"");
										dingWeiStart = false;
										dingWeiTime = -1;
									}
									enableDingWeiTool(false);
									positionState = 1;
									if (!refreshMarker) {
										showShortToast(R.string.toast_position_success);
									}
									// Updates the saved row only if one already exists for this
									// terminal; no row is inserted. The stored address is the
									// trimmed text from address_tv.
									PositionDB positionDB = new PositionDB(PositionMapY2Activity.this);
									Position position = positionDB.select(terminalId);
									if (position != null) {
										positionDB.update(position.getId(), terminalId, address_tv.getText().toString(), newPositionTime, lat + "," + lng, isgpsI + "", radius + "");
									}
									// From here on later isgps 8 answers are ignored, the success
									// toast is suppressed and the timeout ends quietly.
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
	 * Adds a centered, draggable marker with the head picture and opens its info window at once.
	 * The snippet takes newPositionTime from index 11, which for a "yyyy-MM-dd HH:mm:ss" string is
	 * the HH:mm:ss part, so that string needs at least 11 characters.
	 */
	public void showIconInMap(LatLng latlng) {
		MarkerOptions markerOpt = new MarkerOptions().position(latlng).anchor(0.5f, 0.5f).snippet(newPositionTime.substring(11, newPositionTime.length())).icon(getBitmapDescriptor()).draggable(true);
		this.personMarker = aMap.addMarker(markerOpt);
		this.personMarker.showInfoWindow();
	}

	/**
	 * Polls the last known position immediately and then every 60 s; exceptions are swallowed so
	 * one failed poll does not stop the loop, which ends after a pass where isActivityDestroy is
	 * true.
	 */
	private Thread positionTimeThread = new Thread(new Runnable() {
		
		@Override
		public void run() {
			for (;;) {
				Log.i("进入线程了。。", "newPositionTime---  "+ newPositionTime);
				try {
					getLastUserPosition();
					Thread.sleep(60 * 1000);
				} catch (Exception e) {
				}
				if (isActivityDestroy()) {
					break;
				}
			}
			Log.i("线程--结束了。。", "positionTimeThread---  " + dingWeiTime + "  " + dingWeiStart);
		}
	});
	
	private TextView headtitle;

	private ImageView refresh_rotat;

	private ImageView position_navigation;

	private Animation operatingAnim;

	/**
	 * Time of the newest fix already seen; getUserPosition ignores answers carrying this same
	 * time.
	 */
	private String lastPositionTime = "";
	/**
	 * Formatted time label, written on worker threads and read by UI runnables.
	 */
	String timeStr = "";
	
	/**
	 * Runs on a worker thread and decides between showing the server's current fix and asking the
	 * device for a new one. The fix's age is now minus positiontime: a fix 90 s old gives 90000 >=
	 * 60000 and calls sendT182Gps, while one 20 s old with isgps 1 goes straight to
	 * initPositionMarker.
	 */
	public void onRefreshMap() {
		Log.i("positionTime=刷新地图位置....", dingWeiTime + "刷新地图位置");
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "userPosition");
		paramsMap.put("needAddr", "1");
		final JSONObject result = new GKHttp(this).postReJSONObject("https://www.parentapp.example/app/parent/parent.app", paramsMap);
		Log.i("设备信息结果", "" + result);

			if (result == null) {
				showShortToast(R.string.toast_http_fail2);
			} else if (HttpReturnJsonUtil.isSuccess(result)) {
				if (result.has("lat")) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							try {
								clickRefreshTime = System.currentTimeMillis();
								final String positionTime = result.getString("positiontime");
								// Recording the current server time means the following poll
								// accepts only a fix reported after it.
								lastPositionTime = positionTime;
								isgpsI = result.getInt("isgps");
								Log.i("positionTime=====", ""+ positionTime);
								long d = DateUtil.getDateLongByStr(positionTime);
								timeLong = (System.currentTimeMillis() - d);
								Log.i("positionTime=刷新地图-11", timeLong + "---" + isgpsI);
								// Before sending, the spinner starts, positionState 0 blocks
								// further clicks, refreshMarker is cleared and dingWeiTime stays
								// -1 until the server accepts the request.
								if (timeLong >= 60 * 1000) {
									Log.i("positionTime=一分钟以前的", "" + timeLong);
									enableDingWeiTool(true);
									positionState = 0;
									refreshMarker = false;
									dingWeiStart = true;
									dingWeiTime = -1;
									sendT182Gps();
								}else if (timeLong < 60 * 1000) {
									// A recent answer with isgps 0 carries no usable fix, so a new
									// one is requested just as for a stale fix.
									if (isgpsI == 0) {
										enableDingWeiTool(true);
										positionState = 0;
										refreshMarker = false;
										dingWeiStart = true;
										dingWeiTime = -1;
										sendT182Gps();
									}else {
										initPositionMarker(result);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			} else {
				// A server error clears the cooldown so the user can retry at once.
				clickRefreshTime = -1;
				showShortToast(StringConstant.getErrorMsg(HttpReturnJsonUtil.getErrorCode(result)));
			}
		
	}

	/**
	 * Age in milliseconds of the server's fix at the last refresh.
	 */
	public long timeLong;

	public void onSwitchingMap() {
		// Toggles between normal and satellite tiles, with mapType holding the current choice.
		if (mapType.equals("NORMAL")) {
			mapType = "SATELLITE";
			aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
		} else {
			mapType = "NORMAL";
			aMap.setMapType(AMap.MAP_TYPE_NORMAL);
		}
	}

	@Override
	public void onMapLoaded() {
		Log.i("position--onMapLoaded", "onMapLoaded");
		Log.i("dingWeiTime....", dingWeiTime + "");
		try {
			PositionDB positionDB = new PositionDB(this);
			Position position = positionDB.select(terminalId);
			String lastLatLng = position.getLastLatLng();
			if (lastLatLng != null && lastLatLng.length() > 0) {
				String[] ss = lastLatLng.split(",");
				LatLng latlng = new LatLng(Double.valueOf(ss[0]), Double.valueOf(ss[1]));
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng,getZoom()));
				newPositionTime = position.getPositionTime();
				showIconInMap(latlng);
			}
		} catch (Exception e1) {
		}

		mapLoaded = true;
		// Both calls do network work, so they run off the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				getLastUserPosition();
				initSettingValue();
			}
		}).start();
	}

	/**
	 * Fetches positionMode asynchronously; on failure settingValue stays null and refresh remains
	 * allowed.
	 */
	private void initSettingValue() {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "getY2Setting");
		final GKHttp http = new GKHttp(this);
		http.requestReJSONObjectAsync("https://www.parentapp.example/app/parent/parent.app", false, 0, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {

					@Override
					public void onHttpReturn(JSONObject result) {
						Log.i("定位结果值。。。", result + "");
						if (result == null) {
							showShortToast(R.string.toast_http_fail2);
						} else if (HttpReturnJsonUtil.isSuccess(result)) {
							try {
								settingValue = result.getString("positionMode");
								if ("".equals(settingValue)) {
									settingValue = "1";
								}
							} catch (Exception e) {
							}
						} else {
							showShortToast(StringConstant.getErrorMsg(HttpReturnJsonUtil.getErrorCode(result)));
						}
					}
				});
	}
	
	/**
	 * Starts a request the same way a stale refresh does, and also starts positionTimeThread.
	 */
	private void position() {
		dingWeiStart = true;
		positionState = 0;
		enableDingWeiTool(true);
		positionTimeThread.start();
		sendT182Gps();
	}

	/**
	 * Fetches the current fix without an address request and draws it through
	 * initPositionMarkerForFail with fail false, so an isgps 0 answer quietly shows the saved
	 * position instead. A server error also clears dingWeiStart, which ends a running
	 * userPositionThread after its current pass.
	 */
	private void getLastUserPosition() {
			Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
			paramsMap.put("s", "userPosition");
			final JSONObject result = new GKHttp(this).postReJSONObject("https://www.parentapp.example/app/parent/parent.app", paramsMap);
			Log.i("设备信息结果====", "" + result);
			if (result == null) {
				showShortToast(R.string.toast_http_fail2);
			} else if (HttpReturnJsonUtil.isSuccess(result)) {
				if (result.has("lat")) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							try {
								PositionMapY2Activity.this.initPositionMarkerForFail(result, false);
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
				dingWeiStart = false;
				positionState = 1;
			}
	}

	/**
	 * Millis when the last sendT78 request was sent.
	 */
	private long sendT78Time;

	/**
	 * Posts sendT78 for the Y2 type asynchronously; only its success callback sets dingWeiTime and
	 * so arms polling. A new userPositionThread is started straight away and spins once a second
	 * until that happens or dingWeiStart is cleared.
	 */
	private void sendT182Gps() {
		sendT78Time = System.currentTimeMillis();
		Log.i("positionTime===sendT182", "" + new Date());
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "sendT78");
		paramsMap.put("softType", "Y2");
		final GKHttp http = new GKHttp(this);
		http.requestReJSONObjectAsync("https://www.parentapp.example/app/parent/parent.app", false, 1, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {

					@Override
					public void onHttpReturn(JSONObject result) {
						Log.i("sendT182Gps----", result + "");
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
							clickRefreshTime = -1;
							showShortToast(StringConstant.getErrorMsg(HttpReturnJsonUtil.getErrorCode(result)));
						}
					}
				});

		userPositionThread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (dingWeiStart) {
					Log.i("进入线程了。。", "userPositionThread---  "+ dingWeiTime);
					try {
						// Times out 60 s after acceptance: accepted at 0, the pass at about 61 s
						// sees 61000 > 60000.
						if (dingWeiTime != -1 && System.currentTimeMillis() - dingWeiTime > 60 * 1000) {
							Log.i("线程--定位超时了。。", "userPositionThread---  " + dingWeiTime);
							// Nothing drawn for this request: report failure and fall back to
							// getPositionForFail. If a coarse fix was already drawn, the request
							// just ends quietly.
							if (!refreshMarker) {
								dingWeiStart = false;
								dingWeiTime = -1;
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										enableDingWeiTool(false);
										positionState = 1;
										Log.i("positionTime=定位超时-结束定位","" + dingWeiTime);
										showShortToast(R.string.toast_position_p_fail);
									}
								});

								getPositionForFail();

							} else {
								dingWeiStart = false;
								dingWeiTime = -1;
								enableDingWeiTool(false);
								positionState = 1;
								Log.i("positionTime=结束这次定位", "" + dingWeiTime);
							}
						}
						// Polls only while armed; after a timeout dingWeiTime is -1 and
						// dingWeiStart is false, so the loop exits.
						if (dingWeiTime != -1) {
							Log.i("线程--定位了。。", "userPositionThread---  " + dingWeiTime);
							getUserPosition();
						}
						Thread.sleep(1000);
					} catch (Exception e) {
					}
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
	 * Replaced by a fresh thread on each sendT182Gps call.
	 */
	private Thread userPositionThread;

	/**
	 * Runs on userPositionThread after a timeout; fail true makes an isgps 0 answer show the
	 * failure toast before the saved position is redrawn.
	 */
	private void getPositionForFail() {
			Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
			Log.i("getUserPosition", paramsMap.toString());
			paramsMap.put("s", "userPosition");
			paramsMap.put("needAddr", "1");
			JSONObject result = new GKHttp(this).postReJSONObject("https://www.parentapp.example/app/parent/parent.app", paramsMap);
			Log.i("positionTime=result==", "" + result);
			if (result != null && HttpReturnJsonUtil.isSuccess(result)) {
				initPositionMarkerForFail(result, true);
			} else {
				showShortToast(R.string.toast_http_fail2);
			}
	}

	/**
	 * Redraws a server fix in one UI runnable and, unlike initPositionMarker, leaves request state
	 * alone. When isgps is 0 it redraws the PositionDB row instead, parsing its isgps, radius,
	 * time and "lat,lng"; JSON errors before posting abandon the update.
	 */
	private void initPositionMarkerForFail(final JSONObject result, final boolean fail) {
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
						Log.i("positionTime-定位失败", result + "");
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// The old marker goes first, so an isgps 0 answer with no saved
								// row leaves the map without a marker.
								if(personMarker != null)
								{
									personMarker.remove();
								}
								if (isgpsI == 0) {
									if (fail) {
										showShortToast(R.string.toast_position_p_fail);
									}
									PositionDB positionDB = new PositionDB(PositionMapY2Activity.this);
									Position position = positionDB.select(terminalId);
									if (position != null) {
										int isgpsI2 = Integer.parseInt(position.getIsGps());
										int radius2 = Integer.parseInt(position.getRadius());
										String address2 = position.getAddress();
										String positionTime2 = position.getPositionTime();
										newPositionTime = positionTime2;
										String[] ss = position.getLastLatLng().split(",");
										Double lat2 = Double.parseDouble(ss[0]);
										Double lng2 = Double.parseDouble(ss[1]);
										LatLng latlng2 = new LatLng(lat2, lng2);
										// The saved address was stored from address_tv, so it is
										// already trimmed and is shown as is.
										address_tv.setText(address2);
										try {
											timeStr = DateUtil.getTimeFormatText(positionTime2);
											tv_time.setText(timeStr);
										} catch (Exception e) {}
										if (isgpsI2 == 1) {
											if (personCircle != null) {
												personCircle.remove();
											}
											tv_radius.setVisibility(View.GONE);
											position_ms.setImageResource(R.drawable.gps);
										}else if (isgpsI2 == 8) {
											tv_radius.setVisibility(View.VISIBLE);
											tv_radius.setText("精度"+radius2+"米");
											position_ms.setImageResource(R.drawable.wifi);
											if (personCircle != null) {
												personCircle.remove();
											}
											personCircle = aMap.addCircle(new CircleOptions().center(latlng2).radius(radius2).strokeColor(0xFF2EABEB).fillColor(0x332EABEB).strokeWidth(2));
										}
										describe_rl.setVisibility(View.VISIBLE);
										aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng2, getZoom()));
										showIconInMap(latlng2);
									}
								}else {
									newPositionTime = positiontime;
									// Same trimming after the first "市" as in initPositionMarker.
									int index = address.indexOf("市");
									String txt1 = address.substring(index + 1, address.length());
									address_tv.setText(txt1);
									try {
										timeStr = DateUtil.getTimeFormatText(positiontime);
										tv_time.setText(timeStr);
									} catch (Exception e) {}
									if (isgpsI == 1) {
										if (personCircle != null) {
											personCircle.remove();
										}
										tv_radius.setVisibility(View.GONE);
										position_ms.setImageResource(R.drawable.gps);
									}else if (isgpsI == 8) {
										tv_radius.setVisibility(View.VISIBLE);
										tv_radius.setText("精度"+radius+"米");
										position_ms.setImageResource(R.drawable.wifi);
										if (personCircle != null) {
											personCircle.remove();
										}
										personCircle = aMap.addCircle(new CircleOptions().center(latlng).radius(radius).strokeColor(0xFF2EABEB).fillColor(0x332EABEB).strokeWidth(2));
									}
									describe_rl.setVisibility(View.VISIBLE);
									aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, getZoom()));
									showIconInMap(latlng);
									PositionDB positionDB = new PositionDB(PositionMapY2Activity.this);
									Position position = positionDB.select(terminalId);
									if (position != null) {
										// Saves the shown fix so onMapLoaded and the isgps 0
										// fallback can restore it.
										positionDB.update(position.getId(), terminalId, address_tv.getText().toString(), positiontime, lat + "," + lng, isgpsI + "", radius + "");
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
	 * Posts to the UI thread so worker threads can call it; true starts the animation and shows
	 * the positioning title, false stops it and restores the plain title.
	 */
	private void enableDingWeiTool(final boolean enable) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (enable) {
					refresh_rotat.setVisibility(View.VISIBLE);
					refresh_rotat.startAnimation(operatingAnim);
					headtitle.setText(R.string.positioning);
				}else {
					Log.i("enableDingWeiTool", enable+"");
					refresh_rotat.clearAnimation();
					refresh_rotat.setVisibility(View.GONE);
					headtitle.setText(R.string.position);
				}
			}
		});

	}

	/**
	 * Every camera move in this class uses this fixed zoom of 16.
	 */
	private float getZoom() {
		return 16;
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.mapView.onResume();
		try {
			if (!"".equals(newPositionTime)) {
				timeStr = DateUtil.getTimeFormatText(newPositionTime);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						tv_time.setText(timeStr);
					}
				});
			}
		} catch (Exception e1) {}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		setResult(RESULT_CODE_POSITION,data);
		finish();
		isMapViewDestory = true;
		this.mapView.onDestroy();
		timeThreadRun = false;
		dingWeiTime = -1;
		dingWeiStart = true;
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isMapViewDestory = true;
		timeThreadRun = false;
		dingWeiTime = -1;
		dingWeiStart = true;
		mapView.onDestroy();
	}

	/*
	 * 生成用于标记用户位置的图标并返回
	 */
	private BitmapDescriptor getBitmapDescriptor() {
		Bitmap b;
		if (this.customHeadPic.length() > 0) {
			File file = ImageUtil.getCache("/belteZa/shp", this.customHeadPic);
			if (file != null) {
				b = ImageUtil.getSuitableBitmapAll(file, HEAD_PIC_HEIGHT, HEAD_PIC_WIDTH, false);
				b = ImageUtil.getRCB(b, 70);
			} else {
				b = BitmapFactory.decodeResource(getResources(), this.headPicRes);
				b = ImageUtil.getSuitableBitmapAll(b, HEAD_PIC_HEIGHT, HEAD_PIC_WIDTH, false);
				b = ImageUtil.getRCB(b, 70);
			}
		} else {
			b = BitmapFactory.decodeResource(getResources(), this.headPicRes);
			b = ImageUtil.getSuitableBitmapAll(b, HEAD_PIC_HEIGHT, HEAD_PIC_WIDTH, false);
			b = ImageUtil.getRCB(b, 70);
		}
		BitmapDescriptor ret = BitmapDescriptorFactory.fromBitmap(b);
		return ret;
	}
	public static int HEAD_PIC_WIDTH = 100;// 头像的宽高（像素）
	public static int HEAD_PIC_HEIGHT = 100;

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
	 * Fills an info window: the close badge hides it, the snippet is rendered as HTML in black 14
	 * sp text, and the gpsposition line is hidden.
	 */
	public void render(final Marker marker, View view) {
		ImageView imageView = (ImageView) view.findViewById(R.id.badge);
		imageView.setImageResource(R.drawable.close);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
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
	 * Created anew for each navigation click and used to speak guidance text.
	 */
	private SpeechSynthesizer mTts;
	/**
	 * Every callback is empty, so speech is started and not tracked.
	 */
	private SynthesizerListener mSynListener = new SynthesizerListener() {
		// 会话结束回调接口，没有错误时，error为null
		public void onCompleted(SpeechError error) {}
		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos,String info) {}
		// 开始播放
		public void onSpeakBegin() {}
		// 暂停播放
		public void onSpeakPaused() {}
		// 播放进度回调
		// percent为播放进度0~100,beginPos为播放音频流的起始字节,endPos表示播放音频流的结束字节
		public void onSpeakProgress(int percent, int beginPos, int endPos) {}
		// 恢复播放
		public void onSpeakResumed() {}
		// 会话事件回调接口
		public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {}
		};
}
