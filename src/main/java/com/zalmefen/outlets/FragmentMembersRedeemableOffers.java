/*
 * Shows a paged, pull-to-refresh list of redeemable offers fetched from a web service, filtered by
 * category and sort choices stored in shared preferences. onCreate opens the preferences and
 * database, onCreateView builds the list, and onActivityCreated loads the filters and registers
 * the filter and location receivers. Each load goes through loadMoreOffers, which builds the
 * request URL and starts one async request. onThreadCompleted appends the returned page and caches
 * the first page. addOutletsViews then marks favourites and refreshes the adapter. The shared
 * paging state (pageOffSet, isEndOfData, dataRequestThread) is reset by every reload path before
 * it requests page zero.
 */
package com.zalmefen.outlets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zalmefen.common.ConnectionDetector;
import com.zalmefen.common.DatabaseHandler;
import com.zalmefen.common.DialogCommon;
import com.zalmefen.common.EntertainerConstants;
import com.zalmefen.common.LocationAdaptorDetector;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class shows the list of offers fragment
 */
public class FragmentMembersRedeemableOffers extends Fragment implements
		View.OnClickListener, OnThreadCompleted,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Thread id given to PostGetRequestAsyncThread and checked again in onThreadCompleted; it is
	 * the only id this class uses.
	 */
	private static final int THREAD_ID_MORE_OFFERS = 0;

	private View view;
	private ListView listViewOffers;

	private OffersListViewAdaptor listViewAdaptor;

	/**
	 * The single request in flight. Its status gates new loads in onScroll and onRefresh, and
	 * reset paths cancel it when it is still running.
	 */
	private AsyncTask<Void, Void, String> dataRequestThread;
	/**
	 * Offers from every page received so far, in display order. It is created in onCreateView, so
	 * it exists only once the view has been built.
	 */
	private ArrayList<JSONObject> allOffersJsonArrayList;

	private View includerNoMoreOffers;
	private ProgressBar progreesBarLoadingMore;
	private SwipeRefreshLayout swipeLayout;

	/**
	 * Refreshed from preferences on each loadMoreOffers call; "0" is used when no coordinates have
	 * been stored.
	 */
	private String curentLat = "0";
	private String currentLong = "0";

	/**
	 * Near-me defaults to true and alphabetical to false in loadFilterPreference; loadMoreOffers
	 * gives alphabetical priority.
	 */
	private boolean isFilterNearMe;
	private boolean isFilterAlphaBaticaly;

	/**
	 * All category flags default to true, so with no saved choices all six categories are selected
	 * and the request collapses them to a single All value.
	 */
	private boolean isBodySelected = true;
	private boolean isKidsSelected = true;
	private boolean isLeisureSelected = true;
	private boolean isResturentsSelected = true;
	private boolean isTravelSelected = true;
	private boolean isServicesSelected = true;

	private DatabaseHandler dataBasehandler;
	private SharedPreferences passingByPrefs;

	/**
	 * A response shorter than this page size ends paging. pageOffSet counts offers received so far
	 * and is sent as the offset; isEndOfData stops onScroll from asking for more.
	 */
	private int limitPerPage = 20;
	private int pageOffSet = 0;
	private boolean isEndOfData = false;

	/**
	 * Create a new instance of FragmentMembersRedeemableOffers
	 */
	public static FragmentMembersRedeemableOffers newInstance(int offerTypePassed) {
		FragmentMembersRedeemableOffers fragmentOffers = new FragmentMembersRedeemableOffers();
		Bundle args = new Bundle();
		// tab type which is All, services, lesuire etc
		args.putInt("TAB_TYPE", offerTypePassed);
		fragmentOffers.setArguments(args);
		return fragmentOffers;
	}

	/**
	 * Called when the fragment's activity has been created
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Needs passingByPrefs from onCreate and swipeLayout from onCreateView, so it cannot run
		// earlier in the lifecycle.
		loadFilterPreference();
		showProgressBarTop();
		// Both receivers are unregistered in onDestroyView, which ties them to the lifetime of the
		// view.
		getActivity().registerReceiver(filterCahnegListener,
				new IntentFilter("filter_change_intent"));
		getActivity().registerReceiver(
				screenBroadcastReciver,
				new IntentFilter(
						"zalmefen.sabbentertainer.location.change"));
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Any inflation or setup error is swallowed, so the returned view may be null or only
		// partly wired.
		try {
			view = inflater.inflate(R.layout.layout_fragment_offers, container,
					false);
			// A new empty list comes with each new view, which makes onResume start a fresh load.
			allOffersJsonArrayList = new ArrayList<JSONObject>();
			setScreenViews(view);
		} catch (Exception e) {
		}
		return view;
	}

	/**
	 * Initialize and set the views on the Layout screen
	 */
	private void setScreenViews(View view) {

		includerNoMoreOffers = view.findViewById(R.id.includer_no_more_offers);
		listViewOffers = (ListView) view.findViewById(R.id.listview_offers);
		// The footer is added before setAdapter and is not selectable. It counts in the item total
		// that onScroll compares against.
		View footer = getActivity().getLayoutInflater().inflate(
				R.layout.layout_includer_loading_more, null, false);
		listViewOffers.addFooterView(footer, null, false);
		listViewOffers.setFooterDividersEnabled(false);

		listViewAdaptor = new OffersListViewAdaptor(getActivity());
		listViewOffers.setAdapter(listViewAdaptor);
		listViewOffers.setOnItemClickListener(this);
		progreesBarLoadingMore = (ProgressBar) view
				.findViewById(R.id.progressbar_load_more_data);

		listViewOffers.setOnScrollListener(this);

		swipeLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_container_outlets);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(R.color.color_standard_blue,
				R.color.color_standard_blue_light,
				R.color.color_standard_blue, R.color.color_standard_blue_tras);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataBasehandler = DatabaseHandler.getHelper(getActivity());

		// The same preferences file holds the filter flags and the coordinates read in
		// loadMoreOffers.
		passingByPrefs = getActivity().getSharedPreferences(
				"sabb_entertainer_preferences", Context.MODE_PRIVATE);
	}

	/**
	 * This method is used to load data to be displayed on screen
	 */
	private void loadData() {
		// Every reload path goes through here, so paging state must be reset before the call when
		// page zero is wanted.
		loadMoreOffers();
	}

	/**
	 * This method is used to load data according to the filter values saved in
	 * preference
	 */
	protected void loadFilteredValues() {
		// Rereads the filters, cancels a running request, empties the list and adapter, and resets
		// paging, so the next response is treated as page zero.
		loadFilterPreference();
		if (dataRequestThread != null
				&& dataRequestThread.getStatus() == AsyncTask.Status.RUNNING) {
			dataRequestThread.cancel(true);
		}
		showProgressBarTop();
		hideProgressBarMore();
		isEndOfData = false;
		pageOffSet = 0;
		try {
			allOffersJsonArrayList.clear();
			listViewAdaptor.setOffersJsaonArray(allOffersJsonArrayList);
			listViewAdaptor.notifyDataSetChanged();
		} catch (Exception e) {
		}
		loadData();
	}

	/**
	 * Load filter preferences
	 */
	private void loadFilterPreference() {
		isBodySelected = passingByPrefs.getBoolean("body_cat", true);
		isKidsSelected = passingByPrefs.getBoolean("kids_cat", true);
		isLeisureSelected = passingByPrefs.getBoolean("leasure_cat", true);

		isResturentsSelected = passingByPrefs.getBoolean("resturents_cat",
				true);
		isTravelSelected = passingByPrefs.getBoolean("travel_cat", true);
		isServicesSelected = passingByPrefs.getBoolean("services_cat", true);

		isFilterNearMe = passingByPrefs.getBoolean("filter_near_me", true);
		isFilterAlphaBaticaly = passingByPrefs.getBoolean("filter_alpha",
				false);

	}

	@Override
	public void onDestroyView() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the catch keeps view teardown going.
		try {
			if (filterCahnegListener != null) {
				getActivity().unregisterReceiver(filterCahnegListener);
			}
			if (screenBroadcastReciver != null) {
				getActivity().unregisterReceiver(screenBroadcastReciver);
			}
		} catch (Exception e) {
		}
		super.onDestroyView();
	}

	/**
	 * call when screen is started or resumede
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Only an empty list triggers a load, so resuming with offers already shown keeps the
		// loaded pages and offset.
		if (allOffersJsonArrayList.size() == 0) {
			if (dataRequestThread != null
					&& dataRequestThread.getStatus() == AsyncTask.Status.RUNNING) {
				dataRequestThread.cancel(true);
			}
			showProgressBarTop();
			isEndOfData = false;
			pageOffSet = 0;
			try {
				allOffersJsonArrayList.clear();
			} catch (Exception e) {
			}
			// The cached first page is shown at once. The network response then replaces it,
			// because offset zero clears the list before adding.
			loadDataFormPrefrences();
			loadData();
		}

	}

	/**
	 * load the offers data form the sharedPreferences
	 */
	private void loadDataFormPrefrences() {
		// Returns the response that onThreadCompleted stored for offset zero. Null means nothing
		// is cached and the list stays empty until the request returns.
		String result = PrefrenceDataForOffersSync
				.getMyOffersList(getActivity());
		if (result != null) {
			try {
				JSONObject tempJsonObj = new JSONObject(result);
				if (tempJsonObj.has("results")) {
					JSONArray temJsonArray = tempJsonObj
							.getJSONArray("results");
					if (temJsonArray.length() > 0) {
						for (int i = 0; i < temJsonArray.length(); i++) {
							allOffersJsonArrayList.add(temJsonArray
									.getJSONObject(i));
						}
					}
				}
			} catch (Exception e) {
			}
			// Runs even when parsing failed partway, so whatever entries were parsed are still
			// shown.
			addOutletsViews();
		}

	}

	/**
	 * Load more offers on scrolling down
	 */
	@SuppressLint("InlinedApi")
	private void loadMoreOffers() {

		// Read on every call, so a reload after a location broadcast uses the latest stored
		// coordinates.
		curentLat = passingByPrefs.getString("latitude", "0");
		currentLong = passingByPrefs.getString("longitude", "0");

		String currency = LoginUserInfo.getCurrencyCode(getActivity());
		String language = LoginUserInfo.getUserLanguage(getActivity());
		String locationId = LoginUserInfo.getUserLocation(getActivity());
		String tempUrl = "";

		// check the location status
		boolean isLocationEnabled = LocationAdaptorDetector
				.getLocationGPSNetworkEnabilty(getActivity());

		// if location services is not enabled then show the offers as per
		// alphabetical order
		if (isFilterAlphaBaticaly && isLocationEnabled) {
			tempUrl += "&sort=alpha" + "&lat=" + curentLat + "&lng="
					+ currentLong;
		} else if (isFilterNearMe && isLocationEnabled) {
			tempUrl += "&sort=default" + "&lat=" + curentLat + "&lng="
					+ currentLong;
		} else {
			tempUrl += "&sort=alpha";
		}

		// Each selected category adds one category[] parameter. The restaurant name is sent
		// URL-encoded with %20 for spaces.
		String getCategories = "";
		if (isResturentsSelected) {
			getCategories += "&category[]=Restaurants" + "%20and%20Bars";
		}
		if (isLeisureSelected) {
			getCategories += "&category[]=Leisure";
		}
		if (isBodySelected) {
			getCategories += "&category[]=Body";
		}
		if (isKidsSelected) {
			getCategories += "&category[]=Kids";
		}
		if (isTravelSelected) {
			getCategories += "&category[]=Travel";
		}
		if (isServicesSelected) {
			getCategories += "&category[]=Services";
		}

		// All six selected are replaced by "&category[]=All", and none selected sends an empty
		// category value. For example, Kids and Travel alone give
		// "&category[]=Kids&category[]=Travel".
		if (getCategories.contains("Body") && getCategories.contains("Leisure")
				&& getCategories.contains("Kids")
				&& getCategories.contains("Restaurants")
				&& getCategories.contains("Travel") && getCategories.contains("Services")) {
			getCategories = "&category[]=All";
		}
		if (getCategories.equals("")) {
			getCategories = "&category[]=";
		}

		// The offset is pageOffSet, so the server returns the page after those already held. The
		// response arrives in onThreadCompleted with THREAD_ID_MORE_OFFERS.
		dataRequestThread = new PostGetRequestAsyncThread(this, null,
				WebservicesLinks.getOutletsAllLink()
						+ "?currency="
						+ currency
						+ "&redeemability=redeemable_reusable"
						+ "&location_id=" + locationId + getCategories
						+ tempUrl + "&language=" + language + "&wlcompany="
						+ "SAAB" + "&limit="
						+ limitPerPage + "&offset=" + pageOffSet
						+ "&session_token="
						+ LoginUserInfo.getSessionToken(getActivity()),
				THREAD_ID_MORE_OFFERS);
		// From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread-pool
		// executor is chosen there; older versions use plain execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dataRequestThread.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, null);
		} else {
			dataRequestThread.execute((Void[]) null);
		}
		// Hides the empty-state view while a request is pending; addOutletsViews decides it again
		// when data arrives.
		includerNoMoreOffers.setVisibility(View.GONE);

	}

	@Override
	public void onClick(View clickedView) {

	}

	@Override
	public void onThreadCompleted(String result, int threadId) {
		// Both spinners stop on every completion, including a null result, which leaves the list
		// unchanged.
		hideProgressBarTop();
		hideProgressBarMore();
		if (result != null) {
			if (threadId == THREAD_ID_MORE_OFFERS) {
				try {
					JSONObject tempJsonObj = new JSONObject(result);
					if (tempJsonObj.has("results")) {

						JSONArray temJsonArray = tempJsonObj
								.getJSONArray("results");
						if (temJsonArray != null) {

							// Example: 12 results with a page size of 20 mark the end, and
							// onScroll stops requesting.
							if (temJsonArray.length() < limitPerPage)

							{
								isEndOfData = true;
							}

							// A first page replaces whatever was shown, such as entries loaded
							// from the preference cache.
							if (pageOffSet <= 0 && temJsonArray.length() > 0) {
								allOffersJsonArrayList.clear();
							}

							// The raw page-zero response is stored for loadDataFormPrefrences to
							// show on a later resume that has an empty list.
							if (pageOffSet == 0) {
								allOffersJsonArrayList.clear();
								PrefrenceDataForOffersSync.setMyOffersList(
										result, getActivity());
							}

							// Advances by the number actually received. Example: pages of 20 and
							// then 7 give an offset of 27.
							pageOffSet += temJsonArray.length();

							if (temJsonArray.length() > 0) {
								for (int i = 0; i < temJsonArray.length(); i++) {
									allOffersJsonArrayList.add(temJsonArray
											.getJSONObject(i));
								}
							}
						}
					}
				} catch (Exception e) {
				}
				// Runs even after a parse failure, so favourite flags and the empty view always
				// match the current list.
				addOutletsViews();
			}

		}
	}

	/**
	 * Sets is_favourite on each offer from the local database and pushes the list to the adapter.
	 * Offers whose merchant id cannot be read are skipped in the first loop and get no flag in the
	 * second.
	 */
	private void addOutletsViews() {

		ArrayList<Integer> indsArrayList = new ArrayList<Integer>();
		for (int i = 0; i < allOffersJsonArrayList.size(); i++) {
			try {
				indsArrayList.add(allOffersJsonArrayList.get(i).getJSONObject(
						"merchant").getInt("id"));
			} catch (Exception e) {
			}
		}
		// The returned list is treated as the favourite merchant ids for the logged-in user and is
		// tested with contains below.
		indsArrayList = dataBasehandler.checkFavouritesIdsList(
				LoginUserInfo.getUserID(getActivity()), indsArrayList);

		for (int i = 0; i < allOffersJsonArrayList.size(); i++) {
			try {
				// getInt is autoboxed to Integer, so contains matches by value.
				if (indsArrayList.contains(allOffersJsonArrayList
						.get(i).getJSONObject("merchant").getInt("id"))) {

					allOffersJsonArrayList.get(i).put("is_favourite", true);

				} else {

					allOffersJsonArrayList.get(i).put("is_favourite", false);
				}
			} catch (Exception e) {

			}
		}

		listViewAdaptor.setOffersJsaonArray(allOffersJsonArrayList);
		listViewAdaptor.notifyDataSetChanged();
		// The no-offers view appears only when the list is empty after the update.
		if (allOffersJsonArrayList.size() == 0) {
			includerNoMoreOffers.setVisibility(View.VISIBLE);
		} else {
			includerNoMoreOffers.setVisibility(View.GONE);
		}
	}

	public void showItemsOnMap() {

		String cat = "";

		if (isResturentsSelected) {
			cat += "&category[]=Restaurants%20and%20Bars&category[]=Restaurants%20&%20Bars";
		}
		if (isLeisureSelected) {
			cat += "&category[]=Pleasure%20&%20Leisure&category[]=Pleasure%20and%20Leisure";
		}
		if (isBodySelected) {
			cat += "&category[]=Body";
		}
		if (isKidsSelected) {
			cat += "&category[]=Kids";
		}
		if (isTravelSelected) {
			cat += "&category[]=Travel";
		}
		if (isServicesSelected) {
			cat += "&category[]=Services";
		}

		// When Body, Pleasure, Kids, Restaurants and Travel are all present, the category part
		// becomes empty; Services is not part of this test.
		if (cat.contains("Body") && cat.contains("Pleasure")
				&& cat.contains("Kids") && cat.contains("Restaurants")
				&& cat.contains("Travel")) {
			cat = "";
		}

		// Alphabetical gives "&sort=alpha"; every other combination gives "&sort=default".
		if (isFilterAlphaBaticaly) {
			cat += "&sort=alpha";
		} else if (isFilterNearMe) {
			cat += "&sort=default";
		} else {
			cat += "&sort=default";
		}

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		try {
			if (allOffersJsonArrayList != null) {
				// The footer row sits at the position equal to the list size, so this check keeps
				// it from opening a detail screen.
				if (position < allOffersJsonArrayList.size()) {
					FragmentOutletDetail fragmentDetail = new FragmentOutletDetail(
							allOffersJsonArrayList.get(position), "members");
					EntertainerAppClass.getFragmentTabInstance()
							.onAddFragment(fragmentDetail, "outlet_detail", EntertainerConstants.TAB_TYPE_OFFERS);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * This broadcastReciver is used when user changes the filter or the
	 * country from preference filter
	 */
	private BroadcastReceiver filterCahnegListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// An extra named "location" marks a country change, which reloads without rereading
			// the filters. Any other broadcast rereads the filter preferences first.
			if (intent.getExtras() != null
					&& intent.getExtras().containsKey("location")) {
				filterCountryChenged();
			} else {
				loadFilteredValues();
			}
		}
	};

	/**
	 * This broadcast reciever is used when user location is changed
	 */
	BroadcastReceiver screenBroadcastReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			try {
				// Resets paging and reloads without clearing the list or showing the top spinner.
				// The page-zero response then replaces the list in onThreadCompleted.
				if (dataRequestThread != null
						&& dataRequestThread.getStatus() == AsyncTask.Status.RUNNING) {
					dataRequestThread.cancel(true);
				}
				isEndOfData = false;
				pageOffSet = 0;
				loadData();
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Same reset as loadFilteredValues, except that the filter flags already loaded are kept.
	 */
	private void filterCountryChenged() {
		if (dataRequestThread != null
				&& dataRequestThread.getStatus() == AsyncTask.Status.RUNNING) {
			dataRequestThread.cancel(true);
		}
		showProgressBarTop();
		hideProgressBarMore();
		isEndOfData = false;
		pageOffSet = 0;
		try {
			allOffersJsonArrayList.clear();
			listViewAdaptor.setOffersJsaonArray(allOffersJsonArrayList);
			listViewAdaptor.notifyDataSetChanged();
		} catch (Exception e) {
		}
		loadData();
	}

	@Override
	public void onScroll(AbsListView listView, int arg1, int arg2, int itmesCount) {

		// The item count includes the footer, so the test passes once the footer row is visible.
		// Example: 20 offers plus the footer give 21 items, and a last visible position of 20
		// triggers a load, but only if more data is expected, no request is running and a
		// connection is present.
		if (listView.getLastVisiblePosition() == itmesCount - 1
				&& !isEndOfData
				&& (dataRequestThread == null || dataRequestThread.getStatus() == AsyncTask.Status.FINISHED)
				&& ConnectionDetector.checkInternetConnection(getActivity())) {
			loadData();
			// loadData has already started the request, so the bottom spinner appears while it is
			// pending and onThreadCompleted hides it.
			showProgressBaMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	}

	/**
	 * This method shows the progress bar at the top
	 */
	private void showProgressBarTop() {
		swipeLayout.setRefreshing(true);
	}

	/**
	 * This method hides the progress bar at the top
	 */
	private void hideProgressBarTop() {
		swipeLayout.setRefreshing(false);
	}

	/**
	 * This method shows the progress bar at the Bottom
	 */
	private void showProgressBaMore() {
		if (progreesBarLoadingMore != null) {
			progreesBarLoadingMore.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * This method hide the progress bar at the Bottom
	 */
	private void hideProgressBarMore() {
		if (progreesBarLoadingMore != null) {
			progreesBarLoadingMore.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefresh() {
		// A refresh starts only when no request is running; otherwise the spinner stays until
		// onThreadCompleted hides it. When offline, a dialog is shown and the spinner is stopped.
		if (ConnectionDetector.checkInternetConnection(getActivity())) {
			if (dataRequestThread == null
					|| dataRequestThread.getStatus() == AsyncTask.Status.FINISHED) {
				isEndOfData = false;
				pageOffSet = 0;
				showProgressBarTop();
				loadData();
			}
		} else {
			new DialogCommon(getActivity(), getResources().getString(
					R.string.connection_down)).show();
			hideProgressBarTop();
		}

	}
}
