package com.ixvatro.efa.basic;

import com.ixvatro.efa.social.disruptions.data.Report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One step of a trip as it is told to the traveller: start, board, alight, walk, ride, drive.
 * The action's name is also the I18n key suffix ("TripAction." + name).
 */
public class TripEvent implements Serializable {

	public enum Action {
		STARTING_AT, ENTER_VEHICLE, EXIT_VEHICLE, WALK, WALK_PT, PARK, DRIVING, CYCLING, CONNECTION_INFO_97, CONNECTION_INFO_98
	}

	private final Action action;
	private final Odv location;
	private final PartialTrip partialTrip;
	private final long time;
	private final long plannedTime;

	private TripEvent(Action action, Odv location, PartialTrip partialTrip, boolean atDeparture) {
		this.action = action;
		this.location = location != null ? location : new Odv();
		this.partialTrip = partialTrip;
		this.time = atDeparture ? partialTrip.getDepartureStamp() : partialTrip.getArrivalStamp();
		this.plannedTime = atDeparture ? partialTrip.getPlannedDepartureStamp() : partialTrip.getPlannedArrivalStamp();
	}

	/**
	 * The events of a trip in order: STARTING_AT at the origin, then per leg ENTER_VEHICLE at its
	 * origin and EXIT_VEHICLE at its destination for public transport, or one event for the way to
	 * the leg's destination (WALK, WALK_PT for a change between stops, CYCLING, DRIVING, PARK,
	 * CONNECTION_INFO_97/98).
	 * 
	 * @param skipInterchangeWalks leaves out the walks between two stops of a change
	 */
	public static ArrayList<TripEvent> generateFromTrip(Trip trip, boolean skipInterchangeWalks) {
		ArrayList<TripEvent> events = new ArrayList<TripEvent>();
		List<PartialTrip> legs = trip.getPartialTrips();
		for (int i = 0; i < legs.size(); i++) {
			PartialTrip pt = legs.get(i);
			if (i == 0)
				events.add(new TripEvent(Action.STARTING_AT, pt.getOrigin(), pt, true));
			Action action = individualAction(pt);
			if (action == null) {
				events.add(new TripEvent(Action.ENTER_VEHICLE, pt.getOrigin(), pt, true));
				events.add(new TripEvent(Action.EXIT_VEHICLE, pt.getDestination(), pt, false));
			} else if (!(action == Action.WALK_PT && skipInterchangeWalks)) {
				events.add(new TripEvent(action, pt.getDestination(), pt, false));
			}
		}
		return events;
	}

	/**
	 * The action of a leg that is no public transport ride, null for a ride.
	 */
	private static Action individualAction(PartialTrip pt) {
		switch (pt.getMot()) {
		case 99:
			return pt.isArtificialInterchange() ? Action.WALK_PT : Action.WALK;
		case 100:
			return Action.WALK;
		case 97:
			return Action.CONNECTION_INFO_97;
		case 98:
			return Action.CONNECTION_INFO_98;
		case 104:
			return Action.PARK;
		case 106:
			return Action.DRIVING;
		case 102:
		case 107:
			return Action.CYCLING;
		default:
			return null;
		}
	}

	public Action getAction() {
		return action;
	}

	public String getActionName() {
		return action.name();
	}

	public Odv getLocation() {
		return location;
	}

	public long getTime() {
		return time;
	}

	public long getPlannedTime() {
		return plannedTime;
	}

	public int getMot() {
		return partialTrip.getMot();
	}

	public String getLineName() {
		return partialTrip.getLineName();
	}

	/**
	 * The short line name ("S1", "42"), else the long one.
	 */
	public String getDisplayLineName() {
		String n = partialTrip.getLineName();
		if (n == null || n.length() == 0)
			n = partialTrip.getLongLineName();
		return n == null ? "" : n;
	}

	/**
	 * One field of the EFA line ID "net:branchline:ext:dir:project" (see Line.LINEID_*), "" when
	 * there is no such field.
	 */
	public String getLineIDFields(int index) {
		String id = partialTrip.getLineID();
		if (id == null)
			return "";
		String[] cols = id.split(":", -1);
		return index < cols.length ? cols[index] : "";
	}

	public String getTowardsText() {
		return partialTrip.getTowardsText();
	}

	/**
	 * Metres of the leg that leads to this event.
	 */
	public double getDistance() {
		Route route = partialTrip.getRoute();
		return route == null ? 0 : route.estimateLength();
	}

	/**
	 * The attributes of the leg's first turn instruction that has any, else an empty map.
	 */
	public HashMap<String, String> getAttributes() {
		for (TurnInstruction ti : partialTrip.getTurnInstructions()) {
			if (ti.getAttributes() != null)
				return ti.getAttributes();
		}
		return new HashMap<String, String>();
	}

	public boolean isRealtimeMonitored() {
		return partialTrip.isRealtimeMonitored();
	}

	public boolean isCycle() {
		return partialTrip.isCycleTrip();
	}

	public ArrayList<Note> getNotes() {
		return partialTrip.getNotes();
	}

	public ArrayList<Report> getReports() {
		return partialTrip.getReports();
	}

	/**
	 * The report with the highest liability.
	 */
	public Report getMostImportantReport() {
		Report best = null;
		for (Report r : partialTrip.getReports()) {
			if (best == null || r.getLiability() > best.getLiability())
				best = r;
		}
		return best;
	}

	public List<Ticket> getTickets() {
		return partialTrip.getTickets();
	}

	public ArrayList<Long> getNextRealtimeDepartures() {
		return partialTrip.getNextRealtimeDepartures();
	}

	public long getNextRealtimeDeparturesRequestStamp() {
		return partialTrip.getNextRealtimeDeparturesRequestStamp();
	}
}
