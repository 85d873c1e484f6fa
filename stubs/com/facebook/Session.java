// Stand-in for the Facebook SDK 3 Session: no session ever opens here, so callers take their not-opened path.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class Session {

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;

	public Session(Context context) {
	}

	// null until a caller sets one
	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	// Sign-in cannot happen here: the callback hears at once that the login failed.
	public void openForPublish(OpenRequest openRequest) {
		state = SessionState.CLOSED_LOGIN_FAILED;
		if (openRequest != null && openRequest.callback != null) {
			openRequest.callback.call(this, state, new IllegalStateException(
					"Facebook sign-in is not available here"));
		}
	}

	// No login activity is ever started, so no result is ours.
	public boolean onActivityResult(Activity currentActivity, int requestCode,
			int resultCode, Intent data) {
		return false;
	}

	// There is never a token to clear; the session ends closed.
	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {

		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		// accepted; there is no login screen to choose
		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		// accepted; nothing is ever granted
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			this.callback = statusCallback;
			return this;
		}
	}
}
