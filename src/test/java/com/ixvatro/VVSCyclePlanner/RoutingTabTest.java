/*
 * Drives the routing tab of the app through its real activities under Robolectric. Each test
 * covers one job of the tab: entering points from suggestions, vias, trip types, the time picker,
 * settings, history, results, details, map recalculation and error messages. Every test starts
 * from standin.Main.startAll(), a profile emptied of stored choices and a MainScreen freshly
 * launched through AppHost. The helpers run the main looper in 100 ms steps, or poll a condition,
 * so that the asynchronous stop-finder and trip requests can finish. The UI is read back as
 * strings: panel rows as "letter name", and result rows as their texts joined with " / ". An
 * activity started by a click reaches the test only after host.deliverStartedActivities().
 */
package com.ixvatro.VVSCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixvatro.VVSCyclePlanner.ui.VVSTabbedSettings;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.cycleCommon.template.MainScreen;
import com.ixvatro.cycleCommon.template.RoutingHistoryActivity;
import com.ixvatro.cycleCommon.template.TabbedRoutingActivity;
import com.ixvatro.cycleCommon.ui.AutoCompleteTextViewWithIcon;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.mobeta.android.dslv.DragSortListView;

import host.AppHost;
import host.TabHosting;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInTestRunner;

/**
 * The routing tab (tab 0) from the app's start against the stand-in EFA: one test per job of the
 * tab, each through the real activities.
 */
@RunWith(StandInTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { TabHosting.PlatformTabHost.class, TabHosting.PlatformTabSpec.class, TabHosting.PlatformTabActivity.class,
		TabHosting.HostedLocalActivityManager.class })
public class RoutingTabTest {

	// Compared exactly with Odv.getFullName() of the suggestions and with the panel rows, so each
	// must be the full name the stop finder returns.
	private static final String CENTRAL_STATION = "Stuttgart, Hauptbahnhof";
	private static final String ESSLINGEN = "Esslingen am Neckar, Bahnhof";
	private static final String CANNSTATT = "Stuttgart, Bad Cannstatt";

	// Launches the app, creates the activities that clicks start, and reports the front one
	// through top().
	private AppHost host;
	private MainScreen main;
	// The activity shown right after launch, cast to the routing activity, so the app must open on
	// that tab.
	private VVSTabbedRoutingActivity routing;

	@Before
	public void startTheApp() throws Exception {
		standin.Main.startAll();
		// The profile outlives the app between tests: its choices are dropped, as on a fresh install.
		ProfileManager profile = ProfileManager.getInstance();
		profile.getMyPreferences().edit().clear().commit();
		profile.removeStatePreference("cyclePathType");
		profile.removeStatePreference("TripRequestPool.ExcludedBatch");
		// init() runs only after the clear and the removals, so the profile is rebuilt from the
		// emptied preferences rather than from the previous test's choices.
		profile.init();
		// A phone's screen is touched: its windows are in touch mode.
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
		host = new AppHost();
		main = (MainScreen) host.launch();
		routing = (VVSTabbedRoutingActivity) main.getCurrentActivity();
		// Lets the first layout and the tasks posted at startup run before any test touches a
		// view.
		settle(300);
	}

	// ---- driving the app

