package com.ixvatro.cycleCommon.controllers.routing;

import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the starting points of a trip
 *
 */
public class RoutingHistory {


	Odv origin = null;
	Odv destination = null;
	List<ViaStop> vias = new ArrayList<ViaStop>();
	/**
	 * setOriginMotFromString maps "cycleOnPT" (any case) to 102. Anything else, including null,
	 * maps to 107, the default.
	 */
	private int originMot = 107;
	private long timestamp = -1;
	boolean isArrival = false;

	public void addStop(Odv odv, int mot, long duration) {
		ViaStop stop = new ViaStop();
		stop.stop = odv;
		stop.mot = mot;
		stop.interchangeDuration = duration;
		this.vias.add(stop);
	}


	/**
	 * originMot, timestamp and isArrival are kept.
	 */
	public void clear() {
		
		this.origin = null;
		this.destination = null;
		this.vias.clear();



	}
	
	public Odv getDestination() {
		return this.destination;
	}

	public Odv getOrigin() {
		return this.origin;
	}

	public int getOriginMot() {
		return this.originMot;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	/**
	 * Returns a shallow copy: changes to the list leave the history unchanged, but the ViaStop
	 * objects are shared.
	 */
	public List<ViaStop> getVias() {
		return new ArrayList<ViaStop>(this.vias);
	}
	
	/**
	 * Inserts this via at the specified index. If the index is not smaller than the amount of vias, the via is appended to the list. An index of -1 is ignored.
	 * @param index
	 * @param via
	 */
	public void insertVia(int index, ViaStop via) {
		if(index == -1)
			return;
		if(index >= this.vias.size())
			this.vias.add(via);
		else 
			this.vias.add(index, via);
		
	}
	/**
	 * Out-of-range indexes are ignored without an error.
	 */
	public void removeViaStop(int index) {
		if(index > -1 && index < this.vias.size())
			this.vias.remove(index);

	}
	public boolean isArrival() {
		return this.isArrival;
	}

		public void setArrival(boolean isArrival) {
		this.isArrival = isArrival;
	}


	/**
	 * Stores a copy, so later changes to the caller's Odv do not affect the history.
	 */
	public void setDestination(Odv destination) {
		if (destination != null)
			this.destination = destination.copy();
		else
			this.destination = null;
	}


	public void setOrigin(Odv origin) {
		if (origin != null)
			this.origin = origin.copy();
		else
			this.origin = null;

	}


	public void setOriginMot(int originMot) {
		this.originMot = originMot;
	}

	public void setOriginMotFromString(String motName) {

		if (motName != null && motName.equalsIgnoreCase("cycleOnPT"))
			this.originMot = 102;
		else
			this.originMot = 107;
	}


	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	



}
