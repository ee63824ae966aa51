/*
 * Exercises the caches that ExternalStorageManager registers: a plain cache, a cache whose files
 * carry link ids, and writes while external storage is marked absent. All tests share the manager
 * singleton, so init runs before each test and switchOn restores the present state after each one.
 */
package com.ixvatro.common.util.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import android.app.Application;

import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The file caches on the app's external storage. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheTest {

	private final ExternalStorageManager storage = ExternalStorageManager.getInstance();

	@Before
	public void init() {
		storage.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void switchOn() {
		storage.setExternalStoragePresent(true);
	}

	@Test
	public void plainCacheWritesLoadsSizesAndClears() throws Exception {
		ICache cache = storage.registerCache(ExternalStorageManager.createCache("map", false));
		// Registering a second cache with the same name returns the instance registered first.
		assertSame(cache, storage.registerCache(ExternalStorageManager.createCache("map", false)));
		cache.writeFile("3_4_5.png", new byte[] { 1, 2, 3 });
		cache.writeFile("3_5_5.png", new byte[] { 4, 5 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, cache.loadFile("3_4_5.png"));
		// The size is the sum of the file lengths: 3 + 2 = 5 bytes.
		assertEquals(5, cache.size());
		assertEquals(0, storage.size(true));
		cache.clear();
		assertNull(cache.loadFile("3_4_5.png"));
		assertEquals(0, cache.size());
	}

	@Test
	public void linkedCacheKeepsAFileWhileALinkHoldsIt() throws Exception {
		LinkedMapTilesCache cache = (LinkedMapTilesCache) storage.registerCache(ExternalStorageManager.createCache("map", true));
		cache.writeFile("tile", new byte[] { 7 }, "12");
		// Writing the same file again under a second id adds a link rather than a second file.
		cache.writeFile("tile", new byte[] { 7 }, "13");
		cache.writeFile("other", new byte[] { 8 }, "12");
		// "other" had only link 12 and goes; "tile" is still held by 13 and stays.
		cache.removeAllFiles("12");
		assertNull(cache.loadFile("other"));
		assertArrayEquals(new byte[] { 7 }, cache.loadFile("tile"));
		// the links survive a new instance
		LinkedMapTilesCache again = new LinkedMapTilesCache();
		again.removeAllFiles("13");
		assertNull(again.loadFile("tile"));
		// The registered cache is still the first one, not the instance built by hand.
		assertSame(cache, storage.getCache(LinkedMapTilesCache.class));
	}

	@Test
	public void switchedOffStorageKeepsNothingAndTellsListeners() throws Exception {
		final List<Boolean> states = new ArrayList<Boolean>();
		ExternalStorageManager.ExternalStorageStateListener listener = new ExternalStorageManager.ExternalStorageStateListener() {
			@Override
			public void onExternalStorageStatePresent(boolean present) {
				states.add(present);
			}
		};
		storage.addExternalStorageStateListener(listener);
		storage.setExternalStoragePresent(false);
		MapTilesCache cache = new MapTilesCache("sat");
		// With storage absent the write keeps nothing, so loading gives null.
		cache.writeFile("x", new byte[] { 1 });
		assertNull(cache.loadFile("x"));
		storage.removeExternalStorageStateListener(listener);
		storage.setExternalStoragePresent(true);
		// The switch-off's false follows an earlier true. The final switch-on adds nothing because
		// the listener was removed before it.
		assertEquals("[true, false]", states.toString());
	}
}
