/*
 * Checks the zoom level grid that MapConfiguration reads, and that a failed load leaves the
 * configuration able to start again. Both tests first load the configured map through
 * MapTestSupport. The second test then starts a load from an address that yields no configuration
 * and polls hasStartedLoading until it drops back.
 */
package com.ixvatro.common.map.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.map.MapTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInTestRunner;

/** The map configuration as the app loads it from the configured URL. */
@RunWith(StandInTestRunner.class)
@Config(application = Application.class)
public class MapConfigurationTest {

	@Test
	public void readsTheGridOfEveryZoomlevel() throws Exception {
		MapConfiguration config = MapTestSupport.loadMapConfig();
		assertEquals(8, config.getNumberOfZoomlevels());
		MapConfiguration.ZoomlevelConfiguration z3 = config.getZoomlevel(3);
		assertEquals(3474000, z3.realOffsetX, 0);
		assertEquals(710000, z3.realOffsetY, 0);
		assertEquals(40, z3.numberOfTilesX);
		// Zoom level 3 spans 40 × 2048 = 81920 m from its offset, so its far edge lies at 3555920,
		// 791920.
		assertEquals(2048, z3.getRealTileWidth(), 0);
		assertEquals(0.125, z3.getPixelToWorldFactorX(), 1e-9);
		// Zoom levels are numbered 0 to 7, so 8 is past the end and gives null.
		assertNull(config.getZoomlevel(8));

		// high-density screens draw the tiles twice as large
		config.setTileScaleFactor(2);
		assertEquals(512, z3.tilePixelWidth);
		// The factor follows the tile's pixel width over its width in metres: 512 / 2048 = 0.25,
		// twice the unscaled 0.125.
		assertEquals(0.25, z3.getPixelToWorldFactorY(), 1e-9);
	}

	@Test
	public void aFailedLoadCanBeStartedAgain() throws Exception {
		// The result is discarded, but the call still runs Main.startAll() and AppConfig.init
		// before the second configuration is built by hand.
		MapTestSupport.loadMapConfig();
		final boolean[] loaded = { false };
		MapConfiguration config = new MapConfiguration("http://map.transit.example/maps/Region/none.js", new Runnable() {
			@Override
			public void run() {
				loaded[0] = true;
			}
		});
		config.startLoading(RuntimeEnvironment.getApplication());
		assertTrue(config.hasStartedLoading());
		// HttpRequest.CONNECTION_TIMEOUT is added to a millisecond clock, so the wait lasts at
		// most one connection timeout.
		long end = System.currentTimeMillis() + HttpRequest.CONNECTION_TIMEOUT;
		while (config.hasStartedLoading() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// The flag falling back to false is what lets the load be started again. The callback
		// never ran and no zoom level was read.
		assertFalse(config.hasStartedLoading());
		assertFalse(loaded[0]);
		assertEquals(0, config.getNumberOfZoomlevels());
	}
}
