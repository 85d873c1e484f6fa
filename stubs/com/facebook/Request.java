// Stand-in for the Facebook SDK 3 Request: with no open session, every Graph request fails.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request {

	private final String graphPath;
	private Callback callback;

	public Request(Session session, String graphPath, Bundle parameters,
			HttpMethod httpMethod) {
		this.graphPath = graphPath;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	// Answers on the main thread, as the SDK does, with a "no open session" error.
	public void executeAsync() {
		final Callback requestCallback = callback;
		if (requestCallback == null) {
			return;
		}
		final Response response = new Response(new FacebookRequestError(
				"no open Facebook session for " + graphPath));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				requestCallback.onCompleted(response);
			}
		});
	}

	public interface Callback {
		void onCompleted(Response response);
	}
}
