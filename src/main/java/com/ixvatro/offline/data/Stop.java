package com.ixvatro.offline.data;

/**
 * An offline stop: id, name, the place it lies in, and its position in map coordinates.
 */
public class Stop {
	public int id;
	public String name;
	public int placeId;
	public double realX;
	public double realY;
}
