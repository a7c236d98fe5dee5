// Stand-in for the navigation SDK's travel mode: only the mode the app asks for.
package com.amap.api.navi;

public enum AmapNaviType {
	DRIVER
}
