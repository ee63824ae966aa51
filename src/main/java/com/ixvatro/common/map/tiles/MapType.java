package com.ixvatro.common.map.tiles;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;

/**
 * One kind of map that the app's settings offer: "map" (the street map, Map_Layer1_*), "sat"
 * (Map_Satellite_Layer1_*) or "hyb" (Map_Hybrid_Layer1_*), with its configuration, tile URL and
 * tile file type.
 */
public class MapType {

	private final String name;
	private final MapConfiguration config;

	/**
	 * The street map.
	 */
	public MapType() {
		this("map");
	}

	private MapType(String name) {
		this.name = name;
		this.config = new MapConfiguration(configFileOf(name), null);
	}

	/**
	 * @param name "map", "sat" or "hyb"
	 */
	public static MapType create(String name) {
		return new MapType(name.trim());
	}

	static String configFileOf(String name) {
		AppConfig c = AppConfig.getInstance();
		return pick(name, c.Map_Layer1_ConfigFile, c.Map_Satellite_Layer1_ConfigFile, c.Map_Hybrid_Layer1_ConfigFile);
	}

	private static <T> T pick(String name, T map, T sat, T hyb) {
		if ("map".equals(name))
			return map;
		if ("sat".equals(name))
			return sat;
		if ("hyb".equals(name))
			return hyb;
		throw new IllegalArgumentException("Unknown map type " + name);
	}

	public MapConfiguration getMapConfig() {
		return config;
	}

	/**
	 * The string resource that names the type.
	 */
	public int getLocalizedName() {
		return pick(name, R.string.mapview, R.string.satelliteview, R.string.hybridview);
	}

	public String getMapBaseUrl() {
		AppConfig c = AppConfig.getInstance();
		return pick(name, c.Map_Layer1_BaseUrl, c.Map_Satellite_Layer1_BaseUrl, c.Map_Hybrid_Layer1_BaseUrl);
	}

	public String getMapExtension() {
		AppConfig c = AppConfig.getInstance();
		return pick(name, c.Map_Layer1_Extension, c.Map_Satellite_Layer1_Extension, c.Map_Hybrid_Layer1_Extension);
	}

	/**
	 * The type's name, which also names its tile caches.
	 */
	public String getCacheName() {
		return name;
	}
}
