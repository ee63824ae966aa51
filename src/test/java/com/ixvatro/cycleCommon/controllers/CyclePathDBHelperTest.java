/*
 * Checks CyclePathDBHelper against a fetched official path and against paths built in the test.
 * The first test fetches a path's elevation and then the path, using Done listeners that block
 * until each request ends. It stores the path, reads every part back, then stores it again to see
 * the old row replaced. The second test fills the lists with two official paths and one own path.
 * It then follows a rename, stored-state changes and removal through CyclePathRemover, including
 * the linked map tiles each path holds.
 */
package com.ixvatro.cycleCommon.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import com.ixvatro.VVSCyclePlanner.VVSAppConfig;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.LinkedMapTilesCache;
import com.ixvatro.cycleCommon.efa.http.NetPathRequest;
import com.ixvatro.cycleCommon.model.CycleFriendlyInn;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.util.storage.CyclePathRemover;
import com.ixvatro.efa.http.elevation.ElevationRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import standin.Main;
import standin.StandInTestRunner;

/** The cycle paths database: official paths as the data server gives them, and the lists. */
@RunWith(StandInTestRunner.class)
@Config(application = Application.class)
public class CyclePathDBHelperTest {

	private CyclePathDBHelper db;

	@Before
	public void setUp() throws Exception {
		// Main.startAll() and AppConfig.init run before the helper is built. Storage is
		// initialised for the tile cache that the removal checks use.
		Main.startAll();
		AppConfig.init(new VVSAppConfig() {
		});
		db = new CyclePathDBHelper(RuntimeEnvironment.getApplication());
		ExternalStorageManager.getInstance().init(RuntimeEnvironment.getApplication());
	}

	/** Waits for a request's end. */
	public static class Done implements IHttpListener {
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Volatile so a value written in the abort callback is seen by the thread that calls
		 * await.
		 */
		volatile boolean aborted;

		@Override
		public void onResponseReceived(HttpRequest request) {
			done.countDown();
		}

		/**
		 * Partial content is ignored; only the end of the request matters here.
		 */
		@Override
		public void onContentUpdate(HttpRequest request) {
		}

		@Override
		public void onAborted(HttpRequest request) {
			aborted = true;
			done.countDown();
		}

		/**
		 * Fails with "no answer" after 20 seconds with neither callback, and with "aborted" if the
		 * request ended by abort.
		 */
		public void await() throws InterruptedException {
			assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
			assertFalse("aborted", aborted);
		}
	}

