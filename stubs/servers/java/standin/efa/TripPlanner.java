package standin.efa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plans the stand-in EFA server's trips: from the origin over the vias to the destination, one part
 * per stretch between two points, each by bike or, where the stretch's mot is 102 (bike taken on
 * public transport) and a line of lines.txt gets there sooner, by bike to a stop, the line with the
 * bike, and by bike on.
 */
final class TripPlanner {

    static final int MOT_BIKE = 107;
    static final int MOT_BIKE_ON_PUBLIC_TRANSPORT = 102;
    /** How far a stop may be from the point it serves. */
    static final double STOP_REACH = 2500;
    /** Minutes to put the bike on board. */
    static final int BOARDING = 2;
    static final long MINUTE = 60_000;

    /** A point of a trip. */
    static final class Point {
        final String id, name, place;
        final double x, y;
        final boolean stop;

        Point(String id, String name, String place, double x, double y, boolean stop) {
            this.id = id;
            this.name = name;
            this.place = place;
            this.x = x;
            this.y = y;
            this.stop = stop;
        }

        static Point of(Places.Entry e) {
            return new Point(e.id, e.name, e.place, e.x, e.y, e.type.equals("stop"));
        }

        double[] xy() {
            return new double[] {x, y};
        }
    }

    /** One leg: by bike (mot 107) or on a line. */
    static final class Leg {
        int mot = MOT_BIKE;
        Point from, to;
        long departure, arrival;
        List<double[]> points = new ArrayList<>();
        List<Router.Turn> turns = new ArrayList<>();
        double length;
        Places.Line line;
        boolean lineForward;
        List<Places.Entry> passed = new ArrayList<>();
        List<Long> passedTimes = new ArrayList<>();
    }

    /** A trip: its legs and, per stretch between two points, the range of its legs. */
    static final class Trip {
        final List<Leg> legs = new ArrayList<>();
        final List<int[]> parts = new ArrayList<>();
        String description;

        long departure() {
            return legs.get(0).departure;
        }

        long arrival() {
            return legs.get(legs.size() - 1).arrival;
        }

        List<double[]> polyline() {
            List<double[]> all = new ArrayList<>();
            for (Leg leg : legs) {
                all.addAll(leg.points);
            }
            return all;
        }

        double length() {
            double sum = 0;
            for (Leg leg : legs) {
                sum += leg.length;
            }
            return sum;
        }
    }

    private final List<Point> points;
    private final List<Integer> mots;
    private final List<Integer> dwellMinutes;
    private final double speedKmh;
    private final boolean grid;

    /**
     * @param points origin, vias, destination
     * @param mots the mot of each stretch (one less than points)
     * @param dwellMinutes the stay at each point (the origin's is ignored)
     * @param grid cycle in blocks (attractive routes) rather than directly
     */
    TripPlanner(List<Point> points, List<Integer> mots, List<Integer> dwellMinutes, double speedKmh, boolean grid) {
        this.points = points;
        this.mots = mots;
        this.dwellMinutes = dwellMinutes;
        this.speedKmh = speedKmh;
        this.grid = grid;
    }

    /** The trip leaving at {@code time}, or, with {@code arrival}, arriving at {@code time} at the latest. */
    Trip plan(long time, boolean arrival) {
        time = time / MINUTE * MINUTE;
        Trip trip = forward(time);
        if (arrival) {
            long start = time - (trip.arrival() - trip.departure());
            for (int i = 0; i < 10; i++) {
                trip = forward(start);
                if (trip.arrival() <= time) {
                    break;
                }
                start -= trip.arrival() - time;
            }
        }
        return trip;
    }

    private Trip forward(long time) {
        Trip trip = new Trip();
        for (int i = 0; i + 1 < points.size(); i++) {
            if (i > 0) {
                time += Math.max(0, dwellMinutes.get(i)) * MINUTE;
            }
            List<Leg> legs = bike(points.get(i), points.get(i + 1), time, grid);
            if (mots.get(i) == MOT_BIKE_ON_PUBLIC_TRANSPORT) {
                List<Leg> byLine = publicTransport(points.get(i), points.get(i + 1), time);
                if (byLine != null && byLine.get(byLine.size() - 1).arrival < legs.get(legs.size() - 1).arrival) {
                    legs = byLine;
                }
            }
            trip.parts.add(new int[] {trip.legs.size() + 1, trip.legs.size() + legs.size()});
            trip.legs.addAll(legs);
            time = legs.get(legs.size() - 1).arrival;
        }
        return trip;
    }

    private List<Leg> bike(Point from, Point to, long time, boolean grid) {
        Router.Way way = Router.cycle(from.xy(), to.xy(), grid);
        Leg leg = new Leg();
        leg.from = from;
        leg.to = to;
        leg.points = way.points;
        leg.turns = way.turns;
        leg.length = way.length;
        leg.departure = time;
        leg.arrival = time + Math.max(1, (long) Math.ceil(way.length / (speedKmh / 3.6) / 60)) * MINUTE;
        return new ArrayList<>(Collections.singletonList(leg));
    }

    /** The fastest way with one line, or null when no line serves both points. */
    private List<Leg> publicTransport(Point from, Point to, long time) {
        List<Leg> best = null;
        for (Places.Line line : Places.LINES) {
            for (int i = 0; i < line.stops.size(); i++) {
                for (int j = 0; j < line.stops.size(); j++) {
                    Places.Entry board = line.stops.get(i), alight = line.stops.get(j);
                    if (i == j || board.distanceTo(from.x, from.y) > STOP_REACH || alight.distanceTo(to.x, to.y) > STOP_REACH) {
                        continue;
                    }
                    List<Leg> legs = new ArrayList<>();
                    long t = time;
                    if (board.distanceTo(from.x, from.y) >= 30) {
                        legs.addAll(bike(from, Point.of(board), t, false));
                        t = legs.get(0).arrival;
                    }
                    Leg ride = ride(line, i, j, t + BOARDING * MINUTE);
                    legs.add(ride);
                    if (alight.distanceTo(to.x, to.y) >= 30) {
                        legs.addAll(bike(Point.of(alight), to, ride.arrival, false));
                    }
                    if (best == null || legs.get(legs.size() - 1).arrival < best.get(best.size() - 1).arrival) {
                        best = legs;
                    }
                }
            }
        }
        return best;
    }

    /** The ride on {@code line} from its stop i to its stop j, on the first departure from {@code ready} on. */
    private static Leg ride(Places.Line line, int i, int j, long ready) {
        Leg leg = new Leg();
        leg.mot = line.mot;
        leg.line = line;
        leg.lineForward = j > i;
        long headway = line.headway * MINUTE;
        leg.departure = (ready + headway - 1) / headway * headway;
        int step = j > i ? 1 : -1;
        double seconds = 0;
        Places.Entry previous = line.stops.get(i);
        leg.points.add(new double[] {previous.x, previous.y});
        for (int k = i + step; k != j + step; k += step) {
            Places.Entry stop = line.stops.get(k);
            double hop = stop.distanceTo(previous.x, previous.y);
            leg.length += hop;
            seconds += hop / (line.speedKmh / 3.6) + (k != j ? 30 : 0);
            leg.points.add(new double[] {stop.x, stop.y});
            if (k != j) {
                leg.passed.add(stop);
                leg.passedTimes.add(leg.departure + Math.round(seconds / 60) * MINUTE);
            }
            previous = stop;
        }
        leg.arrival = leg.departure + Math.max(1, Math.round(seconds / 60)) * MINUTE;
        leg.from = Point.of(line.stops.get(i));
        leg.to = Point.of(line.stops.get(j));
        return leg;
    }
}
