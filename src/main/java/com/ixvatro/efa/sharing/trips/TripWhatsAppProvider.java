/*
 * Builds a plain-text itinerary and sends it through a share intent bound to one fixed messaging
 * package, wrapped in a chooser whose title comes from I18n. The text opens with a header naming
 * the first trip's origin and destination. Each trip then gets a date-and-time line and one line
 * per start, ride or walk taken from its generated events. Context and trips must be set first.
 */
package com.ixvatro.efa.sharing.trips;

import android.content.Context;
import android.content.Intent;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;

import java.util.List;

public class TripWhatsAppProvider implements ShareableTripProvider{

	private Context context;
	private List<Trip> trips;


	public TripWhatsAppProvider() {
	}

	@Override
	public String getLabel() {
		return "ShareTripWhatsApp";
	}

	/**
	 * Any exception from building the content or starting the chooser is printed and returns
	 * false. True means only that the chooser was started.
	 */
	@Override
	public boolean share() {
		boolean success = false;
		try {
			Intent waIntent = new Intent(Intent.ACTION_SEND);
			waIntent.setType("text/plain");
			waIntent.setPackage("com.whatsapp");
			// For a null or empty trip list createContent returns null, so the text extra is null.
			String content = createContent();
			if (waIntent != null) {
			    waIntent.putExtra(Intent.EXTRA_TEXT, content);
			}
			context.startActivity(Intent.createChooser(waIntent, I18n.get("ShareTripWhatsApp")));
			success = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return success;
	}

	/**
	 * The <ORIGIN> and <DESTINATION> placeholders come only from the first trip. Each trip then
	 * gets a line of the form date, departure - arrival (duration), followed by its events.
	 */
	private String createContent() {
		String ret = null;
		if (trips != null && trips.size() != 0) {
			ret = "";
			Trip t0 = trips.get(0);
			String s0 = I18n.get("ShareTripsWhatsAppHeader");
			s0 = s0.replaceAll("<ORIGIN>", t0.getOrigin().getName());
			s0 = s0.replaceAll("<DESTINATION>", t0.getDestination().getName());
			ret = ret + s0 +"\n\n";
			for (int j = 0; j < trips.size(); j++) {
				Trip trip = trips.get(j);
				ret = ret + DateTimeHelper.getDateString(trip.getPlannedDepartureStamp(), null) + ", " +
						DateTimeHelper.getTimeString(trip.getPlannedDepartureStamp(), getContext().getString(R.string.timeformat)) + " - " +
						DateTimeHelper.getTimeString(trip.getPlannedArrivalStamp(), getContext().getString(R.string.timeformat)) + " (" +
						DateTimeHelper.getDurationString(trip.getPlannedDepartureStamp(), trip.getPlannedArrivalStamp(), false) + "):\n";
				List<TripEvent> tripevents = TripEvent.generateFromTrip(trip, false);
				for (int i = 0; i < tripevents.size(); i++) {
					TripEvent te = tripevents.get(i);
					if (te.getAction() == TripEvent.Action.STARTING_AT) {
						ret = ret +  I18n.get("TripAction." + te.getActionName()) + " " + te.getLocation().getName() + "\n\n";
					} else if (te.getAction() == TripEvent.Action.ENTER_VEHICLE) {
						// Scanning for the exit moves the outer index i forward, so intermediate
						// events are skipped and the outer loop continues after the exit. With no
						// exit, nothing is written for the ride and i ends at the last event.
						TripEvent enter = te;
						TripEvent exit = null;
						//Zugehörige Station beim Verlassen des Fahrzeugs suchen
						for (int k = i+1; k < tripevents.size(); k++) {
							i++;
							TripEvent te2 = tripevents.get(i);
							if (te2.getAction() == TripEvent.Action.EXIT_VEHICLE) {
								exit = te2;
								break;
							}
						}
						if (exit != null) {
							String dln = enter.getDisplayLineName();
							String mot = "Mot_" + enter.getMot();
							String smot = I18n.get(mot);
							if (!smot.equals(mot) && smot.length() > 0) {
								dln = smot + " " + dln;
							}
							// The mode text is used only when it differs from its Mot_ key and is
							// not empty; otherwise the bare line name is shown.
							ret = ret +
									DateTimeHelper.getTimeString(enter.getPlannedTime(), getContext().getString(R.string.timeformat)) + " " +
									dln + " " + enter.getTowardsText() + " -> " +
									DateTimeHelper.getTimeString(exit.getPlannedTime(), getContext().getString(R.string.timeformat)) + " " +
									exit.getLocation().getName() + "\n\n";
						}
					} else if (te.getAction() == TripEvent.Action.WALK) {
						String action = I18n.get("TripAction." +te.getActionName());
						ret = ret + action + " " + te.getLocation().getName() + "\n\n";
					}
				}
				// Trips are separated by a dashed line, which is left out after the last trip.
				if (j < trips.size() - 1) {
					ret = ret + "\n----\n";
				}
			}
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
