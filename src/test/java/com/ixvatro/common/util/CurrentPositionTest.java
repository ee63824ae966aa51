/*
 * Feeds a GPS fix through Robolectric's LocationManager shadow and checks that GlobalDataManager
 * reports it to a CurrentOdvListener in map coordinates. It also checks that a search with no fix
 * ends after the given time with onUpdatesStopped. The listener records each call as text in
 * heard, so both the count and the order of calls can be compared.
 */
package com.ixvatro.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ixvatro.VVSCyclePlanner.VVSAppConfig;
import com.ixvatro.efa.basic.Odv;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The device's position as the current Odv, in the app's map system. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CurrentPositionTest {

	private final List<String> heard = new ArrayList<String>();
	private final GlobalDataManager.CurrentOdvListener listener = new GlobalDataManager.CurrentOdvListener() {
		@Override
		public void onNewCurrentOdv(Odv odv) {
			// Coordinates are rounded to whole units before joining, so the checks compare
			// integers.
			heard.add(Math.round(odv.getCoordX()) + "," + Math.round(odv.getCoordY()));
		}

		@Override
		public void onUpdatesStopped() {
			heard.add("stopped");
		}
	};
	private LocationManager locationManager;

	@Before
	public void setUp() {
		AppConfig.init(new VVSAppConfig() {
		});
		Application app = RuntimeEnvironment.getApplication();
		GlobalDataManager.getInstance().setContext(app);
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled in the shadow so the simulated fix below can be delivered
		// through it.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void fixBecomesTheCurrentPositionInMapCoordinates() {
		// 60000 ms is far more time than this test lets pass, so the time limit plays no part
		// here.
		GlobalDataManager.getInstance().startLocationListeners(listener, 60000);
		assertTrue(GlobalDataManager.getInstance().isLocationServiceActive());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.7838);
		fix.setLongitude(9.1817);
		shadowOf(locationManager).simulateLocation(fix);
		// Runs the tasks queued on the main looper so the simulated fix reaches the listener
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, heard.size());
		String[] xy = heard.get(0).split(",");
		// The same point in the map system as the first case of CoordinateTransformerTest, within
		// 10 units.
		assertEquals(3513353, Integer.parseInt(xy[0]), 10);
		assertEquals(750400, Integer.parseInt(xy[1]), 10);
		assertTrue(GlobalDataManager.getInstance().getCurrentOdv().hasValidCoordinates());
		GlobalDataManager.getInstance().removeLocationListener(listener);
		// With its only listener removed, the location service stops.
		assertTrue(!GlobalDataManager.getInstance().isLocationServiceActive());
	}

	@Test
	public void searchWithoutFixStopsAfterItsTime() {
		GlobalDataManager.getInstance().startLocationListeners(listener, 30000);
		// 31 s of looper time passes the 30000 ms limit, so the stop is announced once, with no
		// position heard before it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals("[stopped]", heard.toString());
		assertTrue(!GlobalDataManager.getInstance().isLocationServiceActive());
	}
}
