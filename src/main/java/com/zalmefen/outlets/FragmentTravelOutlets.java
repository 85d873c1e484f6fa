/*
 * Shows a paged, pull-to-refresh list of travel-category offers for the billing country passed in
 * the fragment arguments. loadMoreOffers builds a GET URL from stored preferences and login data
 * and runs it on an AsyncTask that is given this fragment as its callback. onThreadCompleted
 * appends each page to allOffersJsonArrayList and pushes it to the adapter. pageOffSet,
 * isEndOfData and dataRequestThread are shared by every load path. Resume on an empty list, a
 * filter broadcast, a location broadcast and swipe refresh reset the offset to 0, and scrolling to
 * the bottom fetches the next page. The receivers registered in onActivityCreated are unregistered
 * in onDestroyView.
 */
package com.zalmefen.outlets;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmefen.common.ConnectionDetector;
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

public class FragmentTravelOutlets extends Fragment implements OnClickListener,
		OnThreadCompleted, OnItemClickListener, OnRefreshListener,
		OnScrollListener {

	/**
	 * Id given to each page request and checked in onThreadCompleted, so only results tagged with
	 * it are parsed as offers.
	 */
	private static final int THREAD_ID_MORE_OFFERS = 0;
	private View view;
	private ImageButton imgBtnBack;
	private TextView textViewTitle;
	private OffersListViewAdaptor listViewAdaptor;
	private AsyncTask<Void, Void, String> dataRequestThread;
	/**
	 * Coordinates start as the string "0" and are re-read from preferences before every request.
	 */
	private String curentLat = "0", currentLong = "0";
	private ArrayList<JSONObject> allOffersJsonArrayList;
	/**
	 * Sent as the page size; a page that comes back shorter than this marks the end of the data.
	 */
	private int limitPerPage = 20;
	/**
	 * Offset of the next page, advanced by the number of results received, so after two full pages
	 * of 20 it is 40.
	 */
	private int pageOffSet = 0;
	private String locationId;
	private ListView listViewOffers;
	private SharedPreferences passingByPrefs;
	private View includerSearchOffers;
	private ProgressBar progreesBarLoadingMore;
	private boolean isFilterNearMe = true, isFilterAlphaBaticaly = false;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Stops onScroll from asking for more pages until a reload path resets it to false.
	 */
	private boolean isEndOfData = false;

	public FragmentTravelOutlets() {
	}

	/**
	 * Stores the code and name in the arguments; getLastData later reads them back as locationId
	 * and the header title.
	 */
	public static FragmentTravelOutlets newInstance(String code,
			String countryname) {
		FragmentTravelOutlets fragment = new FragmentTravelOutlets();
		Bundle args = new Bundle();
		args.putString("country_code", code);
		args.putString("country_name", countryname);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so the views already exist for the title and the no-results
		// view. getLastData and loadFilterPreference must run before loadMoreOffers because
		// locationId and the sort flags go into the URL.
		passingByPrefs = getActivity().getSharedPreferences(
				"sabb_entertainer_preferences", Context.MODE_PRIVATE);
		allOffersJsonArrayList = new ArrayList<JSONObject>();

		// register filter change listener
		getActivity().registerReceiver(filterCahnegListener,
				new IntentFilter("filter_change_intent"));

		// listener whenever address change
		getActivity().registerReceiver(
				screenBroadcastReciver,
				new IntentFilter("zalmefen.sabbentertainer.location.change"));
		getLastData();
		loadFilterPreference();
		loadMoreOffers();
		super.onActivityCreated(savedInstanceState);
	}

	private void getLastData() {
		try {
			locationId = getArguments().getString("country_code");
			textViewTitle.setText(getArguments().getString("country_name"));
		} catch (Exception e) {
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.layout_outlets_title, container, false);
		setScreenViews(view);
		return view;
	}

	private void setScreenViews(View view) {
		includerSearchOffers = view.findViewById(R.id.includer_no_results);
		imgBtnBack = (ImageButton) view.findViewById(R.id.imagebtn_header_back);
		imgBtnBack.setOnClickListener(this);
		textViewTitle = (TextView) view.findViewById(R.id.textview_header_title);
		listViewOffers = (ListView) view.findViewById(R.id.listview_offers_items);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View footerListCusine = inflater.inflate(
				R.layout.layout_includer_loading_more, null, false);
		// Passing false for isSelectable keeps the loading footer from being clicked; it is added
		// before setAdapter as older list views require.
		listViewOffers.addFooterView(footerListCusine, null, false);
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

	/**
	 * unregister broadcast Receiver whenever exiting
	 */
	@Override
	public void onDestroyView() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// the empty catch absorbs.
		try {
			if (screenBroadcastReciver != null) {
				getActivity().unregisterReceiver(screenBroadcastReciver);
			}
			if (filterCahnegListener != null) {
				getActivity().unregisterReceiver(filterCahnegListener);
			}
		} catch (Exception e) {
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when nothing is loaded, so coming back from a detail screen keeps the pages
		// already fetched. Any running request is cancelled before the offset goes back to 0.
		if (allOffersJsonArrayList.size() == 0) {
			if (dataRequestThread != null
					&& dataRequestThread.getStatus() == Status.RUNNING) {
				dataRequestThread.cancel(true);
			}
			showProgressBarTop();
			allOffersJsonArrayList.clear();
			isEndOfData = false;
			pageOffSet = 0;
			loadMoreOffers();
		}
	}

	/**
	 * Called by the filter receiver. The list is cleared and the adapter notified at once, so old
	 * results vanish while the first filtered page loads.
	 */
	protected void loadFilteredValues() {
		loadFilterPreference();
		if (dataRequestThread != null
				&& dataRequestThread.getStatus() == Status.RUNNING) {
			dataRequestThread.cancel(true);
		}

		showProgressBarTop();
		hideProgressBarMore();
		isEndOfData = false;
		pageOffSet = 0;
		try {
			allOffersJsonArrayList.clear();
		} catch (Exception e) {
		}

		listViewAdaptor.notifyDataSetChanged();
		loadMoreOffers();
	}

	private void loadFilterPreference() {
		// Near-me defaults to on and alphabetical to off when the keys are absent.
		isFilterNearMe = passingByPrefs.getBoolean(
				"filter_near_me", true);
		isFilterAlphaBaticaly = passingByPrefs.getBoolean(
				"filter_alpha", false);

	}

	@SuppressLint("InlinedApi")
	private void loadMoreOffers() {
		curentLat = passingByPrefs.getString(
				"latitude", "0");
		currentLong = passingByPrefs.getString(
				"longitude", "0");
		String currency = LoginUserInfo.getCurrencyCode(getActivity());
		String language = LoginUserInfo.getUserLanguage(getActivity());
		String redeemability = "all";
		String category = "&category[]=" + "Travel";
		String extraURL = "";
		boolean isLocationEnabled = LocationAdaptorDetector
				.getLocationGPSNetworkEnabilty(getActivity());
		// Alphabetical is checked first, so it wins when both flags are set. With location
		// enabled, alphabetical sends "&sort=alpha&lat=..&lng=..", and near-me sends
		// "&sort=default" plus the same coordinates. With location disabled, only "&sort=alpha" is
		// sent, whatever the flags are.
		if (isFilterAlphaBaticaly && isLocationEnabled) {
			extraURL = extraURL + "&sort=alpha";
			extraURL = extraURL + "&lat=" + curentLat + "&lng=" + currentLong;
		} else if (isFilterNearMe && isLocationEnabled) {
			extraURL = extraURL + "&sort=default";
			extraURL = extraURL + "&lat=" + curentLat + "&lng=" + currentLong;
		} else {
			extraURL = extraURL + "&sort=alpha";
		}

		// The first load sends limit=20&offset=0; after a full page the next request sends
		// offset=20.
		dataRequestThread = new PostGetRequestAsyncThread(this, null,
				WebservicesLinks.getOutletsAllLink() + "?currency=" + currency
						+ "&billing_country=" + locationId + category
						+ extraURL + "&language=" + language + "&redeemability="
						+ redeemability + "&limit=" + limitPerPage + "&offset="
						+ pageOffSet + "&wlcompany="
						+ "SAAB"
						+ "&session_token="
						+ LoginUserInfo.getSessionToken(getActivity()),
				THREAD_ID_MORE_OFFERS);
		// From Honeycomb on, the task runs on the thread pool executor rather than the default
		// serial one; older versions use plain execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dataRequestThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					null);
		} else {
			dataRequestThread.execute((Void[]) null);
		}
		// Hides the no-results view while a page loads; addOutletsViews shows it again if the list
		// is still empty.
		includerSearchOffers.setVisibility(View.GONE);
	}

	private void showProgressBarTop() {
		swipeLayout.setRefreshing(true);
	}

	private void hideProgressBarTop() {
		swipeLayout.setRefreshing(false);
	}

	private void showProgressBaMore() {
		if (progreesBarLoadingMore != null) {
			progreesBarLoadingMore.setVisibility(View.VISIBLE);
		}

	}

	private void hideProgressBarMore() {
		if (progreesBarLoadingMore != null) {
			progreesBarLoadingMore.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View clickedView) {
		if (clickedView == imgBtnBack) {
			try {
				EntertainerAppClass
						.getFragmentTabInstance()
						.onRemoveFragment(
								FragmentTravelOutlets.this,
								"fragment_country_travels",
								EntertainerConstants.TAB_TYPE_OFFERS);
			} catch (Exception e) {
			}

		}

	}

	@Override
	public void onThreadCompleted(String resultJsonStr, int threadId) {
		// Both indicators are hidden for any result, including a null one, so a failed request
		// does not leave a spinner running.
		hideProgressBarMore();
		hideProgressBarTop();
		if (resultJsonStr != null) {
			if (threadId == THREAD_ID_MORE_OFFERS) {
				try {
					JSONObject tempJsonObj = new JSONObject(resultJsonStr);
					if (tempJsonObj.has("results")) {
						JSONArray temJsonArray = tempJsonObj
								.getJSONArray("results");
						if (temJsonArray != null) {
							// For example, 20 results leave more to load, while 7 results set
							// isEndOfData.
							if (temJsonArray.length() < limitPerPage) {
								isEndOfData = true;
							}
							// Paths that reset the offset without clearing the list, such as the
							// location broadcast and swipe refresh, get the old rows replaced here
							// rather than appended to.
							if (pageOffSet == 0) {
								allOffersJsonArrayList.clear();
							}
							pageOffSet = pageOffSet + temJsonArray.length();
							for (int i = 0; i < temJsonArray.length(); i++) {
								allOffersJsonArrayList.add(temJsonArray
										.getJSONObject(i));
							}
						}
					}
				} catch (Exception e) {
				}
				// Runs even when parsing failed, so an empty list still shows the no-results view.
				addOutletsViews();
			}
		}

	}

	private void addOutletsViews() {
		listViewAdaptor.setOffersJsaonArray(allOffersJsonArrayList);
		listViewAdaptor.notifyDataSetChanged();
		if (allOffersJsonArrayList.size() == 0) {
			includerSearchOffers.setVisibility(View.VISIBLE);
		} else {
			includerSearchOffers.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> selectedList, View view,
			int position, long id) {
		FragmentOutletDetail fragmentDetail = null;
		try {
			// The bounds check keeps a tap on the footer, whose position equals the list size,
			// from indexing past the data.
			if (allOffersJsonArrayList != null
					&& position < allOffersJsonArrayList.size()) {
				fragmentDetail = new FragmentOutletDetail(
						allOffersJsonArrayList.get(position),
						"travel");
			}
			EntertainerAppClass.getFragmentTabInstance().onAddFragment(
					fragmentDetail, "outlet_detail",
					EntertainerConstants.TAB_TYPE_OFFERS);
		} catch (Exception e) {
		}

	}

	// broadcastReciver for filter changes

	private BroadcastReceiver filterCahnegListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents with no extras, or with a "location" extra, do not trigger a filter reload.
			if (intent.getExtras() != null) {
				if (!intent.getExtras().containsKey("location")) {
					loadFilteredValues();
				}
			}

		}
	};

	// listener whenever screen country change
	BroadcastReceiver screenBroadcastReciver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (dataRequestThread != null
						&& dataRequestThread.getStatus() == Status.RUNNING) {
					dataRequestThread.cancel(true);
				}

				// The list is not cleared here. Because the offset is 0, onThreadCompleted clears
				// it when the first page of the new location arrives.
				isEndOfData = false;
				pageOffSet = 0;
				loadMoreOffers();
			} catch (Exception e) {
			}

		}
	};

	@Override
	public void onRefresh() {
		if (ConnectionDetector.checkInternetConnection(getActivity())) {
			// Starts a reload only when no request is running. Otherwise the swipe spinner stays
			// on until the running request completes, because onThreadCompleted hides it.
			if (dataRequestThread == null
					|| dataRequestThread.getStatus() == Status.FINISHED) {
				isEndOfData = false;
				pageOffSet = 0;
				showProgressBarTop();
				loadMoreOffers();
			}
		} else {
			// When offline, a dialog is shown and the spinner that the swipe started is stopped.
			new DialogCommon(getActivity(), getResources().getString(
					R.string.connection_down)).show();
			hideProgressBarTop();
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem,
			int visibleItemCount, int itmesCount) {
		// The item count includes the footer, so this is true once the loading footer is the last
		// visible row. A next page is fetched only when more data remains, no request is running
		// and the device is online.
		if (listView.getLastVisiblePosition() == itmesCount - 1) {
			try {
				if (!isEndOfData) {
					if (dataRequestThread == null
							|| dataRequestThread.getStatus() == Status.FINISHED) {
						if (ConnectionDetector
								.checkInternetConnection(getActivity())) {
							loadMoreOffers();
							showProgressBaMore();
						}
					}
				}

			} catch (Exception e) {

			}

		}

	}
}
