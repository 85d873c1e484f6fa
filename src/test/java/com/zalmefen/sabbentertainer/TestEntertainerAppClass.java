package com.zalmefen.sabbentertainer;

import server.ApiServer;

/**
 * Robolectric takes this class for the application in tests and in the start class: it starts the API
 * replacement on loopback once and points the setting webservices.host at it before the app starts.
 */
public class TestEntertainerAppClass extends EntertainerAppClass {

	public static ApiServer server;

	@Override
	public void onCreate() {
		if (server == null) {
			server = ApiServer.start(0);
			System.setProperty("webservices.host", server.url());
		}
		super.onCreate();
	}
}
