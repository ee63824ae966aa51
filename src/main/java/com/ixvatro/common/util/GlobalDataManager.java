package com.ixvatro.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.coords.transformation.Coordinate;
import com.ixvatro.common.util.coords.transformation.CoordinateTransformer;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app-wide store of values that screens hand each other by key, and the holder of the
 * device's current position (as the Odv "current position").
 */
public class GlobalDataManager {

	/**
	 * Hears of each new position fix, and when the search for one ends without a fix.
	 */
	public interface CurrentOdvListener {
		void onNewCurrentOdv(Odv currentOdv);

		void onUpdatesStopped();
	}

	private static GlobalDataManager instance;

	private final Map<String, Object> values = new HashMap<String, Object>();
	private final Odv currentOdv;
	private final List<CurrentOdvListener> locationListeners = new ArrayList<CurrentOdvListener>();
	private final Map<CurrentOdvListener, Runnable> timeouts = new HashMap<CurrentOdvListener, Runnable>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Context context;
	private boolean updatesRunning = false;

	private final LocationListener deviceListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			onNewLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public static synchronized GlobalDataManager getInstance() {
		if (instance == null)
			instance = new GlobalDataManager();
		return instance;
	}

	private GlobalDataManager() {
		currentOdv = new Odv();
		currentOdv.setType(Odv.TYPE_ODV_CURRENT_POSITION);
		currentOdv.setName(I18n.get("CurrentLocation"));
	}

	/**
	 * Gives the manager the app's context, which the location services need.
	 */
	public void setContext(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public synchronized Object getGlobalValue(String key) {
		return values.get(key);
	}

	public synchronized boolean hasGlobalValue(String key) {
		return values.containsKey(key);
	}

	public synchronized void saveGlobalValue(String key, Object value) {
		values.put(key, value);
	}

	public synchronized void removeGlobalValue(String key) {
		values.remove(key);
	}

	/**
	 * The current position; its coordinates are invalid until a fix arrived.
	 */
	public Odv getCurrentOdv() {
		return currentOdv;
	}

	private LocationManager locationManager() {
		return context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * A provider of positions (GPS or network) is switched on.
	 */
	public boolean locationServicesEnabled() {
		LocationManager lm = locationManager();
		if (lm == null)
			return false;
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Positions are being looked for.
	 */
	public synchronized boolean isLocationServiceActive() {
		return updatesRunning;
	}

	/**
	 * Tells the listener each new fix until it is removed. When no fix comes within timespan
	 * milliseconds, it is told onUpdatesStopped() and removed.
	 */
	@SuppressLint("MissingPermission")
	public void startLocationListeners(final CurrentOdvListener listener, long timespan) {
		synchronized (this) {
			if (!locationListeners.contains(listener))
				locationListeners.add(listener);
			Runnable old = timeouts.remove(listener);
			if (old != null)
				handler.removeCallbacks(old);
			Runnable timeout = new Runnable() {
				@Override
				public void run() {
					synchronized (GlobalDataManager.this) {
						timeouts.remove(listener);
					}
					removeLocationListener(listener);
					listener.onUpdatesStopped();
				}
			};
			timeouts.put(listener, timeout);
			handler.postDelayed(timeout, timespan);
			if (updatesRunning)
				return;
			updatesRunning = true;
		}
		LocationManager lm = locationManager();
		if (lm == null)
			return;
		try {
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (lm.isProviderEnabled(provider))
					lm.requestLocationUpdates(provider, 1000, 0, deviceListener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			MDVLogger.w("GlobalDataManager", "No permission for the location: " + e);
		}
	}

	public void removeLocationListener(CurrentOdvListener listener) {
		removeLocationListener(listener, true);
	}

	/**
	 * @param stopUnusedUpdates stop looking for positions when no listener is left
	 */
	public void removeLocationListener(CurrentOdvListener listener, boolean stopUnusedUpdates) {
		boolean stop;
		synchronized (this) {
			locationListeners.remove(listener);
			Runnable timeout = timeouts.remove(listener);
			if (timeout != null)
				handler.removeCallbacks(timeout);
			stop = stopUnusedUpdates && locationListeners.isEmpty() && updatesRunning;
			if (stop)
				updatesRunning = false;
		}
		LocationManager lm = locationManager();
		if (stop && lm != null)
			lm.removeUpdates(deviceListener);
	}

	private static final String WGS84 = "WGS84[DD.ddddd]";

	/**
	 * Takes a fix as the current position (in the app's map system) and tells the listeners.
	 */
	void onNewLocation(Location location) {
		try {
			Coordinate c = new CoordinateTransformer(WGS84, AppConfig.getInstance().Map_Name)
					.transformCoordinate(new Coordinate(location.getLongitude(), location.getLatitude()));
			currentOdv.setCoords(c.getX(), c.getY());
			currentOdv.setMapName(null);
		} catch (RuntimeException e) {
			// no transformation into the configured map system: keep the position in degrees
			currentOdv.setCoords(location.getLongitude(), location.getLatitude());
			currentOdv.setMapName(WGS84);
		}
		List<CurrentOdvListener> toTell;
		synchronized (this) {
			toTell = new ArrayList<CurrentOdvListener>(locationListeners);
			for (CurrentOdvListener l : toTell) {
				Runnable timeout = timeouts.remove(l);
				if (timeout != null)
					handler.removeCallbacks(timeout);
			}
		}
		for (CurrentOdvListener l : toTell)
			l.onNewCurrentOdv(currentOdv);
	}
}
