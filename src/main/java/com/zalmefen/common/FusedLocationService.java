/*
 * Keeps the device location up to date through the Play services fused provider. onCreate connects
 * a LocationClient. onConnected then starts 90-second balanced-power updates and arms a 20-second
 * timeout. Each fix, and the timeout's fallback, goes through sendLatestLocationBroadcast, which
 * stores the coordinates in fields and shared preferences. A change-filter broadcast goes out only
 * while a stored coordinate is still missing or "0.0". Bound clients reach the service through
 * LocalNetworkBinder and can read a stale best location or call stopAllUpdates.
 */
package com.zalmefen.common;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.concurrent.TimeUnit;

public class FusedLocationService extends Service implements GooglePlayServicesClient.ConnectionCallbacks, 
	GooglePlayServicesClient.OnConnectionFailedListener, LocationListener
{
	/**
	 * Updates arrive every 90 seconds at balanced power, and a fastest interval of 0 lets the
	 * client also take fixes as soon as other requesters cause them.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create().setInterval(TimeUnit.SECONDS.toMillis(90)).setFastestInterval(0).setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	private Long now;
	private LocationClient mLocationClient;
	private SharedPreferences entetainerPrefs;
	private static final long MIN_TIME_BW_UPDATES = TimeUnit.SECONDS.toMillis(90);
	private Handler handler = new Handler();
	/**
	 * Set in onConnected and removed only by stopAllUpdates, so a live fix arriving first does not
	 * cancel it.
	 */
	private Runnable onFusedLocationProviderTimeout;
	private final Object locking = new Object();
	private double latitude;
	private double longitude;
	private LocalNetworkBinder mBinder = new LocalNetworkBinder();
	
	public class LocalNetworkBinder extends Binder 
	{		
		public FusedLocationService getService() 
		{
			// Return this service instance so bound clients can call its public methods
			return FusedLocationService.this;
		}
	}
	
	@Override	
    public int onStartCommand(Intent intent, int flags, int startId) 
	{		
		super.onStartCommand(intent, flags, startId);
		// START_STICKY makes the system recreate the service after killing it, so onCreate runs
		// again and reconnects.
		return Service.START_STICKY;
    }
	    
	@Override
	public void onCreate ()
	{
		// The preferences must be opened before connecting, since the location callbacks write
		// through this field.
		entetainerPrefs = getSharedPreferences(EntertainerConstants.ENTERTAINER_PREFERNCE_NAME , MODE_PRIVATE);
		now = System.currentTimeMillis();		
		mLocationClient = new LocationClient(this, this, this);
		mLocationClient.connect();
	}
		
	@Override
	public void onConnected(Bundle arg0) 
	{
		Log.e("FusedLocationService", "Fused Location Provider got connected successfully");
		mLocationClient.requestLocationUpdates(REQUEST, this);
		onFusedLocationProviderTimeout = new Runnable() 
		{
			@Override
			public void run() 
			{
				Log.e("FusedLocationService", "location Timeout");
				Location l = getLastBestStaleLocation();
				sendLatestLocationBroadcast(l);
				if (null != l)
					Log.e("FusedLocationService", "Last best location returned [" + l.getLatitude() + "," + l.getLongitude() + "] in " + (System.currentTimeMillis() - now) + " ms");
			}
		};
		// After 20 seconds the runnable falls back to getLastBestStaleLocation, even if live fixes
		// already arrived.
		handler.postDelayed(onFusedLocationProviderTimeout, TimeUnit.SECONDS.toMillis(20));
	}

	@Override
	public void onDisconnected() 
	{
		Log.e("FusedLocationService", "Fused Location Provider got disconnected successfully");
		stopSelf();
	}
	    
	@Override
	public void onLocationChanged(Location location)
	{
		// The lock serialises live fixes while they rewrite the shared coordinate fields and
		// preferences.
		synchronized (locking)
		{	
			Log.e("Location_Changed", "Entertainer Network");
			Log.e("FusedLocationService", "Location received successfully [" + location.getLatitude() + "," + location.getLongitude() + "] in " + (System.currentTimeMillis() - now) + " ms");
			sendLatestLocationBroadcast(location);			
		}
	}
	    
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) 
	{
		Log.e("FusedLocationService", "Error connecting to Fused Location Provider");
	}
	    
	private void sendLatestLocationBroadcast(Location loc)
	{
		if (loc != null)
		{
			try
			{
				latitude = loc.getLatitude();
				longitude = loc.getLongitude();
				// sendBroadcast runs before the new values are saved, so its "0.0" check sees the
				// previous ones: the first fix with nothing stored broadcasts, and later fixes
				// only overwrite the preferences.
				sendBroadcast();
				entetainerPrefs.edit().putString(EntertainerConstants.ENTERTAINER_LATITUDE_KEY , String.valueOf(latitude)).commit();
				entetainerPrefs.edit().putString(EntertainerConstants.ENTERTAINER_LONGITUDE_KEY , String.valueOf(longitude)).commit();
			}
			catch(Exception ex) {};
		}
	}
	    
	public Location getLastBestStaleLocation() 
	{
		Location l =null;
		try
		{
			LocationManager locMgr = (LocationManager)getSystemService(LOCATION_SERVICE);
			Location fusedLocation = mLocationClient.getLastLocation();			
			Location gpslocation = locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		    Location networkLocation = locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		    // Example: a GPS fix at time 1000 and a network fix at 2000 pick the network fix, and
		    // a fused fix at 3000 then wins at the next step; on equal times the network fix is
		    // taken.
		    if (gpslocation != null && networkLocation != null)
		    {
		    	// prefer the more recent of the two provider fixes
		        l = gpslocation.getTime() > networkLocation.getTime() ? gpslocation : networkLocation;
		    }
		    else
		    {
		        if (gpslocation != null) 
		            l = gpslocation;
		        else if (networkLocation != null) 
		            l = networkLocation;	        
		    }
		    // The fused fix replaces the provider fix only when it is strictly newer, or when
		    // neither provider had a fix.
		    if (fusedLocation != null && (l == null || l.getTime() < fusedLocation.getTime())) 
		    {
		        l = fusedLocation;
		    }	
		}
		catch (Exception ex) {};
	    return l;
	}
	    
	@Override
	public IBinder onBind(Intent arg0) 
	{
		return mBinder;
	}
	    
	//Send Changed Location Broadcast.
	private void sendBroadcast()
   	{
		try
		{
			// A missing key reads as "0.0", so this also fires when nothing was stored yet.
			if (entetainerPrefs.getString(EntertainerConstants.ENTERTAINER_LATITUDE_KEY , "0.0").equals("0.0") || entetainerPrefs.getString(EntertainerConstants.ENTERTAINER_LONGITUDE_KEY , "0.0").equals("0.0"))
	   		{
				entetainerPrefs.edit().putString(EntertainerConstants.ENTERTAINER_LATITUDE_KEY , String.valueOf(latitude)).commit();
				entetainerPrefs.edit().putString(EntertainerConstants.ENTERTAINER_LONGITUDE_KEY , String.valueOf(longitude)).commit();			
				Intent broadCastIntent = new Intent(EntertainerConstants.FILTER_CHANGE_INTENT);
				sendBroadcast(broadCastIntent);
	   		}    	
		}
		catch(Exception ex){}   		
   	}
	
	public void stopAllUpdates()
	{
		try
		{
			// A pending timeout is cancelled before the client goes away, since the runnable reads
			// from the client.
			handler.removeCallbacks(onFusedLocationProviderTimeout);
			if (mLocationClient.isConnected()) 
			{
				mLocationClient.removeLocationUpdates(this);
			}
			if (mLocationClient.isConnected())
				mLocationClient.disconnect();
		}
		catch(Exception ex){}
	}
	 
}
