// Stand-in for Play services' GooglePlayServicesUtil: Play services are always available here.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	// A plain dialog naming the error code.
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		// Always a dialog here, unlike Play services, which gives null for an error it cannot
		// resolve.
		Dialog dialog = new Dialog(activity);
		dialog.setTitle("Google Play services error " + errorCode);
		return dialog;
	}
}
