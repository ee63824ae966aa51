package com.ixvatro.efa.sharing.trips;

import android.content.Context;

import com.ixvatro.efa.basic.Trip;

import java.util.List;

/**
 * A way to share trips (SMS, e-mail, messenger, ...).
 */
public interface ShareableTripProvider {
	/**
	 * Name of the way, for the choice.
	 */
	String getLabel();

	/**
	 * Hands the trips to the way; false if that failed.
	 */
	boolean share();

	void setContext(Context context);

	void setTrips(List<Trip> trips);

	boolean areMultipleTripsSupported();
}
