package com.ixvatro.cycleCommon.controllers.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.StandInTestRunner;

/**
 * The routing tab's trip requests (VVS configuration, app started): which batches of the pool run
 * for the trip type chosen on the panel, and what the settings put into each request.
 */
@RunWith(StandInTestRunner.class)
public class TripRequestPoolSequentialTest {

	private final List<TripRequest> sent = new CopyOnWriteArrayList<TripRequest>();
	private final CountDownLatch done = new CountDownLatch(1);
	private volatile List<Trip> trips;

	@Before
	public void setUp() throws Exception {
		standin.Main.startAll();
		freshProfile();
	}

	/** The profile outlives the app between tests: its choices are dropped, as on a fresh install. */
	static void freshProfile() {
		ProfileManager profile = ProfileManager.getInstance();
		profile.getMyPreferences().edit().clear().commit();
		profile.removeStatePreference("cyclePathType");
		profile.removeStatePreference("TripRequestPool.ExcludedBatch");
		profile.init();
	}

	private static Odv stop(String id, String name, double x, double y) {
		Odv odv = new Odv(x, y);
		odv.setType(Odv.TYPE_ODV_STOP);
		odv.setID(id);
		odv.setName(name);
		return odv;
	}

	/**
	 * Runs one calculation from Stuttgart Hauptbahnhof to Esslingen Bahnhof (over Bad Cannstatt, 5
	 * minutes there, bike taken on public transport from there, when via is set) and keeps the
	 * requests that went out.
	 */
	private List<String> calculate(boolean via, String originMot) throws Exception {
		TripRequestPoolSequential pool = new TripRequestPoolSequential(new ITripRequestListener() {
			@Override
			public void onTripCalculationStarted() {
			}

			@Override
			public void onRequestStarted(long departureTime, Odv origin, Odv destination) {
			}

			@Override
			public void onNewTripsCalculated(List<Trip> calculatedTrips) {
				trips = new ArrayList<Trip>(calculatedTrips);
				done.countDown();
			}

			@Override
			public void onError(String error) {
				done.countDown();
			}
		});
		final IHttpStateListener own = (IHttpStateListener) pool.listener;
		pool.listener = new IHttpStateListener() {
			@Override
			public void onResponseReceived(HttpRequest request) {
				sent.add((TripRequest) request);
				own.onResponseReceived(request);
			}

			@Override
			public void onContentUpdate(HttpRequest request) {
			}

			@Override
			public void onAborted(HttpRequest request) {
				sent.add((TripRequest) request);
				own.onAborted(request);
			}

			@Override
			public void onRetry(HttpRequest request, int retry, int totalRetries) {
			}
		};
		pool.addStop(stop("5006118", "Hauptbahnhof", 3513353, 750400), Integer.parseInt(originMot), 0);
		if (via)
			pool.addStop(stop("5006907", "Bad Cannstatt", 3515868, 748480), 102, 5 * 60 * 1000L);
		pool.addStop(stop("5001100", "Bahnhof", 3522434, 755430), -1, 0);
		pool.request(new HashMap<String, String>(Collections.singletonMap("MOT_ORIGIN", originMot)));
		assertTrue("no answer", done.await(30, TimeUnit.SECONDS));
		assertNotNull("calculation failed", trips);
		List<String> urls = new ArrayList<String>();
		for (TripRequest request : sent)
			urls.add(request.getTag() + " " + request.generateUrl());
		return urls;
	}

	private static void setTripType(String excludedBatch) {
		if (excludedBatch == null)
			ProfileManager.getInstance().removeStatePreference("TripRequestPool.ExcludedBatch");
		else
			ProfileManager.getInstance().setStatePreference("TripRequestPool.ExcludedBatch", excludedBatch);
	}

	/**
	 * On a fresh install (nothing chosen yet) and with both trip types on, the public-transport and
	 * the cycle-path-type batch run; "0" (cycle only) leaves out public transport, "1" (public
	 * transport only) the cycle path; "2" (a route over vias) runs the via batch alone, labelled with
	 * the cycle path type. The type of this run is not kept for the next one.
	 */
	@Test
	public void tripTypeSelectsTheBatches() throws Exception {
		String[][] cases = { { null, "PUBLIC_TRANSPORT", "EPIC_ROUTE" }, { "", "PUBLIC_TRANSPORT", "EPIC_ROUTE" }, { "0", "EPIC_ROUTE" },
				{ "1", "PUBLIC_TRANSPORT" }, { "2", "EPIC_ROUTE" } };
		for (String[] c : cases) {
			setTripType(c[0]);
			TripRequestPoolSequentialTest run = new TripRequestPoolSequentialTest();
			List<String> urls = run.calculate(false, "107");
			assertEquals("type " + c[0], c.length - 1, urls.size());
			for (int i = 1; i < c.length; i++)
				assertTrue(urls.get(i - 1), urls.get(i - 1).startsWith(c[i] + " "));
			if ("2".equals(c[0]))
				assertTrue(urls.get(0), urls.get(0).contains("mobileAppViaMacro=1"));
			assertEquals(c.length - 1, run.trips.size());
			assertEquals("", ProfileManager.getInstance().getStatePreference("TripRequestPool.ExcludedBatch"));
		}
	}

	/**
	 * The individual route sends the cycle options of the settings over its own defaults; the
	 * public-transport request sends the excluded means of transport and leaves the cycle options
	 * out; a via goes out with its leg's means of transport and its stay in minutes; a bike taken
	 * on public transport from the origin reaches the via batch.
	 */
	@Test
	public void settingsReachTheTripParameters() throws Exception {
		ProfileManager.getInstance().setStatePreference("cyclePathType", "CUSTOM_ROUTE");
		ProfileManager.getInstance().getPrefs().edit().putString("cycleSpeed", "10").putString("elevFac", "100")
				.putBoolean("preferAsphaltTracks", true).putInt("exclMOT_0", 1).commit();
		setTripType("");

		List<String> urls = calculate(true, "107");

		String pt = urls.get(0);
		String custom = urls.get(1);
		assertTrue(pt, pt.startsWith("PUBLIC_TRANSPORT ") && pt.contains("&exclMOT_0=1&"));
		assertFalse(pt, pt.contains("cycleSpeed"));
		assertTrue(custom, custom.startsWith("CUSTOM_ROUTE ") && custom.contains("mobileAppIndividualMacro=1"));
		assertTrue(custom, custom.contains("&cycleSpeed=10&") && custom.contains("&elevFac=100&") && custom.contains("&preferAsphaltTracks=1&"));
		assertTrue(custom, custom.contains("&mot_via1=102&dwellTime_via1=5&"));

		setTripType("2");
		String via = new TripRequestPoolSequentialTest().calculate(true, "102").get(0);
		assertTrue(via, via.contains("mot_origin=102") && via.contains("&dwellTime_via1=5&"));
	}
}
