// Stand-in for the map SDK's BitmapDescriptor: keeps the bitmap a marker icon was made from.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {

	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** The bitmap given to BitmapDescriptorFactory (for a test to read back). */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
