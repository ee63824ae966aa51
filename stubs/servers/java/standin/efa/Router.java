package standin.efa;

import java.util.ArrayList;
import java.util.List;

/**
 * Cycle routes of the stand-in EFA server between two points, computed from their coordinates:
 * a "grid" route goes in blocks of about 600 m along the axes (quiet side streets: longer, many
 * turns), a direct route goes nearly straight with two slight bends. Each gives its polyline (a
 * point at least every 100 m), its length and its turn instructions.
 */
final class Router {

    static final double BLOCK = 600;

    /** A turn instruction: the action at (x, y), the street there, the metres to the next one. */
    static final class Turn {
        final String action;
        final double x, y;
        final String street;
        int distance;

        Turn(String action, double[] at) {
            this.action = action;
            this.x = at[0];
            this.y = at[1];
            this.street = Places.streetName(at[0], at[1]);
        }
    }

    /** A computed route. */
    static final class Way {
        final List<double[]> points = new ArrayList<>();
        final List<Turn> turns = new ArrayList<>();
        double length;
    }

    private Router() {
    }

    static Way cycle(double[] a, double[] b, boolean grid) {
        List<double[]> corners = grid ? grid(a, b) : direct(a, b);
        Way way = new Way();
        way.points.add(corners.get(0));
        Turn last = new Turn("STRAIGHT", a);
        way.turns.add(last);
        double sinceTurn = 0;
        for (int i = 1; i < corners.size(); i++) {
            double[] p = corners.get(i - 1), q = corners.get(i);
            double len = Math.hypot(q[0] - p[0], q[1] - p[1]);
            int pieces = Math.max(1, (int) Math.ceil(len / 100));
            for (int k = 1; k <= pieces; k++) {
                way.points.add(new double[] {p[0] + (q[0] - p[0]) * k / pieces, p[1] + (q[1] - p[1]) * k / pieces});
            }
            way.length += len;
            sinceTurn += len;
            if (i < corners.size() - 1) {
                String action = action(p, q, corners.get(i + 1));
                if (action != null) {
                    last.distance = (int) sinceTurn;
                    last = new Turn(action, q);
                    way.turns.add(last);
                    sinceTurn = 0;
                }
            }
        }
        last.distance = (int) sinceTurn;
        return way;
    }

    /** The turn from p→q to q→r, or null when it goes on straight (under 10°). Y points south. */
    static String action(double[] p, double[] q, double[] r) {
        double ax = q[0] - p[0], ay = q[1] - p[1], bx = r[0] - q[0], by = r[1] - q[1];
        double angle = Math.toDegrees(Math.atan2(ax * by - ay * bx, ax * bx + ay * by));
        double abs = Math.abs(angle);
        if (abs < 10) {
            return null;
        }
        String side = angle > 0 ? "RIGHT" : "LEFT";
        return abs < 45 ? "SLIGHT_" + side : abs <= 135 ? side : "SHARP_" + side;
    }

    private static List<double[]> direct(double[] a, double[] b) {
        List<double[]> corners = new ArrayList<>();
        corners.add(a);
        double dx = b[0] - a[0], dy = b[1] - a[1], len = Math.hypot(dx, dy);
        if (len >= 300) {
            double nx = -dy * 0.08, ny = dx * 0.08;
            corners.add(new double[] {a[0] + dx / 3 + nx, a[1] + dy / 3 + ny});
            corners.add(new double[] {a[0] + dx * 2 / 3 - nx, a[1] + dy * 2 / 3 - ny});
        }
        corners.add(b);
        return corners;
    }

    private static List<double[]> grid(double[] a, double[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1];
        if (Math.abs(dx) < 1 || Math.abs(dy) < 1) {
            return direct(a, b);
        }
        int k = (int) Math.max(1, Math.round(Math.max(Math.abs(dx), Math.abs(dy)) / BLOCK));
        List<double[]> corners = new ArrayList<>();
        corners.add(a);
        for (int i = 1; i <= k; i++) {
            corners.add(new double[] {a[0] + dx * i / k, a[1] + dy * (i - 1) / k});
            corners.add(i == k ? b : new double[] {a[0] + dx * i / k, a[1] + dy * i / k});
        }
        return corners;
    }
}
