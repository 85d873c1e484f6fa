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

import com.facebook.Session;
import com.zalmefen.common.ConnectionDetector;
import com.zalmefen.common.DialogCommon;
import com.zalmefen.common.EntertainerConstants;
import com.zalmefen.common.LocationAdaptorDetector;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.LoginActivity;
import com.zalmefen.sabbentertainer.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentOffersMonthlyOffers extends Fragment implements View.OnClickListener, OnThreadCompleted,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * This is the only request id. onThreadCompleted ignores results with any other id.
	 */
	private static final int THREAD_ID_MORE_OFFERS = 0;

	// Objects Defined
	private View view, includerNoMoreOffers;
	private ListView listViewOffers;
	private OffersListViewAdaptor listViewAdaptor;
	private ProgressBar progreesBarLoadingMore;
	private SwipeRefreshLayout swipeLayout;
	private SharedPreferences passingByPrefs;
	private ArrayList<JSONObject> outletsJsonArrayListNew;
	private String curentLat = "0";
	private String currentLong = "0";

	// scope data
	private boolean isBodySelected = true;
	private boolean isKidsSelected = true;
	private boolean isLeisureSelected = true;
	private boolean isResturentsSelected = true;
	private boolean isTravelSelected = true;
	private boolean isServicesSelected = true;

	/**
	 * Page size used both in the request and to detect the last page.
	 */
	private int limitPerPage = 20;
	private int pageOffSet = 0;

	// filter data

	private boolean isFilterNearMe = true;
	private boolean isFilterAlphaBaticaly = false;

	private boolean isEndOfData = false;

	private AsyncTask<Void, Void, String> dataRequestThread;

	public static FragmentOffersMonthlyOffers newInstance() {
		FragmentOffersMonthlyOffers fragmentOffers = new FragmentOffersMonthlyOffers();
		Bundle args = new Bundle();
		fragmentOffers.setArguments(args);
		return fragmentOffers;
	}

	private BroadcastReceiver filterCahnegListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A "location" extra means the country changed, so filters are not re-read. Any other
			// broadcast re-reads the category and sort preferences first.
			if (intent.getExtras() != null && intent.getExtras().containsKey("location")) {
				filterCountryChenged();
			} else {
				loadFilteredValues();
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// passingByPrefs is set in onCreate, which runs before this, so the filter values are
		// ready before either receiver can fire.
		loadFilterPreference();

		// registing the broadcaster for interest based filters
		getActivity().registerReceiver(filterCahnegListener, new IntentFilter("filter_change_intent"));

		// registing the broadcaster to update the screen in case when login
		// location is change
		getActivity().registerReceiver(screenBroadcastReciver,
				new IntentFilter("zalmefen.sabbentertainer.location.change"));

		super.onActivityCreated(savedInstanceState);
	}

	BroadcastReceiver screenBroadcastReciver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				// cansel the thread if , any thread is running
				if (dataRequestThread != null && dataRequestThread.getStatus() == AsyncTask.Status.RUNNING)
					dataRequestThread.cancel(true);

				// The list is not cleared here. The offset-0 answer replaces the rows when it
				// arrives.
				isEndOfData = false;
				pageOffSet = 0;
				// Calling the request thread to load more data as per available
				// data from the current pageoffset
				loadMoreOffers();
			} catch (Exception e) {

			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.layout_fragment_offers, container, false);
		// The list must exist before onResume reads its size, so it is created with the view.
		outletsJsonArrayListNew = new ArrayList<JSONObject>();
		// Setting Screen Layout Views
		setScreenViews(view);

		return view;
	}

	/**
	 * This is to set the Layout of the screen
	 */
	private void setScreenViews(View view) {

		includerNoMoreOffers = view.findViewById(R.id.includer_no_more_offers);

		listViewOffers = (ListView) view.findViewById(R.id.listview_offers);
		// Footer view showing the load-more progress
		View footer = getActivity().getLayoutInflater().inflate(R.layout.layout_includer_loading_more, null, false);
		// The footer is added before setAdapter, which older ListView versions require. Because it
		// is not selectable, taps on it give no item click.
		listViewOffers.addFooterView(footer, null, false);
		listViewOffers.setFooterDividersEnabled(false);

		listViewAdaptor = new OffersListViewAdaptor(getActivity());
		listViewOffers.setAdapter(listViewAdaptor);
		listViewOffers.setOnItemClickListener(this);
		progreesBarLoadingMore = (ProgressBar) view.findViewById(R.id.progressbar_load_more_data);
		listViewOffers.setOnScrollListener(this);

	    swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container_outlets);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(R.color.color_standard_blue,
            R.color.color_standard_blue_light, 
            R.color.color_standard_blue,
            R.color.color_standard_blue_tras);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		passingByPrefs = getActivity().getSharedPreferences("sabb_entertainer_preferences",
				Context.MODE_PRIVATE);
	}

	protected void loadFilteredValues() {
		loadFilterPreference();
		// cancel the running thread and reload data
		if (dataRequestThread != null && dataRequestThread.getStatus() == AsyncTask.Status.RUNNING)
			dataRequestThread.cancel(true);

		showProgressBarTop();
		hideProgressBarMore();
		isEndOfData = false;
		pageOffSet = 0;
		// Clearing the top data
		clearAllArraysData();
		// The adapter gets the emptied list at once, so old rows disappear while the new page
		// loads.
		listViewAdaptor.setOffersJsaonArray(outletsJsonArrayListNew);
		listViewAdaptor.notifyDataSetChanged();
		// Calling the request thread to load more data as per available data
		// from the current pageoffset
		loadMoreOffers();

	}

	private void loadFilterPreference() {
		isBodySelected = passingByPrefs.getBoolean("body_cat", true);
		isKidsSelected = passingByPrefs.getBoolean("kids_cat", true);
		isLeisureSelected = passingByPrefs.getBoolean("leasure_cat", true);
		isResturentsSelected = passingByPrefs.getBoolean("resturents_cat", true);
		isTravelSelected = passingByPrefs.getBoolean("travel_cat", true);
		isServicesSelected = passingByPrefs.getBoolean("services_cat", true);
		isFilterNearMe = passingByPrefs.getBoolean("filter_near_me", true);
		isFilterAlphaBaticaly = passingByPrefs.getBoolean("filter_alpha", false);
	}

	/***
	 * Showing the Loader on the top header view to indicate up refresh in the
	 * list
	 */
	private void showProgressBarTop() {
		swipeLayout.setRefreshing(true);

	}

	/***
	 * Hiding the Loader from the top header view of list on load complete
	 */
	private void hideProgressBarTop() {

		swipeLayout.setRefreshing(false);
	}

	@Override
	public void onDestroyView() {

		// release the broadcaster resources for country change location change
		// onlistener
		try {
			// Receivers are registered in onActivityCreated and released here. The catch covers an
			// unregister of a receiver that is not registered.
			if (screenBroadcastReciver != null)
				getActivity().unregisterReceiver(screenBroadcastReciver);
			if (filterCahnegListener != null)
				getActivity().unregisterReceiver(filterCahnegListener);
		} catch (Exception e) {

		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {

		super.onResume();

		// The list is loaded only when it is empty, so returning to the tab keeps the pages
		// already scrolled. The cached first page is shown at once, and then it is fetched again
		// from offset 0.
		if (outletsJsonArrayListNew.size() == 0) {

			// cansel the thread if , any thread is running
			if (dataRequestThread != null && dataRequestThread.getStatus() == AsyncTask.Status.RUNNING)
				dataRequestThread.cancel(true);

			showProgressBarTop();

			// Clearing the top data
			clearAllArraysData();
			isEndOfData = false;
			pageOffSet = 0;

			loadDataFromPreferences();

			// Calling the request thread to load more data as per available
			// data
			// from the current pageoffset
			loadMoreOffers();
		}

	}

	private void loadDataFromPreferences() {
		// A missing cache still reaches addOutletsViews, which shows the no-offers view for the
		// empty list.
		String st = PrefrenceDataForOffersSync.getMonthlyOffersList(getActivity());
		if (st != null)
			try {
				JSONObject tempJsonObj = new JSONObject(st);

				// means session expire , key for showing it is
				// status , error and status_code 403
				if (tempJsonObj.has("status") && tempJsonObj.getString("status").equals("error")
						&& tempJsonObj.getInt("status_code") == 403) {

					logOutUser();

				} else if (tempJsonObj.has("results")) {
					JSONArray temJsonArray = tempJsonObj.getJSONArray("results");
					// Clearing the top most data which already exist in sync
					// data or old data
					clearAllArraysData();

					// Adding the Json object in the main list which contains
					// the information of all offers
					for (int i = 0; i < temJsonArray.length(); i++)
						outletsJsonArrayListNew.add(temJsonArray.getJSONObject(i));
				}
			} catch (Exception e) {

			}

		addOutletsViews();
	}

	@SuppressLint("InlinedApi")
	private void loadMoreOffers() {

		curentLat = passingByPrefs.getString("latitude", "0");
		currentLong = passingByPrefs.getString("longitude", "0");

		String currency = LoginUserInfo.getCurrencyCode(getActivity());
		String language = LoginUserInfo.getUserLanguage(getActivity());
		String locationId = LoginUserInfo.getUserLocation(getActivity());

		/*** Passing Redeemability hard coded */
		String redeemability = "reusable";

		String category = "";
		String categpryHeder = "category[]";

		if (isResturentsSelected) {
			category = category + "&" + categpryHeder + "=Restaurants%20and%20Bars";
		}
		if (isLeisureSelected) {
			category = category + "&" + categpryHeder + "=Leisure";
		}

		if (isBodySelected) {
			category = category + "&" + categpryHeder + "=Body";
		}
		if (isKidsSelected) {
			category = category + "&" + categpryHeder + "=Kids";
		}
		if (isTravelSelected) {
			category = category + "&" + categpryHeder + "=Travel";
		}
		if (isServicesSelected) {
			category = category + "&" + categpryHeder + "=Services";
		}

		// When all six categories are on, the separate category parameters are replaced by a
		// single "All" value.
		if (category.contains("Body") && category.contains("Leisure")
				&& category.contains("Kids") && category.contains("Restaurants")
				&& category.contains("Travel") && category.contains("Services")) {
			category = "&category[]=All";
		}

		// With no category selected, one empty category[] parameter is still sent.
		if (category.equals("")) {
			category = "&" + categpryHeder + "=";
		}

		/*** Adding sorting type plus location info */
		String urlPart = "";
		boolean isLocationEnabled = LocationAdaptorDetector.getLocationGPSNetworkEnabilty(getActivity());
		// Alphabetical sort wins over near-me. Coordinates are sent only when location services
		// are enabled, and they are "0" if the preferences hold no position.
		if (isFilterAlphaBaticaly && isLocationEnabled)
			urlPart = urlPart + "&sort=alpha&lat=" + curentLat + "&lng=" + currentLong;
		else if (isFilterNearMe && isLocationEnabled)
			urlPart = urlPart + "&sort=default&lat=" + curentLat + "&lng=" + currentLong;
		else
			urlPart = urlPart + "&sort=alpha";

		dataRequestThread = new PostGetRequestAsyncThread(this, null, WebservicesLinks.getOutletsAllLink() + "?currency="
				+ currency + "&location_id=" + locationId + category + urlPart + "&language=" + language
				+ "&redeemability=" + redeemability + "&limit=" + limitPerPage + "&offset=" + pageOffSet
				+ "&wlcompany=" + "SAAB" + "&session_token="
				+ LoginUserInfo.getSessionToken(getActivity()), THREAD_ID_MORE_OFFERS);

		// From Honeycomb on, execute() runs tasks one at a time. The thread pool lets this request
		// run beside other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dataRequestThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			dataRequestThread.execute((Void[]) null);
		}

		// The no-offers view stays hidden while a request is out. addOutletsViews shows it again
		// if the result is empty.
		includerNoMoreOffers.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View clickedView) {

	}

	/**
	 * Both loaders are hidden on every completion. A null result leaves the list as it was.
	 */
	@Override
	public void onThreadCompleted(String result, int threadId) {
		// hiding the load more progress loader first
		hideProgressBarMore();
		// hiding the refresh load top laoder
		hideProgressBarTop();

		if (result != null) {

			if (threadId == THREAD_ID_MORE_OFFERS) {
				try {
					JSONObject tempJsonObj = new JSONObject(result);

					// means session expire , key for showing it is
					// status , error and status_code 403
					if (tempJsonObj.has("status") && tempJsonObj.getString("status").equals("error")
							&& tempJsonObj.getInt("status_code") == 403) {

						logOutUser();

					} else if (tempJsonObj.has("results")) {
						JSONArray temJsonArray = tempJsonObj.getJSONArray("results");

						if (temJsonArray != null) {

							// A short page marks the end of the data. If the last page is exactly
							// 20 rows, one more request is made; it returns 0 rows, and that sets
							// the flag.
							if (temJsonArray.length() < limitPerPage) {
								isEndOfData = true;
							}

							// Only a first-page answer replaces the list and is saved as the
							// cached copy that onResume shows. Later pages are appended, so the
							// list must be cleared before the rows are added.
							if (pageOffSet == 0) {
								// Clearing the top most data which already exist
								// in
								// sync data or old data
								clearAllArraysData();
								// Saving the Response result against Offer
								// preferences
								PrefrenceDataForOffersSync.setMonthlyOffersList(result, getActivity());
							}

							// The offset advances by the number of rows actually returned, not by
							// limitPerPage. With pages of 20 and then 7 rows, the offset goes 0,
							// 20, 27, and the next request would ask from row 27.
							pageOffSet = pageOffSet + temJsonArray.length();

							// Adding the Json object in the main list which
							// contains
							// the information of all offers
							for (int i = 0; i < temJsonArray.length(); i++)
								outletsJsonArrayListNew.add(temJsonArray.getJSONObject(i));
						}
					}
				} catch (Exception e) {

				}

				addOutletsViews();
			}
		}
	}

	/**
	 * This method is used to present user logout process , this session expire
	 */
	private void logOutUser() {
		// a later answer of the same expired session: this screen has logged out already (and the member may be back in)
		if (getActivity() == null || getActivity().isFinishing())
			return;

		try {
			Session.getActiveSession().closeAndClearTokenInformation();
		} catch (Exception e) {
		}

		try {
			// removing the user info from shared preferences
			LoginUserInfo.logOutUser(getActivity());

			// navigating the user to the login screen
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			getActivity().finish();

		} catch (Exception e) {

		}

	}

	/***
	 * Add the offers views to the list on parsing data
	 */
	private void addOutletsViews() {
		try {

			listViewAdaptor.setOffersJsaonArray(outletsJsonArrayListNew);
			listViewAdaptor.notifyDataSetChanged();

			// Adding text if in case
			if (outletsJsonArrayListNew.size() == 0) {
				includerNoMoreOffers.setVisibility(View.VISIBLE);
			} else
				includerNoMoreOffers.setVisibility(View.GONE);
		} catch (Exception e) {
		}
	}

	public void showItemsOnMap() {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		hideProgressBarTop();

		FragmentOutletDetail fragmentDetail = null;
		// navigating the user to outlet Detail Screen

		try {

			// The bound check keeps the index inside the offer list.
			if (outletsJsonArrayListNew != null && position < outletsJsonArrayListNew.size())
				fragmentDetail = new FragmentOutletDetail(outletsJsonArrayListNew.get(position), "monthy");
			
			EntertainerAppClass.getFragmentTabInstance().onAddFragment(fragmentDetail, "outlet_detail", EntertainerConstants.TAB_TYPE_OFFERS);

		} catch (Exception e) {
		}

	}

	/*** Filter change request here */
	private void filterCountryChenged() {

		// cancel the running thread and reload data
		if (dataRequestThread != null && dataRequestThread.getStatus() == AsyncTask.Status.RUNNING)
			dataRequestThread.cancel(true);

		showProgressBarTop();
		hideProgressBarMore();
		isEndOfData = false;
		pageOffSet = 0;

		try {
			// Clearing the top data
			clearAllArraysData();
			listViewAdaptor.setOffersJsaonArray(outletsJsonArrayListNew);
			listViewAdaptor.notifyDataSetChanged();
		} catch (Exception e) {

		}

		// Calling the request thread to load more data as per available data
		// from the current pageoffset
		loadMoreOffers();
	}

	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int itmesCount) {

		// The footer row is counted in itmesCount, so this is true once the loading footer scrolls
		// into view. onScroll fires many times, so the checks below stop duplicate requests.
		if (listView.getLastVisiblePosition() == itmesCount - 1)

			try {
				// A request that is still PENDING or RUNNING blocks a new one, as does the end
				// flag or no connection. This keeps pages from being requested twice at the same
				// offset.
				if (!isEndOfData
						&& (dataRequestThread == null || dataRequestThread.getStatus() == AsyncTask.Status.FINISHED)
						&& ConnectionDetector.checkInternetConnection(getActivity())) {

					// Calling the request thread to load more data as per
					// available data from the current pageoffset
					loadMoreOffers();

					// Showing the loader on the bottom of the list
					showProgressBaMore();
				}
			} catch (Exception e) {

			}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	private void showProgressBaMore() {

		if (progreesBarLoadingMore != null)
			progreesBarLoadingMore.setVisibility(View.VISIBLE);
	}

	private void hideProgressBarMore() {
		if (progreesBarLoadingMore != null)
			progreesBarLoadingMore.setVisibility(View.GONE);
	}

	/**
	 * Clears the shared list in place. The adapter holds the same list, so callers refresh it
	 * afterwards.
	 */
	private void clearAllArraysData() {
		try {
			outletsJsonArrayListNew.clear();
		} catch (Exception e) {
		}
	}

	@Override
	public void onRefresh() {
		if (ConnectionDetector.checkInternetConnection(getActivity())) {

			// A refresh during an unfinished request is ignored. The current rows stay visible
			// until the new first page arrives and clears them.
			if (dataRequestThread == null || dataRequestThread.getStatus() == AsyncTask.Status.FINISHED) {
				isEndOfData = false;
				pageOffSet = 0;

				showProgressBarTop();
				// Calling the request thread to load more data as per
				// available data
				// from the current pageoffset
				loadMoreOffers();
			}

		} else {
			new DialogCommon(getActivity(), getResources().getString(R.string.connection_down)).show();

			hideProgressBarTop();
		}
	}
}
