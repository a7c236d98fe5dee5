// Stand-in for the navigation SDK's location fix: the app uses it only as a callback parameter type.
package com.amap.api.navi.model;

public class AMapNaviLocation {
}
