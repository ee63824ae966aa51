/*
 * Contract for collecting ordered stops, each with a mot value and an interchange duration, then
 * firing a trip request from them with caller-supplied options.
 */
package com.ixvatro.cycleCommon.controllers.routing;

import com.ixvatro.efa.basic.Odv;

import java.util.Map;

public interface ITripRequestPool {

	void abort();

	void addStop(Odv stop, int mot, long interchangeDuration);

	void clearStops();

	public String getCurrentRequestURL();

	Long getDepartureTime();

	boolean isArrival();

	void request(Map<String, String> globalOptions);

	void setDepartureTime(long departureTime);

	void setIsArrival(boolean isArrival);

}
