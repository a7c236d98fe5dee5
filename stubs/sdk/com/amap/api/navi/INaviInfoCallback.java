// Stand-in for the navigation SDK's callback interface: exactly the methods the app implements. The stand-in
// navigation never calls them by itself; a test may, through AmapNaviPage.getLastCallback().
package com.amap.api.navi;

import com.amap.api.navi.model.AMapNaviLocation;

public interface INaviInfoCallback {

	void onInitNaviFailure();

	void onGetNavigationText(String text);

	void onLocationChange(AMapNaviLocation location);

	void onArriveDestination(boolean arrived);

	void onStartNavi(int type);

	void onCalculateRouteSuccess(int[] routeIds);

	void onCalculateRouteFailure(int errorCode);

	void onStopSpeaking();
}
