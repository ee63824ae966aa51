package com.ixvatro.cycleCommon.model;

/**
 * A sight along an official cycle path: name, place, coordinates and a web link (the url).
 */
@SuppressWarnings("serial")
public class Sight extends CyclePathPoint {

	public Sight() {
		super();
	}

	public Sight(long id) {
		super(id);
	}
}
