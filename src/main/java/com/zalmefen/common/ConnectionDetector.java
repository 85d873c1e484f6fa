/*
 * Reports whether the device's active network is connected; a missing service, no active network
 * or any exception during the check all count as offline.
 */
package com.zalmefen.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

@SuppressWarnings("deprecation")
public class ConnectionDetector {

	/** True when the active network is connected. */
	public static boolean checkInternetConnection(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			return activeNetwork != null && activeNetwork.isConnected();
		} catch (Exception e) {
			return false;
		}
	}
}
