package com.ixvatro.common.util.storage;

/**
 * The satellite tiles of saved cycle paths (folder cyclepaths/1/sat), linked to the paths' ids.
 */
public class LinkedSatMapTilesCache extends LinkedCache<String> {
	public LinkedSatMapTilesCache() {
		super("cyclepaths/1/sat");
	}
}
