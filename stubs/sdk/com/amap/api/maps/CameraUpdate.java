// Stand-in for the map SDK's CameraUpdate: a change of the stand-in camera (new centre and/or zoom), made by
// CameraUpdateFactory and applied by AMap.moveCamera / animateCamera.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class CameraUpdate {

	private final LatLng target;
	private final Float zoom;
	private final float zoomBy;

	CameraUpdate(LatLng target, Float zoom, float zoomBy) {
		this.target = target;
		this.zoom = zoom;
		this.zoomBy = zoomBy;
	}

	CameraPosition applyTo(CameraPosition current) {
		LatLng t = target != null ? target : current.target;
		float z = zoom != null ? zoom.floatValue() : current.zoom + zoomBy;
		return new CameraPosition(t, Math.max(AMap.MIN_ZOOM, Math.min(AMap.MAX_ZOOM, z)));
	}
}
