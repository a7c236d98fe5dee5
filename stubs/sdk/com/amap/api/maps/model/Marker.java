// Stand-in for the map SDK's Marker: keeps the options it was added with and whether its info window is shown;
// removing it or showing/hiding its info window goes through the stand-in AMap that made it.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Marker {

	private final AMap map;
	private final MarkerOptions options;
	private boolean infoWindowShown;
	private boolean removed;

	public Marker(AMap map, MarkerOptions options) {
		this.map = map;
		this.options = options;
	}

	public String getTitle() {
		return options.getTitle();
	}

	public String getSnippet() {
		return options.getSnippet();
	}

	public void showInfoWindow() {
		if (!removed) {
			infoWindowShown = true;
			map.showInfoWindowOf(this);
		}
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
		map.hideInfoWindowOf(this);
	}

	public void remove() {
		hideInfoWindow();
		removed = true;
		map.removeFromMap(this);
	}

	public void destroy() {
		remove();
	}

	/** Called by the stand-in AMap when another marker's window replaces this one's or the map is cleared. */
	public void infoWindowClosed() {
		infoWindowShown = false;
	}

	/** The options the app added this marker with (for a test to read back). */
	public MarkerOptions getOptions() {
		return options;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public BitmapDescriptor getIcon() {
		return options.getIcon();
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public boolean isRemoved() {
		return removed;
	}
}
