/*
 * Drives the favourites tab of the whole app under Robolectric, with the TabHosting shadows,
 * against the servers that standin.Main.startAll starts once per class. Tests load paths or
 * compute routes, then act through the map's more menu, the favourites menu, list rows and
 * dialogs. They wait with await for downloads, savers and the tile cache working off the test
 * thread. Dialogs are reached as ShadowDialog's latest dialog and their buttons by their German
 * labels. After every test, end turns external storage back on and calls RunningApp.endProcess.
 */
package com.ixvatro.cycleCommon.template;

import static com.ixvatro.cycleCommon.template.RunningApp.await;
import static com.ixvatro.cycleCommon.template.RunningApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.LinkedMapTilesCache;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelperTest;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.util.storage.CyclePathDownloader;
import com.ixvatro.cycleCommon.util.storage.CyclePathSaver;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.profile.ProfileManager;

import host.TabHosting;

import java.io.File;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInTestRunner;

/**
 * The favourites tab (MyBfR) from the app's start against the stand-ins: the menu, the lists of
 * saved official paths and own routes, saving a path from the map, and the offline map.
 */
@RunWith(StandInTestRunner.class)
@Config(shadows = { TabHosting.PlatformTabHost.class, TabHosting.PlatformTabSpec.class, TabHosting.PlatformTabActivity.class,
		TabHosting.HostedLocalActivityManager.class })
public class FavoritesTabTest {

	@BeforeClass
	public static void startStandIns() throws Exception {
		standin.Main.startAll();
		RunningApp.endProcess();
	}

