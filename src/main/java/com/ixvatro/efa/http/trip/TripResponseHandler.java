/*
 * Parses a trip-planning XML response as a SAX stream and turns it into Trip objects, which are
 * appended to the list the caller passes in. startElement pushes each element's local name onto
 * the xPath stack, clears innerText and creates a fresh "current" object for container elements
 * such as a trip, leg, point, note, ticket pair or turn instruction. characters collects the
 * element text. endElement looks at the tag and its parent to copy that text into the current
 * objects, attaches finished objects to their parents, and pops the stack. When a trip element
 * closes, its tickets and interchange walks are adjusted, reports are attached, and the trip is
 * added to the list and passed to any live listener; abort() turns every callback into a no-op.
 */
package com.ixvatro.efa.http.trip;

import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Each "current" field is valid only between its element's start and end events, so the endElement
 * branches assume the enclosing element was opened first.
 */
public class TripResponseHandler extends DefaultHandler {

	/**
	 * Cleared by abort(); every SAX callback checks it first, so after an abort nothing more is
	 * recorded and the xPath stack is no longer pushed or popped.
	 */
	private boolean active = true;

	/**
	 * These are filled from name/value parameter pairs (n then v under pa); only these three names
	 * are recognised.
	 */
	private String sessionID;
	private String requestID;
	private String serverID;

	/**
	 * The caller's list; each completed trip is appended in document order.
	 */
	private ArrayList<Trip> trips;
	private Trip currentTrip = null;
	private PartialTrip currentPartialTrip;
	/**
	 * Created by an interchange element inside a leg and reset to null at each new leg, so a walk
	 * is added after its own leg only.
	 */
	private PartialTrip interchangeFootwalk;
	private Odv currentPassedStop;
	private Note currentNote;
	private Note.Link currentNoteLink;

	private TurnInstruction currentTurnInstruction = null;
	/**
	 * Replaced at each attrs element under an instruction and handed to that instruction when
	 * attrs closes.
	 */
	private HashMap<String, String> currentTurnInstructionsAttributes = null;
	/**
	 * Trip-level attribute map, replaced at each attrs element under a trip; a copy is stored on
	 * the trip.
	 */
	private HashMap<String, String> genericTripAttributes = null;

	/**
	 * Date and time of one upcoming departure; the time element combines them.
	 */
	private String nextDepDateString;
	private String nextDepTimeString;

	/**
	 * One tc element fills both tickets; name, key, network and unit name are written to both,
	 * while fare, units and uid are written separately.
	 */
	private Ticket currentTicketAdult;
	private Ticket currentTicketChild;
	private Odv currentPoint;
	/**
	 * Stop-time pieces; all four are cleared when each st element closes so values never leak into
	 * the next stop.
	 */
	private String currentTimeString;
	private String currentDateString;
	private String currentRTDateString;
	private String currentRTTimeString;
	/**
	 * Name from the most recent pa/n, read by the following pa/v to decide which field gets the
	 * value.
	 */
	private String currentParameterName;
	/**
	 * Key from the most recent attr/n, used by the following attr/v in either attribute map.
	 */
	private String currentAttributeKey;

	private LiveUpdateListener liveListener = null;
	private HttpRequest request;

	/**
	 * Adult tickets grouped by the leg index from their ix element; cleared at each trip start and
	 * read by adjustPartialTripTickets.
	 */
	private final HashMap<Integer, ArrayList<Ticket>> partialTripTickets = new HashMap<Integer, ArrayList<Ticket>>();
	
	private TurnInstruction previousTurnInstruction = null; //used for indoor trips

	/**
	 * Stack of open element names; the last entry is the current tag and the one before it is the
	 * parent.
	 */
	private final List<String> xPath = new LinkedList<String>();
	/**
	 * Reset to "" at every element start, so for an element with children it only holds text that
	 * came after its last child started; only leaf text is read.
	 */
	private String innerText;

	/**
	 * Routes attr/v values to the trip-level map when true and to the turn-instruction map when
	 * false.
	 */
	boolean inGenericAttributeList = false;

	/**
	 * Replaces the leg's reports with every globally stored report that has a referenced line
	 * matching both the leg's line name and its towards text. The contains check keeps a report
	 * from being added twice when several of its lines match; if there is no global "Reports"
	 * value, the leg ends with no reports.
	 */
	public static void addReports(PartialTrip pt) {
		@SuppressWarnings("unchecked")
		ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
		// Clearing first means repeated calls replace the reports instead of adding to them.
		pt.getReports().clear();
		
		if (reports != null) {
			for (Report r : reports) {
				for (Line l : r.getReferencedLines()) {
					if (pt.getLineName().equals(l.getName()) && pt.getTowardsText().equals(l.getDirection())) {
						if (!pt.getReports().contains(r))
							pt.getReports().add(r);
					}
				}
			}
		}
	}

	public TripResponseHandler(ArrayList<Trip> trips) {
		this.trips = trips;
	}

	public TripResponseHandler(ArrayList<Trip> trips, HttpRequest request) {
		this(trips);
		this.request = request;
	}

