/*
 * Checks offline map storage through TileManager: downloading zoom levels into the linked "map"
 * cache, recording each completed level as a state preference, deleting levels again, and
 * aborting. Each test shows a progress dialog, passes it to the manager and waits until the dialog
 * is dismissed, which marks the end of the work. A tile linked under "101" shows that deletion
 * leaves tiles that a link still holds.
 */
package com.ixvatro.common.map.tiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Looper;

import com.ixvatro.VVSCyclePlanner.VVSAppConfig;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.LinkedMapTilesCache;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import standin.Main;
import standin.StandInTestRunner;

/**
 * Offline maps as the favourites screen runs them: row 0 of its zoom level list is zoom level 1
 * (CyclePath_PersistentZoomLevels), 10 × 10 tiles of the stand-in's street map.
 */
@RunWith(StandInTestRunner.class)
@Config(application = Application.class)
public class TileManagerTest {

	private ProfileManager profile;
	private LinkedMapTilesCache shared;
	private Activity activity;
	private TileManager manager;

	@Before
	public void setUp() throws Exception {
		Main.startAll();
		AppConfig.init(new VVSAppConfig() {
		});
		Application app = RuntimeEnvironment.getApplication();
		ExternalStorageManager.getInstance().init(app);
		profile = ProfileManager.getInstance(app, false);
		// Both saved flags are removed first, so flags left from an earlier test cannot satisfy or
		// break the checks.
		profile.removeStatePreference("saved_zoomlevel0");
		profile.removeStatePreference("saved_zoomlevel1");
		// The linked cache registered under "map"; a tile written with a link id is kept while
		// that link holds it.
		shared = (LinkedMapTilesCache) ExternalStorageManager.getInstance().registerCache(ExternalStorageManager.createCache("map", true));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = new TileManager(activity, AppConfig.getInstance().Map_Layer1_BaseUrl, "png", null, true, "map");
	}

	private ProgressDialog shownDialog() {
		// The dialog is horizontal with a maximum of 100, so getProgress can be compared to 100
		// once the work is done.
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.show();
		return dialog;
	}

	/**
	 * Keeps running the main looper while waiting, so work posted to the UI thread, such as the
	 * dismissal, gets to run. Fails after 60 seconds if the dialog is still showing.
	 */
	private static void awaitDismissal(ProgressDialog dialog) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (dialog.isShowing() && System.currentTimeMillis() < end) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertFalse("still downloading", dialog.isShowing());
	}

	@Test
	public void aZoomlevelIsStoredAndDeletedWithoutTheTilesOfSavedPaths() throws Exception {
		// a tile that a saved cycle path holds
		shared.writeFile("1/0_0.png", new byte[] { 1 }, "101");

		ProgressDialog download = shownDialog();
		// Row 0 covers only zoom level 1, 10 × 10 tiles, so 1/9_9.png is its last tile and no file
		// of level 2 is fetched.
		manager.downloadMapTilesUntilZoomlevel(0, download);
		awaitDismissal(download);
		assertEquals("true", profile.getStatePreference("saved_zoomlevel0"));
		assertNull(profile.getStatePreference("saved_zoomlevel1"));
		// The bar reaches 100 of 100 once every tile of the row is in.
		assertEquals(100, download.getProgress());
		byte[] tile = shared.loadFile("1/9_9.png");
		assertNotNull(tile);
		// Bytes 1 to 3 of a PNG file's signature read "PNG", which shows a real image was stored.
		assertEquals("PNG", new String(tile, 1, 3, "US-ASCII"));
		assertNull(shared.loadFile("2/0_0.png"));

		ProgressDialog deletion = shownDialog();
		// Row 6 reaches past row 0, so the downloaded level is deleted and its flag removed.
		manager.deleteOfflineMapTilesUntilZoomlevel(6, deletion);
		awaitDismissal(deletion);
		assertNull(profile.getStatePreference("saved_zoomlevel0"));
		assertNull(shared.loadFile("1/9_9.png"));
		// The tile linked to 101 survives with its single byte, so the download did not overwrite
		// it either.
		assertArrayEquals(new byte[] { 1 }, shared.loadFile("1/0_0.png"));
	}

	@Test
	public void anAbortedDownloadMarksNoZoomlevelSaved() throws Exception {
		ProgressDialog download = shownDialog();
		manager.downloadMapTilesUntilZoomlevel(1, download);
		// The download is aborted straight after it starts; neither a saved flag nor the last tile
		// of level 1 may remain.
		manager.abortMapTileDownload();
		awaitDismissal(download);
		assertNull(profile.getStatePreference("saved_zoomlevel0"));
		assertNull(shared.loadFile("1/9_9.png"));
	}
}
