package standin.efa;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Elevation of the stand-in EFA server: a smooth terrain model (the Neckar valley at 215 m, the
 * basin of Stuttgart's centre at about 245 m, heights up to about 420 m around it, gentle hills)
 * and the figures of a route's profile, sampled every 10 m.
 */
final class Terrain {

    static final double STEP = 10;
    /** Slopes are measured over this many samples (100 m). */
    static final int SLOPE_SAMPLES = 10;

    private Terrain() {
    }

    /** The Neckar's course through the map (NBWT), from Plochingen's side down to Ludwigsburg's. */
    private static final double[][] RIVER = {{3527000, 757500}, {3522400, 755600}, {3518800, 751000},
        {3516800, 749600}, {3515900, 748300}, {3517300, 744500}, {3516000, 737000}};

    static double height(double x, double y) {
        double river = Double.MAX_VALUE;
        for (int i = 1; i < RIVER.length; i++) {
            river = Math.min(river, distanceToSegment(x, y, RIVER[i - 1], RIVER[i]));
        }
        double valley = smooth(river / 3000);
        double hills = smooth(Math.hypot(x - 3513300, y - 751300) / 6000);
        return 215 + valley * (30 + 160 * hills + 20 * Math.sin(x / 900) * Math.cos(y / 1300));
    }

    private static double smooth(double t) {
        t = Math.min(1, t);
        return t * t * (3 - 2 * t);
    }

    private static double distanceToSegment(double x, double y, double[] a, double[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1];
        double t = Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / (dx * dx + dy * dy)));
        return Math.hypot(x - a[0] - t * dx, y - a[1] - t * dy);
    }

    /** Heights along the polyline every {@link #STEP} metres, first and last point included. */
    static List<Double> sample(List<double[]> polyline) {
        List<Double> heights = new ArrayList<>();
        double[] first = polyline.get(0);
        heights.add(height(first[0], first[1]));
        double carried = 0;
        for (int i = 1; i < polyline.size(); i++) {
            double[] p = polyline.get(i - 1), q = polyline.get(i);
            double len = Math.hypot(q[0] - p[0], q[1] - p[1]);
            double at = STEP - carried;
            for (; at <= len; at += STEP) {
                heights.add(height(p[0] + (q[0] - p[0]) * at / len, p[1] + (q[1] - p[1]) * at / len));
            }
            carried = len - (at - STEP);
        }
        double[] last = polyline.get(polyline.size() - 1);
        heights.add(height(last[0], last[1]));
        return heights;
    }

    /** The figures that ElevationData reads, for a route of the given length. */
    static Map<String, String> figures(List<double[]> polyline, double length) {
        List<Double> h = sample(polyline);
        double up = 0, down = 0, max = h.get(0), min = h.get(0), incline = 0, decline = 0, rising = 0, falling = 0;
        for (int i = 1; i < h.size(); i++) {
            double d = h.get(i) - h.get(i - 1);
            // the metres between two samples: STEP, the last one the rest of the route
            double run = Math.max(0, Math.min(STEP, length - (i - 1) * STEP));
            up += Math.max(0, d);
            down += Math.max(0, -d);
            rising += d > 0 ? run : 0;
            falling += d < 0 ? run : 0;
            max = Math.max(max, h.get(i));
            min = Math.min(min, h.get(i));
        }
        int n = Math.min(SLOPE_SAMPLES, h.size() - 1);
        for (int i = 0; n > 0 && i + n < h.size(); i++) {
            double slope = (h.get(i + n) - h.get(i)) / (n * STEP) * 100;
            incline = Math.max(incline, slope);
            decline = Math.max(decline, -slope);
        }
        Map<String, String> f = new LinkedHashMap<>();
        f.put("Length", number(length));
        f.put("TotalUpwardMeters", number(up));
        f.put("TotalDownwardMeters", number(down));
        f.put("TotalInclineMeter", number(rising));
        f.put("TotalDeclineMeters", number(falling));
        f.put("MaxHeightMeters", number(max));
        f.put("MinHeightMeters", number(min));
        f.put("OrigHeightMeter", number(h.get(0)));
        f.put("DestHeightMeter", number(h.get(h.size() - 1)));
        f.put("MaxInclinePercent", number(incline));
        f.put("MaxDeclinePercent", number(decline));
        return f;
    }

    static String number(double d) {
        return String.format(Locale.ROOT, "%.1f", d);
    }
}
