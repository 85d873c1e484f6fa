// Stand-in for Play services' (pre-GoogleApiClient) LocationClient: connects at once and passes on the
// fixes of Android's LocationManager (network and gps providers).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {

	private static final String[] PROVIDERS = { LocationManager.NETWORK_PROVIDER,
			LocationManager.GPS_PROVIDER };

	private final LocationManager locationManager;
	private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
	private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connected;

	public LocationClient(Context context,
			GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.connectionCallbacks = connectionCallbacks;
	}

	// Connecting never fails here: onConnected comes before connect returns.
	public void connect() {
		connected = true;
		if (connectionCallbacks != null) {
			connectionCallbacks.onConnected(null);
		}
	}

	// An asked-for disconnect drops the updates and, as in Play services, calls no callback.
	public void disconnect() {
		for (android.location.LocationListener forwarder : forwarders.values()) {
			locationManager.removeUpdates(forwarder);
		}
		forwarders.clear();
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	// Forwards every fix of the network and gps providers, no closer together than the
	// request's fastest interval, on the calling thread's looper (the main one otherwise).
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(listener);
		android.location.LocationListener forwarder = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		for (String provider : PROVIDERS) {
			try {
				locationManager.requestLocationUpdates(provider, request.getMinTime(), 0,
						forwarder, looper);
			} catch (RuntimeException e) {
				// provider missing or not permitted: the other one may still give fixes
			}
		}
		forwarders.put(listener, forwarder);
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forwarder = forwarders.remove(listener);
		if (forwarder != null) {
			locationManager.removeUpdates(forwarder);
		}
	}

	// The most recent last known fix of the network and gps providers, or null.
	public Location getLastLocation() {
		Location best = null;
		for (String provider : PROVIDERS) {
			try {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (RuntimeException e) {
				// provider missing or not permitted
			}
		}
		return best;
	}
}
