/*
 * Loads the app configuration and the street map configuration for tests. After Main.startAll(),
 * AppConfig is set up with an anonymous VVSAppConfig subclass. A MapConfiguration is then built
 * from the configured layer 1 file and started. A latch released by its load callback makes
 * loadMapConfig block until loading ends, and the test fails after 20 seconds.
 */
package com.ixvatro.common.map;

import static org.junit.Assert.assertTrue;

import com.ixvatro.VVSCyclePlanner.VVSAppConfig;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import standin.Main;

/** The app's configuration and its street map configuration, loaded from the stand-in. */
public final class MapTestSupport {

	private MapTestSupport() {
	}

	public static MapConfiguration loadMapConfig() throws Exception {
		Main.startAll();
		AppConfig.init(new VVSAppConfig() {
		});
		final CountDownLatch loaded = new CountDownLatch(1);
		MapConfiguration config = new MapConfiguration(AppConfig.getInstance().Map_Layer1_ConfigFile, new Runnable() {
			@Override
			public void run() {
				loaded.countDown();
			}
		});
		config.startLoading(RuntimeEnvironment.getApplication());
		assertTrue("map configuration not loaded", loaded.await(20, TimeUnit.SECONDS));
		return config;
	}
}
