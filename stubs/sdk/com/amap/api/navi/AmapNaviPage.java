// Stand-in for the navigation SDK's route screen: opens no screen. showRouteActivity only records the route
// request and the callback, which a test reads back with getLastParams() / getLastCallback().
package com.amap.api.navi;

import android.content.Context;

public class AmapNaviPage {

	private static final AmapNaviPage INSTANCE = new AmapNaviPage();

	private static volatile AmapNaviParams lastParams;
	private static volatile INaviInfoCallback lastCallback;

	private AmapNaviPage() {
	}

	public static AmapNaviPage getInstance() {
		return INSTANCE;
	}

	public void showRouteActivity(Context context, AmapNaviParams params, INaviInfoCallback callback) {
		lastParams = params;
		lastCallback = callback;
	}

	/** The route the app asked for last, or null. */
	public static AmapNaviParams getLastParams() {
		return lastParams;
	}

	/** The callback the app passed with it, or null. */
	public static INaviInfoCallback getLastCallback() {
		return lastCallback;
	}
}
