/*
 * Drives the official cycle paths tab of the whole app under Robolectric, with the TabHosting
 * shadows, against the servers that standin.Main.startAll starts once per class. Each test builds
 * a RunningApp and loads the paths. It then works the list, the map tab, the details page or the
 * update notice, and waits with await for work done off the test thread. serve writes altered
 * copies of the three path files into a temporary folder and points standin.cyclepaths.dir at it;
 * after every test, end clears that property and calls RunningApp.endProcess.
 */
package com.ixvatro.cycleCommon.template;

import static com.ixvatro.cycleCommon.template.RunningApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.VVSCyclePlanner.VVSTabbedCyclePathsActivity;
import com.ixvatro.VVSCyclePlanner.VVSTabbedMyPlaceActivity;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.LinkedMapTilesCache;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.controllers.CyclePathsUpdater;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.efa.profile.ProfileManager;

import host.TabHosting;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInTestRunner;

/**
 * The tab of the official cycle paths (BfR), from the app's start against the stand-ins: the daily
 * update of the paths, their list, the details page and the errors the update reports.
 */
@RunWith(StandInTestRunner.class)
@Config(shadows = { TabHosting.PlatformTabHost.class, TabHosting.PlatformTabSpec.class, TabHosting.PlatformTabActivity.class,
		TabHosting.HostedLocalActivityManager.class })