	@Test
	public void officialPathIsStoredWithElevationListsAndLegsAndReplacedUnderANewRow() throws Exception {
		// as VVSCyclePathsUpdater fetches a path: its elevation, then the path
		Done elevationDone = new Done(), pathDone = new Done();
		ElevationRequest elevation = new ElevationRequest(elevationDone, "101");
		elevation.start();
		// The elevation must be in before the path is requested, so both results can be joined on
		// cp.
		elevationDone.await();
		NetPathRequest request = new NetPathRequest(pathDone, "101");
		request.start();
		pathDone.await();
		CyclePath cp = request.getCyclePath();
		cp.setElevationData(elevation.getElevationData());
		// Returns the new row id and also sets it on cp, as the next assert shows.
		long first = db.insertJSONCyclePath(cp);
		assertEquals(first, cp.getId());

		CyclePath stored = db.getCyclePathWithOfficialID(101);
		assertEquals(first, stored.getId());
		assertTrue(stored.isOfficialCyclePath());
		assertEquals("Neckartal-Radweg: Stuttgart - Esslingen", stored.getTitle());
		// The length is stored as text with one decimal place, such as "12.4".
		assertTrue(stored.getLength(), stored.getLength().matches("\\d+\\.\\d"));
		assertEquals(Arrays.asList("Stuttgart", "Esslingen am Neckar"),
				Arrays.asList(stored.getRegions().get(0).getName(), stored.getRegions().get(1).getName()));
		assertEquals("101_1.png", stored.getImages().get(0).getFile());
		assertEquals("http://efa.transit.example/bike/images/101_1.png", stored.getImages().get(0).getUrl());
		assertEquals(2, stored.getSights().size());
		// CycleFriendlyInn.isCycleFriendlyInn tells an entry of the inn list from a sight.
		assertTrue(CycleFriendlyInn.isCycleFriendlyInn(stored.getCycleFriendlyInns().get(0)));
		assertFalse(CycleFriendlyInn.isCycleFriendlyInn(stored.getSights().get(0)));
		assertEquals(1, stored.getNotes().size());
		assertEquals(2, stored.getDescriptions().size());
		assertEquals("http://www.transit.example/neckartal", stored.getLinks().get(0).getUrl());
		assertTrue(stored.getElevationData().getMaxHeightMeters() > 0);
		// The elevation survives storage unchanged, to the exact double.
		assertEquals(elevation.getElevationData().getMaxHeightMeters(), stored.getElevationData().getMaxHeightMeters(), 0);

		// Legs are not read with the path; loadPartialTrips fills them in on request.
		assertFalse(stored.isPartialTripsLoaded());
		db.loadPartialTrips(stored);
		assertEquals(3, stored.getPartialTripCount());
		assertEquals("Hauptbahnhof", stored.getOrigin().getName());
		assertEquals("Esslingen am Neckar", stored.getDestination().getPlaceName());
		assertTrue(stored.getRoute().size() > 10);
		// A route point read back matches the fetched one exactly.
		assertEquals(cp.getRoute().get(5).x, stored.getRoute().get(5).x, 0);

		// Storing the same official path again gives a new row id and drops the old row, leaving
		// one row for official id 101.
		long second = db.insertJSONCyclePath(request.getCyclePath());
		assertNotEquals(first, second);
		assertNull(db.getCyclePath(first));
		Cursor official = db.getOfficialCyclePaths("title");
		assertEquals(1, official.getCount());
		official.moveToFirst();
		assertEquals(101, official.getLong(official.getColumnIndex("official_id")));
		official.close();
	}

	/**
	 * Inserts a minimal official path with only a title, an official id and a length, and returns
	 * its row id.
	 */
	private long official(long officialId, String title) {
		CyclePath cp = new CyclePath(title, "");
		cp.setType(CyclePath.TYPE_OFFICIAL_CYCLE_PATH);
		cp.setOfficialID(officialId);
		cp.setLength("12.4");
		return db.insertJSONCyclePath(cp);
	}

	/**
	 * Reads the title column of every row. moveToNext from the cursor's start position visits the
	 * first row first, and the cursor is closed before returning.
	 */
	private static List<String> titles(Cursor c) {
		List<String> titles = new ArrayList<String>();
		while (c.moveToNext()) {
			titles.add(c.getString(c.getColumnIndex("title")));
		}
		c.close();
		return titles;
	}

