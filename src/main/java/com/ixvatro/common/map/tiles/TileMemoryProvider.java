package com.ixvatro.common.map.tiles;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tiles held in memory by key, the least recently used dropped first once they take more
 * than MAX_MEMORY_BYTES.
 */
public class TileMemoryProvider {

	/** Budget of each provider in bytes; by default 196608 bytes for each of 36 tiles. */
	public static int MAX_MEMORY_BYTES = 196608 * 36;

	private final LinkedHashMap<String, Bitmap> tiles = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);
	private long bytes = 0;

	public synchronized Bitmap get(String key) {
		return tiles.get(key);
	}

	public synchronized void put(String key, Bitmap tile) {
		remove(key);
		tiles.put(key, tile);
		bytes += tile.getByteCount();
		for (Iterator<Map.Entry<String, Bitmap>> it = tiles.entrySet().iterator(); bytes > MAX_MEMORY_BYTES && it.hasNext();) {
			Map.Entry<String, Bitmap> eldest = it.next();
			if (eldest.getKey().equals(key))
				break;
			bytes -= eldest.getValue().getByteCount();
			it.remove();
		}
	}

	public synchronized void remove(String key) {
		Bitmap old = tiles.remove(key);
		if (old != null)
			bytes -= old.getByteCount();
	}

	public synchronized void clear() {
		tiles.clear();
		bytes = 0;
	}
}
