/*
 * Models one departure or arrival of a line at a stop. The stop and its planned and realtime times
 * live in an Odv, the line identity lives in a Line, and the attached Note and Report lists carry
 * service messages. A departure is filled either through the setters or, for offline timetable
 * data, by the constructor, which resolves stop, place and line through DataManager.
 * getMostImportantReport ranks the attached reports, and equals compares planned time, line,
 * origin text and stop id.
 */
package com.ixvatro.efa.basic;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.Place;
import com.ixvatro.offline.data.Stop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Departure implements Serializable {

	/**
	 * Holds the stop identity and both times; the time getters and setters delegate here, so there
	 * are no separate time fields.
	 */
	private final Odv departurePoint = new Odv();
	private String fromText = null;
	private boolean isArrival = false;
	private boolean isOutfall = false;
	private boolean isRealtimeMonitored = false;
	private Line line = new Line();
	/**
	 * Stays -1 until setMot is called; the offline constructor leaves it at -1 when its line
	 * lookup returns null.
	 */
	private int mot = -1;
	private ArrayList<Long> nextRealtimeDepartures = null;
	private long nextRealtimeDeparturesRequestStamp = -1L;
	private final ArrayList<Odv> nextStops = new ArrayList<Odv>();
	private final ArrayList<Note> notes = new ArrayList<Note>();
	private Departure parentDeparture = null;
	private String platform = null;
	private final ArrayList<Report> reports = new ArrayList<Report>();
	private String towardsText = null;

	public Departure() {
	}

	/**
	 * Builds a departure from offline kernel data. Stop, place and line are each looked up by id,
	 * and each is skipped when its lookup returns null, so name, coordinates, line and mot may
	 * stay unset. The single departureTime is written as both the planned and the realtime value,
	 * so the two time getters agree.
	 */
	public Departure(FirstDepartures.Departure kernelDeparture) {
		Stop stop = DataManager.getInstance().getStop(kernelDeparture.originStopID);
		if (stop != null) {
			departurePoint.setAsStop(stop.name, "" + stop.id);
			Place place = DataManager.getInstance().getPlace(stop.placeId);
			if (place != null)
				departurePoint.setPlaceName(place.name);
		}
		departurePoint.setRealTime(kernelDeparture.departureTime);
		departurePoint.setPlannedTime(kernelDeparture.departureTime);
		if (stop != null) {
			departurePoint.setCoordX(stop.realX);
			departurePoint.setCoordY(stop.realY);
		}

		setTowardsText(kernelDeparture.directionTowardsText);

		com.ixvatro.offline.data.Line line = DataManager.getInstance().getLine(kernelDeparture.lineID);
		if (line != null) {
			// an offline id is a plain number, not an EFA line id with colon fields
			this.line.setId("" + (int) line.id);
			setLineName(line.name);
			// Example: if the localized table has an entry Offline_Mot_3, its text is parsed as
			// the new mot; a non-numeric entry makes parseInt throw NumberFormatException.
			int mot = line.getMot();
			// an optional localized entry remaps the offline means of transport
			if (I18n.has("Offline_Mot_" + mot))
				mot = Integer.parseInt(I18n.get("Offline_Mot_" + mot));
			setMot(mot);
		}

	}

	/**
	 * Overloads rather than overrides Object.equals, so it applies only where the argument is
	 * statically typed Departure. A null fromText on this side matches any fromText on the other.
	 */
	public boolean equals(Departure dep) {
		return getPlannedDepartureTime() == dep.getPlannedDepartureTime() && getLine().equals(dep.getLine())
				&& (fromText == null || fromText.equals(dep.fromText))
				&& getDeparturePoint().getID().equals(dep.getDeparturePoint().getID());
	}

	public Odv getDeparturePoint() {
		return departurePoint;
	}

	public String getFromText() {
		return fromText;
	}

	public Line getLine() {
		return line;
	}

	public String getLineID() {
		return line.getEfaLineID();
	}

	public String getLineName() {
		return line.getName();
	}

	/**
	 * Returns the one report to show, or null when there are none. Among the candidates, a later
	 * CANCELED report replaces the current pick, and HEAVILY_DELAYED replaces it unless the pick
	 * is CANCELED; otherwise the first report stays. Example: [normal, HEAVILY_DELAYED, CANCELED]
	 * gives the CANCELED one, while [normal, other] gives the first.
	 */
	public Report getMostImportantReport() {
		Report worst = null;

		// reports referencing a note take precedence over the others
		List<Report> repList = new ArrayList<Report>();
		for (Report rep : getReports()) {
			if (rep.getReferencedNote() != null)
				repList.add(rep);
		}
		// With no note-referencing report, the full list is used; this is the live reports list,
		// not a copy.
		if (repList.isEmpty())
			repList = getReports();

		for (Report rep : repList) {
			if (worst == null) {
				worst = rep;
				continue;
			} else if (rep.getContent().equals("CANCELED")) {
				worst = rep;
			} else if (rep.getContent().equals("HEAVILY_DELAYED") && !worst.getContent().equals("CANCELED")) {
				worst = rep;
			}
		}
		return worst;
	}

	public int getMot() {
		return mot;
	}

	public ArrayList<Long> getNextRealtimeDepartures() {
		return nextRealtimeDepartures;
	}

	public long getNextRealtimeDeparturesRequestStamp() {
		return nextRealtimeDeparturesRequestStamp;
	}

	public ArrayList<Odv> getNextStops() {
		return nextStops;
	}

	public ArrayList<Note> getNotes() {
		return notes;
	}

	public Departure getParentDeparture() {
		return parentDeparture;
	}

	public long getPlannedDepartureTime() {
		return departurePoint.getPlannedTime();
	}

	public String getPlatform() {
		return platform;
	}

	public long getRealtimeDepartureTime() {
		return departurePoint.getRealTime();
	}

	public ArrayList<Report> getReports() {
		return reports;
	}

	public String getTowardsText() {
		return towardsText;
	}

	public boolean isArrival() {
		return isArrival;
	}

	public boolean isOutfall() {
		return isOutfall;
	}

	public boolean isRealtimeMonitored() {
		return isRealtimeMonitored;
	}

	public void setArrival(boolean isArrival) {
		this.isArrival = isArrival;
	}

	public void setFromText(String fromText) {
		this.fromText = fromText;
	}

	public void setLine(Line line) {
		this.line = line;
	}

	public void setLineID(String lineID) {
		line.setFromEfaID(lineID);
	}

	public void setLineName(String lineName) {
		line.setName(lineName);
	}

	public void setMot(int mot) {
		this.mot = mot;
	}

	public void setNextRealtimeDepartures(ArrayList<Long> nextRealtimeDepartures) {
		this.nextRealtimeDepartures = nextRealtimeDepartures;
	}

	public void setNextRealtimeDeparturesRequestStamp(long nextRealtimeDeparturesRequestStamp) {
		this.nextRealtimeDeparturesRequestStamp = nextRealtimeDeparturesRequestStamp;
	}

	public void setOutfall(boolean isOutfall) {
		this.isOutfall = isOutfall;
	}

	public void setParentDeparture(Departure parent) {
		this.parentDeparture = parent;
	}

	public void setPlannedDepartureTime(long departureTime) {
		departurePoint.setPlannedTime(departureTime);
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setRealtimeDepartureTime(long rtDepartureTime) {
		departurePoint.setRealTime(rtDepartureTime);
	}

	public void setRealtimeMonitored(boolean isRealtimeMonitored) {
		this.isRealtimeMonitored = isRealtimeMonitored;
	}

	public void setTowardsText(String to) {
		this.towardsText = to;
	}
}
