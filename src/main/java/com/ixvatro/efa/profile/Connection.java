package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;

import java.io.Serializable;
import java.util.List;

/**
 * A journey from origin to destination, possibly over vias, as the history keeps it.
 */
public class Connection implements Serializable {

	private long id = -1;
	private Odv origin;
	private Odv destination;
	private List<Odv> vias = null;

	public Connection() {
	}

	public Connection(long id, Odv origin, Odv destination) {
		this.id = id;
		this.origin = origin;
		this.destination = destination;
	}

	/**
	 * Row id in the profile database, -1 if not stored.
	 */
	public long getId() {
		return id;
	}

	public Odv getOrigin() {
		return origin;
	}

	public void setOrigin(Odv origin) {
		this.origin = origin;
	}

	public Odv getDestination() {
		return destination;
	}

	public void setDestination(Odv destination) {
		this.destination = destination;
	}

	/**
	 * The vias, null when none were stored.
	 */
	public List<Odv> getVias() {
		return vias;
	}

	public void setVias(List<Odv> vias) {
		this.vias = vias;
	}
}
