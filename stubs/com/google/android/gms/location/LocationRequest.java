// Stand-in for Play services' LocationRequest: how often a LocationClient should pass on fixes.
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private long interval = 3600000;
	private long fastestInterval = 600000;

	private LocationRequest() {
	}

	// the shortest gap between two fixes passed on
	long getMinTime() {
		return Math.min(interval, fastestInterval);
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		this.fastestInterval = millis;
		return this;
	}

	// accepted; fixes come from both the network and gps providers whatever the priority
	public LocationRequest setPriority(int priority) {
		return this;
	}
}
