/*
 * Keeps cycle paths in SQLite. A CyclePath becomes one row of the path table plus ordered rows in
 * child tables keyed by cyclepath_id and position, and readCyclePath rebuilds it from that row and
 * each child table. Maps and lists inside a path (generic attributes, via indices, leg endpoints,
 * turn instructions) are stored as Gson JSON text, and elevation data as Java-serialized bytes.
 * Legs are written with the path or on their own, and are read only through loadPartialTrips.
 * Deletes go through deleteRows, which clears the child tables before the path rows. The last used
 * places pass through to ProfileManager.
 */
package com.ixvatro.cycleCommon.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.cycleCommon.model.CycleFriendlyInn;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.CyclePathPoint;
import com.ixvatro.cycleCommon.model.Description;
import com.ixvatro.cycleCommon.model.Image;
import com.ixvatro.cycleCommon.model.Link;
import com.ixvatro.cycleCommon.model.Note;
import com.ixvatro.cycleCommon.model.PartialCyclePath;
import com.ixvatro.cycleCommon.model.Region;
import com.ixvatro.cycleCommon.model.Sight;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The cycle paths database: the official paths of the data server (type 0) and the routes the user
 * saved (type 1), each one row of "cyclepaths" with its elevation data, and its legs, images,
 * regions, descriptions, notes, links, sights and inns in tables of their own by cyclepath_id.
 * locally_stored tells whether a path is saved for offline use (CyclePath.LOCALLY_STORED_*).
 */
