package com.zalmefen.common;

import android.content.Context;
import android.location.LocationManager;

public class LocationAdaptorDetector {

	/** True when the GPS or the network location provider is on. */
	public static boolean getLocationGPSNetworkEnabilty(Context context) {
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			return false;
		}
	}
}
