package com.ixvatro.common.util.storage;

/**
 * The hybrid (aerial with labels) tiles of saved cycle paths (folder cyclepaths/1/hyb), linked to the paths' ids.
 */
public class LinkedHybridMapTilesCache extends LinkedCache<String> {
	public LinkedHybridMapTilesCache() {
		super("cyclepaths/1/hyb");
	}
}
