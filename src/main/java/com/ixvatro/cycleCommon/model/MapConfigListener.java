package com.ixvatro.cycleCommon.model;

import com.ixvatro.common.map.layer.MapConfiguration;

/**
 * Told when the map configuration of a map type ("map", "sat", "hyb") was loaded anew.
 */
public interface MapConfigListener {
	void mapConfigUpdated(MapConfiguration config, String type);
}
