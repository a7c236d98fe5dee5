package com.belteZa.db;

/**
 * 终端最后定位（t_Position）
 */
public class Position {
	/** 记录ID **/
	private int id;
	/** 终端ID **/
	private String terminalId;
	/** 定位方式 **/
	private String isGps;
	/** 定位精度半径 **/
	private String radius;
	/** 地址 **/
	private String address;
	/** 坐标 "lat,lng" **/
	private String lastLatLng;
	/** 定位时间 **/
	private String positionTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public String getIsGps() {
		return isGps;
	}

	public void setIsGps(String isGps) {
		this.isGps = isGps;
	}

	public String getRadius() {
		return radius;
	}

	public void setRadius(String radius) {
		this.radius = radius;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLastLatLng() {
		return lastLatLng;
	}

	public void setLastLatLng(String lastLatLng) {
		this.lastLatLng = lastLatLng;
	}

	public String getPositionTime() {
		return positionTime;
	}

	public void setPositionTime(String positionTime) {
		this.positionTime = positionTime;
	}
}
