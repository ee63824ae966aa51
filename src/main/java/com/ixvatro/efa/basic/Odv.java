package com.ixvatro.efa.basic;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Origin, destination, via, stop or any other point: an EFA "odv". Coordinates are in the app's
 * map system (metres, map name DEFAULT_MAP_TYPE unless another is set).
 */
public class Odv implements Serializable {

	public static final String TYPE_ODV_STOP = "stop";
	public static final String TYPE_ODV_POI = "poi";
	public static final String TYPE_ODV_STREET = "street";
	public static final String TYPE_ODV_ANY_STOP = "anyStop";
	public static final String TYPE_ODV_ANY = "any";
	public static final String TYPE_ODV_COORD = "coord";
	/**
	 * Also the name of the drawable that shows it.
	 */
	public static final String TYPE_ODV_CURRENT_POSITION = "current_position";
	/**
	 * A header row in suggestion lists, no point.
	 */
	public static final String TYPE_HEADER = "header";

	/**
	 * Full names: <place> and <name> are replaced, <sep> becomes FULL_NAME_SEPARATOR. A missing
	 * place or one that the name already contains leaves the name alone.
	 */
	public static String FULL_NAME_PATTERN = "<place><sep><name>";
	public static String FULL_NAME_SEPARATOR = ", ";
	public static String DEFAULT_MAP_TYPE = "MVTT";
	/**
	 * When set, stops are sent to the EFA by name or coordinate instead of by their ID.
	 */
	public static boolean IGNORE_STATELESS_ID = false;

	private String name = "";
	private String placeName = "";
	private String type = TYPE_ODV_ANY;
	private String id = "";
	private String mapName = null;
	private String additionalName = null;
	private int matchQuality = 0;
	private long realTime = -1;
	private long plannedTime = -1;
	private transient Bitmap icon = null;
	private String omc = null;
	private String placeID = null;
	private int poolIndex = -1;
	protected double coordX = 0;
	protected double coordY = 0;
	private String description = "";
	private ArrayList<String> tags = new ArrayList<String>();
	private HashMap<String, String> attributes = new HashMap<String, String>();
	private int majorMot = -1;
	private String platformString = null;
	private ArrayList<TurnInstruction> indoorInstruction = new ArrayList<TurnInstruction>();
	private boolean visible = true;

	public Odv() {
	}

	public Odv(double x, double y) {
		this.coordX = x;
		this.coordY = y;
	}

	public Odv copy() {
		Odv o = new Odv();
		copyInto(o);
		return o;
	}

	/**
	 * Copies every field of this point into another (e.g. a subclass instance).
	 */
	public void copyInto(Odv o) {
		o.name = name;
		o.placeName = placeName;
		o.type = type;
		o.id = id;
		o.mapName = mapName;
		o.additionalName = additionalName;
		o.matchQuality = matchQuality;
		o.realTime = realTime;
		o.plannedTime = plannedTime;
		o.icon = icon;
		o.omc = omc;
		o.placeID = placeID;
		o.poolIndex = poolIndex;
		o.coordX = coordX;
		o.coordY = coordY;
		o.description = description;
		o.tags = new ArrayList<String>(tags);
		o.attributes = new HashMap<String, String>(attributes);
		o.majorMot = majorMot;
		o.platformString = platformString;
		o.indoorInstruction = new ArrayList<TurnInstruction>(indoorInstruction);
		o.visible = visible;
	}

	public void setAsStop(String name, String id) {
		this.name = name;
		this.id = id;
		this.type = TYPE_ODV_STOP;
	}

	/**
	 * Neither (0,0), the unknown position, nor (-1,-1), the reset one.
	 */
	public boolean hasValidCoordinates() {
		return !(coordX == 0 && coordY == 0) && !(coordX == -1 && coordY == -1);
	}

	public void setCoords(double x, double y) {
		this.coordX = x;
		this.coordY = y;
	}

	/**
	 * Straight distance in whole metres, -1 when either point has no valid coordinates.
	 */
	public int distanceTo(Odv other) {
		if (other == null || !hasValidCoordinates() || !other.hasValidCoordinates())
			return -1;
		return (int) Math.round(Math.hypot(coordX - other.coordX, coordY - other.coordY));
	}

	public String getFullName() {
		return getFullNameWithPattern(FULL_NAME_PATTERN, FULL_NAME_SEPARATOR);
	}

	public String getFullNameWithPattern(String pattern, String separator) {
		String n = name == null ? "" : name;
		if (placeName == null || placeName.length() == 0 || n.contains(placeName))
			return n;
		if (n.length() == 0)
			return placeName;
		return pattern.replace("<sep>", separator == null ? "" : separator).replace("<place>", placeName).replace("<name>", n);
	}

