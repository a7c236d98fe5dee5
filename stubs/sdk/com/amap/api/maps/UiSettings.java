// Stand-in for the map SDK's UiSettings: keeps the two switches the app sets (nothing is drawn for them).
package com.amap.api.maps;

public class UiSettings {

	private boolean rotateGesturesEnabled = true;
	private boolean zoomControlsEnabled = true;

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public boolean isRotateGesturesEnabled() {
		return rotateGesturesEnabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControlsEnabled;
	}
}
