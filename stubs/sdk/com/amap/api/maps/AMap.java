// Stand-in for the map SDK's AMap: draws no map. It keeps the markers, circles, polylines, camera, map type,
// UI switches and listeners the app sets, so a run can read them back; calls onMapLoaded once its MapView has been
// created; shows a marker's info window (the view the app's InfoWindowAdapter makes) on top of the MapView.
package com.amap.api.maps;

import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	static final float MIN_ZOOM = 3f;
	static final float MAX_ZOOM = 19f;
	private static final float START_ZOOM = 12f;

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final MapView mapView;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
	private final List<Circle> circles = new CopyOnWriteArrayList<Circle>();
	private final List<Polyline> polylines = new CopyOnWriteArrayList<Polyline>();
	private volatile CameraPosition cameraPosition = new CameraPosition(null, START_ZOOM);
	private int mapType = MAP_TYPE_NORMAL;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMapLoadedListener onMapLoadedListener;
	private OnMarkerClickListener onMarkerClickListener;
	private boolean mapLoaded;
	private Marker infoWindowMarker;
	private View infoWindowView;

	AMap(MapView mapView) {
		this.mapView = mapView;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		onMapLoadedListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.applyTo(cameraPosition);
	}

	/** No animation in the stand-in: the camera moves at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public Projection getProjection() {
		return new Projection(cameraPosition, mapView.getWidth(), mapView.getHeight());
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(this, options);
		circles.add(circle);
		return circle;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	/** Removes every marker, circle and line, and closes the info window. */
	public void clear() {
		closeInfoWindow();
		markers.clear();
		circles.clear();
		polylines.clear();
	}

	public void setMapType(int type) {
		mapType = type;
	}

	// ---- stand-in plumbing, called by the stand-in Marker and Circle ----

	public void showInfoWindowOf(Marker marker) {
		if (infoWindowMarker != null && infoWindowMarker != marker) {
			infoWindowMarker.infoWindowClosed();
		}
		View view = null;
		if (infoWindowAdapter != null) {
			view = infoWindowAdapter.getInfoWindow(marker);
			if (view == null) {
				view = infoWindowAdapter.getInfoContents(marker);
			}
		}
		infoWindowMarker = marker;
		infoWindowView = view;
		mapView.showInfoWindowView(view);
	}

	public void hideInfoWindowOf(Marker marker) {
		if (infoWindowMarker == marker) {
			closeInfoWindow();
		}
	}

	public void removeFromMap(Object mapObject) {
		markers.remove(mapObject);
		circles.remove(mapObject);
		polylines.remove(mapObject);
	}

	private void closeInfoWindow() {
		if (infoWindowMarker != null) {
			infoWindowMarker.infoWindowClosed();
		}
		infoWindowMarker = null;
		infoWindowView = null;
		mapView.showInfoWindowView(null);
	}

	/** Called once by MapView after its onCreate, on the main looper. */
	void mapLoaded() {
		mapLoaded = true;
		if (onMapLoadedListener != null) {
			onMapLoadedListener.onMapLoaded();
		}
	}

	// ---- read-back for tests ----

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public List<Circle> getCircles() {
		return new ArrayList<Circle>(circles);
	}

	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(polylines);
	}

	public int getMapType() {
		return mapType;
	}

	public boolean isMapLoaded() {
		return mapLoaded;
	}

	public InfoWindowAdapter getInfoWindowAdapter() {
		return infoWindowAdapter;
	}

	public OnMapLoadedListener getOnMapLoadedListener() {
		return onMapLoadedListener;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return onMarkerClickListener;
	}

	/** The marker whose info window is open, or null. */
	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	/** The view the app's InfoWindowAdapter made for the open info window, or null. */
	public View getInfoWindowView() {
		return infoWindowView;
	}
}
