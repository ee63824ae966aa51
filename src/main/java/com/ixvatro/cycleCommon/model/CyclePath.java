/*
 * Models a cycle route as a Trip whose legs are PartialCyclePath objects, together with metadata
 * such as sights, inns, images, regions, notes, links and local storage state. A path is either
 * built from a calculated Trip or created from a title and description. Building from a Trip
 * copies every leg, totals the cycling time and distance, and derives a display length and a
 * title. The title-and-description form is the only one toByte and fromByte carry. Flags record
 * whether regions, route and partial trips have been loaded, and setters let loaders fill in the
 * rest. Identity in equals and hashCode rests on id alone.
 */
package com.ixvatro.cycleCommon.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.elevation.ElevationData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Every list field starts as an empty list, but each setter stores whatever list it is given,
 * including null.
 */
@SuppressWarnings("serial")
public class CyclePath extends Trip {

	public static final int TYPE_OFFICIAL_CYCLE_PATH = 0;
	public static final int TYPE_CALCULATED = 1;
	public static final int LOCALLY_STORED_NO = 0;
	public static final int LOCALLY_STORED_PARTIAL = 1;
	public static final int LOCALLY_STORED_ENTIRELY = 2;

	/**
	 * This is a display string such as "12.3 km" or "851 m", which getLengthInKM parses back.
	 */
	private String length = "";
	List<Sight> sights = new ArrayList<Sight>();
	private List<CycleFriendlyInn> cycleFriendlyInns = new ArrayList<CycleFriendlyInn>();
	String title = "";
	String description = null;
	List<Description> descriptions = new ArrayList<Description>();
	/**
	 * The id defaults to -1, and equals and hashCode use it alone, so any two paths still at -1
	 * compare equal.
	 */
	long id = -1;
	long officialID = -1;
	private boolean regionsLoaded = false;
	boolean routeLoaded = false;
	private boolean partialTripsLoaded = false;
	/**
	 * This is cleared by the Trip constructor as soon as one leg is not a cycling leg, and
	 * isCycleTrip then answers false without asking the parent.
	 */
	private boolean cycleTrip = true;
	boolean saveLater = false;

	Bitmap icon = null;
	/**
	 * The value stays -1 until set. It is TYPE_CALCULATED for paths built from a Trip, and
	 * isOfficialCyclePath compares it against TYPE_OFFICIAL_CYCLE_PATH.
	 */
	private int type = -1;
	List<Note> notes = new ArrayList<Note>();
	List<Region> regions = new ArrayList<Region>();
	/**
	 * This takes one of the LOCALLY_STORED_* values, and the isEntirely/isPartiallyStoredLocal
	 * helpers read it.
	 */
	int locallyStored = LOCALLY_STORED_NO;
	List<Link> links = new ArrayList<Link>();
	boolean satelliteTilesSupport = false;
	boolean hybridTilesSupport = false;
	private List<Image> images = new ArrayList<Image>();
	long modifiedTimeStamp;
	private long sizeOnSDCard;

	private String thumbUri;

	/**
	 * The array stays null until getPersistentZoomLevels first fills it.
	 */
	int[] persistentZoomLevels = null;
	ElevationData elevationData;
	long cycleDuration;
	double cycleDistance;

	public CyclePath() {
		super();
	}

