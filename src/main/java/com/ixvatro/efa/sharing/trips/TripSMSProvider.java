/*
 * Formats trips as plain text and opens an SMS composer with it. share() targets the default SMS
 * app through ACTION_SEND on API 19 and later, and otherwise falls back to an sms: view intent
 * with a body extra. createContent() turns each trip's generated events into one line per start,
 * ride or walk, with each ride reduced to boarding and alighting. Context and trips must be set
 * before share().
 */
package com.ixvatro.efa.sharing.trips;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;

import java.util.List;

public class TripSMSProvider implements ShareableTripProvider{

	private Context context;
	private List<Trip> trips;


	public TripSMSProvider() {
	}

	@Override
	public String getLabel() {
		return "ShareTripSMS";
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public boolean share() {
		boolean success = false;
		try {
			if (Build.VERSION.SDK_INT >= 19) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, createContent());
				String defappPackageName = Telephony.Sms.getDefaultSmsPackage(context);
				// With no default SMS app the intent keeps no package and is resolved by the
				// system.
				if (defappPackageName != null) {
					sendIntent.setPackage(defappPackageName);
				}
				context.startActivity(sendIntent);
			} else {
				Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
				smsIntent.setData(Uri.parse("sms:"));
				smsIntent.putExtra("sms_body", createContent());
				context.startActivity(smsIntent);
			}
			success = true;
		} catch (Exception e) {
			MDVLogger.e("TripSMSProvider", "Could not start SMS activity", e);
		}
		return success;
	}

	/**
	 * Returns null for a null or empty list. Events whose action is not start, enter or walk
	 * produce no text.
	 */
	private String createContent() {
		String ret = null;
		if (trips != null && trips.size() != 0) {
			ret = "";
			for (int j = 0; j < trips.size(); j++) {
				Trip trip = trips.get(j);
				List<TripEvent> tripevents = TripEvent.generateFromTrip(trip, false);
				for (int i = 0; i < tripevents.size(); i++) {
					TripEvent te = tripevents.get(i);
					if (te.getAction() == TripEvent.Action.STARTING_AT) {
						ret = ret +  I18n.get("TripAction." + te.getActionName()) + " " + te.getLocation().getName() + "\n\n";
					} else if (te.getAction() == TripEvent.Action.ENTER_VEHICLE) {
						// The inner loop advances the shared index i up to the matching exit, so
						// events between boarding and alighting are consumed without output.
						// Example: enter at 1, other at 2, exit at 3 leaves i at 3, and the outer
						// loop resumes at 4. With no exit, i reaches the last index and the ride
						// is dropped.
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
							// Each ride becomes one line: boarding time, optional localized mode,
							// line, direction, ->, alighting time and stop.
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
				// The separator goes only between trips.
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
