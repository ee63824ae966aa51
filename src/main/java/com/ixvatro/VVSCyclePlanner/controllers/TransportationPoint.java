/*
 * A route stop, the stop it is reached from, and the mode code for that leg; the mode defaults to
 * 107.
 */
package com.ixvatro.VVSCyclePlanner.controllers;

import com.ixvatro.efa.basic.Odv;

public class TransportationPoint {
	public Odv odvPoint, comingFrom;
	public int comingFromMot = 107;	
		
	public TransportationPoint(Odv point){
		this.odvPoint = point;
	}
	
	public TransportationPoint(Odv point, Odv from, int mot){
		this.comingFromMot = mot;
		this.odvPoint = point;
		this.comingFrom = from;
	}
}