	/**
	 * Converts each leg of the given Trip into a PartialCyclePath with id -1 and copies the Trip's
	 * session, request, result index, attributes, via indices and tag. It marks the route and
	 * partial trips as loaded. The context may be null, in which case no resource label is added
	 * to the title.
	 */
	public CyclePath(Trip tr, Context context) {
		super();
		double routeLength = 0;
		for (PartialTrip trip : tr.getPartialTrips()) {
			PartialCyclePath partialCyclePath = new PartialCyclePath(-1);
			partialCyclePath.setCoordString(trip.getCoordString());
			partialCyclePath.setRoute(trip.getRoute());
			partialCyclePath.setDestination(trip.getDestination());
			partialCyclePath.setOrigin(trip.getOrigin());
			partialCyclePath.setMot(trip.getMot());
			partialCyclePath.setLineID(trip.getLineID());
			partialCyclePath.setLineName(trip.getLineName());
			partialCyclePath.setTowardsText(trip.getTowardsText());
			partialCyclePath.setTurnInstructions(trip.getTurnInstructions());
			// routeLength sums the estimates of every leg, cycling or not. It feeds only the
			// display length below.
			routeLength += trip.getRoute().estimateLength();
			this.addPartialCyclePath(partialCyclePath);
			// 107 is the means of transport used for cycling legs
			if (trip.getMot() == 107) {
				// Cycling time is arrival minus departure of the copied leg. Cycling distance uses
				// that leg's own route estimate.
				cycleDuration += partialCyclePath.getArrivalStamp() - partialCyclePath.getDepartureStamp();
				cycleDistance += partialCyclePath.estimateRouteLength();
			} else {
				cycleTrip = false;
			}

		}
		// The length is compared in metres. For example, 12345 m becomes 12.345, then 123.45
		// rounds to 123, giving "12.3 km". A route of 850.6 m gives "851 m", and exactly 1000 m
		// also takes the metre branch.
		if (routeLength / 1000 > 1)
			this.length = (Math.round(routeLength / 1000 * 10) / 10.0) + " km";
		else {
			this.length = Math.round(routeLength) + " m";

		}
		this.sessionId = tr.getSessionId();
		this.requestId = tr.getRequestId();
		this.resultIndex = tr.getResultIndex();
		this.type = TYPE_CALCULATED;
		this.routeLoaded = true;
		this.partialTripsLoaded = true;
		this.genericAttributes = tr.getGenericAttributes();
		this.viaIndices = tr.getViaIndices();
		this.setTag(tr.getTag());

		// For example, the title reads "A - B". A label in brackets may be appended below.
		this.title = getOrigin().getFullName() + " - " + getDestination().getFullName();

		// A "Description" generic attribute takes priority over the tag. getIdentifier returns 0
		// when no string named "generic_attribute_" plus that value exists, and then nothing is
		// appended.
		if (context != null && genericAttributes != null && genericAttributes.containsKey("Description")) {
			String tag = genericAttributes.get("Description");
			int resID = context.getResources().getIdentifier("generic_attribute_" + tag, "string", context.getPackageName());
			if (resID > 0) {
				title += " (" + context.getResources().getString(resID) + ")";
			}
		} else if (context != null && getTag() != null && getTag() instanceof String) {
			int resIdentifier;
			// The tag is matched case-insensitively against the values array. The entry at the
			// same index in the entries array becomes the bracketed label, and the first match
			// ends the search.
			resIdentifier = context.getResources().getIdentifier("cycle_path_type_values", "array", context.getPackageName());
			int resIdentifierNames = context.getResources().getIdentifier("cycle_path_type_entries", "array", context.getPackageName());
			if (resIdentifier > 0 && resIdentifierNames > 0) {
				
				String[] values = context.getResources().getStringArray(resIdentifier);
				for (int i = 0; i < values.length; i++) {
					String string = values[i];
					if (string.equalsIgnoreCase(getTag())) {
						String value = context.getResources().getStringArray(resIdentifierNames)[i];
						title += " (" + value + ")";
						break;
					}
				}
			}

		}

	}

	public CyclePath(String title) {
		super();
		this.title = title;
		this.description = "";
	}

	public CyclePath(String titel, String description) {
		super();
		this.title = titel;
		this.description = description;
	}

	public List<Region> getRegions() {
		return regions;
	}

	public void addRegion(Region region) {
		regions.add(region);
	}

	public List<Note> getNotes() {
		return notes;
	}

	/**
	 * The levels are taken lazily from AppConfig on the first call, falling back to {1, 2, 6, 7}
	 * when none are configured. The result is cached in the field, so later changes to AppConfig
	 * are not seen.
	 */
	public int[] getPersistentZoomLevels() {
		List<Integer> retVal = new ArrayList<Integer>();
		if (this.persistentZoomLevels == null) {
			this.persistentZoomLevels = AppConfig.getInstance().CyclePath_PersistentZoomLevels;
			if (persistentZoomLevels == null) {
				this.persistentZoomLevels = new int[] { 1, 2, 6, 7 };

			}
		}
		return persistentZoomLevels;
	}

	public long getId() {
		return id;
	}

	public void addNote(Note note) {
		this.notes.add(note);
	}

	private void addPartialCyclePath(PartialCyclePath partialCyclePath) {
		this.partialTrips.add(partialCyclePath);

	}