public class CyclePathsTabTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startStandIns() throws Exception {
		standin.Main.startAll();
		RunningApp.endProcess();
	}

	@After
	public void end() throws Exception {
		// The property is cleared before the process ends, so no later test reads this test's
		// altered files.
		shippedPaths();
		RunningApp.endProcess();
	}

	private static void shippedPaths() {
		System.clearProperty("standin.cyclepaths.dir");
	}

	/**
	 * Path files for the data server: the shipped ones, each changed by replacing text.
	 */
	private void serve(String... idFromTo) throws Exception {
		// idFromTo holds triples of path id, text to find and its replacement. For example, the
		// triple 103, old requiredAppVersion text, new text alters only 103.json, while 101.json
		// and 102.json are copied as shipped. replace changes every occurrence, and text that is
		// not found leaves the file unchanged.
		File dir = folder.newFolder();
		for (String id : new String[] { "101", "102", "103" }) {
			String json = new String(Files.readAllBytes(Paths.get("stubs/servers/resources/standin/cyclepaths", id + ".json")),
					StandardCharsets.UTF_8);
			// Steps by three. A length that is not a multiple of three makes idFromTo[i + 1] or
			// idFromTo[i + 2] run past the end.
			for (int i = 0; i < idFromTo.length; i += 3) {
				if (idFromTo[i].equals(id))
					json = json.replace(idFromTo[i + 1], idFromTo[i + 2]);
			}
			Files.write(new File(dir, id + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
		}
		System.setProperty("standin.cyclepaths.dir", dir.getPath());
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.cyclepaths_list_item_title)).getText().toString();
	}

	@Test
	public void onMobileDataThePathsLoadWhenConfirmedAndTheListShowsFindsAndMapsThem() {
		// layout lays the returned list out so that getChildAt returns row views.
		RunningApp run = new RunningApp();
		final ListView list = RunningApp.layout(run.loadOfficialPaths());

		View first = list.getChildAt(0);
		assertEquals("Neckartal-Radweg: Stuttgart - Esslingen", title(first));
		assertEquals("18.0 km", ((TextView) first.findViewById(R.id.cyclepaths_list_item_length)).getText().toString());
		final ImageView thumbnail = (ImageView) first.findViewById(R.id.cyclepaths_list_item_thumbnail);
		// The thumbnail arrives off the test thread, so the test waits until the drawable is a
		// bitmap 96 pixels wide.
		await("thumbnail", () -> thumbnail.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 96);

		VVSTabbedCyclePathsActivity bfr = (VVSTabbedCyclePathsActivity) run.main.getCurrentActivity();
		bfr.searchBox.setText("rems");
		// The search box filters the adapter at once, but the list has to be laid out again before
		// its first child shows the remaining row.
		assertEquals(1, list.getAdapter().getCount());
		RunningApp.layout(list);
		assertEquals("Remstal-Auftakt: Bad Cannstatt - Waiblingen", title(list.getChildAt(0)));

		// The started map activity reaches the tab host through deliverStartedActivities before
		// the tab is checked. The map holds this same list activity, whose selected path is the
		// tapped one, 103.
		RunningApp.tapRow(list, 0);
		run.host.deliverStartedActivities();
		assertEquals("aroundMe", run.main.getTabHost().getCurrentTabTag());
		assertEquals(1, run.main.mapState);
		VVSTabbedMyPlaceActivity map = (VVSTabbedMyPlaceActivity) run.main.getCurrentActivity();
		assertSame(bfr, map.tabbedCyclePathsActivity);
		assertEquals(103, bfr.getSelectedCyclePath().getOfficialID());
	}

	/**
	 * Saved paths that change are saved again, each of them (under their new rows, to be fetched
	 * when the user resumes), the tiles of their old rows go; a removed path leaves the list.
	 */
	@Test
	public void changesetsUpdateSavedPathsAndSaveEachAgainAndRemoveOthers() throws Exception {
		RunningApp run = new RunningApp();
		run.loadOfficialPaths();
		CyclePathDBHelper db = run.app.getDBHelper();
		CyclePath neckar = db.getCyclePathWithOfficialID(101);
		// Paths 101 and 102 are marked as stored entirely, and a tile is linked to 101's row id,
		// so the update has saved paths to save again and a tile to drop.
		db.updateStoredState(neckar, CyclePath.LOCALLY_STORED_ENTIRELY, false, 1000);
		db.updateStoredState(db.getCyclePathWithOfficialID(102), CyclePath.LOCALLY_STORED_ENTIRELY, false, 1000);
		LinkedMapTilesCache tiles = (LinkedMapTilesCache) ExternalStorageManager.getInstance().getCache(LinkedMapTilesCache.class);
		tiles.writeFile("6/1_2.png", new byte[] { 1 }, String.valueOf(neckar.getId()));

		// Every file gets version 4, above each shipped version. 101 also gets a new title, and
		// 103 is marked removed.
		serve("101", "\"version\": 1", "\"version\": 4", "101", "Neckartal-Radweg", "Neckarradweg",
				"102", "\"version\": 2", "\"version\": 4",
				"103", "\"version\": 3", "\"version\": 4, \"removed\": true");
		run.nextDay();
		// The update waits at STATE_POTENTIAL_CONFLICTS. Tapping the notice on the BfR tab moves
		// it on to STATE_DONE.
		run.awaitUpdateState(CyclePathsUpdater.STATE_POTENTIAL_CONFLICTS);
		run.tab("routing");
		Activity bfr = run.tab("BfR");
		TextView notice = ((CyclepathsListBaseActivity) bfr).updateStatusView;
		assertEquals(bfr.getString(R.string.cycle_paths_update_conflicts), notice.getText().toString());
		notice.performClick();
		run.awaitUpdateState(CyclePathsUpdater.STATE_DONE);

		final ListView list = (ListView) bfr.findViewById(R.id.list);
		await("two paths", () -> list.getAdapter().getCount() == 2);
		RunningApp.layout(list);
		assertEquals("Neckarradweg: Stuttgart - Esslingen", title(list.getChildAt(0)));
		assertNull(db.getCyclePathWithOfficialID(103));
		// These are official ids, declared final so the lambda can use them. Each path is waited
		// for until it is saved again, then checked to be partially stored and queued for
		// download. For 101 this is under a new row id, and its old tile is gone.
		for (final long id : new long[] { 101, 102 }) {
			await("path " + id + " saved again", () -> db.getCyclePathWithOfficialID(id).isSaveLater());
			CyclePath saved = db.getCyclePathWithOfficialID(id);
			assertEquals(CyclePath.LOCALLY_STORED_PARTIAL, saved.getLocallyStored());
			assertTrue(run.app.addDownloadListener(null).containsKey(saved));
		}
		assertTrue(neckar.getId() != db.getCyclePathWithOfficialID(101).getId());
		assertNull(tiles.loadFile("6/1_2.png"));
	}

	/**
	 * Where a map configuration changed, the map asks to fetch the saved paths' tiles again.
	 */
	@Test
	public void aPathOnTheMapAfterAMapConfigChangedPromptsToFetchSavedPathsAgain() {
		RunningApp run = new RunningApp();
		ListView list = run.loadOfficialPaths();
		CyclePathDBHelper db = run.app.getDBHelper();
		db.updateStoredState(db.getCyclePathWithOfficialID(102), CyclePath.LOCALLY_STORED_ENTIRELY, false, 1000);
		// The map configuration must have loaded before the stored state is overwritten and
		// mapConfigLoaded is called again, so the map sees a changed configuration.
		await("map configuration", () -> CycleCommonApp.getMapConfig("map").getNumberOfZoomlevels() > 0);
		ProfileManager.getInstance().setStatePreference("MapConfig.map", "0:0,0,1,1,1,1;");
		run.app.mapConfigLoaded("map", CycleCommonApp.getMapConfig("map"));

		RunningApp.tapRow(list, 0);
		run.host.deliverStartedActivities();
		assertEquals("aroundMe", run.main.getTabHost().getCurrentTabTag());
		// The prompt is the latest dialog after the map opens. Its negative button is expected to
		// queue path 102 again, partially stored, once no changed configuration remains.
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await("configs done", () -> run.app.getChangedMapConfigs().isEmpty());
		final CyclePath saved = db.getCyclePathWithOfficialID(102);
		await("path queued again", () -> run.app.addDownloadListener(null).containsKey(saved));
		assertEquals(CyclePath.LOCALLY_STORED_PARTIAL, db.getCyclePathWithOfficialID(102).getLocallyStored());
	}

	/**
	 * Where the app's configuration has a details page, a path shows it first, with its elevation
	 * data; back leads to the list.
	 */
	@Test
	public void detailsPageShowsThePathWithItsElevation() {
		RunningApp run = new RunningApp();
		ListView list = run.loadOfficialPaths();
		// The flag is set after the list loads and before the tap, so this tap opens the details
		// page inside the BfR tab instead of the map.
		AppConfig.getInstance().CyclePathsActivity_HasDetailsPage = true;
		RunningApp.tapRow(list, 0);
		VVSTabbedCyclePathsActivity bfr = (VVSTabbedCyclePathsActivity) run.main.getCurrentActivity();
		View page = bfr.findViewById(R.id.cycle_path_details_container);
		assertNotNull(page);
		CyclePath path = bfr.getSelectedCyclePath();
		assertTrue(path.getElevationData().getMaxHeightMeters() > path.getElevationData().getMinHeightMeters());
		RunningApp.text(page, "18.0 km");
		// The maximum height is cut to whole metres, so 312.7 would have to appear as 312 m.
		RunningApp.text(page, (int) path.getElevationData().getMaxHeightMeters() + " m");
		assertEquals("BfR", run.main.getTabHost().getCurrentTabTag());

		bfr.onBackPressed();
		assertNull(bfr.findViewById(R.id.cycle_path_details_container));
		assertEquals(3, ((ListView) bfr.findViewById(R.id.list)).getAdapter().getCount());
	}

	/**
	 * The update's errors reach the list: a data version the app is too old for, a path whose
	 * request fails, and a changelog that can't be had.
	 */
	@Test
	public void updateErrorsShowOnTheList() throws Exception {
		RunningApp run = new RunningApp();
		run.awaitUpdateState(CyclePathsUpdater.STATE_UPDATE_REQUIRED);

		// Raising 103's requiredAppVersion to 99000000 makes the update end in
		// STATE_APP_INCOMPATIBLE, which the notice shows.
		serve("103", "\"requiredAppVersion\": 20000000", "\"requiredAppVersion\": 99000000");
		run.nextDay();
		run.awaitUpdateState(CyclePathsUpdater.STATE_APP_INCOMPATIBLE);
		Activity bfr = run.tab("BfR");
		TextView notice = ((CyclepathsListBaseActivity) bfr).updateStatusView;
		assertEquals(bfr.getString(R.string.cycle_paths_app_incompatible), notice.getText().toString());

		// the changelog names 101 to 103; then 102 and 103 go before they are fetched
		shippedPaths();
		run.nextDay();
		run.awaitUpdateState(CyclePathsUpdater.STATE_UPDATE_REQUIRED);
		// The files are altered after STATE_UPDATE_REQUIRED and before the notice is tapped. The
		// fetch of 102 and 103 therefore meets removed paths, and the update ends in STATE_ERROR.
		serve("102", "\"officialID\": 102", "\"officialID\": 102, \"removed\": true",
				"103", "\"officialID\": 103", "\"officialID\": 103, \"removed\": true");
		run.tab("routing");
		bfr = run.tab("BfR");
		notice = ((CyclepathsListBaseActivity) bfr).updateStatusView;
		notice.performClick();
		run.awaitUpdateState(CyclePathsUpdater.STATE_ERROR);
		assertEquals(bfr.getString(R.string.cycle_paths_update_error), notice.getText().toString());

		// The folder named none is never created, so no path file can be read. This gives
		// STATE_CRITICAL_ERROR, and the list shows the same error text as for STATE_ERROR.
		System.setProperty("standin.cyclepaths.dir", new File(folder.getRoot(), "none").getPath());
		run.nextDay();
		run.awaitUpdateState(CyclePathsUpdater.STATE_CRITICAL_ERROR);
		run.tab("routing");
		bfr = run.tab("BfR");
		assertEquals(bfr.getString(R.string.cycle_paths_update_error), ((CyclepathsListBaseActivity) bfr).updateStatusView.getText().toString());
	}
}
