/*
 * Loads a list of locations from a local database cache or a web request, splits it into an active
 * group and a coming-soon group, and shows both in an always-expanded list so the user can pick an
 * active one. onActivityCreated starts the database load; refershContriesList starts the web
 * request, whose result onThreadCompleted parses on a new thread and also writes to the cache.
 * Both loads rebuild the same list fields while holding the fragment's monitor, which
 * setPrefrencesData also holds while it saves. A pick, or the done button, stores the location for
 * offers or for buying, broadcasts the change and moves the pager to page 1.
 */
package com.zalmefen.startup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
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
import com.zalmefen.utils.StaticApiCallsClass;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * this class shows entertainer countires
 * grouped into active and coming soon locations
 * 
 */
@SuppressLint("ValidFragment")
public class FragmentLocations extends Fragment implements
		View.OnClickListener, OnThreadCompleted, ExpandableListView.OnChildClickListener {
	private View view;
	private TextView textViewTitle;
	private Button btnDone;
	private EditText editTextSearchCountry;
	/**
	 * Locations whose "active" flag is true, shown as group 0; selectedChildPosition indexes this
	 * list when a choice is saved.
	 */
	private ArrayList<JSONObject> countiresArrayListActicve;
	/**
	 * Locations whose "active" flag is false, shown as the coming-soon group and never selectable.
	 */
	private ArrayList<JSONObject> countiresArrayListDeActicve;
	private ProgressBar progressBarCountryLoading;
	private ArrayList<String> titlesArrayList;

	/**
	 * Maps a group index to its children: key 0 holds the active list, key 1 the inactive list,
	 * each put only when that list is non-empty.
	 */
	private SparseArray<ArrayList<JSONObject>> countriesJsonsHashMap;
	private ExpandableListView expandableListView;
	private CountriesListExpandableAdator countriesListViewExpanAdaptor;

	/**
	 * Created in onActivityCreated before the database load starts, because both loads sort
	 * through it.
	 */
	private Collator sortingCollector;
	private SharedPreferences entPrefs;
	private String curecntLocId;
	private DatabaseHandler dbHelper;

	/**
	 * Mode values compared with displayCountriesFor: 0 saves the choice as the user location, 1
	 * only as the location for buying.
	 */
	private int displayCountriesForOffers = 0;
	private int displayCountriesForBuy = 1;
	private ViewPager viewPager;
	/**
	 * Passed with the request; onThreadCompleted does not look at the id it gets back.
	 */
	private int THREAD_ID_GET_COUNTIRES = 0;
	private int displayCountriesFor = 0;
	private int selectedGroupPostion = 0;
	/**
	 * -1 means no child is selected; group 0 is the only group that can hold the selection.
	 */
	private int selectedChildPosition = -1;
	/**
	 * public contructor
	 */
	public FragmentLocations() {

	}

	/**
	 * public constructor
	 * this for viewPager Usage
	 * 
	 * @param swapPager
	 * @param displayCountriesFor
	 */
	public FragmentLocations(ViewPager swapPager, int displayCountriesFor) {
		super();
		this.displayCountriesFor = displayCountriesFor;
		viewPager = swapPager;
		// viewPager is not kept in the arguments, so after the system recreates the fragment it is
		// null and every pager move is skipped.
		Bundle arguments = new Bundle(); // for the empty constructor, when the system makes this fragment again
		arguments.putInt("display_countries_for", displayCountriesFor);
		setArguments(arguments);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Collator for the default locale, so names sort in that locale's alphabetical order
		// rather than by raw character codes.
		sortingCollector = Collator.getInstance(Locale.getDefault());
		entPrefs = getActivity().getSharedPreferences(
				"sabb_entertainer_preferences", Context.MODE_PRIVATE);

		// Id of the saved location; each load preselects the active child whose "id" equals it.
		curecntLocId = LoginUserInfo.getUserLocation(getActivity());
		dbHelper = DatabaseHandler.getHelper(getActivity());
		// Runs after onCreateView, so the adaptor and list view the load fills already exist.
		loadCountriesFormDb();
		super.onActivityCreated(savedInstanceState);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The argument wins over the constructor field; with no arguments the field keeps its
		// value, 0 (offers) for the empty constructor.
		if (getArguments() != null)
			displayCountriesFor = getArguments().getInt("display_countries_for");
		view = inflater.inflate(R.layout.fragment_countries, null);
		setScreenViews(view);
		setScrenValues();
		return view;
	}

	private void setScrenValues() {
		try {

			// Any mode other than buy, including offers, gets the offers title.
			if (displayCountriesFor == displayCountriesForBuy) {
				textViewTitle.setText(getActivity().getResources().getString(
						R.string.view_products_in));

			} else {
				textViewTitle.setText(getActivity().getResources().getString(
						R.string.view_offer_in));
			}
		} catch (Exception e) {

		}

	}

	
	@SuppressLint("InlinedApi")
	private void loadCountires() {
		try{
			// Re-read before each request so preselection follows a location saved since the
			// fragment was created.
			curecntLocId = LoginUserInfo.getUserLocation(getActivity());
		}catch(Exception e){

		}
		try{
			if(progressBarCountryLoading!=null){			
				progressBarCountryLoading.setVisibility(View.VISIBLE);
			}
			// The result comes back through onThreadCompleted.
			AsyncTask<Void, Void, String> loginThread = new PostGetRequestAsyncThread(FragmentLocations.this, null, 
					WebservicesLinks.getMarchentsLocations(
							LoginUserInfo.getSystemLanguage(getActivity())
							)+ "&wlcompany=SAAB", THREAD_ID_GET_COUNTIRES);	    	
			// From Honeycomb on, the thread pool executor lets this request run alongside other
			// AsyncTasks instead of waiting in the serial queue.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				loginThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			} else {
				loginThread.execute((Void[])null);
			}
		}catch(Exception e){

		}
	}

	private void setScreenViews(View view) {
		progressBarCountryLoading = (ProgressBar) view
				.findViewById(R.id.progressbar_loading_countries);
		btnDone = (Button) view.findViewById(R.id.btn_done);
		btnDone.setOnClickListener(this);
		// Empty lists so the adaptor has something to show until a load replaces them.
		countiresArrayListActicve = new ArrayList<JSONObject>();
		countiresArrayListDeActicve = new ArrayList<JSONObject>();
		textViewTitle = (TextView) view
				.findViewById(R.id.textview_header_title);

		//setiing  Adaptor
		titlesArrayList = new ArrayList<String>();
		countriesJsonsHashMap = new SparseArray<ArrayList<JSONObject>>();
		expandableListView = (ExpandableListView) view
				.findViewById(R.id.expandableListView_countries);
		countriesListViewExpanAdaptor = new CountriesListExpandableAdator(
				getActivity(), titlesArrayList, countriesJsonsHashMap);
		// Consuming every group click keeps groups from collapsing; each load expands them all.
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {

				return true;
			}
		});
		expandableListView.setAdapter(countriesListViewExpanAdaptor);
		expandableListView.setOnChildClickListener(this);
	}

	@Override
	public void onClick(View clickedView) {
		// Pager moves and the keyboard hides first, so the screen changes even if the save below
		// fails.
		if (clickedView == btnDone) {
			if (viewPager != null) {
				viewPager.setCurrentItem(1);
			}
			try {
				InputMethodManager keyboard = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.hideSoftInputFromWindow(
						editTextSearchCountry.getWindowToken(), 0);
			} catch (Exception e) {

			}
			setPrefrencesData(); // it logs and broadcasts the change
		}
	}
	/**
	 * this method broadcasts the location change
	 */
	private void sendMessage() {
		//saving the GCM registration id on change the location
		
		try{
			// Registration failures are swallowed so the broadcast below still goes out.
			checkGCMRegisteration();
		}catch(Exception e){
			
		}
		// Receivers of this action see "location" true and know the location filter changed.
		Intent intent = new Intent("filter_change_intent");
		intent.putExtra("location", true);
		getActivity().sendBroadcast(intent);

	}
	
	/**
	 * checking of GCM registration
	 */
	private void checkGCMRegisteration(){
		try{
			String regId = GCMRegistrar.getRegistrationId(getActivity());
			// Only a non-empty registration id is saved.
			if (regId != null && !regId.equals("")) {
				
				StaticApiCallsClass.saveRegistrationId(getActivity(), regId);
			}
		}catch(Exception e){
		}
	}

	@Override
	public void onThreadCompleted(String result, int threadId) {
		// The spinner hides for any result; a null result leaves the current lists unchanged.
		if(progressBarCountryLoading!=null){			
			progressBarCountryLoading.setVisibility(View.GONE);
		}
		if (result != null) {

			// Parsing, sorting and the cache write run off the UI thread.
			new Thread(new UIThreadLocatinsParseRunable(result)).start();

		}
	}

	private class UIThreadLocatinsParseRunable implements Runnable {
		private String result;

		public UIThreadLocatinsParseRunable(String result) {
			this.result = result;
		}

		@Override
		public void run() {
			try {
				// A response without a "results" array throws to the outer catch and the list
				// stays as it was.
				JSONArray tempJsaonArray = new JSONObject(result)
						.getJSONArray("results");
				try {
					// A failed cache write is swallowed so the fresh list is still shown.
					dbHelper.addLocationsItems(tempJsaonArray);
				} catch (Exception e) {
				}
				synchronized (FragmentLocations.this) { // the database load and this one fill the same fields in turn
				// new lists, not the ones the list view's adaptor shows: only the UI thread may change those
				countiresArrayListActicve = new ArrayList<JSONObject>();
				countiresArrayListDeActicve = new ArrayList<JSONObject>();
				titlesArrayList = new ArrayList<String>();
				countriesJsonsHashMap = new SparseArray<ArrayList<JSONObject>>();
				// splitting the countries into active and inactive
				for (int i = 0; i < tempJsaonArray.length(); i++) {

					// An item without a boolean "active" throws and abandons the whole load.
					if (tempJsaonArray.getJSONObject(i).getBoolean("active")) {
						countiresArrayListActicve.add(tempJsaonArray
								.getJSONObject(i));
					} else {
						countiresArrayListDeActicve.add(tempJsaonArray
								.getJSONObject(i));
					}
				}
				// Sort by name, then move entries in the system language to the top; the split
				// keeps sorted order within each part. For example, sorted [A en, B ar, C en] with
				// system language en gives [A, C, B].
				sortByLanguageArray(countiresArrayListActicve);
				sortByLanguageArray(countiresArrayListDeActicve);
				countiresArrayListActicve=filterToTopLanguage(countiresArrayListActicve);
				countiresArrayListDeActicve=filterToTopLanguage(countiresArrayListDeActicve);
				if (countiresArrayListActicve != null
						&& countiresArrayListActicve.size() > 0) {
					countriesJsonsHashMap.put(0, countiresArrayListActicve);
					titlesArrayList.add(getActivity()
							.getResources().getString(
									R.string.select_location_to_conti));
					// If no active id matches, selectedChildPosition keeps whatever it held before
					// this load.
					for (int i = 0; i < countiresArrayListActicve .size(); i++) {
						if (countiresArrayListActicve.get(i)
								.getString("id").equals(curecntLocId)) {
							selectedChildPosition = i;
							break;
						}
					}
				}
				if (countiresArrayListDeActicve != null
						&& countiresArrayListDeActicve.size() > 0) {
					countriesJsonsHashMap.put(1, countiresArrayListDeActicve);
					titlesArrayList.add(getActivity().getResources().getString(
							R.string.comming_soon_at_these));

				}
				// The adaptor is only handed its new data on the UI thread.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try { synchronized (FragmentLocations.this) {
							countriesListViewExpanAdaptor.setAdaptorData(
									titlesArrayList, countriesJsonsHashMap);
							countriesListViewExpanAdaptor.setSelectedItem(selectedGroupPostion,selectedChildPosition);
							
							if (countriesListViewExpanAdaptor != null) {
								countriesListViewExpanAdaptor
										.notifyDataSetChanged();
							}
							// Groups are expanded here because the group click listener blocks the
							// user from doing it.
							for (int i = 0; i < countriesListViewExpanAdaptor
									.getGroupCount(); i++) {
								expandableListView.expandGroup(i);
							}
						}} catch (Exception e) {
						}
					}
				});
				}
			} catch (Exception e) {
			}
		}
	}

	public void refershContriesList() {
		loadCountires();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		try {
			if(groupPosition!=0)return true;// coming soon locations are not selectable
			selectedGroupPostion=groupPosition;
			selectedChildPosition=childPosition;
			// Marking the child in the adaptor and redrawing shows the check before the save moves
			// the pager away.
			countriesListViewExpanAdaptor.setSelectedItem(groupPosition,childPosition);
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

	private synchronized void setPrefrencesData() { // after a load of the lists that the taps index
		try {
			FlurryAgent.logEvent("EventLocationChange");
		} catch (Exception e) {

		}
		try {
			InputMethodManager keyboard = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.hideSoftInputFromWindow(
					editTextSearchCountry.getWindowToken(), 0);
		} catch (Exception e) {

		}

		try {
			//for  offers
			if (displayCountriesFor == displayCountriesForOffers) {
				
				// In offers mode the id, the language when present, the name and the coordinates
				// of the chosen entry are all stored.
				LoginUserInfo.setUserLocation(String.valueOf(
						countiresArrayListActicve.get(selectedChildPosition).getString("id")),
						getActivity());
				if(countiresArrayListActicve.get(selectedChildPosition).has("language")){
				LoginUserInfo.setUserLocationLang(countiresArrayListActicve.get(selectedChildPosition).getString("language"),
						EntertainerAppClass.getContext());
				}
				// Reapplies the app language after the location's language may have changed.
				EntertainerAppClass.setLanguage();
				LoginUserInfo.setUserLocationName(String.valueOf(
						countiresArrayListActicve.get(selectedChildPosition)
								.getString("name")), getActivity());
			
				// Coordinates are narrowed from double to float to fit putFloat; each preference
				// is committed separately.
				entPrefs.edit()
				.putFloat(
						"current_location_lat",
						(float) countiresArrayListActicve.get(
								selectedChildPosition).getDouble("lat")).commit();
				entPrefs.edit()
				.putFloat(
						"current_location_lng",
						(float) countiresArrayListActicve.get(
								selectedChildPosition).getDouble("lng")).commit();
				// False marks the newly stored location as not yet synced.
				entPrefs.edit().putBoolean(
						"is_current_location_sync", false).commit();
			//for buy
			} else if (displayCountriesFor == displayCountriesForBuy) {
				// In buy mode only the chosen id is stored; the user location stays as it was.
				entPrefs.edit().putString("select_location_for_buy",
						String.valueOf(countiresArrayListActicve
								.get(selectedChildPosition).getString("id")))
								.commit();
			}
			sendMessage();
			if (viewPager != null) {
				viewPager.setCurrentItem(1);
			}
		} catch (Exception e) {
			// Any failure, such as get(-1) when nothing is selected or a missing key, still moves
			// the pager but skips the broadcast.
			if (viewPager != null) {
				viewPager.setCurrentItem(1);
			}
		}
	}

	private void loadCountriesFormDb() {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// A null result from the cache leaves the lists empty until a web load
						// fills them.
						JSONArray countriesJsonaray = dbHelper.getLocations();
						if(countriesJsonaray!=null) synchronized (FragmentLocations.this) {
						// new lists, not the ones the list view's adaptor shows: only the UI thread may change those
						countiresArrayListActicve = new ArrayList<JSONObject>();
						countiresArrayListDeActicve = new ArrayList<JSONObject>();
						titlesArrayList = new ArrayList<String>();
						countriesJsonsHashMap = new SparseArray<ArrayList<JSONObject>>();
						// splitting the countries into active and inactive
						for (int i = 0; i < countriesJsonaray.length(); i++) {

							if (countriesJsonaray.getJSONObject(i).getBoolean(
									"active")) {
								countiresArrayListActicve
										.add(countriesJsonaray.getJSONObject(i));
							} else {
								countiresArrayListDeActicve
										.add(countriesJsonaray.getJSONObject(i));
							}
						}
						sortByLanguageArray(countiresArrayListActicve);
						sortByLanguageArray(countiresArrayListDeActicve);
						countiresArrayListActicve=filterToTopLanguage(countiresArrayListActicve);
						countiresArrayListDeActicve=filterToTopLanguage(countiresArrayListDeActicve);
						if (countiresArrayListActicve != null
								&& countiresArrayListActicve.size() > 0) {
							countriesJsonsHashMap.put(0, countiresArrayListActicve);
							titlesArrayList.add(getActivity()
									.getResources().getString(
											R.string.select_location_to_conti));
							for (int i = 0; i < countiresArrayListActicve .size(); i++) {
								if (countiresArrayListActicve.get(i)
										.getString("id").equals(curecntLocId)) {
									selectedChildPosition = i;
									// Unlike the web load, this load also refreshes the stored
									// location name from the cached record.
									LoginUserInfo.setUserLocationName(countiresArrayListActicve.get(i).getString("name"),getActivity());
									break;
								}
							}
						}
						if (countiresArrayListDeActicve != null
								&& countiresArrayListDeActicve.size() > 0) {
							countriesJsonsHashMap.put(1, countiresArrayListDeActicve);
							titlesArrayList.add(getActivity().getResources().getString(
									R.string.comming_soon_at_these));

						}
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try { synchronized (FragmentLocations.this) {
									countriesListViewExpanAdaptor.setAdaptorData(
											titlesArrayList, countriesJsonsHashMap);
									countriesListViewExpanAdaptor.setSelectedItem(selectedGroupPostion,selectedChildPosition);
									
									if (countriesListViewExpanAdaptor != null) {
										countriesListViewExpanAdaptor
												.notifyDataSetChanged();
									}
									for (int i = 0; i < countriesListViewExpanAdaptor
											.getGroupCount(); i++) {
										expandableListView.expandGroup(i);
									}
								}} catch (Exception e) {
								}
							}
						});
					}
					} catch (Exception e) {
					}
				}
			}).start();
		} catch (Exception e) {
		}

	}
	/**
	 *  this method will reoder the array 
	 *  to insert the selected language country 
	 *  to top
	 *  
	 * @param countiresArrayList
	 * @return the reordered list
	 */
	private ArrayList<JSONObject> filterToTopLanguage(ArrayList<JSONObject> countiresArrayList){
		try{
			// Entries whose "language" equals this system language go first.
			String lang=LoginUserInfo.getSystemLanguage(getActivity());
			ArrayList<JSONObject> temporaryItems=new ArrayList<JSONObject>();
			ArrayList<JSONObject> countiresArrayListTemp=new ArrayList<JSONObject>();
			
			for (int i = 0; i < countiresArrayList.size(); i++) {
				// An entry without "language" throws before clear runs, so the caller gets the
				// list back in its sorted order.
				if(countiresArrayList.get(i).getString("language").equals(lang)){
					temporaryItems.add(countiresArrayList.get(i));
				}else{
					countiresArrayListTemp.add(countiresArrayList.get(i));
				}			
			}
			countiresArrayList.clear();
			// Inserting the rest at 0 and then the matches at 0 leaves the matches in front, each
			// part in its former order.
			countiresArrayList.addAll(0, countiresArrayListTemp);
			countiresArrayList.addAll(0, temporaryItems);
			return countiresArrayList;
		}catch(Exception e){
			
		}
		return countiresArrayList;
	}


	/**
	 * convert dp to px
	 * @param dp
	 * @return
	 */
	public int dpToPx(int dp) {
		// Returned unchanged if the display metrics can't be read.
		int dpToPx=60;
		try{
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			// Scales by horizontal dots per inch over the default density; for example xdpi 320
			// with a default of 160 turns 10 dp into 20 px.
			dpToPx = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		}catch(Exception e){
		}
		return dpToPx;
	}

	/**
	 * sort the list items by location name
	 * when user selects the different language 
	 * sort should be font specific
	 * 
	 * @param array
	 */
	private void sortByLanguageArray(ArrayList<JSONObject> array) {
		try {
			Collections.sort(array, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					// If either name can't be read the pair compares as -1, so lhs sorts first.
					int compareInteger = -1;
					try {
						compareInteger = sortingCollector
								.compare(lhs.getString("name"),
										rhs.getString("name"));
					} catch (Exception e) {

					}
					return compareInteger;

				}

			});
		} catch (Exception e) {
		}
	}
}
