package standin.map;

import com.sun.net.httpserver.HttpExchange;

import standin.Images;
import standin.Json;
import standin.StandInServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the map tile server (map.transit.example) that the map view, the offline map
 * download and the path downloads fetch from: it serves the three map configurations that the
 * app's config URLs name (map, satellite = city map, hybrid = aerial) as JSON, and each tile as a
 * generated plain image that shows its zoom level, row and column. The format is in the README.
 */
public final class MapTileServer {

    public static final String HOST = "map.transit.example";

    /** Top left corner of the grid in NBWT metres (X east, Y south). */
    static final int OFFSET_X = 3474000;
    static final int OFFSET_Y = 710000;
    /** Width and height of the map in metres. */
    static final int EXTENT = 81920;
    static final int ZOOMLEVELS = 8;
    static final int TILES_AT_LEVEL_0 = 5;
    static final int TILE_PIXELS = 256;

    private static final Pattern TILE = Pattern.compile("(\\d+)/(\\d+)_(\\d+)\\.\\w+");

    private MapTileServer() {
    }

    public static void start() throws IOException {
        config("/maps/Region/Map/script_rrp/mapSettings.js", "map");
        config("/maps/Region/Map/script_rrp/stadtMapSettings.js", "sat");
        config("/maps/Region/Luftbilder/script/mapSettings.js", "hyb");
        tiles("/maps/Region/Map/tiles/", "png", new Color(0xF2EFE9), new Color(0x8A7F70));
        tiles("/maps/Region/Stadtkarte/tiles/", "png", new Color(0xE1E8F0), new Color(0x4A6A8C));
        tiles("/maps/Region/Luftbilder/Bild/", "jpg", new Color(0x56663F), new Color(0xF4F1DC));
    }

    private static void config(String path, String type) throws IOException {
        byte[] body = Json.write(configuration(type)).getBytes(StandardCharsets.UTF_8);
        StandInServer.register(HOST, path, exchange -> {
            if (!exchange.getRequestURI().getPath().equals(path)) {
                StandInServer.send(exchange, 404, "text/plain", new byte[0]);
            } else {
                StandInServer.send(exchange, 200, "application/json", body);
            }
        });
    }

    static Map<String, Object> configuration(String type) {
        List<Object> levels = new ArrayList<>();
        for (int z = 0; z < ZOOMLEVELS; z++) {
            Map<String, Object> level = new LinkedHashMap<>();
            level.put("zoomlevel", z);
            level.put("realOffsetX", OFFSET_X);
            level.put("realOffsetY", OFFSET_Y);
            level.put("realWidth", EXTENT);
            level.put("realHeight", EXTENT);
            level.put("numberOfTilesX", tiles(z));
            level.put("numberOfTilesY", tiles(z));
            level.put("tilePixelWidth", TILE_PIXELS);
            level.put("tilePixelHeight", TILE_PIXELS);
            level.put("persistent", z >= 1 && z <= 6);
            levels.add(level);
        }
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("type", type);
        config.put("zoomlevels", levels);
        return config;
    }

    static int tiles(int zoomlevel) {
        return TILES_AT_LEVEL_0 << zoomlevel;
    }

    private static void tiles(String base, String format, Color background, Color ink) throws IOException {
        StandInServer.register(HOST, base, exchange -> {
            Matcher m = TILE.matcher(exchange.getRequestURI().getPath().substring(base.length()));
            int z = -1, row = -1, col = -1;
            if (m.matches()) {
                z = Integer.parseInt(m.group(1));
                row = Integer.parseInt(m.group(2));
                col = Integer.parseInt(m.group(3));
            }
            if (z < 0 || z >= ZOOMLEVELS || row >= tiles(z) || col >= tiles(z)) {
                StandInServer.send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            byte[] image = Images.encode(tile(z, row, col, background, ink), format);
            StandInServer.send(exchange, 200, format.equals("png") ? "image/png" : "image/jpeg", image);
        });
    }

    /** A plain tile: background of the map type, a light grid, its border, and "zoom-row-col". */
    static BufferedImage tile(int z, int row, int col, Color background, Color ink) {
        BufferedImage image = new BufferedImage(TILE_PIXELS, TILE_PIXELS, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, TILE_PIXELS, TILE_PIXELS);
        g.setColor(new Color(ink.getRed(), ink.getGreen(), ink.getBlue(), 60));
        for (int i = TILE_PIXELS / 4; i < TILE_PIXELS; i += TILE_PIXELS / 4) {
            g.drawLine(i, 0, i, TILE_PIXELS);
            g.drawLine(0, i, TILE_PIXELS, i);
        }
        g.setColor(ink);
        g.drawRect(0, 0, TILE_PIXELS - 1, TILE_PIXELS - 1);
        Images.drawDigits(g, z + "-" + row + "-" + col, 12, 12, 24);
        g.dispose();
        return image;
    }
}
