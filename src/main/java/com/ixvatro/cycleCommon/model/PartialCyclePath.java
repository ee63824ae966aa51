package com.ixvatro.cycleCommon.model;

import com.ixvatro.efa.basic.PartialTrip;

/**
 * A leg of a stored cycle path: a stage of an official path, or a leg of a saved route.
 */
@SuppressWarnings("serial")
public class PartialCyclePath extends PartialTrip {

	private final long id;

	/**
	 * @param id the row of the stored leg, -1 while it is not stored
	 */
	public PartialCyclePath(long id) {
		super();
		this.id = id;
	}

	public long getId() {
		return id;
	}
}
