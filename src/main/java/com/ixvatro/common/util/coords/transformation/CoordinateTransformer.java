package com.ixvatro.common.util.coords.transformation;

/**
 * Converts coordinates between the app's map system and WGS84 degrees.
 * <p>
 * "NBWT" (metres, X east, Y south) is a transverse Mercator projection of the WGS84 ellipsoid with
 * central meridian 9° E, scale 1 and false easting 3,500,000 m: X is its easting and Y =
 * 6,156,000 m minus its northing. "WGS84[DD.ddddd]" (or any name starting with "WGS84") is decimal
 * degrees with x = longitude and y = latitude.
 */
public class CoordinateTransformer {

	private static final double A = 6378137.0;
	private static final double F = 1 / 298.257223563;
	private static final double E2 = F * (2 - F);
	private static final double EP2 = E2 / (1 - E2);
	private static final double LON0 = Math.toRadians(9);
	private static final double FALSE_EASTING = 3500000;
	private static final double Y_ORIGIN = 6156000;
	/** The meridian arc's series factor. */
	private static final double M0 = 1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * E2 * E2 * E2 / 256;

	private final boolean fromMap;

	/**
	 * @throws IllegalArgumentException unless one system is NBWT and the other WGS84
	 */
	public CoordinateTransformer(String from, String to) {
		if (isMap(from) && isWgs(to))
			fromMap = true;
		else if (isWgs(from) && isMap(to))
			fromMap = false;
		else
			throw new IllegalArgumentException("No transformation from " + from + " to " + to);
	}

	private static boolean isMap(String system) {
		return "NBWT".equals(system);
	}

	private static boolean isWgs(String system) {
		return system != null && system.startsWith("WGS84");
	}

	public Coordinate transformCoordinate(Coordinate c) {
		return fromMap ? toWgs(c.getX() - FALSE_EASTING, Y_ORIGIN - c.getY()) : toMap(Math.toRadians(c.getY()), Math.toRadians(c.getX()));
	}

	private static double meridianArc(double lat) {
		double e4 = E2 * E2, e6 = e4 * E2;
		return A * (M0 * lat - (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * lat)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * lat) - (35 * e6 / 3072) * Math.sin(6 * lat));
	}

	private static Coordinate toMap(double lat, double lon) {
		double sin = Math.sin(lat), cos = Math.cos(lat), tan = Math.tan(lat);
		double n = A / Math.sqrt(1 - E2 * sin * sin);
		double t = tan * tan, c = EP2 * cos * cos, a = (lon - LON0) * cos;
		double easting = n * (a + (1 - t + c) * Math.pow(a, 3) / 6 + (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120);
		double northing = meridianArc(lat) + n * tan * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720);
		return new Coordinate(easting + FALSE_EASTING, Y_ORIGIN - northing);
	}

	private static Coordinate toWgs(double easting, double northing) {
		double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
		double mu = northing / (A * M0);
		double lat1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
				+ (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
				+ (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu) + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
		double sin = Math.sin(lat1), cos = Math.cos(lat1), tan = Math.tan(lat1);
		double c1 = EP2 * cos * cos, t1 = tan * tan;
		double n1 = A / Math.sqrt(1 - E2 * sin * sin);
		double r1 = A * (1 - E2) / Math.pow(1 - E2 * sin * sin, 1.5);
		double d = easting / n1;
		double lat = lat1 - (n1 * tan / r1) * (d * d / 2 - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * Math.pow(d, 4) / 24
				+ (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
		double lon = LON0 + (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
				+ (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;
		return new Coordinate(Math.toDegrees(lon), Math.toDegrees(lat));
	}
}
