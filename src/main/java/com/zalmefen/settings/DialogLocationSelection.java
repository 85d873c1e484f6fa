/*
 * Shows a dialog listing locations in an expandable list with an active group and a coming-soon
 * group, and saves the chosen active location as the user's location. Locations first come from
 * the local database. When refershContriesList is called they also come from a web request, whose
 * result is cached to the database and shown the same way. Both paths fill shared lists and a
 * SparseArray that the adaptor reads, and mark the row whose id matches the stored location.
 * Tapping a row or pressing Done writes the id, name, language and coordinates, broadcasts a
 * change and re-saves the push registration id.
 */
package com.zalmefen.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.zalmefen.common.DatabaseHandler;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.R;
import com.zalmefen.startup.CountriesListExpandableAdator;
import com.zalmefen.utils.StaticApiCallsClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogLocationSelection extends Dialog implements
		OnClickListener, OnThreadCompleted, OnChildClickListener {
	private Button btnDone;
	private EditText editTextSearchCountry;
	private Context activityContext;

	private ProgressBar progressBarCountryLoading;
	private ExpandableListView expandableListView;
	private CountriesListExpandableAdator countriesListViewExpanAdaptor;
	/**
	 * Rows whose "active" flag is true or false; the selection index always refers to the active
	 * list.
	 */
	private ArrayList<JSONObject> countiresArrayListActicve, countiresArrayListDeActicve;
	private DatabaseHandler dbHelper;
	private TextView textViewTitle;
	private ArrayList<String> titlesArrayList;
	/**
	 * Maps group index to rows: key 0 holds active rows and key 1 coming-soon rows, matching the
	 * order titles are added to titlesArrayList.
	 */
	private SparseArray<ArrayList<JSONObject>> countriesJsonsHashMap;
	/**
	 * Passed to the request thread; onThreadCompleted does not read the id back.
	 */
	private int THREAD_ID_GET_COUNTIRES =0;
	/**
	 * Stored location id, used to mark the preselected row.
	 */
	private String curecntLocId;
	private SharedPreferences etrPrefs;

	/**
	 * Only group 0 can be chosen, so this stays 0.
	 */
	private int selectedGroupPostion = 0;
	/**
	 * -1 means no row is chosen; setPrefrencesData's get(-1) then throws and is swallowed, leaving
	 * the stored location as it was.
	 */
	private int selectedChildPosition = -1;

	public DialogLocationSelection(Context context) {
		super(context, R.style.dialog_style_animation);
		setContentView(R.layout.dialog_countries_selection);
		activityContext = context;
		setCanceledOnTouchOutside(true);
		// Views, lists and adaptor must exist before setScreenValues, because loading from the
		// database fills those lists and that adaptor.
		setScreenViews();

		setScreenValues();
		// Adjust-resize shrinks the dialog above the soft keyboard; a failure here is ignored.
		try {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} catch (Exception e) {
		}

	}

	private void setScreenValues() {
		// Holds the coordinates and sync flag written by setPrefrencesData.
		etrPrefs = activityContext.getSharedPreferences(
				"sabb_entertainer_preferences", Context.MODE_PRIVATE);

		curecntLocId = LoginUserInfo.getUserLocation(activityContext);
		dbHelper = DatabaseHandler.getHelper(activityContext);
		loadCountriesFormDb();
		textViewTitle.setText(activityContext
				.getString(R.string.view_offer_in));
	}

	/**
	 * Rebuilds both groups from cached locations; a null array leaves the list untouched, and any
	 * JSON error stops the rebuild silently midway.
	 */
	private void loadCountriesFormDb() {
		try {
			JSONArray countriesJsonaray = dbHelper.getLocations();
			if (countriesJsonaray != null) {
				// Clearing first keeps repeated loads from duplicating rows; the SparseArray is
				// overwritten by key rather than cleared.
				countiresArrayListActicve.clear();
				countiresArrayListDeActicve.clear();
				titlesArrayList.clear();
				for (int i = 0; i < countriesJsonaray.length(); i++) {
					if(countriesJsonaray.getJSONObject(i).getBoolean("active"))
							countiresArrayListActicve.add(countriesJsonaray.getJSONObject(i));
					else
						countiresArrayListDeActicve.add(countriesJsonaray.getJSONObject(i));
				
				}
				// Sorting happens before matching, so the selected index is a position in the
				// sorted list.
				sortCountriesArray(countiresArrayListActicve);
				sortCountriesArray(countiresArrayListDeActicve);
				
				if(countiresArrayListActicve != null && countiresArrayListActicve.size() > 0)
				{
					countriesJsonsHashMap.put(0, countiresArrayListActicve);	
					titlesArrayList.add(activityContext.getResources().getString(R.string.select_location_to_conti));
					
					// Finds the stored location's row; with duplicate ids the last match wins, and
					// with no match the previous index is kept.
					for (int i = 0; i < countiresArrayListActicve.size(); i++) {

						if (countiresArrayListActicve.get(i).getString("id")
								.equals(curecntLocId)) {
							selectedChildPosition = i;
						}

					}
				}
				
				if(countiresArrayListDeActicve != null && countiresArrayListDeActicve.size() > 0)
				{
					countriesJsonsHashMap.put(1, countiresArrayListDeActicve);
					titlesArrayList.add(activityContext.getResources().getString(R.string.comming_soon_at_these));	
				}
				
				countriesListViewExpanAdaptor.setAdaptorData(titlesArrayList,
						countriesJsonsHashMap);
				countriesListViewExpanAdaptor.setSelectedItem(
						selectedGroupPostion, selectedChildPosition);
				countriesListViewExpanAdaptor.notifyDataSetChanged();

				// Users can't toggle groups, so every group is expanded in code after each data
				// change.
				for (int i = 0; i < countriesListViewExpanAdaptor.getGroupCount(); i++) {
					expandableListView.expandGroup(i);
				}

			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shows cached locations at once, then fetches the server list in the background; the result
	 * arrives in onThreadCompleted.
	 */
	@SuppressLint("InlinedApi")
	private void loadCountires() {
		try {
			curecntLocId = LoginUserInfo.getUserLocation(activityContext);
		} catch (Exception e1) {
		}
		loadCountriesFormDb();
		try {
			if (progressBarCountryLoading != null)
				progressBarCountryLoading.setVisibility(View.VISIBLE);

			// The URL is built from the system language plus a fixed wlcompany parameter, and this
			// dialog receives the callback.
			AsyncTask<Void, Void, String> loginThread = new PostGetRequestAsyncThread(
					this, null, (WebservicesLinks
							.getMarchentsLocations(LoginUserInfo.getSystemLanguage(getContext())) + "&wlcompany="+"SAAB"),
					THREAD_ID_GET_COUNTIRES);
			// From Honeycomb on, execute runs tasks one at a time; the thread pool executor lets
			// this request run beside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				loginThread.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				loginThread.execute((Void[]) null);
			}
		} catch (Exception e) {
		}
	}

	private void setScreenViews() {
		progressBarCountryLoading = (ProgressBar) findViewById(R.id.progressbar_loading_countries);
		btnDone = (Button) findViewById(R.id.btn_done);
		btnDone.setOnClickListener(this);
		countiresArrayListActicve = new ArrayList<JSONObject>();
		countiresArrayListDeActicve = new ArrayList<JSONObject>();
		textViewTitle = (TextView) findViewById(R.id.textview_header_title);
		titlesArrayList = new ArrayList<>();
		countriesJsonsHashMap = new SparseArray<ArrayList<JSONObject>>();

		expandableListView = (ExpandableListView) findViewById(R.id.expandableListView_countries);
		countriesListViewExpanAdaptor = new CountriesListExpandableAdator(
				activityContext, titlesArrayList, countriesJsonsHashMap);

		// Groups stay expanded; consume group clicks so they can't collapse
		expandableListView
				.setOnGroupClickListener(new OnGroupClickListener() {

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {

						return true;
					}
				});

		expandableListView.setAdapter(countriesListViewExpanAdaptor);
		expandableListView.setOnChildClickListener(this);
	}

	@Override
	public void onClick(View clickedView) {
		if (clickedView == btnDone) {
			// setPrefrencesData logs the event and sends the change broadcast
			try {
				InputMethodManager keyboard = (InputMethodManager) activityContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.hideSoftInputFromWindow(
						editTextSearchCountry.getWindowToken(), 0);
			}

			catch (Exception e) {
			}
			// Saves the current selection even if no row was tapped, which re-applies the
			// preselected stored location.
			setPrefrencesData();
			dismiss();
			
		}
	}

	/**
	 * Broadcasts action "filter_change_intent" with extra location=true, so receivers learn that
	 * the location filter changed.
	 */
	private void sendMessage() {

		Intent intent = new Intent("filter_change_intent");

		intent.putExtra("location", true);
		activityContext.sendBroadcast(intent);

	}

	@Override
	public void onThreadCompleted(String resonseString, int threadID) {
		if (progressBarCountryLoading != null)
			progressBarCountryLoading.setVisibility(View.GONE);
		try {
			if (resonseString != null) {
				JSONArray tempJsaonArray = new JSONObject(resonseString)
						.getJSONArray("results");
				try {
					dbHelper.addLocationsItems(tempJsaonArray);
				} catch (Exception e) {
				}
				countiresArrayListActicve.clear();
				countiresArrayListDeActicve.clear();
				titlesArrayList.clear();
				for (int i = 0; i < tempJsaonArray.length(); i++) {
					if(tempJsaonArray.getJSONObject(i).getBoolean("active"))
						countiresArrayListActicve.add(tempJsaonArray.getJSONObject(i));
					else
						countiresArrayListDeActicve.add(tempJsaonArray.getJSONObject(i));
				
				}
				sortCountriesArray(countiresArrayListActicve);
				sortCountriesArray(countiresArrayListDeActicve);
				
				if(countiresArrayListActicve != null && countiresArrayListActicve.size() > 0)
				{
					countriesJsonsHashMap.put(0, countiresArrayListActicve);	
					titlesArrayList.add(activityContext.getResources().getString(R.string.select_location_to_conti));
					
					for (int i = 0; i < countiresArrayListActicve.size(); i++) {

						if (countiresArrayListActicve.get(i).getString("id")
								.equals(curecntLocId)) {
							selectedChildPosition = i;
						}

					}
				}
				
				if(countiresArrayListDeActicve != null && countiresArrayListDeActicve.size() > 0)
				{
					countriesJsonsHashMap.put(1, countiresArrayListDeActicve);
					titlesArrayList.add(activityContext.getResources().getString(R.string.comming_soon_at_these));	
				}
				
				countriesListViewExpanAdaptor.setAdaptorData(titlesArrayList,
						countriesJsonsHashMap);
				countriesListViewExpanAdaptor.setSelectedItem(
						selectedGroupPostion, selectedChildPosition);
				countriesListViewExpanAdaptor.notifyDataSetChanged();

				for (int i = 0; i < countriesListViewExpanAdaptor.getGroupCount(); i++) {
					expandableListView.expandGroup(i);
				}

			}
		} catch (Exception e) {

		}
	}

	/**
	 * Scales by horizontal dpi over 160: with xdpi 320, 10 dp gives 20 px. Any error returns 60.
	 */
	public int dpToPx(int dp) {
		try {
			DisplayMetrics displayMetrics = activityContext.getResources()
					.getDisplayMetrics();
			int px = Math.round(dp
					* (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
			return px;
		} catch (Exception e) {
		}
		return 60;
	}

	/**
	 * Sorts in place by name, ignoring case; a missing name compares as an empty string, so such
	 * rows come first.
	 */
	private void sortCountriesArray(ArrayList<JSONObject> countriesArray) {
		try {
			Collections.sort(countriesArray, new Comparator<JSONObject>() {
				public int compare(JSONObject obj1, JSONObject obj2) {
					int comparValue = -1;
					try {
						comparValue = obj1.optString("name")
								.compareToIgnoreCase(obj2.optString("name"));
					} catch (Exception e) {
					}

					return comparValue;
				}
			});
		} catch (Exception e) {
		}

	}

	/**
	 * Reloads from the database and starts the server request.
	 */
	public void refershContriesList() {
		loadCountires();
	}

	/**
	 * Reads the stored push registration id and, when it is non-empty, passes it to
	 * StaticApiCallsClass.saveRegistrationId; errors are ignored.
	 */
	private void checkGCMRegisteration() {
		try {
			final String regId = GCMRegistrar.getRegistrationId(activityContext);

			if (regId != null && !regId.equals("")) {

				StaticApiCallsClass.saveRegistrationId(activityContext, regId);
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Each tap on an active row is saved at once, without waiting for Done. It returns true to
	 * mark the click handled, and false only after an exception.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {

		try {
			if(groupPosition!=0)return true;// coming soon locations are not selectable
			selectedGroupPostion = groupPosition;
			selectedChildPosition = childPosition;
			countriesListViewExpanAdaptor.setSelectedItem(selectedGroupPostion,
					selectedChildPosition);
			countriesListViewExpanAdaptor.notifyDataSetChanged();

			for (int i = 0; i < countriesListViewExpanAdaptor.getGroupCount(); i++) {
				expandableListView.expandGroup(i);
			}

			setPrefrencesData();
			return true;
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Writes the selected active row to user info and preferences, then broadcasts and checks the
	 * push id. Everything after the first failing lookup is skipped: a row without "lat", for
	 * example, leaves lng, the sync flag and the broadcast unwritten.
	 */
	private void setPrefrencesData() {
		try {
			FlurryAgent.logEvent("EventLocationChange");
		} catch (Exception e) {
		}
		try {
			InputMethodManager keyboard = (InputMethodManager) activityContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.hideSoftInputFromWindow(
					editTextSearchCountry.getWindowToken(), 0);
		} catch (Exception e) {
		}
		try {
			LoginUserInfo.setUserLocation(String
					.valueOf(countiresArrayListActicve
							.get(selectedChildPosition).getString("id")),
					activityContext);
			// Language is optional; when it is absent, the previous location language stays.
			if(countiresArrayListActicve
							.get(selectedChildPosition).has("language"))
			LoginUserInfo.setUserLocationLang(String
					.valueOf(countiresArrayListActicve
							.get(selectedChildPosition).getString("language")),
					EntertainerAppClass.getContext());
			
			// Runs whether or not a new language was stored.
			EntertainerAppClass.setLanguage();
			LoginUserInfo.setUserLocationName(String
					.valueOf(countiresArrayListActicve
							.get(selectedChildPosition).getString("name")),
					activityContext);

			// Coordinates are narrowed from double to float, and each edit commits separately and
			// synchronously.
			etrPrefs.edit()
					.putFloat(
							"current_location_lat",
							(float) countiresArrayListActicve.get(
									selectedChildPosition).getDouble("lat"))
					.commit();

			etrPrefs.edit()
					.putFloat(
							"current_location_lng",
							(float) countiresArrayListActicve.get(
									selectedChildPosition).getDouble("lng"))
					.commit();

			// Marks the current location as not yet synced.
			etrPrefs.edit().putBoolean("is_current_location_sync", false)
					.commit();
			sendMessage();
			checkGCMRegisteration();
		} catch (Exception e) {
		}

	}
}
