// Stand-in for the map SDK's Polyline: keeps the options (points, width, colour) it was added with.
package com.amap.api.maps.model;

public class Polyline {

	private final PolylineOptions options;

	public Polyline(PolylineOptions options) {
		this.options = options;
	}

	/** The options the app added this line with (for a test to read back). */
	public PolylineOptions getOptions() {
		return options;
	}
}
