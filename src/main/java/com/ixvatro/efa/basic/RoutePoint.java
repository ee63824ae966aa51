/*
 * Holds one mutable route point as two doubles, with straight-line distance, copying and an "x,y"
 * text form.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * A point of a route in the app's map coordinates (metres).
 */
public class RoutePoint implements Serializable {
	public double x;
	public double y;

	public RoutePoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public RoutePoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	/**
	 * Math.hypot of the differences: from (0,0) to (3,4) gives 5.
	 */
	public double distanceTo(double x, double y) {
		return Math.hypot(this.x - x, this.y - y);
	}

	public RoutePoint copy() {
		return new RoutePoint(x, y);
	}

	@Override
	public String toString() {
		return x + "," + y;
	}
}