	/**
	 * This uses the same priority as the Trip constructor: the "Description" generic attribute
	 * first, then the tag, otherwise null.
	 */
	public String determineRawDescription() {
		if (getGenericAttributes() != null && getGenericAttributes().containsKey("Description")) {
			return getGenericAttributes().get("Description");
		} else if (getTag() != null) {
			return getTag();
		}
		return null;
	}

	/**
	 * This reads the two UTF strings written by toByte. Any failure, such as null or truncated
	 * bytes, is logged and yields null. The result is a new path holding only a title and
	 * description, with id -1 and every other field at its default.
	 */
	public static CyclePath fromByte(byte[] byteData) {
		CyclePath retVal = null;
		ByteArrayInputStream bis;
		try {
			bis = new ByteArrayInputStream(byteData);
			ObjectInputStream ois = new ObjectInputStream(bis);

			String titel = ois.readUTF();
			String description = ois.readUTF();

			retVal = new CyclePath(titel, description);
		} catch (Exception e) {
			MDVLogger.e("CyclePath", e.getLocalizedMessage());
			e.printStackTrace();
		}

		return retVal;
	}

	public double getCycleDistance() {
		return cycleDistance;
	}

	public long getCycleDuration() {
		return cycleDuration;
	}

	public List<CycleFriendlyInn> getCycleFriendlyInns() {
		return cycleFriendlyInns;
	}

