/*
 * Receives push messages through the GCM base service and routes each one to the user. The
 * "notification" extra is parsed as JSON. If the "is_tabs_visible" preference is false, a
 * status-bar notification is posted that opens FragmentActivityPager with the JSON attached.
 * Otherwise the JSON is broadcast within the app's own package so the open screen can handle it.
 * The preferences object is loaded lazily and cached in a field the helpers share.
 */
package com.zalmefen.sabbentertainer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.zalmefen.tabs.FragmentActivityPager;
import com.zalmefen.utils.StaticApiCallsClass;

import java.util.Random;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Filled on first use by setPreferences and reused afterwards; if loading fails it stays null
	 * and readers fall back to defaults through their catch blocks.
	 */
	private SharedPreferences etMePrefs;

	@Override
	protected String[] getSenderIds(Context arg0) {

		// A single sender id, read from a string resource.
		String ids[] = { getResources().getString(R.string.google_project_key) };
		return ids;
	}

	@Override
	protected void onError(Context arg0, String arg1) {

	}

	private void setPreferences(Context context) {

		try {
			if (this.etMePrefs == null)
				this.etMePrefs = context
						.getSharedPreferences(
								"sabb_entertainer_preferences",
								Context.MODE_PRIVATE);
		} catch (Exception e) {
		}

	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		this.handlePushReceivedData(context, intent);
	}

	private boolean isTabsVisiblity(Context context) {
		boolean isTabsVisible = false;
		try {
			setPreferences(context);
			// A missing key or any failure yields false, so the push is shown as a notification
			// rather than broadcast.
			isTabsVisible = this.etMePrefs.getBoolean("is_tabs_visible", false);
		} catch (Exception e) {
		}
		return isTabsVisible;

	}

	private void showGenralNotification(Context context) {
		try {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this)
					.setSmallIcon(R.drawable.entertainer_smile).setAutoCancel(true)
							.setDefaults(Notification.DEFAULT_SOUND)
							.setContentTitle(
									getResources().getString(R.string.app_name))
							.setContentText(
									getResources().getString(
											R.string.new_notification));
			// Creates an explicit intent for an Activity in your app
			Bundle bundle = new Bundle();
			bundle.putString("push_notification_data", "");
			Intent notificationIntent = new Intent(context, FragmentActivityPager.class);
			notificationIntent.putExtras(bundle);

			// A random request code from 0 to 899999 usually keeps separate PendingIntents from
			// matching each other, so each tap delivers its own extras.
			PendingIntent contentIntent = PendingIntent.getActivity(context,
					new Random().nextInt(900000), notificationIntent,
					PendingIntent.FLAG_ONE_SHOT);
							mBuilder.setContentIntent(contentIntent);
			NotificationManager mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(new Random().nextInt(900000),
					mBuilder.build());
			
			
		} catch (Exception e) {
		}

	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		try {
			setPreferences(context);
			StaticApiCallsClass.saveRegistrationId(context, registrationId);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onUnregistered(Context arg0, String arg1) {
	}

	private void handlePushReceivedData(Context context, Intent intent) {

		JSONObject strMessageJson = null;
		try {
			// Missing extras, a missing "notification" key or text that is not valid JSON all
			// return here, with no notification and no broadcast.
			strMessageJson = new JSONObject(intent.getExtras().getString(
					"notification"));
		} catch (Exception e) {
			return;
		}
		try {
			// When the tabs are not flagged visible, the user is told through the status bar;
			// otherwise the message goes to the open screen by broadcast.
			if (!isTabsVisiblity(context))
			{
				showNotification(context, strMessageJson);
			} else if (strMessageJson != null) {
				Intent broadCastIntent = new Intent(
						"com.zalmefen.sabbentertainer");
				broadCastIntent.putExtra(
						"push_notification_data",
						strMessageJson.toString());
				// Restricting the broadcast to this package keeps the message data out of other
				// apps.
				broadCastIntent.setPackage(context.getPackageName());
				context.sendBroadcast(broadCastIntent);
			}
		} catch (Exception e) {
		}

	}

	private void showNotification(Context context, JSONObject strMessageJson) {
		try {

			// The text comes from the "msg" field; if that field is absent, getString throws and
			// the catch drops the notification.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this)
					.setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true)
							.setDefaults(Notification.DEFAULT_SOUND)
							.setContentTitle(
									getResources().getString(R.string.app_name))
							.setContentText(strMessageJson.getString("msg"));
			// Creates an explicit intent for an Activity in your app
			Bundle bundle = new Bundle();
			bundle.putString("push_notification_data",
					strMessageJson.toString());
			Intent notificationIntent = new Intent(context,FragmentActivityPager.class);
			// If FragmentActivityPager is already on top, it receives this intent instead of a new
			// instance being stacked.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.putExtras(bundle);
			PendingIntent contentIntent = PendingIntent.getActivity(context,
					new Random().nextInt(900000),
					notificationIntent,
					0);
			mBuilder.setContentIntent(contentIntent);
			NotificationManager mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// A random notification id makes each push add a new entry instead of replacing the
			// previous one.
			mNotificationManager.notify(new Random().nextInt(900000),
					mBuilder.build());
		} catch (Exception e) {
		}
	}

}
