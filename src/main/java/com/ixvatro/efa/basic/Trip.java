package com.ixvatro.efa.basic;

import android.graphics.Rect;

import com.ixvatro.efa.social.disruptions.data.Report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One journey from origin to destination as the EFA returned it: a sequence of partial trips
 * (legs) with its tickets, tariff zones and the session data needed for follow-up commands such
 * as the elevation profile.
 */
public class Trip implements Serializable {

	protected ArrayList<PartialTrip> partialTrips = new ArrayList<PartialTrip>();
	protected HashMap<String, String> genericAttributes = null;
	/**
	 * Indices of the legs that start at a via.
	 */
	protected ArrayList<Integer> viaIndices = new ArrayList<Integer>();
	protected String sessionId = null;
	protected String requestId = null;
	protected int resultIndex = -1;

	private final ArrayList<Ticket> tickets = new ArrayList<Ticket>();
	private final ArrayList<String> tariffZones = new ArrayList<String>();
	private String label = null;
	private String tag = null;

	public Trip() {
	}

	public void addPartialTrip(PartialTrip partialTrip) {
		partialTrips.add(partialTrip);
	}

	public ArrayList<PartialTrip> getPartialTrips() {
		return partialTrips;
	}

	public PartialTrip getPartialTrip(int index) {
		return partialTrips.get(index);
	}

	public int getPartialTripCount() {
		return partialTrips.size();
	}

	/**
	 * Origin of the first leg, null for a trip without legs.
	 */
	public Odv getOrigin() {
		return partialTrips.isEmpty() ? null : partialTrips.get(0).getOrigin();
	}

	/**
	 * Destination of the last leg, null for a trip without legs.
	 */
	public Odv getDestination() {
		return partialTrips.isEmpty() ? null : partialTrips.get(partialTrips.size() - 1).getDestination();
	}

	/**
	 * Where the first public transport leg starts, null if the trip has none.
	 */
	public Odv getFirstStop() {
		for (PartialTrip pt : partialTrips) {
			if (!pt.isIndividualTransport())
				return pt.getOrigin();
		}
		return null;
	}

	/**
	 * Where the last public transport leg ends, null if the trip has none.
	 */
	public Odv getLastDestinationStop() {
		for (int i = partialTrips.size() - 1; i >= 0; i--) {
			if (!partialTrips.get(i).isIndividualTransport())
				return partialTrips.get(i).getDestination();
		}
		return null;
	}

	public long getRealtimeDepartureStamp() {
		return partialTrips.isEmpty() ? -1 : partialTrips.get(0).getDepartureStamp();
	}

	public long getRealtimeArrivalStamp() {
		return partialTrips.isEmpty() ? -1 : partialTrips.get(partialTrips.size() - 1).getArrivalStamp();
	}

	public long getPlannedDepartureStamp() {
		return partialTrips.isEmpty() ? -1 : partialTrips.get(0).getPlannedDepartureStamp();
	}

	public long getPlannedArrivalStamp() {
		return partialTrips.isEmpty() ? -1 : partialTrips.get(partialTrips.size() - 1).getPlannedArrivalStamp();
	}

	/**
	 * Whole minutes from the (realtime) departure to the arrival.
	 */
	public int getDurationMin() {
		return (int) ((getRealtimeArrivalStamp() - getRealtimeDepartureStamp()) / 60000);
	}

	/**
	 * Length of all legs' routes in metres.
	 */
	public double estimateRouteLength() {
		double length = 0;
		for (PartialTrip pt : partialTrips) {
			Route route = pt.getRoute();
			if (route != null)
				length += route.estimateLength();
		}
		return length;
	}

	/**
	 * Milliseconds spent per means of transport, in the order they first occur.
	 */
	public Map<Integer, Long> calculateMotDurations() {
		Map<Integer, Long> result = new LinkedHashMap<Integer, Long>();
		for (PartialTrip pt : partialTrips) {
			long d = pt.getArrivalStamp() - pt.getDepartureStamp();
			Long sum = result.get(pt.getMot());
			result.put(pt.getMot(), (sum == null ? 0 : sum) + Math.max(0, d));
		}
		return result;
	}

	/**
	 * Metres covered per means of transport, in the order they first occur.
	 */
	public Map<Integer, Double> calculateMotRouteLengths() {
		Map<Integer, Double> result = new LinkedHashMap<Integer, Double>();
		for (PartialTrip pt : partialTrips) {
			Route route = pt.getRoute();
			double l = route == null ? 0 : route.estimateLength();
			Double sum = result.get(pt.getMot());
			result.put(pt.getMot(), (sum == null ? 0 : sum) + l);
		}
		return result;
	}

	/**
	 * Smallest rectangle around all route points and leg ends, in map coordinates; empty when the
	 * trip has no coordinates.
	 */
	public Rect getBoundingBox() {
		Rect box = null;
		for (PartialTrip pt : partialTrips) {
			Route route = pt.getRoute();
			if (route != null) {
				for (int i = 0; i < route.getNumRoutePoints(); i++)
					box = include(box, route.getPoint(i).x, route.getPoint(i).y);
			}
			for (Odv o : new Odv[] { pt.getOrigin(), pt.getDestination() }) {
				if (o != null && o.hasValidCoordinates())
					box = include(box, o.getCoordX(), o.getCoordY());
			}
		}
		return box == null ? new Rect() : box;
	}

