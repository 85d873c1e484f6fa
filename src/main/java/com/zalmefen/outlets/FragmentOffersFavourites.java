/*
 * Shows the user's favourite outlets in a list, filtered by category flags and a sort flag stored
 * in shared preferences. On resume, or on a favourites or filter broadcast, it rereads those
 * flags. It then clears the list and queries the local database for favourite outlets near the
 * stored coordinates. It keeps only rows whose merchant id the database still confirms as a
 * favourite, and gives them to the adapter. A location-change broadcast and pull-to-refresh skip
 * rereading the preferences and only clear and query again; tapping a row opens an outlet detail
 * fragment through the app's tab host.
 */
package com.zalmefen.outlets;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalmefen.common.DatabaseHandler;
import com.zalmefen.common.EntertainerConstants;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentOffersFavourites extends Fragment
		implements View.OnClickListener, OnThreadCompleted,
		AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

	private ListView listViewOffers;
	private ArrayList<JSONObject> favJsonArrayListNew;
	private OffersListViewAdaptor listViewAdaptor;
	private View includerNoMoreOffers;
	private View view;
	private SharedPreferences preferences;
	private DatabaseHandler dataBasehandler;
	/**
	 * Until loadFilteredValues runs, every category is included and sorting is by distance; the
	 * preference defaults below match these values.
	 */
	private boolean isBodySelected = true,
			isKidsSelected = true,
			isLeisureSelected = true,
			isResturentsSelected = true,
			isTravelSelected = true,
			isServicesSelected = true,
			isFilterAlphaBaticaly = false;
	private SwipeRefreshLayout swipeLayout;

	public static FragmentOffersFavourites newInstance() {
		FragmentOffersFavourites fragmentOffers = new FragmentOffersFavourites();
		Bundle args = new Bundle();

		fragmentOffers.setArguments(args);
		return fragmentOffers;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both the preferences and the database helper are set here, before onResume, which is the
		// first point where loadFilteredValues and loadDataFromDb read them.
		preferences = getActivity().getSharedPreferences("sabb_entertainer_preferences", Activity.MODE_PRIVATE);
		dataBasehandler = DatabaseHandler.getHelper(getActivity());
		super.onCreate(savedInstanceState);
	}

	/**
	 * A missing preference key counts as selected for categories and as off for alphabetic
	 * sorting. The reload at the end touches swipeLayout and the list, so this must not run before
	 * onCreateView has built them.
	 */
	protected void loadFilteredValues() {
		isBodySelected = preferences.getBoolean("body_cat", true);
		isKidsSelected = preferences.getBoolean("kids_cat", true);
		isLeisureSelected = preferences.getBoolean("leasure_cat", true);
		isResturentsSelected = preferences.getBoolean("resturents_cat", true);
		isTravelSelected = preferences.getBoolean("travel_cat", true);
		isServicesSelected = preferences.getBoolean("services_cat", true);
		isFilterAlphaBaticaly = preferences.getBoolean("filter_alpha", false);

		hideProgressBarTop();
		clearAllArraysData();
		loadDataFromDb();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try {
			// One receiver is registered for two filters; the single unregisterReceiver call in
			// onDestroyView removes it for both.
			getActivity().registerReceiver(addToFavListener, new IntentFilter("com.zalmefen.sabbentertainer.fav"));
			getActivity().registerReceiver(addToFavListener, new IntentFilter("filter_change_intent"));
			getActivity().registerReceiver(screenBroadcastReciver, new IntentFilter("zalmefen.sabbentertainer.location.change"));
		} catch (Exception e) {
		}

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.layout_fragment_offers, container, false);
		// A fresh empty list is made for each new view, so rows never carry over from an earlier
		// view.
		favJsonArrayListNew = new ArrayList<JSONObject>();
		setScreenViews(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		try {
			if (addToFavListener != null) {
				getActivity().unregisterReceiver(addToFavListener);
			}

			if (screenBroadcastReciver != null) {
				getActivity().unregisterReceiver(screenBroadcastReciver);
			}

		} catch (Exception e) {

		}
		super.onDestroyView();
	}

	/**
	 * Reloads with the flags already held in the fields, so a location change does not reread the
	 * filter preferences.
	 */
	BroadcastReceiver screenBroadcastReciver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				clearAllArraysData();
				loadDataFromDb();
			} catch (Exception e) {

			}
		}
	};

	private BroadcastReceiver addToFavListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				loadFilteredValues();
			} catch (Exception e) {

			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		loadFilteredValues();
	}

	/**
	 * Builds a quoted, comma-separated category list. For example, if only Kids and Travel are
	 * selected, it becomes "Kids","Travel", then the trailing comma is cut. Restaurants and
	 * Leisure each add two spellings. If nothing is selected, the string stays empty.
	 */
	private void loadDataFromDb() {
		// With no stored location, the default "0" parses to 0.0.
		String curentLat = preferences.getString("latitude", "0");
		String currentLong = preferences.getString("longitude", "0");
		String category = "";

		if (isResturentsSelected) {
			category += "\"Restaurants and Bars\",\"Restaurants & Bars\",";
		}

		if (isLeisureSelected) {
			category += "\"Pleasure & Leisure\",\"Leisure\",";
		}

		if (isBodySelected) {
			category += "\"Body\",";
		}

		if (isKidsSelected) {
			category += "\"Kids\",";
		}

		if (isTravelSelected) {
			category += "\"Travel\",";
		}

		if (isServicesSelected) {
			category += "\"Services\",";
		}

		// The trim only affects the check; every appended piece ends in a comma, so the removed
		// last character is always that comma.
		if (category.trim().endsWith(",")) {
			category = category.substring(0, category.length() - 1);
		}

		// 0 sorts by distance, 1 alphabetically
		int sortType = 0;
		if (isFilterAlphaBaticaly) {
			sortType = 1;
		}

		ArrayList<Integer> indsArrayList = new ArrayList<Integer>();
		// The empty list made above is replaced by the handler's result.
		indsArrayList = dataBasehandler.getFavouritesIdsList(LoginUserInfo.getUserID(getActivity()));

		// Rows are appended to favJsonArrayListNew, so every caller clears it first; otherwise
		// rows would repeat.
		JSONArray temJsonArray = dataBasehandler.getFavoritesOutletsItems(category, sortType, "10000", 0, indsArrayList, Double.parseDouble(curentLat), Double.parseDouble(currentLong));

		if (temJsonArray != null) {
			for (int i = 0; i < temJsonArray.length(); i++) {
				try {
					// A row that cannot be read as an object is skipped, and the rest still load.
					favJsonArrayListNew.add(temJsonArray.getJSONObject(i));
				} catch (Exception ex) {

				}
			}
		}

		addOutletsViews();
		// This stops the pull-to-refresh spinner once the list is filled.
		hideProgressBarTop();
	}

	@Override
	public void onClick(View clickedView) {

	}

	private void setScreenViews(View view) {

		includerNoMoreOffers = view.findViewById(R.id.includer_no_fav);

		listViewOffers = (ListView) view.findViewById(R.id.listview_offers);
		View footer = getActivity().getLayoutInflater().inflate(R.layout.layout_includer_loading_more, null, false);
		// The loading footer is added as not selectable, and it sits at the position just past the
		// last row.
		listViewOffers.addFooterView(footer, null, false);
		listViewOffers.setFooterDividersEnabled(false);
		listViewAdaptor = new OffersListViewAdaptor(getActivity());
		listViewOffers.setAdapter(listViewAdaptor);
		listViewOffers.setOnItemClickListener(this);
		listViewOffers.setOnScrollListener(this);

		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container_outlets);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(R.color.color_standard_blue, R.color.color_standard_blue_light, R.color.color_standard_blue, R.color.color_standard_blue_tras);

	}

	private void hideProgressBarTop() {

		swipeLayout.setRefreshing(false);
	}

	@Override
	public void onThreadCompleted(String result, int id) {


	}

	// Keeps only the outlets whose merchant is still a favourite of the user
	private void addOutletsViews() {

		// For example, rows with merchant ids 4, 7 and 7 give the id list [4, 7, 7]. If the
		// database returns only [7], both id-7 rows stay and the id-4 row is dropped. A row with
		// no merchant object adds no id and is always dropped.
		try {
			ArrayList<Integer> indsArrayList = new ArrayList<Integer>();
			for (int i = 0; i < favJsonArrayListNew.size(); i++) {
				try {
					indsArrayList.add(favJsonArrayListNew.get(i).getJSONObject("merchant").getInt("id"));
				} catch (Exception ex) {

				}
			}
			indsArrayList = dataBasehandler.checkFavouritesIdsList(LoginUserInfo.getUserID(getActivity()), indsArrayList);

			ArrayList<JSONObject> tempFavArry = new ArrayList<JSONObject>();

			for (int i = 0; i < favJsonArrayListNew.size(); i++) {
				try {
					if (indsArrayList.contains(favJsonArrayListNew.get(i).getJSONObject("merchant").getInt("id"))) {
						// put returns the same object, so the row is flagged in place before it is
						// kept.
						tempFavArry.add(favJsonArrayListNew.get(i).put("is_favourite", true));
					}
				} catch (Exception ex) {

				}
			}

			// The list is rebuilt in place rather than replaced, so the same list object is passed
			// to the adapter each time.
			favJsonArrayListNew.clear();
			favJsonArrayListNew.addAll(tempFavArry);

			listViewAdaptor.setOffersJsaonArray(favJsonArrayListNew);
			listViewAdaptor.notifyDataSetChanged();

			// An empty result shows the no-favourites view instead of the list.
			if (favJsonArrayListNew.size() == 0) {
				includerNoMoreOffers.setVisibility(View.VISIBLE);
			} else {
				includerNoMoreOffers.setVisibility(View.GONE);
			}
		} catch (Exception ex) {

		}
	}

	public void showItemsOnMap() {


	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View arg1, int position,
			long id) {
		hideProgressBarTop();
		Fragment fragmentSellDetail = null;
		try {
			// The size check keeps a position beyond the rows, such as the footer, from indexing
			// past the list.
			if (favJsonArrayListNew != null && position < favJsonArrayListNew.size()) {
				fragmentSellDetail = new FragmentOutletDetail(favJsonArrayListNew.get(position), "favourite");
			}
			EntertainerAppClass.getFragmentTabInstance().
					onAddFragment(fragmentSellDetail, "outlet_detail", EntertainerConstants.TAB_TYPE_OFFERS);

		} catch (Exception e) {

		}

	}

	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem,
			int visibleItemCount, int itmesCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	private void clearAllArraysData() {
		// The exception is swallowed, so a call made before onCreateView has created the list does
		// nothing.
		try {
			favJsonArrayListNew.clear();
		} catch (Exception ex) {

		}

	}

	/**
	 * Refreshing keeps the current filter flags and only clears and queries again.
	 */
	@Override
	public void onRefresh() {

		clearAllArraysData();
		loadDataFromDb();
	}

}
