// Stand-in for the map SDK's MapView: a plain FrameLayout with a flat background and no map drawing. It owns one
// stand-in AMap, tells it the map has loaded (posted on the main looper) after onCreate, and shows the open info
// window's view in its centre. The lifecycle calls only keep the state.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final AMap map;
	private boolean created;
	private boolean resumed;
	private boolean destroyed;
	private View infoWindowView;

	public MapView(Context context) {
		super(context);
		map = new AMap(this);
		setBackgroundColor(0xFFE3EBDD);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new AMap(this);
		setBackgroundColor(0xFFE3EBDD);
	}

	public AMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (created) {
			return;
		}
		created = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed) {
					map.mapLoaded();
				}
			}
		});
	}

	public void onResume() {
		resumed = true;
	}

	public void onPause() {
		resumed = false;
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
		resumed = false;
		destroyed = true;
	}

	void showInfoWindowView(View view) {
		if (infoWindowView != null) {
			removeView(infoWindowView);
		}
		infoWindowView = view;
		if (view != null) {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.CENTER));
		}
	}

	/** For a test: whether onResume was called last (and not onPause / onDestroy). */
	public boolean isResumed() {
		return resumed;
	}

	public boolean isDestroyed() {
		return destroyed;
	}
}