	private static Rect include(Rect box, double x, double y) {
		int ix = (int) Math.floor(x);
		int iy = (int) Math.floor(y);
		if (box == null)
			return new Rect(ix, iy, (int) Math.ceil(x), (int) Math.ceil(y));
		box.union(ix, iy);
		box.union((int) Math.ceil(x), (int) Math.ceil(y));
		return box;
	}

	private boolean allLegs(int... mots) {
		if (partialTrips.isEmpty())
			return false;
		for (PartialTrip pt : partialTrips) {
			boolean match = false;
			for (int m : mots)
				match |= pt.getMot() == m;
			if (!match)
				return false;
		}
		return true;
	}

	/**
	 * Every leg is ridden by bike.
	 */
	public boolean isCycleTrip() {
		return allLegs(107, 102);
	}

	/**
	 * Every leg is walked.
	 */
	public boolean isWalk() {
		return allLegs(100, 99);
	}

	public boolean isIndividualTransportTrip() {
		if (partialTrips.isEmpty())
			return false;
		for (PartialTrip pt : partialTrips) {
			if (!pt.isIndividualTransport())
				return false;
		}
		return true;
	}

	/**
	 * Public transport combined with a bike or walk leg.
	 */
	public boolean isPartialPublicTransport() {
		boolean pt = false;
		boolean it = false;
		for (PartialTrip p : partialTrips) {
			if (p.isIndividualTransport())
				it = true;
			else
				pt = true;
		}
		return pt && it;
	}

	public boolean hasNotes(String minimumPriority) {
		for (PartialTrip pt : partialTrips) {
			if (Note.hasNotes(pt.getNotes(), minimumPriority))
				return true;
		}
		return false;
	}

	public boolean hasReports() {
		for (PartialTrip pt : partialTrips) {
			if (!pt.getReports().isEmpty())
				return true;
		}
		return false;
	}

	public boolean hasNextRealtimeDepartures() {
		for (PartialTrip pt : partialTrips) {
			if (pt.getNextRealtimeDepartures() != null && !pt.getNextRealtimeDepartures().isEmpty())
				return true;
		}
		return false;
	}

	public Note getMostImportantNote() {
		ArrayList<Note> all = new ArrayList<Note>();
		for (PartialTrip pt : partialTrips)
			all.addAll(pt.getNotes());
		return Note.getMostImportantNote(all);
	}

	public ArrayList<Report> getReports() {
		ArrayList<Report> all = new ArrayList<Report>();
		for (PartialTrip pt : partialTrips) {
			for (Report r : pt.getReports()) {
				if (!all.contains(r))
					all.add(r);
			}
		}
		return all;
	}

	public ArrayList<Ticket> getTickets() {
		return tickets;
	}

	public void addTicket(Ticket ticket) {
		tickets.add(ticket);
	}

	public void addTicket(int index, Ticket ticket) {
		tickets.add(index, ticket);
	}

	public ArrayList<String> getTariffZones() {
		return tariffZones;
	}

	public ArrayList<Integer> getViaIndices() {
		return viaIndices;
	}

	public HashMap<String, String> getGenericAttributes() {
		return genericAttributes;
	}

	public void setGenericAttributes(HashMap<String, String> genericAttributes) {
		this.genericAttributes = genericAttributes;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public int getResultIndex() {
		return resultIndex;
	}

	public void setResultIndex(int resultIndex) {
		this.resultIndex = resultIndex;
	}

	/**
	 * Several lines for the log: times, legs with their means of transport, ends and lines.
	 */
	public String toFormattedString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Trip ").append(tag != null ? tag : "").append(" ").append(getDurationMin()).append(" min, ")
				.append(Math.round(estimateRouteLength())).append(" m\n");
		for (PartialTrip pt : partialTrips) {
			sb.append("  mot ").append(pt.getMot()).append(' ');
			sb.append(pt.getOrigin() != null ? pt.getOrigin().getFullName() : "?").append(" -> ");
			sb.append(pt.getDestination() != null ? pt.getDestination().getFullName() : "?");
			if (pt.getLineName() != null && pt.getLineName().length() > 0)
				sb.append(" (").append(pt.getLineName()).append(')');
			sb.append('\n');
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "Trip [legs=" + partialTrips.size() + ", tag=" + tag + ", label=" + label + "]";
	}

	/**
	 * Same legs (each compared by PartialTrip.equals).
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Trip))
			return false;
		List<PartialTrip> other = ((Trip) obj).partialTrips;
		if (other.size() != partialTrips.size())
			return false;
		for (int i = 0; i < partialTrips.size(); i++) {
			PartialTrip a = partialTrips.get(i);
			PartialTrip b = other.get(i);
			if (a.getOrigin() == null || a.getDestination() == null || b.getOrigin() == null || b.getDestination() == null) {
				if (a != b)
					return false;
			} else if (!a.equals(b)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		return partialTrips.size();
	}
}
