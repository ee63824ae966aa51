/*
 * Builds an HTML itinerary for a list of trips and passes it to the system share chooser as an
 * email subject and body. The caller must set the context and trips before share().
 * createContent() reads both: the first trip's origin and destination fill the heading, and each
 * trip becomes a dated block built from the events that TripEvent.generateFromTrip derives from
 * it.
 */
package com.ixvatro.efa.sharing.trips;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;

import java.util.List;

public class TripEmailProvider implements ShareableTripProvider{

	private Context context;
	private List<Trip> trips;


	public TripEmailProvider() {
	}

	@Override
	public String getLabel() {
		return "ShareTripEmail";
	}

	/**
	 * The subject uses the same header template as the body heading. Any exception, such as a null
	 * context or an empty list failing at get(0), is printed and yields false.
	 */
	@Override
	public boolean share() {
		boolean success = false;
		try {
			Intent emailIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			Trip t0 = trips.get(0);
			String s0 = I18n.get("ShareTripsEmailHeader");
			s0 = s0.replaceAll("<ORIGIN>", t0.getOrigin().getName());
			s0 = s0.replaceAll("<DESTINATION>", t0.getDestination().getName());
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, s0);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(createContent()));
			context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			success = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return success;
	}

	/**
	 * Returns null when there are no trips. Otherwise it writes the heading, then for each trip an
	 * underlined line of the form date, departure - arrival (duration), followed by its events.
	 */
	private String createContent() {
		String ret = null;
		if (trips != null && trips.size() != 0) {
			ret = "<html><head></head><body>";
			boolean skipWalks = false;
			Trip t0 = trips.get(0);
			String s0 = I18n.get("ShareTripsEmailHeader");
			s0 = s0.replaceAll("<ORIGIN>", t0.getOrigin().getName());
			s0 = s0.replaceAll("<DESTINATION>", t0.getDestination().getName());
			ret = ret + "<b><u>" + s0 +"</u></b><br><br>";
			for (int j = 0; j < trips.size(); j++) {
				Trip trip = trips.get(j);
				ret = ret + "<u>" + DateTimeHelper.getDateString(trip.getPlannedDepartureStamp(), null) + ", " +
						DateTimeHelper.getTimeString(trip.getPlannedDepartureStamp(), getContext().getString(R.string.timeformat)) + " - " +
						DateTimeHelper.getTimeString(trip.getPlannedArrivalStamp(), getContext().getString(R.string.timeformat)) + " (" +
						DateTimeHelper.getDurationString(trip.getPlannedDepartureStamp(), trip.getPlannedArrivalStamp(), false) + "):</u><br>";
				List<TripEvent> tripevents = TripEvent.generateFromTrip(trip, skipWalks);
				for (int i = 0; i < tripevents.size(); i++) {
					TripEvent te = tripevents.get(i);
					if (te.getMot() != 99) {
						// A paragraph is opened for every event except an exit and closed for
						// every event except an enter. An enter followed directly by its exit
						// therefore shares one paragraph: the line name from the enter, then the
						// exit's time, action and stop.
						if (te.getAction() != TripEvent.Action.EXIT_VEHICLE) {
							ret = ret + "<p>";
						}
						// The test reads getTime() but the printed value is the planned time; an
						// event whose getTime() is -1 gets no time prefix.
						if (te.getTime() != -1){
							ret = ret + DateTimeHelper.getTimeString(te.getPlannedTime(), true, getContext().getString(R.string.timeformat)) + " ";
						}
						if (te.getAction() != null) {
							String action = I18n.get("TripAction." +te.getActionName());
							ret = ret + action + "<br>";
						}
						if (te.getLocation() != null && te.getLocation().getName() != null && te.getAction() != TripEvent.Action.ENTER_VEHICLE) {
							ret = ret + te.getLocation().getName() + "<br>";
						}
						String dln = te.getDisplayLineName();
						if (dln != null && dln.length() > 0) {
							String mot = "Mot_" + te.getMot();
							String smot = I18n.get(mot);
							// The localized mode name is prepended only when the lookup returned
							// real text, meaning a non-empty result that differs from its key,
							// such as Mot_3.
							if (!smot.equals(mot) && smot.length() > 0) {
								dln = smot + " " + dln;
							}
							ret = ret + "<b>" + dln + "</b>";
							if (te.getTowardsText() != null && te.getTowardsText().length() > 0) {
								ret = ret + " " + te.getTowardsText() + "<br>";
							}
						}
						if (te.getAction() != TripEvent.Action.ENTER_VEHICLE) {
							ret = ret + "</p>";
						}
					}
				}
				ret = ret + "<br><br>";
			}
			ret = ret + "</body></html>";
		}
		return ret;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	public List<Trip> getTrips() {
		return trips;
	}

	@Override
	public void setTrips(List<Trip> trips) {
		this.trips = trips;
	}

	@Override
	public boolean areMultipleTripsSupported() {
		return true;
	}
}
