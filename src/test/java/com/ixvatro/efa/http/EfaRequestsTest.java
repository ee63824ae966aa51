/*
 * Runs the app's EFA requests after Main.startAll and AppConfig.init, and checks their parsed
 * results. Listener adapts both the HTTP and the live-update callbacks: a response or an abort
 * counts down one latch, and live content is collected in a list. tripWithVia plans a trip over a
 * via within a session, and that trip's session id, request id and result index feed the
 * elevation-profile request in a follow-up test. The last test checks how an unknown session and
 * an unparsable body are reported through onAborted.
 */
package com.ixvatro.efa.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvatro.VVSCyclePlanner.VVSAppConfig;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.elevation.ElevationRequestResponseHandler;
import com.ixvatro.efa.http.elevation.ElevationResponseCreator;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.http.trip.TripRequestCommandElevationProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import standin.Main;
import standin.StandInTestRunner;

/** The EFA requests of the app's configuration against the stand-in EFA. */
@RunWith(StandInTestRunner.class)
@Config(application = Application.class)
public class EfaRequestsTest {

	@Before
	public void setUp() throws Exception {
		Main.startAll();
		// The empty anonymous subclass gives AppConfig.init an instance of the app's
		// configuration.
		AppConfig.init(new VVSAppConfig() {
		});
	}

	/** Waits for the end of a request and keeps what was handed on live. */
	static class Listener implements IHttpListener, LiveUpdateListener {
		/**
		 * Counted down once by either ending callback, so await returns after a response or an
		 * abort alike, and aborted tells which one happened.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Live content can be added from the request's side while the test reads it, hence the
		 * copy-on-write list.
		 */
		final List<Object> live = new CopyOnWriteArrayList<Object>();
		volatile HttpRequest request;
		volatile boolean aborted;

		@Override
		public void onResponseReceived(HttpRequest request) {
			this.request = request;
			done.countDown();
		}

		/**
		 * Intermediate content updates are ignored; only the end of the request matters here.
		 */
		@Override
		public void onContentUpdate(HttpRequest request) {
		}

		@Override
		public void onAborted(HttpRequest request) {
			this.request = request;
			aborted = true;
			done.countDown();
		}

		@Override
		public void onContentUpdate(Object source, Object content) {
			live.add(content);
		}

		Listener await() throws InterruptedException {
			// Fails after 20 seconds without an answer, and returns this so that calls can chain.
			assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
			return this;
		}
	}

	@Test
	public void stopFinderFindsTwoPlaces() throws Exception {
		Listener l = new Listener();
		StopFinderRequest request = new StopFinderRequest("Böblingen", l);
		request.setLiveListener(l);
		request.start();
		l.await();
		ArrayList<Odv> matches = request.getPossibleMatches();
		// Two matches came back, with as many live updates as matches.
		assertEquals(2, matches.size());
		assertEquals(2, l.live.size());
		// The order of the two matches is not assumed; the stop is picked by its type.
		Odv stop = matches.get(0).getType().equals(Odv.TYPE_ODV_STOP) ? matches.get(0) : matches.get(1);
		assertEquals("Bahnhof", stop.getName());
		assertEquals("Böblingen", stop.getPlaceName());
		assertEquals("5002201", stop.getID());
		// Coordinates are doubles, so they are compared within 0.5.
		assertEquals(3500663, stop.getCoordX(), 0.5);
		assertEquals("NBWT", stop.getMapName());
	}

	@Test
	public void stopFinderWithoutHit() throws Exception {
		Listener l = new Listener();
		StopFinderRequest request = new StopFinderRequest("Xylophonweg", l);
		request.start();
		l.await();
		assertTrue(!l.aborted);
		// No hit ends as a normal response with an empty list, not as an abort.
		assertTrue(request.getPossibleMatches().isEmpty());
	}

	private static Odv stop(String id, String name) {
		Odv o = new Odv();
		o.setAsStop(name, id);
		return o;
	}