	/**
	 * The name without the platform text that a trip response appended to it.
	 */
	public String getNameWithoutPlatform() {
		if (name != null && platformString != null) {
			// the platform appended to the name is the end of the platform text
			for (int i = name.indexOf(' ', 1); i > 0; i = name.indexOf(' ', i + 1)) {
				if (platformString.endsWith(name.substring(i)))
					return name.substring(0, i);
			}
		}
		return name;
	}

	/**
	 * The EFA parameters for this point in a request, e.g. for usage "origin" a stop gives
	 * "name_origin=5006118&type_origin=stop", a point with coordinates
	 * "name_origin=3514349.0:750850.0:NBWT&type_origin=coord" and any other the encoded full name
	 * with type "any".
	 */
	public String getParameterString(String usage, String encoding) {
		String value;
		String efaType;
		if (TYPE_ODV_STOP.equals(type) && id != null && id.length() > 0 && !IGNORE_STATELESS_ID) {
			value = id;
			efaType = TYPE_ODV_STOP;
		} else if (hasValidCoordinates()) {
			value = coordX + ":" + coordY + ":" + getMapName();
			efaType = TYPE_ODV_COORD;
		} else {
			value = encode(getFullName(), encoding);
			efaType = TYPE_ODV_ANY;
		}
		return "name_" + usage + "=" + value + "&type_" + usage + "=" + efaType;
	}

	private static String encode(String text, String encoding) {
		try {
			return URLEncoder.encode(text, encoding != null ? encoding : "UTF-8");
		} catch (Exception e) {
			return URLEncoder.encode(text);
		}
	}

	/**
	 * Same point as far as a request goes: both give the same parameters.
	 */
	public boolean equalsForEFA(Odv other) {
		return other != null && getParameterString("odv", null).equals(other.getParameterString("odv", null));
	}

	/**
	 * Same type and the same stop ID, or the same coordinates when there is no ID.
	 */
	public boolean equalsIgnoreName(Odv other) {
		if (other == null || !eq(type, other.type))
			return false;
		if (id != null && id.length() > 0)
			return id.equals(other.id);
		return coordX == other.coordX && coordY == other.coordY;
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Odv))
			return false;
		Odv o = (Odv) obj;
		return eq(type, o.type) && eq(name, o.name) && eq(placeName, o.placeName) && eq(id, o.id) && coordX == o.coordX
				&& coordY == o.coordY;
	}

	@Override
	public int hashCode() {
		int h = type == null ? 0 : type.hashCode();
		h = h * 31 + (name == null ? 0 : name.hashCode());
		h = h * 31 + (placeName == null ? 0 : placeName.hashCode());
		h = h * 31 + (id == null ? 0 : id.hashCode());
		h = h * 31 + Double.valueOf(coordX).hashCode();
		return h * 31 + Double.valueOf(coordY).hashCode();
	}

	@Override
	public String toString() {
		return "Odv [" + type + " " + getFullName() + " id=" + id + " " + coordX + "," + coordY + "]";
	}

	public void addTag(String tag) {
		tags.add(tag);
	}

	public ArrayList<String> getTags() {
		return tags;
	}

	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean descriptionIsInteractive() {
		return false;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getMapName() {
		return mapName != null ? mapName : DEFAULT_MAP_TYPE;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}

	public String getAdditionalName() {
		return additionalName;
	}

	public void setAdditionalName(String additionalName) {
		this.additionalName = additionalName;
	}

	public int getMatchQuality() {
		return matchQuality;
	}

	public void setMatchQuality(int matchQuality) {
		this.matchQuality = matchQuality;
	}

	public long getRealTime() {
		return realTime;
	}

	public void setRealTime(long realTime) {
		this.realTime = realTime;
	}

	public long getPlannedTime() {
		return plannedTime;
	}

	public void setPlannedTime(long plannedTime) {
		this.plannedTime = plannedTime;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public String getOmc() {
		return omc;
	}

	public void setOmc(String omc) {
		this.omc = omc;
	}

	public String getPlaceID() {
		return placeID;
	}

	public void setPlaceID(String placeID) {
		this.placeID = placeID;
	}

	public int getPoolIndex() {
		return poolIndex;
	}

	public void setPoolIndex(int poolIndex) {
		this.poolIndex = poolIndex;
	}

	public double getCoordX() {
		return coordX;
	}

	public void setCoordX(double coordX) {
		this.coordX = coordX;
	}

	public double getCoordY() {
		return coordY;
	}

	public void setCoordY(double coordY) {
		this.coordY = coordY;
	}

	public int getMajorMot() {
		return majorMot;
	}

	public void setMajorMot(int majorMot) {
		this.majorMot = majorMot;
	}

	public String getPlatformString() {
		return platformString;
	}

	public void setPlatformString(String platformString) {
		this.platformString = platformString;
	}

	public ArrayList<TurnInstruction> getIndoorInstruction() {
		return indoorInstruction;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
