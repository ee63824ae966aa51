package standin.efa;

/**
 * The map system "NBWT" of the stand-ins (README): X = easting and N = northing of a transverse
 * Mercator projection (WGS84 ellipsoid, central meridian 9° E, scale 1, false easting 3,500,000 m),
 * Y = 6,156,000 - N. Only the way from WGS84 is needed (positions given in degrees).
 */
final class Nbwt {

    private static final double A = 6378137.0, F = 1 / 298.257223563, E2 = F * (2 - F), EP2 = E2 / (1 - E2);
    private static final double LON0 = Math.toRadians(9), FALSE_EASTING = 3500000, Y_ORIGIN = 6156000;

    private Nbwt() {
    }

    static double[] fromWgs84(double lon, double lat) {
        double phi = Math.toRadians(lat);
        double n = A / Math.sqrt(1 - E2 * Math.sin(phi) * Math.sin(phi));
        double t = Math.tan(phi) * Math.tan(phi);
        double c = EP2 * Math.cos(phi) * Math.cos(phi);
        double a = Math.cos(phi) * (Math.toRadians(lon) - LON0);
        double m = A * ((1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * E2 * E2 * E2 / 256) * phi
                - (3 * E2 / 8 + 3 * E2 * E2 / 32 + 45 * E2 * E2 * E2 / 1024) * Math.sin(2 * phi)
                + (15 * E2 * E2 / 256 + 45 * E2 * E2 * E2 / 1024) * Math.sin(4 * phi)
                - (35 * E2 * E2 * E2 / 3072) * Math.sin(6 * phi));
        double x = FALSE_EASTING + n * (a + (1 - t + c) * Math.pow(a, 3) / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120);
        double north = m + n * Math.tan(phi) * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720);
        return new double[] {x, Y_ORIGIN - north};
    }
}
