package com.ixvatro.cycleCommon.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvatro.VVSCyclePlanner.R;
import com.ixvatro.VVSCyclePlanner.VVSCyclePlannerApp;
import com.ixvatro.VVSCyclePlanner.VVSTabbedMyPlaceActivity;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.SurroundingPointsLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.MapConfigListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.profile.ProfileManager;

import host.AppHost;
import host.TabHosting;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInTestRunner;

/**
 * The map tab (Standort) run from the launcher against the stand-ins, as a user works it: the
 * official paths come from the cycle paths tab, positions through the platform's location
 * service, speech through its text-to-speech service.
 */
@RunWith(StandInTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = MapTabTest.NewProcess.class, shadows = { TabHosting.PlatformTabHost.class, TabHosting.PlatformTabSpec.class,
		TabHosting.PlatformTabActivity.class, TabHosting.HostedLocalActivityManager.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTabTest {

	private static final int MAP_TAB = 2, CYCLE_PATHS_TAB = 1, FAVOURITES_TAB = 3;

	/** The app as in a new process: no profile or global values of an earlier test. */
	public static class NewProcess extends VVSCyclePlannerApp {
		/** The map types whose configuration has loaded and been handed to the maps since the start. */
		static final Set<String> deliveredMapConfigs = new HashSet<String>();
		private static final MapConfigListener DELIVERED = (config, type) -> deliveredMapConfigs.add(type);

		@Override
		public void onCreate() {
			ReflectionHelpers.setStaticField(ProfileManager.class, "instance", null);
			ReflectionHelpers.setStaticField(GlobalDataManager.class, "instance", null);
			deliveredMapConfigs.clear();
			CycleCommonApp.addMapConfigListener(DELIVERED);
			super.onCreate();
		}
	}

	private final AppHost host = new AppHost();
	private MainScreen main;
	private long downTime;

	@BeforeClass
	public static void startStandIns() throws Exception {
		standin.Main.startAll();
	}

	// ---- the jobs

	/**
	 * The map opens on the street map's tiles at the configured start; a double tap and spreading
	 * two fingers zoom in; the map type chosen in its dialog is shown and kept when the map is
	 * built again.
	 */
	@Test
	public void showsTheTilesOfTheChosenMapTypeAndKeepsTheChoice() throws Exception {
		VVSTabbedMyPlaceActivity map = openMap();
		MapSurfaceView view = map.cycleMap.getMapView();
		assertEquals(AppConfig.getInstance().Map_InitX, view.getCenter().getCoordX(), 0.5);
		assertEquals(AppConfig.getInstance().Map_InitY, view.getCenter().getCoordY(), 0.5);
		assertEquals(AppConfig.getInstance().Map_InitZoomlevel, view.getZoomlevel());
		waitForTileUnderCentre(map, "map");

		// a double tap: the second lift within 250 ms of the first
		touch(view, MotionEvent.ACTION_DOWN, 360, 500);
		touch(view, MotionEvent.ACTION_UP, 360, 500);
		touch(view, MotionEvent.ACTION_DOWN, 360, 500);
		touch(view, MotionEvent.ACTION_UP, 360, 500);
		assertEquals(AppConfig.getInstance().Map_InitZoomlevel + 1, view.getZoomlevel());
		Thread.sleep(300);
		pinch(view, 200, 400);
		assertEquals(AppConfig.getInstance().Map_InitZoomlevel + 2, view.getZoomlevel());

		map.findViewById(R.id.routing_activity_map_control_map_type_button).performClick();
		click(dialog(), R.string.satelliteview);
		waitFor(() -> tileLayer(map).getConfig() == CycleCommonApp.getMapConfig("sat"));
		waitForTileUnderCentre(map, "sat");

		// the map is built anew when it shows an official path
		showOfficialPath(0);
		assertSame(CycleCommonApp.getMapConfig("sat"), waitFor(() -> tileLayer(map).getConfig()));
	}

	/**
	 * An official path is drawn with its start and end, fitted to the screen; the arrows step
	 * through the official paths by title and stop at both ends.
	 */
	@Test
	public void showsAnOfficialPathAndStepsThroughTheOfficialPaths() throws Exception {
		VVSTabbedMyPlaceActivity map = openMap();
		showOfficialPath(0);
		assertEquals(1, map.mapState);
		TextView title = (TextView) map.findViewById(R.id.cycle_map_route_selector_title);
		List<String> titles = new ArrayList<String>();
		titles.add(title.getText().toString());
		CyclePath first = shownPath(map);
		RoutePoint end = first.getRoute().get(first.getRoute().size() - 1);
		assertTrue(hasPointAt(map.cycleMap.getInterchangeLayer(), end.x, end.y));
		assertTrue(onScreen(map, first.getRoute().get(0)) && onScreen(map, end));

		map.findViewById(R.id.cycle_map_route_selector_left_arrow).performClick();
		assertEquals(titles.get(0), title.getText().toString());
		for (int i = 0; i < 3; i++) {
			map.findViewById(R.id.cycle_map_route_selector_right_arrow).performClick();
			host.deliverStartedActivities();
			if (!titles.contains(title.getText().toString()))
				titles.add(title.getText().toString());
		}
		assertEquals(3, titles.size());
		List<String> sorted = new ArrayList<String>(titles);
		java.util.Collections.sort(sorted);
		assertEquals(sorted, titles);
		assertEquals(titles.get(2), shownPath(map).getTitle());
		assertNotEquals(first.getOfficialID(), shownPath(map).getOfficialID());
	}

	/**
	 * A long press names the place by the reverse stop finder and gives its WGS84 coordinates (a
	 * place that it does not know is refused); "as origin" on the plain map hands it to the
	 * routing tab, and the map shows its pin; "as destination" then calculates the route and shows
	 * it.
	 */
	@Test
	public void aLongPressNamesThePlaceAndCalculatesFromIt() throws Exception {
		VVSTabbedMyPlaceActivity map = openMap();
		MapSurfaceView view = map.cycleMap.getMapView();
		// far from any place the EFA knows: the point is refused
		view.setViewport(3480000, 715000, 5);
		longPress(view, view.getWidth() / 2, view.getHeight() / 2);
		Dialog nowhere = dialog();
		waitFor(() -> !nowhere.isShowing());
		assertEquals(main.getString(R.string.invalid_point), ShadowToast.getTextOfLatestToast());

		Dialog dialog = pressAt(view, 3513353, 750400, "Stuttgart, Hauptbahnhof");
		assertNotNull(findText(dialog.getWindow().getDecorView(), "48° 47' 1.7\" N 9° 10' 54.1\" O"));

		click(dialog, " A    " + main.getString(R.string.as_origin));
		host.deliverStartedActivities();
		assertEquals("routing", main.getTabHost().getCurrentTabTag());
		assertEquals("Stuttgart, Hauptbahnhof", main.routingActivity.routingHistory.getOrigin().getFullName());
		main.getTabHost().getTabWidget().getChildTabViewAt(MAP_TAB).performClick();
		host.deliverStartedActivities();
		assertTrue(names(map.cycleMap.getInterchangeLayer()).contains("Hauptbahnhof"));

		click(pressAt(view, 3522434, 755430, "Esslingen am Neckar, Bahnhof"), " C    " + main.getString(R.string.as_destination));
		waitFor(() -> map.mapState == 0);
		assertEquals("aroundMe", main.getTabHost().getCurrentTabTag());
		assertNear(shownPath(map).getRoute().get(0), 3513353, 750400);
		assertNear(last(shownPath(map).getRoute()), 3522434, 755430);
	}

	/**
	 * The stops and the POIs of the categories chosen in their dialog come from the EFA around
	 * the shown area; a POI's tooltip leads to the routing dialog, whose last item opens the POI's
	 * link.
	 */
	@Test
	public void showsTheStopsAndPoisOfTheChosenCategoriesWithTheirLinks() throws Exception {
		VVSTabbedMyPlaceActivity map = openMap();
		MapSurfaceView view = map.cycleMap.getMapView();
		view.setViewport(3513353, 750400, 5);
		map.findViewById(R.id.routing_activity_map_control_select_pois).performClick();
		Dialog categories = dialog();
		click(categories, "Übernachtung");
		click(categories, "Haltestellen");
		click(categories, main.getString(R.string.close));
		SurroundingPointsLayer around = (SurroundingPointsLayer) view.getLayers().get(2);
		waitFor(() -> names(around).contains("Hotel am Schlossgarten"));
		assertTrue(names(around).contains("Hauptbahnhof"));
		assertFalse(names(around).contains("Staatsgalerie"));

		AppHost.draw(main);
		PointLayer.InteractablePoint hotel = around.getPoints().get(names(around).indexOf("Hotel am Schlossgarten"));
		tap(view, hotel.pixelX, hotel.pixelY);
		// the tooltip lies above the point
		tap(view, hotel.pixelX, hotel.pixelY - 60);
		Dialog routing = dialog();
		assertNotNull(findText(routing.getWindow().getDecorView(), "Hotel am Schlossgarten"));
		click(routing, "Bett+Bike");
		Intent link = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.transit.example/hotel-schlossgarten", link.getDataString());
	}

	/**
	 * Centring on the position waits for the first fix, then moves the map there; a position off
	 * the map is told; the compass turns the map; the controls hide and show again.
	 */
	@Test
	public void centresOnThePositionTurnsWithTheCompassAndHidesItsControls() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		Shadows.shadowOf(sensors).addSensor(compass);
		VVSTabbedMyPlaceActivity map = openMap();
		MapSurfaceView view = map.cycleMap.getMapView();
		LocationManager locations = locations();
		Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		map.findViewById(R.id.routing_activity_map_control_current_position).performClick();
		assertEquals(main.getString(R.string.no_location_services), ShadowToast.getTextOfLatestToast());

		Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		map.findViewById(R.id.routing_activity_map_control_current_position).performClick();
		assertEquals(AppConfig.getInstance().Map_InitX, view.getCenter().getCoordX(), 0.5);
		fix(48.7383, 9.3050);
		assertEquals(3522434, view.getCenter().getCoordX(), 10);
		assertEquals(755430, view.getCenter().getCoordY(), 10);
		assertEquals(AppConfig.getInstance().Map_DefaultZoomlevelInterchange, view.getZoomlevel());

		fix(52.52, 13.40);
		map.findViewById(R.id.routing_activity_map_control_current_position).performClick();
		assertEquals(main.getString(R.string.outside_of_map), ShadowToast.getTextOfLatestToast());
		assertEquals(3522434, view.getCenter().getCoordX(), 10);

		map.findViewById(R.id.routing_activity_map_control_rotation_button).performClick();
		Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] { 90, 0, 0 }).build());
		assertEquals(90, view.getRotation(), 0.1);
		map.findViewById(R.id.routing_activity_map_control_rotation_button).performClick();
		assertEquals(0, view.getRotation(), 0);

		map.findViewById(R.id.routing_activity_map_control_handle).performClick();
		assertNull(map.findViewById(R.id.routing_activity_map_control_current_position));
		map.findViewById(R.id.routing_activity_map_control_handle).performClick();
		assertNotNull(map.findViewById(R.id.routing_activity_map_control_current_position));
	}

	/**
	 * The elevation panel of the shown path gives its length and heights; a tap on the profile
	 * puts the bike marker on the path at that distance and centres the map near it.
	 */
	@Test
	public void showsTheElevationOfThePathAndPlacesTheBikeWhereTheProfileIsTapped() throws Exception {
		VVSTabbedMyPlaceActivity map = openMap();
		showOfficialPath(0);
		map.findViewById(R.id.routing_activity_map_control_elevation_profile).performClick();
		assertEquals(View.VISIBLE, map.findViewById(R.id.cycle_map_elevation_profile_parent).getVisibility());
		final ImageView profile = (ImageView) map.findViewById(R.id.elevationProfile);
		waitFor(() -> profile.getDrawable() != null);
		TextView length = (TextView) map.findViewById(R.id.length);
		assertTrue(length.getText().toString(), length.getText().toString().endsWith(" km"));
		assertTrue(((TextView) map.findViewById(R.id.maxHeight)).getText().toString().endsWith(" m"));
		// the rising and the falling stretches make up most of the path, together at most its length
		double up = km(map, R.id.totalIncline), down = km(map, R.id.totalDecline), all = km(map, R.id.length);
		assertTrue(up + " + " + down + " of " + all, up > 0 && down > 0 && up + down > all / 2 && up + down <= all + 0.1);

		AppHost.draw(map.getParent());
		// the loaded profile covers the loading text
		View waiting = map.findViewById(R.id.waitingView);
		Bitmap panel = Bitmap.createBitmap(((View) waiting.getParent()).getWidth(), ((View) waiting.getParent()).getHeight(), Bitmap.Config.ARGB_8888);
		((View) waiting.getParent()).draw(new Canvas(panel));
		Set<Integer> colours = new HashSet<Integer>();
		for (int x = waiting.getLeft(); x < waiting.getRight(); x++)
			for (int y = waiting.getTop(); y < waiting.getBottom(); y++)
				colours.add(panel.getPixel(x, y));
		assertEquals(1, colours.size());
		touch(profile, MotionEvent.ACTION_DOWN, profile.getWidth() / 2, 10);
		touch(profile, MotionEvent.ACTION_UP, profile.getWidth() / 2, 10);
		Odv bike = null;
		for (PointLayer.InteractablePoint p : map.cycleMap.getInterchangeLayer().getPoints())
			if (p.odv.getTags().contains(VVSTabbedMyPlaceActivity.ELEVATION_PROFILE_CLICK_TAG))
				bike = p.odv;
		assertNotNull(bike);
		assertTrue(distanceToRoute(shownPath(map).getRoute(), bike.getCoordX(), bike.getCoordY()) < 1);
		assertEquals(bike.getCoordX(), map.cycleMap.getMapView().getCenter().getCoordX(), 1);
	}

	/**
	 * Navigation along the calculated route: turned on from the overflow menu, the tab bar goes and
	 * the status line shows; it follows the position, speaks and shows the next turn once as it
	 * nears, leaving the route and the arrival; turned off, the tab bar comes back.
	 */
	@Test
	public void navigatesAlongThePathWithSpokenAndShownMessages() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
		VVSTabbedMyPlaceActivity map = openMap();
		// the platform's speech service connects
		Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		calculatedRoute(map);
		Shadows.shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		overflow(R.string.hermes_turn_on);
		click(dialog(), R.string.hermes_start);
		host.deliverStartedActivities();
		assertTrue(map.getCycleCommonApp().isHermesRunning());
		assertEquals(View.GONE, main.findViewById(R.id.tab_buttons).getVisibility());
		TextView hud = (TextView) map.findViewById(R.id.routing_activity_hermes_hud);
		assertEquals(View.VISIBLE, hud.getVisibility());
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertEquals(main.getString(R.string.hermes_welcome), Shadows.shadowOf(tts).getLastSpokenText());

		RoutePoint start = shownPath(map).getRoute().get(0);
		fixAt(start.x, start.y);
		assertEquals(main.getString(R.string.routingui_hermes_running), hud.getText().toString());
		assertEquals(start.x, map.cycleMap.getMapView().getCenter().getCoordX(), 1);

		// towards the first turn, at the end of the straight stretch from the start
		TurnInstruction turn = shownPath(map).getPartialTrips().get(0).getTurnInstructions().get(1);
		double length = Math.hypot(turn.getX() - start.x, turn.getY() - start.y);
		double dx = (turn.getX() - start.x) / length, dy = (turn.getY() - start.y) / length;
		fixAt(turn.getX() - 150 * dx, turn.getY() - 150 * dy);
		assertEquals(main.getString(R.string.routingui_hermes_running), hud.getText().toString());
		fixAt(turn.getX() - 65 * dx, turn.getY() - 65 * dy);
		String told = Shadows.shadowOf(tts).getLastSpokenText();
		assertTrue(told, told.matches("In 6\\d m: " + I18n.get("TripAction." + turn.getAction()) + ", " + turn.getLocationName()));
		assertEquals(told, hud.getText().toString());
		int spoken = Shadows.shadowOf(tts).getSpokenTextList().size();
		fixAt(turn.getX() - 20 * dx, turn.getY() - 20 * dy);
		assertEquals(spoken, Shadows.shadowOf(tts).getSpokenTextList().size());

		fixAt(start.x, start.y - 400);
		assertEquals(main.getString(R.string.hermes_off_track), ShadowToast.getTextOfLatestToast());
		assertEquals(main.getString(R.string.hermes_off_track), Shadows.shadowOf(tts).getLastSpokenText());
		assertTrue(hud.getText().toString(), hud.getText().toString().matches(".*\\(\\d{3} m .*"));

		RoutePoint end = shownPath(map).getRoute().get(shownPath(map).getRoute().size() - 1);
		fixAt(end.x, end.y);
		assertEquals(main.getString(R.string.hermes_destination_reached), Shadows.shadowOf(tts).getLastSpokenText());
		assertEquals(main.getString(R.string.routingui_hermes_destination_reached), hud.getText().toString());

		click(main.findViewById(R.id.action_bar_action_container), main.getString(R.string.hermes_turn_off));
		assertFalse(map.getCycleCommonApp().isHermesRunning());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tab_buttons).getVisibility());
		assertEquals(View.GONE, hud.getVisibility());
	}

	/**
	 * The overflow menu saves the shown path for offline use; "Details" leads back to the cycle
	 * paths tab; the favourites tab shows the saved path on the map again, and back to it.
	 */
	@Test
	public void savesThePathOfflineAndGoesBackToItsDetails() throws Exception {
		VVSTabbedMyPlaceActivity map = openMap();
		showOfficialPath(0);
		CyclePath path = shownPath(map);
		overflow(R.string.save);
		click(dialog(), R.string.now);
		waitFor(() -> map.getCycleCommonApp().getDBHelper().getSavedOfficialCyclePathIdsAsList()
				.contains(String.valueOf(path.getOfficialID())));

		overflow(R.string.details_button);
		host.deliverStartedActivities();
		assertEquals("BfR", main.getTabHost().getCurrentTabTag());
		assertNotNull(main.getCurrentActivity().findViewById(R.id.list));

		// a start picked on the map drops the path (plain map); then the saved path from the
		// favourites tab is shown with the menu of an official path
		main.getTabHost().getTabWidget().getChildTabViewAt(MAP_TAB).performClick();
		host.deliverStartedActivities();
		MapSurfaceView view = map.cycleMap.getMapView();
		longPress(view, view.getWidth() / 2, view.getHeight() / 2);
		click(dialog(), " A    " + main.getString(R.string.as_origin));
		host.deliverStartedActivities();
		main.getTabHost().getTabWidget().getChildTabViewAt(FAVOURITES_TAB).performClick();
		host.deliverStartedActivities();
		main.getCurrentActivity().findViewById(R.id.owncyclepaths_menu_my_cyclepaths).performClick();
		ListView saved = (ListView) main.getCurrentActivity().findViewById(R.id.list);
		saved.performItemClick(saved.getAdapter().getView(0, null, saved), 0, saved.getAdapter().getItemId(0));
		host.deliverStartedActivities();
		assertEquals("aroundMe", main.getTabHost().getCurrentTabTag());
		assertEquals(path.getOfficialID(), shownPath(map).getOfficialID());
		overflow(R.string.details_button);
		host.deliverStartedActivities();
		assertEquals("myBfR", main.getTabHost().getCurrentTabTag());
	}

	/**
	 * A calculated route is drawn with its origin and destination pins and fitted to the screen;
	 * the arrows step through its alternatives and stop at both ends; its elevation comes from the
	 * trip server.
	 */
	@Test
	public void showsTheCalculatedRouteAndStepsThroughItsAlternatives() throws Exception {
		VVSTabbedMyPlaceActivity map = openMap();
		calculatedRoute(map);
		// the route as the routing tab calculates it from its panel
		main.getTabHost().getTabWidget().getChildTabViewAt(0).performClick();
		host.deliverStartedActivities();
		main.routingActivity.onBackPressed();
		main.routingActivity.findViewById(R.id.routing_activity_calculate).performClick();
		waitFor(() -> main.routingActivity.getCurrentState() == TabbedRoutingActivity.STATE_ROUTING_RESULT);
		((ViewGroup) main.routingActivity.findViewById(R.id.tabbed_routing_resultpage_listview)).getChildAt(0).performClick();
		host.deliverStartedActivities();
		assertEquals("aroundMe", main.getTabHost().getCurrentTabTag());
		AppHost.draw(main);
		CyclePath first = shownPath(map);
		PointLayer pins = map.cycleMap.getInterchangeLayer();
		assertTrue(hasPointAt(pins, first.getRoute().get(0).x, first.getRoute().get(0).y));
		assertTrue(hasPointAt(pins, last(first.getRoute()).x, last(first.getRoute()).y));
		assertTrue(onScreen(map, first.getRoute().get(0)) && onScreen(map, last(first.getRoute())));
		TextView title = (TextView) map.findViewById(R.id.cycle_map_route_selector_title);
		assertTrue(title.getText().toString(), title.getText().toString().startsWith("Route 1: "));

		String firstTitle = title.getText().toString();
		map.findViewById(R.id.cycle_map_route_selector_left_arrow).performClick();
		assertSame(first, shownPath(map));
		map.findViewById(R.id.cycle_map_route_selector_right_arrow).performClick();
		CyclePath second = shownPath(map);
		assertNotEquals(first.getTitle(), second.getTitle());
		assertTrue(title.getText().toString(), title.getText().toString().startsWith("Route 2: "));
		map.findViewById(R.id.cycle_map_route_selector_right_arrow).performClick();
		assertSame(second, shownPath(map));
		map.findViewById(R.id.cycle_map_route_selector_left_arrow).performClick();
		assertEquals(first.getTitle(), shownPath(map).getTitle());
		assertEquals(firstTitle, title.getText().toString());

		map.findViewById(R.id.routing_activity_map_control_elevation_profile).performClick();
		final ImageView profile = (ImageView) map.findViewById(R.id.elevationProfile);
		waitFor(() -> profile.getDrawable() != null);
		assertTrue(((TextView) map.findViewById(R.id.length)).getText().toString().endsWith(" km"));
	}

	/** A pin of the route dragged to another place is named there and the route calculated anew. */
	@Test
	public void aDraggedPinRecalculatesTheRoute() throws Exception {
		VVSTabbedMyPlaceActivity map = openMap();
		calculatedRoute(map);
		MapSurfaceView view = map.cycleMap.getMapView();
		final CyclePath before = shownPath(map);
		view.setViewport(3523366, 755092, 4);
		AppHost.draw(main);
		float[] from = toScreen(view, 3522434, 755430), to = toScreen(view, 3524299, 754755);
		touch(view, MotionEvent.ACTION_DOWN, from[0], from[1] - 10);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(view, MotionEvent.ACTION_MOVE, (from[0] + to[0]) / 2, from[1]);
		touch(view, MotionEvent.ACTION_MOVE, to[0], to[1]);
		touch(view, MotionEvent.ACTION_UP, to[0], to[1]);
		waitFor(() -> shownPath(map) != before);
		assertNear(last(shownPath(map).getRoute()), 3524299, 754755);
		assertNear(shownPath(map).getRoute().get(0), 3513353, 750400);
	}

	/**
	 * A tap on a pin of the route opens its stops: reordered they give the route backwards; with a
	 * stop removed the plain map is left with the other.
	 */
	@Test
	public void theStopsDialogReordersAndRemovesStops() throws Exception {
		VVSTabbedMyPlaceActivity map = openMap();
		calculatedRoute(map);
		final CyclePath before = shownPath(map);
		stops(map, before.getRoute().get(0));
		Dialog stops = dialog();
		ListView list = find(stops.getWindow().getDecorView(), ListView.class);
		assertEquals(2, list.getAdapter().getCount());
		// the list's drag (DragSortListView) ends in its drop listener
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(list, "mDropListener"), "drop",
				ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(int.class, 1));
		// one close button, the list's own, which recalculates
		assertEquals(1, countText(stops.getWindow().getDecorView(), main.getString(R.string.close)));
		// and it lies inside the dialog's window
		View close = findText(stops.getWindow().getDecorView(), main.getString(R.string.close));
		assertTrue(close.getHeight() > 0 && close.getGlobalVisibleRect(new Rect()));
		click(stops, R.string.close);
		waitFor(() -> shownPath(map) != before);
		assertNear(shownPath(map).getRoute().get(0), 3522434, 755430);
		assertNear(last(shownPath(map).getRoute()), 3513353, 750400);

		stops(map, shownPath(map).getRoute().get(0));
		stops = dialog();
		list = find(stops.getWindow().getDecorView(), ListView.class);
		list.getAdapter().getView(0, null, list).findViewById(R.id.list_delete_button).performClick();
		click(stops, R.string.close);
		assertEquals(2, map.mapState);
		List<String> left = names(map.cycleMap.getInterchangeLayer());
		assertTrue(left.toString(), left.contains("Hauptbahnhof") && !left.contains("Bahnhof"));
	}

	// ---- the rules they rest on

	/** Origin, destination and numbered via pins replace the pin of the same role. */
	@Test
	public void pinsReplaceThePinOfTheirRole() throws Exception {
		VVSTabbedMyPlaceActivity map = openMap();
		PointLayer pins = map.cycleMap.getInterchangeLayer();
		pins.removeAll();
		map.cycleMap.setOrigin(new Odv(3513353, 750400));
		map.cycleMap.setOrigin(new Odv(3512715, 751191));
		map.cycleMap.setDestination(new Odv(3522434, 755430));
		map.cycleMap.addViaPoint(new Odv(3515868, 748480));
		map.cycleMap.addViaPoint(new Odv(3516826, 749478));
		assertEquals(4, pins.getPoints().size());
		assertTrue(hasPointAt(pins, 3512715, 751191));
		assertFalse(hasPointAt(pins, 3513353, 750400));
		map.cycleMap.clearVias();
		assertEquals(2, pins.getPoints().size());
	}

	// ---- helpers

	private VVSTabbedMyPlaceActivity openMap() throws Exception {
		main = (MainScreen) host.launch();
		// each configuration that loads puts the map back to its start (CycleMap.mapConfigUpdated):
		// they are waited for, as the user waits for the map
		waitFor(() -> NewProcess.deliveredMapConfigs.size() == 3);
		main.getTabHost().getTabWidget().getChildTabViewAt(MAP_TAB).performClick();
		host.deliverStartedActivities();
		VVSTabbedMyPlaceActivity map = (VVSTabbedMyPlaceActivity) main.getCurrentActivity();
		AppHost.draw(main);
		// the map type chosen last is switched to in the background (CycleMap.setMapType): its tiles come first
		waitFor(() -> map.cycleMap.getMapView().getLayers().get(0) instanceof TiledLayer);
		return map;
	}

	/** Picks a path from the cycle paths tab, loading them first; the map tab shows it. */
	private void showOfficialPath(int index) throws Exception {
		main.getTabHost().getTabWidget().getChildTabViewAt(CYCLE_PATHS_TAB).performClick();
		host.deliverStartedActivities();
		final ListView list = (ListView) main.getCurrentActivity().findViewById(R.id.list);
		if (list.getCount() == 0) {
			final View page = main.getCurrentActivity().getWindow().getDecorView();
			waitFor(() -> findText(page, main.getString(R.string.cycle_paths_update_required))).performClick();
			waitFor(() -> list.getCount() == 3);
		}
		list.performItemClick(list.getAdapter().getView(index, null, list), index, list.getAdapter().getItemId(index));
		host.deliverStartedActivities();
		assertEquals("aroundMe", main.getTabHost().getCurrentTabTag());
		AppHost.draw(main);
	}

	private static CyclePath shownPath(VVSTabbedMyPlaceActivity map) {
		return ReflectionHelpers.getField(map, "shownTrip");
	}

	private static TiledLayer tileLayer(VVSTabbedMyPlaceActivity map) {
		return (TiledLayer) map.cycleMap.getMapView().getLayers().get(0);
	}

	/** Opens the action bar's overflow menu and taps its entry. */
	private void overflow(int text) {
		((ViewGroup) main.findViewById(R.id.action_bar_action_container)).getChildAt(0).performClick();
		PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		idle();
		click(menu.getContentView(), main.getString(text));
		idle();
	}

	private static Dialog dialog() {
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private void click(Dialog dialog, int text) {
		click(dialog, main.getString(text));
	}

	private static void click(Dialog dialog, String text) {
		click(dialog.getWindow().getDecorView(), text);
	}

	private static void click(View root, String text) {
		View v = findText(root, text);
		assertNotNull(text, v);
		v.performClick();
		idle();
	}

	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private static View findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** A distance shown as "12,3 km" or "12.3 km". */
	private static double km(VVSTabbedMyPlaceActivity map, int id) {
		String text = ((TextView) map.findViewById(id)).getText().toString();
		return Double.parseDouble(text.substring(0, text.length() - 3).replace(',', '.'));
	}

	private static int countText(View v, String text) {
		int count = v instanceof TextView && text.equals(((TextView) v).getText().toString()) ? 1 : 0;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				count += countText(((ViewGroup) v).getChildAt(i), text);
		return count;
	}

	private void touch(View view, int action, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN)
			downTime = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	/** Two fingers on a horizontal line through the view's centre, spread from one gap to another. */
	private void pinch(View view, int fromGap, int toGap) {
		downTime = SystemClock.uptimeMillis();
		float cx = view.getWidth() / 2, cy = view.getHeight() / 2;
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, cx - fromGap / 2, cy, 0));
		int[] gaps = { fromGap, fromGap, (fromGap + toGap) / 2, toGap };
		int[] actions = { MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE };
		for (int i = 0; i <= gaps.length; i++) {
			int gap = i < gaps.length ? gaps[i] : toGap;
			int action = i < gaps.length ? actions[i] : MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			for (int f = 0; f < 2; f++) {
				ids[f].id = f;
				at[f].x = cx + (f == 0 ? -gap : gap) / 2f;
				at[f].y = cy;
			}
			view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, cx - toGap / 2, cy, 0));
		idle();
	}

	/**
	 * Picks Stuttgart Hauptbahnhof as the origin and Esslingen Bahnhof as the destination on the
	 * map (by long presses); the map then shows the calculated route.
	 */
	private void calculatedRoute(VVSTabbedMyPlaceActivity map) throws Exception {
		MapSurfaceView view = map.cycleMap.getMapView();
		click(pressAt(view, 3513353, 750400, "Stuttgart, Hauptbahnhof"), " A    " + main.getString(R.string.as_origin));
		host.deliverStartedActivities();
		main.getTabHost().getTabWidget().getChildTabViewAt(MAP_TAB).performClick();
		host.deliverStartedActivities();
		click(pressAt(view, 3522434, 755430, "Esslingen am Neckar, Bahnhof"), " C    " + main.getString(R.string.as_destination));
		waitFor(() -> map.mapState == 0);
		AppHost.draw(main);
	}

	/** Taps the pin at a point of the map (its tip), which opens the stops dialog. */
	private void stops(VVSTabbedMyPlaceActivity map, RoutePoint at) {
		MapSurfaceView view = map.cycleMap.getMapView();
		view.setViewport(at.x, at.y, 5);
		AppHost.draw(main);
		tap(view, view.getWidth() / 2, view.getHeight() / 2 - 10);
	}

	private static float[] toScreen(MapSurfaceView view, double x, double y) {
		double f = view.getMapConfiguration().getZoomlevel(view.getZoomlevel()).getPixelToWorldFactorX();
		return new float[] { (float) (view.getWidth() / 2 + (x - view.getCenter().getCoordX()) * f),
				(float) (view.getHeight() / 2 + (y - view.getCenter().getCoordY()) * f) };
	}

	private static RoutePoint last(List<RoutePoint> route) {
		return route.get(route.size() - 1);
	}

	/** Within 400 m (a trip starts and ends at the street nearest to its point). */
	private static void assertNear(RoutePoint p, double x, double y) {
		assertTrue(p.x + "," + p.y, Math.hypot(p.x - x, p.y - y) < 400);
	}

	/** A long press on a place, shown in the middle of the map: its routing dialog, once named. */
	private Dialog pressAt(MapSurfaceView view, double x, double y, String name) throws Exception {
		view.setViewport(x, y, 5);
		longPress(view, view.getWidth() / 2, view.getHeight() / 2);
		final Dialog dialog = dialog();
		waitFor(() -> findText(dialog.getWindow().getDecorView(), name) != null);
		return dialog;
	}

	private void longPress(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(view, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	private static LocationManager locations() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** A GPS fix a few seconds after the last one. */
	private void fix(double latitude, double longitude) throws Exception {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		Shadows.shadowOf(locations()).simulateLocation(fix);
		idle();
	}

	/** A fix at a point of the map system, through the coordinates the device would report. */
	private void fixAt(double x, double y) throws Exception {
		com.ixvatro.common.util.coords.transformation.Coordinate wgs = new com.ixvatro.common.util.coords.transformation.CoordinateTransformer(
				AppConfig.getInstance().Map_Name, "WGS84[DD.ddddd]")
				.transformCoordinate(new com.ixvatro.common.util.coords.transformation.Coordinate(x, y));
		fix(wgs.getY(), wgs.getX());
	}

	private static boolean hasPointAt(PointLayer layer, double x, double y) {
		for (PointLayer.InteractablePoint p : layer.getPoints())
			if (Math.abs(p.odv.getCoordX() - x) < 1 && Math.abs(p.odv.getCoordY() - y) < 1)
				return true;
		return false;
	}

	private static List<String> names(PointLayer layer) {
		List<String> names = new ArrayList<String>();
		for (PointLayer.InteractablePoint p : layer.getPoints())
			names.add(p.odv.getName());
		return names;
	}

	private static boolean onScreen(VVSTabbedMyPlaceActivity map, RoutePoint p) {
		MapSurfaceView view = map.cycleMap.getMapView();
		double f = view.getMapConfiguration().getZoomlevel(view.getZoomlevel()).getPixelToWorldFactorX();
		return Math.abs(p.x - view.getCenter().getCoordX()) * f < view.getWidth() / 2
				&& Math.abs(p.y - view.getCenter().getCoordY()) * f < view.getHeight() / 2;
	}

	private static double distanceToRoute(List<RoutePoint> route, double x, double y) {
		double best = Double.MAX_VALUE;
		for (int i = 1; i < route.size(); i++) {
			RoutePoint a = route.get(i - 1), b = route.get(i);
			double dx = b.x - a.x, dy = b.y - a.y, l = dx * dx + dy * dy;
			double t = l == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / l));
			best = Math.min(best, Math.hypot(a.x + t * dx - x, a.y + t * dy - y));
		}
		return best;
	}

	/** Waits for the tile under the map's centre to be fetched from the tile server. */
	private void waitForTileUnderCentre(VVSTabbedMyPlaceActivity map, String type) throws Exception {
		MapSurfaceView view = map.cycleMap.getMapView();
		MapConfiguration.ZoomlevelConfiguration z = view.getMapConfiguration().getZoomlevel(view.getZoomlevel());
		int col = (int) ((view.getCenter().getCoordX() - z.realOffsetX) / z.getRealTileWidth());
		int row = (int) ((view.getCenter().getCoordY() - z.realOffsetY) / z.getRealTileHeight());
		final File tile = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
				"cache/" + type + "/" + view.getZoomlevel() + "/" + row + "_" + col + ".png");
		waitFor(() -> {
			AppHost.draw(main);
			return tile.exists();
		});
	}

	/** Lets the app work (background requests, main thread) until the condition holds. */
	private <T> T waitFor(Callable<T> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			host.deliverStartedActivities();
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
