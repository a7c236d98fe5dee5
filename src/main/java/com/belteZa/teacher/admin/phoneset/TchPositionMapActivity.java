/*
 * Shows a student's reported position on an AMap map and refreshes it about once a minute while
 * the screen is visible. onResume schedules a timer task and onPause cancels it; each run calls
 * getUserPosition, whose async reply passes through initPositionMarker into lat, lng and html and
 * then positionInMap. positionInMap draws only after the map has loaded and a non-zero position is
 * known, so whichever of those two arrives last draws the marker. getInfoWindow builds the
 * marker's window through render, and isPersonWindowShow keeps it open or closed across marker
 * redraws.
 */
package com.belteZa.teacher.admin.phoneset;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.teacher.constant.TchHttpConstant;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.util.ImageUtil;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

//位置地图
public class TchPositionMapActivity extends WaitDialogActivity implements AMap.InfoWindowAdapter,
	AMap.OnMarkerClickListener, AMap.OnMapLoadedListener {
	
	/**
	 * Marker icon size in pixels, passed to ImageUtil when the head picture is built; these are
	 * public and not final.
	 */
	public static int HEAD_PIC_WIDTH=100;
	public static int HEAD_PIC_HEIGHT=100;

	/**
	 * Read from the launching intent and sent as the id parameter of every position query.
	 */
	private String studentId;
	/**
	 * The refresh task now scheduled; onResume replaces it and onPause cancels it, while
	 * positionTimer itself is kept.
	 */
	private TimerTask timerTask;
	
	/**
	 * Title given to the student marker; onMarkerClick and the close badge compare against it to
	 * tell this marker from any other.
	 */
	private String TITLE_PERSON="person";
	
	private AMap aMap;
	private MapView mapView;

	private Marker personMarker;
	/**
	 * True once a marker has been drawn, so later updates remove that marker before adding its
	 * replacement.
	 */
	private boolean isPersonMarkerShow=false;
	/**
	 * Whether the student's info window should be open; a redraw reopens it only when this is
	 * true.
	 */
	private boolean isPersonWindowShow=false;
	
	private boolean hasDefaultZoomInit=false;
	
	private Timer positionTimer = new Timer();
	/**
	 * Time the last fetch started; 0 means none yet, so the first startTimer sees a gap of more
	 * than a minute and fetches at once.
	 */
	private long positionTime = 0L;
	/**
	 * A zero in either coordinate is treated by positionInMap as no position yet.
	 */
	private double lat=0D;
	private double lng=0D;
	private String html="";
	/**
	 * Set by onMapLoaded; until then positionInMap only keeps the coordinates and draws nothing.
	 */
	private boolean mapLoaded=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		studentId = getIntent().getStringExtra("studentId");
		
		setContentView(R.layout.t_positionmap);

		//顶端标题
		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("位置地图");
		headtitle.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);

		//顶端返回按钮
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE); 
		headback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mapView = (MapView) findViewById(R.id.map);
		// The MapView must receive onCreate before init calls getMap, and the other lifecycle
		// callbacks below are forwarded to it.
		mapView.onCreate(savedInstanceState);
		
		init();
		
		aMap.setInfoWindowAdapter(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnMapLoadedListener(this);
		
	}
	
	private void init() {
		if (aMap == null) {
			aMap = mapView.getMap();
		}
	}
	
	private void startTimer(){
		// Milliseconds since the last fetch started; while positionTime is still 0 this is far
		// over a minute.
		long cc=System.currentTimeMillis()-positionTime;
		// When a minute or more has passed, fetch at once on a background thread instead of
		// waiting for the timer.
		if(cc>=60*1000){
			positionTime = System.currentTimeMillis();
			new Thread(new Runnable() {
				@Override
				public void run() {
					getUserPosition();
				}
			}).start();
		}
		timerTask=new TimerTask() {
			
			@Override
			public void run() {
				
				// Stamps the start of this run before the 15-second wait, so a pause during the
				// wait still counts this fetch as started when onResume measures the gap.
				positionTime = System.currentTimeMillis();
				
				try {
					Thread.sleep(15000);
				} catch (Exception e) {
				}
				
				getUserPosition();
			}
		};
		// The first run comes after 1 ms if a minute has passed, otherwise when the minute runs
		// out, then every 60 s; for example, resumed 20000 ms after the last fetch, the delay is
		// 40000 ms.
		positionTimer.schedule(timerTask,
				cc >= 60 * 1000 ? 1 : 60 * 1000 - cc,60 * 1000);
	}
	
	private void stopTimer() {
		// Only the task is cancelled, so positionTimer stays usable and onResume can schedule a
		// new task.
		timerTask.cancel();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		startTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		stopTimer();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
	
	/**
	 * Runs off the UI thread, from the Thread in startTimer or from the timer thread; the marker
	 * is updated only when the reply is non-null and reported as a success.
	 */
	private void getUserPosition(){
		
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "queryPosition");
		paramsMap.put("id", studentId);

		final GKHttp http = new GKHttp(this);
		http.requestReJSONObjectAsync(TchHttpConstant.URL, false , 0, paramsMap,
		new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if (result != null && HttpReturnJsonUtil.isSuccess(result)) {
					initPositionMarker(result);
				}
			}
		});
		
	}
	
	/**
	 * Once lat is present, lng and html are also required; a missing key or a bad value throws,
	 * the exception is swallowed, lat may already have been overwritten, and no redraw happens.
	 */
	private void initPositionMarker(JSONObject result){
		try {
			if (result.has("lat")) {
				lat = result.getDouble("lat");
				lng = result.getDouble("lng");
				html = result.getString("html");
				
				positionInMap();
			}
		} catch (Exception e) {
		}
	}

	private void positionInMap() {
		// Both checks are needed because the map and the server reply can finish in either order,
		// and this method is called from both places.
		if(mapLoaded && lat!=0 && lng!=0){
			LatLng latlng = new LatLng(lat, lng);

			if (personMarker == null) {

				personMarker = aMap.addMarker(new MarkerOptions()
						.position(latlng)
						.anchor(0.5f,0.5f)
						.title(TITLE_PERSON)
						.snippet(html)
						.icon(getBitmapDescriptor())
						.draggable(true));
				// The camera moves only when the marker is first drawn; later updates leave the
				// user's view as it is.
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, getZoom()));

				// Opens the info window 10 ms later on the UI thread and marks it as open, so
				// later redraws keep it open.
				new Thread(new Runnable() {
					@Override
					public void run() {
						
						try {
							Thread.sleep(10);
						} catch (Exception e) {
						}
						
						TchPositionMapActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								personMarker.showInfoWindow();
								isPersonWindowShow = true;
							}
						});
					}
				}).start();
				
			} else {
				// Updates replace the marker instead of moving it, so the position, snippet and
				// icon are all rebuilt.
				if (isPersonMarkerShow) {
					personMarker.remove();
					personMarker.destroy();
				}
				personMarker = aMap.addMarker(new MarkerOptions()
						.position(latlng)
						.anchor(0.5f,0.5f)
						.title(TITLE_PERSON)
						.snippet(html)
						.icon(getBitmapDescriptor())
						.draggable(true));
				
				// Reopens the window only if the user has not closed it with the badge or by
				// clicking another marker.
				if(isPersonWindowShow){

					new Thread(new Runnable() {
						@Override
						public void run() {
							
							try {
								Thread.sleep(10);
							} catch (Exception e) {
							}
							
							TchPositionMapActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									personMarker.showInfoWindow();
								}
							});
						}
					}).start();

				}
			}

			isPersonMarkerShow = true;

		}
	}
	
	@Override
	public View getInfoContents(Marker arg0) {
		View infoContent = getLayoutInflater().inflate(R.layout.custom_info_contents, null);
		render(arg0, infoContent);
		return null;
	}

	@Override
	public View getInfoWindow(Marker arg0) {
		// Returns a fully rendered custom window for every marker, with its close badge and HTML
		// snippet.
		View infoWindow = getLayoutInflater().inflate(R.layout.custom_info_window, null);
		render(arg0, infoWindow);
		return infoWindow;
	}

	/**
	 * 监听点击marker事件回调
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false keeps the map's own click handling after the window opens; the flag
		// records whether the clicked marker is the student's.
		marker.showInfoWindow();
		if (marker.getTitle().equals(TITLE_PERSON)) {
			isPersonWindowShow = true;
		} else {
			isPersonWindowShow = false;
		}
		return false;
	}

	/**
	 * 监听amap地图加载成功事件回调
	 */
	@Override
	public void onMapLoaded() {
		// Handles the case where a position arrived before the map finished loading.
		mapLoaded=true;
		positionInMap();
	}
	
	/**
	 * 渲染marker的信息窗口
	 */
	public void render(final Marker marker, View view) {

		ImageView imageView = ((ImageView) view.findViewById(R.id.badge));
		// The badge works as a close button; closing the student's window clears the flag so the
		// next refresh does not reopen it.
		imageView.setImageResource(R.drawable.close);

		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				marker.hideInfoWindow();
				if (marker.getTitle().equals(TITLE_PERSON)) {
					isPersonWindowShow = false;
				}
			}
		});
		
		String snippet = marker.getSnippet();
		TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
		if (snippet != null) {
			snippetUi.setTextColor(Color.BLACK);
			snippetUi.setTextSize(14);
			// The snippet is the html string from the server and is rendered as HTML.
			snippetUi.setText(Html.fromHtml(snippet));
		} else {
			snippetUi.setText("");
		}
	}
	
	private float getZoom(){
		// The default zoom is 17; the current camera zoom is used only when hasDefaultZoomInit is
		// true.
		float getValue=17f;
		if(hasDefaultZoomInit){
			getValue=aMap.getCameraPosition().zoom;
		}
		return getValue;
	}
	
	private BitmapDescriptor getBitmapDescriptor(){
		
		// Builds a new icon for every marker added: the default head picture is scaled to
		// HEAD_PIC_HEIGHT by HEAD_PIC_WIDTH, then passed through ImageUtil.getRCB with 70f.
		Bitmap roatebitmap=BitmapFactory.decodeResource(getResources(), R.drawable.headpic_default);
		roatebitmap = ImageUtil.getSuitableBitmapAll(roatebitmap,HEAD_PIC_HEIGHT,HEAD_PIC_WIDTH,false);
		roatebitmap=ImageUtil.getRCB(roatebitmap, 70f);
		return BitmapDescriptorFactory.fromBitmap(roatebitmap);
	}
	
}
