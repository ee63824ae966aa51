package com.ixvatro.common.util.coords.transformation;

/**
 * A point in one coordinate system: x is the east value (easting or longitude), y the north or
 * south value (map Y or latitude).
 */
public class Coordinate {

	private final double x;
	private final double y;

	public Coordinate(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	@Override
	public String toString() {
		return x + "," + y;
	}
}
