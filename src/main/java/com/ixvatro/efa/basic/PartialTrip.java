/*
 * Holds one leg of a journey: its origin and destination stops, the line and transport mode,
 * notes, reports, tickets, passed stops, walking turn instructions and realtime departure data.
 * Departure and arrival times come from the origin and destination Odv objects, and each getter
 * returns -1 when that stop is unset. The path geometry is stored as a coordinate string and
 * turned into a Route lazily by getRoute, which getRouteLength also calls before formatting. The
 * comparison methods match legs by stops, planned times and line data, and segmentHikingPath
 * groups turn instructions into named fragments.
 */
package com.ixvatro.efa.basic;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A PartialTrip is a part of a Journey representing a block of equal plan (same vehicle, same origin, same method of transport).
 */
public class PartialTrip implements Serializable {
    /**
     * Space-separated "x,y" list that getRoute parses on first access; it starts empty rather than
     * null, so getRoute still builds a Route for a leg that never received coordinates.
     */
    protected String coordString = "";
    private Odv destination = null;

    private boolean isArtificialInterchange = false;

    private boolean isRealtimeMonitored = false;
    /**
     * setLineID, setLineName and setLongLineName write into whatever Line object this holds, so
     * after setLine they update the new object.
     */
    private Line line = new Line(); // preconfigure with default values.
    /**
     * Stays -1 until setMot; isCycleTrip and isIndividualTransport compare it against fixed codes.
     */
    protected int mot = -1;
    private final ArrayList<Note> notes = new ArrayList<Note>();
    private Odv origin = null;
    private final ArrayList<Odv> passedStops = new ArrayList<Odv>();
    private final ArrayList<Report> reports = new ArrayList<Report>();

    private Route route = null;
    private final List<Ticket> tickets = new ArrayList<Ticket>();

    private String towardsText = null;

    private ArrayList<TurnInstruction> turnInstructions = new ArrayList<TurnInstruction>();

    /**
     * Null until setNextRealtimeDepartures is called, so callers must check for null before
     * iterating.
     */
    private ArrayList<Long> nextRealtimeDepartures = null;
    /**
     * Starts at -1 and is only stored and returned here, never read by this class's own logic.
     */
    private long nextRealtimeDeparturesRequestStamp = -1;

    /**
     * Matches legs by Odv equality of both stops, the planned times of both stops and the line ID.
     * Realtime times are not compared, so a delayed copy of a leg still matches. Both stops and
     * the line ID must be non-null.
     */
    public boolean equals(final PartialTrip other) {

        return this.origin.equals(other.origin) && this.destination.equals(other.destination)
                && (this.origin.getPlannedTime() == other.origin.getPlannedTime())
                && (this.destination.getPlannedTime() == other.destination.getPlannedTime())
                && this.line.getEfaLineID().equals(other.line.getEfaLineID());

    }

    /**
     * Returns 0 when no route has been set or built yet; unlike getRouteLength, this never
     * triggers parsing of coordString.
     */
    public double estimateRouteLength() {
        return (route == null) ? 0 : route.estimateLength();
    }

    public long getArrivalStamp() {
        return (destination != null) ? destination.getRealTime() : -1;
    }

    public String getCoordString() {
        return coordString;
    }

    public long getDepartureStamp() {
        return (origin != null) ? origin.getRealTime() : -1;
    }

    public Odv getDestination() {
        return destination;
    }

    /**
     * Adds up the distances of all turn instructions and returns 0 for an empty list; for example,
     * instructions of 120 and 80.5 give 200.5.
     */
    public float getITDistance() {

        float dist = 0F;
        for (TurnInstruction ti : this.turnInstructions) {
            dist += ti.getDistance();
        }
        return dist;

    }

    public Line getLine() {
        return line;
    }

    /**
     * Checks line for null, while getLineName and getLongLineName dereference it directly.
     */
    public String getLineID() {
        return line != null ? line.getEfaLineID() : null;
    }

    public String getLineName() {
        return line.getNumber();
    }

