package com.ixvatro.efa.profile;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile database: the places and journeys used last (newest first) and the favourites (in
 * their own order). Tables from the asset create_profile.sql.
 */
public class ProfileDBHelper extends MDVDBHelper {

	private static final String LAST_ODVS = "last_odvs";
	private static final String LAST_TRIPS = "last_trips";
	private static final String FAVORITE_ODVS = "favorite_odvs";
	private static final String FAVORITE_TRIPS = "favorite_trips";

	private final Gson gson = new Gson();

	public ProfileDBHelper(Context context, String databaseName, int currentVersion) {
		super(context, databaseName, currentVersion);
	}

	/**
	 * A point's identity in the tables: its type and the parameters it is requested with.
	 */
	static String key(Odv odv) {
		return odv.getType() + "|" + odv.getParameterString("odv", "UTF-8");
	}

	private String json(Odv odv) {
		return gson.toJson(odv.copy(), Odv.class);
	}

	private Odv odv(String json) {
		return gson.fromJson(json, Odv.class);
	}

	private long next(String table, String column) {
		Cursor c = database.rawQuery("SELECT IFNULL(MAX(" + column + "), 0) + 1 FROM " + table, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : 1;
		} finally {
			c.close();
		}
	}

	// ---- places used last

	public ArrayList<Odv> getLastOdvs() {
		ArrayList<Odv> result = new ArrayList<Odv>();
		Cursor c = database.query(LAST_ODVS, new String[] { "odv" }, null, null, null, null, "used DESC");
		try {
			while (c.moveToNext())
				result.add(odv(c.getString(0)));
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Stores the place as the one used last, replacing an earlier entry of the same place.
	 */
	public void insertOrUpdateLastOdv(Odv odv) {
		ContentValues v = new ContentValues();
		v.put("odv_key", key(odv));
		v.put("odv", json(odv));
		v.put("used", next(LAST_ODVS, "used"));
		database.insertWithOnConflict(LAST_ODVS, null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void removeLastOdv(Odv odv) {
		database.delete(LAST_ODVS, "odv_key = ?", new String[] { key(odv) });
	}

	/**
	 * Keeps the newest max places.
	 */
	public void removeExcessiveLastOdvs(int max) {
		database.delete(LAST_ODVS, "_id NOT IN (SELECT _id FROM " + LAST_ODVS + " ORDER BY used DESC LIMIT ?)",
				new String[] { String.valueOf(max) });
	}

	public void clearLastOdvs() {
		database.delete(LAST_ODVS, null, null);
	}

	// ---- journeys used last

	/**
	 * The journeys, newest first, with the vias that were stored for them (as JSON under the
	 * row id in the via history preferences).
	 */
	public ArrayList<Connection> getLastTrips() {
		ArrayList<Connection> result = new ArrayList<Connection>();
		SharedPreferences vias = context.getSharedPreferences(ProfileManager.HISTORY_LIST_VIA_PREFERENCES_NAME, Context.MODE_PRIVATE);
		Cursor c = database.query(LAST_TRIPS, new String[] { "_id", "origin", "destination" }, null, null, null, null, "used DESC");
		try {
			while (c.moveToNext()) {
				Connection con = new Connection(c.getLong(0), odv(c.getString(1)), odv(c.getString(2)));
				String viaJson = vias.getString(String.valueOf(con.getId()), null);
				if (viaJson != null) {
					List<Odv> list = gson.fromJson(viaJson, new TypeToken<ArrayList<Odv>>() {
					}.getType());
					con.setVias(list);
				}
				result.add(con);
			}
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Stores the journey as the one used last; an earlier entry of the same journey keeps its row
	 * but loses its vias.
	 * 
	 * @return the row id
	 */
	public long insertOrUpdateLastTrip(Odv origin, Odv destination) {
		String[] keys = { key(origin), key(destination) };
		long used = next(LAST_TRIPS, "used");
		ContentValues v = new ContentValues();
		v.put("origin", json(origin));
		v.put("destination", json(destination));
		v.put("used", used);
		if (database.update(LAST_TRIPS, v, "origin_key = ? AND destination_key = ?", keys) > 0) {
			long id = rowId(LAST_TRIPS, keys);
			context.getSharedPreferences(ProfileManager.HISTORY_LIST_VIA_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
					.remove(String.valueOf(id)).commit();
			return id;
		}
		v.put("origin_key", keys[0]);
		v.put("destination_key", keys[1]);
		return database.insert(LAST_TRIPS, null, v);
	}

	private long rowId(String table, String[] keys) {
		Cursor c = database.query(table, new String[] { "_id" }, "origin_key = ? AND destination_key = ?", keys, null, null, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	public boolean isLastTrip(Odv origin, Odv destination) {
		return rowId(LAST_TRIPS, new String[] { key(origin), key(destination) }) != -1;
	}

	public void removeLastTrip(Connection connection) {
		database.delete(LAST_TRIPS, "origin_key = ? AND destination_key = ?",
				new String[] { key(connection.getOrigin()), key(connection.getDestination()) });
	}

	/**
	 * Keeps the newest max journeys.
	 */
	public void removeExcessiveLastTrips(int max) {
		database.delete(LAST_TRIPS, "_id NOT IN (SELECT _id FROM " + LAST_TRIPS + " ORDER BY used DESC LIMIT ?)",
				new String[] { String.valueOf(max) });
	}

	public void clearLastTrips() {
		database.delete(LAST_TRIPS, null, null);
	}

	// ---- favourite places

	public ArrayList<FavoriteOdv> getFavoriteOdvs() {
		ArrayList<FavoriteOdv> result = new ArrayList<FavoriteOdv>();
		Cursor c = database.query(FAVORITE_ODVS, new String[] { "odv", "alias" }, null, null, null, null, "position");
		try {
			while (c.moveToNext())
				result.add(new FavoriteOdv(odv(c.getString(0)), c.getString(1)));
		} finally {
			c.close();
		}
		return result;
	}

	public boolean containsFavoriteOdv(Odv odv) {
		Cursor c = database.query(FAVORITE_ODVS, new String[] { "_id" }, "odv_key = ?", new String[] { key(odv) }, null, null, null);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/**
	 * Adds the place at the end of the favourites, or renames it when it is one.
	 */
	public void insertOrUpdateFavoriteOdv(Odv odv, String alias) {
		ContentValues v = new ContentValues();
		v.put("odv", json(odv));
		v.put("alias", alias);
		if (database.update(FAVORITE_ODVS, v, "odv_key = ?", new String[] { key(odv) }) > 0)
			return;
		v.put("odv_key", key(odv));
		v.put("position", next(FAVORITE_ODVS, "position"));
		database.insert(FAVORITE_ODVS, null, v);
	}

	/**
	 * The favourites become exactly these, in this order.
	 */
	public void replaceFavoriteOdvs(ArrayList<FavoriteOdv> odvs) {
		database.beginTransaction();
		try {
			database.delete(FAVORITE_ODVS, null, null);
			for (FavoriteOdv o : odvs)
				insertOrUpdateFavoriteOdv(o, o.getAlias());
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void removeFavoriteOdv(Odv odv) {
		database.delete(FAVORITE_ODVS, "odv_key = ?", new String[] { key(odv) });
	}

	// ---- favourite journeys

	public ArrayList<FavoriteConnection> getFavoriteTrips() {
		ArrayList<FavoriteConnection> result = new ArrayList<FavoriteConnection>();
		Cursor c = database.query(FAVORITE_TRIPS, new String[] { "_id", "origin", "destination", "alias", "pinned" }, null, null, null,
				null, "pinned DESC, position");
		try {
			while (c.moveToNext())
				result.add(new FavoriteConnection(c.getLong(0), odv(c.getString(1)), odv(c.getString(2)), c.getString(3), c.getInt(4) != 0));
		} finally {
			c.close();
		}
		return result;
	}

	public boolean containsFavoriteTrip(Connection connection) {
		return rowId(FAVORITE_TRIPS, new String[] { key(connection.getOrigin()), key(connection.getDestination()) }) != -1;
	}

	/**
	 * Adds the journey at the end of the favourites, or renames it when it is one.
	 */
	public void insertOrUpdateFavoriteTrip(Odv origin, Odv destination, String alias) {
		insertOrUpdateFavoriteTrip(origin, destination, alias, false);
	}

	private void insertOrUpdateFavoriteTrip(Odv origin, Odv destination, String alias, boolean pinned) {
		String[] keys = { key(origin), key(destination) };
		ContentValues v = new ContentValues();
		v.put("origin", json(origin));
		v.put("destination", json(destination));
		v.put("alias", alias);
		v.put("pinned", pinned ? 1 : 0);
		if (database.update(FAVORITE_TRIPS, v, "origin_key = ? AND destination_key = ?", keys) > 0)
			return;
		v.put("origin_key", keys[0]);
		v.put("destination_key", keys[1]);
		v.put("position", next(FAVORITE_TRIPS, "position"));
		database.insert(FAVORITE_TRIPS, null, v);
	}

	/**
	 * The favourite journeys become exactly these, in this order.
	 */
	public void replaceFavoriteTrips(ArrayList<FavoriteConnection> connections) {
		database.beginTransaction();
		try {
			database.delete(FAVORITE_TRIPS, null, null);
			for (FavoriteConnection f : connections)
				insertOrUpdateFavoriteTrip(f.getOrigin(), f.getDestination(), f.getAlias(), f.isPinned());
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void removeFavoriteTrip(Connection connection) {
		database.delete(FAVORITE_TRIPS, "origin_key = ? AND destination_key = ?",
				new String[] { key(connection.getOrigin()), key(connection.getDestination()) });
	}
}
