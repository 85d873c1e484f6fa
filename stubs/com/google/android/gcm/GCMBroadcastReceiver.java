// Stand-in for the GCM client library's GCMBroadcastReceiver: passes what it receives on to the app's
// GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(intent);
		serviceIntent.setClassName(context, GCMRegistrar.getServiceClassName(context));
		context.startService(serviceIntent);
	}
}
