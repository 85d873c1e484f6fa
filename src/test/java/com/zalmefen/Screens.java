package com.zalmefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalmefen.common.CustomHttpClient;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.sabbentertainer.R;
import com.zalmefen.sabbentertainer.TestEntertainerAppClass;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

/** What the tests share: the replacement server, waiting for background work, and starting behind the key check. */
public final class Screens {

	private Screens() {
	}

	public static ApiServer server() {
		return TestEntertainerAppClass.server;
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, while background work (AsyncTask, threads, Volley) goes on. */
	public static void waitUntil(BooleanSupplier condition) {
		// The wait gives up after 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Idling the main looper delivers what background threads have posted to it. Without
			// this, their results would never reach the screens.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// The 20 ms sleep lets background threads advance between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets background work run for a while, for checks that something did not happen. */
	public static void settle() {
		// This always waits the full 1.5 s, because the condition only checks the clock.
		long end = System.currentTimeMillis() + 1500;
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	/** Behind the key check: stores the validation as KeyValidationActivity does when the server accepts a key. */
	public static void validated(String email, String result) {
		LoginUserInfo.setValidationEmail(email, context());
		LoginUserInfo.setValidationResult(result, context());
	}

	/** The text of the message of the latest dialog (DialogCommon and the screens' own message dialogs). */
	public static String latestMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null when no dialog was shown or the latest one has been dismissed.
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		TextView message = (TextView) dialog.findViewById(R.id.textview_error_message);
		return message == null ? null : message.getText().toString();
	}

	public static <T extends Activity> T launch(Class<T> activity) {
		return Robolectric.buildActivity(activity).setup().get();
	}

	/** Launches the activity a screen started, as Android would. */
	public static Activity launchNext(Activity from) {
		// getNextStartedActivity consumes the intent, while nextStarted only peeks. Calling
		// nextStarted first still lets launchNext find the intent.
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static String nextStarted(Activity from) {
		Intent next = shadowOf(from).peekNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * Behind the key check and log-in: the state the log-in, location and PIN screens leave (their own tests run
	 * through them). Logs the seed member in on the replacement and stores what the app stores.
	 */
	public static void signedIn(String locationId, String pin) throws Exception {
		validated("member@example.com", "11");
		ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("email", "member@example.com"));
		values.add(new BasicNameValuePair("password", "secret123"));
		String url = server().url() + ApiServer.API;
		// The sign-in goes through the app's own HTTP client against the replacement server.
		JSONObject login = new JSONObject(CustomHttpClient.executePostWithGzipResponce(url + "sessions", values));
		LoginUserInfo.processUserInfo(login, context());
		String uid = login.getString("user_id");
		// The user fetch needs the session_token and user_id from the log-in answer.
		LoginUserInfo.processCompleteInfo(CustomHttpClient.executeGet(url + "users/" + uid + "?session_token="
				+ login.getString("session_token") + "&user_id=" + uid + "&wlcompany=SAAB"), context());
		// These store directly what the location and PIN screens would store.
		LoginUserInfo.setUserLocation(locationId, context());
		LoginUserInfo.setUserLocationLang("en", context());
		LoginUserInfo.setUserLocationName("Dubai", context());
		LoginUserInfo.setLoginUserPin(pin, uid, context());
	}

	public static String text(View in, int id) {
		return ((TextView) in.findViewById(id)).getText().toString();
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
