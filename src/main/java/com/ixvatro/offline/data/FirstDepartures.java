package com.ixvatro.offline.data;

/**
 * Offline departures: the first departures of lines at a stop.
 */
public class FirstDepartures {

	public static class Departure {
		public int originStopID;
		public int lineID;
		public long departureTime;
		public String directionTowardsText;
	}
}
