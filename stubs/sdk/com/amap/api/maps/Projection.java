// Stand-in for the map SDK's Projection: works out the box the stand-in camera shows from its centre, its zoom
// and the map view's size in pixels (a flat grid of 256-pixel tiles, world width 360 degrees at zoom 0).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

public class Projection {

	private final CameraPosition camera;
	private final int widthPx;
	private final int heightPx;

	Projection(CameraPosition camera, int widthPx, int heightPx) {
		this.camera = camera;
		this.widthPx = widthPx;
		this.heightPx = heightPx;
	}

	public VisibleRegion getVisibleRegion() {
		if (camera.target == null) {
			return new VisibleRegion(new LatLngBounds(null, null));
		}
		double degreesPerPx = 360.0 / (256.0 * Math.pow(2, camera.zoom));
		double halfLat = heightPx * degreesPerPx / 2;
		double halfLng = widthPx * degreesPerPx / 2;
		LatLng c = camera.target;
		return new VisibleRegion(new LatLngBounds(new LatLng(c.latitude - halfLat, c.longitude - halfLng),
				new LatLng(c.latitude + halfLat, c.longitude + halfLng)));
	}
}
