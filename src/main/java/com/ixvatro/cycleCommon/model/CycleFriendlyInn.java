package com.ixvatro.cycleCommon.model;

import com.ixvatro.efa.basic.Odv;

/**
 * A cycle-friendly inn along an official cycle path: name, place, coordinates and a web link (the
 * url). Shown as a point, it gets the inn's quick actions instead of the routing dialog.
 */
@SuppressWarnings("serial")
public class CycleFriendlyInn extends CyclePathPoint {

	public CycleFriendlyInn() {
		super();
	}

	public CycleFriendlyInn(long id) {
		super(id);
	}

	public static boolean isCycleFriendlyInn(Odv odv) {
		return odv instanceof CycleFriendlyInn;
	}
}
