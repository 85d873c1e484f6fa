/*
 * Shows travel countries grouped by region in an expandable list, loaded from a web service,
 * sorted by name within each region, and opens a travel-outlets screen when a country is tapped.
 * onCreateView builds the views and creates the adapter over two collections: the region header
 * list and the region-to-countries map. onActivityCreated starts the request, and swipe-to-refresh
 * or a matching broadcast restarts it. onThreadCompleted hands the response to ProcessCountries,
 * which refills both collections and posts the adapter update to the main looper. The click
 * handler later reads the same two collections to find the tapped country.
 */
package com.zalmefen.outlets;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ProgressBar;

import com.zalmefen.adaptor.AdapterTravelCountriesList;
import com.zalmefen.common.EntertainerConstants;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.models.ModelTravelCountry;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentOutletsCountries extends Fragment implements
		OnThreadCompleted, OnRefreshListener, OnChildClickListener {

	/**
	 * Passed with every request and echoed back to onThreadCompleted, which never checks it, so
	 * any completion is treated as a countries response.
	 */
	private int THREAD_ID_GET_COUNTIRES = 0;

	public static FragmentOutletsCountries newInstance() {
		return new FragmentOutletsCountries();
	}

	private SwipeRefreshLayout swipeLayout;
	private ProgressBar progressBarCountryLoading;
	private AdapterTravelCountriesList adaptorListViewContries;
	private ExpandableListView listViewOutletsCountires;
	HashMap<String, List<ModelTravelCountry>> listDataChild;
	List<String> listDataHeader;

	@Override
	public void onActivityCreated(Bundle bundle) {
		// The fragment lifecycle calls onCreateView before this, so the views used by
		// loadCountires already exist here.
		loadCountires();
		// Registered on each activity creation and unregistered in onDestroyView, so the two calls
		// stay paired.
		getActivity().registerReceiver(filterChangeListener,
				new IntentFilter("filter_change_intent"));
		super.onActivityCreated(bundle);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflate,
			ViewGroup viewGroupContainer, Bundle bundle) {
		View viewScreen = layoutInflate.inflate(
				R.layout.layout_outlets_countries, viewGroupContainer, false);
		setScreenViews(viewScreen);
		return viewScreen;
	}

	@SuppressLint("InflateParams")
	private void setScreenViews(View viewScreen) {
		progressBarCountryLoading = (ProgressBar) viewScreen
				.findViewById(R.id.progressbar_loading_countries);
		listViewOutletsCountires = (ExpandableListView) viewScreen
				.findViewById(R.id.listview_outlets_countries);

		swipeLayout = (SwipeRefreshLayout) viewScreen
				.findViewById(R.id.swipe_container_countires);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(R.color.color_standard_blue,
				R.color.color_standard_blue_light,
				R.color.color_standard_blue,
				R.color.color_standard_blue_tras);
		// The footer is added before setAdapter, which older ListView versions require; passing
		// false keeps the footer from being selectable.
		View lFooterPagging = getActivity().getLayoutInflater().inflate(
				R.layout.layout_includer_loading_more, null, false);
		listViewOutletsCountires.addFooterView(lFooterPagging, null, false);
		listViewOutletsCountires.setFooterDividersEnabled(false);
		// These collections are filled later by ProcessCountries, which clears and rebuilds them
		// on every load.
		listDataHeader = new ArrayList<String>();
		listDataChild = new HashMap<String, List<ModelTravelCountry>>();
		adaptorListViewContries = new AdapterTravelCountriesList(getActivity(),
				listDataHeader, listDataChild);
		// Consume group clicks so the regions stay expanded
		listViewOutletsCountires.setOnGroupClickListener(new OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						// Returning true marks the click as handled, so the default
						// expand/collapse toggle never runs.
						return true;
					}
				});
		listViewOutletsCountires.setAdapter(adaptorListViewContries);
		listViewOutletsCountires.setOnChildClickListener(this);

	}

	@SuppressLint("InlinedApi")
	private void loadCountires() {
		try {
			if (progressBarCountryLoading != null)
				progressBarCountryLoading.setVisibility(View.VISIBLE);
			// The URL is the countries endpoint plus query parameters; for language "en" it ends
			// in "?istravel=true&language=en".
			PostGetRequestAsyncThread loginThread = new PostGetRequestAsyncThread(
					this, null,
					WebservicesLinks.getCountries() + "?istravel=true"
							+ "&language="
							+ LoginUserInfo.getUserLanguage(getActivity()),
					THREAD_ID_GET_COUNTIRES);
			// From Honeycomb onward plain execute runs tasks one at a time, so the thread-pool
			// executor is used to let this request run alongside other tasks.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				loginThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						(Void[]) null);
			else
				loginThread.execute((Void[]) null);
			// The refresh indicator stays on until onThreadCompleted or ProcessCountries turns it
			// off.
			swipeLayout.setRefreshing(true);
		} catch (Exception e) {
		}
	}

	@Override
	public void onThreadCompleted(String result, int threadId) {
		if (progressBarCountryLoading != null)
			progressBarCountryLoading.setVisibility(View.GONE);
		// A null result stops the indicator only and leaves the previously shown list in place.
		if (result != null) {
			// run() is called directly rather than on a new thread, so parsing happens on whatever
			// thread delivers onThreadCompleted.
			new ProcessCountries(result).run();

		} else {
			swipeLayout.setRefreshing(false);
		}
	}

	class ProcessCountries implements Runnable {
		private String result;

		public ProcessCountries(String result) {
			this.result = result;
		}

		@Override
		public void run() {
			try {
				JSONArray tempJsaonArray = new JSONObject(result)
						.getJSONArray("results");
				listDataChild.clear();
				listDataHeader.clear();
				// j tracks the index of the newest header: headers are only appended after the
				// clear, so listDataHeader.get(j) is the region just added.
				int j = 0;
				for (int i = 0; i < tempJsaonArray.length(); i++) {
					// Regions become headers in the order they first appear, e.g. regions [Europe,
					// Asia, Europe] give headers [Europe, Asia] with two countries under Europe.
					if (listDataHeader.contains(tempJsaonArray.getJSONObject(i)
							.getString("region"))) {
						ModelTravelCountry tempModelItem = new ModelTravelCountry();
						tempModelItem.setName(tempJsaonArray.getJSONObject(i)
								.getString("name"));
						tempModelItem.setId(tempJsaonArray.getJSONObject(i)
								.getString("id"));
						tempModelItem.setRegion(tempJsaonArray
								.getJSONObject(i).getString("region"));
						tempModelItem.setShortname(tempJsaonArray
								.getJSONObject(i).getString("shortname"));
						listDataChild
								.get(tempJsaonArray.getJSONObject(i).getString(
										"region")).add(tempModelItem);

					} else {
						List<ModelTravelCountry> countriesList = new ArrayList<ModelTravelCountry>();
						ModelTravelCountry tempModelItem = new ModelTravelCountry();
						tempModelItem.setName(tempJsaonArray.getJSONObject(i)
								.getString("name"));
						tempModelItem.setId(tempJsaonArray.getJSONObject(i)
								.getString("id"));
						tempModelItem.setRegion(tempJsaonArray
								.getJSONObject(i).getString("region"));
						tempModelItem.setShortname(tempJsaonArray
								.getJSONObject(i).getString("shortname"));
						countriesList.add(tempModelItem);

						listDataHeader.add(tempJsaonArray.getJSONObject(i)
								.getString("region"));
						listDataChild.put(listDataHeader.get(j), countriesList);
						j++;
					}
				}
				// Sorting runs after grouping, so each region's list is ordered by name regardless
				// of response order.
				for (int i = 0; i < listDataHeader.size(); i++) {
					sortCountriesArray(listDataChild.get(listDataHeader.get(i)));
				}
				new Handler(Looper.getMainLooper())
						.post(new Runnable() {
							@Override
							public void run() {
								adaptorListViewContries
										.setAdaptorData(listDataHeader,
												listDataChild);
								adaptorListViewContries
										.notifyDataSetChanged();
								swipeLayout.setRefreshing(false);
								// Every group is expanded after the update; group clicks are
								// consumed, so the user has no other way to open a region.
								for (int i = 0; i < adaptorListViewContries
										.getGroupCount(); i++)
									listViewOutletsCountires.expandGroup(i);
							}
						});

			} catch (Exception e) {
				// Malformed JSON or any missing key ends up here, which only stops the indicator
				// and never notifies the adapter.
				swipeLayout.setRefreshing(false);
			}
		}
	}

	private void sortCountriesArray(List<ModelTravelCountry> array) {
		try {

			// Names compare case-insensitively, so "austria" sorts before "Belgium".
			Collections.sort(array, new Comparator<ModelTravelCountry>() {
				public int compare(ModelTravelCountry self,
						ModelTravelCountry other) {
					try {

						return self.getName().compareToIgnoreCase(
								other.getName());
					} catch (Exception e) {
					}
					// Reached only when compareToIgnoreCase throws, for example on a null name.
					return -1;
				}
			});

		} catch (Exception e) {
		}
	}

	@Override
	public void onRefresh() {
		// A pull-to-refresh reissues the same request as the first load.
		loadCountires();
	}

	@Override
	public void onDestroyView() {
		try {
			if (filterChangeListener != null) {
				// Exceptions from unregistering, such as for a receiver that is not registered,
				// are swallowed.
				getActivity().unregisterReceiver(filterChangeListener);
			}
		} catch (Exception e) {
		}
		super.onDestroyView();
	}

	private BroadcastReceiver filterChangeListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts carrying a "location" extra trigger a reload; the extra's value is
			// not read.
			if (intent.getExtras() != null && intent.getExtras().containsKey("location")) {
				loadCountires();
			}
		}
	};

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		try {
			// The tapped country is found through the header at groupPosition and then its child
			// list; its shortname and name are passed on.
			FragmentTravelOutlets fragmentDetail = FragmentTravelOutlets
					.newInstance(listDataChild.get(listDataHeader.get(groupPosition)).
							get(childPosition).getShortname(),listDataChild.get(listDataHeader.get(groupPosition))
							.get(childPosition).getName());
			EntertainerAppClass.getFragmentTabInstance().onAddFragment(
					fragmentDetail, "fragment_country_travels", EntertainerConstants.TAB_TYPE_OFFERS);
		} catch (Exception e) {
			
		}
		// Returning false reports the click as not consumed.
		return false;
	}
}
