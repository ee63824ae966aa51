/*
 * Keeps the journey planner's user profile: a base settings file ("my" preferences), a working
 * copy used for requests ("current" preferences), a file of runtime state values, a via-history
 * file, and a database helper for favourite and recent stops and trips. One shared instance is
 * created through getInstance(context, createDatabase). init() seeds defaults into the base set
 * and copies it into the working copy. The working copy then feeds the request parameter builders.
 * commitCurrentPreferences and resetCurrentPreferences move settings between the two sets,
 * clearing the target first. Every history and favourite call goes to the database helper, which
 * exists only if createDatabase was true or setDbHelper was called.
 */
package com.ixvatro.efa.profile;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Klasse für JourneyPlaner-Profil
 * 
 */
public class ProfileManager {

	/**
	 * Shared instance; only getInstance(context, createDatabase) assigns it.
	 */
	private static ProfileManager instance = null;

	/**
	 * Returns the shared instance if one exists. Otherwise it builds a new instance with no
	 * context and no database that is not stored, so every such call yields a fresh object whose
	 * preference fields and helper are null.
	 */
	public static ProfileManager getInstance() {
		if (instance != null) {
			return instance;
		}
		else {
            return new ProfileManager(null, false);
		}
	}

    /**
     * Builds the database when this call is the one that creates the shared instance.
     */
    public static ProfileManager getInstance(Context context) {
        return getInstance(context, true);
    }

	/**
	 * Only the first call's arguments take effect; later calls return the existing instance
	 * whatever context or flag they pass.
	 */
	public static ProfileManager getInstance(Context context, boolean createDatabase) {
		if (instance == null) {
			instance = new ProfileManager(context, createDatabase);
		}
		return instance;
    }

	/**
	 * Maximale Anzahl an in der Historie gespeicherten Haltestellen
	 */
	private static int MAX_LAST_ODVS = 25;

	/**
	 * Maximale Anzahl an in der Historie gespeicherten Verbindungen
	 */
	private static int MAX_LAST_TRIPS = 25;

	private static int MAX_FAVORITE_ODVS = 10;

	private static int MAX_FAVORITE_TRIPS = 10;

	/**
	 * Preferences Name für alle JP-Preferences, die den aktuellen Grundzustand
	 * der JP-Preferences darstellen (ggf. ohne einmallige Änderungen)
	 */
	public static final String MY_PREFERENCES_NAME = "MyJPSettings";

	/**
	 * Preferences Name für aktuelle JP-Preferences (ggf. mit einmaligen
	 * Änderungen), zu Beginn der Einstellungen gleich den Grundzustands-Settings
	 */
	public static final String CURRENT_PREFERENCES_NAME = "CurrentJPSettings";

	/**
	 * Preferences Name für Laufzeitinformationen, die nicht vom Benutzer
	 * verfügbar sind
	 */
	public static final String CLIENT_STATE_PREFERENCES_NAME = "CompanionStatePreferences";

	/**
	 * Separate preference file for the via history
	 */
	public static final String HISTORY_LIST_VIA_PREFERENCES_NAME = "HistoryViaPreferences";

	/**
	 * Schlüssel für Preference wo der Filter für die Disruptionsmeldungen
	 * gespeichert wird
	 */
	public static final String DISRUPTION_FILTER_PREFERENCE_KEY = "DisruptionFilterPreference";

	/**
	 * Schlüssel für Preference wo der Filter für die Favoritenliste gespeichert
	 * wird
	 */
	public static final String FAVORITE_LIST_PREFERENCE_KEY = "FavoriteListPreference";

	/**
	 * Null unless the constructor ran with createDatabase true or setDbHelper supplied one; every
	 * history and favourite method dereferences it.
	 */
	private ProfileDBHelper dbHelper = null;

	/**
	 * Base settings that survive between searches; null when the instance was built without a
	 * context.
	 */
	private SharedPreferences myPrefs = null;

