package com.ixvatro.cycleCommon.controllers.routing;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;

import java.util.List;

/**
 * Receives the course of a trip calculation. The calls may come from request threads.
 */
public interface ITripRequestListener {

	/**
	 * A calculation was started (before any request is sent).
	 */
	void onTripCalculationStarted();

	/**
	 * One request of the calculation is sent.
	 * 
	 * @param departureTime the requested time in ms, -1 for now
	 */
	void onRequestStarted(long departureTime, Odv origin, Odv destination);

	void onNewTripsCalculated(List<Trip> calculatedTrips);

	void onError(String error);
}
