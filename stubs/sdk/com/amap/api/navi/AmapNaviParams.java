// Stand-in for the navigation SDK's route request: keeps start, waypoints, end and travel mode as the app gives
// them (null start: from where the phone is).
package com.amap.api.navi;

import com.amap.api.maps.model.Poi;

import java.util.List;

public class AmapNaviParams {

	private final Poi start;
	private final List<Poi> ways;
	private final Poi end;
	private final AmapNaviType naviType;

	public AmapNaviParams(Poi start, List<Poi> ways, Poi end, AmapNaviType naviType) {
		this.start = start;
		this.ways = ways;
		this.end = end;
		this.naviType = naviType;
	}

	public Poi getStart() {
		return start;
	}

	public List<Poi> getWays() {
		return ways;
	}

	public Poi getEnd() {
		return end;
	}

	public AmapNaviType getNaviType() {
		return naviType;
	}
}
