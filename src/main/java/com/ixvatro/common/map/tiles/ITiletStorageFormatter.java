package com.ixvatro.common.map.tiles;

/**
 * Where a tile lies: its URL on the tile server and its file name in the tile caches.
 */
public interface ITiletStorageFormatter {

	String getTileUrl(String baseUrl, String extension, int row, int column, int zoomlevel);

	String getTileFileName(String extension, int row, int column, int zoomlevel);
}