	/**
	 * Only stops recording; the parser that drives this handler keeps delivering events.
	 */
	public void abort() {
		this.active = false;
	}

	/**
	 * Moves the grouped adult tickets onto their legs and builds a summed single trip ticket. Each
	 * ix key counts only legs that are not artificial interchanges, so it is mapped to the real
	 * list position first. Example: with legs [A, walk, B], key 1 skips A (j becomes 1), counts
	 * the walk only in index, and stops at B with index 2.
	 */
	protected void adjustPartialTripTickets(Trip trip) {
		// Drops the tickets added at each tc end, so the trip keeps only the summed ticket, and
		// only when it is added below.
		trip.getTickets().clear();
		
		String tripTicketKey = AppConfig.getInstance().TripCalculation_PartialTripTripTicketKey;
		int tripTicketCount = 0;
		// Starts at fare 0 and collects, for each leg, the fare of the first ticket whose key
		// contains the configured key.
		Ticket tripTicket = new Ticket();
		tripTicket.setName(I18n.get("Ticket.SINGLE_TICKET"));
		tripTicket.setFare(0);
		
		Iterator<Integer> iter = partialTripTickets.keySet().iterator();
		while (iter.hasNext()) {
			Integer i = iter.next();
			ArrayList<Ticket> tickets = partialTripTickets.get(i);
			
			int index = 0;
			int j = 0;
			
			for (PartialTrip s : currentTrip.getPartialTrips()) {
				if (!s.isArtificialInterchange()) {
					if (j == i)
						break;
					j++;
				}
				index++;
			}
			
			PartialTrip partialTrip = currentTrip.getPartialTrip(index);
			
			// Negative fares come from unparsable fa text (set to -1) and are left off the leg.
			for (Ticket t : tickets) {
				if (t.getFare() >= 0) {
					partialTrip.getTickets().add(t);
				}
			}
			
			// The break means only the first matching ticket per leg adds to the sum and to
			// tripTicketCount.
			for (Ticket dbg : partialTrip.getTickets()) {
				if (dbg.getFare() < 0)
					continue;
				
				if (dbg.getKey().contains(tripTicketKey)) {
					tripTicket.setFare(tripTicket.getFare() + dbg.getFare());
					tripTicketCount++;
					break;
				}
			}
		}
		
		// The summed ticket is added only when every indexed leg had a match; with three keys and
		// two matches, no trip ticket is added.
		if (tripTicketCount == partialTripTickets.size()) {
			trip.addTicket(tripTicket);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (!active)
			return;

		super.characters(ch, start, length);

		// SAX may split one text node over several calls, so the pieces are concatenated.
		innerText += new String(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		if (!active)
			return;

		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (!active)
			return;

		super.endElement(uri, localName, qName);

		// The current element is still on the stack here; it is removed at the end of this method.
		String tag = xPath.get(xPath.size() - 1);
		String parentTag = null;

		if (xPath.size() > 1)
			parentTag = xPath.get(xPath.size() - 2);

		// Stores device time minus server time in milliseconds; a device 90 s ahead stores 90000.
		// If parsing fails, 0 is stored instead.
		if (tag.equals("now")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			try {
				// Replacing T lets an ISO-style timestamp match the space-separated pattern.
				String s = innerText.replace("T", " ");
				Date server = sdf.parse(s);
				long diff = System.currentTimeMillis() - server.getTime();
				GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", diff);
			} catch (ParseException e) {
				GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0);
				e.printStackTrace();
			}
		}

		else if (tag.equals("n") && parentTag.equals("pa")) {
			currentParameterName = innerText;
		}

		else if (tag.equals("v") && parentTag.equals("pa")) {
			if (currentParameterName.equals("sessionID")) {
				sessionID = innerText;
				MDVLogger.d("TRIP_REQUEST", "TRIP_REQUEST SessionID="+innerText);
			} else if (currentParameterName.equals("requestID")) {
				requestID = innerText;
			} else if (currentParameterName.equals("serverID")) {
				serverID = innerText;
				MDVLogger.d("TRIP_REQUEST", "TRIP_REQUEST ServerID="+innerText);
			}
		}

		else if (tag.equals("label")) {
			currentTrip.setLabel(innerText);
		}

		else if (tag.equals("n") && parentTag.equals("p")) {
			// Replaces the $…$ placeholders in point names with localized separator and compass
			// words before the name is stored.
			if (innerText != null) {
				String xint = I18n.get("CROSSING_SEPARATOR");
				innerText = innerText.replaceAll("\\$XINT\\$", xint);

				String n = I18n.get("NORTH");
				innerText = innerText.replaceAll("\\$N\\$", n);

				String e = I18n.get("EAST");
				innerText = innerText.replaceAll("\\$E\\$", e);

				String s = I18n.get("SOUTH");
				innerText = innerText.replaceAll("\\$S\\$", s);

				String w = I18n.get("WEST");
				innerText = innerText.replaceAll("\\$W\\$", w);
			}

			if (innerText.contains("$UNKNOWN_POINT$"))
				currentPoint.setName(I18n.get("UnknownPoint"));
			else
				currentPoint.setName(innerText);
		}

		else if (tag.equals("id")) {
			currentPoint.setID(innerText);
		}

		else if (tag.equals("c") && parentTag.equals("r")) {
			// Expects "x,y"; any other number of parts is logged and the point keeps its
			// coordinates.
			String[] coords = innerText.split(",");
			if (coords.length == 2) {
				if (currentPoint != null) {
					currentPoint.setCoords(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
				}
			} else {
				Log.e("TripResponse", "Coordinates malformed: '" + innerText + "'.");
			}
		}
		else if (tag.equals("pl") && parentTag.equals("r")) {
			// <pl>#322</pl>
			
			if (AppConfig.getInstance().TripEvents_ShowPlatform) {
				// Example: "#3" becomes "3" and is appended to the point name, giving "Central 3".
				// Text without "#" leaves the name unchanged but is still used for the platform
				// text.
				String pl = innerText;
				if (pl.contains("#")) {
					pl = pl.replace("#", "").trim();
					currentPoint.setName(currentPoint.getName() + " " + pl);
				}
				
				// A template for the leg's mode (FromPlatform.<mot>) takes precedence over the
				// general one; a <platform> placeholder is replaced, otherwise the platform is
				// appended after a space.
				String template = I18n.get("FromPlatform");
				int mot = this.currentPartialTrip.getMot();
				if (I18n.has("FromPlatform." + mot)) {
					template = I18n.get("FromPlatform." + mot);
				}
				
				String platformText;
				if (template.contains("<platform>")) {
					platformText = template.replaceAll("<platform>", pl);
				}
				else {
					platformText = template + " " + pl;
				}
				
				if (platformText.length() > 0)
					currentPoint.setPlatformString(platformText);
			}
		}
		
		else if (tag.equals("da") && parentTag.equals("st")) {
			// A stored date that is not 8 characters long is extended with the new piece, so a
			// date split across several da elements is joined; once it is 8 characters, the next
			// da starts over.
			if (currentDateString != null && currentDateString.length() != 8) {
				currentDateString = currentDateString + innerText;
			}
			else {
				currentDateString = innerText;
			}

		}

		else if (tag.equals("t") && parentTag.equals("st")) {
			// The planned time is set only when a date was seen. The real time takes the same
			// value only if no real time is set yet (-1), so it defaults to the planned time.
			currentTimeString = innerText;

			if (currentDateString != null) {
				long time = DateTimeHelper.getStamp(currentDateString, currentTimeString);
				currentPoint.setPlannedTime(time);

				if (currentPoint.getRealTime() == -1) {
					currentPoint.setRealTime(time);
				}
			}
		}

		else if (tag.equals("rda") && parentTag.equals("st")) {
			// Like da, but a fresh value that is not 8 characters long drops the real-time date,
			// so a later rt is ignored.
			if (currentRTDateString != null && currentRTDateString.length() != 8) {
				currentRTDateString = currentRTDateString + innerText;
			}
			else if (innerText.length() == 8) {
				currentRTDateString = innerText;
			}
			else {
				currentRTDateString = null;
			}
		} else if (tag.equals("rt") && parentTag.equals("st")) {
			// Only a four-character time is used, and only together with a stored real-time date.
			if (innerText.length() == 4) {
				currentRTTimeString = innerText;

				if (currentRTDateString != null) {
					long time = DateTimeHelper.getStamp(currentRTDateString, currentRTTimeString);
					if (currentPoint != null) {
						currentPoint.setRealTime(time);
					}
				}
			}
		}

		else if (tag.equals("n") && parentTag.equals("m") && currentMotHelperObject != null) {
			// An m/n value fills nu only if nu is still empty and fills n only if n is unset, so a
			// nu or de element decides those fields whatever their order.
			if (currentMotHelperObject.nu == null || currentMotHelperObject.nu.length() == 0) {
				currentMotHelperObject.nu = innerText;
			}
			if (currentMotHelperObject.n == null) {
				currentMotHelperObject.n = innerText;
			}
		}

		else if (tag.equals("nu") && currentMotHelperObject != null) {
			currentMotHelperObject.nu = innerText;

			if (currentMotHelperObject.n == null) {
				currentMotHelperObject.n = innerText;
			}
		}

		else if (tag.equals("de") && parentTag.equals("m") && currentMotHelperObject != null) {
			// An empty de leaves the name taken from n or nu.
			if (!innerText.equals("")) {
				currentMotHelperObject.n = innerText;
			}
		}

		else if (tag.equals("des") && parentTag.equals("m") && currentMotHelperObject != null) {
			currentMotHelperObject.des = innerText;
		}

		else if (tag.equals("co") && parentTag.equals("m") && currentMotHelperObject != null) {
			currentMotHelperObject.co = innerText;
		}
		
		else if (tag.equals("ty") && parentTag.equals("m") && currentMotHelperObject != null) {
			currentMotHelperObject.ty = innerText;
		}

		else if (tag.equals("m") && parentTag.equals("l")) {
			currentPartialTrip.setLineName(currentMotHelperObject.nu);
			currentPartialTrip.setLongLineName(currentMotHelperObject.n);
			currentPartialTrip.setTowardsText(currentMotHelperObject.des);

			if (!AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT) {
				if (currentMotHelperObject.co != null) {
					int mot = Integer.parseInt(currentMotHelperObject.co);
					
					if (mot == 102)
						mot = 107;

					currentPartialTrip.setMot(mot);
				}
			}

			if (currentPartialTrip.getMot() < 0 && currentMotHelperObject.ty != null) {
				int mot = Integer.parseInt(currentMotHelperObject.ty);
				
				if (mot == 102)
					mot = 107;

				currentPartialTrip.setMot(mot);
			}

			// The dv fields default to "", so the line setters get empty strings when no dv data
			// appeared inside m.
			currentPartialTrip.getLine().setBranch(currentMotHelperObject.branch);
			currentPartialTrip.getLine().setDirection(currentMotHelperObject.dct);
			currentPartialTrip.getLine().setId(currentMotHelperObject.li);
			currentPartialTrip.getLine().setExtension(currentMotHelperObject.su);
			currentPartialTrip.getLine().setProject(currentMotHelperObject.pr);
			currentPartialTrip.getLine().setNet(currentMotHelperObject.ne);

			// Clearing the helper makes later mode-related tags outside an m element fall through
			// to other branches.
			currentMotHelperObject = null;
		}

		else if (tag.equals("pt") && parentTag.equals("interchange")) {
			interchangeFootwalk.setCoordString(innerText);
		}

		else if (tag.equals("pt")) {
			currentPartialTrip.setCoordString(innerText);
		}

		else if (tag.equals("realtime")) {
			// Only the exact text "1" marks the leg as monitored.
			if (innerText.equals("1"))
				currentPartialTrip.setRealtimeMonitored(true);
			else
				currentPartialTrip.setRealtimeMonitored(false);
		}

		else if (tag.equals("he")) {
			// Decodes escaped angle brackets. Header and text each fill the other when it is
			// empty, so a note with only one of them has both set.
			String s = innerText.replaceAll("&lt;", "<");
			s = s.replaceAll("&gt;", ">");
			currentNote.setHeader(s);
			if (currentNote.getText() == null || currentNote.getText().length() == 0)
				currentNote.setText(s);
		}

		else if (tag.equals("tx")) {
			String s = innerText.replaceAll("&lt;", "<");
			s = s.replaceAll("&gt;", ">");
			currentNote.setText(s);
			if (currentNote.getHeader() == null || currentNote.getHeader().length() == 0)
				currentNote.setHeader(s);
		}

		else if (tag.equals("hr") && parentTag.equals("no")) {
			currentNote.setReferenceLink(innerText);
		}

		else if (tag.equals("apc") && parentTag.equals("no")) {
			currentNote.setAppearance(innerText);

		} else if (tag.equals("pri") && parentTag.equals("no")) {

			// An empty priority leaves the note's current value.
			if (innerText.length() > 0)
				currentNote.setPriority(innerText);
		}

		else if (tag.endsWith("di") && parentTag.equals("i")) {
			currentTurnInstruction.setAction(innerText);
		}

		else if (tag.equals("ds") && parentTag.equals("i")) {
			// The distance must be an integer string; other text throws out of the handler.
			currentTurnInstruction.setDistance(Integer.parseInt(innerText));
		}

		else if (tag.equals("n") && parentTag.equals("i")) {
			currentTurnInstruction.setLocationName(innerText);
		}

		else if (tag.equals("man") && parentTag.equals("i")) {
			currentTurnInstruction.setManAction(innerText);
		}

		else if (tag.equals("c") && parentTag.equals("i")) {
			// An index or number error from malformed "x,y" text is caught and logged, and the
			// coordinates stay unset.
			String[] coords = innerText.split(",");
			try {
				currentTurnInstruction.setX(Float.parseFloat(coords[0]));
				currentTurnInstruction.setY(Float.parseFloat(coords[1]));
			} catch (Exception e) {
				Log.e("TripResponse", "Coordinates malformed: '" + innerText + "'");
			}
		}

		else if (tag.equals("instruction") && parentTag.equals("ind")) {
			// Null, from an unparsable row, is dropped.
			TurnInstruction ti = generateIndoorTurnInstruction(innerText);
			if (ti != null)
				currentPoint.getIndoorInstruction().add(ti);
		}

		else if (tag.equals("n") && parentTag.equals("tc")) {
			// The raw name becomes the adult key; the child key adds ".Child", so the two tickets
			// stay distinct.
			String name = Ticket.getTranslatedName(innerText);
			String nameChild = Ticket.getTranslatedNameChild(innerText);
			currentTicketAdult.setName(name);
			currentTicketAdult.setKey(innerText);
			currentTicketChild.setName(nameChild);
			currentTicketChild.setKey(innerText + ".Child");
		}

		else if (tag.equals("fa") && parentTag.equals("tc")) {
			// Blank text keeps the default fare; text that is not a number sets -1, which keeps
			// the ticket off the trip at tc end and out of the leg totals.
			if (innerText.trim().length() > 0) {
				try {
					float fare = Float.parseFloat(innerText.trim());
					currentTicketAdult.setFare(fare);
				} catch (NumberFormatException e) {
					currentTicketAdult.setFare(-1);
				}
			}
		}
		else if (tag.equals("net") && parentTag.equals("tc")) {
			String net = innerText.trim();
			currentTicketAdult.setTrafficNetworkId(net);
			currentTicketChild.setTrafficNetworkId(net);
		}

		else if (tag.equals("fc") && parentTag.equals("tc")) {
			if (innerText.trim().length() > 0) {
				try {
					float fare = Float.parseFloat(innerText.trim());
					currentTicketChild.setFare(fare);
				} catch (NumberFormatException e) {
					currentTicketChild.setFare(-1);
				}
			}
		}

		else if (tag.equals("ua") && parentTag.equals("tc")) {
			// Units are kept as trimmed text; blank text sets null.
			if (innerText.trim().length() > 0) {
				try {
					String units = innerText.trim();
					currentTicketAdult.setUnits(units);
				} catch (NumberFormatException e) {
					currentTicketAdult.setUnits(null);
				}
			} else {
				currentTicketAdult.setUnits(null);
			}
		}
		
		else if (tag.equals("uc") && parentTag.equals("tc")) {
			if (innerText.trim().length() > 0) {
				try {
					String units = innerText.trim();
					currentTicketChild.setUnits(units);
				} catch (NumberFormatException e) {
					currentTicketAdult.setUnits(null);
				}
			} else {
				currentTicketChild.setUnits(null);
			}
		}
		
		else if (tag.equals("un") && parentTag.equals("tc")) {
			currentTicketAdult.setUnitName(innerText);
			currentTicketChild.setUnitName(innerText);
		}
		
		else if (tag.equals("ida") && parentTag.equals("tc")) {
			currentTicketAdult.setUid(innerText);
		}
		else if (tag.equals("idc") && parentTag.equals("tc")) {
			currentTicketChild.setUid(innerText);
		}

		else if (tag.equals("z") && parentTag.equals("zs")) {
			currentTrip.getTariffZones().add(innerText);
		}
		
		else if (tag.equals("ix") && parentTag.equals("tc")) {
			// Stores the adult ticket object itself, so fields from elements that come after ix
			// are still seen. A non-numeric index is ignored.
			try {
				Integer index = new Integer(innerText);
				ArrayList<Ticket> tickets;
				if (!partialTripTickets.containsKey(index)) {
					tickets = new ArrayList<Ticket>();
					partialTripTickets.put(index, tickets);
				}
				else {
					tickets = partialTripTickets.get(index);
				}
				tickets.add(currentTicketAdult);
			}
			catch (Exception e) {}
		}

		else if (tag.equals("branch") && parentTag.equals("dv") && currentMotHelperObject != null) {
			// These dv values are kept only while the mode helper exists, that is, between the
			// start and end of m under l.
			currentMotHelperObject.branch = innerText;
		}

		else if (tag.equals("dct") && parentTag.equals("dv") && currentMotHelperObject != null) {
			currentMotHelperObject.dct = innerText;
		}

		else if (tag.equals("li") && parentTag.equals("dv") && currentMotHelperObject != null) {
			currentMotHelperObject.li = innerText;
		}

		else if (tag.equals("su") && parentTag.equals("dv") && currentMotHelperObject != null) {
			currentMotHelperObject.su = innerText;
		}

		else if (tag.equals("pr") && parentTag.equals("dv") && currentMotHelperObject != null) {
			currentMotHelperObject.pr = innerText;
		}

		else if (tag.equals("ne") && parentTag.equals("dv") && currentMotHelperObject != null) {
			currentMotHelperObject.ne = innerText;
		}

		else if (tag.equals("attrs") && parentTag.equals("i")) {
			currentTurnInstruction.setAttributes(currentTurnInstructionsAttributes);
		}

		else if (tag.equals("attrs") && parentTag.equals("tp")) {
			// The map is copied, so the trip keeps its values after the field is replaced at the
			// next trip's attrs. An empty list sets nothing.
			inGenericAttributeList = false;

			if (genericTripAttributes != null && genericTripAttributes.size() > 0) {
				HashMap<String, String> h = new HashMap<String, String>();
				h.putAll(genericTripAttributes);
				currentTrip.setGenericAttributes(h);
			}
		}

		else if (tag.equals("n") && parentTag.equals("attr")) {
			currentAttributeKey = innerText;
		}

		else if (tag.equals("v") && parentTag.equals("attr") && inGenericAttributeList == false && currentTurnInstructionsAttributes != null) {
			// Turn-instruction attributes are stored only while an instruction attrs map exists.
			currentTurnInstructionsAttributes.put(currentAttributeKey, innerText);
		}

		else if (tag.equals("v") && parentTag.equals("attr") && inGenericAttributeList == true) {
			genericTripAttributes.put(currentAttributeKey, innerText);
		}

		else if (tag.equals("lk") && parentTag.equals("lis") && currentNote != null && currentNoteLink != null) {
			// The finished link is attached and cleared, so its later child elements are not
			// applied to it twice.
			currentNote.getLinks().add(currentNoteLink);
			currentNoteLink = null;
		}

		else if (tag.equals("n") && parentTag.equals("lk") && currentNoteLink != null) {
			currentNoteLink.setLabel(innerText);
		}

		else if (tag.equals("hr") && parentTag.equals("lk") && currentNoteLink != null) {
			currentNoteLink.setUrl(innerText);
		}
		
		else if (tag.equals("da") && parentTag.equals("dpt")) {
			// Departure date for the following t element under dpt.
			nextDepDateString = innerText;
		}
		
		else if (tag.equals("t") && parentTag.equals("dpt")) {
			nextDepTimeString = innerText;
			
			// Only departures within one hour of the leg's departure stamp are kept. With a
			// departure at 10:00, 10:45 is added and 11:30 is dropped. The list is created on
			// first use, and the request stamp is updated on every t that has a date.
			long time = DateTimeHelper.getStamp(nextDepDateString, nextDepTimeString);
			if (nextDepDateString != null) {
				
				if (currentPartialTrip.getNextRealtimeDepartures() == null)
					currentPartialTrip.setNextRealtimeDepartures(new ArrayList<Long>());
				
				long base = currentPartialTrip.getDepartureStamp();
				
				if (time >= base-(60L*60*1000) && time <= base+(60L*60*1000)) //+-1h
					currentPartialTrip.getNextRealtimeDepartures().add(time);
				
				currentPartialTrip.setNextRealtimeDeparturesRequestStamp(DateTimeHelper.now());
			}
		}

		// saving separate text elements
		if (localName.equals("tp")) { // ROute
			// Trip-level finishing steps. The ticket adjustment only runs when tickets were
			// grouped by ix and the config allows it.
			boolean usePartialTripFares = AppConfig.getInstance().TripCalculation_UsePartialTripFareInformation;
			if (usePartialTripFares && partialTripTickets.size() > 0)
				adjustPartialTripTickets(currentTrip);
			
			fixInterchangeWalks(currentTrip);
			
			// Reports are attached only if now lies between 20 minutes before the real-time
			// departure and 20 minutes after the real-time arrival.
			long now = System.currentTimeMillis();
			if (currentTrip.getRealtimeDepartureStamp() - 20*60*1000 < now && currentTrip.getRealtimeArrivalStamp() + 20*60*1000 > now) {
				for (PartialTrip pt : currentTrip.getPartialTrips()) {
					TripResponseHandler.addReports(pt);
				}
			}
			
			this.trips.add(currentTrip);

			Log.v("TripResponse", currentTrip.hashCode() + ": " + currentTrip.toString());

			// A listener failure is printed and does not stop the parse; the trip is already in
			// the list.
			if (liveListener != null) {
				try {
					liveListener.onContentUpdate(request, currentTrip);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (localName.equals("l")) {// partialroute
			// The leg is added before its interchange walk, so the walk follows it in the trip.
			currentTrip.addPartialTrip(currentPartialTrip);

			if (interchangeFootwalk != null) {
				RoutePoint rp = interchangeFootwalk.getRoute().getPoint(0);

				Odv o = new Odv();
				o.setCoords(rp.x, rp.y);

				// Origin and destination both start as the leg's destination; fixInterchangeWalks
				// later points the destination at the next leg's origin.
				interchangeFootwalk.setOrigin(currentPartialTrip.getDestination());
				interchangeFootwalk.setDestination(currentPartialTrip.getDestination());
				interchangeFootwalk.setMot(99);
				interchangeFootwalk.setLineName("");

				currentTrip.addPartialTrip(interchangeFootwalk);
			}
		} else if (localName.equals("p")) {// pointer
			// A point becomes a stop unless its ID is one of two values. The first point of a leg
			// is its origin and any later point overwrites its destination.
			if (!currentPoint.getID().equals("99999997") && !currentPoint.getID().equals("99999998"))
				currentPoint.setType(Odv.TYPE_ODV_STOP);

			if (currentPartialTrip.getOrigin() == null)
				currentPartialTrip.setOrigin(currentPoint);
			else
				currentPartialTrip.setDestination(currentPoint);
			
			currentPoint = null;
		} else if (localName.equals("sr") && parentTag.equals("seqroutes")) {
			// Takes the first number of "a-b" as a zero-based leg index and shifts it past
			// artificial interchanges. Example: "3-5" gives 2; with legs [A, walk, B, C] the walk
			// at 1 moves it to 3, which is C. Only positive indices are stored.
			int viaStart = Integer.parseInt(innerText.split("-")[0])-1;
			
			int i = 0;
			for (;i < currentTrip.getPartialTrips().size(); i++) {
				if (currentTrip.getPartialTrip(i).isArtificialInterchange() && i <= viaStart) {
					viaStart++;
				}
			}
			
			if (viaStart > 0)
				currentTrip.getViaIndices().add(viaStart);
		} else if (localName.equals("no")) {// note
			// A note without a header takes its text as the header. Notes whose header is two
			// characters or shorter are dropped.
			if (currentNote != null) {
				if (currentNote.getHeader() == null || currentNote.getHeader().length() == 0) {
					currentNote.setHeader(currentNote.getText());
					currentNote.setText("");
				}
				if (currentNote.getHeader() != null && currentNote.getHeader().length() > 2)
					currentPartialTrip.getNotes().add(currentNote);
				currentNote = null;
			}
		} else if (localName.equals("i")) {// instruction
			// Instructions with no usable action are dropped, except a crossing traversal, which
			// takes its man action as its action. Only kept instructions become the previous one.
			if (!currentTurnInstruction.getAction().equals("UNKNOWN_TURN_DIRECTION") && !currentTurnInstruction.getAction().equals("NO_ACTION")) {
				previousTurnInstruction = currentTurnInstruction;
				currentPartialTrip.getTurnInstructions().add(currentTurnInstruction);
			}
			else if (currentTurnInstruction.getAction().equals("UNKNOWN_TURN_DIRECTION") && currentTurnInstruction.getManAction().equals("TRAVERSE_CROSSING")) {
				currentTurnInstruction.setAction(currentTurnInstruction.getManAction());
				previousTurnInstruction = currentTurnInstruction;
				currentPartialTrip.getTurnInstructions().add(currentTurnInstruction);
			}
		} else if (localName.equals("tc")) {// partial trip ticket costs
			// Tickets are added only with a positive fare; an adult ticket whose name contains the
			// single-ticket identifier goes first.
			if (currentTicketAdult.getFare() > 0) {
				if (AppConfig.getInstance().Ticket_SingleTicketIdentifier != null && 
						currentTicketAdult.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier)
						) {
					currentTrip.addTicket(0, currentTicketAdult); // single ticket as 1st
				}
				else {
					currentTrip.addTicket(currentTicketAdult);
				}
			}
			if (currentTicketChild.getFare() > 0)
				currentTrip.addTicket(currentTicketChild);
		} else if (localName.equals("st")) {
			this.currentRTDateString = null;
			this.currentDateString = null;
			this.currentRTTimeString = null;
			this.currentTimeString = null;
		} else if (localName.equals("s")) {// passed stop
			// Text is "id;name;date;time" with optional "x:y:map" and a delay in minutes. A
			// malformed coordinate or delay field is skipped.
			String[] cols = innerText.split(";");
			currentPassedStop.setID(cols[0]);
			currentPassedStop.setName(cols[1]);

			long stamp = DateTimeHelper.getStamp(cols[2], cols[3]);

			currentPassedStop.setPlannedTime(stamp);

			if (cols.length > 4) {
				try {
					String[] coords = cols[4].split(":");
					currentPassedStop.setCoordX(Double.parseDouble(coords[0]));
					currentPassedStop.setCoordY(Double.parseDouble(coords[1]));
					currentPassedStop.setMapName(coords[2]);
				} catch (Exception e) {
				}
			}

			if (cols.length > 5) {
				try {
					int delay = Integer.parseInt(cols[5]);

					// Example: a delay of 3 gives stamp + 180000 ms.
					currentPassedStop.setRealTime(delay * 60 * 1000 + stamp);
				} catch (Exception e) {
				}
			}

			// Stops with ID "-1" or an unparsed time (-1) are dropped.
			if (currentPassedStop.getID() != null && !currentPassedStop.getID().equals("-1")) {
				if (stamp != -1)
					currentPartialTrip.getPassedStops().add(currentPassedStop);
			}

			currentPassedStop = null;
		}
		else if (localName.equals("lk") && parentTag.equals("bk")) {// booking link
			String bookingLink = innerText;
			if (!bookingLink.contains("://")) {
				bookingLink = "http://" + bookingLink;
			}
			
			Note n = new Note();
			n.setHeader(I18n.get("BookingRequired"));
			n.setText("<a href=\"" + bookingLink + "\">" + I18n.get("BookingLink") + "</a>");
			n.setPriority("normal");

			
			currentPartialTrip.getNotes().add(n);
		}

		// Pops this element so the stack mirrors the document depth.
		xPath.remove(xPath.size() - 1);
	}

	/**
	 * Gives each artificial interchange the next leg's origin as its destination and towards text;
	 * a final interchange has no next leg and is left as it is.
	 */
	private void fixInterchangeWalks(Trip trip) {
		for (int i=0;i<trip.getPartialTripCount()-1;i++) {
			PartialTrip current = trip.getPartialTrip(i);
			PartialTrip next = trip.getPartialTrip(i+1);
			
			if (current.isArtificialInterchange()) {
				current.setTowardsText(next.getOrigin().getName());
				current.setDestination(next.getOrigin());
			}
		}
	}

	/**
	 * Splits a "#"-separated row after decoding entities. Field 3 is a direction in degrees, field
	 * 4 the action, field 6 the distance and field 8 an optional image path. Any failure, such as
	 * fewer than five fields, returns null.
	 */
	protected TurnInstruction generateIndoorTurnInstruction(String rowText) {
		try {
			// building=87f74752-01#2505783114#2505783108#90#private join home
			// control#0 m#
			String[] cols = rowText.replaceAll("&gt;", ">").replaceAll("&quot;", "\"").replaceAll("&amp;", "&").split("#");

			String dir = cols[3];
			int direction = -1;
			
			try {
				direction = Integer.parseInt(dir);
			}
			catch (Exception e) {}
			
			String action = cols[4].trim();
			String dpoint = "";
			if (cols.length > 5)
				dpoint = cols[5];

			String dist = "";
			if (cols.length > 6)
				dist = cols[6];

			String imageURL = null;
			if (cols.length > 8 && cols[8].length() > 0)
				imageURL = AppConfig.getInstance().TripEvents_IndoorImagesBaseURL + cols[8];

			float distance = 0;
			try {
				// Removes spaces and the letters k, m, i, so "12 m" parses as 12; anything left
				// that is not a number gives 0.
				distance = Float.parseFloat(dist.replaceAll("[ kmi]", ""));
			}
			catch (Exception e) {}

			TurnInstruction instruction = new TurnInstruction();
			instruction.setDistance(distance);
			instruction.setImageURL(imageURL);
			
			String actionString = "";
			
			// Only the five listed directions get localized text; others leave only the action.
			if (direction != -1) {
				if (direction == 361) // straight ahead
					actionString = I18n.get("TripAction.STRAIGHT");
				else if (direction == 45) // slight right
					actionString = I18n.get("TripAction.SLIGHT_RIGHT");
				else if (direction == 90) //right
					actionString = I18n.get("TripAction.RIGHT");
				else if (direction == 270) //left
					actionString = I18n.get("TripAction.LEFT");
				else if (direction == 315) //slight left
					actionString = I18n.get("TripAction.SLIGHT_LEFT");
			}

			// Example: direction 90 with action "join home" gives the localized right text
			// followed by ", join home".
			if (action != null && action.length() > 0) {
				if (actionString.length() > 0)
					actionString += ", ";
				
				actionString += action;
			}
			
			instruction.setAction(actionString.trim());

			return instruction;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public LiveUpdateListener getLiveListener() {
		return liveListener;
	}

	public String getRequestID() {
		return requestID;
	}

	public String getSessionID() {
		return sessionID;
	}

	public boolean isActive() {
		return active;
	}

	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	@Override
	public void startDocument() throws SAXException {
		if (!active)
			return;

		super.startDocument();
	}

	/**
	 * Collects the fields of one m element until it closes. The dv fields default to "", while n,
	 * nu, des, co and ty stay null until set.
	 */
	class MotObject {
		String n;
		String nu;
		String des;
		String co;
		String ty;

		String branch = "";
		String li = "";
		String su = "";
		String pr = "";
		String dct = "";
		String ne = "";
	}

	/**
	 * Non-null only between the start and end of an m element directly under l.
	 */
	private MotObject currentMotHelperObject;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (!active)
			return;

		super.startElement(uri, localName, qName, attributes);

		innerText = "";
		xPath.add(localName);

		String parentTag = null;

		if (xPath.size() > 1)
			parentTag = xPath.get(xPath.size() - 2);

		if (localName.equals("tp")) { // ROute
			currentTrip = new Trip();
			// Per-trip ticket groups are cleared so ix indices from an earlier trip do not mix in.
			this.partialTripTickets.clear();
		} else if (localName.equals("l")) {// partialroute
			currentPartialTrip = new PartialTrip();
			// Clearing the walk keeps the previous leg's interchange from being added again.
			interchangeFootwalk = null;
		} else if (localName.equals("interchange")) {// partialroute
			interchangeFootwalk = new PartialTrip();
			interchangeFootwalk.setArtificialInterchange(true);
		} else if (localName.equals("p")) {// pointer
			currentPoint = new Odv();
		} else if (localName.equals("no")) {// note
			currentNote = new Note();
		} else if (localName.equals("i")) {// instruction
			currentTurnInstruction = new TurnInstruction();

			// Carries the previous kept instruction's distance forward as this one's distance-to.
			if (previousTurnInstruction != null)
				currentTurnInstruction.setDistanceTo(previousTurnInstruction.getDistance());
		} else if (localName.equals("tc")) {// partialroute ticket costs
			currentTicketAdult = new Ticket();
			currentTicketChild = new Ticket();
		} else if (localName.equals("s")) {// passed stop
			currentPassedStop = new Odv();
			currentPassedStop.setType(Odv.TYPE_ODV_STOP);
		} else if (localName.equals("attrs") && parentTag.equals("i")) {
			currentTurnInstructionsAttributes = new HashMap<String, String>();
		} else if (localName.equals("attrs") && parentTag.equals("tp")) {
			genericTripAttributes = new HashMap<String, String>();
			inGenericAttributeList = true;
		} else if (localName.equals("lk") && currentNote != null) {
			// The link is tied to the open note and is only created while a note is open.
			currentNoteLink = currentNote.new Link();
		} else if (localName.equals("m") && parentTag.equals("l")) {
			currentMotHelperObject = new MotObject();
		}
	}
}
