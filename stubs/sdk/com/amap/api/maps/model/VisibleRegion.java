// Stand-in for the map SDK's VisibleRegion: holds the box of the map that the stand-in camera shows.
package com.amap.api.maps.model;

public class VisibleRegion {

	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
