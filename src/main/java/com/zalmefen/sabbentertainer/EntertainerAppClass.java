/*
 * Holds process-wide state in static fields (context, instance, tab container, Volley queue) and
 * sets up fonts, image loading and language when the process starts. Language setup derives the
 * stored system and user languages from the device locale. When the system language changes, or no
 * location language is stored, it triggers a download of merchant locations. Once that request
 * completes, a currency download starts and the locations are parsed on a separate thread into the
 * database, then the saved current location is refreshed. The currency result is likewise stored
 * and used to refresh the selected currency's name.
 */
package com.zalmefen.sabbentertainer;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zalmefen.common.DatabaseHandler;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.ThreadFavouritesInfoUpdateHandler;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.tabs.FragmentTabs;
import com.zalmefen.utils.FontChanger;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntertainerAppClass extends Application {

	/** The class instance. */
	private static EntertainerAppClass appClassInstance;

	/** Application context. */
	static Context appContext;

	/** The tabs container. */
	private static FragmentTabs fragementTabs;

	/** The volley request que. */
	private static RequestQueue volleyRequestQueue;

	/**
	 * On configuration changed.
	 * @param newConfig the new config
	 * @see android.app.Application#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// appContext must be set before setFont and setLanguage, because their background threads
		// read it through getContext(); getContext returns null until this line runs.
		appContext = this;
		appClassInstance = this;
		setFont();
		setVolleyRequestQues();
		initImageLoader(this);
		setLanguage();
	}

	/**
	 * Sets the font.
	 */
	private void setFont() {
		try {
			// The four default typefaces are replaced on a separate thread, so onCreate does not
			// wait for them.
			Thread fontsThread = new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						FontChanger.setDefaultFont(appContext, "DEFAULT", "fonts/museosans_500.ttf");
						FontChanger.setDefaultFont(appContext, "DEFAULT_BOLD", "fonts/museosans_700.ttf");
						FontChanger.setDefaultFont(appContext, "MONOSPACE", "fonts/museosans_500.ttf");
						FontChanger.setDefaultFont(appContext, "SANS_SERIF", "fonts/museosans_500.ttf");

					} catch (Exception e) {
					}

				}
			});
			fontsThread.start();

		} catch (Exception e) {
		}
	}

	/**
	 * Sets the language.
	 */
	public static void setLanguage() {

		try {
			Thread backThread = new Thread(new Runnable() {

				@SuppressLint("InlinedApi")
				@Override
				public void run() {
					try {
						// Any OS language code containing "ar" sets the system language to Arabic,
						// and the user language is Arabic only when the stored location language
						// is also "ar". For example, OS "ar" with location "en" gives system "ar"
						// and user "en", while OS "fr" gives "en" for both.
						String osLangauge = Locale.getDefault().getLanguage();
						String oldSysLanguage = LoginUserInfo.getSystemLanguage(getContext());
						String userLocationLanguage = LoginUserInfo.getUserLocationLang(getContext());

						if (osLangauge.contains("ar")) {// if OS is set to arabic.
							LoginUserInfo.setSystemLanguage(getContext(), "ar");
							LoginUserInfo.setUserLanguage(getContext(), userLocationLanguage.equals("ar") ? "ar" : "en");

						} else {
							LoginUserInfo.setSystemLanguage(getContext(), "en");
							LoginUserInfo.setUserLanguage(getContext(), "en");
						}
						// The reload runs when the system language differs from the value stored
						// before this call, such as "en" to "ar". It also runs when no location
						// language has been stored yet, even if the language did not change.
						if (!oldSysLanguage.equals(LoginUserInfo.getSystemLanguage(getContext()))
								|| userLocationLanguage.equals("")) {

							// Posting to the main looper means the locations request and the
							// favourites update are started from the main thread rather than from
							// this worker thread.
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {

								@Override
								public void run() {
									loadLocations();
									ThreadFavouritesInfoUpdateHandler threadFavouritesInfo = new ThreadFavouritesInfoUpdateHandler(
											appContext);
									threadFavouritesInfo.doUpdate();
								}
							});
						}

					} catch (Exception e) {

					}

				}
			});

			backThread.start();
		} catch (Exception e) {
		}

	}

	/**
	 * Sets the language sync.
	 */
	public static void setLanguageSync() {
		// Applies the same rules as setLanguage, but runs on the caller's thread. On a change it
		// only reloads locations, without the favourites update.
		try {
			String osLangauge = Locale.getDefault().getLanguage();
			String oldSysLanguage = LoginUserInfo.getSystemLanguage(getContext());
			String userLocationLanguage = LoginUserInfo.getUserLocationLang(getContext());

			if (osLangauge.contains("ar")) {
				LoginUserInfo.setSystemLanguage(getContext(), "ar");
				LoginUserInfo.setUserLanguage(getContext(), userLocationLanguage.equals("ar") ? "ar" : "en");

			} else {
				LoginUserInfo.setSystemLanguage(getContext(), "en");
				LoginUserInfo.setUserLanguage(getContext(), "en");
			}
			if (!oldSysLanguage.equals(LoginUserInfo.getSystemLanguage(getContext()))
					|| userLocationLanguage.equals("")) {

				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {

					@Override
					public void run() {
						loadLocations();
					}
				});
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Gets the context.
	 * @return the context
	 */
	public static Context getContext() {
		return appContext;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Application#onLowMemory()
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Application#onTerminate()
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Inits the image loader.
	 * @param context the context
	 */
	public static void initImageLoader(Context context) {
		try {
			// The loader uses 20 download threads at one below normal priority, takes tasks in
			// FIFO order, keeps one size per image in memory and names disk-cache files by MD5
			// hash.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
					.threadPriority(Thread.NORM_PRIORITY - 1).denyCacheImageMultipleSizesInMemory()
					.threadPoolSize(20).discCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.FIFO).writeDebugLogs().build();
			// Initializes the shared ImageLoader singleton with this configuration; onCreate calls
			// this once per process.
			ImageLoader.getInstance().init(config);
		} catch (Exception e) {
		}
	}

	/**
	 * Gets the single instance of EntertainerAppClass.
	 * @return single instance of EntertainerAppClass
	 */
	public static synchronized EntertainerAppClass getInstance() {
		// Returns null until onCreate has stored the instance.
		return appClassInstance;
	}

	/**
	 * Gets the fragment tab instance.
	 * @return the fragment tab instance
	 */
	public static FragmentTabs getFragmentTabInstance() {
		return fragementTabs;
	}

	/**
	 * Intilize fragment tab.
	 * @return the fragment tabs
	 */
	public static FragmentTabs intilizeFragmentTab() {
		// Each call replaces the held instance with a new one, so references obtained earlier from
		// getFragmentTabInstance no longer point to the shared one.
		fragementTabs = new FragmentTabs();
		return fragementTabs;
	}

	/**
	 * Close application.
	 */
	public static void closeApplication() {
		try {
			// Drops the tab container, runs pending finalizers, then ends the process with status
			// 0, so nothing after System.exit runs.
			fragementTabs = null;
			System.runFinalization();
			System.exit(0);
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the fragment tabs manager to null.
	 */
	public static void setFragmentTabsManagerToNull() {
		fragementTabs = null;
	}

	/**
	 * Load locations.
	 */
	@SuppressLint("InlinedApi")
	protected static void loadLocations() {
		try {
			// The callback fires after the locations request finishes. It always starts the
			// currency download, even when result is null, and parses a non-null result on a new
			// plain thread.
			PostGetRequestAsyncThread loader = new PostGetRequestAsyncThread(new OnThreadCompleted() {

				@Override
				public void onThreadCompleted(String result, int threadId) {
					//downloadCurrencies call.
					downloadCurrencies();
					if (result != null) {
						new Thread(new UIThreadLocatinsParseRunable(result)).start();
					}
				}
			}, null, WebservicesLinks.getMarchentsLocations(LoginUserInfo.getSystemLanguage(getContext()))
					+ "&wlcompany=SAAB", 123456);
			// On Honeycomb and later the task goes to the thread pool executor, so it runs
			// alongside other AsyncTasks instead of waiting in the default serial queue; older
			// versions use execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				loader.execute((Void[]) null);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Downloads the currencies.
	 */
	@SuppressLint("InlinedApi")
	private static void downloadCurrencies() {
		// This is only started from the locations callback, so currencies are always fetched after
		// locations; the query carries the system language.
		PostGetRequestAsyncThread loader = new PostGetRequestAsyncThread(new OnThreadCompleted() {

			@Override
			public void onThreadCompleted(String result, int threadId) {
				if (result != null) {
					new Thread(new UpdateCountreis(result)).start();
				}
			}
		}, null, WebservicesLinks.getCurrenciesApi() + "?language="
				+ LoginUserInfo.getSystemLanguage(getContext()) + "&wlcompany=SAAB", 121212);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			loader.execute((Void[]) null);
		}
	}

	/**
	 * Sets the prefrences data.
	 * @param jsonObject the new prefrences data
	 */
	private static void setPrefrencesData(JSONObject jsonObject) {
		try {
			// A missing "id", "name", "lat" or "lng" key throws and skips every step after it,
			// including the broadcast. "language" is optional, and the stored value is kept when
			// it is absent.
			LoginUserInfo.setUserLocation(String.valueOf(jsonObject.getString("id")), getContext());
			if (jsonObject.has("language"))
				LoginUserInfo.setUserLocationLang(jsonObject.getString("language"), getContext());
			LoginUserInfo.setUserLocationName(jsonObject.getString("name"), getContext());
			// Coordinates are stored as floats and is_current_location_sync is reset to false,
			// with each edit committed on its own.
			SharedPreferences passingByPrefs = getContext().getSharedPreferences(
					"sabb_entertainer_preferences", Context.MODE_PRIVATE);
			passingByPrefs.edit().putFloat("current_location_lat", (float) jsonObject.getDouble("lat"))
					.commit();
			passingByPrefs.edit().putFloat("current_location_lng", (float) jsonObject.getDouble("lng"))
					.commit();
			passingByPrefs.edit().putBoolean("is_current_location_sync", false).commit();
			// The broadcast with location=true tells receivers of filter_change_intent that the
			// saved location was updated.
			Intent intent = new Intent("filter_change_intent");
			intent.putExtra("location", true);
			getContext().sendBroadcast(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * The Class UIThreadLocatinsParseRunable.
	 */
	private static class UIThreadLocatinsParseRunable implements Runnable {

		/** The result. */
		private String result;

		/**
		 * Instantiates a new uI thread parse runable.
		 * @param pResult the result
		 */
		public UIThreadLocatinsParseRunable(String pResult) {
			this.result = pResult;
		}

		@Override
		public void run() {
			try {
				// Runs on the thread started in loadLocations, not on the UI thread. A failure
				// while writing to the database is caught separately, so the current-location
				// match below still runs.
				JSONObject tempJsonObject = new JSONObject(result);
				JSONArray tempJsaonArray = tempJsonObject.getJSONArray("results");
				try {
					DatabaseHandler dbHelper = new DatabaseHandler(getContext());
					dbHelper.addLocationsItems(tempJsaonArray);
				} catch (Exception e) {
				}

				if (tempJsaonArray != null && tempJsaonArray.length() > 0) {
					String curecntLocId = LoginUserInfo.getUserLocation(getContext());
					// Finds the first entry whose "id" string equals the stored location id and
					// copies its data into preferences; if nothing matches, preferences stay
					// unchanged.
					for (int i = 0; i < tempJsaonArray.length(); i++) {
						if (tempJsaonArray.getJSONObject(i).getString("id").equals(curecntLocId)) {
							setPrefrencesData(tempJsaonArray.getJSONObject(i));
							break;
						}
					}
				}

			} catch (Exception e) {
			}
		}

	}

	/**
	 * The Class UpdateCountreis.
	 */
	private static class UpdateCountreis implements Runnable {

		/** The result. */
		private String result;

		/**
		 * Instantiates a new update countreis.
		 * @param result the result
		 */
		public UpdateCountreis(String result) {
			this.result = result;
		}

		@Override
		public void run() {

			try {// add currencies
				// Currencies are saved with the current user language. A database failure here
				// also skips the name update below, because both share one try block.
				JSONObject tempCurencyResult = new JSONObject(result);
				JSONArray tempCurrenciesArray = tempCurencyResult.getJSONArray("results");
				DatabaseHandler dbHelper = new DatabaseHandler(getContext());
				dbHelper.addCurenciesItems(tempCurrenciesArray, LoginUserInfo.getUserLanguage(getContext()));

				String selectedCurrency = LoginUserInfo.getCurrencyCode(getContext());
				// The stored currency code is matched against each entry's "id", and the first
				// match's "translated_currency" becomes the stored currency name.
				for (int i = 0; i < tempCurrenciesArray.length(); i++) {
					if (tempCurrenciesArray.getJSONObject(i).getString("id").equals(selectedCurrency)) {
						LoginUserInfo.setCurrencyName(tempCurrenciesArray.getJSONObject(i).getString("translated_currency"));
						break;
					}
				}
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Sets the volley request ques.
	 */
	private void setVolleyRequestQues() {
		// Created once in onCreate; getVolleyRequestQueue returns null before that.
		volleyRequestQueue = Volley.newRequestQueue(this);
	}

	/**
	 * Gets the volley request queue.
	 * @return the volley request queue
	 */
	public static RequestQueue getVolleyRequestQueue() {
		return volleyRequestQueue;
	}
}
