package standin.efa;

import com.sun.net.httpserver.HttpExchange;

import standin.Images;
import standin.Requests;
import standin.StandInServer;
import standin.cyclepaths.CyclePathsServer;

import java.awt.Color;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the EFA trip-planning server (www2.transit.example/androidCycle/) that the routing,
 * map and cycle-path screens ask: stop finder (by name and by coordinate), trip request (one trip
 * per request, computed from the points' coordinates), elevation of an official path or of a
 * calculated trip, and coord request (stops and POIs near a point); and, on efa.transit.example,
 * the elevation images as plain placeholder PNGs. The formats are in the README.
 */
public final class EfaServer {

    public static final String HOST = "www2.transit.example";
    public static final String IMAGES_HOST = "efa.transit.example";
    static final String BASE = "/androidCycle/";
    static final String IMAGES = "/bike/elevation/";
    static final String MAP = "NBWT";

    private static final Pattern IMAGE = Pattern.compile(".*_(\\d+)x(\\d+)\\.png");
    private static final Pattern ELEVATION_COMMAND = Pattern.compile("ElevationProfile:(\\d+)");

    /** The trips of each session, per request (requestID n is at n - 1); the latest sessions only. */
    private static final Map<String, List<List<TripPlanner.Trip>>> SESSIONS = Collections.synchronizedMap(
            new LinkedHashMap<String, List<List<TripPlanner.Trip>>>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, List<List<TripPlanner.Trip>>> eldest) {
                    return size() > 100;
                }
            });
    private static int sessionCounter;

    private EfaServer() {
    }

    public static void start() throws IOException {
        StandInServer.register(HOST, BASE, EfaServer::handle);
        StandInServer.register(IMAGES_HOST, IMAGES, EfaServer::image);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(BASE.length());
        Map<String, String> p = Requests.query(exchange);
        byte[] answer;
        if (endpoint.equals("XML_STOPFINDER_REQUEST")) {
            answer = stopFinder(p);
        } else if (endpoint.equals("XML_COORD_REQUEST")) {
            answer = coord(p);
        } else if (endpoint.equals("XML_ELEVATION_REQUEST")
                || endpoint.startsWith("XML_TRIP_REQUEST") && p.containsKey("sessionID")
                && p.getOrDefault("command", "").startsWith("ElevationProfile")) {
            answer = elevation(p);
        } else if (endpoint.startsWith("XML_TRIP_REQUEST")) {
            answer = trip(p);
        } else {
            answer = null;
        }
        if (answer == null) {
            StandInServer.send(exchange, 404, "text/plain", new byte[0]);
        } else {
            StandInServer.send(exchange, 200, "text/xml; charset=ISO-8859-1", answer);
        }
    }

    // ---- stop finder and coord request

    private static byte[] stopFinder(Map<String, String> p) {
        String name = p.getOrDefault("name_sf", "");
        List<Places.Hit> hits = new ArrayList<>();
        if ("coord".equals(p.get("type_sf"))) {
            double[] xy = Places.coordinate(name);
            Places.Entry e = xy == null ? null : Places.nearest(xy[0], xy[1], 2000, x -> true);
            if (e != null) {
                hits.add(new Places.Hit(e, (int) Math.max(0, 1000 - e.distanceTo(xy[0], xy[1]) / 2)));
            }
        } else {
            hits = Places.search(name);
        }
        int max = integer(p.get("anyMaxSizeHitList"), Integer.MAX_VALUE);
        Xml xml = new Xml().open("efa").open("sf");
        for (Places.Hit hit : hits.subList(0, Math.min(max, hits.size()))) {
            point(xml, hit.entry, false);
            xml.el("q", hit.quality).close("p");
        }
        return xml.close("sf").close("efa").bytes();
    }

    /** Opens a {@code <p>} with the entry's name, place, type, id and coordinates (and POI attributes). */
    private static void point(Xml xml, Places.Entry e, boolean poiClass) {
        xml.open("p").el("n", e.name).el("pc", e.place).el("ty", e.type).el("id", e.id)
                .open("r").el("c", xy(e.x, e.y)).close("r");
        Map<String, String> attrs = new LinkedHashMap<>();
        if (poiClass && e.type.equals("poi")) {
            attrs.put("POI_HIERARCHY", e.attributes.get("hierarchy"));
            attrs.put("POI_DRAW_CLASS", e.attributes.get("class"));
        }
        if (e.attributes.containsKey("link")) {
            attrs.put("POI_LINK", e.attributes.get("link"));
        }
        if (!attrs.isEmpty()) {
            xml.attrs(attrs);
        }
    }

    /** The ":"-joined codes of a filter, null for none. */
    private static List<String> codes(String joined) {
        return joined == null || joined.isEmpty() ? null : List.of(joined.split(":"));
    }

    private static byte[] coord(Map<String, String> p) {
        double[] center = Places.coordinate(p.getOrDefault("coord", ""));
        List<Places.Entry> found = new ArrayList<>();
        for (int n = 1; center != null && p.containsKey("type_" + n); n++) {
            String type = p.get("type_" + n);
            double radius = Double.parseDouble(p.getOrDefault("radius_" + n, p.getOrDefault("radius", "1000")));
            List<String> classes = codes(p.get("inclDrawClasses_" + n));
            List<String> hierarchies = codes(p.get("inclPOIH_" + n));
            for (Places.Entry e : Places.ENTRIES) {
                boolean matches = type.equals("STOP") && e.type.equals("stop")
                        || type.equals("POI_POINT") && e.type.equals("poi")
                                && (classes == null || classes.contains(e.attributes.get("class")))
                                && (hierarchies == null || hierarchies.contains(e.attributes.get("hierarchy")));
                if (matches && e.distanceTo(center[0], center[1]) <= radius && !found.contains(e)) {
                    found.add(e);
                }
            }
        }
        if (center != null) {
            found.sort((a, b) -> Double.compare(a.distanceTo(center[0], center[1]), b.distanceTo(center[0], center[1])));
        }
        Xml xml = new Xml().open("efa").open("ci");
        for (Places.Entry e : found) {
            point(xml, e, true);
            xml.el("ds", Math.round(e.distanceTo(center[0], center[1]))).close("p");
        }
        return xml.close("ci").close("efa").bytes();
    }

    // ---- trip request

    private static byte[] trip(Map<String, String> p) {
        List<TripPlanner.Point> points = new ArrayList<>();
        List<Integer> mots = new ArrayList<>();
        List<Integer> dwell = new ArrayList<>();
        points.add(resolve(p, "origin"));
        mots.add(integer(p.get("mot_origin"), TripPlanner.MOT_BIKE));
        dwell.add(0);
        for (int i = 1; p.containsKey("name_via" + i); i++) {
            if (p.get("name_via" + i).isEmpty()) {
                continue;
            }
            points.add(resolve(p, "via" + i));
            mots.add(integer(p.get("mot_via" + i), TripPlanner.MOT_BIKE));
            dwell.add(integer(p.get("dwellTime_via" + i), 0));
        }
        points.add(resolve(p, "destination"));

        String description = null;
        boolean grid = false;
        if ("1".equals(p.get("mobileAppAttractiveMacro"))) {
            description = "EPIC_ROUTE";
            grid = true;
        } else if ("1".equals(p.get("mobileAppFastMacro"))) {
            description = "FAST_ROUTE";
        } else if ("1".equals(p.get("mobileAppSportyMacro"))) {
            description = "COMPETITIVE_ROUTE";
        } else if ("1".equals(p.get("mobileAppIndividualMacro"))) {
            description = "CUSTOM_ROUTE";
            grid = true;
        }
        double speed = 15;
        try {
            speed = Double.parseDouble(p.getOrDefault("cycleSpeed", "15"));
        } catch (NumberFormatException e) {
            // the stand-in keeps its default speed
        }

        List<TripPlanner.Trip> trips = new ArrayList<>();
        if (!points.contains(null)) {
            TripPlanner planner = new TripPlanner(points, mots, dwell, speed > 0 ? speed : 15, grid);
            TripPlanner.Trip trip = planner.plan(time(p), "arr".equals(p.get("itdTripDateTimeDepArr")));
            trip.description = description;
            trips.add(trip);
        }

        String session = p.get("sessionID");
        int request;
        synchronized (SESSIONS) {
            if (session == null || !SESSIONS.containsKey(session)) {
                session = "S" + (++sessionCounter);
                SESSIONS.put(session, new ArrayList<>());
            }
            List<List<TripPlanner.Trip>> requests = SESSIONS.get(session);
            requests.add(trips);
            request = requests.size();
        }

        Xml xml = new Xml().open("efa").el("now", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        xml.open("pas");
        xml.open("pa").el("n", "sessionID").el("v", session).close("pa");
        xml.open("pa").el("n", "requestID").el("v", request).close("pa");
        xml.open("pa").el("n", "serverID").el("v", "standin").close("pa");
        xml.close("pas").open("ts");
        for (TripPlanner.Trip trip : trips) {
            writeTrip(xml, trip);
        }
        return xml.close("ts").close("efa").bytes();
    }

    /** A point of the request: a coordinate, an id of the stop finder, or the best hit of a text; null if none. */
    private static TripPlanner.Point resolve(Map<String, String> p, String usage) {
        String name = p.getOrDefault("name_" + usage, "");
        double[] xy = Places.coordinate(name);
        if (xy != null) {
            String label = Places.coordinateLabel(name);
            if (label.isEmpty()) {
                label = Places.streetName(xy[0], xy[1]);
            }
            Places.Entry town = Places.nearest(xy[0], xy[1], Double.MAX_VALUE, e -> e.type.equals("loc"));
            return new TripPlanner.Point(null, label.isEmpty() ? "$UNKNOWN_POINT$" : label,
                    town == null ? "" : town.name, xy[0], xy[1], false);
        }
        Places.Entry e = Places.byId(name);
        if (e == null) {
            List<Places.Hit> hits = Places.search(name);
            e = hits.isEmpty() ? null : hits.get(0).entry;
        }
        return e == null ? null : TripPlanner.Point.of(e);
    }

    private static int integer(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The requested date and time (itdDate/itdTime or their parts), else now. */
    private static long time(Map<String, String> p) {
        Calendar c = Calendar.getInstance();
        int date = integer(p.get("itdDate"), -1);
        if (date < 0 && p.containsKey("itdDateYear")) {
            date = integer(p.get("itdDateYear"), 0) * 10000 + integer(p.get("itdDateMonth"), 1) * 100
                    + integer(p.get("itdDateDay"), 1);
        }
        int time = integer(p.get("itdTime"), -1);
        if (time < 0 && p.containsKey("itdTimeHour")) {
            time = integer(p.get("itdTimeHour"), 0) * 100 + integer(p.get("itdTimeMinute"), 0);
        }
        if (date > 0) {
            c.set(date / 10000, date / 100 % 100 - 1, date % 100);
        }
        if (time >= 0) {
            c.set(Calendar.HOUR_OF_DAY, time / 100);
            c.set(Calendar.MINUTE, time % 100);
        }
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static void writeTrip(Xml xml, TripPlanner.Trip trip) {
        xml.open("tp");
        if (trip.description != null) {
            xml.attrs(Collections.singletonMap("Description", trip.description));
        }
        for (TripPlanner.Leg leg : trip.legs) {
            xml.open("l").open("m");
            if (leg.line == null) {
                xml.el("n", "Fahrrad").el("nu", "").el("des", fullName(leg.to))
                        .el("co", leg.mot).el("ty", leg.mot);
            } else {
                List<Places.Entry> stops = leg.line.stops;
                Places.Entry end = leg.lineForward ? stops.get(stops.size() - 1) : stops.get(0);
                xml.el("n", (leg.line.mot == 1 ? "S-Bahn " : "Stadtbahn ") + leg.line.name).el("nu", leg.line.name)
                        .el("des", fullName(TripPlanner.Point.of(end))).el("co", leg.mot).el("ty", leg.mot)
                        .open("dv").el("branch", "").el("li", leg.line.name).el("su", "")
                        .el("dct", leg.lineForward ? "H" : "R").el("pr", "").el("ne", "vvs").close("dv");
            }
            xml.close("m");
            writePoint(xml, leg.from, leg.departure, "99999997");
            writePoint(xml, leg.to, leg.arrival, "99999998");
            StringBuilder pt = new StringBuilder();
            for (double[] point : leg.points) {
                pt.append(pt.length() == 0 ? "" : " ").append(xy(point[0], point[1]));
            }
            xml.el("pt", pt);
            for (int i = 0; i < leg.passed.size(); i++) {
                Places.Entry s = leg.passed.get(i);
                long t = leg.passedTimes.get(i);
                xml.el("s", s.id + ";" + fullName(TripPlanner.Point.of(s)) + ";" + format("yyyyMMdd", t) + ";" + format("HHmm", t)
                        + ";" + Math.round(s.x) + ":" + Math.round(s.y) + ":" + MAP);
            }
            for (Router.Turn turn : leg.turns) {
                xml.open("i").el("di", turn.action).el("ds", turn.distance).el("n", turn.street)
                        .el("c", xy(turn.x, turn.y)).close("i");
            }
            xml.close("l");
        }
        xml.open("seqroutes");
        for (int[] part : trip.parts) {
            xml.el("sr", part[0] + "-" + part[1]);
        }
        xml.close("seqroutes").close("tp");
    }

    private static void writePoint(Xml xml, TripPlanner.Point point, long time, String idIfNoStop) {
        xml.open("p").el("n", fullName(point)).el("id", point.stop ? point.id : idIfNoStop)
                .open("r").el("c", xy(point.x, point.y)).close("r")
                .open("st").el("da", format("yyyyMMdd", time)).el("t", format("HHmm", time)).close("st")
                .close("p");
    }

    /** "place, name" (the trip answer has no place element), or the name alone. */
    private static String fullName(TripPlanner.Point point) {
        return point.place.isEmpty() || point.place.equals(point.name) || point.name.startsWith("$")
                ? point.name : point.place + ", " + point.name;
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    private static String xy(double x, double y) {
        return Math.round(x) + "," + Math.round(y);
    }

    // ---- elevation

    private static byte[] elevation(Map<String, String> p) {
        List<double[]> route;
        double length;
        String key;
        String pathId = p.get("pathId");
        if (pathId != null && !pathId.equals("-1")) {
            route = CyclePathsServer.route(pathId);
            if (route == null) {
                return null;
            }
            length = 0;
            for (int i = 1; i < route.size(); i++) {
                length += Math.hypot(route.get(i)[0] - route.get(i - 1)[0], route.get(i)[1] - route.get(i - 1)[1]);
            }
            key = "path" + pathId;
        } else {
            Matcher m = ELEVATION_COMMAND.matcher(p.getOrDefault("command", ""));
            int request = integer(p.get("requestID"), 0);
            List<TripPlanner.Trip> trips;
            synchronized (SESSIONS) {
                List<List<TripPlanner.Trip>> requests = SESSIONS.get(p.getOrDefault("sessionID", ""));
                if (!m.matches() || requests == null || request < 1 || request > requests.size()) {
                    return null;
                }
                trips = requests.get(request - 1);
            }
            int n = Integer.parseInt(m.group(1));
            if (n < 1 || n > trips.size()) {
                return null;
            }
            route = trips.get(n - 1).polyline();
            length = trips.get(n - 1).length();
            key = "trip" + p.get("sessionID") + "-" + request + "-" + n;
        }
        int w = integer(p.get("imageWidth"), -1), h = integer(p.get("imageHeight"), -1);
        int wo = integer(p.get("imageWidthO"), -1), ho = integer(p.get("imageHeightO"), -1);
        Map<String, String> attrs = new LinkedHashMap<>();
        attrs.put("pixelWidth", String.valueOf(Math.max(w, 0)));
        attrs.put("pixelHeight", String.valueOf(Math.max(h, 0)));
        attrs.putAll(Terrain.figures(route, length));
        if ("1".equals(p.get("addYAxis")) && h > 0) {
            attrs.put("AddYAxisImage", IMAGES + key + "-axis_40x" + h + ".png");
        }
        if (wo > 0 && ho > 0) {
            attrs.put("SmallElevationFile", IMAGES + key + "-small_" + wo + "x" + ho + ".png");
        }
        return new Xml().open("efa").open("elevation").attrs(attrs)
                .el("url", w > 0 && h > 0 ? IMAGES + key + "_" + w + "x" + h + ".png" : "null")
                .close("elevation").close("efa").bytes();
    }

    /** An elevation image: a plain PNG of the size in its name. */
    private static void image(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher m = IMAGE.matcher(path);
        int w = m.matches() ? Integer.parseInt(m.group(1)) : 0, h = m.matches() ? Integer.parseInt(m.group(2)) : 0;
        if (w < 1 || h < 1 || w > 4096 || h > 4096) {
            StandInServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        Color color = path.contains("-axis_") ? new Color(0xE8E8E8) : path.contains("-small_") ? new Color(0xCFE8C8)
                : new Color(0xC8DDF0);
        StandInServer.send(exchange, 200, "image/png", Images.placeholder(w, h, color));
    }

    /** The attractive cycle route through the given points (the official cycle paths' stages follow it). */
    public static List<double[]> cycleRoute(double[] from, double[] to) {
        return Router.cycle(from, to, true).points;
    }
}
