package standin.cyclepaths;

import com.sun.net.httpserver.HttpExchange;

import standin.Images;
import standin.Json;
import standin.StandInServer;
import standin.efa.EfaServer;

import java.awt.Color;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stand-in for the cycle-path data server: the changelog JSON at the app's CyclePaths_ChangelogUrl
 * (www2.transit.example) and each official path under CyclePaths_BaseUrl (efa.transit.example/bike/),
 * both built from the path files that ship with it (resources standin/cyclepaths/*.json, or the
 * folder that the system property standin.cyclepaths.dir names), with the thumbnails and images
 * as plain placeholder PNGs. The route of a path follows its points (the EFA stand-in's attractive
 * cycle route), which the EFA stand-in's elevation request uses too. The formats are in the README.
 */
public final class CyclePathsServer {

    public static final String CHANGELOG_HOST = "www2.transit.example";
    public static final String CHANGELOG = "/bike/xml/src/include/region_cyclepaths_changelog.json";
    public static final String HOST = "efa.transit.example";
    static final String BASE = "/bike/";
    static final String IMAGES = "/bike/images/";
    static final String THUMBNAILS = "/bike/images/routeLogos/";

    private static final Pattern PATH = Pattern.compile("(\\d+)\\.json");
    private static final Pattern IMAGE = Pattern.compile("(\\d+)_(\\d+)\\.png");
    private static final Pattern THUMBNAIL = Pattern.compile("(\\d+)\\.png");

    private CyclePathsServer() {
    }

    public static void start() throws IOException {
        StandInServer.register(CHANGELOG_HOST, CHANGELOG, CyclePathsServer::changelog);
        StandInServer.register(HOST, BASE, exchange -> {
            Map<String, Object> path = path(exchange, BASE, PATH);
            if (path == null) {
                notFound(exchange);
            } else {
                StandInServer.send(exchange, 200, "application/json",
                        Json.write(served(path)).getBytes(StandardCharsets.UTF_8));
            }
        });
        StandInServer.register(HOST, IMAGES, exchange -> {
            Matcher m = IMAGE.matcher(exchange.getRequestURI().getPath().substring(IMAGES.length()));
            Map<String, Object> path = m.matches() ? files().get(Long.parseLong(m.group(1))) : null;
            int n = m.matches() ? Integer.parseInt(m.group(2)) : 0;
            if (path == null || Boolean.TRUE.equals(path.get("removed")) || n < 1 || n > ((List<?>) path.get("images")).size()) {
                notFound(exchange);
            } else {
                StandInServer.send(exchange, 200, "image/png", Images.placeholder(320, 240, new Color(0xB8D4A8)));
            }
        });
        StandInServer.register(HOST, THUMBNAILS, exchange -> {
            if (path(exchange, THUMBNAILS, THUMBNAIL) == null) {
                notFound(exchange);
            } else {
                StandInServer.send(exchange, 200, "image/png", Images.placeholder(96, 96, new Color(0x5E9C4A)));
            }
        });
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        StandInServer.send(exchange, 404, "text/plain", new byte[0]);
    }

    /** The path file that the request names by id under {@code base}; null if none or removed. */
    private static Map<String, Object> path(HttpExchange exchange, String base, Pattern name) {
        Matcher m = name.matcher(exchange.getRequestURI().getPath().substring(base.length()));
        Map<String, Object> path = m.matches() ? files().get(Long.parseLong(m.group(1))) : null;
        return path == null || Boolean.TRUE.equals(path.get("removed")) ? null : path;
    }

    /** The path files by official id, read anew for each request. */
    @SuppressWarnings("unchecked")
    static Map<Long, Map<String, Object>> files() {
        Map<Long, Map<String, Object>> files = new TreeMap<>();
        try {
            String dir = System.getProperty("standin.cyclepaths.dir");
            Path folder = dir != null ? Paths.get(dir)
                    : Paths.get(CyclePathsServer.class.getResource("/standin/cyclepaths").toURI());
            try (Stream<Path> list = Files.list(folder)) {
                for (Path file : (Iterable<Path>) list.filter(f -> f.toString().endsWith(".json"))::iterator) {
                    Map<String, Object> path = (Map<String, Object>) Json.parse(Files.readString(file));
                    files.put(number(path, "officialID"), path);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return files;
    }

    private static long number(Map<String, Object> map, String key) {
        return ((Number) map.get(key)).longValue();
    }

    private static void changelog(HttpExchange exchange) throws IOException {
        long required = 0, dataVersion = 0;
        Map<Long, Map<String, List<Object>>> changesets = new TreeMap<>();
        for (Map<String, Object> path : files().values()) {
            long version = number(path, "version");
            required = Math.max(required, number(path, "requiredAppVersion"));
            dataVersion = Math.max(dataVersion, version);
            Map<String, List<Object>> changeset = changesets.computeIfAbsent(version, v -> {
                Map<String, List<Object>> c = new LinkedHashMap<>();
                c.put("updated", new ArrayList<>());
                c.put("removed", new ArrayList<>());
                return c;
            });
            changeset.get(Boolean.TRUE.equals(path.get("removed")) ? "removed" : "updated").add(path.get("officialID"));
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Long, Map<String, List<Object>>> c : changesets.entrySet()) {
            Map<String, Object> changeset = new LinkedHashMap<>();
            changeset.put("version", c.getKey());
            changeset.putAll(c.getValue());
            list.add(changeset);
        }
        Map<String, Object> changelog = new LinkedHashMap<>();
        changelog.put("requiredAppVersion", required);
        changelog.put("dataVersion", dataVersion);
        changelog.put("changesets", list);
        StandInServer.send(exchange, 200, "application/json", Json.write(changelog).getBytes(StandardCharsets.UTF_8));
    }

    /** The stages of a path: the polyline between each two consecutive points. */
    @SuppressWarnings("unchecked")
    private static List<List<double[]>> stages(Map<String, Object> path) {
        List<Map<String, Object>> points = (List<Map<String, Object>>) path.get("points");
        List<List<double[]>> stages = new ArrayList<>();
        for (int i = 1; i < points.size(); i++) {
            stages.add(EfaServer.cycleRoute(xy(points.get(i - 1)), xy(points.get(i))));
        }
        return stages;
    }

    private static double[] xy(Map<String, Object> point) {
        return new double[] {((Number) point.get("x")).doubleValue(), ((Number) point.get("y")).doubleValue()};
    }

    /** The route of an official path, or null if there is no such path. */
    public static List<double[]> route(String officialId) {
        Map<String, Object> path;
        try {
            path = files().get(Long.parseLong(officialId));
        } catch (NumberFormatException e) {
            return null;
        }
        if (path == null || Boolean.TRUE.equals(path.get("removed"))) {
            return null;
        }
        List<double[]> route = new ArrayList<>();
        for (List<double[]> stage : stages(path)) {
            route.addAll(stage);
        }
        return route;
    }

    /** The JSON that the app reads for a path (README). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> served(Map<String, Object> path) {
        long id = number(path, "officialID");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("officialID", id);
        out.put("type", 0);
        out.put("title", path.get("title"));
        out.put("description", path.get("description"));
        List<Object> legs = new ArrayList<>();
        List<Map<String, Object>> points = (List<Map<String, Object>>) path.get("points");
        List<List<double[]>> stages = stages(path);
        double length = 0;
        for (int i = 0; i < stages.size(); i++) {
            StringBuilder coords = new StringBuilder();
            double[] previous = null;
            for (double[] p : stages.get(i)) {
                coords.append(coords.length() == 0 ? "" : " ").append(Math.round(p[0])).append(',').append(Math.round(p[1]));
                length += previous == null ? 0 : Math.hypot(p[0] - previous[0], p[1] - previous[1]);
                previous = p;
            }
            Map<String, Object> leg = new LinkedHashMap<>();
            leg.put("origin", points.get(i));
            leg.put("destination", points.get(i + 1));
            leg.put("mot", 107);
            leg.put("coords", coords.toString());
            legs.add(leg);
        }
        out.put("length", String.format(java.util.Locale.ROOT, "%.1f", length / 1000));
        out.put("modifiedTimeStamp", LocalDate.parse((String) path.get("modified"))
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        out.put("thumbUri", id + ".png");
        out.put("satelliteTilesSupport", path.get("satelliteTilesSupport"));
        out.put("hybridTilesSupport", path.get("hybridTilesSupport"));
        List<Object> regions = new ArrayList<>();
        for (Object name : (List<Object>) path.get("regions")) {
            regions.add(Map.of("name", name));
        }
        out.put("regions", regions);
        for (String list : new String[] {"descriptions", "notes", "links"}) {
            out.put(list, path.get(list));
        }
        List<Object> images = new ArrayList<>();
        List<Object> types = (List<Object>) path.get("images");
        for (int n = 1; n <= types.size(); n++) {
            Map<String, Object> image = new LinkedHashMap<>();
            image.put("file", IMAGES + id + "_" + n + ".png");
            image.put("type", types.get(n - 1));
            images.add(image);
        }
        out.put("images", images);
        out.put("sights", path.get("sights"));
        out.put("inns", path.get("inns"));
        out.put("partialTrips", legs);
        return out;
    }
}
