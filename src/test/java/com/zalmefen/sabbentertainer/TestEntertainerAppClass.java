package com.zalmefen.sabbentertainer;

import java.lang.reflect.Field;

import server.ApiServer;

/**
 * Robolectric takes this class for the application in tests and in the start class: it starts the API
 * replacement on loopback once and points the setting webservices.host at it before the app starts, and has
 * bindService bind the app's real services, as Android does. The app
 * keeps preferences, database and tabs in statics, which outlive one test's application: they are cleared.
 */
public class TestEntertainerAppClass extends EntertainerAppClass {

	public static ApiServer server;

	@Override
	public void onCreate() {
		// server is static, so the loopback server and the system properties are set up once per
		// JVM, while onCreate runs for each test's application.
		if (server == null) {
			server = ApiServer.start(0);
			System.setProperty("webservices.host", server.url());
			System.setProperty("robolectric.bindRealServices", "true");
		}
		clear("com.zalmefen.common.LoginUserInfo", "entertianerUserPrefs");
		clear("com.zalmefen.common.DatabaseHandler", "instance");
		clear("com.zalmefen.outlets.PrefrenceDataForOffersSync", "offersPrefs");
		setFragmentTabsManagerToNull();
		// This runs after the clearing, so the app's start builds fresh statics instead of reusing
		// those of the previous test.
		super.onCreate();
	}

	private static void clear(String className, String field) {
		try {
			Field f = Class.forName(className).getDeclaredField(field);
			f.setAccessible(true);
			// A null target because the fields are static.
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			// A renamed class or field fails the start at once instead of leaving one test's state
			// to the next.
			throw new IllegalStateException(e);
		}
	}
}