public class CyclePathDBHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "cyclepaths.db";
	private static final int DATABASE_VERSION = 1;
	private static final String LOG_TAG = "CyclePathDBHelper";

	public static final String TABLE_CYCLEPATHS = "cyclepaths";
	private static final String TABLE_PARTIAL = "partial_cycle_paths";
	private static final String TABLE_IMAGES = "images";
	private static final String TABLE_REGIONS = "regions";
	private static final String TABLE_DESCRIPTIONS = "descriptions";
	private static final String TABLE_NOTES = "notes";
	private static final String TABLE_LINKS = "links";
	private static final String TABLE_SIGHTS = "sights";
	private static final String TABLE_INNS = "inns";
	/**
	 * Lists every table keyed by cyclepath_id. onCreate indexes each of them and deleteRows clears
	 * each of them, so a new child table must be listed here or its rows outlive their path.
	 */
	private static final String[] CHILD_TABLES = { TABLE_PARTIAL, TABLE_IMAGES, TABLE_REGIONS, TABLE_DESCRIPTIONS,
			TABLE_NOTES, TABLE_LINKS, TABLE_SIGHTS, TABLE_INNS };

	/**
	 * The lists of CyclePathListsHelper: all official paths, the saved official paths, the saved
	 * own routes.
	 */
	public static final int LIST_OFFICIAL = 0;
	public static final int LIST_SAVED_OFFICIAL = 1;
	public static final int LIST_OWN = 2;

	/**
	 * One Gson instance serves every JSON column this helper reads or writes.
	 */
	private final Gson gson = new Gson();

	public CyclePathDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// official_id defaults to -1 for rows without a server id. Booleans are stored as integers
		// 0 or 1, and elevation_data holds the serialized ElevationData bytes.
		db.execSQL("CREATE TABLE " + TABLE_CYCLEPATHS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " official_id INTEGER NOT NULL DEFAULT -1, type INTEGER NOT NULL, title TEXT, description TEXT,"
				+ " length TEXT, thumb_uri TEXT, modified_timestamp INTEGER NOT NULL DEFAULT 0,"
				+ " satellite_tiles_support INTEGER NOT NULL DEFAULT 0, hybrid_tiles_support INTEGER NOT NULL DEFAULT 0,"
				+ " locally_stored INTEGER NOT NULL DEFAULT 0, save_later INTEGER NOT NULL DEFAULT 0,"
				+ " size_on_sdcard INTEGER NOT NULL DEFAULT 0, cycle_trip INTEGER NOT NULL DEFAULT 1,"
				+ " cycle_distance REAL NOT NULL DEFAULT 0, cycle_duration INTEGER NOT NULL DEFAULT 0,"
				+ " session_id TEXT, request_id TEXT, result_index INTEGER NOT NULL DEFAULT -1, tag TEXT,"
				+ " generic_attributes TEXT, via_indices TEXT, elevation_data BLOB)");
		// Serves the lookups and deletes by official id in getCyclePathWithOfficialID,
		// insertJSONCyclePath and deleteOfficialCyclePath.
		db.execSQL("CREATE INDEX cyclepaths_official_id ON " + TABLE_CYCLEPATHS + " (official_id)");
		db.execSQL("CREATE TABLE " + TABLE_PARTIAL + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " cyclepath_id INTEGER NOT NULL, position INTEGER NOT NULL, origin TEXT, destination TEXT,"
				+ " mot INTEGER NOT NULL, line_id TEXT, line_name TEXT, towards_text TEXT, coord_string TEXT,"
				+ " turn_instructions TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_IMAGES + " (cyclepath_id INTEGER NOT NULL, position INTEGER NOT NULL,"
				+ " file TEXT NOT NULL, type TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_REGIONS + " (cyclepath_id INTEGER NOT NULL, position INTEGER NOT NULL,"
				+ " name TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_DESCRIPTIONS + " (cyclepath_id INTEGER NOT NULL, position INTEGER NOT NULL,"
				+ " title TEXT, text TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_NOTES + " (cyclepath_id INTEGER NOT NULL, position INTEGER NOT NULL,"
				+ " title TEXT, text TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_LINKS + " (cyclepath_id INTEGER NOT NULL, position INTEGER NOT NULL,"
				+ " title TEXT, url TEXT)");
		// Sights and inns are both CyclePathPoint lists, so they share one column layout and the
		// same insertPoints and loadPoints code.
		for (String table : new String[] { TABLE_SIGHTS, TABLE_INNS }) {
			db.execSQL("CREATE TABLE " + table + " (cyclepath_id INTEGER NOT NULL, position INTEGER NOT NULL,"
					+ " name TEXT, place TEXT, x REAL, y REAL, url TEXT)");
		}
		// Every child table is read and deleted by cyclepath_id, hence one index per table.
		for (String table : CHILD_TABLES) {
			db.execSQL("CREATE INDEX " + table + "_cyclepath_id ON " + table + " (cyclepath_id)");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// ---- paths

	/**
	 * The official paths, ordered by the given column (e.g. "title").
	 */
	public Cursor getOfficialCyclePaths(String orderBy) {
		// orderBy goes into the SQL as it is; no argument binds it.
		return getReadableDatabase().query(TABLE_CYCLEPATHS, null, "type = ?",
				new String[] { String.valueOf(CyclePath.TYPE_OFFICIAL_CYCLE_PATH) }, null, null, orderBy);
	}

	/**
	 * The rows of one list (LIST_*), by title; with a search text only the paths whose title holds
	 * it (case ignored), or with searchDescriptions also those whose description does.
	 */
	public Cursor getCyclePaths(int listType, String search, boolean searchDescriptions) {
		StringBuilder where = new StringBuilder();
		List<String> args = new ArrayList<String>();
		// The official type is always the first argument. Own routes are every other type that is
		// saved (type <> ?). The other two lists require the official type, and
		// LIST_SAVED_OFFICIAL also requires locally_stored > 0.
		if (listType == LIST_OWN) {
			where.append("type <> ? AND locally_stored > 0");
		} else {
			where.append("type = ?");
			if (listType == LIST_SAVED_OFFICIAL) {
				where.append(" AND locally_stored > 0");
			}
		}
		args.add(String.valueOf(CyclePath.TYPE_OFFICIAL_CYCLE_PATH));
		if (search != null && search.trim().length() > 0) {
			// The trimmed text goes into the pattern unescaped, so % or _ in it act as wildcards.
			// Example: LIST_SAVED_OFFICIAL with search " lake " and descriptions gives type = ?
			// AND locally_stored > 0 AND (title LIKE ? OR description LIKE ?), bound to the
			// official type, "%lake%" and "%lake%".
			String pattern = "%" + search.trim() + "%";
			where.append(searchDescriptions ? " AND (title LIKE ? OR description LIKE ?)" : " AND title LIKE ?");
			args.add(pattern);
			if (searchDescriptions) {
				args.add(pattern);
			}
		}
		// Titles that are equal without regard to case fall back to _id, so the order stays
		// stable.
		return getReadableDatabase().query(TABLE_CYCLEPATHS, null, where.toString(), args.toArray(new String[args.size()]),
				null, null, "title COLLATE NOCASE, _id");
	}

	/**
	 * The path of the row, with all but its legs (loadPartialTrips); null if there is none.
	 */
	public CyclePath getCyclePath(long id) {
		return firstPath("_id = ?", String.valueOf(id));
	}

	/**
	 * The official path with that id, with all but its legs; null if there is none.
	 */
	public CyclePath getCyclePathWithOfficialID(long officialId) {
		return firstPath("type = ? AND official_id = ?", String.valueOf(CyclePath.TYPE_OFFICIAL_CYCLE_PATH),
				String.valueOf(officialId));
	}

	/**
	 * Reads only the first matching row. readCyclePath runs its own child-table queries while this
	 * cursor is still open.
	 */
	private CyclePath firstPath(String where, String... args) {
		Cursor c = getReadableDatabase().query(TABLE_CYCLEPATHS, null, where, args, null, null, null);
		try {
			return c.moveToFirst() ? readCyclePath(c) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * The path of the cursor's current row (a cursor of this helper), with all but its legs.
	 */
	public CyclePath readCyclePath(Cursor c) {
		// Columns are looked up by name with getColumnIndexOrThrow, so the cursor must carry every
		// column of the path table, as the queries here with a null projection do.
		CyclePath cp = new CyclePath(string(c, "title"), string(c, "description"));
		cp.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
		cp.setOfficialID(c.getLong(c.getColumnIndexOrThrow("official_id")));
		cp.setType(c.getInt(c.getColumnIndexOrThrow("type")));
		cp.setLength(string(c, "length"));
		cp.setThumbUri(string(c, "thumb_uri"));
		cp.setModifiedTimeStamp(c.getLong(c.getColumnIndexOrThrow("modified_timestamp")));
		// A flag is true only for exactly 1, which matches the 1 or 0 that pathValues writes.
		cp.setSatelliteTilesSupport(c.getInt(c.getColumnIndexOrThrow("satellite_tiles_support")) == 1);
		cp.setHybridTilesSupport(c.getInt(c.getColumnIndexOrThrow("hybrid_tiles_support")) == 1);
		cp.setLocallyStored(c.getInt(c.getColumnIndexOrThrow("locally_stored")));
		cp.setSaveLater(c.getInt(c.getColumnIndexOrThrow("save_later")) == 1);
		cp.setSizeOnSDCard(c.getLong(c.getColumnIndexOrThrow("size_on_sdcard")));
		cp.setCycleTrip(c.getInt(c.getColumnIndexOrThrow("cycle_trip")) == 1);
		cp.setCycleDistance(c.getDouble(c.getColumnIndexOrThrow("cycle_distance")));
		cp.setCycleDuration(c.getLong(c.getColumnIndexOrThrow("cycle_duration")));
		cp.setSessionId(string(c, "session_id"));
		cp.setRequestId(string(c, "request_id"));
		cp.setResultIndex(c.getInt(c.getColumnIndexOrThrow("result_index")));
		cp.setTag(string(c, "tag"));
		// A NULL column leaves the path's attributes untouched; otherwise the JSON map is parsed
		// and set.
		String attributes = string(c, "generic_attributes");
		if (attributes != null) {
			cp.setGenericAttributes(gson.<HashMap<String, String>> fromJson(attributes,
					new TypeToken<HashMap<String, String>>() {
					}.getType()));
		}
		String vias = string(c, "via_indices");
		// The via indices are appended to the path's own list rather than set as a new one.
		if (vias != null) {
			cp.getViaIndices().addAll(gson.<List<Integer>> fromJson(vias, new TypeToken<List<Integer>>() {
			}.getType()));
		}
		// An unreadable blob gives null elevation data (see elevationData) instead of an
		// exception.
		cp.setElevationData(elevationData(c.getBlob(c.getColumnIndexOrThrow("elevation_data"))));
		// Fills regions, descriptions, notes, links, sights, inns and images; the legs are left
		// for loadPartialTrips.
		loadDetails(getReadableDatabase(), cp);
		return cp;
	}

	private static String string(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	/**
	 * Holds every column but _id, so the same values serve insert and update. Generic attributes
	 * stay NULL when absent, while via indices are always written as JSON, for example "[]" when
	 * there are none.
	 */
	private ContentValues pathValues(CyclePath cp) {
		ContentValues v = new ContentValues();
		v.put("official_id", cp.getOfficialID());
		v.put("type", cp.getType());
		v.put("title", cp.getTitle());
		v.put("description", cp.getDescription());
		v.put("length", cp.getLength());
		v.put("thumb_uri", cp.getThumbUri());
		v.put("modified_timestamp", cp.getModifiedTimeStamp());
		v.put("satellite_tiles_support", cp.isSatelliteTilesSupport() ? 1 : 0);
		v.put("hybrid_tiles_support", cp.isHybridTilesSupport() ? 1 : 0);
		v.put("locally_stored", cp.getLocallyStored());
		v.put("save_later", cp.isSaveLater() ? 1 : 0);
		v.put("size_on_sdcard", cp.getSizeOnSDCard());
		v.put("cycle_trip", cp.isCycleTrip() ? 1 : 0);
		v.put("cycle_distance", cp.getCycleDistance());
		v.put("cycle_duration", cp.getCycleDuration());
		v.put("session_id", cp.getSessionId());
		v.put("request_id", cp.getRequestId());
		v.put("result_index", cp.getResultIndex());
		v.put("tag", cp.getTag());
		v.put("generic_attributes", cp.getGenericAttributes() == null ? null : gson.toJson(cp.getGenericAttributes()));
		v.put("via_indices", gson.toJson(cp.getViaIndices()));
		v.put("elevation_data", elevationBytes(cp.getElevationData()));
		return v;
	}

	/**
	 * Stores an official path as the data server gave it (CyclePathRequest) with all its lists and
	 * legs. It replaces the row of the same official id under a new row id, which the path gets:
	 * files kept under the old id (tiles of a saved path) are then known to be stale.
	 * 
	 * @return the new row id, -1 if it could not be stored
	 */
	public long insertJSONCyclePath(CyclePath cp) {
		SQLiteDatabase db = getWritableDatabase();
		// The delete, the insert and the child inserts form one transaction. Any exception skips
		// setTransactionSuccessful, so endTransaction rolls everything back and the earlier row of
		// that official id remains.
		db.beginTransaction();
		try {
			deleteRows(db, "type = ? AND official_id = ?", String.valueOf(CyclePath.TYPE_OFFICIAL_CYCLE_PATH),
					String.valueOf(cp.getOfficialID()));
			long id = db.insertOrThrow(TABLE_CYCLEPATHS, null, pathValues(cp));
			// Child rows take cyclepath_id from the path, so the id must be set before
			// insertDetails and insertPartialTrips run.
			cp.setId(id);
			insertDetails(db, cp);
			insertPartialTrips(db, cp);
			db.setTransactionSuccessful();
			return id;
		} catch (Exception e) {
			MDVLogger.e(LOG_TAG, "official path " + cp.getOfficialID() + " not stored", e);
			return -1;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Writes the path's row: updates it when the path has one, else inserts it and gives the path
	 * its new row id (files of a saved path are named by it). Its lists and legs are not touched.
	 * 
	 * @return the row id
	 */
	public long insertOrUpdateCyclePath(CyclePath cp) {
		SQLiteDatabase db = getWritableDatabase();
		// An update is tried only for an id above -1. If it matches no row, for example because
		// the row was deleted, the path is inserted under a new id.
		if (cp.getId() > -1 && db.update(TABLE_CYCLEPATHS, pathValues(cp), "_id = ?",
				new String[] { String.valueOf(cp.getId()) }) > 0) {
			return cp.getId();
		}
		// insert returns -1 on failure, and the path then carries -1 as its id.
		long id = db.insert(TABLE_CYCLEPATHS, null, pathValues(cp));
		cp.setId(id);
		return id;
	}

	/**
	 * Stores the legs of a saved route (its row must exist), replacing those stored before.
	 */
	public void insertPartialCyclePaths(CyclePath cp) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// The old legs are deleted first so that positions restart at 0. If an insert throws,
			// the transaction rolls back, the old legs stay and the exception reaches the caller.
			db.delete(TABLE_PARTIAL, "cyclepath_id = ?", new String[] { String.valueOf(cp.getId()) });
			insertPartialTrips(db, cp);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void deleteOfficialCyclePath(long officialId) {
		deleteRows(getWritableDatabase(), "type = ? AND official_id = ?",
				String.valueOf(CyclePath.TYPE_OFFICIAL_CYCLE_PATH), String.valueOf(officialId));
	}

	/**
	 * Deletes the row and everything stored with it.
	 */
	public void deleteCyclePath(long id) {
		deleteRows(getWritableDatabase(), "_id = ?", String.valueOf(id));
	}

	private void deleteRows(SQLiteDatabase db, String where, String... args) {
		// The ids are collected before the path rows go, because the child rows can be found only
		// through them.
		Cursor c = db.query(TABLE_CYCLEPATHS, new String[] { "_id" }, where, args, null, null, null);
		try {
			while (c.moveToNext()) {
				String[] id = { String.valueOf(c.getLong(0)) };
				for (String table : CHILD_TABLES) {
					db.delete(table, "cyclepath_id = ?", id);
				}
			}
		} finally {
			c.close();
		}
		// The path rows are deleted last, with the same condition that selected their ids.
		db.delete(TABLE_CYCLEPATHS, where, args);
	}

	/**
	 * Sets how far the path is saved for offline use (CyclePath.LOCALLY_STORED_*), whether it waits
	 * to be saved later, and the bytes its files take, in its row and in the path.
	 */
	public void updateStoredState(CyclePath cp, int locallyStored, boolean saveLater, long sizeOnSDCard) {
		// The path object is changed first, then its row by _id. For a path with no stored row,
		// the update matches nothing and only the object changes.
		cp.setLocallyStored(locallyStored);
		cp.setSaveLater(saveLater);
		cp.setSizeOnSDCard(sizeOnSDCard);
		ContentValues v = new ContentValues();
		v.put("locally_stored", locallyStored);
		v.put("save_later", saveLater ? 1 : 0);
		v.put("size_on_sdcard", sizeOnSDCard);
		getWritableDatabase().update(TABLE_CYCLEPATHS, v, "_id = ?", new String[] { String.valueOf(cp.getId()) });
	}

	/**
	 * Marks every entirely saved path as partly saved, so that its files are fetched again.
	 */
	public void updateAllSavedCyclepathsToPartialStoredState() {
		ContentValues v = new ContentValues();
		// Only rows at LOCALLY_STORED_ENTIRELY change. CyclePath objects already in memory keep
		// their old state.
		v.put("locally_stored", CyclePath.LOCALLY_STORED_PARTIAL);
		getWritableDatabase().update(TABLE_CYCLEPATHS, v, "locally_stored = ?",
				new String[] { String.valueOf(CyclePath.LOCALLY_STORED_ENTIRELY) });
	}

	/**
	 * The official ids of the official paths saved for offline use.
	 */
	public List<String> getSavedOfficialCyclePathIdsAsList() {
		List<String> ids = new ArrayList<String>();
		// Sorted by the integer official_id, so "9" comes before "10" in the returned strings.
		Cursor c = getReadableDatabase().query(TABLE_CYCLEPATHS, new String[] { "official_id" },
				"type = ? AND locally_stored > 0", new String[] { String.valueOf(CyclePath.TYPE_OFFICIAL_CYCLE_PATH) },
				null, null, "official_id");
		try {
			while (c.moveToNext()) {
				ids.add(String.valueOf(c.getLong(0)));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	/**
	 * All paths saved for offline use (official and own), with all but their legs.
	 */
	public List<CyclePath> getSavedCyclePathsAsList() {
		List<CyclePath> paths = new ArrayList<CyclePath>();
		// Each readCyclePath runs the child-table queries for its row, so every saved path costs
		// several queries.
		Cursor c = getReadableDatabase().query(TABLE_CYCLEPATHS, null, "locally_stored > 0", null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				paths.add(readCyclePath(c));
			}
		} finally {
			c.close();
		}
		return paths;
	}

	/**
	 * How many paths are saved for offline use, and the bytes their files take.
	 */
	public TwoReturnValues<Integer, Long> numberOfStoredCyclePahtsAndSize() {
		// COUNT always yields one row, so moveToFirst needs no check. SUM over no rows is NULL,
		// which IFNULL turns into 0, so with nothing saved the result is (0, 0). Every row whose
		// state is above LOCALLY_STORED_NO is counted.
		Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*), IFNULL(SUM(size_on_sdcard), 0) FROM "
				+ TABLE_CYCLEPATHS + " WHERE locally_stored > ?", new String[] { String.valueOf(CyclePath.LOCALLY_STORED_NO) });
		try {
			c.moveToFirst();
			return new TwoReturnValues<Integer, Long>(c.getInt(0), c.getLong(1));
		} finally {
			c.close();
		}
	}

	// ---- lists of a path

	private void insertDetails(SQLiteDatabase db, CyclePath cp) {
		// Each list element becomes one row whose position is its index; loadDetails sorts by
		// position to rebuild each list in the same order.
		for (int i = 0; i < cp.getImages().size(); i++) {
			ContentValues v = child(cp, i);
			v.put("file", cp.getImages().get(i).getPath());
			v.put("type", cp.getImages().get(i).getType());
			db.insertOrThrow(TABLE_IMAGES, null, v);
		}
		for (int i = 0; i < cp.getRegions().size(); i++) {
			ContentValues v = child(cp, i);
			v.put("name", cp.getRegions().get(i).getName());
			db.insertOrThrow(TABLE_REGIONS, null, v);
		}
		for (int i = 0; i < cp.getDescriptions().size(); i++) {
			ContentValues v = child(cp, i);
			v.put("title", cp.getDescriptions().get(i).getTitle());
			v.put("text", cp.getDescriptions().get(i).getText());
			db.insertOrThrow(TABLE_DESCRIPTIONS, null, v);
		}
		for (int i = 0; i < cp.getNotes().size(); i++) {
			ContentValues v = child(cp, i);
			v.put("title", cp.getNotes().get(i).getTitle());
			v.put("text", cp.getNotes().get(i).getText());
			db.insertOrThrow(TABLE_NOTES, null, v);
		}
		for (int i = 0; i < cp.getLinks().size(); i++) {
			ContentValues v = child(cp, i);
			v.put("title", cp.getLinks().get(i).getTitle());
			v.put("url", cp.getLinks().get(i).getUrl());
			db.insertOrThrow(TABLE_LINKS, null, v);
		}
		// Sights and inns share one writer because both are CyclePathPoint lists with the same
		// columns.
		insertPoints(db, TABLE_SIGHTS, cp, cp.getSights());
		insertPoints(db, TABLE_INNS, cp, cp.getCycleFriendlyInns());
	}

	/**
	 * The base values of every child row: the owning path's id and the element's index in its
	 * list.
	 */
	private static ContentValues child(CyclePath cp, int position) {
		ContentValues v = new ContentValues();
		v.put("cyclepath_id", cp.getId());
		v.put("position", position);
		return v;
	}

	/**
	 * A path with no points of that kind writes no rows.
	 */
	private static void insertPoints(SQLiteDatabase db, String table, CyclePath cp, List<? extends CyclePathPoint> points) {
		for (int i = 0; i < points.size(); i++) {
			CyclePathPoint p = points.get(i);
			ContentValues v = child(cp, i);
			v.put("name", p.getName());
			v.put("place", p.getPlaceName());
			v.put("x", p.getCoordX());
			v.put("y", p.getCoordY());
			v.put("url", p.getUrl());
			db.insertOrThrow(table, null, v);
		}
	}

	/**
	 * Regions, descriptions, notes and links are appended to the path's existing lists, while
	 * sights, inns and images are set as new lists.
	 */
	private void loadDetails(SQLiteDatabase db, CyclePath cp) {
		String[] id = { String.valueOf(cp.getId()) };
		Cursor c = db.query(TABLE_REGIONS, new String[] { "name" }, "cyclepath_id = ?", id, null, null, "position");
		try {
			while (c.moveToNext()) {
				cp.getRegions().add(new Region(c.getString(0)));
			}
		} finally {
			c.close();
		}
		// Of the lists read here, only regions get a loaded flag.
		cp.setRegionsLoaded(true);
		c = db.query(TABLE_DESCRIPTIONS, new String[] { "title", "text" }, "cyclepath_id = ?", id, null, null, "position");
		try {
			while (c.moveToNext()) {
				cp.getDescriptions().add(new Description(c.getString(0), c.getString(1)));
			}
		} finally {
			c.close();
		}
		c = db.query(TABLE_NOTES, new String[] { "title", "text" }, "cyclepath_id = ?", id, null, null, "position");
		try {
			while (c.moveToNext()) {
				cp.getNotes().add(new Note(c.getString(0), c.getString(1)));
			}
		} finally {
			c.close();
		}
		c = db.query(TABLE_LINKS, new String[] { "title", "url" }, "cyclepath_id = ?", id, null, null, "position");
		try {
			while (c.moveToNext()) {
				cp.getLinks().add(new Link(c.getString(0), c.getString(1)));
			}
		} finally {
			c.close();
		}
		List<Sight> sights = new ArrayList<Sight>();
		loadPoints(db, TABLE_SIGHTS, id, sights, Sight.class);
		cp.setSights(sights);
		List<CycleFriendlyInn> inns = new ArrayList<CycleFriendlyInn>();
		loadPoints(db, TABLE_INNS, id, inns, CycleFriendlyInn.class);
		cp.setCycleFriendlyInns(inns);
		// loadImages opens its own readable database instead of using db.
		loadImages(cp);
	}

	private static <T extends CyclePathPoint> void loadPoints(SQLiteDatabase db, String table, String[] id, List<T> to,
			Class<T> type) {
		Cursor c = db.query(table, new String[] { "name", "place", "x", "y", "url" }, "cyclepath_id = ?", id, null,
				null, "position");
		try {
			while (c.moveToNext()) {
				// Needs a public no-argument constructor on the point class. A reflection failure
				// becomes an IllegalStateException, and the cursor is still closed.
				T p = type.newInstance();
				p.setName(c.getString(0));
				p.setPlaceName(c.getString(1));
				p.setCoords(c.getDouble(2), c.getDouble(3));
				p.setUrl(c.getString(4));
				to.add(p);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			c.close();
		}
	}

	/**
	 * (Re)reads the path's images.
	 */
	public void loadImages(CyclePath cp) {
		// A new list is built and then set, so a repeated call replaces the images instead of
		// adding to them.
		List<Image> images = new ArrayList<Image>();
		Cursor c = getReadableDatabase().query(TABLE_IMAGES, new String[] { "file", "type" }, "cyclepath_id = ?",
				new String[] { String.valueOf(cp.getId()) }, null, null, "position");
		try {
			while (c.moveToNext()) {
				images.add(new Image(c.getString(0), c.getString(1)));
			}
		} finally {
			c.close();
		}
		cp.setImages(images);
	}

	// ---- legs

	private void insertPartialTrips(SQLiteDatabase db, CyclePath cp) {
		// Each leg becomes one row at its position. Origin, destination and turn instructions are
		// stored as JSON, the other fields as plain columns.
		List<PartialTrip> legs = cp.getPartialTrips();
		for (int i = 0; i < legs.size(); i++) {
			PartialTrip leg = legs.get(i);
			ContentValues v = child(cp, i);
			v.put("origin", odvJson(leg.getOrigin()));
			v.put("destination", odvJson(leg.getDestination()));
			v.put("mot", leg.getMot());
			v.put("line_id", leg.getLineID());
			v.put("line_name", leg.getLineName());
			v.put("towards_text", leg.getTowardsText());
			v.put("coord_string", leg.getCoordString());
			v.put("turn_instructions", gson.toJson(leg.getTurnInstructions()));
			db.insertOrThrow(TABLE_PARTIAL, null, v);
		}
	}

	private String odvJson(Odv odv) {
		// Written with the declared type Odv, the same type that odv() reads back, so both sides
		// agree on the fields.
		return odv == null ? null : gson.toJson(odv.copy(), Odv.class);
	}

	private Odv odv(String json) {
		return json == null ? null : gson.fromJson(json, Odv.class);
	}

	/**
	 * Reads the path's legs into it (replacing those it holds) and marks them loaded.
	 */
	public void loadPartialTrips(CyclePath cp) {
		List<PartialTrip> legs = cp.getPartialTrips();
		// Cleared first, so a repeated call does not duplicate the legs.
		legs.clear();
		Cursor c = getReadableDatabase().query(TABLE_PARTIAL, null, "cyclepath_id = ?",
				new String[] { String.valueOf(cp.getId()) }, null, null, "position");
		try {
			while (c.moveToNext()) {
				// Each leg is rebuilt as a PartialCyclePath carrying its own row id.
				PartialCyclePath leg = new PartialCyclePath(c.getLong(c.getColumnIndexOrThrow("_id")));
				leg.setOrigin(odv(string(c, "origin")));
				leg.setDestination(odv(string(c, "destination")));
				leg.setMot(c.getInt(c.getColumnIndexOrThrow("mot")));
				leg.setLineID(string(c, "line_id"));
				leg.setLineName(string(c, "line_name"));
				leg.setTowardsText(string(c, "towards_text"));
				leg.setCoordString(string(c, "coord_string"));
				String turns = string(c, "turn_instructions");
				// A NULL column keeps the leg's default turn instructions.
				if (turns != null) {
					leg.setTurnInstructions(gson.<ArrayList<TurnInstruction>> fromJson(turns,
							new TypeToken<ArrayList<TurnInstruction>>() {
							}.getType()));
				}
				legs.add(leg);
			}
		} finally {
			c.close();
		}
		// Both flags are set even when the path has no leg rows.
		cp.setPartialTripsLoaded(true);
		cp.setRouteLoaded(true);
	}

	// ---- elevation data

	private static byte[] elevationBytes(ElevationData data) {
		if (data == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Java serialization: closing the stream flushes its buffered data into the byte array
			// before toByteArray. A failure is logged, and the column stays NULL.
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(data);
			out.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			MDVLogger.e(LOG_TAG, "elevation data not stored", e);
			return null;
		}
	}

	private static ElevationData elevationData(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		try {
			// Reading back needs the same serializable ElevationData class. Any failure is logged
			// and yields null.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			try {
				return (ElevationData) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			MDVLogger.e(LOG_TAG, "elevation data not readable", e);
			return null;
		}
	}

	// ---- places used last (the routing tab's suggestions), kept in the profile

	public void updateLastOdv(Odv odv) {
		// The last places are kept in the profile, not in this database; both methods only pass
		// calls on to ProfileManager.
		ProfileManager.getInstance().updateLastOdv(odv);
	}

	public ArrayList<Odv> getLastOdvs() {
		return ProfileManager.getInstance().getLastOdvs();
	}
}
