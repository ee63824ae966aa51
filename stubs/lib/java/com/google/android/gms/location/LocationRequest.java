// Stand-in for Google Play services location (see LocationServices): the settings of a location
// request.
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private long interval;
	private long fastestInterval;
	private int priority;

	/**
	 * Fields start at 0 here, unlike Play services, whose create() defaults to balanced-power
	 * priority and a one-hour interval.
	 */
	public static LocationRequest create() {
		return new LocationRequest();
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public long getFastestInterval() {
		return fastestInterval;
	}

	public void setFastestInterval(long fastestInterval) {
		this.fastestInterval = fastestInterval;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
