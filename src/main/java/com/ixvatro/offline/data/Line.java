package com.ixvatro.offline.data;

/**
 * An offline line with its means of transport.
 */
public class Line {
	public int id;
	public String name;
	private int mot = -1;

	public int getMot() {
		return mot;
	}
}
