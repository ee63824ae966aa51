/*
 * Exercises ProfileManager's history of trips and places and its favourites, with a new manager
 * built on the Robolectric application before each test. The last-trips list is kept newest first
 * and trimmed to 25 entries, and an entry's vias are read back from the history preferences under
 * the trip's row id, which the first test writes itself. Places tagged DONT_SAVE_IN_PROFILE are
 * left out, and a current-position origin is stored without its coordinates.
 */
package com.ixvatro.efa.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.ixvatro.VVSCyclePlanner.VVSAppConfig;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The routing history and favourites, kept by ProfileManager in the profile database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProfileHistoryTest {

	private ProfileManager profile;

	@Before
	public void setUp() {
		AppConfig.init(new VVSAppConfig() {
		});
		profile = new ProfileManager(RuntimeEnvironment.getApplication(), true);
	}

	private static Odv stop(String id, String name) {
		// Shifts x by the id's hash: "1".hashCode() is 49, giving 3513402.
		Odv o = new Odv(3513353 + id.hashCode() % 1000, 750400);
		o.setAsStop(name, id);
		return o;
	}

	@Test
	public void lastTripsNewestFirstWithTheirVias() {
		Odv a = stop("1", "A"), b = stop("2", "B"), c = stop("3", "C");
		profile.updateLastTrip(a, b);
		// Returns the row id that the vias are saved under below.
		long row = profile.updateLastTripWithVias(b, c, Arrays.asList(a));
		// the vias are kept under the row id, as the routing screen does
		profile.getHistoryPreferences().edit().putString(String.valueOf(row), new Gson().toJson(Arrays.asList(a))).commit();
		// Repeating the pair A to B moves it to the front instead of adding another entry, so two
		// trips remain.
		profile.updateLastTrip(a, b);

		ArrayList<Connection> trips = profile.getLastTrips();
		assertEquals(2, trips.size());
		assertEquals("A", trips.get(0).getOrigin().getName());
		// The newest entry has no saved vias, so getVias returns null rather than an empty list.
		assertNull(trips.get(0).getVias());
		assertEquals("C", trips.get(1).getDestination().getName());
		assertEquals("A", trips.get(1).getVias().get(0).getName());
		assertTrue(profile.isLastTrip(trips.get(1)));

		profile.removeLastTrips(trips.get(0));
		assertEquals(1, profile.getLastTrips().size());
		profile.clearHistory();
		assertTrue(profile.getLastTrips().isEmpty());
	}

	@Test
	public void historyIsTrimmedAndCurrentPositionStoredWithoutCoordinates() {
		// 27 inserts against a limit of 25 drop the two oldest, O0 and O1, so O26 comes first and
		// O2 last.
		for (int i = 0; i < 27; i++)
			profile.updateLastTrip(stop("o" + i, "O" + i), stop("d", "D"));
		ArrayList<Connection> trips = profile.getLastTrips();
		assertEquals(25, trips.size());
		assertEquals("O26", trips.get(0).getOrigin().getName());
		assertEquals("O2", trips.get(24).getOrigin().getName());

		Odv here = new Odv(3514349, 750850);
		here.setType(Odv.TYPE_ODV_CURRENT_POSITION);
		here.setName("Aktueller Standort");
		profile.updateLastTrip(here, stop("d", "D"));
		// The stored entry has no valid coordinates, while the Odv passed in keeps its own, so the
		// input is left unchanged.
		assertFalse(profile.getLastTrips().get(0).getOrigin().hasValidCoordinates());
		assertTrue(here.hasValidCoordinates());
	}

	@Test
	public void lastPlacesSkipThoseNotToBeSaved() {
		Odv kept = stop("1", "A");
		Odv secret = stop("2", "B");
		secret.addTag("DONT_SAVE_IN_PROFILE");
		profile.updateLastOdv(kept);
		profile.updateLastOdv(secret);
		// The same place added twice keeps one entry, and the tagged place is skipped, so only
		// kept remains.
		profile.updateLastOdv(kept);
		assertEquals(1, profile.getLastOdvs().size());

		profile.updateFavoriteOdv(kept, "Büro");
		// A copy counts as a favourite, so the check compares contents rather than identity.
		assertTrue(profile.isFavoriteOdv(kept.copy()));
		assertEquals("Büro", profile.getFavoriteOdvs().get(0).getAlias());
	}
}
