// Stand-in for the map SDK's CircleOptions: keeps what the app sets on a circle, read back through the getters.
package com.amap.api.maps.model;

public class CircleOptions {

	private LatLng center;
	private double radius;
	private int strokeColor;
	private int fillColor;
	private float strokeWidth;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
		return this;
	}

	public CircleOptions fillColor(int fillColor) {
		this.fillColor = fillColor;
		return this;
	}

	public CircleOptions strokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		return this;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public int getFillColor() {
		return fillColor;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}
}