	/**
	 * Working copy that the parameter builders, isMOTAllowed and getChangedParameters read, so
	 * one-off changes here affect requests without touching the base set.
	 */
	private SharedPreferences currentPrefs;

	/**
	 * Runtime values, stored and read as strings by the state preference methods.
	 */
	private SharedPreferences statePrefs;

	private SharedPreferences historyViaPrefs = null;

	private final Context context;

	public ProfileManager(Context context, boolean createDatabase) {
		this.context = context;
		if (createDatabase) {
			dbHelper = new ProfileDBHelper(context, "profile", 3);
			dbHelper.prepareDatabase();
		}

		if (context != null) {
			myPrefs = context.getSharedPreferences(MY_PREFERENCES_NAME,
					Context.MODE_PRIVATE);
			currentPrefs = context.getSharedPreferences(
					CURRENT_PREFERENCES_NAME, Context.MODE_PRIVATE);
			statePrefs = context.getSharedPreferences(CLIENT_STATE_PREFERENCES_NAME, Context.MODE_PRIVATE);
			historyViaPrefs = context.getSharedPreferences(HISTORY_LIST_VIA_PREFERENCES_NAME, Context.MODE_PRIVATE);
		}

        // Moves the hidden POI category selection from the base settings into the state file and
        // deletes it from the base. resetCurrentPreferences would otherwise copy it into the
        // working set, and the trip builders would then send it as a request parameter. Removing
        // it also makes the move run only once.
        if(myPrefs != null && myPrefs.contains("Map.POICategoriesSelection.HiddenCategories")) {
            String value = myPrefs.getString("Map.POICategoriesSelection.HiddenCategories", "");
            setStatePreference("Map.POICategoriesSelection.HiddenCategories", value);
            myPrefs.edit().remove("Map.POICategoriesSelection.HiddenCategories").commit();
        }
	}

