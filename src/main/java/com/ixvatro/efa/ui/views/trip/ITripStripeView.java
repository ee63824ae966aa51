package com.ixvatro.efa.ui.views.trip;

import com.ixvatro.efa.basic.Trip;

/**
 * A view that shows a trip as a strip of its parts.
 */
public interface ITripStripeView {
	void setTripStripeListener(TripStripeView.TripStripeViewClickListener listener);

	void setTrip(Trip trip);

	/**
	 * Shows no trip.
	 */
	void clear();

	void onPause();

	void onResume();
}
