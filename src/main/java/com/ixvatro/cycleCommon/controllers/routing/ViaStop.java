package com.ixvatro.cycleCommon.controllers.routing;

import com.ixvatro.efa.basic.Odv;

/**
 * A stop of a route between origin and destination, with the means of transport of the leg that
 * starts there (107 bike, 102 bike taken on public transport).
 */
public class ViaStop {

	public Odv stop;

	public int mot;

	/**
	 * Time spent at the stop, in ms.
	 */
	public long interchangeDuration;

	/**
	 * Position among the vias, counted from 0.
	 */
	public int index;
}