	@After
	public void end() throws Exception {
		// ExternalStorageManager comes from getInstance and withoutExternalStorageNothingIsSaved
		// turns storage off, so it is turned back on before the process ends.
		ExternalStorageManager.getInstance().setExternalStoragePresent(true);
		RunningApp.endProcess();
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.list);
	}

	private static String title(ListView list, int position) {
		// Rows exist as children only after layout, so the list is laid out before each lookup by
		// position.
		RunningApp.layout(list);
		return ((TextView) list.getChildAt(position).findViewById(R.id.cyclepaths_list_item_title)).getText().toString();
	}

	private static View dialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** The calculated cycle route from Stuttgart Hauptbahnhof to the stop, as the map shows it. */
	private static CyclePath route(RunningApp run, String stopId, String stopName) throws Exception {
		// Done comes from CyclePathDBHelperTest and is passed to the request as its listener, and
		// await blocks until the request reports back. Both ends are stops, the origin is always
		// Hauptbahnhof, and the request needs an EFA session. The first trip becomes the
		// CyclePath, so a request without trips makes get(0) throw.
		CyclePathDBHelperTest.Done done = new CyclePathDBHelperTest.Done();
		Odv origin = new Odv(), destination = new Odv();
		origin.setAsStop("Hauptbahnhof", "5006118");
		destination.setAsStop(stopName, stopId);
		TripRequest request = new TripRequest(origin, destination, done);
		request.setRequiresEFASession(true);
		request.start();
		done.await();
		return new CyclePath(request.getTrips().get(0), run.app);
	}

	/** The map tab's more menu for what it shows, and in it the save button. */
	private static TextView saveButtonOnTheMap(RunningApp run, final String text) {
		View actions = run.main.findViewById(R.id.action_bar_action_container);
		android.view.ViewGroup bar = (android.view.ViewGroup) actions;
		// The last child of the action bar's action container opens the more menu as a popup
		// window. Its entries may fill in later, so the test waits for one with the wanted text:
		// Speichern for a path not yet saved, Löschen for one that is.
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		final View menu = org.robolectric.Shadows.shadowOf(run.app).getLatestPopupWindow().getContentView();
		await(text, () -> RunningApp.find(menu, text) != null);
		return text(menu, text);
	}

	@Test
	public void menuCountsSavedPathsWhoseListShowsThemOnTheMapAndDeletesThem() {
		RunningApp run = new RunningApp();
		run.loadOfficialPaths();
		CyclePathDBHelper db = run.app.getDBHelper();
		// Paths 101 and 102 are marked as stored entirely with different last arguments. The menu
		// line must then read two tours and 3 MB, and after 101 is deleted, one tour and 1 MB.
		db.updateStoredState(db.getCyclePathWithOfficialID(101), CyclePath.LOCALLY_STORED_ENTIRELY, false, 2000000);
		db.updateStoredState(db.getCyclePathWithOfficialID(102), CyclePath.LOCALLY_STORED_ENTIRELY, false, 1500000);

		final Activity favorites = run.tab("myBfR");
		final TextView stored = (TextView) favorites.findViewById(R.id.owncyclepaths_menu_stored_cycle_paths_information);
		await("stored count", () -> "2 Radtouren gespeichert (3 MB)".equals(stored.getText().toString()));
		favorites.findViewById(R.id.owncyclepaths_menu_my_cyclepaths).performClick();
		assertEquals("Meine Radtouren", ((TextView) favorites.findViewById(R.id.cycle_paths_pagetitle)).getText().toString());
		assertEquals(2, list(favorites).getAdapter().getCount());
		assertEquals("Neckartal-Radweg: Stuttgart - Esslingen", title(list(favorites), 0));

		// The tap switches to the map tab with 101 selected, once deliverStartedActivities has
		// handed over the started activity.
		RunningApp.tapRow(list(favorites), 0);
		run.host.deliverStartedActivities();
		assertEquals("aroundMe", run.main.getTabHost().getCurrentTabTag());
		assertEquals(101, run.app.getSelectedPath().getOfficialID());

		run.tab("myBfR");
		// A long press opens the row's dialog, whose Löschen entry deletes the path. The list
		// drops to one row, and 101 is no longer stored, though its row can still be looked up.
		RunningApp.longPressRow(list(favorites), 0);
		text(dialog(), "Löschen").performClick();
		await("path deleted", () -> list(favorites).getAdapter().getCount() == 1);
		assertTrue(db.getCyclePathWithOfficialID(101).getLocallyStored() == CyclePath.LOCALLY_STORED_NO);
		favorites.onBackPressed();
		final TextView storedNow = (TextView) favorites.findViewById(R.id.owncyclepaths_menu_stored_cycle_paths_information);
		await("stored count", () -> "Eine Radtour gespeichert (1 MB)".equals(storedNow.getText().toString()));
	}

	/**
	 * Own routes saved with their elevation profile (in a folder that a fresh install has not
	 * got yet): renamed through the row's menu, shown on the map, and deleted in edit mode.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void ownRoutesAreSavedWithElevationRenamedMappedAndDeletedInEditMode() throws Exception {
		final RunningApp run = new RunningApp();
		final CyclePathDBHelper db = run.app.getDBHelper();
		// Both routes are computed live from Hauptbahnhof and saved with CyclePathSaver. An id of
		// -1 means not yet stored, so the wait ends only when both have a row and are stored
		// entirely.
		final CyclePath cannstatt = route(run, "5006907", "Bad Cannstatt");
		final CyclePath marienplatz = route(run, "5006112", "Marienplatz");
		new CyclePathSaver(run.app, true).execute(cannstatt);
		new CyclePathSaver(run.app, true).execute(marienplatz);
		await("routes saved", () -> cannstatt.getId() > -1 && marienplatz.getId() > -1
				&& db.getCyclePath(cannstatt.getId()).isEntirelyStoredLocal() && db.getCyclePath(marienplatz.getId()).isEntirelyStoredLocal());
		// Own routes are kept under cyclepaths/1/customTrips in the app's external files. For a
		// route with id 7, these are 7.elevation, 7_elevation.png and 7_elevationaxis.png, and the
		// first two are checked once the axis image exists.
		final File trips = new File(run.app.getExternalFilesDir(null), "cyclepaths/1/customTrips");
		await("elevation profile", () -> new File(trips, cannstatt.getId() + "_elevationaxis.png").exists());
		assertTrue(new File(trips, cannstatt.getId() + ".elevation").length() > 0);
		assertTrue(new File(trips, cannstatt.getId() + "_elevation.png").exists());

		final Activity favorites = run.tab("myBfR");
		favorites.findViewById(R.id.owncyclepaths_menu_my_routes).performClick();
		final ListView routes = list(favorites);
		assertEquals(2, routes.getAdapter().getCount());
		assertEquals(cannstatt.getTitle(), title(routes, 0));
		// The row's menu button opens a dialog, and Umbenennen leads to a second dialog with the
		// name field, confirmed with OK. The renamed route is expected at position 1, so the later
		// taps use that position.
		routes.getChildAt(0).findViewById(R.id.cyclepaths_list_item_menu).performClick();
		text(dialog(), "Umbenennen").performClick();
		((EditText) dialog().findViewById(R.id.rename_cycle_path_edittext)).setText("Zum Wasen");
		text(dialog(), "OK").performClick();
		assertEquals("Zum Wasen", title(routes, 1));

		RunningApp.tapRow(routes, 1);
		run.host.deliverStartedActivities();
		assertEquals("aroundMe", run.main.getTabHost().getCurrentTabTag());
		assertEquals(cannstatt.getId(), run.app.getSelectedPath().getId());
		// its elevation profile comes from the saved image
		Activity map = run.main.getCurrentActivity();
		// For a saved own route, the elevation control shows the stored image, so the test waits
		// for a bitmap in elevationProfile.
		map.findViewById(R.id.routing_activity_map_control_elevation_profile).performClick();
		final ImageView profile = (ImageView) map.findViewById(R.id.elevationProfile);
		await("saved profile", () -> profile.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) profile.getDrawable()).getBitmap() != null);

		run.tab("myBfR");
		// Bearbeiten puts the list into edit mode, where tapping rows selects them. With both
		// selected, the delete view shows and the rename button is hidden. Ja confirms the
		// deletion, which removes both rows and the route's elevation file.
		text(run.main.findViewById(R.id.action_bar_action_container), "Bearbeiten").performClick();
		RunningApp.tapRow(list(favorites), 0);
		RunningApp.tapRow(list(favorites), 1);
		assertTrue(favorites.findViewById(R.id.cycle_paths_delete_view).isShown());
		assertFalse(favorites.findViewById(R.id.cycle_paths_rename_button).isShown());
		favorites.findViewById(R.id.cycle_paths_delete_button).performClick();
		text(dialog(), "Ja").performClick();
		await("routes deleted", () -> list(favorites).getAdapter().getCount() == 0);
		assertNull(db.getCyclePath(cannstatt.getId()));
		assertNull(db.getCyclePath(marienplatz.getId()));
		assertFalse(new File(trips, cannstatt.getId() + ".elevation").exists());
	}

	/**
	 * A path shown on the map is saved through its menu: the download shows in the favourites'
	 * list, which pauses, resumes and cancels it; the map's menu removes it again.
	 */
	@Test
	public void pathSavedFromTheMapDownloadsWithPauseResumeCancelAndIsRemoved() throws Exception {
		final RunningApp run = new RunningApp();
		ListView official = run.loadOfficialPaths();
		final CyclePathDBHelper db = run.app.getDBHelper();
		// Row 1 of the official list is path 103, the one saved here. Jetzt starts the download
		// now, and Später later leaves it waiting.
		RunningApp.tapRow(official, 1);
		run.host.deliverStartedActivities();
		saveButtonOnTheMap(run, "Speichern").performClick();
		text(dialog(), "Jetzt").performClick();

		// pendingDownloads is 1 both after Jetzt and after Später, while after Später
		// getActiveDownloads is 0.
		await("pending download", () -> CyclePathDownloader.pendingDownloads() == 1);
		final Activity favorites = run.tab("myBfR");
		assertEquals("Eine Radtour wird noch heruntergeladen.",
				((TextView) favorites.findViewById(R.id.owncyclepaths_menu_notice_text)).getText().toString());
		favorites.findViewById(R.id.owncyclepaths_menu_my_cyclepaths).performClick();
		final ListView saved = list(favorites);
		// The row shows its pause button while the download runs. The list is laid out inside each
		// check, so the current row view is read.
		await("download in the list", () -> saved.getAdapter().getCount() == 1
				&& RunningApp.layout(saved).getChildAt(0).findViewById(R.id.cyclepaths_list_item_pause).isShown());
		// Pause sets the status to Angehalten. Resume lets the download finish, after which the
		// path is stored entirely, the download button is hidden and nothing is pending.
		saved.getChildAt(0).findViewById(R.id.cyclepaths_list_item_pause).performClick();
		await("paused", () -> "Angehalten".equals(((TextView) RunningApp.layout(saved).getChildAt(0).findViewById(R.id.cyclepaths_list_item_status)).getText().toString()));
		saved.getChildAt(0).findViewById(R.id.cyclepaths_list_item_resume).performClick();
		final long id = db.getCyclePathWithOfficialID(103).getId();
		await("saved", () -> db.getCyclePath(id).isEntirelyStoredLocal() && !RunningApp.layout(saved).getChildAt(0).findViewById(R.id.cyclepaths_list_item_download).isShown());
		assertEquals(0, CyclePathDownloader.pendingDownloads());

		run.tab("aroundMe");
		final TextView remove = saveButtonOnTheMap(run, "Löschen");
		remove.performClick();
		await("removed", () -> db.getCyclePath(id).getLocallyStored() == CyclePath.LOCALLY_STORED_NO);

		saveButtonOnTheMap(run, "Speichern").performClick();
		text(dialog(), "Später").performClick();
		await("waiting download", () -> CyclePathDownloader.pendingDownloads() == 1);
		run.tab("myBfR");
		await("waiting download in the list", () -> saved.getAdapter().getCount() == 1
				&& "Später speichern".equals(((TextView) RunningApp.layout(saved).getChildAt(0).findViewById(R.id.cyclepaths_list_item_status)).getText().toString()));
		assertEquals(0, CyclePathDownloader.getActiveDownloads());
		// Cancelling a waiting download removes its row and its pending entry, and leaves the path
		// not stored.
		saved.getChildAt(0).findViewById(R.id.cyclepaths_list_item_cancel).performClick();
		await("cancelled", () -> saved.getAdapter().getCount() == 0 && CyclePathDownloader.pendingDownloads() == 0);
		assertEquals(CyclePath.LOCALLY_STORED_NO, db.getCyclePath(id).getLocallyStored());
	}

	/**
	 * The offline map stores the checked zoom levels of the whole map (none checked: nothing
	 * starts; cancelled: none saved), and deletes them again.
	 */
	@Test
	public void offlineMapDownloadsTheCheckedZoomLevelAndDeletesIt() throws Exception {
		RunningApp run = new RunningApp();
		Activity favorites = run.tab("myBfR");
		favorites.findViewById(R.id.owncyclepaths_menu_downloadMaps).performClick();
		favorites.findViewById(R.id.download_maps_button).performClick();
		// With no zoom level checked, the download button only shows the not-started toast.
		assertEquals(favorites.getString(R.string.offline_map_downloadnotstarted), ShadowToast.getTextOfLatestToast());

		// cancelled at once: the zoom levels being fetched are not saved
		android.view.ViewGroup levels = (android.view.ViewGroup) favorites.findViewById(R.id.mapdownload_zoomlevel_list);
		// The first row of the zoom level list maps to the preference saved_zoomlevel0 and to
		// tiles under 1/, as the later checks show.
		levels.getChildAt(0).performClick();
		favorites.findViewById(R.id.download_maps_button).performClick();
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button of the progress dialog stops the download at once. The test then
		// waits until no thread named offline-map-download remains, so nothing can still mark the
		// level as saved when the preference is checked.
		await("download stopped", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("offline-map-download")));
		assertNull(ProfileManager.getInstance().getStatePreference("saved_zoomlevel0"));

		// Row 0 is clicked again before the second download, after which an estimated size in MB
		// shows.
		levels.getChildAt(0).performClick();
		assertTrue(((TextView) favorites.findViewById(R.id.mapdownload_estimate_size)).getText().toString().endsWith(" MB"));
		favorites.findViewById(R.id.download_maps_button).performClick();
		final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress dialog closes when the download ends. After that, only saved_zoomlevel0 is
		// set, and tile 1/9_9.png is in the cache while 2/0_0.png is not.
		await("zoom level 1 saved", () -> !progress.isShowing());
		assertEquals("true", ProfileManager.getInstance().getStatePreference("saved_zoomlevel0"));
		assertNull(ProfileManager.getInstance().getStatePreference("saved_zoomlevel1"));
		final LinkedMapTilesCache tiles = (LinkedMapTilesCache) ExternalStorageManager.getInstance().getCache(LinkedMapTilesCache.class);
		assertNotNull(tiles.loadFile("1/9_9.png"));
		assertNull(tiles.loadFile("2/0_0.png"));

		// Deleting the saved maps, confirmed with Ja, clears saved_zoomlevel0 and drops its tiles
		// from the cache.
		favorites.findViewById(R.id.delete_maps_button).performClick();
		text(dialog(), "Ja").performClick();
		await("zoom level 1 deleted", () -> ProfileManager.getInstance().getStatePreference("saved_zoomlevel0") == null);
		assertNull(tiles.loadFile("1/9_9.png"));
	}

	/**
	 * Without external storage the map's save button shows the error and saves nothing, and the
	 * offline map says so.
	 */
	@Test
	public void withoutExternalStorageNothingIsSaved() {
		RunningApp run = new RunningApp();
		ListView official = run.loadOfficialPaths();
		RunningApp.tapRow(official, 0);
		run.host.deliverStartedActivities();
		// Storage is turned off only after the map has opened, so the menu built afterwards shows
		// the error as a left compound drawable on the save button.
		ExternalStorageManager.getInstance().setExternalStoragePresent(false);
		TextView save = saveButtonOnTheMap(run, "Speichern");
		RunningApp.await("error shown", () -> save.getCompoundDrawables()[0] != null);
		// The click only shows the no_sd_card_present toast, and path 101 stays not stored.
		save.performClick();
		assertEquals(save.getContext().getString(R.string.no_sd_card_present), ShadowToast.getTextOfLatestToast());
		assertTrue(run.app.getDBHelper().getCyclePathWithOfficialID(101).getLocallyStored() == CyclePath.LOCALLY_STORED_NO);

		Activity favorites = run.tab("myBfR");
		favorites.findViewById(R.id.owncyclepaths_menu_downloadMaps).performClick();
		((android.view.ViewGroup) favorites.findViewById(R.id.mapdownload_zoomlevel_list)).getChildAt(0).performClick();
		// With a level checked, the offline map's download shows the same toast and saves no zoom
		// level.
		favorites.findViewById(R.id.download_maps_button).performClick();
		await("message", () -> favorites.getString(R.string.no_sd_card_present).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ProfileManager.getInstance().getStatePreference("saved_zoomlevel0"));
	}
}
