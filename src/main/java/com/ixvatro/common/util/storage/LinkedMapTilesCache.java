package com.ixvatro.common.util.storage;

/**
 * The map tiles of saved cycle paths (folder cyclepaths/1/map), linked to the paths' ids.
 */
public class LinkedMapTilesCache extends LinkedCache<String> {
	public LinkedMapTilesCache() {
		super("cyclepaths/1/map");
	}
}
