// Stand-in for the map SDK's CameraUpdateFactory: zoomIn/zoomOut change the stand-in camera's zoom by 1,
// newLatLngZoom centres it on a point at a given zoom.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate zoomIn() {
		return new CameraUpdate(null, null, 1f);
	}

	public static CameraUpdate zoomOut() {
		return new CameraUpdate(null, null, -1f);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, Float.valueOf(zoom), 0f);
	}
}
