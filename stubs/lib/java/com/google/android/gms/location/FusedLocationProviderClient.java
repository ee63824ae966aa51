// Stand-in for Google Play services location (see LocationServices): delivers the updates of the
// platform's LocationManager, the GPS provider for PRIORITY_HIGH_ACCURACY and the network provider
// otherwise, each location as a LocationResult of one.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

	private final LocationManager locationManager;
	private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

	FusedLocationProviderClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** With a null looper the updates arrive on the calling thread's looper. */
	public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
		LocationListener listener = location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
		synchronized (listeners) {
			listeners.put(callback, listener);
		}
		String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener,
				looper != null ? looper : Looper.myLooper());
	}

	public void removeLocationUpdates(LocationCallback callback) {
		LocationListener listener;
		synchronized (listeners) {
			listener = listeners.remove(callback);
		}
		if (listener != null) {
			locationManager.removeUpdates(listener);
		}
	}
}
