package com.ixvatro.common.hermes;

/**
 * Hears what the navigation along a cycle path (Hermes) reports. Messages may arrive on any
 * thread.
 */
public interface HermesListener {

	/**
	 * What happened; the data that comes with each is named here.
	 */
	public enum MessageHeaders {
		/** Navigation started; no data. */
		TURNED_ON,
		/** Navigation stopped; no data. */
		TURNED_OFF,
		/** The position left the route; data[0] the distance to it in metres (Double). */
		STATUS_OFF_TRACK,
		/**
		 * A new position was placed on the route; data[0] a TwoReturnValues of the nearest
		 * RoutePoint on the route and the distance to it in metres (Double).
		 */
		CLOSEST_POINT_ON_ROUTE_CALCULATED,
		/**
		 * The screen is no longer kept on; data[0] the milliseconds until it turns off (Long),
		 * Long.MAX_VALUE when it stays on.
		 */
		POWER_SAVE_MODE_ON,
		/** The position reached the end of the route; no data. */
		DESTINATION_REACHED,
		/**
		 * The next turn is near, told once; data[0] the metres to it along the route (Double),
		 * data[1] its TurnInstruction.
		 */
		NEXT_TURN
	}

	void onSomethingHappened(MessageHeaders msg, Object... data);
}
