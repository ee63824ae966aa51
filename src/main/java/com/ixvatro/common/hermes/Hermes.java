package com.ixvatro.common.hermes;

import android.content.Context;
import android.provider.Settings;

import com.ixvatro.common.hermes.HermesListener.MessageHeaders;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Navigation along a route in map coordinates (metres): follows the device's position, places
 * each fix on the route and tells its listeners where the cyclist is, when the route is left and
 * when its end is reached.
 */
public class Hermes implements GlobalDataManager.CurrentOdvListener {

	private static final String LOG_TAG = "Hermes";

	/** Farther from the route than this counts as off the route. */
	static final double OFF_TRACK_METRES = 50;

	/** This close to the route's last point counts as arrived. */
	static final double DESTINATION_METRES = 30;

	/** How long to wait for a first fix before asking again. */
	private static final long POSITION_TIMESPAN = 60 * 1000L;

	private final Context context;
	private final List<HermesListener> listeners = new CopyOnWriteArrayList<HermesListener>();
	private List<RoutePoint> route = new ArrayList<RoutePoint>();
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
	 * Starts following the position along the route (its points in order).
	 */
	public void start(List<RoutePoint> route) {
		if (running)
			stop();
		this.route = new ArrayList<RoutePoint>(route);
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
		TwoReturnValues<RoutePoint, Double> closest = closestPointOnRoute(x, y);
		tell(MessageHeaders.CLOSEST_POINT_ON_ROUTE_CALCULATED, closest);

		if (closest.secondValue > OFF_TRACK_METRES) {
			if (!offTrack) {
				offTrack = true;
				tell(MessageHeaders.STATUS_OFF_TRACK, closest.secondValue);
			}
		} else {
			offTrack = false;
		}

		RoutePoint end = route.get(route.size() - 1);
		if (!arrived && end.distanceTo(x, y) <= DESTINATION_METRES) {
			arrived = true;
			tell(MessageHeaders.DESTINATION_REACHED);
		}
	}

	/**
	 * The point of the route's polyline nearest to (x, y), and its distance.
	 */
	TwoReturnValues<RoutePoint, Double> closestPointOnRoute(double x, double y) {
		RoutePoint best = route.get(0);
		double bestDistance = best.distanceTo(x, y);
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
			if (d < bestDistance) {
				best = p;
				bestDistance = d;
			}
		}
		return new TwoReturnValues<RoutePoint, Double>(best, bestDistance);
	}

	private void tell(MessageHeaders msg, Object... data) {
		for (HermesListener listener : listeners) {
			listener.onSomethingHappened(msg, data);
		}
	}
}