	@Test
	public void listsShowOfficialSavedAndOwnPathsAndFollowRenameAndRemoval() throws Exception {
		// Inserted out of title order, so the lists below show their own order, not the insertion
		// order.
		official(2, "Neckartal");
		official(1, "Albtrauf");
		CyclePath neckar = db.getCyclePathWithOfficialID(2);
		// Marks Neckartal as entirely stored with a size of 3000000.
		db.updateStoredState(neckar, CyclePath.LOCALLY_STORED_ENTIRELY, false, 3000000);
		CyclePath own = new CyclePath("Stuttgart - Esslingen");
		own.setType(CyclePath.TYPE_CALCULATED);
		own.setLocallyStored(CyclePath.LOCALLY_STORED_PARTIAL);
		own.setSaveLater(true);
		long ownId = db.insertOrUpdateCyclePath(own);
		assertEquals(ownId, own.getId());

		assertEquals(Arrays.asList("Albtrauf", "Neckartal"), titles(db.getCyclePaths(CyclePathDBHelper.LIST_OFFICIAL, null, false)));
		// The filter "neck" matches "Neckartal" regardless of case.
		assertEquals(Arrays.asList("Neckartal"), titles(db.getCyclePaths(CyclePathDBHelper.LIST_OFFICIAL, "neck", false)));
		assertEquals(Arrays.asList("Neckartal"), titles(db.getCyclePaths(CyclePathDBHelper.LIST_SAVED_OFFICIAL, null, false)));
		assertEquals(Arrays.asList("Stuttgart - Esslingen"), titles(db.getCyclePaths(CyclePathDBHelper.LIST_OWN, null, false)));
		// Saved official paths are listed by official id, as strings.
		assertEquals(Arrays.asList("2"), db.getSavedOfficialCyclePathIdsAsList());
		assertEquals(2, db.getSavedCyclePathsAsList().size());
		TwoReturnValues<Integer, Long> stored = db.numberOfStoredCyclePahtsAndSize();
		assertEquals(2, stored.firstValue.intValue());
		// Only Neckartal carries a size, so the sum is 3000000 even though two paths count as
		// stored.
		assertEquals(3000000L, stored.secondValue.longValue());

		own.setTitle("Zur Arbeit");
		// An update keeps the row id and changes the title in place; saveLater is still set
		// afterwards.
		assertEquals(ownId, db.insertOrUpdateCyclePath(own));
		assertEquals(Arrays.asList("Zur Arbeit"), titles(db.getCyclePaths(CyclePathDBHelper.LIST_OWN, null, false)));
		assertTrue(db.getCyclePath(ownId).isSaveLater());

		// Every saved path becomes partially stored, Neckartal included.
		db.updateAllSavedCyclepathsToPartialStoredState();
		assertTrue(db.getCyclePathWithOfficialID(2).isPartiallyStoredLocal());

		// removal: the official path stays, not stored, the route goes, and so do their tiles
		LinkedMapTilesCache tiles = (LinkedMapTilesCache) ExternalStorageManager.getInstance()
				.registerCache(ExternalStorageManager.createCache("map", true));
		// Tile 1_2 is linked to Neckartal only; tile 1_3 is linked to both Neckartal and the own
		// path.
		tiles.writeFile("6/1_2.png", new byte[] { 1 }, String.valueOf(neckar.getId()));
		tiles.writeFile("6/1_3.png", new byte[] { 2 }, String.valueOf(neckar.getId()));
		tiles.writeFile("6/1_3.png", new byte[] { 2 }, String.valueOf(ownId));
		CyclePathRemover remover = new CyclePathRemover(db, null, RuntimeEnvironment.getApplication());
		assertTrue(remover.execute(db.getCyclePath(neckar.getId())).get(20, TimeUnit.SECONDS));
		// Runs what the remover queued on the main looper before the tiles are checked.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertNull(tiles.loadFile("6/1_2.png"));
		// 1_3 is still held by the own path's link.
		assertArrayEquals(new byte[] { 2 }, tiles.loadFile("6/1_3.png"));
		remover = new CyclePathRemover(db, null, RuntimeEnvironment.getApplication());
		assertTrue(remover.execute(db.getCyclePath(ownId)).get(20, TimeUnit.SECONDS));
		// With its last link gone, 1_3 is deleted.
		assertNull(tiles.loadFile("6/1_3.png"));
		// The official path stays in the official list but is no longer saved. The own path's row
		// is gone, and no path counts as stored.
		assertEquals(Arrays.asList("Albtrauf", "Neckartal"), titles(db.getCyclePaths(CyclePathDBHelper.LIST_OFFICIAL, null, false)));
		assertTrue(titles(db.getCyclePaths(CyclePathDBHelper.LIST_SAVED_OFFICIAL, null, false)).isEmpty());
		assertNull(db.getCyclePath(ownId));
		assertEquals(0, db.numberOfStoredCyclePahtsAndSize().firstValue.intValue());
	}
}
