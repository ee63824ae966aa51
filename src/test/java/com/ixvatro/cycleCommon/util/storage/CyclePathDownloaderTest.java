/*
 * Runs the app's download queue end to end after Main.startAll. storedPath fetches an official
 * path with NetPathRequest, stores it in the database marked partially stored, and returns the
 * reread row. The tests then enqueue that row and follow the callbacks that Events records. One
 * test pauses after the first progress report and resumes, then checks the database flag, the
 * stored size and files in the tile and image caches. The other cancels after the first tile is
 * written and checks that the tile, the queue entry, the listener state and the stored flag are
 * all undone.
 */
package com.ixvatro.cycleCommon.util.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvatro.VVSCyclePlanner.VVSCyclePlannerApp;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.common.util.storage.LinkedMapTilesCache;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelperTest;
import com.ixvatro.cycleCommon.efa.http.NetPathRequest;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.DownloadState;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Main;
import standin.StandInTestRunner;

/** Saving official paths for offline use through the app's download queue, against the stand-ins. */
@RunWith(StandInTestRunner.class)
@Config(application = CyclePathDownloaderTest.App.class)
public class CyclePathDownloaderTest {

	static {
		// Runs once when the class loads; a checked failure is wrapped because a static
		// initialiser may only throw unchecked exceptions.
		try {
			Main.startAll();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The app without its daily data update, so that only the test stores paths. */
	public static class App extends VVSCyclePlannerApp {
		/**
		 * Left empty so that no background update inserts or changes paths while these tests run.
		 */
		@Override
		protected void initCyclePathsUpdater() {
		}
	}

	/** Records the downloads' events: "started", "progress", "paused", "finished", ... */
	static class Events implements CyclePathDownloader.CyclePathDownloadListener {
		/**
		 * Filled from the downloader's callbacks, possibly on other threads, and drained by await;
		 * the blocking queue lets await wait with a timeout instead of spinning.
		 */
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		/**
		 * Last values from onDownloadProgress; volatile because the callback thread writes them
		 * and the test thread reads them after "finished".
		 */
		volatile long progress, total;

		@Override
		public void onDownloadStarted(CyclePath cp) {
			events.add("started");
		}

		@Override
		public void onDownloadProgress(CyclePath cp, long progress, long total) {
			this.progress = progress;
			this.total = total;
			events.add("progress");
		}

		@Override
		public void onDownloadFinished(CyclePath cp) {
			events.add("finished");
		}

		@Override
		public void onDownloadPaused(CyclePath cp) {
			events.add("paused");
		}

		@Override
		public void onDownloadCancelled(CyclePath cp) {
			events.add("cancelled");
		}

		@Override
		public void onDownloadError(CyclePath cp, int returnCode) {
			// The return code is part of the event string, so an await for "finished" that gets an
			// error fails with the code in its message.
			events.add("error " + returnCode);
		}

		/** Waits for the event, skipping progress. */
		void await(String event) throws InterruptedException {
			String e;
			// Progress events are dropped unless progress itself is awaited, so an await for
			// "finished" skips any number of them; any other event out of order fails the
			// assertEquals below.
			do {
				// Each wait is bounded at 60 seconds; a null poll result fails with the expected
				// event's name.
				e = events.poll(60, TimeUnit.SECONDS);
				assertNotNull("no " + event, e);
			} while (e.equals("progress") && !event.equals("progress"));
			assertEquals(event, e);
		}
	}

	/** A zoom level of the stand-in's grid (README): 81,920 m square from (3474000, 710000). */
	private static MapConfiguration.ZoomlevelConfiguration zoomlevel(int level) {
		MapConfiguration.ZoomlevelConfiguration zoom = new MapConfiguration.ZoomlevelConfiguration();
		zoom.realOffsetX = 3474000;
		zoom.realOffsetY = 710000;
		zoom.realWidth = zoom.realHeight = 81920;
		// Level n has 5 << n tiles per side over the same 81,920 m: level 6 gives 320 tiles of 256
		// m each, and level 1 gives 10 tiles of 8,192 m each.
		zoom.numberOfTilesX = zoom.numberOfTilesY = 5 << level;
		zoom.tilePixelWidth = zoom.tilePixelHeight = 256;
		return zoom;
	}

	/**
	 * Fetches the official path and blocks on CyclePathDBHelperTest.Done until the request ends,
	 * then inserts it, marks it partial and rereads it, so the test holds the database row with
	 * its id.
	 */
	private CyclePath storedPath(App app, String officialId) throws Exception {
		CyclePathDBHelperTest.Done done = new CyclePathDBHelperTest.Done();
		NetPathRequest request = new NetPathRequest(done, officialId);
		request.start();
		done.await();
		CyclePath cp = request.getCyclePath();
		app.getDBHelper().insertJSONCyclePath(cp);
		// as CyclePathSaver does before it enqueues the download
		cp.setLocallyStored(CyclePath.LOCALLY_STORED_PARTIAL);
		app.getDBHelper().insertOrUpdateCyclePath(cp);
		return app.getDBHelper().getCyclePath(cp.getId());
	}

	@Test
	public void pathIsSavedWithItsTilesAndImagesAcrossAPause() throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		CyclePath cp = storedPath(app, "103");
		Events events = new Events();
		app.addDownloadListener(events);

		app.enqueueDownload(cp, true);
		events.await("started");
		// Waiting for a progress report makes sure the download has really begun before it is
		// paused.
		events.await("progress");
		app.pauseDownload(cp, null);
		events.await("paused");
		// A paused download stays in the pending queue but no longer counts as active.
		assertEquals(1, CyclePathDownloader.pendingDownloads());
		assertEquals(0, CyclePathDownloader.getActiveDownloads());
		// addDownloadListener returns the download states keyed by path, so it doubles as the way
		// to read the paused state.
		DownloadState state = app.addDownloadListener(events).get(cp);
		assertTrue(state.isPaused());
		assertTrue(state.progressPercent() < 100);
		// While paused, the row keeps the partial flag that storedPath set.
		assertTrue(app.getDBHelper().getCyclePath(cp.getId()).isPartiallyStoredLocal());

		app.resumeDownload(cp);
		// Resuming fires "started" again, and "finished" must follow with only progress events in
		// between.
		events.await("started");
		events.await("finished");
		// The last progress report equals the total, so the download reported itself complete.
		assertEquals(events.total, events.progress);
		assertEquals(0, CyclePathDownloader.pendingDownloads());
		CyclePath saved = app.getDBHelper().getCyclePath(cp.getId());
		assertTrue(saved.isEntirelyStoredLocal());
		assertTrue(saved.getSizeOnSDCard() > 0);
		// the tile at the path's start, at the closest persistent zoom level, and the thumbnail
		MapConfiguration.ZoomlevelConfiguration zoom = zoomlevel(6);
		// Loads the path's partial trips so that getRoute has the route tilesAlong walks.
		app.getDBHelper().loadPartialTrips(saved);
		List<int[]> tiles = CyclePathDownloader.tilesAlong(saved.getRoute(), zoom);
		assertTrue(tiles.size() > 10);
		// Tile cache keys are "zoom/x_y.png", built from the first tile's two grid indices.
		assertNotNull(ExternalStorageManager.getInstance().getCache(LinkedMapTilesCache.class).loadFile("6/" + tiles.get(0)[0] + "_" + tiles.get(0)[1] + ".png"));
		// The thumbnail is cached under the official id with a .png suffix.
		assertNotNull(app.getImagesCache().loadFile("103.png"));
	}

	@Test
	public void cancelledDownloadLeavesThePathNotStored() throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		CyclePath cp = storedPath(app, "101");
		Events events = new Events();
		app.addDownloadListener(events);
		app.enqueueDownload(cp, true);
		events.await("started");
		events.await("progress");
		// the first file: the street map's tile at the start, at the first persistent zoom level
		app.getDBHelper().loadPartialTrips(cp);
		int[] first = CyclePathDownloader.tilesAlong(cp.getRoute(), zoomlevel(1)).get(0);
		ICache tiles = ExternalStorageManager.getInstance().getCache(LinkedMapTilesCache.class);
		// Checked before cancelling, so the null result after the cancel shows that the tile was
		// deleted, not that it was never written.
		assertNotNull(tiles.loadFile("1/" + first[0] + "_" + first[1] + ".png"));
		assertTrue(app.cancelDownload(cp, null));
		events.await("cancelled");
		assertNull(tiles.loadFile("1/" + first[0] + "_" + first[1] + ".png"));
		assertEquals(0, CyclePathDownloader.pendingDownloads());
		// Unlike a pause, a cancel drops the path's entry from the listener's state map.
		assertFalse(app.addDownloadListener(events).containsKey(cp));
		// The flag set by storedPath goes back to not stored, and no official path counts as saved
		// any more.
		assertEquals(CyclePath.LOCALLY_STORED_NO, app.getDBHelper().getCyclePath(cp.getId()).getLocallyStored());
		assertTrue(app.getDBHelper().getSavedOfficialCyclePathIdsAsList().isEmpty());
	}
}
