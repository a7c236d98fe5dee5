// Stand-in for the map SDK's CameraPosition: the point the stand-in map is centred on (null until the app moves the
// camera) and its zoom level.
package com.amap.api.maps.model;

public class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
