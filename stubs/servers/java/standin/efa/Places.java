package standin.efa;

import standin.Requests;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The places, stops, POIs and streets, and the public-transport lines, that the stand-in EFA server
 * knows (resources standin/efa/places.txt and lines.txt), with its searches on them.
 */
final class Places {

    /** One place, stop, POI or street. */
    static final class Entry {
        final String type, id, place, name;
        final double x, y;
        final Map<String, String> attributes = new LinkedHashMap<>();

        Entry(String type, String id, String place, String name, double x, double y) {
            this.type = type;
            this.id = id;
            this.place = place;
            this.name = name;
            this.x = x;
            this.y = y;
        }

        double distanceTo(double px, double py) {
            return Math.hypot(x - px, y - py);
        }

        /** "place name", or the name alone for a town. */
        String fullName() {
            return type.equals("loc") ? name : place + " " + name;
        }
    }

    /** A search hit with its match quality (0..1000). */
    static final class Hit {
        final Entry entry;
        final int quality;

        Hit(Entry entry, int quality) {
            this.entry = entry;
            this.quality = quality;
        }
    }

    /** A public-transport line: it runs every {@code headway} minutes from minute 0, both ways. */
    static final class Line {
        final String name;
        final int mot, headway;
        final double speedKmh;
        final List<Entry> stops = new ArrayList<>();

        Line(String name, int mot, int headway, double speedKmh) {
            this.name = name;
            this.mot = mot;
            this.headway = headway;
            this.speedKmh = speedKmh;
        }
    }

    private static final Pattern COORD = Pattern.compile("(-?[0-9.]+):(-?[0-9.]+):([^:]*)(?::(.*))?");

    static final List<Entry> ENTRIES = new ArrayList<>();
    static final List<Line> LINES = new ArrayList<>();
    private static final Map<String, Entry> BY_ID = new HashMap<>();

    static {
        for (String[] f : rows("efa/places.txt")) {
            Entry e = new Entry(f[0], f[1], f[2], f[3], Double.parseDouble(f[4]), Double.parseDouble(f[5]));
            if (f.length > 6) {
                for (String kv : f[6].split(";")) {
                    int eq = kv.indexOf('=');
                    e.attributes.put(kv.substring(0, eq), kv.substring(eq + 1));
                }
            }
            ENTRIES.add(e);
            BY_ID.put(e.id, e);
        }
        for (String[] f : rows("efa/lines.txt")) {
            Line line = new Line(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]), Double.parseDouble(f[3]));
            for (String id : f[4].split(",")) {
                line.stops.add(BY_ID.get(id));
            }
            LINES.add(line);
        }
    }

    private Places() {
    }

    private static List<String[]> rows(String resource) {
        List<String[]> rows = new ArrayList<>();
        for (String line : Requests.resource(resource).split("\n")) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    static Entry byId(String id) {
        return BY_ID.get(id);
    }

    /** Lower case without accents, "ß" as "ss". */
    static String fold(String s) {
        String n = Normalizer.normalize(s.toLowerCase(Locale.ROOT).replace("ß", "ss"), Normalizer.Form.NFD);
        return n.replaceAll("\\p{M}", "");
    }

    /** Every entry whose "place name" holds all words of the text, best first. */
    static List<Hit> search(String text) {
        String query = fold(text).trim();
        List<Hit> hits = new ArrayList<>();
        if (query.isEmpty()) {
            return hits;
        }
        for (Entry e : ENTRIES) {
            String full = fold(e.place + " " + e.name);
            boolean all = true;
            for (String word : query.split("[^\\p{L}\\p{N}]+")) {
                all &= full.contains(word);
            }
            if (all) {
                String name = fold(e.name);
                int quality = query.equals(name) || query.equals(fold(e.fullName())) ? 1000
                        : name.startsWith(query) ? 900 : 800;
                hits.add(new Hit(e, quality));
            }
        }
        hits.sort(Comparator.comparingInt((Hit h) -> -h.quality).thenComparing(h -> h.entry.fullName()));
        return hits;
    }

    /** The entry nearest to (x, y) that passes the filter, within {@code maxDistance} metres; or null. */
    static Entry nearest(double x, double y, double maxDistance, Predicate<Entry> filter) {
        Entry best = null;
        for (Entry e : ENTRIES) {
            if (filter.test(e) && e.distanceTo(x, y) <= maxDistance
                    && (best == null || e.distanceTo(x, y) < best.distanceTo(x, y))) {
                best = e;
            }
        }
        return best;
    }

    /** Name of the street nearest to (x, y) within 400 m, or "". */
    static String streetName(double x, double y) {
        Entry street = nearest(x, y, 400, e -> e.type.equals("street"));
        return street == null ? "" : street.name;
    }

    /**
     * Parses a coordinate "x:y:FORMAT[:name]" (NBWT, or longitude:latitude in WGS84) to {x, y} in
     * NBWT; null if the text is none.
     */
    static double[] coordinate(String text) {
        Matcher m = COORD.matcher(text);
        if (!m.matches()) {
            return null;
        }
        double a = Double.parseDouble(m.group(1)), b = Double.parseDouble(m.group(2));
        return m.group(3).startsWith("WGS84") ? Nbwt.fromWgs84(a, b) : new double[] {a, b};
    }

    /** The label after the format of a coordinate text, or "". */
    static String coordinateLabel(String text) {
        Matcher m = COORD.matcher(text);
        return m.matches() && m.group(4) != null ? m.group(4) : "";
    }
}