	/**
	 * The result collects origins and destinations leg by leg, skipping any already present by
	 * equals. For example, legs A to B and B to C give [A, B, C].
	 */
	public List<Odv> getCyclePathPoints() {
		List<Odv> retVal = new ArrayList<Odv>();
		for (PartialTrip tr : partialTrips) {
			if (!retVal.contains(tr.getOrigin())) {
				retVal.add(tr.getOrigin());
			}
			if (!retVal.contains(tr.getDestination())) {
				retVal.add(tr.getDestination());
			}
		}
		return retVal;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * A missing end is left blank, so a path with no origin gives "->" followed by the destination
	 * name.
	 */
	public String getDescriptionHint() {
		StringBuffer hint = new StringBuffer();
		if (getOrigin() != null) {
			hint.append(getOrigin().getFullName());
		}
		hint.append("->");
		if (getDestination() != null) {
			hint.append(getDestination().getFullName());
		}
		return hint.toString();
	}

	public List<Description> getDescriptions() {
		return descriptions;
	}

	public ElevationData getElevationData() {
		return elevationData;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public List<Image> getImages() {
		return images;
	}

	/**
	 * A null type2 becomes "", so images whose type is the empty string also match. Each image's
	 * getType() must be non-null.
	 */
	public List<Image> getImages(String type1, String type2) {
		if (type2 == null) {
			type2 = "";
		}
		List<Image> retVal = new ArrayList<Image>();
		for (Image img : this.images) {
			if (img.getType().equals(type1) || img.getType().equals(type2)) {
				retVal.add(img);
			}
		}
		return retVal;
	}

	public String getLength() {
		return length;
	}

	public float getLengthInKM() {
		try {

			// The "km" test must come first, because "km" also ends with "m". Text that fails to
			// parse falls through and returns 0.
			if (this.length.endsWith("km")) {
				String dummy = length.replace("km", "");
				return Float.parseFloat(dummy);
			}
			if (this.length.endsWith("m")) {
				return 1;
			}
		} catch (NumberFormatException e) {
		}

		return 0;
	}

	public List<Link> getLinks() {
		return links;
	}

	public int getLocallyStored() {
		return locallyStored;
	}

	public long getModifiedTimeStamp() {
		return modifiedTimeStamp;
	}

	public long getOfficialID() {
		return officialID;
	}

	/**
	 * A new list is built on each call by concatenating the route points of every leg in order.
	 */
	public List<RoutePoint> getRoute() {
		List<RoutePoint> retVal = new ArrayList<RoutePoint>();
		for (PartialTrip tr : partialTrips) {
			retVal.addAll(tr.getRoute().getPoints());
		}
		return retVal;
	}

	public List<Sight> getSights() {
		return sights;
	}

	public long getSizeOnSDCard() {
		return sizeOnSDCard;
	}

	public String getThumbUri() {
		return thumbUri;
	}

	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}

	/**
	 * This returns false as soon as any leg was non-cycling, and otherwise defers to the parent's
	 * answer.
	 */
	@Override
	public boolean isCycleTrip() {
		if (cycleTrip) {
			return super.isCycleTrip();
		}
		return cycleTrip;
	}

	public boolean isEntirelyStoredLocal() {
		return locallyStored == LOCALLY_STORED_ENTIRELY;
	}

	public boolean isHybridTilesSupport() {
		return hybridTilesSupport;
	}

	public boolean isOfficialCyclePath() {
		return type == TYPE_OFFICIAL_CYCLE_PATH;
	}

	public boolean isPartiallyStoredLocal() {
		return locallyStored == LOCALLY_STORED_PARTIAL;
	}
	
	public boolean isPartialTripsLoaded() {
		return partialTripsLoaded;
	}

	public boolean isRegionsLoaded() {
		return regionsLoaded;
	}

	public boolean isRouteLoaded() {
		return routeLoaded;
	}

	public boolean isSatelliteTilesSupport() {
		return satelliteTilesSupport;
	}

	public boolean isSaveLater() {
		return saveLater;
	}

	public void setCycleDistance(double cycleDistance) {
		this.cycleDistance = cycleDistance;
	}

	public void setCycleDuration(long cycleDuration) {
		this.cycleDuration = cycleDuration;
	}

	public void setCycleFriendlyInns(List<CycleFriendlyInn> cycleFriendlyInns) {
		this.cycleFriendlyInns = cycleFriendlyInns;
	}

	public void setCycleTrip(boolean cycleTrip) {
		this.cycleTrip = cycleTrip;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDescriptions(List<Description> descriptions) {
		this.descriptions = descriptions;
	}

	public void setElevationData(ElevationData elevationData) {
		this.elevationData = elevationData;
	}

	public void setHybridTilesSupport(boolean hybridTilesSupport) {
		this.hybridTilesSupport = hybridTilesSupport;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public void setId(long id1) {
		this.id = id1;
	}

	public void setImages(List<Image> images) {
		this.images = images;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public void setLinks(List<Link> links) {
		this.links = links;
	}

	public void setLocallyStored(int locallyStored1) {
		this.locallyStored = locallyStored1;
	}

	public void setModifiedTimeStamp(long modifiedTimeStamp) {
		this.modifiedTimeStamp = modifiedTimeStamp;
	}

	public void setNotes(List<Note> notes) {
		this.notes = notes;
	}

	public void setOfficialID(long officialID1) {
		this.officialID = officialID1;
	}

	public void setPartialTripsLoaded(boolean partialTripsLoaded) {
		this.partialTripsLoaded = partialTripsLoaded;
	}

	public void setRegions(List<Region> regions) {
		this.regions = regions;
	}

	public void setRegionsLoaded(boolean regionsLoaded) {
		this.regionsLoaded = regionsLoaded;
	}

	public void setRouteLoaded(boolean routeLoaded) {
		this.routeLoaded = routeLoaded;
	}

	public void setSatelliteTilesSupport(boolean satelliteTilesSupport1) {
		this.satelliteTilesSupport = satelliteTilesSupport1;
	}

	public void setSaveLater(boolean saveLater) {
		this.saveLater = saveLater;
	}

	public void setSights(List<Sight> sights) {
		this.sights = sights;
	}

	public void setSizeOnSDCard(long sizeOnSDCard) {
		this.sizeOnSDCard = sizeOnSDCard;
	}

	public void setThumbUri(String thumbUri) {
		this.thumbUri = thumbUri;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Only the title and the description are written, with a null description stored as "".
	 * writeUTF needs a non-null title. An IOException is logged and yields null.
	 */
	public byte[] toByte() {
		byte[] retVal = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos;
		try {
			oos = new ObjectOutputStream(bos);
			oos.writeUTF(title);
			oos.writeUTF(description != null ? description : "");

			oos.flush();
			oos.close();
			retVal = bos.toByteArray();
		} catch (IOException e) {
			MDVLogger.e("CyclePath", e.getLocalizedMessage());
			e.printStackTrace();
		}
		return retVal;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		CyclePath other = (CyclePath) obj;
		if (id != other.id) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CyclePath [icon=");
		builder.append(icon);
		builder.append(", title=");
		builder.append(title);
		builder.append(", description=");
		if (description != null && description.length() > 20) {
			builder.append(description.substring(0, 19));
		} else {
			builder.append(description);
		}
		builder.append("]");
		return builder.toString();
	}

}
