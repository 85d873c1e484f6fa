/*
 * Service that listens for GPS fixes and writes each one to shared preferences as strings. A
 * 20-second timer supplies the last known GPS fix in case no live fix has come. The first stored
 * position, found while either key still reads "0.0", also sends a FILTER_CHANGE_INTENT broadcast.
 * Clients reach the instance through LocalGPSBinder; stopAllTrackers, which onDestroy also runs,
 * cancels both the timer and the updates.
 */
package com.zalmefen.common;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/** GPS twin of FusedLocationService: stores the GPS fixes as "latitude"/"longitude". */
public class LocationUpdateService extends Service implements LocationListener
{
	/**
	 * Updates arrive at most about every 90 s, with no minimum distance.
	 */
	private static final long MIN_TIME_BW_UPDATES = TimeUnit.SECONDS.toMillis(90);
	private LocationManager locationManager;
	private SharedPreferences entetainerPrefs;
	private Handler handler = new Handler();
	private Runnable onGpsTimeout;
	private final Object locking = new Object();
	private double latitude;
	private double longitude;
	private LocalGPSBinder mBinder = new LocalGPSBinder();

	public class LocalGPSBinder extends Binder
	{
		public LocationUpdateService getService()
		{
			return LocationUpdateService.this;
		}
	}

	@Override
	public void onCreate()
	{
		entetainerPrefs = getSharedPreferences(EntertainerConstants.ENTERTAINER_PREFERNCE_NAME, MODE_PRIVATE);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		try
		{
			// A failure here, for example a SecurityException without location permission, is
			// logged, and the service keeps running with only the timeout fallback.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, 0, this);
		}
		catch (Exception ex)
		{
			Log.e("LocationUpdateService", "GPS updates not available");
		}
		// no fix within 20 s: fall back on the last known GPS fix
		onGpsTimeout = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					sendLatestLocationBroadcast(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
				}
				catch (Exception ex) {}
			}
		};
		// Fires once, after 20 s, unless stopAllTrackers removes it first.
		handler.postDelayed(onGpsTimeout, TimeUnit.SECONDS.toMillis(20));
	}

	@Override
	public void onLocationChanged(Location location)
	{
		synchronized (locking)
		{
			sendLatestLocationBroadcast(location);
		}
	}

	private void sendLatestLocationBroadcast(Location loc)
	{
		if (loc != null)
		{
			try
			{
				latitude = loc.getLatitude();
				longitude = loc.getLongitude();
				// sendBroadcast must run before the writes below: it looks for the "0.0" defaults,
				// and once these writes land it would no longer find them.
				sendBroadcast();
				// Coordinates are saved via String.valueOf, so a latitude of 25.2 is stored as
				// "25.2".
				entetainerPrefs.edit().putString(EntertainerConstants.ENTERTAINER_LATITUDE_KEY, String.valueOf(latitude)).commit();
				entetainerPrefs.edit().putString(EntertainerConstants.ENTERTAINER_LONGITUDE_KEY, String.valueOf(longitude)).commit();
			}
			catch (Exception ex) {}
		}
	}

	// Like FusedLocationService: broadcast only for the first stored position.
	private void sendBroadcast()
	{
		try
		{
			// Either key still at its "0.0" default counts as no stored position yet.
			if (entetainerPrefs.getString(EntertainerConstants.ENTERTAINER_LATITUDE_KEY, "0.0").equals("0.0") || entetainerPrefs.getString(EntertainerConstants.ENTERTAINER_LONGITUDE_KEY, "0.0").equals("0.0"))
			{
				entetainerPrefs.edit().putString(EntertainerConstants.ENTERTAINER_LATITUDE_KEY, String.valueOf(latitude)).commit();
				entetainerPrefs.edit().putString(EntertainerConstants.ENTERTAINER_LONGITUDE_KEY, String.valueOf(longitude)).commit();
				sendBroadcast(new Intent(EntertainerConstants.FILTER_CHANGE_INTENT));
			}
		}
		catch (Exception ex) {}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The binder hands out this instance, so a bound client can call stopAllTrackers directly.
		return mBinder;
	}

	@Override
	public void onDestroy()
	{
		stopAllTrackers();
		super.onDestroy();
	}

	public void stopAllTrackers()
	{
		try
		{
			// Errors are ignored, so a second call, first from a client and then from onDestroy,
			// does no harm.
			handler.removeCallbacks(onGpsTimeout);
			locationManager.removeUpdates(this);
		}
		catch (Exception ex) {}
	}
}