	/**
	 * Fügt Parameter für eine Abfahrtabfrage zu den Parametern hinzu
	 * 
	 * @param params
	 *            Parameter
	 */
	public void addDepartureParameter(HashMap<String, String> params) {

		// Fixed flags are put first, so a stored preference with the same key overrides them.
		params.put("itOptionsActive", "1");
		params.put("ptOptionsActive", "1");
		params.put("imparedOptionsActive", "1");
		params.put("excludedMeans", "checkbox");

		// Every working-set entry becomes a parameter through toString, e.g. an Integer 1 becomes
		// "1" and a Boolean true becomes "true".
		Map<String, Object> map = (Map<String, Object>) currentPrefs.getAll();
		Iterator<String> keys = map.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = map.get(key).toString();

			// Ausnahme:
			// keine fußläufige Suche:
			if (key.equals("useProxFootSearch"))
				continue;

			// Parameter übernehmen:
			params.put(key, value);
		}
	}

	/**
	 * Fügt Parameter für eine ÖPNV-Routenberechnung zu den Parametern hinzu
	 * 
	 * @param params
	 *            Parameter
	 * @param excludedKeys
	 *            zu entfernende Parameter
	 */
	public void addTripParameter(HashMap<String, String> params,
			String[] excludedKeys) {

		// Same fixed flags as for departures; stored preferences with equal keys replace them.
		params.put("itOptionsActive", "1");
		params.put("ptOptionsActive", "1");
		params.put("imparedOptionsActive", "1");
		params.put("excludedMeans", "checkbox");

		// Unlike the departure variant, useProxFootSearch is passed through here as well.
		Map<String, Object> map = (Map<String, Object>) currentPrefs.getAll();
		Iterator<String> keys = map.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = map.get(key).toString();

			// Parameter übernehmen:
			params.put(key, value);
		}

		// Removal runs after copying, so it can drop both stored keys and the fixed flags; e.g.
		// {"excludedMeans"} removes the "checkbox" flag too.
		if (excludedKeys != null) {
			// angeforderte Parameter entfernen, falls gesetzt:
			for (String key : excludedKeys) {
				params.remove(key);
			}
		}
	}

	/**
	 * Löscht die Suchhistorie, aber keine Favoriten und keine Preferences
	 */
	public void clearHistory() {
		// Clears both stop history and trip history in the database; favourites stay.
		dbHelper.clearLastOdvs();
		dbHelper.clearLastTrips();
	}

	/**
	 * Setzt die "MyPreferences" für die Grundeinstellungen
	 */
	public void commitCurrentPreferences() {
		// Makes the working copy the new base. The base is cleared first, so keys missing from the
		// working copy are lost from the base.
		copyPreferences(currentPrefs, myPrefs, false);
	}

	/**
	 * Kopiert alle Preferences aus der Quelle in das Ziel
	 * 
	 * @param source Quelle
	 * @param target Ziel
	 * @param keep Bereits vorhandene Settings behalten
	 */
	protected void copyPreferences(SharedPreferences source,
			SharedPreferences target, boolean keep) {
		// Löschen, falls keep nicht gesetzt ist:
		if (!keep) {
			// The clear is committed before any copy, so the copied values are not wiped by it.
			target.edit().clear().commit();
		}

		// Einstellungen kopieren:
		Map<String, Object> map = (Map<String, Object>) source.getAll();
		Iterator<String> keys = map.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = map.get(key);
			// Only Boolean, Integer and String values are copied; Long and Float values, which
			// setMyPreference can write, are not carried into the target.
			if (value instanceof Boolean) {
				// Each entry is committed on its own, so a failure partway leaves the target
				// partly filled.
				target.edit().putBoolean(key, (Boolean) value).commit();
			} else if (value instanceof Integer) {
				target.edit().putInt(key, (Integer) value).commit();
			} else if (value instanceof String) {
				target.edit().putString(key, value.toString()).commit();
			}
		}
	}

	/**
	 * Aktuell gesetzten Key für aktives EFA-System liefern
	 * 
	 * @return Key
	 */
	public String getActiveEfaKey() {
		String key = null;
		// Any failure while reading the global value leaves key null and falls through to the
		// default below.
		try {
			key = (String) GlobalDataManager.getInstance().getGlobalValue(
					"Efa.ActiveSystem.Key");
		} catch (Exception e) {

		}
		// Falls back to "Efa1" when no key is stored or the stored key names no configured system.
		if (key == null
				|| !AppConfig.getInstance().EfaConfigs.containsKey(key)) {
			key = "Efa1";
		}
		return key;
	}

	/**
	 * Gibt das aktuelle aktive Efa aus der Konfiguration zurück
	 * 
	 * @return EfaConfig
	 */
	public AppConfig.EfaConfig getActiveEfa() {
		String key = getActiveEfaKey();
		// The key is always one checked above or "Efa1"; if "Efa1" itself is not configured, the
		// lookup yields null.
		return AppConfig.getInstance().EfaConfigs.get(key);
	}

	/**
	 * Collects only working-set entries that differ from their defaults, compared as strings. Keys
	 * not listed below are ignored. E.g. changeSpeed "fast" is kept and "normal" is dropped; with
	 * a default walk time of 20, trITMOTvalue100 "30" is kept and "20" is dropped.
	 */
	public HashMap<String, String> getChangedParameters() {
		HashMap<String, String> changedParameters = new HashMap<String, String>();
		Map<String, Object> map = (Map<String, Object>) currentPrefs.getAll();
		Iterator<String> keys = map.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = map.get(key).toString();
			// For every exclMOT_ key, any value other than "0" counts as an excluded mode.
			if (key.startsWith("exclMOT_")) {
				// verbotene Verkehrsmittel
				if (!value.equals("0")) {
					changedParameters.put(key, value);
				}
			} else if (key.equals("changeSpeed")) {
				if (!value.equals("normal")) {
					// Wechselgeschwindigkeit
					changedParameters.put(key, value);
				}
			} else if (key.equals("trITMOTvalue100")) {
				if (!value.equals("" + AppConfig.getInstance().Settings_DefaultMaxWalkTime)) {
					// maximale Fußwegzeit
					changedParameters.put(key, value);
				}
			} else if (key.equals("trITMOTvalue101")) {
				if (!value.equals("" + AppConfig.getInstance().Settings_DefaultMaxCycleTime)) {
					// maximale Fahrradzeit
					changedParameters.put(key, value);
				}
			} else if (key.equals("routeType")) {
				if (!value.equals(AppConfig.getInstance().Settings_DefaultRouteType)) {
					// Verbindungsoptimierung
					changedParameters.put(key, value);
				}
			} else if (key.equals("lineRestriction")) {
				if (!value.equals(""+AppConfig.getInstance().Settings_DefaultLineRestriction)) {
					// Linienrestriktion
					changedParameters.put(key, value);
				}
			} else if (key.equals("bikeTakeAlong")) {
				if (!value.equals("0")) {
					// Fahrrad mitnehmen
					changedParameters.put(key, value);
				}
			} else if (key.equals("cycleType")) {
				if (!value.equals(""+AppConfig.getInstance().Settings_DefaultCycleType)) {
					// Fahrradtyp
					changedParameters.put(key, value);
				}
			} else if (key.equals("noSolidStairs")) {
				if (!value.equals("0")) {
					// keine festen Treppen
					changedParameters.put(key, value);
				}
			} else if (key.equals("noEscalators")) {
				if (!value.equals("0")) {
					// keine Rolltreppen
					changedParameters.put(key, value);
				}
			} else if (key.equals("noElevators")) {
				if (!value.equals("0")) {
					// keine Aufzüge
					changedParameters.put(key, value);
				}
			} else if (key.equals("wheelchair")) {
				if (!value.equals("0")) {
					// Rollstuhlbedarf
					changedParameters.put(key, value);
				}
            } else if (key.equals("useRealtime")) {
                // The boolean default is turned into "1" or "0" before comparing with the stored
                // text.
                if (!value.equals(AppConfig.getInstance().Settings_DefaultUseRealtime ? "1" : "0")) {
                    changedParameters.put(key, value);
                }
            }
		}

		return changedParameters;
	}

	/**
	 * Builds a readable summary: the label, then the changed settings in a fixed order, joined by
	 * ", ". It reads the parameters of the shared instance from getInstance() rather than this
	 * one, and uses this instance's context for strings. Returns "" when nothing differs.
	 */
	public String getChangedSettingsText() {
		String changed = "";
		HashMap<String, String> parameter = ProfileManager.getInstance()
				.getChangedParameters();
		if (parameter.size() > 0) {
			changed = context.getString(R.string.changed_settings_label) + " ";
			ArrayList<String> disabledMots = new ArrayList<String>();
			// Checks mode ids 0 to 198. disabledMots holds labels already added, so several ids
			// that share a translated label appear only once.
			for (int i = 0; i < 199; i++) {
				String mot = I18n.get("Settings_exclMOT_" + i);
				if (parameter.containsKey("exclMOT_" + i)
						&& !disabledMots.contains(mot)) {
					changed += mot + ", ";
					disabledMots.add(mot);
				}
			}
			if (parameter.containsKey("wheelchair")) {
				changed += context
						.getString(R.string.restriction_need_wheelchair_access)
						+ ", ";
			}
			if (parameter.containsKey("noSolidStairs")) {
				changed += context.getString(R.string.restriction_no_solid_stairs) + ", ";
			}
			if (parameter.containsKey("noEscalators")) {
				changed += context.getString(R.string.restriction_no_escalators) + ", ";
			}
			if (parameter.containsKey("noElevators")) {
				changed += context.getString(R.string.restriction_no_elevators) + ", ";
			}
			if (parameter.containsKey("cycleType")) {
				String cycleType = parameter.get("cycleType");
				// Cycle types other than 100, 101 and 102 add nothing to the text.
				if (cycleType.equals("100")) {
					changed += context.getString(R.string.cycle_type_100) + ", ";
				}
				else if (cycleType.equals("101")) {
					changed += context.getString(R.string.cycle_type_101) + ", ";
				}
				else if (cycleType.equals("102")) {
					changed += context.getString(R.string.cycle_type_102) + ", ";
				}
			}
			if (parameter.containsKey("bikeTakeAlong")) {
				changed += context.getString(R.string.bike_take_along) + ", ";
			}
			if (parameter.containsKey("lineRestriction")) {
				String lineRestriction = parameter.get("lineRestriction");
				// Only restriction values 400, 401 and 403 produce text; others are skipped.
				if (lineRestriction.equals("400")) {
					changed += context.getString(R.string.all_lines) + ", ";
				}
				else if (lineRestriction.equals("401")) {
					changed += context.getString(R.string.all_lines_without_ice) + ", ";
				}
				else if (lineRestriction.equals("403")) {
					changed += context.getString(R.string.local_traffic_only) + ", ";
				}
			}
			if (parameter.containsKey("routeType")) {
				String routeType = parameter.get("routeType");
				// Unknown route types are skipped without adding text.
				if (routeType.equals("LEASTTIME")) {
					changed += context.getString(R.string.least_time) + ", ";
				}
				else if (routeType.equals("LEASTINTERCHANGE")) {
					changed += context.getString(R.string.least_interchange) + ", ";
				}
				else if (routeType.equals("LEASTWALKING")) {
					changed += context.getString(R.string.least_walking) + ", ";
				}
				else if (routeType.equals("LEASTCOST")) {
					changed += context.getString(R.string.least_cost) + ", ";
				}
			}
			if (parameter.containsKey("trITMOTvalue101")) {
				String value = parameter.get("trITMOTvalue101");
				// The raw stored value follows the title, e.g. "<title> 30".
				changed += context.getString(R.string.cycle_time_title) + " " + value + ", ";
			}
			if (parameter.containsKey("trITMOTvalue100")) {
				String value = parameter.get("trITMOTvalue100");
				changed += context.getString(R.string.walk_time_title) + " " + value + ", ";
			}
			if (parameter.containsKey("changeSpeed")) {
				// The title is appended before the value is checked, so an unrecognised speed
				// leaves the title with no value after it.
				changed += context.getString(R.string.walk_speed_title) + " ";
				String value = parameter.get("changeSpeed");
				if (value.equals("slow")) {
					changed += context.getString(R.string.slow) + ", ";
				} else if (value.equals("normal")) {
					changed += context.getString(R.string.normal) + ", ";
				} else if (value.equals("fast")) {
					changed += context.getString(R.string.fast) + ", ";
				}
			}
            if (parameter.containsKey("useRealtime")) {
                // "1" means realtime on; any other value is reported as without realtime.
                if(parameter.get("useRealtime").equals("1"))
                    changed += I18n.get("ChangedSettings.WithRealtime") + ", ";
                else
                    changed += I18n.get("ChangedSettings.WithoutRealtime") + ", ";
            }
			// Removes the trailing separator, e.g. "<label> Bus, Tram, " becomes "<label> Bus,
			// Tram".
			if (changed.length() > 0 && changed.endsWith(", ")) {
				changed = changed.substring(0, changed.length() - 2);
			}
		}
		return changed;
	}

	public ProfileDBHelper getDbHelper() {
		return dbHelper;
	}

	/**
	 * Liefert die Parameter für eine Abfahrtabfrage als Parameterstring
	 */
	public String getDepartureParameterString() {
		// Builds a query-string fragment of the fixed flags plus every working-set entry, with
		// values not URL-encoded. It keeps useProxFootSearch, unlike addDepartureParameter. The
		// result always ends with "&", e.g. "...excludedMeans=checkbox&routeType=LEASTTIME&".
		String params = "";

		params += "itOptionsActive=1&";
		params += "ptOptionsActive=1&";
		params += "imparedOptionsActive=1&";
		params += "excludedMeans=checkbox&";

		Map<String, Object> map = (Map<String, Object>) currentPrefs.getAll();
		Iterator<String> keys = map.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = map.get(key).toString();

			params += key + "=" + value + "&";
		}

		return params;
	}

	public ArrayList<FavoriteOdv> getFavoriteOdvs() {
		return dbHelper.getFavoriteOdvs();
	}

	public ArrayList<FavoriteConnection> getFavoriteTrips() {
		return dbHelper.getFavoriteTrips();
	}

	/**
	 * Same file that the state preference getters and setters use.
	 */
	public SharedPreferences getInternalPrefs() {
		return statePrefs;
	}

	public ArrayList<Odv> getLastOdvs() {
		return dbHelper.getLastOdvs();
	}

	public ArrayList<Connection> getLastTrips() {
		return dbHelper.getLastTrips();
	}

	public String getMobileCommunityID() {
		return statePrefs.getString("MobileCommunityUserID", null);
	}

	/**
	 * @return gespeicherte Berechtigungen oder -1, falls keine gültigen gesetzt sind
	 */
	public int getMobileCommunityPermits() {
		// parseInt throws NumberFormatException for a missing (null) value as well as for
		// non-numeric text, so both cases return -1.
		String permits = getStatePreference("MobileCommunityPermits");
		int result = -1;
		try {
			result = Integer.parseInt(permits);
		} catch (NumberFormatException e) {

		}
		return result;
	}

	public SharedPreferences getMyPreferences() {
		return myPrefs;
	}

    public SharedPreferences getHistoryPreferences() {
        return historyViaPrefs;
    }

	public SharedPreferences getPrefs() {
		return currentPrefs;
	}

	public String getStatePreference(String key) {
		return getStatePreference(key, null);
	}

	public String getStatePreference(String key, String defaultValue) {
		return statePrefs.getString(key, defaultValue);
	}

	/**
	 * Liefert die Parameter für eine ÖPNV-Routenberechnung als Parameterstring
	 */
	public String getTripParameterString() {
		// Produces the same text as getDepartureParameterString: fixed flags, then all working-set
		// entries, ending with "&".
		String params = "";

		params += "itOptionsActive=1&";
		params += "ptOptionsActive=1&";
		params += "imparedOptionsActive=1&";
		params += "excludedMeans=checkbox&";

		Map<String, Object> map = (Map<String, Object>) currentPrefs.getAll();
		Iterator<String> keys = map.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = map.get(key).toString();

			params += key + "=" + value + "&";
		}

		return params;
	}

	public boolean hasStatePreference(String key) {
		return statePrefs.contains(key);
	}

	/**
	 * Writes defaults only for keys that are still missing, so choices already stored in the base
	 * set survive. The closing reset then overwrites the working copy, which discards any one-off
	 * changes. It needs the preference files, so the instance must have been built with a context.
	 */
	public void init() {
		// read default-excluded for MOTs from AppConfig
		String definedMot = AppConfig.getInstance().Mot_DefaultExcluded;
		if (definedMot != null) {
			// Splits the list on commas without trimming, e.g. "5,7" stores exclMOT_5 and
			// exclMOT_7 as 1 in the base set.
			String[] tiles = definedMot.split(",");
			for (int i = 0; i < tiles.length; i++) {
				String key = "exclMOT_" + tiles[i];
				if (!myPrefs.contains(key)) {
					myPrefs.edit().putInt(key,  1).commit();
				}
			}
		}
		// set max walking time from AppConfig
		{
			String key = "trITMOTvalue100";
			// A negative configured walk time means no default is written.
			if (!myPrefs.contains(key) && AppConfig.getInstance().Settings_DefaultMaxWalkTime >= 0) {
				myPrefs.edit().putInt(key, AppConfig.getInstance().Settings_DefaultMaxWalkTime).commit();
			}
		}

		
		// Stored as the string "true", since state values are read as strings.
		if (!statePrefs.contains("AppCache.Enabled")) {
			statePrefs.edit().putString("AppCache.Enabled", "true").commit();
		}

		// set proximity foot search default from AppConfig
		{
			String key = "useProxFootSearch";
			if (!myPrefs.contains(key)) {
				myPrefs.edit().putBoolean(key,  AppConfig.getInstance().Settings_DefaultUseProxFootSearch).commit();
			}
		}
		
		// Kopiere My nach Current:
		resetCurrentPreferences();
	}

	public boolean isFavoriteOdv(Odv loc) {
		return dbHelper.containsFavoriteOdv(loc);
	}

	public boolean isFavoriteTrip(Connection conn) {
		return dbHelper.containsFavoriteTrip(conn);
	}

	public boolean isLastTrip(Connection conn) {
		// History is matched by origin and destination only.
		return dbHelper.isLastTrip(conn.getOrigin(), conn.getDestination());
	}

	public boolean isMOTAllowed(int mot) {
		String key = "exclMOT_" + mot;
		// Only a stored 1 in the working set counts as excluded; a missing key or any other number
		// allows the mode.
		boolean isExcluded = (currentPrefs.getInt(key, 0) == 1);
		return !isExcluded;
	}

	public void removeFavoriteOdv(Odv fav) {
		dbHelper.removeFavoriteOdv(fav);
	}

	public void removeFavoriteTrips(Connection conn) {
		dbHelper.removeFavoriteTrip(conn);
	}

	public void removeLastOdv(Odv fav) {
		dbHelper.removeLastOdv(fav);
	}

	public void removeLastTrips(Connection conn) {
		dbHelper.removeLastTrip(conn);
	}

	public void removeMobileCommunityID() {
		statePrefs.edit().remove("MobileCommunityUserID").commit();
	}

	public void removeStatePreference(String key) {
		statePrefs.edit().remove(key).commit();
	}

	/**
	 * Setzt die aktuellen Preferences für eine neue Suche auf die Grundlage der
	 * "MyPreferences" zurück
	 */
	public void resetCurrentPreferences() {
		// Clears the working copy and then copies the base into it, discarding one-off changes
		// before a new search.
		copyPreferences(myPrefs, currentPrefs, false);
	}

	/**
	 * Setzt den aktuell gewünschten Key für EFA-System in den Settings
	 * 
	 * @param key
	 */
	public void setActiveEfaKey(String key) {
		// Stored globally and read back by getActiveEfaKey, which ignores keys that are not
		// configured.
		GlobalDataManager.getInstance().saveGlobalValue("Efa.ActiveSystem.Key",
				key);
	}

	public void setDbHelper(ProfileDBHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	public void setMobileCommunityID(String id) {
		statePrefs.edit().putString("MobileCommunityUserID", id).commit();
	}

    public void setMobileCommunityPermits(int permits) {
        String permitsStr = getStatePreference("MobileCommunityPermits");
        // Writes only when the stored text differs from the new number, which avoids a redundant
        // commit.
        if(permitsStr == null || !permitsStr.equals(String.valueOf(permits)))
            setStatePreference("MobileCommunityPermits", String.valueOf(permits));
        else if(permitsStr.equals(String.valueOf(permits))) {
            // do nothing
        }
    }

	/**
	 * Returns the commit result; values of any other type write nothing and return false.
	 */
	public boolean setMyPreference(String key, Object value) {
		boolean result = false;
		if (value instanceof Boolean) {
			result = myPrefs.edit().putBoolean(key, (Boolean) value).commit();
		} else if (value instanceof String) {
			result = myPrefs.edit().putString(key, (String) value).commit();
		} else if (value instanceof Integer) {
			result = myPrefs.edit().putInt(key, (Integer) value).commit();
		} else if (value instanceof Long) {
			result = myPrefs.edit().putLong(key, (Long) value).commit();
		} else if (value instanceof Float) {
			result = myPrefs.edit().putFloat(key, (Float) value).commit();
		}

		return result;
	}

	public void setStatePreference(String key, String value) {
		// A null key is rejected before any editor is opened.
		if (key == null) {
			throw new IllegalStateException(
					"A null key will corrupt the preference file!");
		}
		statePrefs.edit().putString(key, value).commit();
	}

	public void updateFavoriteOdv(Odv odvLocation, String alias) {
		// Stops tagged DONT_SAVE_IN_PROFILE are never stored as favourites.
		if (!odvLocation.getTags().contains("DONT_SAVE_IN_PROFILE")) {
			dbHelper.insertOrUpdateFavoriteOdv(odvLocation, alias);
		}
	}

	public void updateFavoriteOdvs(ArrayList<FavoriteOdv> odvLocations) {
		dbHelper.replaceFavoriteOdvs(odvLocations);
	}

	public void updateFavoriteTrip(Odv depart, Odv dest, String alias) {
		dbHelper.insertOrUpdateFavoriteTrip(depart, dest, alias);
	}

	public void updateFavoriteTrips(ArrayList<FavoriteConnection> trips) {
		dbHelper.replaceFavoriteTrips(trips);
	}

	public void updateLastOdv(Odv odvLocation) {
		if (!odvLocation.getTags().contains("DONT_SAVE_IN_PROFILE")) {
			dbHelper.insertOrUpdateLastOdv(odvLocation);
			// Trims the stop history to MAX_LAST_ODVS (25) after each insert.
			dbHelper.removeExcessiveLastOdvs(MAX_LAST_ODVS);
		}
	}

	public void updateLastTrip(Odv depart, Odv dest) {
		if (depart == null) {
			// With no departure given, a copy of the global current stop is used.
			depart = GlobalDataManager.getInstance().getCurrentOdv().copy();
		}
		if (depart.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			// Works on a copy so the caller's object keeps its coordinates.
			depart = depart.copy();
			depart.setCoords(0.0, 0.0);
		}
		// Trip history is trimmed to MAX_LAST_TRIPS (25) after each insert.
		dbHelper.insertOrUpdateLastTrip(depart, dest);
		dbHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);
	}

	/**
	 * Update last Trip in the history
	 * 
	 * @param depart
	 * @param dest
	 * @param vias
	 * @return id of the inserted row
	 */
	public long updateLastTripWithVias(Odv depart, Odv dest, List<Odv> vias) {
		if (depart == null) {
			// A null departure is replaced by a copy of the global current stop, as in
			// updateLastTrip.
			depart = GlobalDataManager.getInstance().getCurrentOdv().copy();
		}
		if (depart.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			depart = depart.copy();
			// remove coordinates from current position, as the position
			// changes all the time
			depart.setCoords(0.0, 0.0);
		}
		// The row id from the insert is returned after the history is trimmed to 25 entries.
		long rowId = dbHelper.insertOrUpdateLastTrip(depart, dest);

		dbHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);
		return rowId;
	}

	/**
	 * Stores a favourite trip. Unlike updateFavoriteTrip, it strips the coordinates of a
	 * current-position departure. depart must not be null.
	 */
	public void updateMyTrip(Odv depart, Odv dest, String alias) {
		// for current position as departure, store a copy without
		// coordinates
		if (depart.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			depart = depart.copy();
			depart.setCoords(0.0, 0.0);
		}
		dbHelper.insertOrUpdateFavoriteTrip(depart, dest, alias);
	}

}