    public String getLongLineName() {
        return line.getName();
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

    public ArrayList<Note> getNotes() {
        return notes;
    }

    public Odv getOrigin() {
        return origin;
    }

    public ArrayList<Odv> getPassedStops() {
        return passedStops;
    }

    public long getPlannedArrivalStamp() {
        return (destination != null) ? destination.getPlannedTime() : -1;
    }

    public long getPlannedDepartureStamp() {
        return (origin != null) ? origin.getPlannedTime() : -1;
    }

    public ArrayList<Report> getReports() {
        return reports;
    }

    /**
     * Parses coordString only on the first call, with skipNthPoint 0, which parseRoute treats as 1
     * so every pair is read. Later calls return the cached object, and a route supplied through
     * setRoute is never replaced by parsing.
     */
    public Route getRoute() {
        if ((this.route == null) && (coordString != null)) {
            this.route = new Route();
            Route.parseRoute(this.route, this.coordString, 0);
        }
        return this.route;
    }

    /**
     * Shared by all instances and created on first use by getRouteLength.
     */
    private static DecimalFormat routeLengthFormatter;

    /**
     * Returns "n/a" only when both route and coordString are null. Otherwise it formats the
     * estimated length divided by 1000 with one decimal and at least one integer digit: 2340
     * becomes "2.3" and 500 becomes "0.5". The decimal separator follows the default locale.
     */
    public String getRouteLength() {
        String s;
        if ((route == null) && (coordString == null)) {
            s = "n/a";
        } else {
            // This fills route when only coordString is present, so route is non-null at the
            // format call below.
            getRoute(); // lazy generate route
            if (routeLengthFormatter == null) {
                routeLengthFormatter = new DecimalFormat("#0.0");
            }
            s = routeLengthFormatter.format(route.estimateLength() / 1000d);
        }
        return s;
    }

    public List<Ticket> getTickets() {
        return tickets;
    }

    public String getTowardsText() {
        return this.towardsText;
    }

    public ArrayList<TurnInstruction> getTurnInstructions() {
        return this.turnInstructions;
    }

    /**
     * Looks only at the realtime times of both stops and returns true if either the departure or
     * the arrival differs.
     */
    public boolean hasRealtimeChanged(PartialTrip opt) {
        final boolean equalDeparture = origin.getRealTime() == opt.origin.getRealTime();
        final boolean equalArrival = destination.getRealTime() == opt.destination.getRealTime();
        return !equalDeparture || !equalArrival;
    }

    public boolean isArtificialInterchange() {
        return isArtificialInterchange;
    }

    public boolean isCycleTrip() {
        return mot == 107;
    }

    /**
     * Code 107 counts here as well as in isCycleTrip, so a cycle leg is also individual transport.
     */
    public boolean isIndividualTransport() {
        return mot == 100 || mot == 99 || mot == 106
                || mot == 107 || mot == 102;
    }

    public boolean isRealtimeMonitored() {
        return isRealtimeMonitored;
    }

    /**
     * This variant does not fall back to location names when a turn instruction has no path name.
     */
    public List<TwoReturnValues<Integer, Float>> segmentHikingPath() {
        return segmentHikingPath(false);
    }

    /**
     * Segments a hiking path according to trail (wanderwegname). Whenever the phrase changes a new fragment is created. For each
     * fragment the index of its first turn instruction and the distance sum over the fragment are returned.
     * 
     * @param useLocationNameAsDefault
     *            <code>true</code>: when no hike path name attribute can be resolved the location name is used to segment else
     *            <code>false</code> not
     * @return the fragments as pairs of start index and distance
     */
    public List<TwoReturnValues<Integer, Float>> segmentHikingPath(boolean useLocationNameAsDefault) {
        List<TwoReturnValues<Integer, Float>> retVal = new ArrayList<TwoReturnValues<Integer, Float>>();
        // Starts empty, and the i > 0 test below makes the first instruction always open a
        // fragment.
        String previousHikePathName = "";
        for (int i = 0; i < this.turnInstructions.size(); i++) {
            TurnInstruction ti = this.turnInstructions.get(i);
            String hikePathName = null;
            // The HIKE_PATH_NAME attribute is read only when the configuration flag enables it;
            // otherwise the name comes from the location name or is empty.
            if ((ti.getAttributes() != null) && AppConfig.getInstance().PartialTrip_UseHikePathNameFromAttributesForHikeSegments) {
                hikePathName = ti.getAttributes().get("HIKE_PATH_NAME");
            }
            if ((hikePathName == null) && useLocationNameAsDefault) {
                hikePathName = ti.getLocationName();
            }
            if (hikePathName == null) {
                // Normalising to "" keeps the contains and equals calls below from receiving null.
                hikePathName = "";
            }

            boolean sameName = false;
            // Two names count as the same trail when either contains the other, so "Ridge"
            // followed by "Ridge Way" stays in one fragment.
            if ((hikePathName == null) || (previousHikePathName == null) || hikePathName.contains(previousHikePathName)
                    || previousHikePathName.contains(hikePathName)) {
                sameName = true;
            }
            // Because "" is contained in every string, a switch between an empty and a non-empty
            // name would otherwise match; this forces a new fragment in that case.
            if ((previousHikePathName.equals("") && !hikePathName.equals("")) || (!previousHikePathName.equals("") && hikePathName.equals(""))) {
                sameName = false;
            }
            // Example: names A, A, B with distances 100, 50 and 30 give the fragments (0, 150) and
            // (2, 30).
            if ((i > 0) && sameName) { // append to last fragment
                TwoReturnValues<Integer, Float> values = retVal.get(retVal.size() - 1);
                values.secondValue += ti.getDistance();
            } else { // begin a new fragment
                // The reference name changes only when a fragment starts, so later names are
                // compared with the fragment's first name. After "Ridge" and "Ridge Way", the name
                // "Way" is compared with "Ridge" and opens a new fragment.
                previousHikePathName = hikePathName;
                TwoReturnValues<Integer, Float> entry = new TwoReturnValues<Integer, Float>();
                entry.firstValue = i;
                entry.secondValue = ti.getDistance();
                retVal.add(entry);
            }
        }
        return retVal;
    }

    public void setArtificialInterchange(boolean isArtificialInterchange) {
        this.isArtificialInterchange = isArtificialInterchange;
    }

    public void setCoordString(String coordString) {
        this.coordString = coordString;
    }

    public void setDestination(Odv destination) {
        this.destination = destination;
    }

    public void setLine(Line line) {
        this.line = line;
    }

    public void setLineID(String lineID) {
        line.setFromEfaID(lineID);
    }

    public void setLineName(String lineName) {
        line.setNumber(lineName);
    }

    public void setLongLineName(String longLineName) {
        line.setName(longLineName);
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

    public void setOrigin(Odv origin) {
        this.origin = origin;
    }

    public void setRealtimeMonitored(boolean isRealtimeMonitored) {
        this.isRealtimeMonitored = isRealtimeMonitored;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public void setTowardsText(String towardsText) {
        this.towardsText = towardsText;
    }

    public void setTurnInstructions(ArrayList<TurnInstruction> turnInstructions) {
        this.turnInstructions = turnInstructions;
    }

    /**
     * Compares this PartialTrip to another.
     * 
     * @param other
     *            the PartialTrip to compare with
     * @return <code>true</code> if the PartialTrip share same ORIGIN, DEST, PLANNED_DEPARTURE_TIME, PLANNED ARRIVAL_TIME, MOT, LINE NAME and
     *         TOWARDS TEXT PROPERTY, else <code>false</code>.
     */
    public boolean timeInvariant(PartialTrip other) {
        // Stops are compared by ID rather than by Odv equality, and realtime times are ignored.
        final boolean equalOrigins = this.origin.getID().equals(other.origin.getID());
        final boolean equalDestinations = this.destination.getID().equals(other.destination.getID());
        final boolean equalDeparture = this.origin.getPlannedTime() == other.origin.getPlannedTime();
        final boolean equalArrival = this.destination.getPlannedTime() == other.destination.getPlannedTime();
        final boolean equalMot = this.getMot() == other.getMot();
        // Compares the line number returned by getLineName, not the line ID that equals uses.
        final boolean equalLine = this.getLineName().equals(other.getLineName());
        boolean equalTowards = true;
        // The check depends on this leg's text only: a null here matches anything, but non-null
        // text here against null in other yields false.
        if (this.getTowardsText() != null) { // no towards text e.g. for walks
            equalTowards = this.getTowardsText().equals(other.getTowardsText());
        }
        return equalOrigins && equalDestinations && equalDeparture && equalArrival && equalMot && equalLine && equalTowards;

    }

    @Override
    public String toString() {
        // The lineName shown is the long name from getName, not the number that getLineName
        // returns.
        return "PartialTrip [destination=" + destination + ", lineID=" + this.line.getEfaLineID() + ", lineName=" + this.line.getName()
                + ", mot=" + mot + ", origin=" + origin + ", route=" + route + ", towardsText=" + towardsText + ", isArtificialInterchange="
                + isArtificialInterchange + "]";
    }

}