	private Trip tripWithVia(long departure) throws Exception {
		Listener l = new Listener();
		TripRequest request = new TripRequest(stop("5006118", "Hauptbahnhof"), stop("5001100", "Bahnhof"), l);
		request.addVia(new Odv(3515868, 748480), 107, 5);
		// A session is required so that follow-up commands can reuse the result's session id.
		request.setRequiresEFASession(true);
		request.setCalcTime(departure, false);
		request.getAdditionalParameters().put("mobileAppViaMacro", "1");
		request.setLiveListener(l);
		request.start();
		l.await();
		assertTrue(!l.aborted);
		assertEquals(1, request.getTrips().size());
		// The trip handed to the live listener equals the one the request returns.
		assertEquals(request.getTrips().get(0), l.live.get(0));
		return request.getTrips().get(0);
	}

	@Test
	public void tripOverAViaKeepsTheSessionForFollowUps() throws Exception {
		long departure = DateTimeHelper.getStamp("20240502", "0915");
		Trip trip = tripWithVia(departure);
		// The via splits the route into two partial trips, with the via at index 1.
		assertEquals(2, trip.getPartialTripCount());
		assertEquals("[1]", trip.getViaIndices().toString());
		assertTrue(trip.isCycleTrip());
		assertEquals(departure, trip.getPlannedDepartureStamp());
		// The arrival lies more than five minutes (5 * 60000 ms) after the departure.
		assertTrue(trip.getPlannedArrivalStamp() > departure + 5 * 60000);
		assertTrue(trip.getOrigin().getName().contains("Hauptbahnhof"));
		assertTrue(trip.estimateRouteLength() > 9000);
		assertNotNull(trip.getSessionId());
		assertEquals(1, trip.getResultIndex());
	}

	@Test
	public void elevationProfileOfATripIsReadAndSavedAlike() throws Exception {
		Trip trip = tripWithVia(-1);
		Listener l = new Listener();
		TripRequestCommandElevationProfile request = new TripRequestCommandElevationProfile(trip.getSessionId(), trip.getRequestId(),
				trip.getResultIndex());
		// Only the first value, 500, is checked later, as the pixel width and in the image name's
		// 500x400 suffix.
		request.setSize(500, 400, 345, 42);
		request.setListener(l);
		request.start();
		l.await();
		assertTrue(!l.aborted);
		ElevationData data = request.getElevationData();
		assertEquals(500, data.getPixelWidth());
		// The profile's length matches the route estimate within 50.
		assertEquals(trip.estimateRouteLength(), data.getLength(), 50);
		assertTrue(data.getMaxHeightMeters() > data.getMinHeightMeters());
		assertTrue(data.getElevationUrl().endsWith("_500x400.png"));

		ElevationData saved = new ElevationData();
		// The profile is written as XML by ElevationResponseCreator and parsed back with
		// ElevationRequestResponseHandler, so the fetched and the saved profile must agree field
		// by field.
		String xml = new ElevationResponseCreator(data).toXml().toString();
		assertTrue(HttpRequest.parseXmlResponse(xml.getBytes("UTF-8"), new ElevationRequestResponseHandler(saved)));
		assertEquals(data.getTotalUpwardMeters(), saved.getTotalUpwardMeters(), 0);
		assertEquals(data.getElevationUrl(), saved.getElevationUrl());
		assertEquals(data.getDdYAxisImage(), saved.getDdYAxisImage());
	}

	@Test
	public void unknownSessionAndUnreadableAnswerAreReported() throws Exception {
		Listener l = new Listener();
		TripRequestCommandElevationProfile request = new TripRequestCommandElevationProfile("nosuchsession", "0", 1);
		request.setListener(l);
		request.start();
		l.await();
		assertTrue(l.aborted);
		// An unknown session ends in onAborted, with 404 as the request's return code.
		assertEquals(404, l.request.getReturnCode());

		Listener bad = new Listener();
		TripRequest trip = new TripRequest(bad);
		// Pointing a trip request at a PNG image makes the XML parse fail, which is reported as
		// PARSE_ERROR with no trips.
		trip.start("http://efa.transit.example/bike/elevation/any_20x20.png");
		bad.await();
		assertTrue(bad.aborted);
		assertEquals(HttpRequest.PARSE_ERROR, bad.request.getReturnCode());
		assertTrue(trip.getTrips().isEmpty());
	}
}
