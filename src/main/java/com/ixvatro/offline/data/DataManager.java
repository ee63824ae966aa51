package com.ixvatro.offline.data;

import java.util.HashMap;
import java.util.Map;

/**
 * The offline timetable data (stops, places, lines) by id. This app ships no offline data
 * (AppConfig.Offline_Datadir is not set), so every lookup finds nothing until data is added.
 */
public class DataManager {

	private static DataManager instance;

	private final Map<Integer, Stop> stops = new HashMap<Integer, Stop>();
	private final Map<Integer, Place> places = new HashMap<Integer, Place>();
	private final Map<Integer, Line> lines = new HashMap<Integer, Line>();

	public static synchronized DataManager getInstance() {
		if (instance == null)
			instance = new DataManager();
		return instance;
	}

	public synchronized Stop getStop(int id) {
		return stops.get(id);
	}

	public synchronized Place getPlace(int id) {
		return places.get(id);
	}

	public synchronized Line getLine(int id) {
		return lines.get(id);
	}
}
