package com.ixvatro.common.hermes;

import android.content.Context;
import android.provider.Settings;

import com.ixvatro.common.hermes.HermesListener.MessageHeaders;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Navigation along a route in map coordinates (metres): follows the device's position, places
 * each fix on the route and tells its listeners where the cyclist is, the next turn as it nears,
 * when the route is left and when its end is reached.
 */
public class Hermes implements GlobalDataManager.CurrentOdvListener {

	private static final String LOG_TAG = "Hermes";

	/** Farther from the route than this counts as off the route. */
	static final double OFF_TRACK_METRES = 50;

	/** This close to the route's last point counts as arrived. */
	static final double DESTINATION_METRES = 30;

	/** The next turn is told once when it lies this far ahead along the route, or less. */
	static final double NEXT_TURN_METRES = 100;

	/** How long to wait for a first fix before asking again. */
	private static final long POSITION_TIMESPAN = 60 * 1000L;

	private final Context context;
	private final List<HermesListener> listeners = new CopyOnWriteArrayList<HermesListener>();
	private List<RoutePoint> route = new ArrayList<RoutePoint>();
	private List<TurnInstruction> turns = new ArrayList<TurnInstruction>();
	/** Metres along the route to each turn instruction. */
	private double[] turnsAlong = new double[0];
	/** Index of the turn told last, -1 before any. */
	private int toldTurn = -1;
	private boolean running = false;
	private boolean offTrack = false;
	private boolean arrived = false;

	public Hermes(Context context) {
		this.context = context;
	}

	public void addListener(HermesListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(HermesListener listener) {
		listeners.remove(listener);
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Starts following the position along the route (its points in order) with its turn
	 * instructions (in order).
	 */
	public void start(List<RoutePoint> route, List<TurnInstruction> turns) {
		if (running)
			stop();
		this.route = new ArrayList<RoutePoint>(route);
		this.turns = new ArrayList<TurnInstruction>(turns);
		turnsAlong = new double[turns.size()];
		for (int i = 0; i < turns.size(); i++)
			turnsAlong[i] = placeOnRoute(turns.get(i).getX(), turns.get(i).getY())[3];
		toldTurn = -1;
		offTrack = false;
		arrived = false;
		running = true;
		Log.d(LOG_TAG, "navigation started on " + route.size() + " points");
		tell(MessageHeaders.TURNED_ON);

		// The screen is kept on unless the user turned that off (see CycleMap.setNavigationMode).
		boolean keepScreenOn = Boolean.parseBoolean(ProfileManager.getInstance().getMyPreferences()
				.getString("prefs_key_hermes_automatic_keepscreenonoption_enabled", "true"));
		if (!keepScreenOn) {
			long timeout = Settings.System.getLong(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Long.MAX_VALUE);
			tell(MessageHeaders.POWER_SAVE_MODE_ON, Long.valueOf(timeout > 0 ? timeout : Long.MAX_VALUE));
		}
		GlobalDataManager.getInstance().startLocationListeners(this, POSITION_TIMESPAN);
	}

	public void stop() {
		if (!running)
			return;
		running = false;
		GlobalDataManager.getInstance().removeLocationListener(this);
		Log.d(LOG_TAG, "navigation stopped");
		tell(MessageHeaders.TURNED_OFF);
	}

	@Override
	public void onNewCurrentOdv(Odv currentOdv) {
		if (!running || route.isEmpty())
			return;
		// the current position is in the map system already (GlobalDataManager)
		onPosition(currentOdv.getCoordX(), currentOdv.getCoordY());
	}

	@Override
	public void onUpdatesStopped() {
		// No fix yet: keep asking while the navigation runs.
		if (running)
			GlobalDataManager.getInstance().startLocationListeners(this, POSITION_TIMESPAN);
	}

	/**
	 * Places a position (map coordinates) on the route and reports it.
	 */
	void onPosition(double x, double y) {
		double[] placed = placeOnRoute(x, y);
		TwoReturnValues<RoutePoint, Double> closest = new TwoReturnValues<RoutePoint, Double>(
				new RoutePoint(placed[0], placed[1]), placed[2]);
		tell(MessageHeaders.CLOSEST_POINT_ON_ROUTE_CALCULATED, closest);

		if (closest.secondValue > OFF_TRACK_METRES) {
			if (!offTrack) {
				offTrack = true;
				tell(MessageHeaders.STATUS_OFF_TRACK, closest.secondValue);
			}
		} else {
			offTrack = false;
			tellNextTurn(placed[3]);
		}

		RoutePoint end = route.get(route.size() - 1);
		if (!arrived && end.distanceTo(x, y) <= DESTINATION_METRES) {
			arrived = true;
			tell(MessageHeaders.DESTINATION_REACHED);
		}
	}

	/**
	 * Tells the first turn ahead of a position (metres along the route) once, when it is near.
	 */
	private void tellNextTurn(double along) {
		int next = 0;
		while (next < turns.size() && turnsAlong[next] <= along)
			next++;
		if (next < turns.size() && next > toldTurn && turnsAlong[next] - along <= NEXT_TURN_METRES) {
			toldTurn = next;
			tell(MessageHeaders.NEXT_TURN, Double.valueOf(turnsAlong[next] - along), turns.get(next));
		}
	}

	/**
	 * The point of the route's polyline nearest to (x, y): its coordinates, its distance and the
	 * metres along the route to it.
	 */
	private double[] placeOnRoute(double x, double y) {
		RoutePoint best = route.get(0);
		double bestDistance = best.distanceTo(x, y);
		double bestAlong = 0;
		double along = 0;
		for (int i = 1; i < route.size(); i++) {
			RoutePoint a = route.get(i - 1);
			RoutePoint b = route.get(i);
			double dx = b.x - a.x;
			double dy = b.y - a.y;
			double lengthSquared = dx * dx + dy * dy;
			double t = lengthSquared == 0 ? 0 : ((x - a.x) * dx + (y - a.y) * dy) / lengthSquared;
			t = Math.max(0, Math.min(1, t));
			RoutePoint p = new RoutePoint(a.x + t * dx, a.y + t * dy);
			double d = p.distanceTo(x, y);
			double length = Math.sqrt(lengthSquared);
			if (d < bestDistance) {
				best = p;
				bestDistance = d;
				bestAlong = along + t * length;
			}
			along += length;
		}
		return new double[] { best.x, best.y, bestDistance, bestAlong };
	}

	private void tell(MessageHeaders msg, Object... data) {
		for (HermesListener listener : listeners) {
			listener.onSomethingHappened(msg, data);
		}
	}
}