	private static void settle(long millis) throws Exception {
		// Looper time moves in whole 100 ms steps, so millis rounds up: settle(250) runs t = 0,
		// 100 and 200, which is three steps or 300 ms. The 20 ms of real sleep in each step gives
		// background threads time to post their results.
		for (long t = 0; t < millis; t += 100) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Gives up after 300 rounds, about 30 s of looper time and 9 s of real sleep. The
		// condition is checked after each idle, so a condition that is already true still costs
		// one step.
		for (int i = 0; i < 300; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call())
				return;
			Thread.sleep(30);
		}
		// The message names what was awaited, for example "no suggestions for Bahnhof".
		throw new AssertionError("no " + what);
	}

	private DragSortListView points() {
		return (DragSortListView) routing.findViewById(R.id.routing_points_listview);
	}

	private AutoCompleteTextViewWithIcon row(int i) {
		// getChildAt counts visible children, not adapter positions, so the row must be on screen;
		// otherwise the call fails on null.
		return (AutoCompleteTextViewWithIcon) points().getChildAt(i).findViewById(R.id.routing_activity_point_input);
	}

	/** The rows of the panel as "letter name". */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < points().getChildCount(); i++)
			rows.add(((TextView) points().getChildAt(i).findViewById(R.id.list_row_letter)).getText() + " " + row(i).getText());
		return rows;
	}

	private static List<String> list(String... items) {
		List<String> list = new ArrayList<String>();
		for (String item : items)
			list.add(item);
		return list;
	}

	/** Types into a row and waits for the suggestions of the stop finder. */
	private ListAdapter type(int row, String text) throws Exception {
		final AutoCompleteTextViewWithIcon input = row(row);
		// The row is focused before the text is set, so the focused field is the one that filters
		// and shows its popup.
		input.requestFocus();
		input.setText(text);
		settle(100);
		waitFor("suggestions for " + text, new Callable<Boolean>() {
			public Boolean call() {
				// Done only when the popup is open and the adapter holds at least one suggestion;
				// an empty answer runs into waitFor's failure.
				return input.isPopupShowing() && input.getAdapter().getCount() > 0;
			}
		});
		return input.getAdapter();
	}

	/** Types into a row and taps the suggestion with the given name. */
	private void pick(int row, String text, String name) throws Exception {
		ListAdapter suggestions = type(row, text);
		for (int i = 0; i < suggestions.getCount(); i++) {
			// Matches on the full name, so a typed "Hauptbahnhof" selects "Stuttgart,
			// Hauptbahnhof" from the suggestions.
			if (((Odv) suggestions.getItem(i)).getFullName().equals(name)) {
				// Builds the suggestion's view from the adapter and clicks it, which sets the
				// point just as a tap on the popup does.
				suggestions.getView(i, null, (ViewGroup) row(row).getParent()).performClick();
				settle(200);
						return;
			}
		}
		throw new AssertionError("no suggestion " + name);
	}

	private void route(String... names) throws Exception {
		pick(0, "Hauptbahnhof", CENTRAL_STATION);
		pick(1, "Esslingen Bahnhof", ESSLINGEN);
		// Only whether names are given matters: any non-empty call adds a third row and always
		// picks CANNSTATT, while two points are always set first.
		if (names.length > 0) {
				routing.findViewById(R.id.routing_activity_add_point).performClick();
				// The new row must be laid out before pick(2, ...) can look it up by child index.
				settle(300);
				pick(2, "Bad Cannstatt", CANNSTATT);
		}
	}

	/** Taps "calculate" and waits for the result list or a message. */
	private void calculate() throws Exception {
		// Without the reset, a toast from an earlier step would end the wait at once.
		ShadowToast.reset();
		routing.findViewById(R.id.routing_activity_calculate).performClick();
		waitFor("result", new Callable<Boolean>() {
			public Boolean call() {
				// A toast also ends the wait, so the error cases return with the panel still
				// shown.
				return routing.getCurrentState() == TabbedRoutingActivity.STATE_ROUTING_RESULT || ShadowToast.getLatestToast() != null;
			}
		});
		settle(200);
	}

	/** The rows of the result list, each as its texts. */
	private List<String> results() {
		List<String> rows = new ArrayList<String>();
		ViewGroup list = (ViewGroup) routing.findViewById(R.id.tabbed_routing_resultpage_listview);
		// Trip rows sit at even child indices (child 2 is the second trip, opened in
		// publicTransportTripOpensItsDetails), so the odd children are skipped.
		for (int i = 0; i < list.getChildCount(); i += 2)
			rows.add(texts(list.getChildAt(i)));
		return rows;
	}

	// Walks depth first. A TextView, including a subclass such as a Button, gives its own text,
	// even an empty one. A ViewGroup joins its children's non-empty texts with " / ", and any
	// other view gives "". For example, a row holding "Route 1: Attraktive Route" and a group with
	// "Rad 14.1 km  | 0:55" reads "Route 1: Attraktive Route / Rad 14.1 km  | 0:55".
	private static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		StringBuilder b = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String t = texts(((ViewGroup) view).getChildAt(i));
				if (t.length() > 0)
					b.append(b.length() > 0 ? " / " : "").append(t);
			}
		}
		return b.toString();
	}

	private static <T extends View> T find(View view, Class<T> type, int index) {
		List<T> found = new ArrayList<T>();
		collect(view, type, found);
		// index counts matches in depth-first pre-order, a parent before its children; asking past
		// the last match throws IndexOutOfBoundsException.
		return found.get(index);
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), type, found);
	}

	private Activity open(int button) {
		routing.findViewById(button).performClick();
		// The click only records the start; the new activity exists, and is on top, after this
		// delivery.
		host.deliverStartedActivities();
		return host.top();
	}

	private void close(Activity activity) throws Exception {
		activity.onBackPressed();
		// Delivery lets the host finish the closed activity and bring the routing screen back
		// before the looper settles.
		host.deliverStartedActivities();
		settle(300);
	}

	// ---- the jobs

	/**
	 * The panel shows the route's points, vias included, when it comes back, and a tick of
	 * the clock brings the time field up to date.
	 */
	@Test
	public void panelShowsThePointsAndKeepsTheTimeCurrent() throws Exception {
		assertEquals(list("A ", "B "), rows());
		route(CANNSTATT);
		calculate();
		routing.onBackPressed();
		settle(300);

		assertEquals(TabbedRoutingActivity.STATE_PANEL, routing.getCurrentState());
		assertEquals(list("A " + CENTRAL_STATION, "B " + ESSLINGEN, "C " + CANNSTATT), rows());
		TextView time = (TextView) routing.findViewById(R.id.routing_activity_datetime_input);
		// The field is emptied first, so the check below passes only if the tick wrote the time
		// again.
		time.setText("");
		routing.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		settle(100);
		// "Abfahrt: " prefixes a departure time; the arrival picked in
		// dateAndTimePickerSetsAnArrival gives "Ankunft: " instead.
		assertTrue(time.getText().toString(), time.getText().toString().startsWith("Abfahrt: "));
	}

	/**
	 * An empty field offers the current position and the places used recently; typed text
	 * gets the stop finder's places; a tapped suggestion or Enter sets the point.
	 */
	@Test
	public void placeSearchSuggestsAndSetsThePoint() throws Exception {
		pick(0, "Hauptbahnhof", CENTRAL_STATION);
		assertEquals("5006118", routing.getRoutingController().getOrigin().getID());

		final AutoCompleteTextViewWithIcon destination = row(1);
		destination.requestFocus();
		// A touch released on the empty, focused field opens the list of the current position and
		// recent places without any typing.
		destination.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		waitFor("recent places", new Callable<Boolean>() {
			public Boolean call() {
				// At least three entries are needed: the current position, an entry named "Zuletzt
				// verwendet" and the origin just picked in row 0.
				return destination.isPopupShowing() && destination.getAdapter().getCount() >= 3
						&& Odv.TYPE_ODV_CURRENT_POSITION.equals(((Odv) destination.getAdapter().getItem(0)).getType());
			}
		});
		assertEquals("Zuletzt verwendet", ((Odv) destination.getAdapter().getItem(1)).getName());
		assertEquals(CENTRAL_STATION, ((Odv) destination.getAdapter().getItem(2)).getFullName());

		ListAdapter stations = type(1, "Bahnhof");
		// The first suggestion is read before Enter, since Enter must set exactly that one as the
		// destination.
		Odv first = (Odv) stations.getItem(0);
		assertTrue(stations.getCount() > 1);
		destination.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(first.getFullName(), routing.getRoutingController().getDestination().getFullName());
		assertEquals(first.getFullName(), destination.getText().toString());
	}

	/**
	 * Points are added (ten at most), moved and deleted, and the leg to a point can take the
	 * bike on public transport; with vias the trip-type buttons hide.
	 */
	@Test
	public void pointsAreAddedMovedAndDeletedWithTheModeOfEachLeg() throws Exception {
		route(CANNSTATT);
		View tripTypes = routing.findViewById(R.id.routing_activity_bike_selection);
		// With a via in the route, the trip-type buttons are INVISIBLE; they come back once the
		// via is deleted below.
		assertEquals(View.INVISIBLE, tripTypes.getVisibility());

		// Dragging a row takes the focus from the row being edited.
		routing.findViewById(R.id.routing_activity_routing_panel).clearFocus();
		// Moves the third row to the second place; the letters follow the positions, so Cannstatt
		// becomes B and Esslingen becomes C.
		points().moveItem(2, 1);
		settle(300);
		assertEquals(list("A " + CENTRAL_STATION, "B " + CANNSTATT, "C " + ESSLINGEN), rows());
		// The vehicle button on row C sets the mode of the leg into that point; the single result
		// then contains the S1 line.
		points().getChildAt(2).findViewById(R.id.list_vehicle_button).performClick();
		calculate();
		List<String> trips = results();
		assertEquals(1, trips.size());
		assertTrue(trips.get(0), trips.get(0).contains("S1"));

		routing.onBackPressed();
		settle(300);
		// Deletes row B, now Cannstatt, which leaves two points and brings the trip-type buttons
		// back.
		points().getChildAt(1).findViewById(R.id.list_delete_button).performClick();
		settle(300);
		assertEquals(list("A " + CENTRAL_STATION, "B " + ESSLINGEN), rows());
		assertEquals(View.VISIBLE, routing.findViewById(R.id.routing_activity_bike_selection).getVisibility());

		// Starting from two points, eight clicks reach ten rows; the last two clicks must add
		// nothing.
		for (int i = 0; i < 10; i++) {
			routing.findViewById(R.id.routing_activity_add_point).performClick();
			settle(100);
		}
		assertEquals(10, points().getAdapter().getCount());
	}

	/** The trip-type buttons ask for public-transport trips or cycle trips alone. */
	@Test
	public void tripTypeButtonsChooseCycleOrPublicTransportTrips() throws Exception {
		route();
		// One click on the bike selection limits the request to "Rad und ÖPNV" trips, so a single
		// result is expected.
		routing.findViewById(R.id.routing_activity_bike_selection).performClick();
		calculate();
		assertEquals(1, results().size());
		assertTrue(results().get(0), results().get(0).startsWith("Route 1: Rad und ÖPNV"));

		routing.onBackPressed();
		settle(300);
		// The first click here undoes the earlier selection; the carry-bike button then leaves
		// only the "Attraktive Route" cycle trip.
		routing.findViewById(R.id.routing_activity_bike_selection).performClick();
		routing.findViewById(R.id.routing_activity_carry_bike_selection).performClick();
		calculate();
		assertEquals(1, results().size());
		assertTrue(results().get(0), results().get(0).startsWith("Route 1: Attraktive Route"));
	}

	/** The picker sets an arrival time, which the trips keep to. */
	@Test
	public void dateAndTimePickerSetsAnArrival() throws Exception {
		route();
		routing.findViewById(R.id.routing_activity_datetime_input).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		picker.findViewById(com.ixvatro.cycleCommon.R.id.routingui_time_picker_arrival).performClick();
		// The pickers are found in depth-first order; the text checked below ends in " 18:00", so
		// pickers 1 and 2 hold the hour and the minute.
		find(picker.getWindow().getDecorView(), NumberPicker.class, 0).setValue(1);
		find(picker.getWindow().getDecorView(), NumberPicker.class, 1).setValue(18);
		find(picker.getWindow().getDecorView(), NumberPicker.class, 2).setValue(0);
		picker.findViewById(com.ixvatro.cycleCommon.R.id.routingui_time_picker_ok).performClick();

		String time = ((TextView) routing.findViewById(R.id.routing_activity_datetime_input)).getText().toString();
		assertTrue(time, time.startsWith("Ankunft: ") && time.endsWith(" 18:00"));
		calculate();
		String pt = results().get(1);
		// The part after "-" is the public-transport trip's arrival, optionally preceded by a
		// date: "07:12-17:48 " matches, but "07:12-18:05 " does not.
		assertTrue(pt, pt.matches(".*-(\\d\\d\\.\\d\\d\\.\\d{4} )?(17:\\d\\d|18:00) .*"));
	}

	/** A new route empties the points and takes the time from the clock again. */
	@Test
	public void newRouteClearsThePoints() throws Exception {
		route(CANNSTATT);
		routing.findViewById(R.id.routing_activity_datetime_input).performClick();
		// OK without any change fixes the shown time, so the ticks below refresh it only if the
		// new route made the field follow the clock again.
		ShadowDialog.getLatestDialog().findViewById(com.ixvatro.cycleCommon.R.id.routingui_time_picker_ok).performClick();
		routing.findViewById(R.id.routing_activity_new_trip).performClick();
		settle(300);

		assertEquals(list("A ", "B "), rows());
		// After the reset the origin is an Odv with an empty full name, not null.
		assertEquals("", routing.getRoutingController().getOrigin().getFullName());
		assertEquals(2, main.mainControlList.size());
		TextView time = (TextView) routing.findViewById(R.id.routing_activity_datetime_input);
		for (int tick = 0; tick < 2; tick++) {
			time.setText("");
			routing.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			settle(100);
		}
		assertTrue(time.getText().toString(), time.getText().toString().startsWith("Abfahrt: "));
	}

	/**
	 * The route type and options chosen in the settings go into the next request and are
	 * there again after a restart (the app's start reads the stored choices back).
	 */
	@Test
	public void settingsReachTheRequestAndSurviveARestart() throws Exception {
		route();
		Activity settings = open(R.id.routing_activity_settings);
		assertTrue(settings instanceof VVSTabbedSettings);
		// Chooses the custom cycle path type, a speed of 10, the elevation option and the
		// exclusion of transport mode 0, then closes the settings so the choices apply.
		settings.findViewById(R.id.settings_custom_cyclepath_type).performClick();
		((EditText) settings.findViewById(R.id.settings_cycleSpeed)).setText("10");
		settings.findViewById(R.id.settings_elevFac).performClick();
		settings.findViewById(R.id.settings_public_transport).findViewWithTag("exclMOT_0").performClick();
		close(settings);

		calculate();
		String custom = results().get(0);
		// The custom route's cycle time starts with "1:2", where calculationListsOneRowPerTrip
		// expects "0:5" under the default settings for the same 14.1 km.
		assertTrue(custom, custom.startsWith("Route 1: Individuelle Route / Rad 14.1 km  | 1:2"));

		// init() reads the stored choices back as the app's start does, so the checks below read
		// what was stored, not what is held in memory.
		ProfileManager.getInstance().init();
		routing.onBackPressed();
		settings = open(R.id.routing_activity_settings);
		assertTrue(((CheckedTextView) settings.findViewById(R.id.settings_custom_cyclepath_type)).isChecked());
		assertEquals("10", ((EditText) settings.findViewById(R.id.settings_cycleSpeed)).getText().toString());
		assertTrue(((CheckedTextView) settings.findViewById(R.id.settings_elevFac)).isChecked());
		// The elevation box is checked while the stored "elevFac" is "0"; both are asserted as the
		// code keeps them.
		assertEquals("0", ProfileManager.getInstance().getPrefs().getString("elevFac", null));
		assertFalse(((CheckedTextView) settings.findViewById(R.id.settings_public_transport).findViewWithTag("exclMOT_0")).isChecked());
		// The cleared box for tag exclMOT_0 and isMOTAllowed(0) returning false must agree.
		assertFalse(ProfileManager.getInstance().isMOTAllowed(0));
	}

	/** A route from the history fills the points again, its via included. */
	@Test
	public void historyFillsThePointsAgain() throws Exception {
		route(CANNSTATT);
		calculate();
		routing.onBackPressed();
		settle(300);
		// The points are cleared first, so the filled rows checked below can only come from the
		// history.
		routing.findViewById(R.id.routing_activity_new_trip).performClick();
		settle(300);

		Activity history = open(R.id.routing_activity_history);
		assertTrue(history instanceof RoutingHistoryActivity);
		ListView list = find(history.getWindow().getDecorView(), ListView.class, 0);
		// Clicks the newest entry, the route just calculated, with position 0 and id 0.
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.deliverStartedActivities();
		settle(300);

		// Picking an entry leads back to the main screen, with the route in the panel.
		assertSame(main, host.top());
		assertEquals(list("A " + CENTRAL_STATION, "B " + ESSLINGEN, "C " + CANNSTATT), rows());
	}

	/**
	 * The calculation shows its progress (with the time asked for) and can be cancelled;
	 * the list has one row per trip, the cycle trip first.
	 */
	@Test
	public void calculationListsOneRowPerTrip() throws Exception {
		route();
		// Clicked directly rather than through calculate(), so the progress dialog is caught while
		// it is still showing.
		routing.findViewById(R.id.routing_activity_calculate).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The first Button found in the progress dialog cancels the request, which leaves the tab
		// on the panel.
		find(progress.getWindow().getDecorView(), android.widget.Button.class, 0).performClick();
		settle(2000);
		assertFalse(progress.isShowing());
		assertEquals(TabbedRoutingActivity.STATE_PANEL, routing.getCurrentState());

		// Taken before the request, because the progress message shows the time asked for in
		// HH:mm.
		String now = new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date());
		calculate();
		progress = ShadowDialog.getLatestDialog();
		String message = ((TextView) progress.findViewById(com.ixvatro.cycleCommon.R.id.message)).getText().toString();
		assertTrue(message, message.contains(now) && message.contains(CENTRAL_STATION + " nach " + ESSLINGEN));
		// calculate() returns only after the result, by which time the progress has closed; its
		// message is still read from the dialog.
		assertFalse(progress.isShowing());
		List<String> trips = results();
		assertEquals(2, trips.size());
		// The cycle trip comes first: "Attraktive Route", 14.1 km, between 0:50 and 0:59.
		assertTrue(trips.get(0), trips.get(0).matches("Route 1: Attraktive Route / Rad 14\\.1 km  \\| 0:5\\d"));
		assertTrue(trips.get(1), trips.get(1).matches("Route 2: Rad und ÖPNV / \\d\\d:\\d\\d-\\d\\d:\\d\\d /  \\(0:\\d\\d\\) / S1"));
	}

	/** A public-transport trip opens its details; back leads to the list, then the panel. */
	@Test
	public void publicTransportTripOpensItsDetails() throws Exception {
		route();
		calculate();
		((ViewGroup) routing.findViewById(R.id.tabbed_routing_resultpage_listview)).getChildAt(2).performClick();
		settle(200);

		assertEquals(TabbedRoutingActivity.STATE_DETAILS_PAGE, routing.getCurrentState());
		String details = texts(routing.findViewById(R.id.tabbed_routing_details_container));
		assertTrue(details, details.startsWith("S1 ") && details.contains(CENTRAL_STATION) && details.contains(ESSLINGEN));
		// Back steps one state at a time: details to results, then results to panel.
		routing.onBackPressed();
		assertEquals(TabbedRoutingActivity.STATE_ROUTING_RESULT, routing.getCurrentState());
		routing.onBackPressed();
		assertEquals(TabbedRoutingActivity.STATE_PANEL, routing.getCurrentState());
	}

	/**
	 * A cycle trip opens on the map tab; a point dragged there, or chosen there as the
	 * origin, comes back as a new calculation shown on the map (a point chosen on the plain map
	 * comes to the panel: MapTabTest).
	 */
	@Test
	public void cycleTripOpensOnTheMapAndMapChoicesComeBack() throws Exception {
		route();
		calculate();
		((ViewGroup) routing.findViewById(R.id.tabbed_routing_resultpage_listview)).getChildAt(0).performClick();
		host.deliverStartedActivities();
		settle(300);

		assertEquals("aroundMe", main.getTabHost().getCurrentTabTag());
		assertSame(main.oneMapActivity, main.getCurrentActivity());
		final Trip shown = routing.getSelectedTrip();
		assertTrue(shown.isCycleTrip());

		Odv dragged = new Odv(3524299, 754755);
		Odv previous = shown.getDestination().copy();
		previous.addTag("TAG_DESTINATION");
		// Tagging the previous destination with TAG_DESTINATION makes reCalculate replace the
		// destination with the dragged point.
		routing.reCalculate(dragged, previous);
		waitFor("recalculation", new Callable<Boolean>() {
			public Boolean call() {
				// A new calculation is detected by the identity of the selected trip, not by its
				// content.
				return routing.getSelectedTrip() != shown;
			}
		});
		host.deliverStartedActivities();
		// The dragged coordinate comes back as a named place that is set as the destination.
		assertEquals("Esslingen am Neckar, Oberesslingen", routing.getRoutingController().getDestination().getFullName());
		assertTrue(routing.getSelectedTrip().isCycleTrip());
		assertEquals("aroundMe", main.getTabHost().getCurrentTabTag());

		final Trip afterDrag = routing.getSelectedTrip();
		Odv chosen = new Odv(3515868, 748480);
		chosen.setName("Bad Cannstatt");
		chosen.setPlaceName("Stuttgart");
		chosen.addTag("TAG_ORIGIN");
		((VVSTabbedMyPlaceActivity) main.oneMapActivity).actionAfterRoutingDialogSelected(chosen);
		waitFor("recalculation from the map", new Callable<Boolean>() {
			public Boolean call() {
				return routing.getSelectedTrip() != afterDrag;
			}
		});
		host.deliverStartedActivities();
		// assertSame: the controller keeps the chosen Odv object itself as the origin.
		assertSame(chosen, routing.getRoutingController().getOrigin());
		assertEquals("aroundMe", main.getTabHost().getCurrentTabTag());
	}

	/**
	 * An empty origin, a route without trips and an EFA out of reach each end in a message,
	 * and the progress closes.
	 */
	@Test
	public void errorsAreReported() throws Exception {
		// With no points set, the request is refused with a toast before anything is sent.
		calculate();
		assertEquals("Bitte geben Sie einen Start ein.", ShadowToast.getTextOfLatestToast());

		pick(0, "Radstation", "Stuttgart, Radstation Hauptbahnhof");
		pick(1, "Call a Bike", "Stuttgart, Call a Bike Hauptbahnhof");
		// Limits the request to public-transport trips, for which these two points give none.
		routing.findViewById(R.id.routing_activity_bike_selection).performClick();
		calculate();
		assertEquals("Es wurde keine Route gefunden.", ShadowToast.getTextOfLatestToast());
		// The latest dialog is the request's progress, which must be closed after the error.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The second click restores the default trip types before the unreachable-server case.
		routing.findViewById(R.id.routing_activity_bike_selection).performClick();
		AppConfig.EfaConfig efa = ProfileManager.getInstance().getActiveEfa();
		String baseUrl = efa.TripRequest_BaseUrl;
		efa.TripRequest_BaseUrl = "http://unreachable.transit.example/androidCycle/";
		try {
			calculate();
		} finally {
			// Restored in finally because the profile outlives the test; a failed calculate() must
			// not leave the active EFA pointing at the unreachable base URL.
			efa.TripRequest_BaseUrl = baseUrl;
		}
		// Only the presence of a toast is checked, not its text.
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(TabbedRoutingActivity.STATE_PANEL, routing.getCurrentState());
	}
}
