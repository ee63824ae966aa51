package com.ixvatro.offline.data;

/**
 * An offline place (town or district).
 */
public class Place {
	public int id;
	public String name;
}
