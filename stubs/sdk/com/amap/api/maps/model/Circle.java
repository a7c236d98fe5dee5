// Stand-in for the map SDK's Circle: keeps the options it was added with; remove() takes it off the stand-in AMap.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Circle {

	private final AMap map;
	private final CircleOptions options;

	public Circle(AMap map, CircleOptions options) {
		this.map = map;
		this.options = options;
	}

	public void remove() {
		map.removeFromMap(this);
	}

	/** The options the app added this circle with (for a test to read back). */
	public CircleOptions getOptions() {
		return options;
	}
}
